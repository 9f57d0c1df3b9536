package com.zendavel.qmusic.home;

import android.text.TextUtils;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.SpecificFragmentCallback;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

/**
 * Every album of the library (list mode 2). Actions on selected albums act on their tracks, which
 * are fetched as album details. An album page that turns out empty asks this list to drop the
 * album.
 */
public class AlbumFragment extends BaseHomeFragment implements SpecificFragmentCallback {

    public AlbumFragment() {
        init(CommonDefineValue.FragmentCase.HOME_ALBUM);
    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.str_album);
    }

    @Override
    protected int getListTypeMode() {
        return 2;
    }

    @Override
    protected SortSetting getDetailSortSetting() {
        return getSortSettingByPage(CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL);
    }

    /**
     * Drops the entry with the same link ID from the loaded list and its row, and counts it out of
     * the total. A view made later is filled from the shortened list.
     */
    @Override
    public void removeItemFromList(QCL_AudioEntry entry) {
        if (entry == null || mFileList == null) {
            return;
        }
        for (int i = 0; i < mFileList.size(); i++) {
            if (TextUtils.equals(mFileList.get(i).getLinkID(), entry.getLinkID())) {
                mFileList.remove(i);
                if (mFileCount > 0) {
                    mFileCount--;
                }
                if (mFileListGridView != null) {
                    mFileListGridView.dropItem(i);
                    mFileListGridView.notifyDataSetChanged();
                }
                break;
            }
        }
    }
}
