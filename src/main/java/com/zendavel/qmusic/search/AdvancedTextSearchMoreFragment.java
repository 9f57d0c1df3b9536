/*
 * Shows the "more" list for one category of a text search and switches its behaviour on
 * mFragmentCase. The case and the keyword are mirrored into the fragment arguments by the
 * constructor and setKeyword, and onCreate reads them back before the base class's onCreate runs.
 * Only the songs case registers a multi-select callback and uses the default menu; album and
 * artist defer to BaseHomeFragment. Opening an item, the list type mode and the detail sort
 * setting all depend on either the case or the entry's file type.
 */
package com.zendavel.qmusic.search;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.home.BaseHomeFragment;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;

/**
 * "More" list for one category of a text search (songs, album or artist). The category is fixed at
 * construction, kept in the arguments, and drives the title, menu, list mode and sorting.
 */
public class AdvancedTextSearchMoreFragment extends BaseHomeFragment {
    /**
     * Argument keys; the case is stored as a Serializable and the keyword as a String.
     */
    private static final String ARG_FRAGMENT_CASE = "fragment_case";
    private static final String ARG_KEYWORD = "keyword";
    private CommonDefineValue.FragmentCase mFragmentCase;
    public AdvancedTextSearchMoreFragment()
    {
        // The argument-free path gives the songs case; the real case is restored in onCreate.
        this(CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS);
    }
    public AdvancedTextSearchMoreFragment(CommonDefineValue.FragmentCase fragmentCase)
    {
        mFragmentCase = fragmentCase;
        init(fragmentCase);
        // Multi-select is attached only to the songs list; album and artist get no action mode
        // callback from here.
        if(mFragmentCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS)
            setFragmentActionModeCallback(mActionModeCallback);
        // Android makes the page again with the constructor without arguments: the arguments
        // keep the category and the keyword for onCreate.
        Bundle args = new Bundle();
        args.putSerializable(ARG_FRAGMENT_CASE, fragmentCase);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getArguments is not null here, because every constructor path calls setArguments.
        CommonDefineValue.FragmentCase fragmentCase = (CommonDefineValue.FragmentCase) getArguments().getSerializable(ARG_FRAGMENT_CASE);
        if (fragmentCase != mFragmentCase) {
            // made again as the songs list: album and artist lists have no multi-select
            mFragmentCase = fragmentCase;
            init(fragmentCase);
            setFragmentActionModeCallback(null);
        }
        // Both values are restored before super.onCreate, so they are in place when the base
        // class's onCreate runs.
        mAdvancedTextSearchKeyword = getArguments().getString(ARG_KEYWORD);
        super.onCreate(savedInstanceState);
    }
    @Override
    public String getActionBarTitleString() {
        if(mFragmentCase==CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS){
            return getResources().getString(R.string.str_songs);
        }else if(mFragmentCase==CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ALBUM){
            return getResources().getString(R.string.str_album);
        }else if(mFragmentCase==CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ARTIST){
            return getResources().getString(R.string.str_artist);
        }
        return "";
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(mFragmentCase==CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS) {
            MenuInflater menuInflater = inflater;
            menuInflater.inflate(R.menu.default_menu, menu);
            // The songs menu starts from the default menu, which is then adjusted by
            // checkVersionForSearchInMenu.
            checkVersionForSearchInMenu(menu);
        }else{
            super.doCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu)
    {
        // Both search entries are hidden on this page, before the base class prepares the rest of
        // the menu.
        for(int i=0; i< menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if(item.getItemId()== R.id.action_advance_text_search || item.getItemId() == R.id.action_advance_search)
            {
                item.setVisible(false);
            }
        }
        super.doPrepareOptionsMenu(menu);
    }

    public void setKeyword(String keyword)
    {
        mAdvancedTextSearchKeyword = keyword;
        // Also written to the arguments so that the keyword survives the fragment being recreated
        // and is read back in onCreate.
        getArguments().putString(ARG_KEYWORD, keyword);
    }

    @Override
    protected int getListTypeMode() {
        if(mFragmentCase==CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ALBUM) {
            return 2;
        }else if(mFragmentCase==CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ARTIST) {
            return 1;
        }
        return 4;
    }

    @Override
    protected SortSetting getDetailSortSetting()
    {
        // Album uses the saved sort for the album detail page, artist gets a new setting sorted by
        // album, and songs falls back to the album detail sort as well.
        if(mFragmentCase==CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ALBUM) {
            return getSortSettingByPage(CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL);
        }else if(mFragmentCase==CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ARTIST) {
            SortSetting setting = new SortSetting();
            setting.type = QtsMusicStationDefineValue.MusicSortingType.ALBUM;
            return setting;
        }
        return getSortSettingByPage(CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL);
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry entry) {
        // Music opens the default file info page, album and artist open the base class's detail
        // page, and a null entry or any other file type does nothing.
        if(entry!=null){
            if(entry.getFileType().equals("music")){
                createDefaultFileInfoFragment(server, entry);
            }else if(entry.getFileType().equals("album")){
                super.createDetailFragment(server, entry);
            }else if(entry.getFileType().equals("artist")){
                super.createDetailFragment(server, entry);
            }
        }
    }

    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.default_multi_select_menu, menu);
            return true;
        }
    };
}
