/*
 * Runs the app's settings screen, keeping each switch or row in step with a static flag in
 * SystemConfig and a key in the "qmusic_preferences" SharedPreferences; every toggle updates both
 * and then sets the switch from the flag. Slow work such as folder and cache sizes, avatar
 * downloads, account sign-out and Wi-Fi rule changes runs on plain threads and returns to the UI
 * through runOnUiThread or updateQIDUIHandler. A new download folder passes through
 * mChooseFolderCallback to updateDownloadFolderPathLayout and checkDownloadFolderSelectedSize,
 * which may move incomplete downloads and re-check free space. Account sign-in, account detail,
 * region and folder-permission screens return through onActivityResult by request code.
 */
package com.zendavel.qmusic.setting;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.zendavel.helpdesk.QHL_CustomerPortal;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.AlertDialogProcess;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.FailedReason;
import com.zendavel.qmusic.common.HeadsetControlManager;
import com.zendavel.qmusic.common.ItemProcessListenerInterface;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.downloadfoldermanager.DownloadFolderPermissionListener;
import com.zendavel.qmusic.mediacenter.cachefile.CacheParse;
import com.zendavel.qmusic.transferstatus.DownloadManager;
import com.zendavel.qmusic.transferstatus.DownloadService;
import com.zendavel.qmusic.transferstatus.DownloadStatusManager;
import com.zendavel.qmusic.transferstatus.TransferStatusUtil;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.qnapcomm.base.ui.activity.debuglog.QBU_DevelopFragment;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.activity.qid.QBU_QidDetailFragment;
import com.qnapcomm.base.ui.activity.startupwizard.region.QBU_RegionSettingActivity;
import com.qnapcomm.base.ui.widget.dialog.QBU_MessageDialog;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.qnapcomm.base.wrapper.qid.QBW_QidDetailActivity;
import com.qnapcomm.base.wrapper.qid.QBW_QidLogin;
import com.qnapcomm.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.qnapcomm.base.wrapper.utility.QBW_NetworkUtil;
import com.qnapcomm.cerificate.CertificateHelper;
import com.qnapcomm.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.qnapcomm.common.library.database.QCL_QidInfoDatabaseManager;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.login.QCL_CloudInfo;
import com.qnapcomm.common.library.login.QCL_CloudUtil;
import com.qnapcomm.common.library.sdcard.QCL_File;
import com.qnapcomm.common.library.sdcard.QCL_SAFFunc;
import com.qnapcomm.common.library.sdcard.QCL_StorageHelper;
import com.qnapcomm.common.library.startupwizard.QCL_RegionUtil;
import com.qnapcomm.common.library.util.QCL_AndroidDevice;
import com.qnapcomm.common.library.util.QCL_AndroidVersion;
import com.qnapcomm.common.library.util.QCL_FileSizeConvert;
import com.qnapcomm.common.library.util.QCL_HelperUtil;
import com.qnapcomm.common.library.util.QCL_NetworkCheck;
import com.qnapcomm.common.library.util.QCL_NotificationHelper;
import com.qnapcomm.debugtools.DebugLog;
import com.qnapcomm.debugtools.DebugToast;
import com.qnapcomm.debugtools.LogReporter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class SettingsFragment extends QBU_BaseFragment {
    private static final int DIALOG_CLEAR_CACHES_SUCCESS = 1;

    /**
     * Set in onCreate before super.onCreate, and used by every listener and worker thread below,
     * so these assume the fragment is still attached when they run.
     */
    private Activity mActivity;
    private View mRootView;
    
    /**
     * Filled by the worker in showDownloadFolderSize: first the "preparing" text, then "<limit
     * label>/<used> <size>".
     */
    private TextView mLocalFolderSize;
    /**
     * Filled by startGetCacheSizeThread, which runs again after the cache is cleared.
     */
    private TextView mCacheSize;

	/**
	 * Each switch mirrors a SystemConfig flag. Its listener flips the flag, commits the matching
	 * preference and then sets the checked state from the flag, so the flag is the value that
	 * counts and the switch only shows it.
	 */
	private SwitchCompat mWifiOnlySwitch;

	private SwitchCompat mAutoDownloadSwitch;

	private SwitchCompat mAutoLoginSwitch;

	private SwitchCompat mHeadsetControlsSwitch;

	private SwitchCompat mRttSwitch;

	private SwitchCompat mPinTheLeftPanelSwitch;

	/**
	 * Gets no listener of its own; updateNotificationSetting sets it from whether the transfer
	 * summary notification channel is enabled, and its row opens the system notification settings.
	 */
	private SwitchCompat mDisplayTransferNotificationBarSwitch;


	private SwitchCompat mMusicShakerSwitch;
		
	private SwitchCompat mSleepModeSwitch;

    /**
     * Extra in the activity result set by pinTheLeftPanelEvent; it carries the new pinned state to
     * whoever started the settings activity.
     */
    public static final String KEY_PIN_LEFT_PANEL = "key_pin_left_panel";

    /**
     * Extra on the host activity's intent that names the folder the user must pick again in the
     * document-tree picker (request 100). Both sides go through StringUtil.formatDir before they
     * are compared.
     */
    public static final String KEY_PERMISSION_CHECK_FOLDER = "permission_check_folder";
    /**
     * Request codes for startActivityForResult, sorted out in onActivityResult, which also handles
     * the literal codes 100 and 102 for folder-permission results.
     */
    public final static int REQUEST_CODE_QID_LOGIN = 1;
    public final static int REQUEST_CODE_REGION_SETTING = 2;
    public final static int REQUEST_CODE_QID_LOGOUT = 3;

    private AlertDialog mQidSignoutDialog = null;

    /**
     * Holds one row and one divider per stored account, then the sign-in row; updateQidAccountUI
     * rebuilds it.
     */
    private LinearLayout manageQIDUI = null;
    /**
     * Inflated once; it is removed and added again at the end on each rebuild so it always stays
     * below the account rows.
     */
    private View signinQID = null;
    /**
     * The views added for each account, in cursor order, kept so the next rebuild can remove
     * exactly those before adding new ones.
     */
    private ArrayList<QID_AccountViewInfo> mQIDAccountListMap = new ArrayList<QID_AccountViewInfo>();
    private String mCurrentDownloadFolderPath = "";
    /**
     * Path recorded by the last updateDownloadFolderPathLayout. It stays empty until the first
     * call, so the first call never moves incomplete tasks.
     */
    private String mPrevoiusDownloadFolderPath = "";
    /**
     * Taken from DownloadManager in init and checked for null before the Wi-Fi rule thread uses
     * it.
     */
    private DownloadService mService = null;
    private ProgressDialog mProcessDialog = null;
    /**
     * Kept so startCheckDownloadFolderAvailableSizeThread can drop a request while an earlier
     * check is still alive.
     */
    private Thread mCheckFolderSizeThread = null;
    private Thread mSignoutQidThread = null;
    private int mOverwritePolicyUpdateMode = 1;
    private DownloadManager mDownloadManager = null;
    private AudioPlayerManager mPlayerManager = null;

	private SharedPreferences mPreferences;
	private VlinkController1_1 mVlinkController  = null;
	private QBW_ServerController mServerController = null;
	private QCL_Server mSelServer;

	/**
	 * Set to 0 while an auto-download folder permission is pending and -1 otherwise. The request
	 * 102 result and mQbwChooseFolderCallback read it to decide whether a granted folder turns on
	 * auto download or becomes the download folder, and both reset it to -1.
	 */
	private int mAskDownloadPermissionAction = -1;

    /**
     * Pairs an account id with the row and divider views added to manageQIDUI for it, so a rebuild
     * can remove both.
     */
    public class QID_AccountViewInfo {
    	private String accountId;
    	private View accountView;
	private View dividerView = null;
    	
    	public QID_AccountViewInfo(String _accountId, View _accountView) {
    		this.accountId = _accountId;
    		this.accountView = _accountView;
    	}

	/**
	 * The form updateQidAccountUI uses; the two-argument constructor leaves the divider null.
	 */
	public QID_AccountViewInfo(String _accountId, View _accountView,View _dividerView){
		this.accountId=_accountId;
		this.accountView=_accountView;
		this.dividerView=_dividerView;
	}
    	
    	public String getAccountId() {
    		return this.accountId;
    	}
    	
    	public void setAccountId(String accountId) {
    		this.accountId = accountId;
    	}
    	
    	public View getAccountView() {
    		return this.accountView;
    	}
    	
    	public void setAccountView(View accountView) {
    		this.accountView = accountView;
    	}

	public View getDividerView(){return this.dividerView;}
	public void setDividerView(View dividerView){this.dividerView=dividerView;}
    }

    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * created the fragment. The avatar worker in getQidIconThread sends it an empty message, and
     * the message content is ignored; each message rebuilds the account rows.
     */
    public Handler updateQIDUIHandler = new Handler() {

    	@Override
    	public void handleMessage(Message msg) {
    		updateQidAccountUI();
    	}
    };

    /**
     * updateQidAccountUI puts the account id in each row's "more" area as its tag. The detail
     * activity it opens can return OK with ACCOUNT_INFO and KEEP_LOGOUT_DEVICE, which
     * onActivityResult turns into signoutQidAccount.
     */
    private final View.OnClickListener qidDetailClickListener = view -> {
        String qid = "";
        if (view != null) {
            qid = (String) view.getTag();
        }

        Intent intent = new Intent();
        intent.putExtra("ACCOUNT_INFO", qid);
        intent.putExtra("QID_DETAIL_STYLE", QBU_QidDetailFragment.QidDetailStyle.STYLE_2);
        intent.setClass(mActivity, QBW_QidDetailActivity.class);
        startActivityForResult(intent, REQUEST_CODE_QID_LOGOUT);
    };

    // Shows the progress dialog while incomplete download tasks are moved to the new folder
    private final ItemProcessListenerInterface processListener = new ItemProcessListenerInterface() {
        @Override
        public void onProcessingStarted() {
            // Listener callbacks may arrive on a worker thread, so the dialog is only touched on
            // the UI thread; the isShowing check avoids showing it again on a repeated start.
            mActivity.runOnUiThread(() -> {
                if (mProcessDialog != null && !mProcessDialog.isShowing()) {
                    mProcessDialog.show();
                }
            });
        }

        @Override
        public void onProcessingFailed(FailedReason reason) {
            // Failure, completion and cancel all just dismiss the dialog; the failure reason is
            // not shown.
            mActivity.runOnUiThread(() -> {
                if (mProcessDialog != null) {
                    mProcessDialog.dismiss();
                }
            });
        }

        @Override
        public void onProcessingComplete() {
            mActivity.runOnUiThread(() -> {
                if (mProcessDialog != null) {
                    mProcessDialog.dismiss();
                }
            });
        }

        @Override
        public void onProcessingCancelled() {
            mActivity.runOnUiThread(() -> {
                if (mProcessDialog != null) {
                    mProcessDialog.dismiss();
                }
            });
        }
    };

    /**
     * mSelServer stays null when the host intent has no "server" extra. It is passed unchanged to
     * AudioPlayerManager, DownloadManager, the Wi-Fi rule checks and the customer portal, which
     * checks it for null.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        mActivity = getActivity();
		super.onCreate(savedInstanceState);

		Intent intent = mActivity.getIntent();
		if (intent.hasExtra("server")) {
			mSelServer = intent.getParcelableExtra("server");
		}

		if(mVlinkController==null) {
			mVlinkController = new VlinkController1_1(mActivity);
		}


		// The server controller is needed by signoutQidAccount and clearCloudDeviceBelongType to
		// query, delete or update servers tied to an account.
		mServerController = new QBW_ServerController(mActivity);
    }
    
	/**
	 * Re-reads state that may have changed while the screen was hidden: the download path, the
	 * cache size, the notification channel state and whether the developer section shows. Any
	 * Exception or Error is logged and swallowed, so one failing step skips the later steps but
	 * does not crash the screen.
	 */
	@Override
    public void onResume() {
    	super.onResume();
    	try {
            // Also moves incomplete download tasks when the path changed since the last call, for
            // example after a folder was chosen in another screen.
            updateDownloadFolderPathLayout();
    		startGetCacheSizeThread();
			updateNotificationSetting();
			LinearLayout mDevelopLayout  = (LinearLayout) mRootView.findViewById(R.id.DevelopLayout);
			mDevelopLayout.setVisibility(LogReporter.isShowLogReportUI(getContext())?View.VISIBLE:View.GONE);
    	} catch (Exception e) {
    		DebugLog.log(e);
    	} catch (Error e) {
    		DebugLog.log(e);
    	}
    }
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the change to CommonResource so any download-folder permission UI it shows can
        // adapt to the new configuration.
        CommonResource.downloadFolderPermissionUiOnConfigChange(mActivity, this, newConfig);
    }

	/**
	 * Wires the inflated layout; the order matters. mPreferences must be set before initStatus,
	 * which reads the sleep time and theme from it. mLocalFolderSize must be found before
	 * showDownloadFolderSize starts its worker. The method always returns true.
	 */
	@Override
	protected boolean init(ViewGroup rootView) {
		mRootView = rootView;

		mPlayerManager =  AudioPlayerManager.initialize(mActivity, mSelServer);

		mPreferences = mActivity.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
		mLocalFolderSize = (TextView) rootView.findViewById(R.id.textView_LocalFolderSize);
		mCacheSize = (TextView) rootView.findViewById(R.id.cache_size);
        showDownloadFolderSize();
        initStatus();
        // mService may be null here; processListener and the Wi-Fi rule thread depend on it.
        mDownloadManager = DownloadManager.initialize(mActivity, mSelServer);
        mService = mDownloadManager.getDownloadService();
        // One indeterminate dialog, cancellable by back but not by an outside touch, shared by
        // every processListener callback.
        mProcessDialog = new ProgressDialog (mActivity);
		mProcessDialog.setMessage(getString(R.string.str_loading));
		mProcessDialog.setIndeterminate(true);
		mProcessDialog.setCancelable(true);
		mProcessDialog.setCanceledOnTouchOutside(false);

		// Rows routed through listItemClickEvent. Ids missing from the layout give null and are
		// skipped.
		int[] item_id = new int[]{ 
				R.id.folder_size, R.id.folder_path, R.id.clear_cache,R.id.displayTheTransferNotificationBar, R.id.wifiOnly,
				R.id.layout_auto_download, R.id.musicShaker, R.id.sleepMode, R.id.sleepSetTime,
				R.id.autoLogin, R.id.headsetControls, R.id.realtimeTranscodeControls, R.id.realtimeTranscodeFormat,
				R.id.playbackPlayer, R.id.localHttpServer, R.id.pinLeftPanel, R.id.layout_region, R.id.layout_theme};

		for(int i=0; i< item_id.length; i++){
			View tmp = rootView.findViewById(item_id[i]);
			if(tmp != null) {
				tmp.setOnClickListener(listItemClickEvent);
				// Hides the Wi-Fi-only, music shaker and headset rows when
				// QCL_BoxServerUtil.isTASDevice() is true, and only the shaker and headset rows
				// when QCL_AndroidDevice.isKoibotDevice() is true.
				if((QCL_BoxServerUtil.isTASDevice() 
						&& (tmp.getId() == R.id.wifiOnly || tmp.getId() == R.id.musicShaker
							|| tmp.getId() == R.id.headsetControls))
					|| (QCL_AndroidDevice.isKoibotDevice()
							&& (tmp.getId() == R.id.musicShaker || tmp.getId() == R.id.headsetControls))) {
					tmp.setVisibility(View.GONE);
				}
			}
		}

		LinearLayout mDevelopLayout  = (LinearLayout) rootView.findViewById(R.id.DevelopLayout);
		mDevelopLayout.setVisibility(LogReporter.isShowLogReportUI(mActivity)?View.VISIBLE:View.GONE);
		TextView mDevelopTitle = (TextView) rootView.findViewById(R.id.tv_DEVELOPER_SECTION);
		// The developer screen opens only when the host is SettingsActivity. Its customer-portal
		// hook adds firmware and model details when a server was selected and leaves them unset
		// otherwise.
		mDevelopTitle.setOnClickListener(view -> {
			FragmentActivity activity = getActivity();
			if (activity instanceof SettingsActivity) {
				QBU_DevelopFragment.OnCustomerPortal customerPortal = () -> {
					QHL_CustomerPortal customerPortal1 = new QHL_CustomerPortal(3);
					if (null != mSelServer) {
						customerPortal1.setFirmware(mSelServer.getFWversion());
						customerPortal1.setNasModel(mSelServer.getModelName());
						customerPortal1.setNasDisplay(mSelServer.getDisplayModelName());
					}
					customerPortal1.start(activity);
				};

				QBU_DevelopFragment developFragment = new QBU_DevelopFragment();
				developFragment.enableCustomerPortal(customerPortal);
				((SettingsActivity)activity).addFragmentToMainContainer(developFragment, true);
			}
		});

		return true;
	}

	/**
	 * With auto download on, folder permission is checked again at each start. If it is missing,
	 * the switch turns off and mAskDownloadPermissionAction becomes 0, so the answer to any
	 * permission request counts as an auto-download request.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (SystemConfig.AUTO_DOWNLOAD) {
			checkAutoDownloadPermission(false);
		}
	}

	/**
	 * Handles sign-in, account detail, region and the two folder-permission flows. Codes 100 and
	 * 102 come from the picker helpers, not from the constants above.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean isLoginSuccess = false;
		if(requestCode == REQUEST_CODE_QID_LOGIN) {
			
			// The avatars and the account list are refreshed whatever the result, since a
			// cancelled sign-in leaves the list as it was.
			getQidIconThread();
			updateQidAccountUI();
			
			if(resultCode==Activity.RESULT_OK){
				isLoginSuccess = true;
			}
			
			if (isLoginSuccess) {
				DebugToast.show(mActivity, "QID Login Success!", 1);
			} else {
				DebugToast.show(mActivity, "QID Login Failed!", 1);
			}
	
		} else if(requestCode == REQUEST_CODE_QID_LOGOUT){
			if(resultCode==Activity.RESULT_OK && data!=null){
				try {
					String qid = data.getStringExtra("ACCOUNT_INFO");
					// When the extra is absent, the default true keeps the account's servers and
					// only detaches them from the account.
					boolean isKeepDevice = data.getBooleanExtra("KEEP_LOGOUT_DEVICE",true);
					signoutQidAccount(qid, isKeepDevice);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == REQUEST_CODE_REGION_SETTING) {
			updateRegionUI();
		} else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			Uri treeUri = data.getData();
			String selectedDir = StringUtil.formatDir(QCL_SAFFunc.getAbsolutePath(mActivity, treeUri, true));
			DebugLog.log("selectedDir:" + selectedDir);
			String checkFolder = null;
			Intent myIntent = mActivity.getIntent();
			if (null != myIntent && myIntent.hasExtra(KEY_PERMISSION_CHECK_FOLDER)) {
				checkFolder = StringUtil.formatDir(myIntent.getStringExtra(KEY_PERMISSION_CHECK_FOLDER));
			}

			if (null != checkFolder && checkFolder.equals(selectedDir)) {
				// On a match, the tree permission is stored first and then the folder is applied
				// as the download path through mChooseFolderCallback.
				ChooseFolderWithPermission.shouldSetDocumentFolderPermission(mActivity, requestCode, resultCode, data);
				mChooseFolderCallback.onChooseFolderResult(checkFolder);
			} else {
				// On a mismatch, a message dialog explains it and its OK button opens the picker
				// again for the same expected folder, so the user can retry until the paths match.
				final String finalCheckFolder = checkFolder;
				QBU_DialogManagerV2.showMessageDialog(mActivity, mActivity.getString(R.string.folder_mismatch), mActivity.getString(R.string.please_select_the_same_folder_as_below, selectedDir), R.string.ok, (dialog, which) -> {
					QBU_DialogMgr.getInstance().closeDialog();
					ChooseFolderWithPermission.showChooseDocumentFolderForPermission(mActivity, finalCheckFolder);
				});
	        }
		} else if (requestCode == 102) {
			CommonResource.downloadFolderPermissionActivityResult(getContext(), getActivity(), new DownloadFolderPermissionListener() {
				@Override
				public void afterGetDownloadPermission(String directoryUri) {
					if (mAskDownloadPermissionAction == 0) {
						setAutoDownloadStatus(!TextUtils.isEmpty(directoryUri));
						if (!TextUtils.isEmpty(directoryUri)) {
							CommonResource.checkPushNotifyPermission(mActivity, false, null);
						}
					} else {
						if (directoryUri != null && !directoryUri.isEmpty()) {
							mChooseFolderCallback.onChooseFolderResult(directoryUri);
						}
					}
					mAskDownloadPermissionAction = -1;
				}
			}, requestCode, resultCode, data);
		}
	}

	/**
	 * Copies the SystemConfig flags into the switches and attaches one shared listener to each
	 * switch and its row, so a tap on either toggles the setting once.
	 */
	private void initStatus() {
		mWifiOnlySwitch = (SwitchCompat) mRootView.findViewById(R.id.switch_WifiOnly);
		mWifiOnlySwitch.setOnClickListener(wifiOnlyEvent);
        mWifiOnlySwitch.setChecked(SystemConfig.WIFI_ONLY);

		mAutoDownloadSwitch = (SwitchCompat) mRootView.findViewById(R.id.switch_auto_download);
		mAutoDownloadSwitch.setOnClickListener(autoDownloadEvent);

		mSleepModeSwitch = (SwitchCompat) mRootView.findViewById(R.id.switch_SleepMode);
		mSleepModeSwitch.setOnClickListener(sleepModeEvent);
		mSleepModeSwitch.setChecked(SystemConfig.SLEEP_MODE);

		mMusicShakerSwitch = (SwitchCompat) mRootView.findViewById(R.id.switch_MusicShaker);
		mMusicShakerSwitch.setOnClickListener(musicShakerEvent);
		mMusicShakerSwitch.setChecked(SystemConfig.MUSIC_SHAKER);

		mAutoLoginSwitch = (SwitchCompat) mRootView.findViewById(R.id.switch_AutoLogin);
		mAutoLoginSwitch.setOnClickListener(autoLoginEvent);
		mAutoLoginSwitch.setChecked(SystemConfig.AUTO_LOGIN);

		mHeadsetControlsSwitch = (SwitchCompat) mRootView.findViewById(R.id.switch_HeadsetControls);
		mHeadsetControlsSwitch.setOnClickListener(headsetControlEvent);
		mHeadsetControlsSwitch.setChecked(SystemConfig.HEADSET_CONTROL);

		mRttSwitch = (SwitchCompat) mRootView.findViewById(R.id.switch_RealtimeTranscodeControls);
		mRttSwitch.setOnClickListener(realtimeTranscodeControlEvent);
		mRttSwitch.setChecked(SystemConfig.TURN_ON_RTT);

		updateRegionUI();

		// The stored sleep time is an index, defaulting to 0, into both the sleep_droplist labels
		// and SystemConfig.SET_TIME.
		checkSleepTime(mPreferences.getInt("sleep_time", 0));
        // These three rows are always hidden, so their handlers can only run if something shows
        // the rows again.
        mRootView.findViewById(R.id.realtimeTranscodeFormat).setVisibility(View.GONE);
        mRootView.findViewById(R.id.playbackPlayer).setVisibility(View.GONE);
		mRootView.findViewById(R.id.localHttpServer).setVisibility(View.GONE);

		// The set-time title is drawn in the normal text colour only while sleep mode is on,
		// matching sleepSetTimeEvent, which ignores taps when it is off.
		if(SystemConfig.SLEEP_MODE)
			((TextView)mRootView.findViewById(R.id.textView_SetTimeTitle)).setTextColor(getResources().getColor(R.color.general_text_color));
		else
			((TextView)mRootView.findViewById(R.id.textView_SetTimeTitle)).setTextColor(getResources().getColor(R.color.color_text_secondary_effect));
				
		mPinTheLeftPanelSwitch = (SwitchCompat) mRootView.findViewById(R.id.switch_pinTheLeftPanel);
		mPinTheLeftPanelSwitch.setOnClickListener(pinTheLeftPanelEvent);
		mPinTheLeftPanelSwitch.setChecked(SystemConfig.PIN_THE_LEFT_PANEL);
		
		mDisplayTransferNotificationBarSwitch = (SwitchCompat) mRootView.findViewById(R.id.switch_DisplayTheTransferNotificationBar);
		
		// Manage QID
		manageQIDUI = (LinearLayout) mRootView.findViewById(R.id.manage_qid);
		getQidIconThread();
		updateQidAccountUI();
    	// The stored theme index means 0 = follow system, 1 = light, 2 = dark (see
    	// checkThemeMode). On SDK 26 and below the default is 1, because the follow-system choice
    	// is not offered there.
    	if (Build.VERSION.SDK_INT <= 26) {
			checkThemeMode(mPreferences.getInt("theme_mode", 1));
		} else {
    		checkThemeMode(mPreferences.getInt("theme_mode", 0));
		}
	}
	
	/**
	 * Opens the account database ("qmusic_db", version 4, as the other queries here) and, when it
	 * has rows, gives the open cursor and database to a worker that downloads each avatar still
	 * missing from its cache path. The worker then closes both and signals updateQIDUIHandler.
	 * With no rows or a null cursor, everything is closed on the calling thread.
	 */
	public void getQidIconThread() {
		try {
			QCL_QidInfoDatabaseManager mQidDatabase = new QCL_QidInfoDatabaseManager(getActivity(), "qmusic_db", null, 4);
			//get db cursor
			Cursor cursor = mQidDatabase.query();

			if (null!=cursor) {
				//move DB database to first
				cursor.moveToFirst();
				//get db count
				final int count = cursor.getCount();
				if (count>0) {
					Thread mIconThread = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								if(count>0)
								{
									do {
										// The loop stops early when the activity is finishing or
										// the network is gone; avatars left undone wait for a
										// later call.
										if(getActivity().isFinishing())
											break;
										if(!QCL_NetworkCheck.networkIsAvailable(getActivity()))
											break;
										String qid = cursor.getString(cursor.getColumnIndex("qid"));
										String avatarlink = QCL_CloudUtil.getQIDAvatarLink(getActivity(), qid);
										QCL_File cacheFile = QCL_CloudUtil.getQIDIconPath(getActivity(), qid);
										// Only missing files are fetched, so a cached avatar is
										// reused and never refreshed here.
										if(null!=cacheFile && false==cacheFile.exists())
											QCL_HelperUtil.getFileFromServer(mActivity, cacheFile, avatarlink, false);
		
		
										//move to next
										cursor.moveToNext();
									} while (!cursor.isAfterLast());
									
								}
								//close cursor
								cursor.close();
		
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								cursor.close();
								mQidDatabase.close();
							}
							// Sent after failures too, so the rows are rebuilt with whatever icons
							// exist.
							updateQIDUIHandler.sendEmptyMessage(0);
						}
					});
					mIconThread.start();
					return;
				}
				cursor.close();
			}
			mQidDatabase.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the account section from the database: it removes the old account rows, adds a row
	 * and a divider for each stored account, then puts the sign-in row last. Any exception is
	 * printed and leaves the section as far as it got.
	 */
	private void updateQidAccountUI() {
		if (manageQIDUI!=null) {
			try {
				if(null==signinQID){
					signinQID = View.inflate(mActivity, R.layout.qbu_custom_setting_signin_qid_item, null);
				}
				if(null!=manageQIDUI){
					// The sign-in row is taken out first so that adding it again at the end keeps
					// it below the account rows.
					manageQIDUI.removeView(signinQID);
				}
				
				if (mQIDAccountListMap == null) {
					mQIDAccountListMap = new ArrayList<QID_AccountViewInfo>();
				}
				
				QCL_QidInfoDatabaseManager mQidDatabase = new QCL_QidInfoDatabaseManager(getActivity(), "qmusic_db", null, 4);
		    	//get db cursor
		    	Cursor cursor = mQidDatabase.query();
		    	if (null!=cursor) {
			    	//move DB database to first
			    	cursor.moveToFirst();
			    	//get db count
			    	int count = cursor.getCount();
			    	
			    	// Removes the views from the previous rebuild before the list is cleared and
			    	// filled again, so rows are not duplicated.
			    	if (mQIDAccountListMap!=null && mQIDAccountListMap.size()>0) {
			    		for (int i = 0; i < mQIDAccountListMap.size() ; i++) {
                            View accountView = mQIDAccountListMap.get(i).getAccountView();
                            View dividerView = mQIDAccountListMap.get(i).getDividerView();
			    			if (accountView != null) {
			    				if(null!=manageQIDUI) {
			    					manageQIDUI.removeView(accountView);
                                    manageQIDUI.removeView(dividerView);
			    				}
							}
						}
			    		mQIDAccountListMap.clear();
					}
			    	
			    	if(count>0)
			    	{
			    		do {
			    			String qid = cursor.getString(cursor.getColumnIndex("qid"));
							View view = View.inflate(mActivity, R.layout.qbu_custom_setting_qid_account_item, null);
							ImageView dividerView = new ImageView(mActivity);
							dividerView.setImageDrawable(getResources().getDrawable(R.drawable.settings_divider_line));
							QID_AccountViewInfo mQidAccountViewInfo = new QID_AccountViewInfo(qid, view,dividerView);
							mQIDAccountListMap.add(mQidAccountViewInfo);
				    		TextView qid_account_info = (TextView) view.findViewById(R.id.qid_account_info);
						
				    		String nickname = QCL_CloudUtil.getNickInfo(getActivity(), qid);
				    		// Falls back to the raw account id when no nickname is stored; the
				    		// first character of the result becomes the letter avatar.
				    		if (nickname == null || nickname.isEmpty()) {
								nickname = qid;
							}
						
				    		if (qid_account_info!=null) {
								qid_account_info.setText(nickname);
								qid_account_info.setTextAppearance(mActivity, R.style.general_text_appearance_primary_medium);
							}
						
				    		StringBuffer sb = new StringBuffer(nickname);
                            TextView short_nickname = (TextView) view.findViewById(R.id.short_nickname);
                            if (short_nickname!=null) {
                                short_nickname.setText(String.valueOf(sb.charAt(0)));
                            }
						
				    		ImageView accout_img = (ImageView) view.findViewById(R.id.accout_img);
                            ImageView accout_img_transparent = (ImageView) view.findViewById(R.id.accout_img_transparent);
				    		if (accout_img!=null) {
                                File cacheFile = QCL_CloudUtil.getQIDIconPath(getActivity(), qid);
                                // With a cached icon, the bitmap replaces the letter avatar, and
                                // an overlay tinted with the background colour is shown on top;
                                // without one, the overlay is hidden and the letter stays.
                                if (cacheFile != null && cacheFile.exists()) {
                                    Bitmap qidIcon = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                                    accout_img.setImageBitmap(qidIcon);
                                    if (short_nickname!=null)
									    short_nickname.setVisibility(View.GONE);
                                    if (accout_img_transparent!=null) {
                                        accout_img_transparent.setVisibility(View.VISIBLE);
                                        accout_img_transparent.setColorFilter(getResources().getColor(R.color.general_background_color));
                                    }
                                } else {
                                    if (accout_img_transparent!=null)
                                        accout_img_transparent.setVisibility(View.GONE);
                                }
							}
				    		
				    		LinearLayout qid_account_area = (LinearLayout) view.findViewById(R.id.qid_account_area);
				    		if (qid_account_area!=null) {
								// Side padding is the preference_item_padding_side dimension
								// passed through convertDpToPixel; the top and bottom padding are
								// kept.
								qid_account_area.setPadding((int)CommonResource.convertDpToPixel(getResources().getDimension(R.dimen.preference_item_padding_side), mActivity), qid_account_area.getPaddingTop(), (int)CommonResource.convertDpToPixel(getResources().getDimension(R.dimen.preference_item_padding_side), mActivity), qid_account_area.getPaddingBottom() );
							}
				    		
				    		RelativeLayout qid_more_layout = (RelativeLayout) view.findViewById(R.id.qid_more_layout);
				    		if (qid_more_layout!=null) {
								// The tag is read back by qidDetailClickListener to know which
								// account to open.
								qid_more_layout.setTag(qid);
								qid_more_layout.setVisibility(View.VISIBLE);
								qid_more_layout.setOnClickListener(qidDetailClickListener);
							}
				    		
				    		ImageView qid_more_img = (ImageView) view.findViewById(R.id.qid_more_img);
				    		if (qid_more_img!=null) {
				    			qid_more_img.setImageResource(R.drawable.ic_icon_more);
							}
				    		
				    		manageQIDUI.addView(view);
                            manageQIDUI.addView(dividerView);
                            //move to next
							cursor.moveToNext();
						} while (!cursor.isAfterLast());
			    	}
			    	//close cursor
			    	cursor.close();
		    	}
		    	mQidDatabase.close();
		    	
		    	if (manageQIDUI!=null) {
					// Tapping the sign-in row starts the sign-in activity with
					// REQUEST_CODE_QID_LOGIN.
					signinQID.setOnClickListener(qidSigninEvent);
					signinQID.setBackground(null);
					
					RelativeLayout img_lly = (RelativeLayout) signinQID.findViewById(R.id.img_lly);
					if (img_lly!=null) {
						img_lly.setVisibility(View.GONE);
					}
					
					TextView qid_signin = (TextView) signinQID.findViewById(R.id.qid_signin);
					if (qid_signin!=null) {
						qid_signin.setGravity(Gravity.CENTER);
						qid_signin.setTextAppearance(mActivity, R.style.general_text_appearance_primary_medium);
						qid_signin.setTextColor(getResources().getColor(R.color.advanced_search_clear_text_color));
					}
					
					manageQIDUI.addView(signinQID);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Works out the folder size on a new thread each call. It falls back to the default download
	 * path while SystemConfig.DOWNLOAD_FOLDER_PATH is empty, shows the "preparing" text, then the
	 * limit label, "/", the "used" word and the converted size. Failures are only logged, so the
	 * text can stay on "preparing".
	 */
	private void showDownloadFolderSize()
	{
		Thread newWorkerThread = new Thread ( () -> {
			if (SystemConfig.DOWNLOAD_FOLDER_PATH.equals("")) {
				mCurrentDownloadFolderPath = CommonResource.getDefaultDownloadPath(mActivity);
			} else {
				mCurrentDownloadFolderPath = CommonResource.getDownloadPath(mActivity);
			}
			try {
				mActivity.runOnUiThread(() -> mLocalFolderSize.setText(mActivity.getString(R.string.preparing)));

				QCL_File folder = new QCL_File(mActivity.getApplicationContext(), mCurrentDownloadFolderPath);
				long folderSize = QCL_FileSizeConvert.getFileListSize(folder);
				String targetFolderSize = QCL_FileSizeConvert.convertToStringRepresentation(mActivity, folderSize);
				String showStringInfo = CommonResource.getDownloadFolderLimitedValueString(mActivity) + "/" + mActivity.getString(R.string.used) + " " + targetFolderSize;
				mActivity.runOnUiThread(() -> mLocalFolderSize.setText(showStringInfo));
			} catch (Exception e) {
				DebugLog.log(e);
			}
		});
		newWorkerThread.start();
	}
	
	/**
	 * Shows the current download path and, when it differs from the path seen last time, moves
	 * every incomplete task to it, showing processListener's dialog. It then stores the path in
	 * SystemConfig, shows a debug toast with read and write access, refreshes the size, and
	 * re-applies the current size limit, which starts the free-space check.
	 */
	private void updateDownloadFolderPathLayout()
	{
		String folderPath = CommonResource.getDownloadPath(mActivity);
		TextView folderPathTextView = (TextView)mRootView.findViewById(R.id.textView_DownloadFolderPath);
		folderPathTextView.setText(folderPath);
		
		if (mPrevoiusDownloadFolderPath!=null && !mPrevoiusDownloadFolderPath.equals("") && !folderPath.equals(mPrevoiusDownloadFolderPath)) {
			//start change all incompleted task download path
			AlertDialogProcess.changeAllIncompletedTaskDownloadPath(mActivity, folderPath, null, mService, processListener, true);
		}
		mPrevoiusDownloadFolderPath = folderPath;
		SystemConfig.DOWNLOAD_FOLDER_PATH = folderPath;
		
		if (null!=folderPath && !folderPath.equals("")) {
			QCL_File testFolder = new QCL_File(mActivity.getApplicationContext(), folderPath);
			boolean canRead = testFolder.canRead();
			boolean canWrite = QCL_StorageHelper.canWrite(mActivity, testFolder.getPath());


			DebugToast.show(mActivity, "Read: " + canRead + " Write: " + canWrite ,Toast.LENGTH_LONG);
		}
		
		showDownloadFolderSize();

		checkDownloadFolderSelectedSize(CommonResource.getDownloadFolderLimitedValue(mActivity));
	}
	
	private void showResetToDefaultDownloadFolderPathDialog()
	{
		new AlertDialog.Builder(mActivity)
        .setCancelable(false)
        .setTitle(R.string.qbu_download_folder)
        .setMessage(mActivity.getString(R.string.are_you_sure_to_remove_this_setting))
        .setPositiveButton(mActivity.getString(R.string.str_ok), (dialog, which) -> {
            //reset to the default download folder path
        	CommonResource.setAsDownloadPath(mActivity, CommonResource.getDefaultDownloadPath(mActivity));
            updateDownloadFolderPathLayout();

			checkDownloadFolderSelectedSize(CommonResource.getDownloadFolderLimitedValue(mActivity));
            
        })
        .setNegativeButton(mActivity.getString(R.string.cancel), (dialog, which) -> { })
        .create()
        .show();
	}

	/**
	 * Starts one background free-space check. A call while the previous thread is alive is
	 * dropped. A result of 1 from checkDownloadFolderAvailableSize shows the out-of-space dialog,
	 * whose confirm handler gets previousSelection. The size text is refreshed in every case.
	 */
	private void startCheckDownloadFolderAvailableSizeThread(int previousSelection)
    {
    	if(mCheckFolderSizeThread!=null && mCheckFolderSizeThread.isAlive())
    		return;
    	mCheckFolderSizeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(CommonResource.checkDownloadFolderAvailableSize(mActivity, 0L)==1)
				{
					//show out of space dialog
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_out_of_space,R.string.confirm, new OutOfSpaceClickPositiveButtonListener(previousSelection));
						}
					});
				}
				showDownloadFolderSize();
			}
		});
    	mCheckFolderSizeThread.start();
    }

	/**
	 * Confirm handler for the out-of-space dialog. It keeps previousSelection if that limit still
	 * fits; otherwise it takes the first larger index that fits, or the last index if none does.
	 * For example, with 5 limit values, previousSelection 1 failing, index 2 failing and index 3
	 * fitting, the limit becomes 3; if 2 to 4 all fail, it becomes 4.
	 */
	class OutOfSpaceClickPositiveButtonListener implements QBU_MessageDialog.onClickPositiveButtonListener
    {
        int previousSelection = -1;
        public OutOfSpaceClickPositiveButtonListener(int value)
        {
            previousSelection = value;
        }

        @Override
        public void onClick(DialogInterface dialog, int idx)
        {
            boolean hasAvailableSize = CommonResource.checkDownloadFolderAvailableSizeFromIndex(mActivity, 0L,  previousSelection);

            if(!hasAvailableSize)
            {
                int setIndex = getResources().getStringArray(R.array.limit_value).length-1;
                for(int i=previousSelection+1; i< getResources().getStringArray(R.array.limit_value).length; i++)
                {
                    if(!CommonResource.checkDownloadFolderAvailableSizeFromIndex(mActivity, 0L,  i))
                        continue;
                    setIndex = i;
                    break;
                }
                CommonResource.setDownloadFolderLimitedValue(mActivity, setIndex);
            }
            else
            {
            	CommonResource.setDownloadFolderLimitedValue(mActivity, previousSelection);
            }
            showDownloadFolderSize();

        }
    }

	/**
	 * Remembers the selection in force before writing the new one, so the out-of-space handler can
	 * go back to it. The value must be a valid index: for example, 2 stores limit index 2 and sets
	 * FOLDER_LIMIT_SIZE to LIMIT_FOLDER_SIZE[2].
	 */
	private void checkDownloadFolderSelectedSize(int value)
	{
		int currentSelection = CommonResource.getDownloadFolderLimitedValue(mActivity);
		CommonResource.setDownloadFolderLimitedValue(mActivity, value);
		SystemConfig.FOLDER_LIMIT_SIZE = SystemConfig.LIMIT_FOLDER_SIZE[value];
		startCheckDownloadFolderAvailableSizeThread(currentSelection);
	}
    
    // Auto download is turned on only when the download folder permission is granted
	private void checkAutoDownloadPermission(boolean showNotifyPermission) {
		// When the permission is missing, only the switch is turned off. The later answer, through
		// request 102 or mQbwChooseFolderCallback, decides SystemConfig.AUTO_DOWNLOAD.
		if (CommonResource.hasDownloadFolderPermission(this, mActivity, mQbwChooseFolderCallback)) {
			setAutoDownloadStatus(true);
			if (showNotifyPermission) {
				CommonResource.checkPushNotifyPermission(mActivity, false, null);
			}
		} else {
			mAutoDownloadSwitch.setChecked(false);
			mAskDownloadPermissionAction = 0;
		}
	}

	/**
	 * commit writes synchronously, so the flag, the "auto_download" preference and the switch
	 * agree when this returns.
	 */
	private void setAutoDownloadStatus(boolean status) {
		SystemConfig.AUTO_DOWNLOAD = status;
		mPreferences.edit().putBoolean("auto_download", status).commit();
		mAutoDownloadSwitch.setChecked(status);
	}

	private final QBW_ChooseFolderWithPermission.IChooseFolderCallback mQbwChooseFolderCallback = new QBW_ChooseFolderWithPermission.IChooseFolderCallback() {
		@Override
		public void onChooseFolderResult(String folderPath, View.OnClickListener listener) {
			// An empty or null folder while an auto-download request is pending means permission
			// was refused, so auto download is stored as off. Whatever the result, the pending
			// marker is cleared.
			if ((null==folderPath || folderPath.isEmpty()) && mAskDownloadPermissionAction == 0) {
				SystemConfig.AUTO_DOWNLOAD = false;
				mPreferences.edit().putBoolean("auto_download", SystemConfig.AUTO_DOWNLOAD).commit();
				mAutoDownloadSwitch.setChecked(SystemConfig.AUTO_DOWNLOAD);
			}
			mAskDownloadPermissionAction = -1;
		}
	};

	/**
	 * Returns the access and refresh tokens stored for the account, or null when the cursor is
	 * null or has no row; signoutQidAccount uses it only to test whether the account is stored.
	 */
	public ContentValues queryQidInfoFromDB(String TargetQID){
		ContentValues mInfo = new ContentValues();
		QCL_QidInfoDatabaseManager mQidDatabase = new QCL_QidInfoDatabaseManager(getActivity(), "qmusic_db", null, 4);
    	//get db cursor
    	Cursor cursor = mQidDatabase.query(TargetQID);
    	
    	if(cursor != null){
    		if(!cursor.moveToFirst()){
    			cursor.close();
    			cursor = null;
    		}
    		else{
    			String access_token = cursor.getString(cursor.getColumnIndex("access_token"));
    			String refresh_token = cursor.getString(cursor.getColumnIndex("refresh_token"));
    			mInfo.put("access_token", access_token);
    			mInfo.put("refresh_token", refresh_token);
    			cursor.close();
    			mQidDatabase.close();
        		return mInfo;
    		}
    	}
    	mQidDatabase.close();
    	return null;
	}
	
	/**
	 * Does nothing for an empty id and only shows a toast when offline. Otherwise a worker thread
	 * shows a progress dialog and deals with the account's servers: it deletes them, or keeps them
	 * and only detaches them, as isKeepDevice says. It signs out only if the account is still
	 * stored, deletes the cloud device list, and then rebuilds the rows and closes the dialog on
	 * the UI thread.
	 */
	private void signoutQidAccount(final String qid, final boolean isKeepDevice){

    	if (qid==null || qid.equals("")) {
			return;
		}
    	if (!QCL_NetworkCheck.networkIsAvailable(mActivity)) {
			CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_noNetwork), Toast.LENGTH_LONG);
			return;
		}
    	
    	mSignoutQidThread = new Thread(){
    		@Override
    		public void run() {
    			super.run();
    			ArrayList<String> deleteList = null;
				QBU_DialogManagerV2.showColorfulProgressDialog(mActivity,null);
				if(mVlinkController==null) {
					mVlinkController = new VlinkController1_1(mActivity);
				}
    			// The unique ids are read before the servers are deleted, because the deletion
    			// removes the rows that query reads.
    			if(!isKeepDevice) {
    				deleteList = mServerController.queryServerUniqueIdByQid(qid);
    				mServerController.deleteServerByQid(qid);
    			} else
    				clearCloudDeviceBelongType(qid);

				if(queryQidInfoFromDB(qid)!=null) {
					QCL_CloudInfo mInfo = new QCL_CloudInfo("", qid, "");
					mVlinkController.signOutQid(mInfo, true);
				}
    			
    			QCL_CloudUtil.deleteCloudDeviceListFromDB(getActivity(), qid);
    			
    			// For each deleted server, a separate thread removes its transfer tasks, when it
    			// has any and a download service exists, and removes its stored certificate; the
    			// UI update does not wait for it.
    			if(deleteList!=null && !deleteList.isEmpty()) {
    				final ArrayList<String> finalDeleteList = deleteList;
					new Thread(() -> {
						for(int i = 0; i < finalDeleteList.size(); i++) {
							QCL_Server tmpServer = new QCL_Server();
							tmpServer.setUniqueID(finalDeleteList.get(i));
							if (TransferStatusUtil.hasTransferTasks(tmpServer)) {
								DownloadManager mManager  = DownloadManager.getInstance();
								DownloadService mService = mManager.getDownloadService();
								if(mService != null) {
									mService.removeAllServerTasks(tmpServer);
								}
							}
							// remove device certificate
							CertificateHelper.removeCertification(tmpServer.getUniqueID(), mActivity);
						}
					}).start();
				}
    			
    			//update UI
                mActivity.runOnUiThread(() -> {
                    updateQidAccountUI();
                    QBU_DialogMgr.getInstance().closeDialog();
                });
			}
		};
		mSignoutQidThread.start();
	}
    
	private void closeQidSignoutDialog() {
		if (mQidSignoutDialog!=null && mQidSignoutDialog.isShowing()) {
			mQidSignoutDialog.dismiss();
			mQidSignoutDialog = null;
		}
	}
	
	/**
	 * Keeps each server of the account but clears its account information and saves it again under
	 * the same unique id.
	 */
	private void clearCloudDeviceBelongType(String qid)
	{
		ArrayList<QCL_Server> arrayCloudDevice = mServerController.getServerList(qid);
		for(int i = 0; i < arrayCloudDevice.size(); i++) {
			arrayCloudDevice.get(i).resetQIDInfo();
			mServerController.updateServer(arrayCloudDevice.get(i).getUniqueID(), arrayCloudDevice.get(i));
		}
	}

	private void updateRegionUI() {
		try {
			TextView mRegionDescription = (TextView) mRootView.findViewById(R.id.textView_region_description);
			if (mRegionDescription!=null) {
				// Shows China or Global as QCL_RegionUtil reports; this runs at start-up and again
				// after the region screen returns.
				mRegionDescription.setText(QCL_RegionUtil.isInChina(getActivity())?R.string.qbu_region_china : R.string.qbu_region_global);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the folder picker at the current download path, with the default path as its pattern;
	 * the chosen folder arrives in mChooseFolderCallback.
	 */
	private void changeFolderPath() {
		String patternPath = CommonResource.getDefaultDownloadPath(mActivity);
		String currentPath = CommonResource.getDownloadPath(mActivity);
		ChooseFolderWithPermission.gotoChooseFolderSyncDirectory(mActivity, this, currentPath, patternPath, mChooseFolderCallback);
	}

	private final ChooseFolderWithPermission.IChooseFolderCallback mChooseFolderCallback = new ChooseFolderWithPermission.IChooseFolderCallback() {
		@Override
		public void onChooseFolderResult(String folderPath) {
			// Makes sure the path ends with a slash; for example "/storage/Music" becomes
			// "/storage/Music/", so it compares equal to paths stored in that form.
			if ('/' != folderPath.charAt(folderPath.length() -1))
				folderPath = folderPath + "/";

			CommonResource.setAsDownloadPath(mActivity, folderPath);
			updateDownloadFolderPathLayout();
			checkDownloadFolderSelectedSize(CommonResource.getDownloadFolderLimitedValue(mActivity));
			// Tells download status listeners that every status may have changed, since tasks can
			// now point at a new folder.
			DownloadStatusManager.getInstance().onAllDownloadStatusUpdated();
		}
	};

	/**
	 * Computes the cache size off the UI thread and shows the "preparing" text until it is known.
	 */
	private void startGetCacheSizeThread() {
		Thread mFolderSizeThread = new Thread(() -> {
			mActivity.runOnUiThread(() -> mCacheSize.setText(mActivity.getString(R.string.preparing)));
			long cacheSize = CacheParse.getCacheSize(mActivity);
			String folderSize = mActivity.getString(R.string.used) + " " + QCL_FileSizeConvert.convertToStringRepresentation(mActivity, cacheSize);
			mActivity.runOnUiThread(() -> mCacheSize.setText(folderSize));
		});
		mFolderSizeThread.start();
	}

	private void showCacheClearDialog() {
		// A theme id of 0 lets AlertDialog.Builder use the default dialog theme when rounded
		// corners are not supported.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog : 0);
		dialogBuilder.setMessage(mActivity.getString(R.string.str_clear_caches_success))
		.setCancelable(false)
		.setPositiveButton(R.string.str_confirm, (dialog, which) -> { });
		dialogBuilder.create().show();
	}
	
	/**
	 * Writes the preference only when the index changes, then updates the label and
	 * SystemConfig.SLEEP_TIME. There is no bounds check: for example, index 2 shows
	 * sleep_droplist[2] and sets SLEEP_TIME to SET_TIME[2], so both arrays must cover every index.
	 */
	private void checkSleepTime(int newTime) {
		int prevTime = mPreferences.getInt("sleep_time", 0);
		if(prevTime != newTime)
			mPreferences.edit().putInt("sleep_time", newTime).commit();
		TextView setTimeTextView = (TextView)mRootView.findViewById(R.id.textView_SetTime);
			
		if(setTimeTextView != null) {
			String[] dropList = mActivity.getResources().getStringArray(R.array.sleep_droplist);
			setTimeTextView.setText(dropList[newTime]);
		}
		SystemConfig.SLEEP_TIME = SystemConfig.SET_TIME[newTime];
	}

	private void checkRealtimeTranscodeFormat(int newFormat) {
		int prevFormat = mPreferences.getInt("realtime_transcode_format", 0);
		if(prevFormat != newFormat)
			mPreferences.edit().putInt("realtime_transcode_format", newFormat).commit();

		TextView realtimeTranscodeFormatTextView = (TextView)mRootView.findViewById(R.id.textView_realtimeTranscodeFormat);

		if(realtimeTranscodeFormatTextView != null) {
			String[] dropList = mActivity.getResources().getStringArray(R.array.transcode_format_droplist);
			// An index past the label list leaves the old label, but SystemConfig still stores the
			// index as given.
			if(newFormat < dropList.length)
				realtimeTranscodeFormatTextView.setText(dropList[newFormat]);
		}

		SystemConfig.REALTIME_TRANSCODE_FORMAT = newFormat;
	}
	
	private void checkPlaybackPlayer(int newPlayer) {
		int prevPlayer = mPreferences.getInt("playback_player", 0);
		if(prevPlayer != newPlayer)
			mPreferences.edit().putInt("playback_player", newPlayer).commit();

		TextView playbackPlayerTextView = (TextView)mRootView.findViewById(R.id.textView_playbackPlayer);

		if(playbackPlayerTextView != null) {
			String[] dropList = mActivity.getResources().getStringArray(R.array.player_droplist);
			if(newPlayer < dropList.length)
				playbackPlayerTextView.setText(dropList[newPlayer]);
		}

		SystemConfig.PLAYBACK_PLAYER = newPlayer;
	}

	private void updateNotificationSetting() {
		TransferStatusUtil.updateNotification(mActivity, false);
		if (null != mDisplayTransferNotificationBarSwitch) {
			// The channel id is the package name with "transfer_summary_id" appended, turned into
			// a number by cvtStringToId and then back into text, the same key
			// displayTransferNotificationBarEvent checks.
			int channelKey = CommonResource.cvtStringToId(getActivity().getPackageName() + "transfer_summary_id");
			mDisplayTransferNotificationBarSwitch.setChecked(QCL_NotificationHelper.isNotificationChannelEnabled(getActivity(), Integer.toString(channelKey)));
		}
	}


	// Set Theme Mode
	private void checkThemeMode(int newThemeIndex) {
		TextView themeTextView = (TextView)mRootView.findViewById(R.id.textView_theme);

		if(themeTextView != null) {
			String[] dropList = mActivity.getResources().getStringArray(R.array.theme_droplist);
			if(newThemeIndex < dropList.length)
				themeTextView.setText(dropList[newThemeIndex]);
			else {
				DebugLog.log("checkThemeMode() select out of index!!");
				return;
			}
		}

		SystemConfig.THEME_MODE = newThemeIndex;

		int prevTheme = mPreferences.getInt("theme_mode", 0);
		// Must use the same SDK-dependent default as initStatus, otherwise a fresh install would
		// see a change that did not happen.
		if(Build.VERSION.SDK_INT <= 26) {
			prevTheme = mPreferences.getInt("theme_mode", 1);
		}

		if(prevTheme != newThemeIndex) {
			mPreferences.edit().putInt("theme_mode", newThemeIndex).commit();

			switch(newThemeIndex) {
				case 0:
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
					break;
				case 1:
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
					break;
				case 2:
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
					break;
			}
		}
	}
	
	/**
	 * Applies the new Wi-Fi rule on a worker thread that reads the preference just committed by
	 * wifiOnlyEvent. With Wi-Fi-only on, tasks pause when getConnectiveType is not 2 and
	 * needCheckNetwork holds, and otherwise resume; with it off, paused tasks resume whenever the
	 * network is available. The explanation dialog opens at once, without waiting for the thread.
	 */
	private void showDialogWifiOnlyRuleChange() {

		Thread updateThread = new Thread(new Runnable(){

        	@Override
        	public void run() {

				boolean wifiOnly = mPreferences.getBoolean("wifi_only", false);

				if(wifiOnly){
					if(CommonResource.checkNetworkAvailable(mActivity, mSelServer)){
						if(QBW_NetworkUtil.getConnectiveType() != 2 && QBW_NetworkUtil.needCheckNetwork(mSelServer)){
							if(mService != null)
								mService.pauseAllTasks();
						}else{
							if(mService != null)
								mService.startAllIncompletedWifiPausedTasks();
						}
					}
				}else{
					if(CommonResource.checkNetworkAvailable(mActivity, mSelServer)){
						if(mService != null)
							mService.startAllIncompletedWifiPausedTasks();
					}
				}

        	}
        });

        updateThread.start();

		QBU_DialogManagerV2.showMessageDialog(mActivity, "", getResources().getString(R.string.str_wifi_only_rule_change_message));
	}

	/**
	 * Sends a row tap to the same handler as that row's switch, with a null view; the handlers
	 * here do not read the view. Ids not listed are ignored.
	 */
	private final OnClickListener listItemClickEvent = new OnClickListener() {
		@Override
		public void onClick(View view) {
			switch(view.getId()){
				case R.id.folder_size:
					folderSizeEvent.onClick(null);
					break;
				case R.id.folder_path:
					// Choosing a folder needs storage permission first; if it is refused, nothing
					// happens.
					CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
						@Override
						public void checkPermissionStatus(boolean isAllGranted) {
							if(!isAllGranted)
								return;

							changeFolderPath();
						}
					});
					break;
				case R.id.clear_cache:
					clearEvent.onClick(null);
					break;
				case R.id.displayTheTransferNotificationBar:
					displayTransferNotificationBarEvent.onClick(null);
					break;
				case R.id.wifiOnly:
					wifiOnlyEvent.onClick(null);
					break;
				case R.id.layout_auto_download:
					autoDownloadEvent.onClick(null);
					break;
				case R.id.musicShaker:
					musicShakerEvent.onClick(null);
					break;
				case R.id.sleepMode:
					sleepModeEvent.onClick(null);
					break;
				case R.id.sleepSetTime:
					sleepSetTimeEvent.onClick(null);
					break;
				case R.id.autoLogin:
					autoLoginEvent.onClick(null);
					break;
				case R.id.headsetControls:
					headsetControlEvent.onClick(null);
					break;
				case R.id.realtimeTranscodeControls:
					realtimeTranscodeControlEvent.onClick(null);
					break;
				case R.id.realtimeTranscodeFormat:
					transcodeFormatEvent.onClick(null);
					break;
				case R.id.playbackPlayer:
					playbackPlayerEvent.onClick(null);
					break;
				case R.id.localHttpServer:
					localHttpServerOnOffEvent.onClick(null);
					break;
				case R.id.pinLeftPanel:
					pinTheLeftPanelEvent.onClick(null);
					break;				 
				case R.id.layout_region:
					regionByEvent.onClick(null);
					break;
				case R.id.layout_theme:
					themeEvent.onClick(null);
					break;
			}
		}
	};
    
    /**
     * Each dialog label joins limit_droplist[i] and limit_droplist_unit[i], so the unit array must
     * be at least as long. Choosing the current entry only closes the dialog.
     */
    private final OnClickListener folderSizeEvent = view -> {
		int currentSelection = CommonResource.getDownloadFolderLimitedValue(mActivity);
 	    String setAlbumSortTitle = mActivity.getString(R.string.folder_size);
 	    String[] dropList = mActivity.getResources().getStringArray(R.array.limit_droplist);
 	    String[] dropListUnit = mActivity.getResources().getStringArray(R.array.limit_droplist_unit);
 	    String[] showData = new String[dropList.length];
 		for(int i=0; i<showData.length; i++)
 			showData[i] = dropList[i]+dropListUnit[i];

 	    CommonResource.showCustomSingleChoiseDialog(mActivity, setAlbumSortTitle, showData, currentSelection, (dialog, which) -> {
             dialog.dismiss();
             if(currentSelection != which)
             	checkDownloadFolderSelectedSize(which);
         });
 	};
 		
 	/**
 	 * Turning on needs storage permission and then folder permission through
 	 * checkAutoDownloadPermission, which also asks for notification permission once granted;
 	 * refusal stores off. Turning off needs no checks.
 	 */
 	private final OnClickListener autoDownloadEvent = view -> {
		if (!SystemConfig.AUTO_DOWNLOAD) {
                CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                        @Override
                        public void checkPermissionStatus(boolean isAllGranted) {
                                if(isAllGranted) {
                                        checkAutoDownloadPermission(true);
                                        return;
                                }
                                setAutoDownloadStatus(false);
                        }
                });
		} else {
                setAutoDownloadStatus(false);
		}
	};

	private final OnClickListener musicShakerEvent = view -> {
		if (SystemConfig.MUSIC_SHAKER) {
			SystemConfig.MUSIC_SHAKER = false;
			mPreferences.edit().putBoolean("music_shaker", false).commit();
		}
		else{
			SystemConfig.MUSIC_SHAKER = true;
			mPreferences.edit().putBoolean("music_shaker", true).commit();
		}
		mMusicShakerSwitch.setChecked(SystemConfig.MUSIC_SHAKER);
	};
    
    /**
     * Turning off stops the running sleep timer. On Android 12 and later, turning on without
     * exact-alarm permission opens the system request page for this package and returns with sleep
     * mode still off, so the user must tap again once it is granted. Otherwise the timer starts
     * with the stored time.
     */
    private final OnClickListener sleepModeEvent = view -> {
		if (SystemConfig.SLEEP_MODE) {
			SystemConfig.SLEEP_MODE = false;
			mPreferences.edit().putBoolean("sleep_mode", false).commit();
			mPlayerManager.setSleepModeStop();
			((TextView)mRootView.findViewById(R.id.textView_SetTimeTitle)).setTextColor(getResources().getColor(R.color.color_text_secondary_effect));

		} else {
            if (QCL_AndroidVersion.isSnowConeOrLater()) {
                AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                if (!alarmManager.canScheduleExactAlarms()) {
                    try {
                        // The settings action is looked up by reflection and read from its static
                        // field; if it is missing, only a stack trace is printed, and the finally
                        // block logs the missing permission in every case.
                        Field ACTION_REQUEST_SCHEDULE_EXACT_ALARM_Filed = Settings.class.getField("ACTION_REQUEST_SCHEDULE_EXACT_ALARM");
                        if (ACTION_REQUEST_SCHEDULE_EXACT_ALARM_Filed != null) {
                            Uri uri = Uri.parse("package:com.zendavel.qmusic");
                            String filedName = (String) ACTION_REQUEST_SCHEDULE_EXACT_ALARM_Filed.get(null);
                            startActivity(new Intent(filedName, uri));
                        }
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        e.printStackTrace();
                    } finally {
                        DebugLog.log("android.permission.SCHEDULE_EXACT_ALARM not granted");
                    }
                    return;
                }
            }
			SystemConfig.SLEEP_MODE = true;
			mPreferences.edit().putBoolean("sleep_mode", true).commit();
			mPlayerManager.setSleepModeStart();
			((TextView)mRootView.findViewById(R.id.textView_SetTimeTitle)).setTextColor(getResources().getColor(R.color.general_text_color));
		}
		mSleepModeSwitch.setChecked(SystemConfig.SLEEP_MODE);
	};
	
	private final OnClickListener wifiOnlyEvent = view -> {
		if (SystemConfig.WIFI_ONLY) {
			SystemConfig.WIFI_ONLY = false;
			mPreferences.edit().putBoolean("wifi_only", false).commit();
		}
		else{
			SystemConfig.WIFI_ONLY = true;
			mPreferences.edit().putBoolean("wifi_only", true).commit();
		}
		mWifiOnlySwitch.setChecked(SystemConfig.WIFI_ONLY);
		// Called after the commit because the rule thread reads the preference, not the flag.
		showDialogWifiOnlyRuleChange();
	};

    private final OnClickListener autoLoginEvent = view -> {
		if (SystemConfig.AUTO_LOGIN) {
			SystemConfig.AUTO_LOGIN = false;
			mPreferences.edit().putBoolean("auto_login", false).commit();
		}
		else{
			SystemConfig.AUTO_LOGIN = true;
			mPreferences.edit().putBoolean("auto_login", true).commit();
		}
		mAutoLoginSwitch.setChecked(SystemConfig.AUTO_LOGIN);
	};
	
	private final OnClickListener headsetControlEvent = view -> {
        if (SystemConfig.HEADSET_CONTROL) {
            SystemConfig.HEADSET_CONTROL = false;
            mPreferences.edit().putBoolean("headset_control", false).commit();
            // The headset manager is switched on or off at once, as well as the stored flag.
            HeadsetControlManager.getSingletonObject().turnOnOffHeadsetControl(false);
        }
        else{
            SystemConfig.HEADSET_CONTROL = true;
            mPreferences.edit().putBoolean("headset_control", true).commit();
            HeadsetControlManager.getSingletonObject().turnOnOffHeadsetControl(true);
        }
        mHeadsetControlsSwitch.setChecked(SystemConfig.HEADSET_CONTROL);
    };

	private final OnClickListener realtimeTranscodeControlEvent = view -> {
		if (SystemConfig.TURN_ON_RTT) {
			SystemConfig.TURN_ON_RTT = false;
			// The format row's title is dimmed while transcoding is off, matching
			// transcodeFormatEvent, which ignores taps then.
			mPreferences.edit().putBoolean("realtime_transcode", false).commit();
			((TextView)mRootView.findViewById(R.id.textView_realtimeTranscodeFormatTitle)).setTextColor(getResources().getColor(R.color.color_text_secondary_effect));
		}
		else {
			SystemConfig.TURN_ON_RTT = true;
			mPreferences.edit().putBoolean("realtime_transcode", true).commit();
			((TextView)mRootView.findViewById(R.id.textView_realtimeTranscodeFormatTitle)).setTextColor(getResources().getColor(R.color.text_color_primary));
		}
		mRttSwitch.setChecked(SystemConfig.TURN_ON_RTT);
	};
	
	private final OnClickListener localHttpServerOnOffEvent = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			
			if(SystemConfig.LOCAL_HTTP_SERVER_ON) {
				SystemConfig.LOCAL_HTTP_SERVER_ON = false;
				mPreferences.edit().putBoolean("local_http_server", false).commit();
			}
			else {
				SystemConfig.LOCAL_HTTP_SERVER_ON = true;
				mPreferences.edit().putBoolean("local_http_server", true).commit();
			}
	
			// The switch is looked up on each tap because no field holds it.
			SwitchCompat mLocalHttpServerSwitch = (SwitchCompat) mRootView.findViewById(R.id.switch_LocalHttpServer);
			mLocalHttpServerSwitch.setChecked(SystemConfig.LOCAL_HTTP_SERVER_ON);

		}
	};

	private final OnClickListener sleepSetTimeEvent = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Taps are ignored while sleep mode is off. A new time is stored first and then the
			// timer restarts, so it uses the new duration.
			if(SystemConfig.SLEEP_MODE){
				int currentSleepTime = mPreferences.getInt("sleep_time", 0);
				String setAlbumSortTitle = mActivity.getString(R.string.str_set_time);

				String[] dropList = mActivity.getResources().getStringArray(R.array.sleep_droplist);

				CommonResource.showCustomSingleChoiseDialog(mActivity, setAlbumSortTitle, dropList, currentSleepTime, (dialog, which) -> {
					dialog.dismiss();
					if(currentSleepTime != which) {
						checkSleepTime(which);
						mPlayerManager.setSleepModeStart();
					}
				});
			}
		}
	};
	
	private final OnClickListener transcodeFormatEvent = view -> {
		if(SystemConfig.TURN_ON_RTT){
			// Offered only while real-time transcoding is on; choosing the current entry changes
			// nothing.
			int currentRealtimeTranscodeFormat = mPreferences.getInt("realtime_transcode_format", 0);
			String setAlbumSortTitle = "Realtime transcode format";


			String[] dropList = mActivity.getResources().getStringArray(R.array.transcode_format_droplist);


			CommonResource.showCustomSingleChoiseDialog(mActivity, setAlbumSortTitle, dropList, currentRealtimeTranscodeFormat, (dialog, which) -> {
				dialog.dismiss();
				if(currentRealtimeTranscodeFormat != which) {
					checkRealtimeTranscodeFormat(which);
				}
			});
		}
	};


	private final OnClickListener playbackPlayerEvent = view -> {
		int currentPlaybackPlayer = mPreferences.getInt("playback_player", 0);
		String setAlbumSortTitle = "Player";


		String[] dropList = mActivity.getResources().getStringArray(R.array.player_droplist);


		CommonResource.showCustomSingleChoiseDialog(mActivity, setAlbumSortTitle, dropList, currentPlaybackPlayer, (dialog, which) -> {
			dialog.dismiss();
			if (currentPlaybackPlayer != which) {
				checkPlaybackPlayer(which);
			}
		});

	};
	
	/**
	 * Toggles the pinned state and sets it as this activity's result; each toggle replaces the
	 * earlier result, so the caller sees the last state.
	 */
	private final OnClickListener pinTheLeftPanelEvent = view -> {

		SystemConfig.PIN_THE_LEFT_PANEL = SystemConfig.PIN_THE_LEFT_PANEL ? false : true;
		mPreferences.edit().putBoolean("pin_the_left_panel", SystemConfig.PIN_THE_LEFT_PANEL).commit();

		Intent backData = new Intent();
		backData.putExtra(KEY_PIN_LEFT_PANEL, SystemConfig.PIN_THE_LEFT_PANEL);
		mActivity.setResult(Activity.RESULT_OK, backData);

		mPinTheLeftPanelSwitch.setChecked(SystemConfig.PIN_THE_LEFT_PANEL);
	};
	private final OnClickListener displayTransferNotificationBarEvent = view -> {
	    /**
		 * On Android 13 or later, when the Notification Permission is not granted yet,
		 * check the Notification Permission first before going to Notification Setting Page.
		 */
		if (QCL_AndroidVersion.isTiramisuOrLatter() && !CommonResource.hasPushNotifyPermission(mActivity)) {
			// After permission is granted, the settings page opens only if the transfer channel is
			// still disabled; if permission is refused, nothing opens.
			CommonResource.checkPushNotifyPermission(mActivity, false, new PermissionCallback() {
				@Override
				public void checkPermissionStatus(boolean isAllGranted) {
					if (isAllGranted) {
						int channelKey = CommonResource.cvtStringToId(mActivity.getPackageName() + "transfer_summary_id");
						if (!QCL_NotificationHelper.isNotificationChannelEnabled(mActivity, Integer.toString(channelKey))) {
							QCL_NotificationHelper.gotoNotificationSettingPage(getActivity());
						}
					}
				}
			});
		} else {
			QCL_NotificationHelper.gotoNotificationSettingPage(getActivity());
		}
	};

	private final OnClickListener clearEvent = view -> {
		// The cache is deleted on the calling thread before the size is computed again, so the new
		// figure reflects the deletion.
		CacheParse.deleteCache(mActivity);
		startGetCacheSizeThread();
        showCacheClearDialog();
	};

	private final OnClickListener regionByEvent = view -> {
        FragmentActivity activity = getActivity();
        Intent intent = new Intent(activity, QBU_RegionSettingActivity.class);
        intent.putExtra("QBU_REGION_STYLE", QCL_RegionUtil.RegionStyle.STYLE_2);
        startActivityForResult(intent, REQUEST_CODE_REGION_SETTING);
    };

    /**
     * On SDK 26 and below the list has no follow-system entry, so stored values 1 and 2 appear as
     * positions 0 and 1. For example, stored 2 (dark) preselects position 1, and choosing position
     * 0 stores 1 (light). Above SDK 26, positions and stored values are the same.
     */
    private final OnClickListener themeEvent = view -> {
		String dialogTitle = getResources().getString(R.string.str_theme);

		String[] dropList = null;
		int currentTheme;
		if(Build.VERSION.SDK_INT <= 26) {
			dropList = mActivity.getResources().getStringArray(R.array.theme_no_system_droplist);
			currentTheme = mPreferences.getInt("theme_mode", 1) - 1;
		} else {
			dropList = mActivity.getResources().getStringArray(R.array.theme_droplist);
			currentTheme = mPreferences.getInt("theme_mode", 0);
		}

		int finalCurrentTheme = currentTheme;
		CommonResource.showCustomSingleChoiseDialog(mActivity, dialogTitle, dropList, currentTheme, (dialog, which) -> {
			dialog.dismiss();
			if (finalCurrentTheme != which) {
				// Setting page is get rid of the Auto theme mode, so we need to shift the SystemConfig theme ID.
				int configMode = Build.VERSION.SDK_INT <= 26 ? (which + 1) : which;
				checkThemeMode(configMode);
			}
    	});
	};
		
	/**
	 * The result returns as REQUEST_CODE_QID_LOGIN, which refreshes the avatars and account rows.
	 */
	private final OnClickListener qidSigninEvent = view -> {
		Intent mIntent = new Intent();
		mIntent.setClass(mActivity, QBW_QidLogin.class);
		startActivityForResult(mIntent, REQUEST_CODE_QID_LOGIN);
	};

	@Override
	protected int getIdFragmentContentLayout() {
		return R.layout.activity_settings;
	}

	@Override
	protected void deinit() {

	}

	@Override
	protected void doConfigurationChanged(Configuration newConfig) {

	}

	@Override
	protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	@Override
	protected boolean doOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	protected void doPrepareOptionsMenu(Menu menu) {
		// The cast menu item is hidden here when present, since playback routing is not offered on
		// the settings screen.
		MenuItem castButton = menu.findItem(R.id.media_route_menu_item);
		if(castButton != null)
			castButton.setVisible(false);
	}

	@Override
	public String getActionBarTitleString() {
		return mActivity.getString(R.string.str_settings);
	}

	@Override
	public String getActionBarSubtitleString() {
		return null;
	}

	@Override
	protected boolean hasFragmentOptionsMenu() {
		return true;
	}

	@Override
	public boolean processBackPressed() {
		return false;
	}
}
