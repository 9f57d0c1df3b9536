/*
 * Shows the tag details of one audio entry and lets the user edit them, then saves the changes to
 * the server. The caller passes the entry through setFileItem, which keeps the caller's object and
 * makes a working copy. On each start the views are bound and filled from that copy, and click
 * listeners are attached only for remote files outside the recycle bin. Edit, rating and favorite
 * dialogs change the working copy and the matching row at once. The done action checks the
 * permission, starts an asynchronous save with the working copy, copies the edited fields back to
 * the caller's object and closes the activity.
 */
package com.zendavel.qmusic.detailinfo;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.qnapcomm.base.ui.widget.dialog.QBU_DialogManager;
import com.qnapcomm.base.ui.widget.dialog.QBU_MessageDialog;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.commonbase.OperationTaskResult;

import java.util.ArrayList;

/**
 * Keeps two entry objects: mOriginalFileItem, which the caller owns and which changes only when
 * done is pressed, and mFileItem, the copy that the dialogs edit.
 */
public class DetailInfoFragment extends Fragment {
    private View mRootView = null;
    private Activity mActivity = null;
    /**
     * Stays null unless the host activity is a BaseActionBarActivity; it is passed as it is to the
     * task info and to a new MusicStationAPI.
     */
    private QCL_Server mServer = null;
    // TextView
    private TextView mTitle = null;
    private TextView mArtist = null;
    private TextView mAlbum = null;
    private TextView mAlbumArtist = null;
    private TextView mYear = null;
    private TextView mGenre = null;
    private TextView mDisc = null;
    private TextView mTrack = null;
    private TextView mFileType = null;
    private TextView mDuration = null;
    private TextView mPath = null;
    // LinearLayout
    private LinearLayout mTitleLayout = null;
    private LinearLayout mArtistLayout = null;
    private LinearLayout mAlbumLayout =null;
    private LinearLayout mAlbumArtistLayout = null;
    private LinearLayout mYearLayout = null;
    private LinearLayout mGenreLayout = null;
    private LinearLayout mDiscLayout = null;
    private LinearLayout mTrackLayout = null;
    private LinearLayout mFileTypeLayout = null;
    private LinearLayout mDurationLayout = null;
    private LinearLayout mPathLayout = null;
    private LinearLayout mRatingLayout = null;
    private LinearLayout mMyFavoriteLayout = null;
    // RatingBar
    private RatingBar mRatingBar = null;
    private ImageView mMyFavoriteBar = null;
    // Item
    private OperationTaskInitInfo mTaskInitInfo = null;
    private OperationAsyncTask mOperationTask = null;
    /**
     * Working copy made in setFileItem; every dialog writes here, so edits survive until done even
     * if onStart refills the views.
     */
    private QCL_AudioEntry mFileItem = null;
    /**
     * The object the caller passed in; updateOriginalFileItemInfo copies the edited fields into it
     * just before the activity finishes.
     */
    private QCL_AudioEntry mOriginalFileItem = null;
    /**
     * Outer listener; the fragment's own task callback forwards each event to it only when it is
     * non-null.
     */
    private OperationTaskCallback mFragmentOperationTaskCallback = null;
    // True when the file lies in the recycle bin and must not be edited
    private boolean mFileLocationIsRecycle = false;
    // False when the user is not allowed to edit the ID3 tags
    private boolean mOperationPermission = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setFileItem reads mActivity and mServer when no shared MusicStationAPI exists, so they
        // are only set once this method has run.
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        if (mActivity instanceof BaseActionBarActivity) {
            mServer = ((BaseActionBarActivity) mActivity).getServer();
        }

        mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_detail_info, container, false);
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // initUI must run first: it binds the views that initViewFileInfo writes into, and it sets
        // mFileLocationIsRecycle. Both run on every start, so the rows are refilled from
        // mFileItem, which already holds any edits.
        initUI();
        initViewFileInfo();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu holds the done action that onPrepareOptionsMenu may hide.
        int menuID = R.menu.detail_info_menu;
        inflater.inflate(menuID, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Done is hidden for local files and for files in the recycle bin, the same cases where
        // checkEditViewEnableDisable attaches no edit listeners.
        MenuItem menuItem = menu.findItem(R.id.action_done);
        if (menuItem != null) {
            if(mFileItem != null && (mFileItem.isLocalFile() || mFileLocationIsRecycle)) {
                menuItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            // Leaves without saving; edits made only to the working copy are dropped.
            case android.R.id.home:
                mActivity.finish();
                break;
            case R.id.action_done:
                // Hides the soft keyboard first, so it does not stay open over the dialog or past
                // the finish.
                View focusView = mActivity.getCurrentFocus();
                if (focusView != null) {
                    QCL_ScreenUtil.hideSoftInput(mActivity, focusView.getWindowToken());
                }
                // mOperationPermission is set only in setFileItem; when it is false, the alert is
                // shown and nothing is saved or copied back.
                if(!mOperationPermission) {
                    String msg = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
                    int iconResID = android.R.drawable.ic_dialog_alert;
                    QBU_DialogManager.showAlertDialog2(mActivity, msg, iconResID, null);
                } else {
                    // The save task is started, the original entry is updated and the activity
                    // finishes right after, without waiting for the task's callback.
                    doSaveInfoOperation();
                    updateOriginalFileItemInfo();
                    mActivity.finish();
                }

                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    /**
     * Must be called before onStart for any details to show. The working copy comes from the copy
     * constructor, so dialog edits do not touch the caller's object.
     */
    public void setFileItem(QCL_AudioEntry item) {
        mOriginalFileItem = item;
        mFileItem = new QCL_AudioEntry(mOriginalFileItem);
        MusicStationAPI musicStationAPI = null;
        if (mOriginalFileItem != null) {
            // The shared API from CommonResource is preferred; a new one is built from mActivity
            // and mServer only when none is shared.
            if(CommonResource.getMusicStationAPI() != null){
                musicStationAPI = CommonResource.getMusicStationAPI();
            }else {
                musicStationAPI = new MusicStationAPI(mActivity, mServer);
            }

            // Editing is refused when getEditbyo returns exactly "1" or when the API reports that
            // it cannot edit ID3 tags; otherwise the default true is kept.
            if((mOriginalFileItem.getEditbyo() != null && mOriginalFileItem.getEditbyo().equals("1")) || (musicStationAPI != null && !musicStationAPI.canId3TagEditor()) ) {
                mOperationPermission = false;
            }
        }
    }

    /**
     * Binds every row, decides whether the rating or the favorite row is shown, and attaches or
     * withholds the edit listeners.
     */
    private void initUI() {
        // TextView
        mTitle = (TextView) mRootView.findViewById(R.id.detail_info_title);
        mArtist = (TextView) mRootView.findViewById(R.id.detail_info_artist);
        mAlbum = (TextView) mRootView.findViewById(R.id.detail_info_album);
        mAlbumArtist = (TextView) mRootView.findViewById(R.id.detail_info_album_artist);
        mYear = (TextView) mRootView.findViewById(R.id.detail_info_year);
        mGenre = (TextView) mRootView.findViewById(R.id.detail_info_genre);
        mDisc = (TextView) mRootView.findViewById(R.id.detail_info_disc);
        mTrack = (TextView) mRootView.findViewById(R.id.detail_info_track);
        mFileType = (TextView) mRootView.findViewById(R.id.detail_info_file_type);
        mDuration = (TextView) mRootView.findViewById(R.id.detail_info_duration);
        mPath = (TextView) mRootView.findViewById(R.id.detail_info_path);
        mRatingBar = (RatingBar) mRootView.findViewById(R.id.detail_info_rating);
        mMyFavoriteBar = (ImageView) mRootView.findViewById(R.id.detail_info_my_favorite);
        // LinearLayout
        mTitleLayout = (LinearLayout) mRootView.findViewById(R.id.title_layout);
        mArtistLayout = (LinearLayout) mRootView.findViewById(R.id.artist_layout);
        mAlbumLayout = (LinearLayout) mRootView.findViewById(R.id.album_layout);
        mAlbumArtistLayout = (LinearLayout) mRootView.findViewById(R.id.album_artist_layout);
        mYearLayout = (LinearLayout) mRootView.findViewById(R.id.year_layout);
        mGenreLayout = (LinearLayout) mRootView.findViewById(R.id.genre_layout);
        mDiscLayout = (LinearLayout) mRootView.findViewById(R.id.disc_layout);
        mTrackLayout = (LinearLayout) mRootView.findViewById(R.id.track_layout);
        mFileTypeLayout = (LinearLayout) mRootView.findViewById(R.id.file_type_layout);
        mDurationLayout = (LinearLayout) mRootView.findViewById(R.id.duration_layout);
        mPathLayout = (LinearLayout) mRootView.findViewById(R.id.path_layout);
        mRatingLayout = (LinearLayout) mRootView.findViewById(R.id.rating_layout);
        mMyFavoriteLayout = (LinearLayout) mRootView.findViewById(R.id.my_favorite_layout);
        // A remote file shows exactly one of the two rows: rating when
        // checkAPPVersionSupport(mActivity, 8) returns 1, favorite for any other return value.
        // Local files, and a null entry, show neither.
        if(mFileItem != null && !mFileItem.isLocalFile()){
            if(CommonResource.checkAPPVersionSupport(mActivity, 8)==1){
                mRatingLayout.setVisibility(View.VISIBLE);
                mMyFavoriteLayout.setVisibility(View.GONE);
            }else {
                mRatingLayout.setVisibility(View.GONE);
                mMyFavoriteLayout.setVisibility(View.VISIBLE);
            }
        }else{
            mRatingLayout.setVisibility(View.GONE);
            mMyFavoriteLayout.setVisibility(View.GONE);
        }
        if(mFileItem != null) {
            // Plain substring test on the file path: "/share/@Recycle/a.mp3" gives true, while a
            // null path gives false.
            mFileLocationIsRecycle = mFileItem.getFilePath() != null && mFileItem.getFilePath().contains("/@Recycle/");
        }

        // Must come after the recycle flag is set above, since it reads that flag to choose
        // between listeners and greyed text.
        checkEditViewEnableDisable();

    }

    /**
     * Fills each row from the working copy, showing "--" when a value is null or empty.
     */
    private void initViewFileInfo() {
        if (mFileItem != null) {
            // The title falls back to the file name, then to "--"; an entry with no title and file
            // name "song.mp3" shows "song.mp3".
            mTitle.setText((mFileItem.getTitle() == null || mFileItem.getTitle().equals("")) ? (mFileItem.getFileName() != null ? mFileItem.getFileName() : "--") : mFileItem.getTitle());
            mArtist.setText((mFileItem.getArtist() == null || mFileItem.getArtist().equals("")) ? "--" : mFileItem.getArtist());
            mAlbum.setText((mFileItem.getAlbum() == null || mFileItem.getAlbum().equals("")) ? "--" : mFileItem.getAlbum());
            mAlbumArtist.setText((mFileItem.getAlbumArtist() == null || mFileItem.getAlbumArtist().equals("")) ? "--" : mFileItem.getAlbumArtist());
            mYear.setText((mFileItem.getYear() == null || mFileItem.getYear().equals("")) ? "--" : mFileItem.getYear());
            mGenre.setText((mFileItem.getGenre() == null || mFileItem.getGenre().equals("")) ? "--" : mFileItem.getGenre());
            mDisc.setText((mFileItem.getDisc() == null || mFileItem.getDisc().equals("")) ? "--" : mFileItem.getDisc());
            mTrack.setText((mFileItem.getTrackNumber() == null || mFileItem.getTrackNumber().equals("")) ? "--" : mFileItem.getTrackNumber());
            mFileType.setText((mFileItem.getExtension() == null || mFileItem.getExtension().equals("")) ? "--" : mFileItem.getExtension());
            // The play time is preferred; the duration field is used only when the play time is
            // null or empty, and getTransformAudioDuration turns either into mm:ss.
            String duration = "";
            if(mFileItem.getAudioPlayTime() != null && !mFileItem.getAudioPlayTime().equals("")) {
                duration = mFileItem.getAudioPlayTime();
            } else {
                duration = mFileItem.getDuration();
            }
            mDuration.setText(getTransformAudioDuration(duration));
            // Path falls back the same way as the title: getFilePath, then getPath, then "--".
            mPath.setText((mFileItem.getFilePath() == null || mFileItem.getFilePath().equals("")) ? (mFileItem.getPath() != null ? mFileItem.getPath() : "--") : mFileItem.getFilePath());
            // An empty or null rating becomes 0; a stored "3.5" shows three and a half stars.
            float rating = Float.parseFloat((mFileItem.getRating() == null || mFileItem.getRating().equals(""))? "0":mFileItem.getRating());
            ((LayerDrawable) mRatingBar.getProgressDrawable()).getDrawable(2).setColorFilter(0xffffff00, PorterDuff.Mode.SRC_ATOP);
            // Before this, layer 2 of the bar's layered drawable is tinted opaque yellow
            // (0xffffff00) with SRC_ATOP.
            mRatingBar.setRating(rating);
            // Selected for any favorite value other than null, "" or "0", so "1" shows as a
            // favorite.
            mMyFavoriteBar.setSelected((mFileItem.getFavorite() == null || mFileItem.getFavorite().equals("") || mFileItem.getFavorite().equals("0"))?false:true);
        }
    }

    // Enables editing for remote files outside the recycle bin, otherwise greys out the values
    private void checkEditViewEnableDisable() {
        // File type, duration and path never get a listener, so they stay read-only in every case,
        // and with a null entry nothing is attached or greyed.
        if(mFileItem != null) {
            if(!mFileItem.isLocalFile() && !mFileLocationIsRecycle) {
                mTitleLayout.setOnClickListener(doEditEvent);
                mArtistLayout.setOnClickListener(doEditEvent);
                mAlbumLayout.setOnClickListener(doEditEvent);
                mAlbumArtistLayout.setOnClickListener(doEditEvent);
                mYearLayout.setOnClickListener(doEditEvent);
                mGenreLayout.setOnClickListener(doEditEvent);
                mDiscLayout.setOnClickListener(doEditEvent);
                mTrackLayout.setOnClickListener(doEditEvent);
                mRatingLayout.setOnClickListener(doRatingEvent);
                mMyFavoriteLayout.setOnClickListener(doMyFavoriteEvent);
            } else {
                int textColor = getResources().getColor(R.color.color_text_secondary_effect);
                mTitle.setTextColor(textColor);
                mArtist.setTextColor(textColor);
                mAlbum.setTextColor(textColor);
                mAlbumArtist.setTextColor(textColor);
                mYear.setTextColor(textColor);
                mGenre.setTextColor(textColor);
                mDisc.setTextColor(textColor);
                mTrack.setTextColor(textColor);
            }
        }
    }

    /**
     * One listener serves the eight text rows. It picks the label and current value by the clicked
     * row's id, then opens a dialog whose message and edit field both start with that value.
     */
    private View.OnClickListener doEditEvent = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            String editDialogTitle = "";
            String editDialogMsg = "";
            String editTextString = "";
            String strOK = getResources().getString(R.string.ok);
            String strCancel = getResources().getString(R.string.cancel);
            // Applied only to year, disc and track, so those fields accept at most four
            // characters, such as "2021" or "12".
            int maxLength = 4;

            // Created fresh on each click, so a length filter set for one row never carries over
            // to the next dialog.
            final EditText et = new EditText(mActivity);
            switch (v.getId()) {
                case R.id.title_layout:
                    editDialogTitle = getResources().getString(R.string.str_title);
                    editDialogMsg = mFileItem.getTitle();
                    editTextString = mFileItem.getTitle();

                    break;
                case R.id.artist_layout:
                    editDialogTitle = getResources().getString(R.string.str_artist);
                    editDialogMsg = mFileItem.getArtist();
                    editTextString = mFileItem.getArtist();

                    break;
                case R.id.album_layout:
                    editDialogTitle = getResources().getString(R.string.str_album);
                    editDialogMsg = mFileItem.getAlbum();
                    editTextString = mFileItem.getAlbum();

                    break;
                case R.id.album_artist_layout:
                    editDialogTitle = getResources().getString(R.string.album_artist);
                    editDialogMsg = mFileItem.getAlbumArtist();
                    editTextString = mFileItem.getAlbumArtist();

                    break;
                case R.id.year_layout:
                    editDialogTitle = getResources().getString(R.string.year);
                    editDialogMsg = mFileItem.getYear();
                    editTextString = mFileItem.getYear();
                    et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

                    break;
                case R.id.genre_layout:
                    editDialogTitle = getResources().getString(R.string.str_genre);
                    editDialogMsg = mFileItem.getGenre();
                    editTextString = mFileItem.getGenre();

                    break;
                case R.id.disc_layout:
                    editDialogTitle = getResources().getString(R.string.disc);
                    editDialogMsg = mFileItem.getDisc();
                    editTextString = mFileItem.getDisc();
                    et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

                    break;
                case R.id.track_layout:
                    editDialogTitle = getResources().getString(R.string.track);
                    editDialogMsg = mFileItem.getTrackNumber();
                    editTextString = mFileItem.getTrackNumber();
                    et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

                    break;
            }

            // Runs when OK is pressed; the final EditText and clicked view are captured so the
            // same row id picks the field to update.
            android.content.DialogInterface.OnClickListener okListener = new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Empty input is rejected with a warning and leaves both the entry and the row
                    // unchanged.
                    if (et.getText().toString().isEmpty()) {
                        QBU_MessageDialog.show(mActivity, R.string.warning, R.string.filename_can_not_be_empty, R.string.ok, null);
                    } else {
                        // Both the working copy and the visible row get the new text; the caller's
                        // entry changes only when done is pressed.
                        QCL_ScreenUtil.hideSoftInput(mActivity, v.getWindowToken());
	                    switch (v.getId()) {
                        case R.id.title_layout:
                            mFileItem.setTitle(et.getText().toString());
                            mTitle.setText(et.getText().toString());

                            break;
                        case R.id.artist_layout:
                            mFileItem.setArtist(et.getText().toString());
                            mArtist.setText(et.getText().toString());

                            break;
                        case R.id.album_layout:
                            mFileItem.setAlbum(et.getText().toString());
                            mAlbum.setText(et.getText().toString());

                            break;
                        case R.id.album_artist_layout:
                            mFileItem.setAlbumArtist(et.getText().toString());
                            mAlbumArtist.setText(et.getText().toString());

                            break;
                        case R.id.year_layout:
                            mFileItem.setYear(et.getText().toString());
                            mYear.setText(et.getText().toString());

                            break;
                        case R.id.genre_layout:
                            mFileItem.setGenre(et.getText().toString());
                            mGenre.setText(et.getText().toString());

                            break;
                        case R.id.disc_layout:
                            mFileItem.setDisc(et.getText().toString());
                            mDisc.setText(et.getText().toString());

                            break;
                        case R.id.track_layout:
                            mFileItem.setTrackNumber(et.getText().toString());
                            mTrack.setText(et.getText().toString());

                            break;
	                    }
                    }
                }
            };

            // Does nothing; the dialog closes on either button.
            android.content.DialogInterface.OnClickListener cancelListener = new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            };

            // Set after the switch so the field starts with the row's current value, and the
            // cursor can edit it directly.
            et.setText(editTextString);
            new AlertDialog.Builder(mActivity).setTitle(editDialogTitle).setMessage(editDialogMsg).setView(et)
                    .setPositiveButton(strOK, okListener).setNegativeButton(strCancel, cancelListener).show();
        }
    };

    /**
     * Opens a dialog with its own rating bar that starts at the stored rating, tinted the same way
     * as the row's bar.
     */
    private View.OnClickListener doRatingEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String DialogTitle = "";
            String strOK = getResources().getString(R.string.ok);
            String strCancel = getResources().getString(R.string.cancel);
            float rating = 0;
            android.content.DialogInterface.OnClickListener okListener;
            android.content.DialogInterface.OnClickListener cancelListener = null;
            DialogTitle = getResources().getString(R.string.rating);
            // An empty or null rating counts as 0, the same parse initViewFileInfo uses.
            float customRating = Float.parseFloat((mFileItem.getRating() == null || mFileItem.getRating().equals(""))? "0":mFileItem.getRating());
            rating = customRating;
            View dialogView = View.inflate(mActivity, R.layout.ratingbar_edit_dialog, null);
            final RatingBar ratingBar = (RatingBar) dialogView.findViewById(R.id.dialog_ratingbar);
            ((LayerDrawable) ratingBar.getProgressDrawable()).getDrawable(2).setColorFilter(0xffffff00, PorterDuff.Mode.SRC_ATOP);
            // A negative stored rating is shown as 0 stars in the dialog.
            ratingBar.setRating(rating >= 0 ? rating : 0);

            okListener = new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The rating is stored as the float's string form: four stars becomes "4.0",
                    // which the later parse reads back as 4.0.
                    mFileItem.setRating(String.valueOf(ratingBar.getRating()));
                    mRatingBar.setRating(ratingBar.getRating());
                }
            };

            cancelListener = new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            };
            QBU_DialogManagerV2.showEditRatingDialog(mActivity, DialogTitle, dialogView, R.string.ok, R.string.cancel, okListener, cancelListener);
        }

    };

    /**
     * Shows a two-state favorite toggle in a dialog and writes "1" or "0" back to the working copy
     * on OK.
     */
    private View.OnClickListener doMyFavoriteEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String DialogTitle = "";
            String strOK = getResources().getString(R.string.ok);
            String strCancel = getResources().getString(R.string.cancel);
            float rating = 0;
            android.content.DialogInterface.OnClickListener okListener;
            android.content.DialogInterface.OnClickListener cancelListener;
            DialogTitle = getResources().getString(R.string.str_my_favorite);
            // Any stored favorite other than null, "" or "0" becomes 5, then selected; so "1"
            // opens the toggle already on.
            float customFavorite = Float.parseFloat((mFileItem.getFavorite() == null || mFileItem.getFavorite().equals("") || mFileItem.getFavorite().equals("0"))? "0":"5");
            rating = customFavorite > 0 ? customFavorite : 0;
            View dialogView = View.inflate(mActivity, R.layout.myfavorite_edit_dialog, null);
            final View myFavoriteBar = dialogView.findViewById(R.id.dialog_myfavorite);
            myFavoriteBar.setSelected(rating>0?true:false);
            // Each tap flips the selected state; nothing is stored until OK.
            myFavoriteBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.isSelected()) {
                        v.setSelected(false);
                    } else {
                        v.setSelected(true);
                    }
                }
            });

            okListener = new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Stored as "1" or "0" no matter what value the entry had before, so an
                    // earlier non-"0" value becomes "1".
                    mFileItem.setFavorite(myFavoriteBar.isSelected()?"1":"0");
                    // The row's icon mirrors the dialog toggle so the change is visible before
                    // saving.
                    mMyFavoriteBar.setSelected(myFavoriteBar.isSelected());
                }
            };

            cancelListener = new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            };
            QBU_DialogManagerV2.showEditRatingDialog(mActivity, DialogTitle, dialogView, R.string.ok, R.string.cancel, okListener, cancelListener);
        }
    };

    /**
     * Wraps the working copy in a one-element list and runs the save-detail action on it with this
     * fragment's task callback.
     */
    private void doSaveInfoOperation() {
        ArrayList<QCL_AudioEntry> fileItemList = new ArrayList<QCL_AudioEntry>();
        fileItemList.add(mFileItem);
        OperationTaskParam taskParam = new OperationTaskParam.Builder().setFileItemList(fileItemList).build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.SAVE_DETAIL_INFO);
    }

    /**
     * Must run before the copy-back below: it compares the ten editable fields while they can
     * still differ. Copying first would make every pair equal and the refresh flag would never be
     * set.
     */
    private void updateOriginalFileItemInfo() {
        // TextUtils.equals treats two nulls as equal, so a field that was null and is still null
        // counts as unchanged.
        if(
            !TextUtils.equals(mOriginalFileItem.getTitle(), mFileItem.getTitle()) ||
            !TextUtils.equals(mOriginalFileItem.getArtist(), mFileItem.getArtist()) ||
            !TextUtils.equals(mOriginalFileItem.getAlbum(), mFileItem.getAlbum()) ||
            !TextUtils.equals(mOriginalFileItem.getAlbumArtist(), mFileItem.getAlbumArtist()) ||
            !TextUtils.equals(mOriginalFileItem.getYear(), mFileItem.getYear()) ||
            !TextUtils.equals(mOriginalFileItem.getGenre(), mFileItem.getGenre()) ||
            !TextUtils.equals(mOriginalFileItem.getDisc(), mFileItem.getDisc()) ||
            !TextUtils.equals(mOriginalFileItem.getTrackNumber(), mFileItem.getTrackNumber()) ||
            !TextUtils.equals(mOriginalFileItem.getRating(), mFileItem.getRating()) ||
            !TextUtils.equals(mOriginalFileItem.getFavorite(), mFileItem.getFavorite()))
        {
            // Any single change, such as a new rating, asks the favorite page to refresh.
            CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.MY_FAVORITE, true);
        }
        // Copies only the ten editable fields; file name, path, type and duration in the original
        // are left as they were.
        mOriginalFileItem.setTitle(mFileItem.getTitle());
        mOriginalFileItem.setArtist(mFileItem.getArtist());
        mOriginalFileItem.setAlbum(mFileItem.getAlbum());
        mOriginalFileItem.setAlbumArtist(mFileItem.getAlbumArtist());
        mOriginalFileItem.setYear(mFileItem.getYear());
        mOriginalFileItem.setGenre(mFileItem.getGenre());
        mOriginalFileItem.setDisc(mFileItem.getDisc());
        mOriginalFileItem.setTrackNumber(mFileItem.getTrackNumber());
        mOriginalFileItem.setRating(mFileItem.getRating());
        mOriginalFileItem.setFavorite(mFileItem.getFavorite());
    }

    /**
     * Passes preparing, completed and cancelled events on to mFragmentOperationTaskCallback when
     * it is set.
     */
    private OperationTaskCallback mOperationTaskCallback = new OperationTaskCallback() {
        @Override
        public void onPreparing() {
            if (mFragmentOperationTaskCallback != null) {
                mFragmentOperationTaskCallback.onPreparing();
            }
        }

        @Override
        public void onCompleted(OperationTaskResult taskResult) {
            taskResult.getActionResult();
            if (mFragmentOperationTaskCallback != null) {
                // The task result is passed on as it came from the task.
                mFragmentOperationTaskCallback.onCompleted(taskResult);
            }
        }

        @Override
        public void onCancelled() {
            if (mFragmentOperationTaskCallback != null) {
                mFragmentOperationTaskCallback.onCancelled();
            }
        }

    };

    /**
     * Formats a millisecond count as minutes and seconds; 185000 gives 185 seconds, that is 3
     * minutes 5 seconds, shown as "03:05".
     */
    private String getTransformAudioDuration(String duration) {
        String result = "";
        // Null, empty and negative values all fall through to "00:00".
        if (duration != null && !duration.equals("") && Integer.parseInt(duration) >= 0) {
            int mDuration = Integer.parseInt(duration);
            // Integer division drops leftover milliseconds, so 59999 counts as 59 seconds, shown
            // as "00:59".
            int mDurationMinutes = mDuration / 1000 / 60;
            int mDurationSeconds = (mDuration / 1000) % 60;

            // Values of 9 or less get a leading zero; minutes are not capped, so 6000000 ms is 100
            // minutes and shows as "100:00".
            result = ((mDurationMinutes > 9) ? mDurationMinutes : "0" + mDurationMinutes) + ":" + ((mDurationSeconds > 9) ? mDurationSeconds : "0" + mDurationSeconds);
        } else {
            result = "00:00";
        }
        return result;
    }
}
