package com.zendavel.qmusic.home;

import android.text.TextUtils;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.SpecificFragmentCallback;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

/**
 * Every artist of the library (list mode 1). Actions on selected artists act on their songs, which
 * are fetched as artist details. An artist page that turns out empty asks this list to drop the
 * artist.
 */
public class ArtistFragment extends BaseHomeFragment implements SpecificFragmentCallback {

    public ArtistFragment() {
        init(CommonDefineValue.FragmentCase.HOME_ARTIST);
    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.str_artist);
    }

    @Override
    protected int getListTypeMode() {
        return 1;
    }

    /**
     * The songs of an artist are taken album by album.
     */
    @Override
    protected SortSetting getDetailSortSetting() {
        SortSetting setting = new SortSetting();
        setting.type = QtsMusicStationDefineValue.MusicSortingType.ALBUM;
        return setting;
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
