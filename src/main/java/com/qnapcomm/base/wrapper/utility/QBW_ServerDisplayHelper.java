package com.qnapcomm.base.wrapper.utility;

import android.text.TextUtils;

import com.zendavel.qmusic.R;

/**
 * How a NAS is pictured in server lists.
 */
public class QBW_ServerDisplayHelper {

    /**
     * The icon for a NAS of this model name: the NAS icon for a model name that is known, the
     * unknown-NAS icon for a missing or empty one.
     */
    public static int getImageIdFromModelName(String modelName) {
        if (TextUtils.isEmpty(modelName) || TextUtils.isEmpty(modelName.trim())) {
            return R.drawable.qbu_ic_nas_unknown;
        }
        return R.drawable.qbu_ic_nas;
    }
}
