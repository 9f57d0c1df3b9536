/*
 * Builds an advanced music search form, collects its source, text, year and rating criteria into a
 * SmartPlaylistConfig, and passes that to the main navigation activity to show results. init binds
 * the views, cuts the source list down to what the server and radio support, starts a background
 * genre fetch, and picks the first source based on the screen the user came from. The source,
 * year, rating and genre picker dialogs write their choices into the fragment's fields and summary
 * labels. Each text field opens a history dialog stored in shared preferences, keyed by field and
 * server. On search, non-empty text values go into that history before the config is handed on.
 */
package com.zendavel.qmusic.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.SharedPrefsStrListUtil;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.util.QCL_AndroidDevice;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdvancedSearchFragment extends QBU_BaseFragment {
    /**
     * Initial capacity of the list of history rows; the history dialog binds three TextViews, so
     * at most three stored entries are ever shown.
     */
    protected final int MAX_HISTORY_NUM             = 3;
    /**
     * Preference key pattern: the first slot is the field's English label and the second is the
     * server id, so category c and server s give "history_c_s". doSaveToHistory and
     * OnTextClickListener both build keys with it, so they must stay in step.
     */
    protected final String HISTORY_PREFERENCE_KEY_FORMAT = "history_%s_%s";
    /**
     * Full set of source choices in display order. checkSourceListPermission filters it into
     * mCheckedSourceList, and setupSmartPlaylistConfig maps each id to a folder name.
     */
    protected final int SOURCE_STRING_ID_LIST[]     = {R.string.str_songs,
                                                       R.string.private_collection,
                                                       R.string.qsync,
                                                       R.string.tunein};

    /**
     * Host activity, cached in init; every dialog, string lookup and the final navigation go
     * through it.
     */
    protected Activity mActivity = null;
    /**
     * Row that clears all criteria; shown after a search with non-empty criteria and hidden again
     * by clearCriteria.
     */
    protected RelativeLayout mClearLayout = null;
    protected LinearLayout mSourceLayout = null,
                            mTitleLayout = null,
                            mArtistLayout = null,
                            mAlbumLayout = null,
                            mGenreLayout = null,
                            mYearLayout = null,
                            mRatingLayout = null;

    protected TextView mSourceTV = null,
                        mYearTV = null,
                        mRatingOperatorTV = null;
    protected EditText  mTitleET = null,
                        mArtistET = null,
                        mAlbumET = null,
                        mGenreET = null;

    protected RatingBar mRatingBar = null;
    protected ImageButton mGenreBtn = null;
    protected ImageView mArtistDividerImage = null,
                            mAlbumDividerImage = null,
                            mGenreDividerImage = null,
                            mYearDividerImage = null,
                            mRatingDividerImage = null;

    /**
     * Position in mCheckedSourceList, not in SOURCE_STRING_ID_LIST, so the same source can sit at
     * different positions depending on what was filtered out.
     */
    protected int mSelSourceIndex = 0;

    /**
     * Year operator position from the year dialog's spinner: 0 all, 1 greater than, 2 smaller
     * than, 3 equal to, 4 range. mFirstYear and mSecondYear use -1 for "not set".
     */
    protected int mSelYearSpinnerIndex = 0;
    protected int mFirstYear = -1;
    protected int mSecondYear = -1;

    /**
     * Rating operator position with the same 0 to 3 meaning as the year spinner, but without a
     * range option.
     */
    protected int mSelRatingSpinnerIndex = 0;
    /**
     * Star count of the rating filter; doSelectRating stores -1 when no rating applies, and
     * clearCriteria resets it to 0.
     */
    protected int mRatingValue = 0;

    /**
     * Set by the first search so that rebuilding the view keeps the user's chosen source instead
     * of deriving it again from mPreviousFragmentCase.
     */
    protected boolean mWasSearched = false;

    /**
     * Genre entries loaded by GetGenreListThread with empty titles removed; it stays null until
     * that thread has finished a fetch.
     */
    protected List<QCL_AudioEntry> mGenreList = null;
    /**
     * Screen that opened this one, read from the fragment arguments; it only affects the default
     * source chosen before the first search.
     */
    protected CommonDefineValue.FragmentCase mPreviousFragmentCase = CommonDefineValue.FragmentCase.NONE;
    protected MusicStationAPI mMusicStationAPI = null;
    /**
     * Starts as the full list and is replaced in init by the filtered array; every source index in
     * this class points into this array.
     */
    protected int[] mCheckedSourceList = SOURCE_STRING_ID_LIST;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null) {
            if(bundle.containsKey("previousFragmentPageCase")) {
                mPreviousFragmentCase = (CommonDefineValue.FragmentCase) bundle.getSerializable("previousFragmentPageCase");
            }
        }
        return view;
    }

    @Override
    protected boolean init(ViewGroup rootView){
        mActivity = getActivity();
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        QCL_Server server = null;

        // The server comes from the activity intent's "server" extra; if it is absent, server
        // stays null and checkSourceListPermission drops both server-dependent sources.
        if(mActivity.getIntent() != null) {
            server = mActivity.getIntent().getParcelableExtra("server");
        }

        // Views that carry state are passed through copyViewStatus, so a rebuilt view takes the
        // old instance's visibility and text. On the first init the old field is null, and the new
        // view is used as it is.
        mClearLayout = (RelativeLayout) copyViewStatus(rootView.findViewById(R.id.layout_clear_search_criteria), mClearLayout);
        mSourceLayout = (LinearLayout)rootView.findViewById(R.id.layout_songs_filter_source);
        mTitleLayout = (LinearLayout)rootView.findViewById(R.id.layout_songs_filter_filter_title);
        mArtistLayout = (LinearLayout)rootView.findViewById(R.id.layout_songs_filter_artist);
        mAlbumLayout = (LinearLayout)rootView.findViewById(R.id.layout_songs_filter_album);
        mGenreLayout = (LinearLayout)rootView.findViewById(R.id.layout_songs_filter_genre);
        mYearLayout = (LinearLayout)rootView.findViewById(R.id.layout_songs_filter_year);
        mRatingLayout = (LinearLayout)rootView.findViewById(R.id.layout_songs_filter_rating);

        mSourceTV = (TextView) copyViewStatus(rootView.findViewById(R.id.tv_songs_filter_source), mSourceTV);
        mYearTV = (TextView) copyViewStatus(rootView.findViewById(R.id.tv_songs_filter_year), mYearTV);
        mRatingOperatorTV = (TextView) copyViewStatus(rootView.findViewById(R.id.tv_songs_filter_rating_operator), mRatingOperatorTV);

        mTitleET = (EditText) rootView.findViewById(R.id.et_songs_filter_filter_title);
        mArtistET = (EditText) rootView.findViewById(R.id.et_songs_filter_artist);
        mAlbumET = (EditText) rootView.findViewById(R.id.et_songs_filter_album);
        mGenreET = (EditText) rootView.findViewById(R.id.et_songs_filter_genre);

        mRatingBar = (RatingBar) copyViewStatus(rootView.findViewById(R.id.rating_bar_songs_filter_rating), mRatingBar);
        mGenreBtn = (ImageButton) rootView.findViewById(R.id.spinner_filter_genre);
        // Forced visible here; updateGenreUI and updateVisibleUI below may hide it again for the
        // selected source.
        mGenreBtn.setVisibility(View.VISIBLE);

        mArtistDividerImage = (ImageView) rootView.findViewById(R.id.artist_divider_image);
        mAlbumDividerImage = (ImageView) rootView.findViewById(R.id.album_divider_image);
        mGenreDividerImage = (ImageView) rootView.findViewById(R.id.genre_divider_image);
        mYearDividerImage = (ImageView) rootView.findViewById(R.id.year_divider_image);
        mRatingDividerImage = (ImageView) rootView.findViewById(R.id.rating_divider_image);

        mClearLayout.setOnClickListener(mOnClickListener);
        mSourceLayout.setOnClickListener(mOnClickListener);
        mYearLayout.setOnClickListener(mOnClickListener);
        mRatingLayout.setOnClickListener(mOnClickListener);
        mGenreBtn.setOnClickListener(mOnClickListener);
        // Tapping a text row or its EditText opens the history dialog for that field instead of
        // editing in place. The string id sets both the dialog title and the history key.
        mTitleLayout.setOnClickListener(new OnTextClickListener(mTitleET, R.string.title));
        mTitleET.setOnClickListener(new OnTextClickListener(mTitleET, R.string.title));
        mArtistLayout.setOnClickListener(new OnTextClickListener(mArtistET, R.string.str_artist));
        mArtistET.setOnClickListener(new OnTextClickListener(mArtistET, R.string.str_artist));
        mAlbumLayout.setOnClickListener(new OnTextClickListener(mAlbumET, R.string.str_album));
        mAlbumET.setOnClickListener(new OnTextClickListener(mAlbumET, R.string.str_album));
        mGenreLayout.setOnClickListener(new OnTextClickListener(mGenreET, R.string.str_genre));
        mGenreET.setOnClickListener(new OnTextClickListener(mGenreET, R.string.str_genre));
        // Must run before the source index is chosen below, because indexOfCheckedSource,
        // updateGenreUI and updateVisibleUI all index the filtered array.
        checkSourceListPermission(server);

        // Only starts a fetch when no thread is recorded. The thread clears the field when it
        // finishes, so a later init after a completed fetch starts a new one.
        if(mGetGenreListThread == null) {
            mGetGenreListThread = new GetGenreListThread();
            mGetGenreListThread.start();
        }

        // Example: with every source allowed, the filtered list is [songs, private, qsync,
        // tunein], so arriving from QSYNC selects 2. Without a user home the list is [songs,
        // qsync, tunein], and the same case selects 1.
        if(!mWasSearched) {
            switch (mPreviousFragmentCase){
                case PRIVATE_COLLECTION:
                    mSelSourceIndex = indexOfCheckedSource(R.string.private_collection);
                    break;
                case QSYNC:
                    mSelSourceIndex = indexOfCheckedSource(R.string.qsync);
                    break;
                default:
                    mSelSourceIndex = 0;
                    break;
            }
        }

        updateGenreUI(mSelSourceIndex);
        updateVisibleUI(mSelSourceIndex);
        return true;
    }

    /**
     * Linear search for a source id in the filtered list. It falls back to 0, the songs entry,
     * which the filter always keeps first, when the id was filtered out.
     */
    private int indexOfCheckedSource(int sourceStringId) {
        for (int i = 0; i < mCheckedSourceList.length; i++) {
            if (mCheckedSourceList[i] == sourceStringId) {
                return i;
            }
        }
        return 0;
    }

    @Override
    protected void deinit() {
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.advance_search);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.advanced_search_menu, menu);
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case R.id.action_do_search:
                onSaveBtnClicked();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_advance_search;
    }

    /**
     * Returns newView, or null if the lookup found nothing, after copying visibility and, for two
     * TextViews, the text from the previous instance. With no old view nothing is copied.
     */
    private View copyViewStatus(View newView, View oldView) {
        if(newView == null) {
            return null;
        }
        if(oldView != null) {
            newView.setVisibility(oldView.getVisibility());
            if(newView instanceof TextView && oldView instanceof TextView) {
                ((TextView) newView).setText(((TextView) oldView).getText());
            }
        }
        return newView;
    }

    /**
     * Builds the config from the current fields, saves the text entries to history, shows the
     * clear row if any criterion is set, and marks that a search happened. It then navigates, but
     * only when the host is MainNavigationDrawerActivity; with any other host the search produces
     * no result screen.
     */
    private void onSaveBtnClicked() {
        SmartPlaylistConfig smartPlaylistConfig = new SmartPlaylistConfig();
        setupSmartPlaylistConfig(smartPlaylistConfig);
        doSaveToHistory();
        if(mClearLayout != null && !smartPlaylistConfig.isCriteriaEmpty()) {
            mClearLayout.setVisibility(View.VISIBLE);
        }
        mWasSearched = true;

        if(mActivity instanceof MainNavigationDrawerActivity) {
            ((MainNavigationDrawerActivity) mActivity).switchSearchResultFragment(smartPlaylistConfig);
        }
    }

    /**
     * Turns the fragment's state into the config: the selected source's id picks a fixed folder
     * name, for example private_collection gives "private". An out-of-range source index leaves
     * the folder unset.
     */
    protected void setupSmartPlaylistConfig(SmartPlaylistConfig smartPlaylistConfig) {

        if(mSelSourceIndex >= 0 && mSelSourceIndex < mCheckedSourceList.length) {
            switch(mCheckedSourceList[mSelSourceIndex]) {
                case R.string.all:
                    smartPlaylistConfig.setFolder("all");
                    break;
                case R.string.qsync:
                    smartPlaylistConfig.setFolder("qsync");
                    break;
                case R.string.str_songs:
                    smartPlaylistConfig.setFolder("default");
                    break;
                case R.string.private_collection:
                    smartPlaylistConfig.setFolder("private");
                    break;
                case R.string.tunein:
                    smartPlaylistConfig.setFolder("tunein");
                    break;
            }
        }

        // Text filters are copied as typed, including empty strings.
        if(mTitleET != null) {
            smartPlaylistConfig.setTitleFilter(mTitleET.getText().toString());
        }

        if(mArtistET != null) {
            smartPlaylistConfig.setArtistFilter(mArtistET.getText().toString());
        }

        if(mAlbumET != null) {
            smartPlaylistConfig.setAlbumFilter(mAlbumET.getText().toString());
        }

        if(mGenreET != null) {
            smartPlaylistConfig.setGenreFilter(mGenreET.getText().toString());
        }

        // Operator and value are set separately. Positions 0 and 3 both give "=", but only
        // positions 1 to 4 set a year value, so "all" sends an operator with no year. Position 4
        // sends "=" with both years, for example 1990 and 1999.
        switch (mSelYearSpinnerIndex){
            case 1:
                smartPlaylistConfig.setYearOperator(">");
                break;
            case 2:
                smartPlaylistConfig.setYearOperator("<");
                break;
            default:
                smartPlaylistConfig.setYearOperator("=");
                break;
        }

        switch (mSelYearSpinnerIndex) {
            case 1:
            case 2:
            case 3:
                smartPlaylistConfig.setYearFilter(Integer.toString(mFirstYear));
                break;
            case 4:
                smartPlaylistConfig.setYearFilter(Integer.toString(mFirstYear),Integer.toString(mSecondYear));
                break;
        }
        // Same operator mapping for rating. The value is set only when the position is not 0; for
        // example, position 1 with 3 stars sends ">" and "3".
        switch (mSelRatingSpinnerIndex){
            case 1:
                smartPlaylistConfig.setRatingOperator(">");
                break;
            case 2:
                smartPlaylistConfig.setRatingOperator("<");
                break;
            default:
                smartPlaylistConfig.setRatingOperator("=");
                break;
        }
        if(mSelRatingSpinnerIndex != 0) {
            smartPlaylistConfig.setRatingFilter(Integer.toString(mRatingValue));
        }
    }

    /**
     * Filters the full source list: songs is always kept, private collection needs a server with
     * the user home enabled, qsync needs the server's qsync folder enabled, and tunein needs the
     * API to report internet radio support. Example: a server with qsync but no user home, and
     * radio available, gives [songs, qsync, tunein].
     */
    private void checkSourceListPermission(QCL_Server server) {
        int specialCount = SOURCE_STRING_ID_LIST.length;
        if(server != null) {
            if (!server.isQsyncFolderEnable()) {
                specialCount--;
            }

            if (!server.isUserHome()) {
                specialCount--;
            }
        } else {
            // With no server, neither server-dependent source can be offered.
            specialCount -= 2;
        }
        if(mMusicStationAPI != null && !mMusicStationAPI.canInternetRadio()) {
            specialCount--;
        }
        // The array length is counted before it is filled. Each decrement above pairs with an
        // entry the loop below skips. Changing one condition means changing its partner.
        mCheckedSourceList = new int[specialCount];

        int currentListIndex = 0;
        for (int i = 0; i < SOURCE_STRING_ID_LIST.length; i++) {
            if (SOURCE_STRING_ID_LIST[i] == R.string.qsync){
                if (server != null && server.isQsyncFolderEnable()) {
                    mCheckedSourceList[currentListIndex] = SOURCE_STRING_ID_LIST[i];
                    currentListIndex++;
                }
            } else if (SOURCE_STRING_ID_LIST[i] == R.string.private_collection) {
                if (server != null && server.isUserHome()) {
                    mCheckedSourceList[currentListIndex] = SOURCE_STRING_ID_LIST[i];
                    currentListIndex++;
                }
            } else if (SOURCE_STRING_ID_LIST[i] == R.string.tunein) {
                if (mMusicStationAPI != null && mMusicStationAPI.canInternetRadio()) {
                    mCheckedSourceList[currentListIndex] = SOURCE_STRING_ID_LIST[i];
                    currentListIndex++;
                }
            } else {
                mCheckedSourceList[currentListIndex] = SOURCE_STRING_ID_LIST[i];
                currentListIndex++;
            }
        }
    }

    /**
     * Applies the year dialog's result. For positions 1 to 3, a missing first year (-1) falls back
     * to "all" at position 0. For a range, both years are needed, otherwise nothing changes.
     * Example: position 1 with 2000 labels "<greater than> 2000" and clears mSecondYear; position
     * 4 with 1990 and 1999 labels "1990~1999".
     */
    protected void doSelectYearOperator(int index, int firstYear, int secondYear) {
        boolean update = true;
        String selText = "";
        switch(index){
            case 1:
                selText = mActivity.getString(R.string.greater_than);
                break;
            case 2:
                selText = mActivity.getString(R.string.smaller_than);
                break;
            case 3:
                selText = mActivity.getString(R.string.equal_to);
                break;
        }

        switch (index){
            case 1:
            case 2:
            case 3:
                mSecondYear = -1;
                if (firstYear != -1){
                    mFirstYear = firstYear;
                    selText += " "+mFirstYear;
                } else {
                    index = 0;
                    mFirstYear = -1;
                    selText = mActivity.getString(R.string.all);
                }
                break;
            case 4:
                if (firstYear != -1 && secondYear != -1){
                    mFirstYear = firstYear;
                    mSecondYear = secondYear;
                    selText = mFirstYear+"~"+mSecondYear;
                } else {
                    update = false;
                }
                break;
            default:
                mFirstYear = -1;
                mSecondYear = -1;
                selText = mActivity.getString(R.string.all);
                break;
        }

        // update is false only for an incomplete range, which keeps the previous operator, years
        // and label.
        if(update) {
            mSelYearSpinnerIndex = index;
            mYearTV.setText(selText);
        }
    }

    /**
     * Stores the operator first, then picks its label. For positions 1 to 3, a negative rating
     * reverts to "all". Any other position sets the value to -1 and hides the bar. If mRatingBar
     * is null, the value is left as it was and only the operator and label change.
     */
    protected void doSelectRating(int operatorIndex, int rating) {
        mSelRatingSpinnerIndex = operatorIndex;
        String selText = "";
        switch(operatorIndex){
            case 0:
                selText = mActivity.getString(R.string.all);
                break;
            case 1:
                selText = mActivity.getString(R.string.greater_than);
                break;
            case 2:
                selText = mActivity.getString(R.string.smaller_than);
                break;
            case 3:
                selText = mActivity.getString(R.string.equal_to);
                break;
        }
        if(mRatingBar != null) {
            switch (mSelRatingSpinnerIndex){
                case 1:
                case 2:
                case 3:
                    // The rating arrives truncated from the dialog's bar, so 3.0 stars gives 3; 0
                    // passes this check and is kept as a zero-star filter.
                    if(rating >= 0) {
                        mRatingValue = rating;
                        mRatingBar.setRating(mRatingValue);
                        mRatingBar.setVisibility(View.VISIBLE);
                    } else {
                        mRatingValue = -1;
                        mRatingBar.setRating(0);
                        mRatingBar.setVisibility(View.GONE);
                        mSelRatingSpinnerIndex = 0;
                        selText = mActivity.getString(R.string.all);
                    }
                    break;
                default:
                    mRatingValue = -1;
                    mRatingBar.setRating(0);
                    mRatingBar.setVisibility(View.GONE);
                    break;
            }
        }

        mRatingOperatorTV.setText(selText);
    }

    /**
     * Lists display names of the filtered sources with the current one checked. Choosing an entry
     * updates the index and refreshes the genre button and field visibility.
     */
    private void showSourceDialog() {
        String title = mActivity.getString(R.string.source);
        String[] sourceTitleList = new String[mCheckedSourceList.length];
        for(int i = 0; i < mCheckedSourceList.length; i++) {
            sourceTitleList[i] = mActivity.getString(mCheckedSourceList[i]);
        }

        CommonResource.showCustomSingleChoiseDialog(mActivity, title, sourceTitleList, mSelSourceIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mSelSourceIndex = which;
                updateGenreUI(mSelSourceIndex);
                updateVisibleUI(mSelSourceIndex);
            }
        });
    }

    /**
     * Year dialog whose spinner positions match mSelYearSpinnerIndex. The spinner listener shows
     * one year field for positions 1 to 3, two fields plus the "between" label for position 4, and
     * none for position 0.
     */
    private void showYearDialog() {
        final View yearView = View.inflate(mActivity, R.layout.widget_filter_year, null);
        final AppCompatSpinner filterYearSpinner = yearView.findViewById(R.id.spinner_filter_year);
        final EditText firstET = yearView.findViewById(R.id.et_filter_year_start);
        final EditText secondET = yearView.findViewById(R.id.et_filter_year_end);

        filterYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItem, int position, long id) {
                int firstETVisible = View.GONE;
                int secondETVisible = View.GONE;
                switch(position){
                    case 1:
                    case 2:
                    case 3:
                        firstETVisible = View.VISIBLE;
                        break;
                    case 4:
                        firstETVisible = View.VISIBLE;
                        secondETVisible = View.VISIBLE;
                        break;
                }

                TextView tv = yearView.findViewById(R.id.tv_filter_year_between);
                if(firstET != null) {
                    firstET.setVisibility(firstETVisible);
                    // With two fields shown, the keyboard action on the first moves to the second;
                    // otherwise it finishes input.
                    firstET.setImeOptions(secondETVisible == View.VISIBLE ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
                    if (firstETVisible == View.VISIBLE) {
                        firstET.requestFocus();
                        // Shows the soft keyboard on the focused year field after a 200 ms delay.
                        firstET.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager imeMgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imeMgr.showSoftInput(firstET, 0);
                            }
                        }, 200);
                    }
                }
                if(secondET != null) {
                    secondET.setVisibility(secondETVisible);
                }
                if(tv != null) {
                    tv.setVisibility(secondETVisible);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Restores the previous operator so the field layout matches it, then refills any stored
        // years.
        filterYearSpinner.setSelection(mSelYearSpinnerIndex);

        if(firstET != null && mFirstYear != -1) {
            firstET.setText(Integer.toString(mFirstYear));
        }

        if(secondET != null && mSecondYear != -1) {
            secondET.setText(Integer.toString(mSecondYear));
        }

        DialogInterface.OnClickListener mPosBtnClickListener = new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
                // Empty fields become -1. A parse failure on the first field leaves both at -1; a
                // failure on the second keeps the parsed start. Example: "abc" with position 1
                // gives start -1, so doSelectYearOperator falls back to "all".
                int index = filterYearSpinner.getSelectedItemPosition();
                int start = -1;
                int end = -1;
                try {
                    start = (firstET != null && firstET.getText().length() > 0) ? Integer.parseInt(firstET.getText().toString()) : -1;
                    end = (secondET != null && secondET.getText().length() > 0) ? Integer.parseInt(secondET.getText().toString()) : -1;
                } catch (NumberFormatException e) {
                    // Do nothing
                }
                doSelectYearOperator(index, start, end);
            }
        };

        // Only OK applies the choice; cancel just closes and leaves the stored year state
        // unchanged.
        showCustomDialog(mActivity.getString(R.string.sorting_by_Year), yearView, mPosBtnClickListener);
    }

    /**
     * Rating dialog. The spinner listener reshapes a star bar for the chosen operator, and OK
     * passes the operator and truncated star count to doSelectRating.
     */
    private void showRatingDialog() {
        final View ratingView = View.inflate(mActivity, R.layout.widget_filter_rating, null);
        final RatingBar ratingBar = ratingView.findViewById(R.id.rating_bar_filer_rating);
        final AppCompatSpinner filterRatingSpinner = ratingView.findViewById(R.id.spinner_filter_rating);

        filterRatingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItem, int position, long id) {
                if(ratingBar != null) {
                    float originRatingNum = ratingBar.getRating();
                    int ratingVisible = View.GONE;
                    // Every spinner change first resets the bar to five whole stars, then the
                    // chosen operator narrows it.
                    ratingBar.setNumStars(5);
                    ratingBar.setStepSize(1);
                    switch (position) {
                        // Falls through on purpose: "greater than" allows at most four stars and
                        // clamps the current value (5 becomes 4), then shares the set-and-show
                        // code of the other operators.
                        case 1: // Greater than
                            ratingBar.setNumStars(4);
                            ratingBar.setStepSize(1);
                            originRatingNum = Math.min(originRatingNum, 4);
                        case 2: // Smaller than
                        case 3: // Equal to
                            ratingBar.setRating(originRatingNum);
                            // For "smaller than", any change below one star is pushed back up to
                            // one.
                            if (position == 2) {
                                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                                    @Override
                                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                                        if (rating < 1) {
                                            ratingBar.setRating(1);
                                        }
                                    }
                                });
                            }
                            ratingVisible = View.VISIBLE;
                            break;
                    }
                    ratingBar.setVisibility(ratingVisible);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Restores the stored operator, then the stored star count unless it is -1.
        filterRatingSpinner.setSelection(mSelRatingSpinnerIndex);

        if(ratingBar != null && mRatingValue != -1) {
            ratingBar.setRating(mRatingValue);
        }

        DialogInterface.OnClickListener mPosBtnClickListener = new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
                doSelectRating(filterRatingSpinner.getSelectedItemPosition(), (int)ratingBar.getRating());
            }
        };

        showCustomDialog(mActivity.getString(R.string.rating), ratingView, mPosBtnClickListener);
    }

    /**
     * Builds an AlertDialog on the UI thread with the given title and custom view. OK forwards to
     * the listener and cancel only closes. The rounded-corner style is used where the device
     * supports it, otherwise theme 0. Any exception is logged rather than thrown.
     */
    protected void showCustomDialog(final String title, final View customView, final DialogInterface.OnClickListener positiveBtnClickListener){
        try {
            mActivity.runOnUiThread(new Runnable() {
                public void run(){
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity, (QCL_AndroidDevice.isSupportUiRounded() == true) ? R.style.qbu_round_corners_dialog : 0);
                    builder.setCancelable(true);
                    builder.setTitle(title);
                    builder.setView(customView);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(positiveBtnClickListener != null) {
                                positiveBtnClickListener.onClick(dialog, which);
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, null);
                    android.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Prefills the dialog input with the field's current text and shows up to three stored entries
     * as rows that copy into the input when tapped. OK writes the input back to the field, and the
     * neutral button clears the rows and deletes the stored list for this key.
     */
    private void showHistoryDialog(Context ct, String title, EditText et, String historyKey) {
        String message = null;
        final View historyView = LinearLayout.inflate(ct, R.layout.widget_history, null);
        final EditText tv = (EditText) historyView.findViewById(R.id.et_history_user_input);
        tv.setText(et.getText().toString());

        final List<TextView> historyTvList = new ArrayList<TextView>(MAX_HISTORY_NUM);
        historyTvList.add((TextView) historyView.findViewById(R.id.tv_history_1));
        historyTvList.add((TextView) historyView.findViewById(R.id.tv_history_2));
        historyTvList.add((TextView) historyView.findViewById(R.id.tv_history_3));

        View.OnClickListener o = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v instanceof TextView) {
                    tv.setText(((TextView) v).getText());
                }
            }
        };

        // Rows past the stored list's size are hidden; a null list hides all three.
        List<String> historyList = SharedPrefsStrListUtil.getStrListValue(ct, historyKey);
        for (int i = 0; i < historyTvList.size(); i++) {
            TextView historyTv = historyTvList.get(i);
            if(historyList != null && i < historyList.size()) {
                historyTv.setVisibility(View.VISIBLE);
                historyTv.setText(historyList.get(i));
                historyTv.setOnClickListener(o);
            } else {
                historyTv.setVisibility(View.GONE);
            }
        }

        // Passes no message and null button labels, so the default OK and cancel strings are used.
        showHistoryDialog(ct, title, message, historyView, null, null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                et.setText(tv.getText());
            }
        }, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(historyTvList != null) {
                    for(int i = 0; i < historyTvList.size(); i++) {
                        historyTvList.get(i).setVisibility(View.GONE);
                        historyTvList.get(i).setText("");
                    }
                }
                SharedPrefsStrListUtil.removeStrList(ct, historyKey);
            }
        });
    }

    private void showGenreListDialog() {
        // Handler created in this click path, so its callback runs on the UI thread. It closes the
        // progress dialog and shows genre titles with the entry matching the current genre text
        // preselected (the last match wins, -1 when none). Nothing is shown while mGenreList is
        // still null.
        Handler callbackHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                QBU_DialogMgr.getInstance().closeDialog();

                String title = mActivity.getString(R.string.str_genre);
                String[] genreEntryList = null;

                if(mGenreList != null) {
                    int selectedIndex = -1;
                    genreEntryList = new String[mGenreList.size()];
                    String currentGenreStr = mGenreET.getText().toString();
                    for (int i = 0; i < mGenreList.size(); i++) {
                        genreEntryList[i] = mGenreList.get(i).getTitle();
                        if(genreEntryList[i].equals(currentGenreStr)) {
                            selectedIndex = i;
                        }
                    }

                    CommonResource.showCustomSingleChoiseDialog(mActivity, title, genreEntryList, selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if (mGenreET != null && which >= 0) {
                                mGenreET.setText(mGenreList.get(which).getTitle());
                            }
                        }
                    });
                }

                return true;
            }
        });

        // Takes a local copy because the thread sets the field to null when it finishes. While the
        // thread runs, a progress dialog is shown and the handler is registered; the thread posts
        // when done, or registration posts at once if it has already finished. Otherwise the
        // handler is posted immediately.
        GetGenreListThread genreListThread = mGetGenreListThread;
        if(genreListThread != null && genreListThread.isAlive()){
            QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
            genreListThread.setCallbackHander(callbackHandler);
        } else {
            callbackHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Shared listener for the picker rows, the genre button and the clear row, dispatching on view
     * id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.layout_songs_filter_source:
                    showSourceDialog();
                    break;
                case R.id.layout_songs_filter_year:
                    showYearDialog();
                    break;
                case R.id.layout_songs_filter_rating:
                    showRatingDialog();
                    break;
                case R.id.spinner_filter_genre:
                    showGenreListDialog();
                    break;
                case R.id.layout_clear_search_criteria:
                    clearCriteria();
                    break;
            }
        }
    };

    /**
     * Sets the source label from the filtered list. The genre button is hidden by position 1 or 2,
     * not by source id, so which source hides it depends on the filtering; with the full list it
     * is private collection and qsync.
     */
    private void updateGenreUI(int index) {
        mSourceTV.setText(mCheckedSourceList[index]);

        int visibility = View.VISIBLE;
        switch(index) {
            case 1:
            case 2:
                visibility = View.GONE;
                break;
        }
        mGenreBtn.setVisibility(visibility);
    }

    private void updateVisibleUI(int index){
        // TuneIn only offers the title filter, so every other row and divider is hidden and the
        // title hint cleared. The other branch does not show mGenreBtn again; updateGenreUI
        // decides that.
        if (mCheckedSourceList[index] == R.string.tunein){
            mArtistLayout.setVisibility(View.GONE);
            mAlbumLayout.setVisibility(View.GONE);
            mGenreLayout.setVisibility(View.GONE);
            mYearLayout.setVisibility(View.GONE);
            mRatingLayout.setVisibility(View.GONE);

            mArtistDividerImage.setVisibility(View.GONE);
            mAlbumDividerImage.setVisibility(View.GONE);
            mGenreDividerImage.setVisibility(View.GONE);
            mYearDividerImage.setVisibility(View.GONE);
            mRatingDividerImage.setVisibility(View.GONE);
            mGenreBtn.setVisibility(View.GONE);
            mTitleET.setHint("");
        }
        else {
            mArtistLayout.setVisibility(View.VISIBLE);
            mAlbumLayout.setVisibility(View.VISIBLE);
            mGenreLayout.setVisibility(View.VISIBLE);
            mYearLayout.setVisibility(View.VISIBLE);
            mRatingLayout.setVisibility(View.VISIBLE);

            mArtistDividerImage.setVisibility(View.VISIBLE);
            mAlbumDividerImage.setVisibility(View.VISIBLE);
            mGenreDividerImage.setVisibility(View.VISIBLE);
            mYearDividerImage.setVisibility(View.VISIBLE);
            mRatingDividerImage.setVisibility(View.VISIBLE);
            mTitleET.setHint(getResources().getString(R.string.all));
        }
    }

    /**
     * Saves only non-empty text fields. Each category is the English label from getStringByLocal,
     * so keys stay the same across locales; the server id is "" when no API is available.
     */
    private void doSaveToHistory() {
        String serverTitle = "";
        String historyKey = "";
        if(mMusicStationAPI != null) {
            serverTitle = mMusicStationAPI.getServerId();
        }

        if(mTitleET.getText().length() > 0) {
            historyKey = StringUtil.getStringByLocal(mActivity, R.string.title, "en");
            putStringToHistoryAtTop(serverTitle, historyKey, mTitleET.getText().toString());
        }

        if(mArtistET.getText().length() > 0) {
            historyKey = StringUtil.getStringByLocal(mActivity, R.string.str_artist, "en");
            putStringToHistoryAtTop(serverTitle, historyKey, mArtistET.getText().toString());
        }

        if(mAlbumET.getText().length() > 0) {
            historyKey = StringUtil.getStringByLocal(mActivity, R.string.str_album, "en");
            putStringToHistoryAtTop(serverTitle, historyKey, mAlbumET.getText().toString());
        }

        if(mGenreET.getText().length() > 0) {
            historyKey = StringUtil.getStringByLocal(mActivity, R.string.str_genre, "en");
            putStringToHistoryAtTop(serverTitle, historyKey, mGenreET.getText().toString());
        }
    }

    /**
     * Inserts at the front unless the value is already stored, in which case it keeps its old
     * position. Example: [b, a] plus c gives [c, b, a]; adding a again leaves the list unchanged.
     */
    private void putStringToHistoryAtTop(String serverTitle, String category, String info) {
        String prefKey = String.format(HISTORY_PREFERENCE_KEY_FORMAT, category, serverTitle);
        List<String> historyList = SharedPrefsStrListUtil.getStrListValue(mActivity, prefKey);
        if(!historyList.contains(info)) {
            historyList.add(0, info);
            SharedPrefsStrListUtil.putStrListValue(mActivity, prefKey, historyList);
        }
    }

    /**
     * Casts ct to Activity to post the dialog on the UI thread. OK hides the keyboard, dismisses,
     * and calls the positive listener. Cancel cancels and calls the negative listener. The neutral
     * button becomes an icon-only "remove history" control whose click does not close the dialog.
     */
    protected void showHistoryDialog(final Context ct, final String title, final String message, final View historyView, final String posString, final String negString, final DialogInterface.OnClickListener posBtnClickListener, final DialogInterface.OnClickListener negBtnClickListener, final DialogInterface.OnClickListener neuBtnClickListener){
        if(ct != null) {
            try {
                ((Activity) ct).runOnUiThread(new Runnable() {
                    public void run() {
                        Context context = ct.getApplicationContext();
                        if(context != null) {
                            final EditText tv = (EditText) historyView.findViewById(R.id.et_history_user_input);
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity, (QCL_AndroidDevice.isSupportUiRounded() == true) ? R.style.qbu_round_corners_dialog : 0);
                            builder.setCancelable(true);
                            builder.setTitle(title);
                            builder.setMessage(message);
                            builder.setView(historyView);

                            builder.setPositiveButton((posString != null && posString.equals("")) ? posString : context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    QCL_ScreenUtil.hideSoftInput(ct, tv.getWindowToken());
                                    dialog.dismiss();
                                    if (posBtnClickListener != null) {
                                        posBtnClickListener.onClick(dialog, which);
                                    }
                                }
                            });

                            builder.setNegativeButton((negString != null && negString.equals("")) ? negString : context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    dialog.dismiss();
                                    if (negBtnClickListener != null) {
                                        negBtnClickListener.onClick(dialog, which);
                                    }
                                }
                            });

                            // Blank label so the neutral button exists and can be fitted with the
                            // icon once shown.
                            builder.setNeutralButton(" ", null);

                            final AlertDialog alert = builder.create();
                            // Buttons are only available from getButton after the dialog is shown,
                            // so the neutral one is customised here. Setting its click listener
                            // directly replaces AlertDialog's handler, which keeps the dialog open
                            // after clearing history.
                            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    Button neuBtn = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                                    Drawable drawable = mActivity.getResources().getDrawable(R.drawable.ic_icon_remove_history);
                                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                    neuBtn.setCompoundDrawables(drawable, null, null, null);
                                    neuBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (neuBtnClickListener != null) {
                                                neuBtnClickListener.onClick(alert, AlertDialog.BUTTON_NEUTRAL);
                                            }
                                        }
                                    });
                                }
                            });
                            // Back or an outside touch also hides the soft keyboard.
                            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    QCL_ScreenUtil.hideSoftInput(ct, tv.getWindowToken());
                                }
                            });
                            alert.show();
                            tv.requestFocus();
                            tv.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager) ct.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(tv, 0);
                                }
                            }, 200);

                            // The keyboard's done action presses OK, so typing and confirming
                            // works without touching the button.
                            tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    boolean result = false;

                                    switch (actionId) {
                                        case EditorInfo.IME_ACTION_DONE:
                                            Button posButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                                            if (posButton != null) {
                                                posButton.performClick();
                                            }
                                            result = true;
                                            break;
                                    }

                                    return result;
                                }
                            });
                        }
                    }
                });
            } catch (Exception e){
                DebugLog.log(e);
            }
        }
    }

    /**
     * Resets the text fields, the year and rating labels, and their fields, and hides the clear
     * row and rating bar. The source selection and mWasSearched are left as they are.
     */
    private void clearCriteria() {
        mClearLayout.setVisibility(View.GONE);
        mTitleET.setText("");
        mArtistET.setText("");
        mAlbumET.setText("");
        mGenreET.setText("");
        mYearTV.setText(R.string.all);
        mRatingOperatorTV.setText(R.string.all);
        mRatingBar.setVisibility(View.GONE);

        mFirstYear = -1;
        mSecondYear = -1;
        mRatingValue = 0;
        mSelYearSpinnerIndex = 0;
        mSelRatingSpinnerIndex = 0;
    }

    /**
     * Opens the history dialog for one EditText. Its key uses the English label and server id, the
     * same key doSaveToHistory builds, so past searches for that field appear as rows.
     */
    protected class OnTextClickListener implements View.OnClickListener {
        private EditText infoET = null;
        private int titleId = 0;

        public OnTextClickListener(EditText infoET, int titleId) {
            this.infoET = infoET;
            this.titleId = titleId;
        }

        @Override
        public void onClick(View v) {
            if(infoET == null) {
                return;
            }
            // A title id of 0 gives an empty dialog title.
            String title = (titleId != 0) ? mActivity.getString(titleId) : "";
            String historyKey = String.format(HISTORY_PREFERENCE_KEY_FORMAT,
                    StringUtil.getStringByLocal(mActivity, titleId, "en"),
                    (mMusicStationAPI != null)? mMusicStationAPI.getServerId() : "");
            showHistoryDialog(mActivity, title, infoET, historyKey);
        }
    }

    /**
     * Fetches the genre list once in the background and publishes it to mGenreList. It then sets
     * mFinished and notifies any registered handler while holding the thread's lock.
     * setCallbackHander takes the same lock and posts at once if the fetch has already finished,
     * so a handler gets the message whether it registers before or after the fetch ends.
     */
    protected class GetGenreListThread extends Thread{
        Handler callbackHandler = null;
        private boolean mFinished = false;

        @Override
        public void run() {
            super.run();
            // Without an API nothing is fetched, mFinished stays false, and mGetGenreListThread is
            // not cleared.
            if(mMusicStationAPI != null) {
                // Folder type 3 with offsets of 0 and default ascending sort.
                QCL_AudioListInfo audioListInfo = new QCL_AudioListInfo();
                // folder type 3 lists genres
                mMusicStationAPI.getMusicList(audioListInfo,
                        3,
                        0,
                        0,
                        QtsMusicStationDefineValue.MusicSortingType.DEFAULT,
                        QtsMusicStationDefineValue.SortingDirection.ASC);
                mGenreList = audioListInfo.getAudioEntryList();
                // A null result becomes an empty list, so the genre dialog shows an empty choice
                // rather than nothing.
                if(mGenreList == null) {
                    mGenreList = new ArrayList<QCL_AudioEntry>();
                }

                // Removes entries through the iterator so entries with empty titles can be dropped
                // while traversing.
                Iterator<QCL_AudioEntry> entryIterator = mGenreList.iterator();
                while(entryIterator.hasNext()) {
                    QCL_AudioEntry entry = entryIterator.next();
                    if(entry.getTitle().isEmpty()) {
                        entryIterator.remove();
                    }
                }

                // Cleared before signalling, so a later showGenreListDialog finds no running
                // thread and reads mGenreList directly.
                mGetGenreListThread = null;
                synchronized (this) {
                    mFinished = true;
                    if(callbackHandler != null) {
                        callbackHandler.sendEmptyMessage(0);
                    }
                }
            }
        }

        /**
         * Registers the handler, and sends it a message immediately if the fetch has already
         * finished.
         */
        public synchronized void setCallbackHander(Handler callbackHandler) {
            this.callbackHandler = callbackHandler;
            if(mFinished && callbackHandler != null) {
                callbackHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Running genre fetch, or null before the first start and after a fetch completes.
     */
    private GetGenreListThread mGetGenreListThread = null;
}
