/*
 * Builds the screen that turns a list of audio entries into a shared playlist link, collecting a
 * name, password, download and SSL flags, an expiration rule and which host addresses to publish.
 * setInfo must supply the entries before the view is built, and init reads the server from the
 * arguments and the domain and port data from CommonResource. The create menu action packs the
 * settings into a ShareLinkConfig and runs an OperationAsyncTask. On completion the callback turns
 * the returned playlist id into one or more URLs, hands the text to the system share flow and
 * leaves the screen.
 */
package com.zendavel.qmusic.sharelink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;

import com.zendavel.qdk.qtshttpapi.musicstation.ShareLinkConfig;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.commonbase.OperationTaskResult;
import com.qnapcomm.base.ui.activity.base.QBU_Base;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_DomainIPList;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.util.QCL_AndroidDevice;
import com.qnapcomm.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CreateShareLinkFragment extends QBU_BaseFragment {
    private Activity mActivity = null;
    private QCL_Server mServer = null;
    private ArrayList<QCL_AudioEntry> mArrayFileData = null;
    /**
     * Set only by setInfo; initUI shows it once, so a later setInfo call does not update the
     * label.
     */
    private int mFileCount = 0;             // Total count of the files in FileList that be shared.

    /**
     * Kept in step with mAllowDownloadSwitch by allowDownloadEvent; doCreateShareLink reads the
     * switch itself.
     */
    private boolean mIsAllowDownload = false;
    private boolean mIsSsl = false;
    private boolean mPasswordHidden = true;
    /**
     * Key is a position in mDomainsList minus one, and true marks a LAN IP. getChooseDomainPort
     * treats a missing key like false, which selects external ports.
     */
    private HashMap<Integer, Boolean> mLanIndexMap = new HashMap<Integer, Boolean>();

    /**
     * MODE_HOST_ALL_AVAILABLE when the first list entry is chosen, MODE_HOST_SINGLE_SELECTED for
     * any other entry; set by the domain dialog.
     */
    private int mHostMode = 0;
    private static final int MODE_HOST_ALL_AVAILABLE = 0;        // choose all domain name to create share links.
    private static final int MODE_HOST_SINGLE_SELECTED = 1;      // choose a single domain name to create a share links.
    /**
     * Empty in all-available mode, otherwise the chosen mDomainsList entry, used as the host of
     * the single URL.
     */
    private String mSingleHostname = "";

    /**
     * Entry 0 is the all-available label and the remaining entries are real hosts, built by
     * initDomainList.
     */
    private String[] mDomainsList;
    private int mExpirationMode = 0;
    private static final int MODE_EXPIRATION_EXPIRE_IN = 0;
    private static final int MODE_EXPIRATION_VALID_UNTIL = 1;
    private static final int MODE_EXPIRATION_ALWAYS_VALID = 2;
    private String mExpireDay = "7"; // expire in x days(x=3/7/30). default will be x=7.
    /**
     * Written by the date picker as year/month/day with no zero padding, then given " hour:minute"
     * by the time picker, so month index 0 becomes 1 and 5 minutes stays "5".
     */
    private String mDateFormat = ""; // expire until "yyyy/M/d H:m"

    private OperationTaskInitInfo mTaskInitInfo = null;

    private TextView mCountTxtView = null;
    private TextView mDomainTxtView = null;
    private TextView mPasswordShow = null;
    private EditText mNameET = null;
    private EditText mPasswordEdit = null;
    private SwitchCompat mAllowDownloadSwitch = null;
    private SwitchCompat mSslSwitch = null;
    private TextView mExpirationValue = null;
    /**
     * Non-null while a date picker is open; showDatePickerDialog uses it to refuse a second
     * picker.
     */
    private DatePickerDialog mDatePickerDialog = null;
    private View mRootView;
    private QCL_DomainIPList mDomainIPList;

    /**
     * Filled in order with protocol, host, port and playlist id.
     */
    public static final String SHARE_LINK_URL = "%s://%s:%s/musicstation/share.php?pl_id=%s";

    /**
     * Receives progress of the create task: a progress dialog while it runs, closed on both
     * completion and cancellation.
     */
    protected OperationTaskCallback mOperationTaskCallback = new OperationTaskCallback() {
        @Override
        public void onPreparing() {
            QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
        }

        @Override
        public void onCompleted(OperationTaskResult result) {
            QBU_DialogMgr.getInstance().closeDialog();

            // The task's result data is taken to be the new playlist id as a String; it becomes
            // the last placeholder of every URL.
            String shareNowContent = getShareNowContent((String) result.getResultData());
            CommonResource.shareNow(mActivity, shareNowContent);
            // Leaves this screen once the share sheet has been requested.
            mActivity.onBackPressed();
        }

        @Override
        public void onCancelled() {
            QBU_DialogMgr.getInstance().closeDialog();
        }
    };

    @Override
    public QBU_Base.ToolbarDefaultLayout getToolbarFragmentCustomLayout(){
        return new QBU_Base.ToolbarDefaultLayout(true, R.drawable.ic_bg_main, R.drawable.ic_icon_nav_menu_dark);
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        // Cached because the task callbacks and dialogs all use this activity after init.
        mActivity = getActivity();

        Bundle bundle = getArguments();
        // The arguments must carry a QCL_Server under "server"; without arguments getArguments
        // returns null and this line throws.
        mServer = (QCL_Server) bundle.getParcelable("server");
        mDomainIPList = CommonResource.getDomainList();

        // Shared by every create task this fragment starts, binding it to the activity and the
        // chosen server.
        mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);

        initUI(rootView);
        return true;
    }

    @Override
    protected void deinit() {

    }

    @Override
    public String getActionBarTitleString() {
        return mActivity.getString(R.string.create_share);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public boolean processBackPressed() {
        // Hides the soft keyboard so it does not stay open after the screen is left.
        CommonResource.hideSoftKeyboard(mActivity);
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_create_share_link;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    private void initUI(View rootView){
        mRootView = rootView;
        mCountTxtView = (TextView) rootView.findViewById(R.id.total_count);
        // Reads mFileCount once, so setInfo has to run before this view is created.
        mCountTxtView.setText(mFileCount + " " + mActivity.getResources().getString(R.string.items));

        mNameET = (EditText) rootView.findViewById(R.id.et_share_link_name);
        // Defaults the share name to the current time, which also keeps the create action usable
        // without typing, since it rejects an empty name.
        mNameET.setText(getTimeStamp());

        mDomainTxtView = (TextView) rootView.findViewById(R.id.domain_name);
        // Starts in all-available mode, matching the default mHostMode of 0.
        mDomainTxtView.setText(mActivity.getResources().getString(R.string.str_all_available_link));

        mAllowDownloadSwitch = (SwitchCompat) mRootView.findViewById(R.id.switch_allow_download);
        mSslSwitch = (SwitchCompat) mRootView.findViewById(R.id.switch_ssl);

        mPasswordEdit = (EditText) mRootView.findViewById(R.id.et_password);
        // for hiding characters are typed into the edittext.
        mPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        mPasswordShow = (TextView) mRootView.findViewById(R.id.show_password);

        mExpirationValue = (TextView) mRootView.findViewById(R.id.expire_txtView);
        // Shows the default of 7 days, matching mExpirationMode 0.
        mExpirationValue.setText(mExpireDay + " " + getResources().getString(R.string.day));

        // Must run before any click can open the domain dialog or the create action, because both
        // read mDomainsList and mLanIndexMap.
        initDomainList();
        initClickListener();
    }

    /**
     * The switches get their own toggle listeners, while whole rows share listItemClickEvent, so a
     * tap on a row or on its switch toggles the same flag.
     */
    private void initClickListener() {
        mAllowDownloadSwitch.setOnClickListener(allowDownloadEvent);
        mSslSwitch.setOnClickListener(sslEvent);

        int[] ids = {R.id.domain_name_layout, R.id.allow_download_layout, R.id.ssl_link_layout, R.id.show_password, R.id.expire_layout, R.id.expire_txtView};

        for(int id: ids){
            View v = mRootView.findViewById(id);
            // Ids missing from the layout are skipped instead of throwing.
            if(v != null)
                v.setOnClickListener(listItemClickEvent);
        }
    }

    private View.OnClickListener listItemClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()){
                case R.id.domain_name_layout:
                    showDomainIpDialog();
                    break;
                case R.id.allow_download_layout:
                    // Passing null is fine because the toggle listener ignores its view argument.
                    allowDownloadEvent.onClick(null);
                    break;
                case R.id.ssl_link_layout:
                    sslEvent.onClick(null);
                    break;
                case R.id.show_password:
                    toggleEditPasswordShowHide();
                    break;
                case R.id.expire_layout:
                case R.id.expire_txtView:
                    showExpireDateDialog();
                    break;
            }
        }
    };

    /**
     * Flips the flag and then forces the switch to match it. On a direct tap the switch has
     * already toggled itself, so setChecked confirms that state; on a row tap it moves the switch.
     */
    private View.OnClickListener allowDownloadEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mIsAllowDownload = !mIsAllowDownload;
            if (mAllowDownloadSwitch != null){
                mAllowDownloadSwitch.setChecked(mIsAllowDownload);
            }
        }
    };

    private View.OnClickListener sslEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mIsSsl = !mIsSsl;
            if(mSslSwitch != null){
                mSslSwitch.setChecked(mIsSsl);
            }
        }
    };

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.create_share_link_menu, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        // Hides the media route item if the inflated menu holds one, so it does not show on this
        // screen.
        MenuItem menuItem = menu.findItem(R.id.media_route_menu_item);

        if(menuItem != null) {
            menuItem.setVisible(false);
        }

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_create_share:
                // An empty name shows an alert and then falls through to default, returning false;
                // a non-empty name starts the task and marks the share center page for refresh.
                if(!TextUtils.isEmpty(mNameET.getText().toString())){
                    doCreateShareLink();
                    // Set as soon as the task is started, not when it completes, so the share
                    // center refreshes on its next visit even if creation later fails.
                    CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.SHARE_CENTER, true);
                    return true;
                }else{
                    QBU_DialogManagerV2.showAlertDialog3(mActivity, null, getString(R.string.str_playlist_is_empty), 0, false, null, null, null, true, false);
                }
            default:
                return false;
        }
    }

    public void setInfo(ArrayList<QCL_AudioEntry> fileEntryArrayList) {
        // A null list is replaced with an empty one, so mFileCount becomes 0 rather than throwing.
        if(fileEntryArrayList != null){
            mArrayFileData = fileEntryArrayList;
        }else{
            mArrayFileData = new ArrayList<>();
        }

        mFileCount = mArrayFileData.size();
    }

    private void doCreateShareLink(){
        OperationTaskDefineValue.ActionCode type = OperationTaskDefineValue.ActionCode.CREATE_SHARE_LINK;

        ShareLinkConfig shareLinkConfig = new ShareLinkConfig();
        shareLinkConfig.setPlaylistName(mNameET.getText().toString());
        shareLinkConfig.setPassword(mPasswordEdit.getText().toString());
        // Reads the switch states, not the mirrored flags, and sends them as "1" or "0".
        shareLinkConfig.setAllowDownload(mAllowDownloadSwitch.isChecked()?"1":"0");
        shareLinkConfig.setSsl(mSslSwitch.isChecked()?"1":"0");
        switch (mExpirationMode){
            case MODE_EXPIRATION_EXPIRE_IN:
                // With the default of 7 this sends "+7 days".
                shareLinkConfig.setExpire("+"+mExpireDay+" "+"days");
                break;
            case MODE_EXPIRATION_VALID_UNTIL:
                // Sends mDateFormat as it stands, for example a date followed by " 14:5".
                shareLinkConfig.setExpire(mDateFormat);
                break;
            case MODE_EXPIRATION_ALWAYS_VALID:
            default:
                // Always-valid and any unknown mode send an empty expiry.
                shareLinkConfig.setExpire("");
                break;
        }

        OperationTaskParam operationTaskParam = new OperationTaskParam.Builder().setShareLinkConfig(shareLinkConfig).setFileItemList(mArrayFileData).build();
        OperationAsyncTask asyncTask = new OperationAsyncTask(mTaskInitInfo, operationTaskParam, mOperationTaskCallback);
        asyncTask.execute(type);
    }

    /**
     * Builds the message text: a translated intro, a blank line, then URLs whose protocol follows
     * the SSL switch at the moment the task finishes.
     */
    private String getShareNowContent(String playlistID){
        String shareNowContentStr = getResources().getString(R.string.create_share_now_content);
        String protocol = mSslSwitch.isChecked()?"https":"http";
        // Counts down as LAN URLs are written, so the last LAN URL gets the separator instead of a
        // plain line break.
        int internetLanSize = mDomainIPList.getLanIPs().size();
        String shareContent = shareNowContentStr + "\n\n";
        String findNasTemp = "";

        switch (mHostMode){
            case MODE_HOST_SINGLE_SELECTED:{
                int i = 1;
                // Finds the shown host among the real entries; if nothing matches, i becomes -1
                // and the port lookup uses key -2, which is absent, so external ports are chosen.
                for(; i < mDomainsList.length; i++){

                    if(mDomainTxtView.getText().toString().equals(mDomainsList[i]))
                        break;
                }
                if(i >= mDomainsList.length)
                    i = -1;
                // The host comes from mSingleHostname, while the port comes from the LAN or
                // external setting of that entry.
                findNasTemp = String.format(SHARE_LINK_URL, protocol, mSingleHostname, getChooseDomainPort(i - 1), playlistID);
                shareContent += findNasTemp;
                break;
            }
            case MODE_HOST_ALL_AVAILABLE:{
                boolean isFirstLanShareLink = true;
                // Example with entries label, cloud name, external IP, LAN1, LAN2 and two LAN IPs:
                // the cloud name and the external IP each get a URL plus separator. The LAN header
                // is written once before LAN1, LAN1 ends with a line break as the count drops to
                // 1, and LAN2 ends with the separator as it reaches 0.
                for (int i = 1; i < mDomainsList.length; i++) {
                    if (Boolean.TRUE.equals(mLanIndexMap.get(i - 1))) {
                        if(isFirstLanShareLink) {
                            shareContent = shareContent + getResources().getString(R.string.str_sharelink_same_local_network) + "\n\n";
                            isFirstLanShareLink = false;
                        }
                        internetLanSize--;
                        findNasTemp = String.format(SHARE_LINK_URL, protocol, mDomainsList[i], getChooseDomainPort(i - 1), playlistID);
                        shareContent = shareContent + findNasTemp;

                        if(internetLanSize == 0){
                            shareContent = shareContent + "\n-------------\n\n";
                        }else{
                            shareContent = shareContent + "\n";
                        }
                    }
                    else {
                        findNasTemp = String.format(SHARE_LINK_URL, protocol, mDomainsList[i], getChooseDomainPort(i - 1), playlistID);
                        shareContent = shareContent + findNasTemp + "\n-------------\n\n";
                    }
                }
                break;
            }
        }
        DebugLog.log("shareContent: " + shareContent);
        return shareContent;
    }

    /**
     * Index is a list position minus one. LAN entries use the inner ports and others the external
     * ports, with SSL choosing the secure variant. An empty configured port falls back to 443 with
     * SSL or 8080 without, so a LAN entry with no inner SSL port gets 443.
     */
    private String getChooseDomainPort(int index){

        String port = mSslSwitch.isChecked() ? "443" : "8080";

        if(Boolean.TRUE.equals(mLanIndexMap.get(index))) {
            if(mSslSwitch.isChecked()){
                if(!mDomainIPList.getInnerPortSsl().isEmpty()){
                    port = mDomainIPList.getInnerPortSsl();
                }
            } else {
                if(!mDomainIPList.getInnerPort().isEmpty()){
                    port = mDomainIPList.getInnerPort();
                }
            }
        }

        else {
            if(mSslSwitch.isChecked()) {
                if(!mDomainIPList.getExternalPortSsl().isEmpty()){
                    port = mDomainIPList.getExternalPortSsl();
                }
            } else {
                if(!mDomainIPList.getExternalPort().isEmpty()){
                    port = mDomainIPList.getExternalPort();
                }
            }
        }
        return port;
    }

    private String getTimeStamp(){
        // Zero-padded with seconds, unlike the unpadded mDateFormat that the time picker produces.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(new Date());
    }

    private void toggleEditPasswordShowHide(){
        mPasswordHidden = !mPasswordHidden;

        try {
            if(!mPasswordHidden){
                // The visible-password variant shows the text while keeping the field a text
                // field.
                mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }else{
                mPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            }
            mPasswordShow.setText(mPasswordHidden ? R.string.show : R.string.hide);
            // Puts the cursor back at the end of the text after the input type changes.
            mPasswordEdit.setSelection(mPasswordEdit.length());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initDomainList(){
        // Cleared first so a rebuild never keeps stale LAN flags from an earlier list.
        mLanIndexMap.clear();
        ArrayList<String> domains = new ArrayList<>();
        domains.add(getResources().getString(R.string.str_all_available_link));
        // key of mLanIndexMap = position in domains - 1
        int index = 0;

        try {
            // The cloud host is listed only when it is set and contains neither of the two
            // excluded cloud suffixes; the same filter applies to DDNS names below.
            if((!TextUtils.isEmpty(mDomainIPList.getMyCloudNas())) && !mDomainIPList.getMyCloudNas().contains(".myqnapcloud.cn") && !mDomainIPList.getMyCloudNas().contains(".alpha-myqnapcloud.cn")) {
                domains.add(mDomainIPList.getMyCloudNas());
                mLanIndexMap.put(index, false);
                index++;
            }


            if (mDomainIPList.getDdnsList() != null && !mDomainIPList.getDdnsList().isEmpty()) {
                for (String ddns : mDomainIPList.getDdnsList()) {
                    if(!ddns.contains(".myqnapcloud.cn") && !ddns.contains(".alpha-myqnapcloud.cn")) {
                        domains.add(ddns);
                        mLanIndexMap.put(index,false);
                        index++;
                    }
                }
            }

            if(mDomainIPList.getExtIP() != null && !mDomainIPList.getExtIP().isEmpty()){
                domains.add(mDomainIPList.getExtIP());
                mLanIndexMap.put(index, false);
                index++;
            }

            // LAN IPs come last and are the only entries marked true; getShareNowContent relies on
            // this to group them under one header.
            if(mDomainIPList.getLanIPs() != null && !mDomainIPList.getLanIPs().isEmpty()){
                for(String lanIP : mDomainIPList.getLanIPs()){
                    domains.add(lanIP);
                    mLanIndexMap.put(index, true);
                    index++;
                }
            }

        }catch (Exception e){
            // On an exception the entries added so far are kept, and the label entry is always
            // present.
            e.printStackTrace();
        }

        // Built once in initUI; the dialogs and URL building all index this same array.
        mDomainsList = domains.toArray(new String[0]);
    }

    private void showDomainIpDialog() {

        final String selectedItem = mDomainTxtView.getText().toString();
        int position = -1;

        // Finds the current choice so the dialog opens with it selected; with no match the
        // position stays -1 and nothing is preselected.
        for (int i = 0; i < mDomainsList.length; i++) {
            if (selectedItem.equals(mDomainsList[i])) {
                position = i;
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog:0);
        builder.setTitle(R.string.create_share_domain);
        builder.setSingleChoiceItems(mDomainsList, position, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                dialog.dismiss();
                String selectedItem = mDomainsList[position];
                mDomainTxtView.setText(selectedItem);
                // Picking entry 0 switches back to all-available mode; any other entry selects
                // that single host.
                mHostMode = (position == 0) ? MODE_HOST_ALL_AVAILABLE : MODE_HOST_SINGLE_SELECTED;
                mSingleHostname = (position == 0) ? "" : mDomainsList[position];
            }
        });

        // The OK button has no listener and only closes the dialog, since choosing an item already
        // applied it.
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private void showExpireDateDialog(){
        final View contentView = LayoutInflater.from(mActivity).inflate(R.layout.widget_expiration_settings, null);

        RadioGroup rb = (RadioGroup) contentView.findViewById(R.id.ExpireRadioGroup);

        final RadioButton expireInRadioButton = (RadioButton) contentView.findViewById(R.id.ExpireInRadioButton);
        final Spinner expireInDaySpinner = (Spinner) contentView.findViewById(R.id.ExpireInDaySpinner);

        final RadioButton expireUntilRadioButton = (RadioButton) contentView.findViewById(R.id.ExpireUntilRadioButton);
        final TextView untilDateTimeTxtView = (TextView) contentView.findViewById(R.id.untilDateTimeTxtView);

        final RadioButton alwaysValidRadioButton = (RadioButton) contentView.findViewById(R.id.ExpireAlwaysValidRadioButton);

        // Offers only 3, 7 and 30 days; mExpireDay is always one of these values as text, since it
        // is set only from this spinner.
        final ArrayAdapter<Integer> expireInDayAdapter = new ArrayAdapter<Integer>(mActivity, android.R.layout.simple_spinner_item);
        expireInDayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expireInDayAdapter.add(3);
        expireInDayAdapter.add(7);
        expireInDayAdapter.add(30);

        expireInDaySpinner.setAdapter(expireInDayAdapter);

        // A tap on the until button opens the date picker even when it is already checked; the
        // null guard in showDatePickerDialog stops a second picker when the check-change listener
        // fires on the same tap.
        expireUntilRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(untilDateTimeTxtView);
            }
        });

        // Registered before the initial setChecked below, so it also runs once when the dialog is
        // filled in and restores the spinner or the date text for the saved mode.
        rb.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View expirationInSettingLayout = contentView.findViewById(R.id.ExpirationInSettingLinearLayout);
                if (expirationInSettingLayout != null) {
                    expirationInSettingLayout.setVisibility(checkedId == R.id.ExpireInRadioButton ? View.VISIBLE : View.GONE);
                }

                if(checkedId == R.id.ExpireInRadioButton){
                    int position = expireInDayAdapter.getPosition(Integer.parseInt(mExpireDay));
                    if(position >= 0 && position < expireInDayAdapter.getCount()){
                        expireInDaySpinner.setSelection(position);
                    }
                }

                if(untilDateTimeTxtView != null) {
                    untilDateTimeTxtView.setVisibility((checkedId == R.id.ExpireUntilRadioButton) ? View.VISIBLE : View.GONE);

                    if(untilDateTimeTxtView.getVisibility() == View.VISIBLE) {
                        untilDateTimeTxtView.setText(mDateFormat.isEmpty() ? getTimeStamp():mDateFormat);
                        // Opens the picker only when switching into until mode from another mode,
                        // so reopening the dialog in until mode just shows the saved text.
                        if(mExpirationMode != MODE_EXPIRATION_VALID_UNTIL) {
                            showDatePickerDialog(untilDateTimeTxtView);
                        }
                    }
                }
            }
        });

        // The checked button reflects the saved mode; any unknown mode falls to always valid.
        switch (mExpirationMode){
            case MODE_EXPIRATION_EXPIRE_IN:
                expireInRadioButton.setChecked(true);
                int position = expireInDayAdapter.getPosition(Integer.parseInt(mExpireDay));
                if(position >= 0 && position < expireInDayAdapter.getCount()){
                    expireInDaySpinner.setSelection(position);
                }
                break;
            case MODE_EXPIRATION_VALID_UNTIL:
                expireUntilRadioButton.setChecked(true);
                break;
            case MODE_EXPIRATION_ALWAYS_VALID:
            default:
                alwaysValidRadioButton.setChecked(true);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog:0);
        builder.setCancelable(true);
        builder.setTitle(R.string.create_share_expire_date);
        builder.setView(contentView);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(expireInRadioButton.isChecked()) {
                    mExpirationMode = MODE_EXPIRATION_EXPIRE_IN;
                    mExpireDay = expireInDaySpinner.getSelectedItem().toString();
                    mExpirationValue.setText(mExpireDay + " " + getResources().getString(R.string.day));
                } else if(expireUntilRadioButton.isChecked()){
                    mExpirationMode = MODE_EXPIRATION_VALID_UNTIL;
                    mExpirationValue.setText(mDateFormat);
                } else {
                    mExpirationMode = MODE_EXPIRATION_ALWAYS_VALID;
                    mExpirationValue.setText(getResources().getString(R.string.forever));
                }

                if(dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Buttons exist only after show, so the colours are set after it.
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(mActivity.getColor(R.color.alert_dialog_button_color));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(mActivity.getColor(R.color.alert_dialog_button_color));
    }

    private void showDatePickerDialog(final TextView txtView){
        // Only one date picker may be open; the field is cleared by a set date or any dismissal so
        // the next call can open a new one.
        if(mDatePickerDialog == null) {
            final Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            mDatePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(final DatePicker view, int year, int month, int dayOfMonth) { // DatePicker.onDateSet
                    // DatePicker months start at 0, hence the +1; this overwrites any earlier
                    // value, so each date set starts a fresh string.
                    mDateFormat = year + "/" + (month + 1) + "/" + dayOfMonth;
                    showTimePickerDialog(txtView);
                    mDatePickerDialog = null;
                }
            }, year, month, day);

            // Stops dates before today from being picked.
            mDatePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
            mDatePickerDialog.show();
            setDialogButtonColor(mDatePickerDialog);

            mDatePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDatePickerDialog = null;
                }
            });

        }
    }

    private void showTimePickerDialog(final TextView txtView){
        Calendar time = Calendar.getInstance();
        int hours = time.get(Calendar.HOUR_OF_DAY);
        int minutes = time.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(final TimePicker view, int hours, int minutes) {
                // Appended to the date just written; if the time picker is cancelled, mDateFormat
                // keeps only the date part.
                mDateFormat += (" " + hours + ":" + minutes);

                if(view != null)
                    txtView.setText(mDateFormat);
            }
        }, hours, minutes, true);

        timePickerDialog.show();
        setDialogButtonColor(timePickerDialog);
    }

    /**
     * Must be called after the dialog is shown, because getButton returns null before then.
     */
    private void setDialogButtonColor(AlertDialog dialog){
        if(dialog != null){
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(mActivity.getColor(R.color.alert_dialog_button_color));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mActivity.getColor(R.color.alert_dialog_button_color));
        }
    }
}
