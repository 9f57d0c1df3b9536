/*
 * Collects smart playlist filters and sends them to the server as a SmartPlaylistConfig. The
 * source, year and rating values live in fields, and initPlaylistSettingUI redraws their labels
 * from those fields. Clicks open one dialog per filter. The year and rating dialogs pass their OK
 * values through doSelectYearOperator and doSelectRating, which check the values before storing
 * them. Saving builds the config on the UI thread and calls the server on a worker thread. The
 * genre fetch also runs on a worker thread. Both workers report to the main-looper handler, which
 * closes the progress dialog and then goes back, shows a failure toast or opens the genre choice.
 */
package com.zendavel.qmusic.playlist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.util.QCL_AndroidDevice;

import java.util.ArrayList;

/**
 * Form for a new smart playlist: its name and the filters its songs follow. The source is one of
 * songs ("default"), private collection ("private"), sync folder ("qsync") or all of them
 * ("all"); title, artist, album and genre are texts; the year is greater than, smaller than or
 * equal to a year, or a range; the rating is greater than, smaller than or equal to a number of
 * stars. An empty filter takes every song.
 */
public class NewSmartPlaylistFragment extends PlaylistSettingFragment {
    /**
     * Message codes posted by the save thread and the genre fetch thread; mMessageHandler
     * dispatches on them.
     */
    private static final int MESSAGE_SAVE_SUCCESS = 0;
    private static final int MESSAGE_SAVE_FAILED = 1;
    private static final int MESSAGE_GENRE_LIST_READY = 2;

    /**
     * Source labels by source index; the index is also what is stored for a playlist's folder.
     */
    protected final int SOURCE_STRING_ID_LIST[] = {R.string.str_songs,
                                                   R.string.private_collection,
                                                   R.string.qsync,
                                                   R.string.all};
    /**
     * Parallel to SOURCE_STRING_ID_LIST: setupSmartPlaylistConfig sends
     * SOURCE_FOLDER_LIST[mSelSourceIndex], so both arrays must keep the same length and order.
     */
    private final String SOURCE_FOLDER_LIST[] = {"default", "private", "qsync", "all"};

    protected TextView mSourceTV = null,
                        mYearTV = null,
                        mRatingOperatorTV = null;
    protected EditText mTitleET = null,
                        mArtistET = null,
                        mAlbumET = null,
                        mGenreET = null;
    protected RatingBar mRatingBar = null;

    /**
     * Index into both source arrays; 0 means songs, sent as "default".
     */
    protected int mSelSourceIndex = 0;
    /**
     * Year operator by spinner position: 0 all, 1 greater than, 2 smaller than, 3 equal to, 4
     * range. A year of -1 is not set.
     */
    protected int mSelYearSpinnerIndex = 0;
    protected int mFirstYear = -1;
    protected int mSecondYear = -1;
    /**
     * Rating operator by spinner position: 0 all, 1 greater than, 2 smaller than, 3 equal to.
     */
    protected int mSelRatingSpinnerIndex = 0;
    /**
     * -1 means no rating chosen; doSelectRating turns any negative value back into the "all"
     * filter.
     */
    protected int mRatingValue = -1;

    /**
     * Null until the first fetch finishes, then reused. An empty list also counts as fetched, so
     * the genres are requested at most once per fragment.
     */
    private ArrayList<QCL_AudioEntry> mGenreList = null;

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_new_smart_playlist;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.smart_playlist);
    }

    @Override
    protected void initPlaylistSettingUI(View contentView) {
        mSourceTV = (TextView) contentView.findViewById(R.id.tv_songs_filter_source);
        mYearTV = (TextView) contentView.findViewById(R.id.tv_songs_filter_year);
        mRatingOperatorTV = (TextView) contentView.findViewById(R.id.tv_songs_filter_rating_operator);
        mTitleET = (EditText) contentView.findViewById(R.id.et_songs_filter_filter_title);
        mArtistET = (EditText) contentView.findViewById(R.id.et_songs_filter_artist);
        mAlbumET = (EditText) contentView.findViewById(R.id.et_songs_filter_album);
        mGenreET = (EditText) contentView.findViewById(R.id.et_songs_filter_genre);
        mRatingBar = (RatingBar) contentView.findViewById(R.id.rating_bar_songs_filter_rating);
        ImageButton genreBtn = (ImageButton) contentView.findViewById(R.id.spinner_filter_genre);

        contentView.findViewById(R.id.layout_songs_filter_source).setOnClickListener(mOnClickListener);
        contentView.findViewById(R.id.layout_songs_filter_year).setOnClickListener(mOnClickListener);
        contentView.findViewById(R.id.layout_songs_filter_rating).setOnClickListener(mOnClickListener);
        genreBtn.setOnClickListener(mOnClickListener);
        // Only the advanced search form can clear its criteria.
        contentView.findViewById(R.id.layout_clear_search_criteria).setVisibility(View.GONE);

        // The labels show the values kept in this fragment, so a new view shows the same form.
        mSourceTV.setText(SOURCE_STRING_ID_LIST[mSelSourceIndex]);
        // Replaying the stored values through the same checks the dialogs use keeps the labels
        // consistent; the defaults (0, -1, -1) show "all" and hide the rating bar.
        doSelectYearOperator(mSelYearSpinnerIndex, mFirstYear, mSecondYear);
        doSelectRating(mSelRatingSpinnerIndex, mRatingValue);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.layout_songs_filter_source) {
                showSourceDialog();
            } else if (id == R.id.layout_songs_filter_year) {
                showYearDialog();
            } else if (id == R.id.layout_songs_filter_rating) {
                showRatingDialog();
            } else if (id == R.id.spinner_filter_genre) {
                showGenreListDialog();
            }
        }
    };

    /**
     * The private collection is offered only with a home folder, the sync folder only when it is
     * enabled; without a known server every source is offered.
     */
    private void showSourceDialog() {
        // Without an API object there is no server, and neither skip below applies.
        QCL_Server server = (mMusicStationAPI != null) ? mMusicStationAPI.getServer() : null;
        final ArrayList<Integer> sourceIndexList = new ArrayList<Integer>();
        for (int i = 0; i < SOURCE_STRING_ID_LIST.length; i++) {
            if (server != null && SOURCE_STRING_ID_LIST[i] == R.string.private_collection && !server.isUserHome()) {
                continue;
            }
            if (server != null && SOURCE_STRING_ID_LIST[i] == R.string.qsync && !server.isQsyncFolderEnable()) {
                continue;
            }
            sourceIndexList.add(i);
        }
        // Dialog positions map back through sourceIndexList. Example: with no home folder the list
        // is [0, 2, 3], so picking position 1 stores source index 2, the sync folder.
        String[] sourceTitleList = new String[sourceIndexList.size()];
        for (int i = 0; i < sourceIndexList.size(); i++) {
            sourceTitleList[i] = mActivity.getString(SOURCE_STRING_ID_LIST[sourceIndexList.get(i)]);
        }
        CommonResource.showCustomSingleChoiseDialog(mActivity, mActivity.getString(R.string.source), sourceTitleList,
                sourceIndexList.indexOf(mSelSourceIndex), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only positions inside the offered list change the source.
                if (which >= 0 && which < sourceIndexList.size()) {
                    mSelSourceIndex = sourceIndexList.get(which);
                    mSourceTV.setText(SOURCE_STRING_ID_LIST[mSelSourceIndex]);
                }
            }
        });
    }

    private void showYearDialog() {
        final View yearView = View.inflate(mActivity, R.layout.widget_filter_year, null);
        final AppCompatSpinner yearSpinner = (AppCompatSpinner) yearView.findViewById(R.id.spinner_filter_year);
        final EditText firstET = (EditText) yearView.findViewById(R.id.et_filter_year_start);
        final EditText secondET = (EditText) yearView.findViewById(R.id.et_filter_year_end);
        final TextView betweenTV = (TextView) yearView.findViewById(R.id.tv_filter_year_between);
        // The listener is set before the stored operator is selected, so the fields match it.
        // Position 0 hides both years, and 4 (range) also shows the second year and the label
        // between them.
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                firstET.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
                secondET.setVisibility(position == 4 ? View.VISIBLE : View.GONE);
                betweenTV.setVisibility(position == 4 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        yearSpinner.setSelection(mSelYearSpinnerIndex);
        // Only years that were set are filled in; -1 leaves the field empty.
        if (mFirstYear != -1) {
            firstET.setText(Integer.toString(mFirstYear));
        }
        if (mSecondYear != -1) {
            secondET.setText(Integer.toString(mSecondYear));
        }
        showCustomDialog(mActivity.getString(R.string.sorting_by_Year), yearView, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty or non-numeric field arrives as -1, and doSelectYearOperator decides
                // whether the choice stands. Cancel stores nothing.
                doSelectYearOperator(yearSpinner.getSelectedItemPosition(), parseYear(firstET), parseYear(secondET));
            }
        });
    }

    /**
     * "2001" gives 2001. An empty field, or text Integer.parseInt rejects such as an out-of-range
     * number, gives -1, the not-set value.
     */
    private int parseYear(EditText yearET) {
        try {
            return (yearET.getText().length() > 0) ? Integer.parseInt(yearET.getText().toString()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void showRatingDialog() {
        final View ratingView = View.inflate(mActivity, R.layout.widget_filter_rating, null);
        final AppCompatSpinner ratingSpinner = (AppCompatSpinner) ratingView.findViewById(R.id.spinner_filter_rating);
        final RatingBar ratingBar = (RatingBar) ratingView.findViewById(R.id.rating_bar_filer_rating);
        ratingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // More than 5 stars can't be, so "greater than" goes up to 4.
                ratingBar.setNumStars(position == 1 ? 4 : 5);
                // Lowering the star count may leave a rating of 5, so it is clamped to the new
                // maximum of 4.
                if (position == 1 && ratingBar.getRating() > 4) {
                    ratingBar.setRating(4);
                }
                ratingBar.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Restores the stored operator and stars so the dialog reopens with the current filter.
        ratingSpinner.setSelection(mSelRatingSpinnerIndex);
        if (mRatingValue != -1) {
            ratingBar.setRating(mRatingValue);
        }
        showCustomDialog(mActivity.getString(R.string.rating), ratingView, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cast truncates, so a 3.5 rating is stored as 3.
                doSelectRating(ratingSpinner.getSelectedItemPosition(), (int) ratingBar.getRating());
            }
        });
    }

    private void showCustomDialog(String title, View customView, DialogInterface.OnClickListener okListener) {
        // A theme id of 0 leaves the dialog on the context's default dialog theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog : 0);
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setView(customView);
        builder.setPositiveButton(R.string.ok, okListener);
        // A null listener means Cancel only dismisses the dialog, and the form keeps its values.
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * The genres are fetched once, off the UI thread, while a progress dialog shows.
     */
    private void showGenreListDialog() {
        // A cached list skips the network call and the progress dialog.
        if (mGenreList != null) {
            showGenreChoiceDialog();
            return;
        }
        QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker fills a local list and publishes it with one assignment. Entries
                // without a title are dropped because the titles are the choices shown.
                ArrayList<QCL_AudioEntry> genreList = new ArrayList<QCL_AudioEntry>();
                if (mMusicStationAPI != null) {
                    QCL_AudioListInfo audioListInfo = new QCL_AudioListInfo();
                    // list mode 3 lists genres
                    mMusicStationAPI.getMusicList(audioListInfo, 3, 0, 0,
                            QtsMusicStationDefineValue.MusicSortingType.DEFAULT,
                            QtsMusicStationDefineValue.SortingDirection.ASC);
                    if (audioListInfo.getAudioEntryList() != null) {
                        for (QCL_AudioEntry entry : audioListInfo.getAudioEntryList()) {
                            if (entry.getTitle() != null && !entry.getTitle().isEmpty()) {
                                genreList.add(entry);
                            }
                        }
                    }
                }
                // Assigned before the message is sent, so showGenreChoiceDialog on the main thread
                // finds the list. When there is no API object, the empty list is cached as well.
                mGenreList = genreList;
                mMessageHandler.sendEmptyMessage(MESSAGE_GENRE_LIST_READY);
            }
        }).start();
    }

    private void showGenreChoiceDialog() {
        // The fetch can finish after the fragment has lost its activity; then no dialog is shown.
        if (mActivity == null || mGenreList == null) {
            return;
        }
        String[] genreTitleList = new String[mGenreList.size()];
        // The genre already typed is preselected only on an exact, case-sensitive match. -1 means
        // none matches, and the last of several matching entries wins.
        int selectedIndex = -1;
        for (int i = 0; i < mGenreList.size(); i++) {
            genreTitleList[i] = mGenreList.get(i).getTitle();
            if (genreTitleList[i].equals(mGenreET.getText().toString())) {
                selectedIndex = i;
            }
        }
        CommonResource.showCustomSingleChoiseDialog(mActivity, mActivity.getString(R.string.str_genre), genreTitleList, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which >= 0 && which < mGenreList.size()) {
                    mGenreET.setText(mGenreList.get(which).getTitle());
                }
            }
        });
    }

    /**
     * Operators 1 to 3 need the first year, else the filter goes back to all; the range needs
     * both years, else the choice is dropped and the form keeps what it had.
     */
    protected void doSelectYearOperator(int index, int firstYear, int secondYear) {
        String selText;
        switch (index) {
            case 1:
            case 2:
            case 3:
                if (firstYear == -1) {
                    // Calling itself with index 0 takes the default branch, which resets both
                    // years and shows "all".
                    doSelectYearOperator(0, -1, -1);
                    return;
                }
                int operatorId = (index == 1) ? R.string.greater_than : (index == 2) ? R.string.smaller_than : R.string.equal_to;
                mFirstYear = firstYear;
                mSecondYear = -1;
                selText = mActivity.getString(operatorId) + " " + mFirstYear;
                break;
            case 4:
                if (firstYear == -1 || secondYear == -1) {
                    // Returns before the index and label change. Example: a range of 1990 to
                    // nothing keeps the previous year filter.
                    return;
                }
                mFirstYear = firstYear;
                mSecondYear = secondYear;
                // Shows, for example, "1990~2000". The order of the two years is not checked.
                selText = mFirstYear + "~" + mSecondYear;
                break;
            default:
                // Any index other than 1 to 4, including a negative one, becomes "all".
                index = 0;
                mFirstYear = -1;
                mSecondYear = -1;
                selText = mActivity.getString(R.string.all);
                break;
        }
        // Reached only from a branch that accepted the values, so the index always matches the
        // stored years.
        mSelYearSpinnerIndex = index;
        mYearTV.setText(selText);
    }

    /**
     * Operators 1 to 3 need a rating of 0 or more, else the filter goes back to all.
     */
    protected void doSelectRating(int operatorIndex, int rating) {
        // Example: operator 3 with 0 stars is kept as "equal to 0". Operator 0 or 4, or a rating
        // of -1, resets to "all".
        if (operatorIndex < 1 || operatorIndex > 3 || rating < 0) {
            mSelRatingSpinnerIndex = 0;
            mRatingValue = -1;
            // The form's rating bar is cleared and hidden, separately from the dialog's bar.
            mRatingBar.setRating(0);
            mRatingBar.setVisibility(View.GONE);
            mRatingOperatorTV.setText(R.string.all);
            return;
        }
        mSelRatingSpinnerIndex = operatorIndex;
        mRatingValue = rating;
        mRatingBar.setRating(rating);
        mRatingBar.setVisibility(View.VISIBLE);
        int operatorId = (operatorIndex == 1) ? R.string.greater_than : (operatorIndex == 2) ? R.string.smaller_than : R.string.equal_to;
        mRatingOperatorTV.setText(operatorId);
    }

    /**
     * Fills the config from the form. A year or rating filter of "all" sends no value.
     */
    protected void setupSmartPlaylistConfig(SmartPlaylistConfig config, String playlistName) {
        config.setPlaylistName(playlistName);
        config.setFolder(SOURCE_FOLDER_LIST[mSelSourceIndex]);
        config.setTitleFilter(mTitleET.getText().toString());
        config.setArtistFilter(mArtistET.getText().toString());
        config.setAlbumFilter(mAlbumET.getText().toString());
        config.setGenreFilter(mGenreET.getText().toString());

        // Index 0 (all) and index 4 (range) both map to "="; which year values go with the
        // operator is decided below.
        config.setYearOperator(operatorOf(mSelYearSpinnerIndex));
        if (mSelYearSpinnerIndex == 4) {
            // A range sends both years as two values.
            config.setYearFilter(Integer.toString(mFirstYear), Integer.toString(mSecondYear));
        } else if (mSelYearSpinnerIndex != 0) {
            // Operators 1 to 3 send only the first year. Index 0 sends no year, as the method
            // comment states.
            config.setYearFilter(Integer.toString(mFirstYear));
        }

        config.setRatingOperator(operatorOf(mSelRatingSpinnerIndex));
        if (mSelRatingSpinnerIndex != 0) {
            // The stored value is a whole number of stars, from 0 to 5.
            config.setRatingFilter(Integer.toString(mRatingValue));
        }
    }

    /**
     * Shared by the year and rating operators: 1 is ">", 2 is "<", and every other index,
     * including 0, 3 and 4, is "=".
     */
    private static String operatorOf(int spinnerIndex) {
        switch (spinnerIndex) {
            case 1:
                return ">";
            case 2:
                return "<";
            default:
                return "=";
        }
    }

    @Override
    protected void doSavePlaylistSetting(String playlistName) {
        // The config is read from the views on the UI thread, before the worker starts, so the
        // worker never touches a view.
        final SmartPlaylistConfig config = new SmartPlaylistConfig();
        setupSmartPlaylistConfig(config, playlistName);
        // The handler closes this dialog for every result message.
        QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The API object is fetched lazily on the worker thread when the fragment has none
                // yet.
                if (mMusicStationAPI == null) {
                    mMusicStationAPI = CommonResource.getMusicStationAPI();
                }
                // -1 stands for "no API"; only a result of 0 counts as success.
                int result = -1;
                if (mMusicStationAPI != null) {
                    result = mMusicStationAPI.addNewSmartPlaylist(config);
                }
                mMessageHandler.sendEmptyMessage(result == 0 ? MESSAGE_SAVE_SUCCESS : MESSAGE_SAVE_FAILED);
            }
        }).start();
    }

    private Handler mMessageHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Runs for every message, including the genre list, so the progress dialog from either
            // worker is always closed.
            QBU_DialogMgr.getInstance().closeDialog();
            switch (msg.what) {
                case MESSAGE_SAVE_SUCCESS:
                    // The smart playlist page reloads when it shows again.
                    CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.SMART_PLAYLIST, true);
                    if (mActivity != null) {
                        // Leaves the form after a successful save, returning to the previous page.
                        mActivity.onBackPressed();
                    }
                    break;
                case MESSAGE_SAVE_FAILED:
                    if (mActivity != null) {
                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_failed), Toast.LENGTH_SHORT);
                    }
                    break;
                case MESSAGE_GENRE_LIST_READY:
                    showGenreChoiceDialog();
                    break;
            }
            return true;
        }
    });
}
