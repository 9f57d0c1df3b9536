/*
 * Lists the saved NAS servers, lets the user add, edit or remove them, and logs into a chosen one
 * before opening MainMenu. onCreate binds the audio player service, takes the TutkTunnelWrapper
 * singleton, loads the stored servers into mArrayServerData and, when launched with the
 * navigatelogin action, checks the download folder and may log into the first server
 * automatically. A login builds a MusicStationAPI and a QBW_NASLoginHandler; AuthLoginListener
 * receives the result and posts to loginHandler, which opens MainMenu on success or picks an error
 * dialog from the handler's error code. mServer, mSession, mNasLoginHandler and mCancelLogin are
 * shared by the click listeners, the listener callback, the Back key handling and loginHandler.
 * onResume also reacts to the "connectTutk" and "logout" intent actions by reusing or dropping the
 * current global session.
 */
package com.zendavel.qmusic.serverlogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.zendavel.tutkcontroller.TutkTunnelWrapper;
import com.qnapcomm.debugtools.DebugLog;
import com.qnapcomm.debugtools.DebugToast;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.common.library.datastruct.QCL_DomainIPList;
import com.qnapcomm.common.library.datastruct.QCL_IPInfoItem;
import com.qnapcomm.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.qnapcomm.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.base.wrapper.loginmanager.QBW_SessionManager;
import com.zendavel.qdk.qtshttpapi.musicstation.AuthLoginResultInfo;
import com.qnapcomm.common.library.util.QCL_NetworkCheck;
import com.qnapcomm.common.library.util.QCL_QNAPCommonResource;
import com.qnapcomm.common.library.util.QCL_HelperUtil;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;
import com.qnapcomm.common.library.sdcard.QCL_StorageHelper;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MemoryManager;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.uicomponent.PageGallery;
import com.zendavel.qmusic.common.uicomponent.TitleBar;
import com.zendavel.qmusic.mediacenter.MainMenu;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.setting.About;
import com.zendavel.qmusic.setting.SystemConfig;
import com.zendavel.qmusic.setting.SystemSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ServerLogin extends Activity
{
    /**
     * Used in place of the username or password when the password dialog's text field is empty, so
     * the server never gets a null credential.
     */
    private static final String			STRING_EMPTY						= "";

    /**
     * Dialog ids passed to showDialog and built lazily in onCreateDialog; the Activity caches each
     * built dialog by id until removeDialog is called.
     */
    private final static int			DIALOG_CONFIRM_EXIT					= 0;

    private final static int			DIALOG_SERVERLOGIN_PERMISSION_ERROR	= 1;

    private final static int			DIALOG_SERVERLOGIN_CONNECTION_FAIL	= 2;

    private static final int			DIALOG_FUNCTION_CONFIRM				= 3;

    private static final int			DIALOG_SERVERREMOVE_CONFIRM			= 4;

    private static final int			DIALOG_NETWORK_DISCONNECTED			= 5;

    private static final int			DIALOG_STATION_NOT_ENABLE			= 6;

    private static final int			DIALOG_STATION_ENABLE_SUCCESS		= 7;

    private static final int			DIALOG_STATION_ENABLE_FAILED		= 8;

    private static final int			DIALOG_WEB_NOT_ENABLE				= 9;

    private static final int			DIALOG_WEB_ENABLE_SUCCESS			= 10;

    private static final int			DIALOG_WEB_ENABLE_FAILED			= 11;

    private static final int			DIALOG_STATION_NOT_ENABLE_USER_IS_NOT_ADMIN = 12;

    private static final int			DIALOG_WEB_NOT_ENABLE_USER_IS_NOT_ADMIN = 13;

    private final static int			DIALOG_FIRMWARE_NOT_SUPPORTED		=14;
    
    
    private static final int			PROGRESS_DIALOG_LOGIN_NAS			= 1;

    private static final int			PROGRESS_DIALOG_DISMISS				= 2;

    private static final int			PROGRESS_DIALOG_ENABLEING_STATION	= 3;

    private static final int			PROGRESS_DIALOG_ENABLEING_WEB_SERVER = 4;

    // For edit server activity data
    public static final int				REQUESTCODE_SYSTEMSETTING			= 0;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * REQUESTCODE_EDITSERVER is compared there although editServerInfo and gotoEditNasHandler
     * start the editor with plain startActivity.
     */
    public static final int				REQUESTCODE_EDITSERVER				= 1;

    public static final int				REQUESTCODE_SERVERSEARCH			= 2;

    public static final int				REQUESTCODE_ADDSERVERMANUALLY		= 3;

    public static final int             REQUESTCODE_LOCALFOLDER             = 4;

    /**
     * Intent action compared in onCreate: only this action triggers the download storage check and
     * the auto-login to the first saved server.
     */
    public static final String			ACTION_NAVIGATELOGIN				= "navigatelogin";

    /**
     * With this action onCreate logs into the first server directly, without the remember-password
     * check and without the storage check.
     */
    public static final String			ACTION_NAVIGATELOGIN_LOGIN_IMMEDIATELY = "login_immediately";

    public static final String			ACTION_NAVIGATELOGIN_NOT_LOGIN_IMMEDIATELY = "not_login_immediately";

    // Server login popup menu data
    public static final int				ITEM_REMOVE							= 0;

    /**
     * Positions in the long-press menu built for DIALOG_FUNCTION_CONFIRM, whose click handler
     * matches them as the literals 0, 1 and 2.
     */
    public static final int				ITEM_EDIT							= 1;

    public static final int				ITEM_CANCEL							= 2;

    private RelativeLayout				mServerLoginRoot					= null;

    private TitleBar					mTitlebar							= null;

    private RelativeLayout				mRelativeLayoutWelcomeInfo			= null;

    private RelativeLayout				mRelativeLayoutNasServerList		= null;

    private ImageButton					mImgBtnAddServer					= null;

    private ImageButton					mImgBtnLocalFolder					= null;

    private ImageButton					mImgBtnSetting						= null;

    private ListView					mListViewNasServer					= null;

    /**
     * Holds the servers in the order QBW_ServerController returns them; the list rows are built
     * from it in the same order, so a row position indexes straight into this list.
     */
    private ArrayList<QCL_Server>			mArrayServerData					= new ArrayList<QCL_Server>();

    /**
     * Server the current or next login targets; set by a row click, by auto-login, by
     * onActivityResult and by the login callback, and serverlogin requires it to be non-null.
     */
    private QCL_Server						mServer								= null;

    /**
     * Server picked by the last long press; the remove/edit menu, the remove confirmation and the
     * title bar edit button all act on it.
     */
    private QCL_Server						mServerLongClick					= null;

    /**
     * Set by Back while the login progress dialog shows, or by the listener on a rejected status;
     * loginHandler reads it to decide between finishing and tearing the login down.
     */
    private boolean						mCancelLogin						= false;

    /**
     * Token from binding to the audio player service, needed later to unbind in onDestroy and in
     * the exit dialog.
     */
    private CommonResource.AudioServiceToken	mToken						= null;

    private AudioPlayerService			mAudioPlayerService					= null;

    private MusicStationAPI 			mMusicStationAPI                    = null;

    /**
     * Set by the exit dialog right after finish(), so the following onDestroy closes the debug log
     * and ends the process.
     */
    private boolean 					mSystemExit 						= false;

    /**
     * Recreated for every login so each attempt starts with a fresh handler; also read by onKeyUp
     * to tell whether a login is in progress.
     */
    private QBW_NASLoginHandler				mNasLoginHandler					= null;

    private QCL_Session						mSession 	                        = null;

    private String						mServerID							= null;
    
    /**
     * Only assigned when the download folder is missing, right before the dialog whose Yes button
     * writes to it.
     */
    private SharedPreferences 			mPreferences 						= null;

    private PageGallery					mPageGalleryWelcomeInfo				= null;

    /**
     * Thread that fetches the domain list after a successful login; interrupted when a later
     * result arrives with the cancel flag set.
     */
    private Thread 						mUpdateDomainListThread 			= null;
    
    private boolean 					mUpdateLogout						= false;

	/**
	 * Set when serverlogin starts; loginHandler subtracts it from mEndTime to log and toast the
	 * login duration in milliseconds.
	 */
	private long						mStartTime							= 0;

	private long						mEndTime							= 0;

    /**
     * Builds an intent that reopens this screen; FLAG_ACTIVITY_CLEAR_TOP brings an existing
     * instance forward and finishes the activities above it instead of stacking a new one.
     */
    public static Intent createIntent(Context context)
    {
        Intent i = new Intent();
        i.setClass(context, ServerLogin.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        DebugLog.log("onCreate()");

        setContentView(R.layout.layout_server_login);

        // Takes the tunnel singleton for the lifetime of this screen; onDestroy releases it again.
        TutkTunnelWrapper.acquireSingletonObject();
        mToken = CommonResource.bindToAudioPlayerService(this, mServiceConnection);

        mServerLoginRoot = (RelativeLayout)findViewById(R.id.server_login_root);

        // Set TitleBar
        mTitlebar = (TitleBar)findViewById(R.id.include_title_bar);
        mTitlebar.setTitleIMG(R.drawable.navi_logo);

        // Left button: About
        mTitlebar.setLeftBtnVisibility(View.VISIBLE);
        mTitlebar.setLeftBtnImg(this, R.drawable.navi_ico_help);
        mTitlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener());

        // Right button: Edit server
        mTitlebar.setRightBtnVisibility(View.INVISIBLE);
        mTitlebar.setRightBtnImg(this, R.drawable.navi_ico_edit);
        mTitlebar.setRightBtnOnClickListener(new TitlebarRightBtnOnClickListener());

        // Get button AddServer
        mImgBtnAddServer = (ImageButton)findViewById(R.id.imgbtn_addserver);
        mImgBtnAddServer.setOnClickListener(new BtnAddServerListener());

        mImgBtnLocalFolder = (ImageButton) findViewById(R.id.imgbtn_localfolder);
        mImgBtnLocalFolder.setOnClickListener(new BtnLocalFolderListener());

        // Get button Setting
        mImgBtnSetting = (ImageButton)findViewById(R.id.imgbtn_setting);
        mImgBtnSetting.setOnClickListener(new BtnSettingListener());

        // Get layout WelcomeInfo
        mRelativeLayoutWelcomeInfo = (RelativeLayout)findViewById(R.id.include_WelcomeInfo);
        // Both panels start hidden; updateView then shows the welcome gallery or the server list
        // depending on whether any server is stored.
        mRelativeLayoutWelcomeInfo.setVisibility(View.GONE);

        // Get layout NasServerList
        mRelativeLayoutNasServerList = (RelativeLayout)findViewById(R.id.include_NasServerList);
        mRelativeLayoutNasServerList.setVisibility(View.GONE);

        // Get listview NasServerList
        mListViewNasServer = (ListView)findViewById(R.id.listView_mainmenu_commonlist);
        mListViewNasServer.setOnItemClickListener(new ListViewNasServerOnItemClickListener());
        mListViewNasServer.setOnItemLongClickListener(new ListViewNasServerOnItemLongClickListener());
        mListViewNasServer.setFastScrollEnabled(false);

        // Must run before the auto-login block below, which reads mArrayServerData.get(0) and
        // relies on the list being loaded.
        updateView();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // Soft input hidden

        // Storage setting
        boolean checkStorageExist = false;
        boolean continueProcess = true;
        // Only the navigatelogin action asks for the storage check; any other or missing action
        // skips straight to the login decision.
        if(null != this.getIntent() && null != this.getIntent().getAction())
            checkStorageExist = this.getIntent().getAction().equals(ServerLogin.ACTION_NAVIGATELOGIN);

        if (checkStorageExist) {            
            QCL_StorageHelper.determineStorageOptions(this);
            // Without any storage path there is nowhere to download to, so the message is shown
            // and auto-login is skipped.
            if (QCL_StorageHelper.mPaths == null || (0 == QCL_StorageHelper.mPaths.length)) {
                continueProcess = false;
                CommonResource.showMessageAlarm(this, getResources().getString(R.string.app_name), 
                        getResources().getString(R.string.no_available_storage));
            } else {
                String downloadPath = CommonResource.getDownloadPath(this);
                File downloadPathFile =new File(downloadPath);
                if (!downloadPathFile.exists()) {
                    //Make download destination folder
                    boolean result = false;

                    // mkdirs returns false when the folder already exists, so isDirectory is
                    // checked as well; either one being true counts as success.
                    boolean isDirectoryExist = downloadPathFile.mkdirs();
                    boolean isDirectory = downloadPathFile.isDirectory();

                    if(isDirectoryExist || isDirectory)                    
                        result = true;
                    
                    mPreferences = getSharedPreferences("qmusic_preferences",
                            Activity.MODE_PRIVATE);
                    
                    if(!result){
                        continueProcess = false;

                        // Offers to reset the download folder to the default path; whichever
                        // button is pressed, continueProcess is already false, so no auto-login
                        // happens on this launch.
                        new AlertDialog.Builder(ServerLogin.this)
                            .setTitle(R.string.warning)
                            .setMessage(getString(R.string.download_folder_path_does_not_exist_message))
                            .setPositiveButton(
                                R.string.yes,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton)
                                            {
                                        dialog.dismiss();

                                        // Go back to setting default value
                                        SharedPreferences.Editor editor = mPreferences
                                                .edit();

                                        editor.putString(
                                                "download_folder_path",
                                                CommonResource.getDefaultDownloadPath(ServerLogin.this));
                                        editor.commit();
                                            }
                                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();

                                    }
                                }).create().show();
                    }
                } else if(QCL_HelperUtil.isKitKatOrLater() && !QCL_StorageHelper.canWrite(this, CommonResource.getDownloadPath(this))){
                    continueProcess = false;
                    CommonResource.showMessageAlarm(this, getResources().getString(R.string.warning), 
                            getResources().getString(R.string.download_folder_path_does_not_have_write_permission_message));
                }
            }
        }

        try {
            if(continueProcess){
                // Auto-login needs an action and at least one stored server, and always targets
                // the first entry of the list.
                if(null != this.getIntent().getAction() && mArrayServerData.size() > 0)                {
                    mServer = mArrayServerData.get(0);

                    if (this.getIntent().getAction().equals(ServerLogin.ACTION_NAVIGATELOGIN)) {
                        if(SystemConfig.AUTO_LOGIN) {
                            // A remembered password (flag "1") logs in directly; otherwise the
                            // user is asked for credentials first.
                            if (mServer.getDoRememberPassword().equals("1")) {
                                serverlogin();

                            } else {
                                showDialogIsRemeberPasswordOFF();
                            }
                        }
                    } else if(this.getIntent().getAction().equals(ServerLogin.ACTION_NAVIGATELOGIN_LOGIN_IMMEDIATELY)) {
                        serverlogin();
                    }
                }
            }
        } catch (NullPointerException e) {
            DebugLog.logE("Null point exception");
        }

        DebugToast.show(this, "Memory used: "+MemoryManager.getUsedMemory()+"MB", Toast.LENGTH_SHORT);
    }

    @Override
    protected void onDestroy()
    {
        DebugLog.log("onDestroy()");
        super.onDestroy();

        // Balances the acquire in onCreate and unbinds with the token taken there.
        TutkTunnelWrapper.releaseSingletonObject();
        CommonResource.unbindFromAudioPlayerService(mToken);

        if (mMusicStationAPI != null) // Release music station API here to prevent memory leak.
        {
        	mMusicStationAPI.reset();
        	mMusicStationAPI = null;
        }
        
        // Only reached after the user confirmed exit; the process is ended once the activity is
        // torn down.
        if (mSystemExit)
        {
            DebugLog.close();
            System.exit(0);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        DebugToast.show(this, "Memory used: "+MemoryManager.getUsedMemory()+"MB", Toast.LENGTH_SHORT);

        Intent intentInfo = getIntent();
        if (intentInfo != null && intentInfo.getAction() != null)
        {
            // The action is cleared before logging in so a later onResume with the same intent
            // does not start the tunnel login again.
            if (intentInfo.getAction().equals("connectTutk"))
            {
                getIntent().setAction("");
                serverLoginWithTUTK();
            }
            else if (intentInfo.getAction().equals("logout"))
            {
            	// Logout drops the global session from QBW_SessionManager, resets the server with
            	// cleanSever, stores it back by unique ID and refreshes the list.
            	getIntent().setAction("");
            	mSession = CommonResource.getSessionInfo();
            	mServerID = CommonResource.getSessionInfo().getServer().getID();
        		mServer = CommonResource.getSessionInfo().getServer();
        		
        		if (mSession != null)
        		{
        			QBW_SessionManager.getSingletonObject().removeSession(mSession);
        		}
        		
            	mServer = QCL_QNAPCommonResource.cleanSever(mServer);
            	QBW_ServerController serverController = new QBW_ServerController(this);
            	serverController.updateServer(mServer.getUniqueID(), mServer);
            	
            	mUpdateLogout = true;
            	updateView();
            }
        }
    }

    /**
     * Opens the server editor for argServer with the "editserver" action and 0 as the last
     * argument; no result is requested, so onActivityResult is not called for it.
     */
    private void editServerInfo(QCL_Server argServer)
    {
        Intent i = EditServerActivity.createIntent(this, argServer, false, 0);
        i.setAction("editserver");
        startActivity(i);
    }

    /**
     * Starts a UDP login to mServer; the result arrives later in AuthLoginListener, so this method
     * returns before the login ends.
     */
    private void serverlogin()
    {
        DebugLog.log("serverlogin()");

        Exception pException = null;
        try
        {
            if(!QCL_NetworkCheck.networkIsAvailable(ServerLogin.this))
            {
                // Without a network only a toast is shown; no login handler is created and nothing
                // else changes.
                Toast.makeText(ServerLogin.this, R.string.no_network, Toast.LENGTH_LONG).show();
            }
            else
            {
                mStartTime = System.currentTimeMillis();

                // Remove handler
                loginHandler.removeMessages(0);

                mCancelLogin = false;
                mMusicStationAPI = new MusicStationAPI(this, mServer);
                mServerID = mServer.getUniqueID();

                // Both connection lists on the server are emptied so this attempt builds its
                // candidate addresses from scratch.
                mServer.cleanAlreadyConnectList();
                mServer.cleanConnectList();

				if (mNasLoginHandler != null)
				{
					mNasLoginHandler = null;
				}

				mNasLoginHandler = new QBW_NASLoginHandler.Builder(ServerLogin.this)
						.setAuthenticationAPI(mMusicStationAPI).create();

                // The listener receives the final status and session; errors inside the handler
                // are reported later through getErrorCode in loginHandler.
                mNasLoginHandler.NASLoginWithUDP(new AuthLoginListener(), mServer, new QCL_IPInfoItem(), true);

            }

        }
        catch (Exception e)
        {
            DebugLog.log(e);
            pException = e;
        }
        finally
        {
            // An exception while starting the login dismisses any progress dialog and shows the
            // connection-failure dialog, on the UI thread.
            if (pException != null)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Dismiss progress dialog
                        if (mNasLoginHandler != null)
                        {
                            mNasLoginHandler.disableProgressDialog();
                        }
					showDialog(DIALOG_SERVERLOGIN_CONNECTION_FAIL);
                    }
                });

            }
        }
    }

    /**
     * Reloads the servers from storage, then shows the welcome gallery when none exist or rebuilds
     * the list adapter otherwise.
     */
    public void updateView()
    {
        getServerList();
        if (mArrayServerData == null || mArrayServerData.size() == 0)
        {
            mPageGalleryWelcomeInfo = (PageGallery)findViewById(R.id.pagegallery_welcomeinfo);
            mPageGalleryWelcomeInfo.setAdapter(ServerLogin.this, new WelcomeInfoPageAdapter(ServerLogin.this));

            mRelativeLayoutWelcomeInfo.setVisibility(View.VISIBLE);
            mRelativeLayoutNasServerList.setVisibility(View.GONE);
        }
        else
        {
            // Update server list
            updateServerListView();
            mRelativeLayoutWelcomeInfo.setVisibility(View.GONE);
            mRelativeLayoutNasServerList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called once per id until removeDialog; menus titled from mServerLongClick keep the title
     * they were built with unless removed first.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_CONFIRM_EXIT:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.str_confirm_to_exit).setCancelable(false).setPositiveButton(R.string.str_exit, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Exiting cancels all notifications, stores the server list, releases the
                        // tunnel and the service binding, finishes, and flags onDestroy to end the
                        // process.
                        NotificationManager ns = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                        ns.cancelAll();

                        updateServerListBeforeExit();

                        TutkTunnelWrapper.releaseSingletonObject();
                        CommonResource.unbindFromAudioPlayerService(mToken);

                        ServerLogin.this.finish();
                        mSystemExit = true;
                    }
                }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_SERVERLOGIN_PERMISSION_ERROR:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Retry repeats serverlogin against the same mServer, so edited credentials are
                // not asked for again.
                builder.setMessage(R.string.str_permission_error).setCancelable(false).setPositiveButton(R.string.str_retry, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        serverlogin();
                    }
                }).setNegativeButton(R.string.str_exit, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_SERVERLOGIN_CONNECTION_FAIL:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.str_connection_fail).setCancelable(false).setPositiveButton(R.string.str_retry, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        serverlogin();
                    }
                }).setNegativeButton(R.string.str_exit, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_FUNCTION_CONFIRM:
            {
                // Item order must match the case numbers below: 0 remove, 1 edit, 2 cancel.
                final CharSequence[] items = { getResources().getString(R.string.str_remove), getResources().getString(R.string.str_edit), getResources().getString(R.string.str_cancel) };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(mServerLongClick.getName());
                builder.setItems(items, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        switch (item)
                        {
                            case 0: // Remove Server
                            {
                                // The menu is removed so the next long press rebuilds it with the
                                // newly chosen server's name as title.
                                removeDialog(DIALOG_FUNCTION_CONFIRM);
                                showDialog(DIALOG_SERVERREMOVE_CONFIRM);
                                break;
                            }
                            case 1: // Edit Sever
                            {
                                removeDialog(DIALOG_FUNCTION_CONFIRM);
                                editServerInfo(mServerLongClick);
                                break;
                            }
                            case 2: // Cancel
                            {
                                removeDialog(DIALOG_FUNCTION_CONFIRM);
                                dialog.cancel();
                                break;
                            }
                        }
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_SERVERREMOVE_CONFIRM:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(mServerLongClick.getName()).setMessage(R.string.str_remove_server).setCancelable(false).setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        removeServer();
                    }
                }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_NETWORK_DISCONNECTED:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.str_noNetwork).setCancelable(false).setPositiveButton(R.string.str_retry, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        serverlogin();
                    }
                }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                dialog = builder.create();
                break;
            }
        	case DIALOG_FIRMWARE_NOT_SUPPORTED:{
        		// The fixed version string is formatted into the localized message as the minimum
        		// supported version.
        		String strMusicStationVersion = "3.8.1";
        		
        		String messageString = String.format(getResources().getString(R.string.only_support_nas_firmware_version_and_above),
        				strMusicStationVersion);
        		
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(messageString).setCancelable(false).setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                dialog = builder.create();
                break;        		
        	}
        }
        
        return dialog;
    }

    /**
     * Deletes the long-pressed server by unique ID and reloads the list, which switches to the
     * welcome gallery when it was the last one.
     */
    public void removeServer()
    {
        QBW_ServerController serverController = new QBW_ServerController(this);
        serverController.deleteServer(mServerLongClick.getUniqueID());
        updateView();
    }

    /**
     * While the login progress dialog is showing, Back only sets mCancelLogin; the login itself is
     * stopped by loginHandler when the result message arrives.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (mNasLoginHandler != null && mNasLoginHandler.progressDialogIsShowing()) // Login progress dialog is showing
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BACK: // cancel login
                    mCancelLogin = true;
                    return true;
            }
        }
        else
        {
            switch (keyCode)
            {
                // With no login in progress, Back asks for exit confirmation instead of closing
                // the activity; any other key goes to the default handling.
                case KeyEvent.KEYCODE_BACK: // confirm exit
                    showDialog(DIALOG_CONFIRM_EXIT);
                    return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == ServerLogin.REQUESTCODE_EDITSERVER)
        {
            if (resultCode == RESULT_OK)
            {
                updateView();
            }
            else if (resultCode == 100) // Auto login
            {
                updateView();
                mServer = mArrayServerData.get(0);
                serverlogin();
            }
        }
        else if (requestCode == ServerLogin.REQUESTCODE_SERVERSEARCH || requestCode == ServerLogin.REQUESTCODE_ADDSERVERMANUALLY) // Server search or add server manually
        {
            // Result code 2 from the search screen opens the manual add editor, whose result comes
            // back with REQUESTCODE_ADDSERVERMANUALLY.
            if (requestCode == ServerLogin.REQUESTCODE_SERVERSEARCH && resultCode == 2) // 2: jump to setting page
            {
                jumptoServerSetting();
            }
            else
            {
                // A cancelled result leaves the list as it is; 100 logs into the first entry and
                // RESULT_OK only refreshes the list.
                if (resultCode != RESULT_CANCELED)
                {
                    if (resultCode == 100) // Auto login
                    {
                        updateView();
                        mServer = mArrayServerData.get(0);
                        serverlogin();
                    }
                    else if (resultCode == RESULT_OK) // Add a server successfully
                    {
                        updateView();
                    }
                }
            }
        }
    }

    /**
     * Opens the editor with no server and the true flag, under the "addservermanually" action, and
     * expects a result.
     */
    private void jumptoServerSetting()
    {
        Intent i = EditServerActivity.createIntent(this, null, true, 0);
        i.setAction("addservermanually");
        startActivityForResult(i, REQUESTCODE_ADDSERVERMANUALLY);
    }

    /**
     * Clears and refills the existing list rather than replacing it, so the field keeps the same
     * object and is not left null.
     */
    private void getServerList()
    {
        if (mArrayServerData != null)
        {
            mArrayServerData.clear();
            QBW_ServerController serverController = new QBW_ServerController(this);
            ArrayList<QCL_Server> serverList = serverController.getServerList();
            mArrayServerData.addAll(serverList);
        }
    }

    private void updateServerListView()
    {
        if (mArrayServerData != null)
        {
            ArrayList<HashMap<String, Object>> hashMapServerList = serverListDataToHashMapList(mArrayServerData);

            SimpleAdapter simpleAdapter = new SimpleAdapter(this, hashMapServerList, R.layout.widget_listitem_nasserver, new String[] { "name", "hostip" }, new int[] { R.id.textView_MainInfo, R.id.textView_SlaveInfo});
            mListViewNasServer.setAdapter(simpleAdapter);
            mListViewNasServer.setChoiceMode(ListView.CHOICE_MODE_NONE);
            mListViewNasServer.setDivider(null);
            mListViewNasServer.setDividerHeight(0);
        }
    }

    /**
     * Converts each server into a map keyed by field names; only "name" and "hostip" are bound by
     * the adapter, the other keys are carried along. A null list gives null.
     */
    private ArrayList<HashMap<String, Object>> serverListDataToHashMapList(ArrayList<QCL_Server> serverList)
    {
        ArrayList<HashMap<String, Object>> hashMapServerList = null;
        if (serverList != null)
        {
            hashMapServerList = new ArrayList<HashMap<String, Object>>();
            for (QCL_Server server : serverList)
            {
                HashMap<String, Object> serverData = new HashMap<String, Object>();

                serverData.put("_id", server.getID());
                serverData.put("name", server.getName());
                serverData.put("hostip", server.getHost());
                serverData.put("internetip", server.getExternalIP());
                serverData.put("localip", server.getFirstLocalIP());
                serverData.put("mycloudnas", server.getMycloudnas());
                serverData.put("ddns", server.getDDNS());
                serverData.put("port", server.getPort());
                serverData.put("login_id", server.getUsername());
                serverData.put("login_password", server.getPassword());
                serverData.put("remember_password", server.getDoRememberPassword());
                serverData.put("ssl_login", server.getSSL());
                serverData.put("time_used", server.getModifiedTime());
                hashMapServerList.add(serverData);
            }
        }
        return hashMapServerList;
    }

    /**
     * Asks QBW_ServerController to store its server list; called from the exit dialog before the
     * activity finishes.
     */
    public void updateServerListBeforeExit()
    {
        QBW_ServerController serverController = new QBW_ServerController(this);
        serverController.updateServerList();
    }

    /**
     * Shows a credentials dialog for mServer on the UI thread: the username is prefilled, the
     * password field starts empty and the checkbox reflects the remembered flag.
     */
    private void showDialogIsRemeberPasswordOFF()
    {
        runOnUiThread(new Runnable()
                {
            @Override
            public void run()
            {
                final Dialog rememberPasswordOFF = new Dialog(ServerLogin.this);
                rememberPasswordOFF.requestWindowFeature(Window.FEATURE_NO_TITLE); // Removing the Title Bar
                rememberPasswordOFF.setContentView(R.layout.dialog_username_or_password);
                rememberPasswordOFF.setCancelable(false);

                final EditText editTextUsername = (EditText)rememberPasswordOFF.findViewById(R.id.editText_username);
                final EditText editTextUserpassword = (EditText)rememberPasswordOFF.findViewById(R.id.editText_userpassword);
                final CheckBox checkBoxRememberPassword = (CheckBox)rememberPasswordOFF.findViewById(R.id.checkBox_RememberPassword);

                String userName = mServer.getUsername();
                boolean isRememberPassword = mServer.getDoRememberPassword().equals("1") ? true : false;
                DebugLog.log("isRememberPassword = " + isRememberPassword);
                editTextUsername.setText(userName);
                checkBoxRememberPassword.setChecked(isRememberPassword);

                final Button applyButton = (Button)rememberPasswordOFF.findViewById(R.id.btn_ok);
                Button cancelButton = (Button)rememberPasswordOFF.findViewById(R.id.btn_cancel);

                applyButton.setText(getResources().getString(R.string.login));
                applyButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // An empty field becomes the empty string; the remember checkbox is stored
                        // as "1" or "0" on mServer before the login starts.
                        final String username = (editTextUsername != null && editTextUsername.length() > 0) ? (editTextUsername.getText().toString()) : STRING_EMPTY;
                        final String userpassword = (editTextUserpassword != null && editTextUserpassword.length() > 0) ? (editTextUserpassword.getText().toString()) : STRING_EMPTY;
                        final boolean isrememberpassword = (checkBoxRememberPassword != null) ? (checkBoxRememberPassword.isChecked()) : false;

                        mServer.setUsername(username);
                        mServer.setPassword(userpassword);
                        mServer.setDoRememberPassword(isrememberpassword ? "1" : "0");

                        QCL_ScreenUtil.hideSoftInput(ServerLogin.this,editTextUsername.getWindowToken());
                        // The dialog is closed before serverlogin so the login progress dialog is
                        // not stacked under it.
                        rememberPasswordOFF.cancel();

                        serverlogin();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    	// Cancel only hides the keyboard and closes the dialog; mServer keeps its
                    	// old username and password.
                    	QCL_ScreenUtil.hideSoftInput(ServerLogin.this,editTextUsername.getWindowToken());
                        rememberPasswordOFF.cancel();
                    }
                });

                rememberPasswordOFF.show();
            }
                });
    }
    //----------------------------------------------------------------------------------------------
    // TUTK function to handle WAN connection, Start.
    //----------------------------------------------------------------------------------------------
    private void serverLoginWithTUTK()
    {
        Exception pException = null;
        try
        {
            // Remove handler
            loginHandler.removeMessages(0);

            mCancelLogin = false;
    		mSession = CommonResource.getSessionInfo();
        	mServerID = CommonResource.getSessionInfo().getServer().getID();
    		mServer = CommonResource.getSessionInfo().getServer();
    		
    		if (mSession != null)
    		{
    			QBW_SessionManager.getSingletonObject().removeSession(mSession);
    		}
        	mServer = QCL_QNAPCommonResource.cleanSever(mServer);

			if (mNasLoginHandler != null)
			{
				mNasLoginHandler = null;
			}

            mMusicStationAPI = new MusicStationAPI(this, mServer);

			// Same setup as the UDP login but with launch behavior 1 passed to the builder.
			mNasLoginHandler = new QBW_NASLoginHandler.Builder(ServerLogin.this)
					.setAuthenticationAPI(this.mMusicStationAPI).setLaunchBehavior(1).create();

            mNasLoginHandler.NASLoginWithTUTK(new AuthLoginListener(), mServer, new QCL_IPInfoItem());
        }
        catch (Exception e)
        {
            DebugLog.log(e);
            pException = e;
        }
        finally
        {
            // Unlike serverlogin, a failure here only dismisses the progress dialog and shows no
            // error dialog.
            if (pException != null)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Dismiss progress dialog
                        if (mNasLoginHandler != null)
                        {
                            mNasLoginHandler.disableProgressDialog();
                        }
                    }
                });

            }
        }
    }

    /**
     * Callback for both login paths; it may run off the UI thread, so the UI work is handed to
     * loginHandler or gotoEditNasHandler.
     */
    class AuthLoginListener implements QBW_LoginStatusListener
    {
		@Override
		public void loginFinished(int loginStatus, QCL_Session session, QBW_CommandResultController cmdRst)
        {
            // Any status except 52, 53 and 54 stores the session (as a copy in CommonResource),
            // saves the returned server and posts the finish message.
            if(loginStatus != 52 &&
            		loginStatus != 53 &&
            		loginStatus != 54){
                mSession = session;
                mServerID = session.getServer().getUniqueID();
                mServer = session.getServer();

                CommonResource.setSessionInfo(new QCL_Session(session));
                QBW_ServerController serverController = new QBW_ServerController(ServerLogin.this);
                serverController.updateServer(session.getServer().getUniqueID(), session.getServer());

                // The finish message is always posted. If Back was pressed, loginHandler sees the
                // flag, tears the login down and clears it.
                loginHandler.sendEmptyMessage(0);
            } else {
            	// Statuses 52, 53 and 54 cancel the login and close the progress dialog; no finish
            	// message is posted, so mCancelLogin stays true until the next serverlogin resets
            	// it.
            	if (mNasLoginHandler != null)
                {
            		mNasLoginHandler.cancel();
                    mNasLoginHandler.disableProgressDialog();
                }

                mCancelLogin = true;
                
                // Status 53 sends what = 1 and status 54 sends what = 2; gotoEditNasHandler
                // forwards that value to the server editor.
                if (loginStatus == 53 || loginStatus == 54)
                {
                	mSession = session;
                	mServerID = session.getServer().getUniqueID();
                	Message m = new Message();
                	if(loginStatus == 53){
                		m.what = 1;
                	} else {
                		m.what = 2;
                	}
                	gotoEditNasHandler.sendMessage(m);
                }
            }
        }

        /**
         * Progress text and connection type changes from the login handler are ignored here.
         */
        @Override
        public void sendInformation(String messages)
        {
        }
        
        @Override
        public void notifyConnectionTypeChange(String connectionType)
        {
        }
    }

    /**
     * Login finish handler
     */
    public Handler  loginHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) // handle login finished
        {
            super.handleMessage(msg);
            // The progress dialog is dismissed first in every branch, whether the login succeeded,
            // failed or was cancelled.
            mNasLoginHandler.disableProgressDialog();

            if (mCancelLogin == false)
            {
                // Success login
            	if (mNasLoginHandler.getErrorCode() == 0)
                {
                    // The server gets the NAS app version from the session, and a new
                    // MusicStationAPI is built for it with the session's login result info.
                    if(mSession != null){
                    	String appVersion = mSession.getNASAppVersion();
                        mServer.setMusicStationAppVersion(appVersion);
                		mMusicStationAPI = new MusicStationAPI(ServerLogin.this, mServer);
                		mMusicStationAPI.updateAuthLoginResultInfo((AuthLoginResultInfo)mSession.getExtraInfo("AuthLoginResultInfo"));
                		// MainMenu's API calls are made for the server kept here.
                		CommonResource.setServerInfo(mServer);
                    }
                    
                    // Captured into locals so the domain-list thread keeps this login's session
                    // and server even if the fields change afterwards.
                    final QCL_Session loginSession = mSession;
                    final QCL_Server loginServer = mServer;
                    mUpdateDomainListThread = new Thread(new Runnable() {

                		@Override
                		public void run() {
                			QBW_ServerController serverController = new QBW_ServerController(ServerLogin.this);
                			QCL_DomainIPList domainList = CommonResource.getDomainList(ServerLogin.this, loginSession, new QBW_CommandResultController());
                			String showText = "";
                			// The LAN IPs from the fetched domain list are passed to the same-NAS
                			// check below.
                			String[] localIPArray = domainList.getLanIPs().toArray(new String[0]);

                            // Runs off the UI thread and uses the session and server captured
                            // when it was created, so a new login cannot swap them underneath it.
                            if (loginSession.getServer().isSameNasConfirmSuccess() == false)
                            {
                                showText = QCL_QNAPCommonResource.checkIsSameNAS(ServerLogin.this, loginServer, localIPArray);
                            }

                            // An empty check text means the server is accepted: the stored server
                            // list is updated on another thread and the login server info is
                            // written.
                            if (showText.isEmpty())
                            {
                    			new Thread(new CommonResource.updateServerList(ServerLogin.this, loginServer, loginServer, loginSession, loginServer.getUniqueID(), domainList)).start();
                    			LoginServerInfo.writeLoginServerInfo(ServerLogin.this, loginServer);
                            }
                            else
                            {
                                final String title = getResources().getString(R.string.warning);
                                // A non-empty text from the same-NAS check is shown to the user as
                                // a confirmation dialog, passing along the session, server and
                                // domain list.
                                CommonResource.showLoginProcessConfirmDialog(ServerLogin.this, title, showText, loginServer, loginServer, loginSession, loginServer.getUniqueID(), domainList, 1, new QBW_CommandResultController());
                            }
                		}
                	});

                    mUpdateDomainListThread.start();

					mEndTime = System.currentTimeMillis();
					DebugLog.log("[Analysis] Login time: " + (mEndTime - mStartTime) +"ms");
					DebugToast.show(ServerLogin.this, "Login time: " + (mEndTime - mStartTime) +"ms", Toast.LENGTH_LONG);

					if(!mCancelLogin){
						// MainMenu is started with CLEAR_TOP and the session's server as the
						// "server" extra; the plain success toast is only shown when debug toasts
						// are disabled.
						Intent i = new Intent();
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.setClass(ServerLogin.this, MainMenu.class);
						i.putExtra("server", (QCL_Server)mSession.getServer());
						startActivity(i);
						if(!DebugToast.getEnable()) {
							Toast.makeText(ServerLogin.this, getString(R.string.loginOK), Toast.LENGTH_SHORT).show();
						}
					} else {
						// Notify that login was cancelled
						if(!DebugToast.getEnable()) {
							Toast.makeText(ServerLogin.this, getString(R.string.cancel_login), Toast.LENGTH_SHORT).show();
						}
					}
				}
                else
                {
                	// A failed login's session is removed so it does not stay registered in
                	// QBW_SessionManager.
                	if (mSession != null){
                		// Remove the session of the failed login
                		QBW_SessionManager.getSingletonObject().removeSession(mSession);
                	}
					mEndTime = System.currentTimeMillis();
					DebugLog.log("[Analysis] Login failed time: " + (mEndTime - mStartTime) +"ms");
					DebugToast.show(ServerLogin.this, "Login time failed: " + (mEndTime - mStartTime) +"ms", Toast.LENGTH_LONG);
                    // Error code 1 shows the no-network dialog, 11 the firmware dialog, 22 the
                    // permission dialog, and 2 or any other code the connection failure; e.g. code
                    // 22 opens the dialog whose Retry calls serverlogin again.
                    switch (mNasLoginHandler.getErrorCode())
                    {
                        case 1:
                        {
                            showDialog(DIALOG_NETWORK_DISCONNECTED);
                            break;
                        }
                        case 2:
                        {
                            showDialog(DIALOG_SERVERLOGIN_CONNECTION_FAIL);
                            break;
                        }
                        
                        case 11:
                        {
                            showDialog(DIALOG_FIRMWARE_NOT_SUPPORTED);
                            break;
                        }

                        case 22: // Authentication error
                        {
                            showDialog(DIALOG_SERVERLOGIN_PERMISSION_ERROR);
                            break;
                        }
                        default:
                        {
                            showDialog(DIALOG_SERVERLOGIN_CONNECTION_FAIL);
                            break;
                        }
                    }
                }
            }
			else
			{
				DebugLog.log("stopLogin");
				// The flag is cleared here, so the next result for a new login is handled
				// normally.
				mCancelLogin = false;

				if (mNasLoginHandler != null)
				{
					mNasLoginHandler.cancel();
				}
				// The domain-list thread is interrupted if one was started by an earlier
				// successful login.
				if(mUpdateDomainListThread != null) {
					mUpdateDomainListThread.interrupt();
				}

			}
        }
    };

    /**
     * Opens the server editor for the session's server, forwarding msg.what (1 or 2 from the
     * listener) as the editor's last argument.
     */
    private Handler gotoEditNasHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){

            // mSession was set by the listener just before this message was sent.
            Intent i = EditServerActivity.createIntent(ServerLogin.this, mSession.getServer(), false, msg.what);
            i.setAction("editserver");
            startActivity(i);
        }
    };
    
    //----------------------------------------------------------------------------------------------
    // TUTK function to handle WAN connection, End.
    //----------------------------------------------------------------------------------------------
    class BtnAddServerListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            Intent i = new Intent();
            i.setClass(ServerLogin.this, ServerSearch.class);
            i.setAction("serversearch");
            startActivityForResult(i, ServerLogin.REQUESTCODE_SERVERSEARCH);
        }
    }

    class BtnLocalFolderListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            Intent i = new Intent();
            i.setClass(ServerLogin.this, LocalFolder.class);
            // Local folder browsing is opened with MODE 0 under its own request code.
            i.putExtra("MODE", 0);
            i.setAction("localfolder");
            startActivityForResult(i, ServerLogin.REQUESTCODE_LOCALFOLDER);
        }
    }

    class BtnSettingListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            Intent i = new Intent();
            i.setClass(ServerLogin.this, SystemSetting.class);
            i.setAction("systemsetting");
            startActivityForResult(i, ServerLogin.REQUESTCODE_SYSTEMSETTING);
        }
    }

    class ListViewNasServerOnItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The position indexes mArrayServerData directly, which holds because the adapter was
            // built from it in the same order; a remembered password logs in at once, otherwise
            // the credentials dialog appears.
            mServer = mArrayServerData.get(position);
            if (mServer.getDoRememberPassword().equals("1"))
            {
                serverlogin();
            }
            else
            {
                showDialogIsRemeberPasswordOFF();
            }
        }
    }

    class ListViewNasServerOnItemLongClickListener implements AdapterView.OnItemLongClickListener
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Returning true consumes the long press so the row's click listener does not also
            // start a login.
            mServerLongClick = mArrayServerData.get(position);
            removeDialog(DIALOG_FUNCTION_CONFIRM);
            showDialog(DIALOG_FUNCTION_CONFIRM);
            return true;
        }
    }

    class TitlebarLeftBtnOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            Intent i = new Intent();
            i.setClass(ServerLogin.this, About.class);
            startActivity(i);
        }
    }

    class TitlebarRightBtnOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Edits the server last chosen by long press rather than the server used for login.
            editServerInfo(mServerLongClick);
        }
    }

    /**
     * Keeps a reference to the bound audio player service and clears it when the service
     * disconnects.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            mAudioPlayerService = ((AudioPlayerService.ServiceBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            mAudioPlayerService = null;
        }
    };

	/**
	 * Public read of mCancelLogin for code that holds this activity.
	 */
	public boolean getCancelLoginStatus(){
		return mCancelLogin;
	}
}
