/*
 * Searches songs on the server by a keyword and a filter chosen in a radio group, and shows the
 * results on the shared list page. The keyword is taken from the text field only when the search
 * key, Enter or the search button is used, and a change of filter reruns the last submitted
 * keyword. Every request goes through doGetOperationTask. It starts over at page one for a new
 * search and moves one page on when more rows are asked for, then calls doSearchFileList with the
 * keyword and filter.
 */
package com.zendavel.qmusic.search;

import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;

/**
 * Song search for servers without the advanced search: a keyword looked for in everything, in
 * the song names, the artists or the albums. The results are songs, loaded page by page.
 */
public class SearchFragment extends CommonListGridFragment {
    /**
     * The last submitted keyword, not the live field text. It is kept across view rebuilds and
     * stays empty until a search is made, which blocks every request.
     */
    private String mKeyword = "";
    /**
     * The server search filter, which starts at searching everything.
     */
    private String mSearchType = MusicStationAPI.SEARCH_ALL;
    private EditText mKeywordET = null;

    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.default_multi_select_menu, menu);
            return true;
        }
    };

    public SearchFragment() {
        init(CommonDefineValue.FragmentCase.SEARCH);
        setFragmentActionModeCallback(mActionModeCallback);
    }

    @Override
    protected boolean init(ViewGroup viewGroup) {
        super.init(viewGroup);
        mRootView.findViewById(R.id.view_Path).setVisibility(View.GONE);
        TextView noResultTV = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        if (noResultTV != null) {
            noResultTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_icon_empty_nodata, 0, 0);
        }

        mKeywordET = (EditText) mRootView.findViewById(R.id.et_search_keyword);
        // Puts back the last submitted keyword when the view is built again.
        mKeywordET.setText(mKeyword);
        mKeywordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME search or done actions may come with a null event, so the event is checked
                // before use. A hardware Enter is caught only on key down, so one press does not
                // search twice.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    doSearch();
                    return true;
                }
                return false;
            }
        });
        mRootView.findViewById(R.id.btn_search_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch();
            }
        });

        RadioGroup searchTypeRG = (RadioGroup) mRootView.findViewById(R.id.rg_search_type);
        // The saved filter is checked before the listener is set, so restoring it does not fire a
        // search.
        searchTypeRG.check(searchTypeToViewId(mSearchType));
        searchTypeRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mSearchType = viewIdToSearchType(checkedId);
                // A change of the filter searches the shown keyword again.
                if (!mKeyword.isEmpty()) {
                    doGetOperationTask(false);
                }
            }
        });
        return true;
    }

    private static int searchTypeToViewId(String searchType) {
        if (MusicStationAPI.SEARCH_NAME.equals(searchType)) {
            return R.id.rb_search_name;
        } else if (MusicStationAPI.SEARCH_ARTIST.equals(searchType)) {
            return R.id.rb_search_artist;
        } else if (MusicStationAPI.SEARCH_ALBUM.equals(searchType)) {
            return R.id.rb_search_album;
        }
        // SEARCH_ALL itself and any unknown value fall back to the all button.
        return R.id.rb_search_all;
    }

    private static String viewIdToSearchType(int viewId) {
        if (viewId == R.id.rb_search_name) {
            return MusicStationAPI.SEARCH_NAME;
        } else if (viewId == R.id.rb_search_artist) {
            return MusicStationAPI.SEARCH_ARTIST;
        } else if (viewId == R.id.rb_search_album) {
            return MusicStationAPI.SEARCH_ALBUM;
        }
        // An id matching none of the three buttons, including -1 when the group is cleared, maps
        // to searching everything.
        return MusicStationAPI.SEARCH_ALL;
    }

    /**
     * Spaces around the keyword are dropped; an empty keyword searches nothing.
     */
    private void doSearch() {
        QCL_ScreenUtil.hideSoftInput(mActivity, mKeywordET.getWindowToken());
        mKeyword = mKeywordET.getText().toString().trim();
        if (!mKeyword.isEmpty()) {
            doGetOperationTask(false);
        }
    }

    /**
     * Nothing is asked before a keyword was given. While a search runs another one is not started.
     */
    @Override
    protected void doGetOperationTask(boolean getMoreData) {
        if (mKeyword.isEmpty()) {
            return;
        }
        // A page fetch is dropped while a request runs. A new search cancels the running one
        // instead, so only the newest search goes on.
        if (mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
            if (getMoreData) {
                return;
            }
            mOperationTask.cancel(true);
        }
        mGetMoreData = getMoreData;
        // Example: after pages 1 and 2 of a search, a further page asks for 3, while a new keyword
        // or filter goes back to 1.
        if (!getMoreData) {
            mCurrentPage = 1;
        } else {
            mCurrentPage++;
        }
        // Keyword and filter are read at call time, so a filter change reruns the stored keyword
        // with the new filter.
        doSearchFileList(mKeyword, mSearchType);
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_search;
    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.search);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry fileEntry) {
        createDefaultFileInfoFragment(server, fileEntry);
    }
}
