/*
 * Shows one audio entry's tags (title, artist, album, album artist, year, genre, disc, track,
 * type, duration, path, rating) on a detail page with a grid of action buttons, and lets the user
 * edit the tags where the page and entry allow it. The constructors keep the caller's entry and
 * build a separate working entry; the edit and rating dialogs change only the working entry and
 * set a modified flag. Callers register grid buttons through addButton before the layout is built;
 * initButtonIdList then adjusts their visibility, and convertToGridMenuIconItemList turns the
 * visible ones into grid items. Taps on buttons are forwarded to the caller's click listener as a
 * view whose tag is the button id. On back, saveChanged starts the save task, copies the edits
 * onto the caller's entry, raises refresh flags for other pages and asks the host activity to
 * refresh.
 */
package com.zendavel.qmusic.detailinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.FragmentCallback;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.qnapcomm.base.ui.activity.base.QBU_Base;
import com.qnapcomm.base.ui.activity.fragment.QBU_DetailFragment;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.qnapcomm.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.sdcard.QCL_Uri;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DetailFragment extends QBU_DetailFragment
{
    /**
     * Set in onCreate; the dialogs, toasts and the save task all use it, so the fragment needs
     * onCreate to have run before any of them.
     */
    private Activity mActivity;
    /**
     * Working entry that every edit writes to; it is the object handed to the save task.
     */
    private QCL_AudioEntry mFileItem = null;
    /**
     * The caller's entry; it keeps the pre-edit values until updateOriginalFileItemInfo copies the
     * edits over, and comparing it with the working entry decides which pages get refresh flags.
     */
    private QCL_AudioEntry mOriginalFileItem = null;

    /**
     * Built once in onCreate from the activity and the resolved server, then reused by every save.
     */
    private OperationTaskInitInfo mTaskInitInfo = null;
    private OperationAsyncTask mOperationTask = null;

    /**
     * The host activity cast in onAttach; after a save it is asked to refresh the item, the list
     * or the whole visible fragment.
     */
    private FragmentCallback mFragmentCallback = null;

    /**
     * Filled by initDetailInfo; each shows "-" when its value is missing.
     */
    TextView mTitle = null;
    TextView mArtist = null;
    TextView mAlbum = null;
    TextView mAlbumArtist = null;
    TextView mYear = null;
    TextView mGenre = null;
    TextView mDisc = null;
    TextView mTrack = null;
    TextView mFileType = null;
    TextView mDuration = null;
    TextView mPath = null;
    RatingBar mRatingBar = null;

    private LinearLayout mMainLayout = null;

    /**
     * Row containers whose view ids double as the switch keys in doEditEvent and
     * showEditTextDialog; checkEditViewEnableDisable attaches the edit listeners to them.
     */
    private LinearLayout mTitleLayout = null;
    private LinearLayout mArtistLayout = null;
    private LinearLayout mAlbumLayout = null;
    private LinearLayout mAlbumArtistLayout = null;
    private LinearLayout mYearLayout = null;
    private LinearLayout mGenreLayout = null;
    private LinearLayout mDiscLayout = null;
    private LinearLayout mTrackLayout = null;
    private LinearLayout mFileTypeLayout = null;
    private LinearLayout mDurationLayout = null;
    private LinearLayout mPathLayout = null;
    private LinearLayout mRatingLayout = null;

    private boolean mFileLocationIsRecycle = false;
    /**
     * Cleared in onCreate when the entry's editbyo is "1" or the API reports no tag editing;
     * saveChanged then shows a toast instead of saving.
     */
    private boolean mOperationPermission = true;
    /**
     * Dirty flag set by the dialogs and the remove-from-favourite action; saveChanged does nothing
     * while it is false, and no statement in this class sets it back to false.
     */
    private boolean isDetailInfoModified = false;

    /**
     * Page this detail view was opened from; it drives share visibility, which rows are editable,
     * several button rules and the refresh flags raised after a save.
     */
    private CommonDefineValue.FragmentCase mFragmentPageCase;
    /**
     * NONE unless the five-argument constructor is used; updateOriginalFileItemInfo checks it for
     * the private collection and Qsync pages.
     */
    private CommonDefineValue.FragmentCase mPreviousFragmentPageCase;

    private QCL_Server mServer;
    /**
     * Receives grid button taps, the play icon tap and the share action; the handler reads the
     * action from the tapped view's tag.
     */
    private View.OnClickListener mButtonClickListener;
    /**
     * Shared by all eight editable rows: the tapped row's id picks the label and current value,
     * and a fresh EditText is built on every tap so no input state carries over between dialogs.
     */
    private View.OnClickListener doEditEvent = new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                EditText dialogEditText = new EditText(mActivity);

                String labelText = "";
                String infoText = "";
                String editTextString = "";
                switch (view.getId()) {
                    case R.id.title_layout:
                        labelText = getResources().getString(R.string.str_title);
                        infoText = mFileItem.getTitle();
                        editTextString = mFileItem.getTitle();
                        break;
                    case R.id.artist_layout:
                        labelText = getResources().getString(R.string.str_artist);
                        infoText = mFileItem.getArtist();
                        editTextString = mFileItem.getArtist();
                        break;
                    case R.id.album_layout:
                        labelText = getResources().getString(R.string.str_album);
                        infoText = mFileItem.getAlbum();
                        editTextString = mFileItem.getAlbum();
                        break;
                    case R.id.album_artist_layout:
                        labelText = getResources().getString(R.string.album_artist);
                        infoText = mFileItem.getAlbumArtist();
                        editTextString = mFileItem.getAlbumArtist();
                        break;
                    case R.id.year_layout:
                        labelText = getResources().getString(R.string.sorting_by_Year);
                        infoText = mFileItem.getYear();
                        editTextString = mFileItem.getYear();

                        // setRawInputType only changes the keyboard shown and installs no
                        // digit-only key listener, so the OK handler still validates the text
                        // through changeToDigitString.
                        dialogEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                        // Caps input at four characters, e.g. "2024" fits but a fifth digit is
                        // refused.
                        dialogEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                        break;
                    case R.id.genre_layout:
                        labelText = getResources().getString(R.string.str_genre);
                        infoText = mFileItem.getGenre();
                        editTextString = mFileItem.getGenre();
                        break;
                    case R.id.disc_layout:
                        labelText = getResources().getString(R.string.disc);
                        infoText = mFileItem.getDisc();
                        editTextString = mFileItem.getDisc();

                        dialogEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                        dialogEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                        break;
                    case R.id.track_layout:
                        labelText = getResources().getString(R.string.track);
                        infoText = mFileItem.getTrackNumber();
                        editTextString = mFileItem.getTrackNumber();

                        dialogEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                        dialogEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                        break;
                    default:
                        break;
                }

                // The dialog message shows "-" for an empty value while the edit box gets the raw
                // value; the OK handler compares the new text against this message, not against
                // editTextString.
                if (infoText == null || infoText.isEmpty()) {
                    infoText = "-";
                }

                // For an id not listed above the label stays empty and the dialog still opens.
                showEditTextDialog(mActivity, view.getId(), labelText, infoText, dialogEditText, editTextString);
            }
    };
    /**
     * Opens a rating dialog seeded from the working entry's rating string; on OK the new rating is
     * written back and the grid is rebuilt.
     */
    private View.OnClickListener doRatingEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            String dialogTitle = getResources().getString(R.string.rating);
            float mRatingValue = 0;
            // A null or empty rating leaves the seed at 0; e.g. "4" parses to 4.0.
            if (mFileItem.getRating() != null && !mFileItem.getRating().equals("")) {
                mRatingValue = Float.parseFloat(mFileItem.getRating());
            }
            final RatingBar ratingBar;
            View dialogRatingBarView = View.inflate(mActivity, R.layout.widget_heart_ratingbar_edit_dialog, null);
            ratingBar = (RatingBar)dialogRatingBarView.findViewById(R.id.dialog_ratingbar);
            // A negative stored rating is shown as zero stars.
            ratingBar.setRating(mRatingValue >= 0 ? mRatingValue : 0);
            QBU_DialogManagerV2.showEditRatingDialog(mActivity, dialogTitle, dialogRatingBarView, R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The OR keeps the flag set once set; an unchanged rating, e.g. 3.0 to 3.0,
                    // does not set it.
                    isDetailInfoModified = isDetailInfoModified || (mRatingBar.getRating() != ratingBar.getRating());
                    // String.valueOf on a float gives text such as "3.0", and zero stars give
                    // "0.0", which initButtonIdList treats as no rating.
                    mFileItem.setRating(String.valueOf(ratingBar.getRating()));
                    mRatingBar.setRating(ratingBar.getRating());
                    // Rebuilding the grid lets the remove-from-favourite button (16) appear or
                    // disappear for the new rating.
                    refreshButtonGridView();
                }
            }, null);
        }
    };
    /**
     * Grid order follows the order of addButton calls; putting an existing key again keeps its
     * place, so initButtonIdList can toggle visibility without reordering.
     */
    private Map<Integer, Boolean> mButtonVisibilityMap = new LinkedHashMap<>();//LinkedHashMap keeps insertion order
    /**
     * Cleared and rebuilt from the map on every refreshButtonGridView.
     */
    private List<GridMenuIconItem> menuItemList = new ArrayList<GridMenuIconItem>();

    /**
     * Android needs a public no-argument constructor to recreate a fragment; in that case onCreate
     * still resolves the server, and initDetailItemLayout substitutes an empty entry.
     */
    public DetailFragment()
    {
    }

    /**
     * Shorthand with the previous page set to NONE.
     */
    public DetailFragment(QCL_Server server, CommonDefineValue.FragmentCase fragmentTag, QCL_AudioEntry fileItem, View.OnClickListener clickListener)
    {
        this(server, fragmentTag, CommonDefineValue.FragmentCase.NONE, fileItem, clickListener);
    }

    /**
     * The working entry is a new object built from fileItem, so dialog edits don't reach the
     * caller's entry before updateOriginalFileItemInfo runs.
     */
    public DetailFragment(QCL_Server server, CommonDefineValue.FragmentCase fragmentTag, CommonDefineValue.FragmentCase previousFragmentTag, QCL_AudioEntry fileItem, View.OnClickListener clickListener)
    {
        this();
        mServer = server;
        mFragmentPageCase = fragmentTag;
        mPreviousFragmentPageCase = previousFragmentTag;
        mButtonClickListener = clickListener;
        mOriginalFileItem = fileItem;
        mFileItem = new QCL_AudioEntry(mOriginalFileItem);
    }

    /**
     * Shorthand with page NONE, which is also the only page where
     * changeMarginRightBottomForNavigationBar acts.
     */
    public DetailFragment(QCL_Server server, QCL_AudioEntry fileItem, View.OnClickListener clickListener)
    {
        this(server, CommonDefineValue.FragmentCase.NONE, fileItem, clickListener);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            // The host activity must implement FragmentCallback; any other activity fails here at
            // attach time rather than later during a save.
            mFragmentCallback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // On playlist pages the shown title and item name are taken from the caller's entry each
        // time the page resumes, not from the working entry.
        if ((mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST || mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST) && mOriginalFileItem != null) {
            if (mTitle != null) {
                mTitle.setText((mOriginalFileItem.getTitle() != null && !mOriginalFileItem.getTitle().equals("")) ? mOriginalFileItem.getTitle() : "-");
            }
            setItemName(mOriginalFileItem.getTitle());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();

        // A "server" intent extra takes precedence over the constructor's server; the main
        // activity's server is used only when neither supplied one.
        if (mActivity.getIntent().hasExtra("server")) {
            mServer = mActivity.getIntent().getParcelableExtra("server");
        } else if (mServer == null && mActivity instanceof MainNavigationDrawerActivity) {
            mServer = ((MainNavigationDrawerActivity) mActivity).getServer();
        }
        // Permission is only evaluated when an entry was passed in; otherwise mOperationPermission
        // stays true.
        if (mOriginalFileItem != null) {
            MusicStationAPI api = CommonResource.getMusicStationAPI();
            // Falls back to creating an API for this server when none is cached; if that also
            // yields null, only the editbyo check can clear permission.
            if (api == null)
                api = CommonResource.createMusicStationAPI(mActivity, mServer);
            if ((mOriginalFileItem.getEditbyo() != null && mOriginalFileItem.getEditbyo().equals("1")) ||
                    (api != null && !api.canId3TagEditor()))
                mOperationPermission = false;

        }

        // Created after the server is resolved so the save task uses the same server.
        mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public QBU_Base.ToolbarDefaultLayout getToolbarFragmentCustomLayout()
    {
        return new QBU_Base.ToolbarDefaultLayout(true, R.drawable.ic_bg_main, R.drawable.ic_icon_nav_menu_dark);
    }

    @Override
    protected boolean init(ViewGroup container)
    {
        super.init(container);

        // The span count is a resource integer; doConfigurationChanged reapplies it so a different
        // value per configuration takes effect.
        setGridSpanCount(getResources().getInteger(R.integer.detail_grid_span_count));
        return true;
    }

    @Override
    protected boolean hasBottomSeparateLine()
    {
        return false;
    }

    @Override
    protected boolean hasPlayWithThirdPartyButton()
    {
        return false;
    }

    @Override
    protected boolean hasRootViewPadding()
    {
        return false;
    }

    @Override
    protected boolean hasFragmentOptionsMenu()
    {
        // Enabling the menu makes the base fragment call doCreateOptionsMenu and
        // doPrepareOptionsMenu below.
        return true;
    }

    @Override
    protected int getMainLayoutBackgroundColor()
    {
        return R.color.grid_mode_background_color;
    }

    @Override
    protected int getIdFragmentContentLayout()
    {
        return R.layout.qbu_fragment_detail_info_v2;
    }

    @Override
    protected int getDetailContentContainerResId()
    {
        return R.layout.layout_detail_info_container;
    }

    @Override
    protected int getGridItemLayout()
    {
        return R.layout.element_detail_grid_item;
    }

    @Override
    protected int getDetailItemIconResId()
    {
        return R.layout.layout_detail_item_icon;
    }

    /**
     * Grid button handler: every id except 16 goes to the caller's listener, while 16 is handled
     * here by clearing the rating and marking the entry modified so it is saved when the page
     * closes.
     */
    @Override
    protected void onMenuIconClick(int itemId)
    {
        // 16: remove from my favorite, handled here
        if (itemId != 16) {
            // The caller's listener expects a View, so a throwaway view carries the button id in
            // its tag.
            View view = new View(mActivity);
            view.setTag(itemId);
            if (mButtonClickListener != null) {
                mButtonClickListener.onClick(view);
            }
        } else {
            // "0.0" is the exact text that initButtonIdList and updateOriginalFileItemInfo test
            // for an unfavourited entry.
            mFileItem.setRating("0.0");
            isDetailInfoModified = true;
        }

        // add to playlist (4), add to local playlist (14) and playlist settings (2) keep this page open
        if (mActivity != null && (itemId == 4 || itemId == 14 || itemId == 2) &&
                mFragmentPageCase != CommonDefineValue.FragmentCase.LOCAL_PLAYLIST) {
            return;
        }

        // Closes the page through the activity's back handling.
        if (mActivity != null)
            mActivity.onBackPressed();
    }

    /**
     * Order matters: initDetailInfo fills the views and sets the recycle flag,
     * initDetailItemIconLayout removes the play icon key 0 from the map, and only then is the grid
     * built, so key 0 never becomes a blank grid item.
     */
    @Override
    protected boolean initDetailItemLayout(View rootView, View detailItemIconView, View detailInfoContainer)
    {
        if (mFileItem == null) {
            // Lets a fragment created without an entry render with "-" values instead of failing
            // on null.
            mFileItem = new QCL_AudioEntry();
        }

        mMainLayout = (LinearLayout) rootView.findViewById(R.id.qbu_detail_fragment_main_layout);

        changeMarginRightBottomForNavigationBar();

        setItemName(mFileItem.getTitle());
        setItemNameTextStyle(R.style.general_text_appearance_primary_medium);

        initDetailInfo(detailInfoContainer);
        initDetailItemIconLayout(detailItemIconView);
        refreshButtonGridView();

        return true;
    }

    /**
     * Only the NONE page gets extra right and bottom margin for the navigation bar; requestLayout
     * makes the new margins apply.
     */
    private void changeMarginRightBottomForNavigationBar() {
        if (mMainLayout == null || mFragmentPageCase != CommonDefineValue.FragmentCase.NONE) {
            return;
        }

        QCL_ScreenUtil.changeMarginRightBottomForNavigationBar(mActivity, mMainLayout);
        mMainLayout.requestLayout();
    }

    /**
     * Key 0 in the button map stands for the play icon on the cover: when it is true the icon is
     * shown and tapped through the caller's listener with tag 0, and the key is removed so the
     * grid does not add it.
     */
    private void initDetailItemIconLayout(View detailItemIconView){
        boolean isPlayIconVisible = false;
        Integer PLAY_ICON = Integer.valueOf(0);
        if (mButtonVisibilityMap.containsKey(PLAY_ICON)) {
            // Unboxes the stored Boolean; keys are compared as boxed Integers, so 0 matches the
            // key addButton stored.
            isPlayIconVisible = (boolean) mButtonVisibilityMap.get(PLAY_ICON);
        }
        ImageView playIcon = (ImageView) detailItemIconView.findViewById(R.id.PlayIcon);
        final ImageView fileCover = (ImageView) detailItemIconView.findViewById(R.id.ItemImage);

        if (isPlayIconVisible) {
            playIcon.setVisibility(View.VISIBLE);
            playIcon.setTag(PLAY_ICON);
            playIcon.setOnClickListener(mButtonClickListener);

            // Without this removal convertToGridMenuIconItemList would reach its default case and
            // add an empty grid item for id 0.
            mButtonVisibilityMap.remove(PLAY_ICON);
        } else {
            playIcon.setVisibility(View.GONE);
        }

        // The cover load is posted to a Handler on the current thread's looper, so it runs on a
        // later message loop pass instead of inside the layout setup.
        Handler handler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                CommonResource.displayImage(mActivity, mFileItem, fileCover, false, 2, true);
                return true;
            }
        });
        // The message's what value is ignored by the callback; any empty message triggers the
        // load.
        handler.sendEmptyMessage(0);
    }

    @Override
    public String getActionBarTitleString()
    {
        return mActivity.getString(R.string.detail_info_video_information);
    }

    @Override
    public String getActionBarSubtitleString()
    {
        return null;
    }

    /**
     * Rotation or other configuration changes re-read the span count and redo the navigation bar
     * margin.
     */
    @Override
    protected void doConfigurationChanged(Configuration newConfig)
    {
        setGridSpanCount(getResources().getInteger(R.integer.detail_grid_span_count));
        changeMarginRightBottomForNavigationBar();
    }

    @Override
    protected void onMenuIconClick(MenuItem item)
    {

    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.detail_menu, menu);
    }

    /**
     * Every menu item other than share is hidden; share itself is hidden on the trash page and on
     * local and external song pages.
     */
    @Override
    protected void doPrepareOptionsMenu(Menu menu)
    {
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            switch (item.getItemId()) {
                case R.id.action_share:
                    if (mFragmentPageCase == CommonDefineValue.FragmentCase.TRASH_CAN ||
                            mFragmentPageCase == CommonDefineValue.FragmentCase.LOCAL_PLAYLIST ||
                            mFragmentPageCase == CommonDefineValue.FragmentCase.LOCAL_ALBUM ||
                            mFragmentPageCase == CommonDefineValue.FragmentCase.LOCAL_ALBUM_DETAIL ||
                            mFragmentPageCase == CommonDefineValue.FragmentCase.LOCAL_ARTIST ||
                            mFragmentPageCase == CommonDefineValue.FragmentCase.LOCAL_GENRE ||
                            mFragmentPageCase == CommonDefineValue.FragmentCase.LOCAL_SONG ||
                            mFragmentPageCase == CommonDefineValue.FragmentCase.EXTERNAL_SONG)
                        item.setVisible(false);
                    break;
                default:
                    // only the share item may be shown
                    item.setVisible(false);
                    break;
            }
        }
    }

    /**
     * Share goes through the same caller listener as the grid buttons, with tag 17, and returns
     * true so the selection is consumed.
     */
    @Override
    protected boolean doOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_share:
                View view = new View(mActivity);
                view.setTag(17);
                if (mButtonClickListener != null) {
                    mButtonClickListener.onClick(view);
                }
                return true;
        }
        return false;
    }

    /**
     * Saves pending edits whenever back is handled here, then returns false so the base class
     * carries on with normal back handling.
     */
    @Override
    public boolean processBackPressed() {
        saveChanged();
        return false;
    }

    /**
     * Registers a button as visible.
     */
    public void addButton(Integer PLAY_ICON)
    {
        addButton(PLAY_ICON, true);
    }

    /**
     * A repeated id overwrites its visibility but keeps its first position in the grid order; the
     * null check recreates the map if it was cleared.
     */
    public void addButton(Integer ButtonID, boolean showButton)
    {
        if (mButtonVisibilityMap == null) {
            mButtonVisibilityMap = new LinkedHashMap<Integer, Boolean>();
        }
        mButtonVisibilityMap.put(ButtonID, showButton);
    }

    /**
     * Runs on back: nothing happens unless something was edited; the keyboard is hidden first, a
     * missing permission ends with a toast, and otherwise the save task starts and the caller's
     * entry and refresh flags are updated.
     */
    public void saveChanged()
    {
        if (!isDetailInfoModified) {
            return;
        }
        //Make the soft keypad be hided.
        if (getActivity() != null && getActivity().getWindow() != null) {
            QCL_ScreenUtil.hideSoftInput(mActivity, getActivity().getWindow().getDecorView().getWindowToken());
        }
        // The modified flag stays set here, so each later call shows the toast again.
        if (!mOperationPermission) {
            String message = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
            CommonResource.toastMessage(mActivity, message, Toast.LENGTH_LONG);
            return;
        }
        doSaveInfoOperation();
        updateOriginalFileItemInfo();
    }

    /**
     * Applies the visibility rules, rebuilds the item list and hands it to the base grid; runs at
     * layout time and after a rating change.
     */
    private void refreshButtonGridView(){
        initButtonIdList();
        convertToGridMenuIconItemList();
        setGridIconMenuList(menuItemList);
    }

    /**
     * Binds all detail views and fills them from the working entry, then decides editability; it
     * returns true in every case that completes.
     */
    private boolean initDetailInfo(View detailInfoView)
    {
        mTitle = (TextView) detailInfoView.findViewById(R.id.detail_info_title);
        mArtist = (TextView) detailInfoView.findViewById(R.id.detail_info_artist);
        mAlbum = (TextView) detailInfoView.findViewById(R.id.detail_info_album);
        mAlbumArtist = (TextView) detailInfoView.findViewById(R.id.detail_info_album_artist);
        mYear = (TextView) detailInfoView.findViewById(R.id.detail_info_year);
        mGenre = (TextView) detailInfoView.findViewById(R.id.detail_info_genre);
        mDisc = (TextView) detailInfoView.findViewById(R.id.detail_info_disc);
        mTrack = (TextView) detailInfoView.findViewById(R.id.detail_info_track);
        mFileType = (TextView) detailInfoView.findViewById(R.id.detail_info_file_type);
        mDuration = (TextView) detailInfoView.findViewById(R.id.detail_info_duration);
        mPath = (TextView) detailInfoView.findViewById(R.id.detail_info_path);
        mRatingBar = (RatingBar) detailInfoView.findViewById(R.id.detail_info_rating);
        mTitleLayout = (LinearLayout) detailInfoView.findViewById(R.id.title_layout);
        mArtistLayout = (LinearLayout) detailInfoView.findViewById(R.id.artist_layout);
        mAlbumLayout = (LinearLayout) detailInfoView.findViewById(R.id.album_layout);
        mAlbumArtistLayout = (LinearLayout) detailInfoView.findViewById(R.id.album_artist_layout);
        mYearLayout = (LinearLayout) detailInfoView.findViewById(R.id.year_layout);
        mGenreLayout = (LinearLayout) detailInfoView.findViewById(R.id.genre_layout);
        mDiscLayout = (LinearLayout) detailInfoView.findViewById(R.id.disc_layout);
        mTrackLayout = (LinearLayout) detailInfoView.findViewById(R.id.track_layout);
        mFileTypeLayout = (LinearLayout) detailInfoView.findViewById(R.id.file_type_layout);
        mDurationLayout = (LinearLayout) detailInfoView.findViewById(R.id.duration_layout);
        mPathLayout = (LinearLayout) detailInfoView.findViewById(R.id.path_layout);
        mRatingLayout = (LinearLayout) detailInfoView.findViewById(R.id.rating_layout);

        // Null or empty text shows "-".
        mTitle.setText((mFileItem.getTitle() != null && !mFileItem.getTitle().equals("")) ? mFileItem.getTitle() : "-");
        mArtist.setText((mFileItem.getArtist() != null && !mFileItem.getArtist().equals("")) ? mFileItem.getArtist() : "-");
        mAlbum.setText((mFileItem.getAlbum() != null && !mFileItem.getAlbum().equals("")) ? mFileItem.getAlbum() : "-");
        mAlbumArtist.setText((mFileItem.getAlbumArtist() != null && !mFileItem.getAlbumArtist().equals("")) ? mFileItem.getAlbumArtist() : "-");
        // Year, disc and track also treat "0" as missing, e.g. year "0" shows "-".
        mYear.setText((mFileItem.getYear() != null && !mFileItem.getYear().equals("") && !mFileItem.getYear().equals("0")) ? mFileItem.getYear() : "-");//data can't be 0
        mGenre.setText((mFileItem.getGenre() != null && !mFileItem.getGenre().equals("")) ? mFileItem.getGenre() : "-");
        mDisc.setText((mFileItem.getDisc() != null && !mFileItem.getDisc().equals("") && !mFileItem.getDisc().equals("0")) ? mFileItem.getDisc() : "-");
        mTrack.setText((mFileItem.getTrackNumber() != null && !mFileItem.getTrackNumber().equals("") && !mFileItem.getTrackNumber().equals("0")) ? mFileItem.getTrackNumber() : "-");
        mFileType.setText((mFileItem.getExtension() != null && !mFileItem.getExtension().equals("")) ? mFileItem.getExtension() : "-");

        // Play time is preferred; the raw duration is used only when play time is null or empty,
        // and both are formatted by getTransformAudioDuration.
        String durationTime = "";
        if (mFileItem.getAudioPlayTime() != null && !mFileItem.getAudioPlayTime().equals(""))
            durationTime = mFileItem.getAudioPlayTime();
        else
            durationTime = mFileItem.getDuration();

        mDuration.setText(CommonResource.getTransformAudioDuration(durationTime));
        // On the home album, artist and genre pages the path row always shows "-".
        if (mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM ||
                mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ARTIST ||
                mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_GENRE ||
                mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ARTIST_SPECIFIC_ALBUM) {
            mPath.setText("-");
        } else {
            mPath.setText((mFileItem.getFilePath() != null && !mFileItem.getFilePath().equals("")) ? mFileItem.getFilePath() : "-");
        }

        // Null or empty rating becomes "0" before parsing.
        float rating = Float.parseFloat((mFileItem.getRating() != null && !mFileItem.getRating().equals("")) ? mFileItem.getRating() : "0");
        mRatingBar.setRating(rating);
        // The rating row is shown only for entries whose file type is "music".
        if (mFileItem != null && mFileItem.getFileType().equals("music")) {
            mRatingLayout.setVisibility(View.VISIBLE);
        } else {
            mRatingLayout.setVisibility(View.GONE);
        }

        if (mFileItem != null) {
            // E.g. a path containing "/share/@Recycle/song.mp3" sets the flag and disables editing
            // below.
            mFileLocationIsRecycle = mFileItem.getFilePath().contains("/@Recycle/");
        }

        checkEditViewEnableDisable();

        return true;
    }

    /**
     * Adjusts visibility of buttons already in the map; only 16 is always written, and later rules
     * override earlier ones for the same id.
     */
    private void initButtonIdList()
    {
        if (mButtonVisibilityMap == null) {
            return;
        }
        // Server rules apply only to remote entries with a known server: non-home servers hide ids
        // 11 and 10, non-recycle servers hide 8 and 12.
        if (!mFileItem.isLocalFile() && mServer != null) {
            boolean isUserHome = mServer.isUserHome();
            boolean isRecycle = mServer.isRecycle();
            if (!isUserHome) {
                // move to private collection
                if (mButtonVisibilityMap.containsKey(11)) {
                    mButtonVisibilityMap.put(11, false);
                }
                // move to public area
                if (mButtonVisibilityMap.containsKey(10)) {
                    mButtonVisibilityMap.put(10, false);
                }
            }
            if (!isRecycle) {
                // delete
                if (mButtonVisibilityMap.containsKey(8)) {
                    mButtonVisibilityMap.put(8, false);
                }
                // recover
                if (mButtonVisibilityMap.containsKey(12)) {
                    mButtonVisibilityMap.put(12, false);
                }
            }
        }
        // This runs after the recycle rule, so on playlist, smart playlist and download pages id 8
        // is shown again even when the server rule hid it.
        if (mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST || mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST || mFragmentPageCase == CommonDefineValue.FragmentCase.DOWNLOAD_FOLDER) {
            if (mButtonVisibilityMap.containsKey(8)) {
                mButtonVisibilityMap.put(8, true);
            }
            int playlistPermission = CommonResource.checkAPPVersionSupport(mActivity, 0);
            // Any result other than 1 hides the playlist settings button on these pages.
            if (playlistPermission != 1) {
                // playlist settings
                if (mButtonVisibilityMap.containsKey(2)) {
                    mButtonVisibilityMap.put(2, false);
                }
            }
        }

        if (mFileItem != null) {
            // Radio entries hide the details (5) and download (3) buttons.
            if (mFileItem.getFileType().equals("radio")) {
                // details
                if (mButtonVisibilityMap.containsKey(5)) {
                    mButtonVisibilityMap.put(5, false);
                }
                // download
                if (mButtonVisibilityMap.containsKey(3)) {
                    mButtonVisibilityMap.put(3, false);
                }
            }

            // remove from my favorite
            if (mFileItem.isLocalFile() || mFileItem.getRating().isEmpty()
                    || mFileItem.getRating().equals("0")
                    || mFileItem.getRating().equals("0.0")) {
                // If 16 was not registered by the caller, this put appends it at the end of the
                // grid order.
                mButtonVisibilityMap.put(16, false);
            }else{
                mButtonVisibilityMap.put(16, true);
            }
        }
    }

    /**
     * Walks the map in insertion order and adds a grid item only for visible ids, pairing each
     * known id with its label and icon resource.
     */
    private void convertToGridMenuIconItemList(){
        menuItemList.clear();
        for (Map.Entry<Integer, Boolean> singleButtonMap : mButtonVisibilityMap.entrySet()) {
            boolean isVisible = singleButtonMap.getValue();
            if (!isVisible) continue;
            int buttonId = singleButtonMap.getKey();
            switch (buttonId) {
                case 1:
                    menuItemList.add(new GridMenuIconItem(buttonId, getString(R.string.add_to_now_playing_list), R.drawable.ic_icon_info_addnowlist));
                    break;
                case 14:
                    menuItemList.add(new GridMenuIconItem(buttonId, getString(R.string.add_to_local_playlist), R.drawable.ic_icon_info_addplaylist));
                    break;
                case 4:
                    menuItemList.add(new GridMenuIconItem(buttonId, getString(R.string.add_to_playlist), R.drawable.ic_icon_info_addplaylist));
                    break;
                case 9:
                    menuItemList.add(new GridMenuIconItem(buttonId, getString(R.string.str_remove_from_now_playing), R.drawable.ic_icon_info_remove_nowlist));
                    break;
                case 13:
                    menuItemList.add(new GridMenuIconItem(buttonId, getString(R.string.remove_from_the_list), R.drawable.ic_icon_info_remove_from_list));
                    break;
                case 11:
                    menuItemList.add(new GridMenuIconItem(buttonId, getString(R.string.move_to_private_collection), R.drawable.ic_icon_info_add_to_private));
                    break;
                case 10:
                    menuItemList.add(new GridMenuIconItem(buttonId, getString(R.string.move_to_public_area), R.drawable.ic_icon_info_move_to_public));
                    break;

                case 8:
                    menuItemList.add(new GridMenuIconItem(buttonId, getString(R.string.str_delete), R.drawable.ic_icon_info_delete));
                    break;
                case 12:
                    menuItemList.add(new GridMenuIconItem(buttonId, getString(R.string.recover), R.drawable.ic_icon_info_recover));
                    break;
                case 2:
                    menuItemList.add(new GridMenuIconItem(buttonId, getString(R.string.playlist_settings), R.drawable.ic_icon_info_edit));
                    break;
                case 3:
                    menuItemList.add(new GridMenuIconItem(buttonId, getString(R.string.str_download), R.drawable.ic_icon_info_download));
                    break;
                case 6:
                    menuItemList.add(new GridMenuIconItem(buttonId, getString(R.string.str_send), R.drawable.ic_detail_email));
                    break;
                case 7:
                    menuItemList.add(new GridMenuIconItem(buttonId, getString(R.string.str_rename), R.drawable.ic_icon_info_rename));
                    break;
                case 5:
                    menuItemList.add(new GridMenuIconItem(buttonId, getString(R.string.details), R.drawable.ic_button_edit));
                    break;
                case 16:
                    menuItemList.add(new GridMenuIconItem(buttonId, getString(R.string.str_remove_from_my_favorite), R.drawable.ic_icon_info_remove_favorite));
                    break;
                default:
                    // An unknown visible id still takes a grid cell, with an empty label and icon
                    // 0.
                    menuItemList.add(new GridMenuIconItem(buttonId, "", 0));
            }
        }
    }

    /**
     * Local and recycled entries only get their text colour set and no listeners; on the listed
     * pages, and for artist or album search results, the rows stay read-only; every other page
     * makes the tag rows and the rating row tappable.
     */
    private void checkEditViewEnableDisable()
    {
        if (mFileItem != null) {
            if (mFileItem.isLocalFile() || mFileLocationIsRecycle) {
                int color = getResources().getColor(R.color.general_text_color);
                mTitle.setTextColor(color);
                mArtist.setTextColor(color);
                mAlbum.setTextColor(color);
                mAlbumArtist.setTextColor(color);
                mYear.setTextColor(color);
                mGenre.setTextColor(color);
                mDisc.setTextColor(color);
                mTrack.setTextColor(color);
                return;
            }

            // A null page skips the switch, so no rows become editable.
            if (mFragmentPageCase != null) {
                switch (mFragmentPageCase) {
                    case HOME_ALBUM:
                    case HOME_ARTIST:
                    case HOME_GENRE:
                    case HOME_ARTIST_SPECIFIC_ALBUM:
                    case TRASH_CAN:
                    case PLAYLIST:
                    case SMART_PLAYLIST:
                    case ADVANCED_TEXT_SEARCH_MORE_ARTIST:
                    case ADVANCED_TEXT_SEARCH_MORE_ALBUM:
                        //don't set the onClickListener on these pages
                        break;
                    // A search result whose file type is neither artist nor album falls through to
                    // default and becomes editable.
                    case ADVANCED_TEXT_SEARCH_RESULT:
                        String searchFileType = mFileItem.getFileType().toLowerCase(Locale.ROOT);
                        if (searchFileType.equals("artist") || searchFileType.equals("album")) {
                            break;
                        }
                    default:
                        mTitleLayout.setOnClickListener(doEditEvent);
                        mArtistLayout.setOnClickListener(doEditEvent);
                        mAlbumLayout.setOnClickListener(doEditEvent);
                        mAlbumArtistLayout.setOnClickListener(doEditEvent);
                        mYearLayout.setOnClickListener(doEditEvent);
                        mGenreLayout.setOnClickListener(doEditEvent);
                        mDiscLayout.setOnClickListener(doEditEvent);
                        mTrackLayout.setOnClickListener(doEditEvent);
                        mRatingLayout.setOnClickListener(doRatingEvent);
                        break;
                }
            }
        }
    }

    /**
     * Sends the single working entry to the async task with the save-detail action; the field
     * keeps only the latest task.
     */
    private void doSaveInfoOperation()
    {
        ArrayList<QCL_AudioEntry> fileItemList = new ArrayList<QCL_AudioEntry>();
        fileItemList.add(mFileItem);

        OperationTaskParam taskParam = new OperationTaskParam.Builder()
                                            .setFileItemList(fileItemList)
                                            .build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, null);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.SAVE_DETAIL_INFO);
    }

    /**
     * Marks other pages for refresh according to what changed, copies the edited fields onto the
     * caller's entry and picks how the host activity refreshes.
     */
    private void updateOriginalFileItemInfo()
    {
        int scanMethod = 0;

        // My favourites is flagged on every save because a rating change can add or remove the
        // entry there.
        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.MY_FAVORITE, true);

        // When the current page is the private collection or Qsync, none of the field-based flags
        // below are raised; when one of them is the previous page, only that page is flagged.
        if (mFragmentPageCase == CommonDefineValue.FragmentCase.PRIVATE_COLLECTION || mFragmentPageCase == CommonDefineValue.FragmentCase.QSYNC) {
            //do nothing
        } else if (mPreviousFragmentPageCase == CommonDefineValue.FragmentCase.PRIVATE_COLLECTION) {
            CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.PRIVATE_COLLECTION, true);
        } else if (mPreviousFragmentPageCase == CommonDefineValue.FragmentCase.QSYNC) {
            CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.QSYNC, true);
        } else {

            if (!TextUtils.equals(mOriginalFileItem.getArtist(), mFileItem.getArtist()) || !TextUtils.equals(mOriginalFileItem.getAlbumArtist(), mFileItem.getAlbumArtist())) {
                CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_ARTIST, true);
                CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_ARTIST_SPECIFIC_ALBUM, true);
                // E.g. changing the artist while on HOME_ARTIST_SPECIFIC_DETAIL sets scanMethod to
                // 1, which ends in a full fragment refresh instead of a list refresh.
                if (mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ARTIST_SPECIFIC_DETAIL) {
                    scanMethod = 1;
                }
            }
            if (!TextUtils.equals(mOriginalFileItem.getAlbum(), mFileItem.getAlbum())) {
                CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_ALBUM, true);
                CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_ARTIST_SPECIFIC_ALBUM, true);
                if (mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL) {
                    scanMethod = 1;
                }
            }
            if (!TextUtils.equals(mOriginalFileItem.getGenre(), mFileItem.getGenre())) {
                CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_GENRE, true);
                if (mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_GENRE_SPECIFIC_DETAIL) {
                    scanMethod = 1;
                }
            }
            // These lists are flagged after any save, whatever field changed.
            CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_SONGS, true);
            CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.FREQUENTELY_PLAY, true);
            CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.FOLDER, true);
            CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.RECENTLY_ADDED, true);
            // The current page's flag is cleared because it is refreshed directly at the end of
            // this method.
            CommonResource.setPageRefreshFlag(mFragmentPageCase, false);
        }

        if (mServer != null && mFragmentPageCase != CommonDefineValue.FragmentCase.PRIVATE_COLLECTION && mFragmentPageCase != CommonDefineValue.FragmentCase.QSYNC) {
            // E.g. for user "u", "homes/u/.Qsync/a.mp3" flags Qsync and "homes/u/music/a.mp3"
            // flags the private collection; the Qsync test comes first because its paths also
            // start with the home folder.
            String homeFolder = "homes/" + mServer.getUsername() + "/";
            if (mFileItem.getFilePath().startsWith(homeFolder + ".Qsync/")) {
                CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.QSYNC, true);
            } else if (mFileItem.getFilePath().startsWith(homeFolder)) {
                CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.PRIVATE_COLLECTION, true);
            }
        }
        // The callback is called only when the title changed, and it runs before the remaining
        // fields are copied onto the same object.
        if (!TextUtils.equals(mOriginalFileItem.getTitle(), mFileItem.getTitle())) {
            mOriginalFileItem.setTitle(mFileItem.getTitle());
            mFragmentCallback.refreshTargetItem(mOriginalFileItem);
        }

        mOriginalFileItem.setArtist(mFileItem.getArtist());
        mOriginalFileItem.setAlbum(mFileItem.getAlbum());
        mOriginalFileItem.setAlbumArtist(mFileItem.getAlbumArtist());
        mOriginalFileItem.setYear(mFileItem.getYear());
        mOriginalFileItem.setGenre(mFileItem.getGenre());
        mOriginalFileItem.setDisc(mFileItem.getDisc());
        mOriginalFileItem.setTrackNumber(mFileItem.getTrackNumber());
        mOriginalFileItem.setRating(mFileItem.getRating());
        // Favourite is copied as well though no dialog here edits it, so the working entry's value
        // wins.
        mOriginalFileItem.setFavorite(mFileItem.getFavorite());


        // A full fragment refresh is used when the entry may have left its current grouping;
        // otherwise only the list view is refreshed.
        if (scanMethod != 0) {
            mFragmentCallback.refreshVisiableFrament();
        } else if (mFragmentPageCase == CommonDefineValue.FragmentCase.MY_FAVORITE && mFileItem.getRating().equals("0.0")) {  //remove from my favorite
            // The favourites page lies under this page and stays on view: it reloads now (after
            // the save, which its task runs before) rather than waiting to be shown again.
            mFragmentCallback.refreshVisiableFrament();
        } else {
            mFragmentCallback.refreshVisiableListView();
        }
    }

    /**
     * Builds and shows the edit dialog on the UI thread when the context is an Activity; any other
     * context shows nothing. Any exception in the setup is logged, not thrown.
     */
    private void showEditTextDialog(final Context ct, final int infoViewId, final String title,
                                    final String message, final EditText et, final String editTextString)
    {
        try {
            if (ct instanceof Activity){
                ((Activity)ct).runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // The EditText is styled with the general text colour for text, cursor and
                        // underline before it is placed in the dialog.
                        et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        et.setText(editTextString);
                        et.setTextColor(mActivity.getResources().getColor(R.color.general_text_color));
                        CommonResource.setCursorColor(et, mActivity.getResources().getColor(R.color.general_text_color));
                        et.getBackground().setColorFilter(getResources().getColor(R.color.general_text_color), PorterDuff.Mode.SRC_ATOP);
                        // The dialog is not cancelable, so it closes only through the buttons.
                        QBU_DialogMgr.getInstance().createDialog(mActivity, QBU_DialogDef.MessageDialog)
                                .setTitle(title)
                                .setMessage(message)
                                .setCustomView(et)
                                .setPositiveBtnStringResId(R.string.ok)
                                .setNegativeBtnStringResId(R.string.cancel)
                                .setShowPositiveBtn(true)
                                .setShowNegativeBtn(true)
                                .setCancelable(false)
                                .showAndGetDialog(new QBU_DialogBuilderBase.OnDialogInstCallback() {
                            @Override
                            public void onShowDialog(final Dialog dialog) {
                                // The 200 ms delay lets the dialog window take focus before the
                                // keyboard is requested.
                                et.requestFocus();
                                et.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        InputMethodManager imm = (InputMethodManager) ct.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(et, 0);
                                    }
                                }, 200);
                                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        String textViewString;
                                        // An empty entry is stored as empty text but shown as "-".
                                        if (et.getText().toString().isEmpty()) {
                                            textViewString = "-";
                                        } else {
                                            textViewString = et.getText().toString();
                                        }
                                        QCL_ScreenUtil.hideSoftInput(mActivity, v.getWindowToken());
                                        if (!isDetailInfoModified) {
                                            // Compares the typed text against the dialog message,
                                            // which is "-" when the original value was empty.
                                            isDetailInfoModified = isDetailInfoModified || !message.equals(et.getText().toString());
                                        }
                                        switch (infoViewId) {
                                            case R.id.title_layout:
                                                mFileItem.setTitle(et.getText().toString());
                                                mTitle.setText(textViewString);
                                                // The title also becomes the page's item name.
                                                setItemName(textViewString);
                                                break;
                                            case R.id.artist_layout:
                                                mFileItem.setArtist(et.getText().toString());
                                                mArtist.setText(textViewString);
                                                break;
                                            case R.id.album_layout:
                                                mFileItem.setAlbum(et.getText().toString());
                                                mAlbum.setText(textViewString);
                                                break;
                                            case R.id.album_artist_layout:
                                                mFileItem.setAlbumArtist(et.getText().toString());
                                                mAlbumArtist.setText(textViewString);

                                                break;

                                            case R.id.year_layout:
                                                // Year, disc and track are normalised through
                                                // changeToDigitString, e.g. " 07" is stored as "7";
                                                // empty or non-numeric input shows a toast and keeps
                                                // the dialog open.
                                                String resultYear = changeToDigitString(et.getText().toString());
                                                if (resultYear != null && !resultYear.isEmpty()) {
                                                    if (!textViewString.equals("-")) {
                                                        textViewString = resultYear;
                                                    }
                                                    mFileItem.setYear(resultYear);
                                                    mYear.setText(textViewString);
                                                } else {
                                                    CommonResource.toastMessage(mActivity, mActivity.getString(R.string.input_dial_num), Toast.LENGTH_LONG);

                                                    //don't close the dialog
                                                    return;
                                                }
                                                break;
                                            case R.id.genre_layout:
                                                mFileItem.setGenre(et.getText().toString());
                                                mGenre.setText(textViewString);
                                                break;
                                            case R.id.disc_layout:
                                                String resultDisc = changeToDigitString(et.getText().toString());
                                                if (resultDisc != null && !resultDisc.isEmpty()) {
                                                    if (!textViewString.equals("-")) {
                                                        textViewString = resultDisc;
                                                    }
                                                    mFileItem.setDisc(resultDisc);
                                                    mDisc.setText(textViewString);
                                                } else {
                                                    CommonResource.toastMessage(mActivity, mActivity.getString(R.string.input_dial_num), Toast.LENGTH_LONG);

                                                    //don't close the dialog
                                                    return;
                                                }
                                                break;
                                            case R.id.track_layout:
                                                String resultTrack = changeToDigitString(et.getText().toString());
                                                if (resultTrack != null && !resultTrack.isEmpty()) {
                                                    if (!textViewString.equals("-")) {
                                                        textViewString = resultTrack;
                                                    }
                                                    mFileItem.setTrackNumber(resultTrack);
                                                    mTrack.setText(textViewString);
                                                } else {
                                                    CommonResource.toastMessage(mActivity, mActivity.getString(R.string.input_dial_num), Toast.LENGTH_LONG);

                                                    //don't close the dialog
                                                    return;
                                                }
                                                break;
                                        }
                                        // Reached only for accepted input or ids without a case,
                                        // e.g. text rows.
                                        dialog.dismiss();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Turns user input into a canonical integer string: empty input is returned unchanged,
     * whitespace is removed before parsing, e.g. "20 24" gives "2024" and "007" gives "7";
     * anything Integer.parseInt rejects, e.g. "1a", gives null.
     */
    private String changeToDigitString(String string)
    {
        // Callers treat the empty result like a failure, since they reject empty strings.
        if (string != null && string.isEmpty()) {
            return string;
        }

        Integer result;
        try {
            result = Integer.parseInt(string.replaceAll("\\s+", ""));
        } catch (Exception e) {
            return null;
        }

        // Integer.toString drops leading zeros and keeps a minus sign, e.g. "-3" stays "-3".
        return result.toString();
    }

    /**
     * Hands the entry's play URL from the cached API to any app that can view audio via an
     * ACTION_VIEW intent; nothing happens when no entry is set.
     */
    @Override
    protected void setPlayViaOtherClick()
    {
        if (mFileItem != null) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            String playUrl = CommonResource.getMusicStationAPI().getPlayURL(mFileItem);
            // The URL is parsed with the intent so the helper can adjust the intent for the URI it
            // returns.
            Uri parseUrl = QCL_Uri.parse(playUrl, getActivity(), intent);
            intent.setDataAndType(parseUrl, "audio/*");
            getActivity().startActivity(intent);
        }
    }
}
