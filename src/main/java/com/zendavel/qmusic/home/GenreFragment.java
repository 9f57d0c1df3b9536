package com.zendavel.qmusic.home;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;

/**
 * Every genre of the library (list mode 3). Actions on selected genres act on their songs, which
 * are fetched as genre details.
 */
public class GenreFragment extends BaseHomeFragment {

    public GenreFragment() {
        init(CommonDefineValue.FragmentCase.HOME_GENRE);
    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.str_genre);
    }

    @Override
    protected int getListTypeMode() {
        return 3;
    }

    @Override
    protected SortSetting getDetailSortSetting() {
        return getSortSettingByPage(CommonDefineValue.FragmentCase.HOME_GENRE_SPECIFIC_DETAIL);
    }
}
