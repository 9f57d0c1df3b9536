/*
 * Base activity for the app's drawer screens that ties playback, Chromecast, downloads and server
 * events into one lifecycle. initMainFrameControl reads the selected server from the launching
 * intent and initializes the AudioPlayerManager and DownloadManager with it. It also attaches the
 * playerManagerCallback handler and registers the activity on EventBus until onDestroy. The
 * handler and onPrepareOptionsMenu keep the Chromecast state, the output-device menu item and the
 * device-name toasts in step with the player. onEvent reacts to a removed server by clearing its
 * certificate and download tasks, then leaving or refreshing the screen.
 */
package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UILApplication;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.multizone.MultiZoneManager;
import com.zendavel.qmusic.serverlogin.ServerLoginActivity;
import com.zendavel.qmusic.transferstatus.DownloadManager;
import com.zendavel.qmusic.transferstatus.DownloadService;
import com.qnapcomm.base.ui.activity.drawertoolbar.QBU_DrawerWithRight;
import com.qnapcomm.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.qnapcomm.cerificate.CertificateHelper;
import com.qnapcomm.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.util.QCL_AndroidVersion;
import com.qnapcomm.common.library.util.QCL_MessageEvent;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;
import com.qnapcomm.debugtools.DebugLog;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

public abstract class BaseActionBarActivity extends QBU_DrawerWithRight {
    /**
     * Message codes for QCL_MessageEvent; onEvent in this class acts only on MSG_REFRESH_DOWNLOAD.
     */
    protected static final int MSG_REFRESH_ALL=0;
    protected static final int MSG_REFRESH_DOWNLOAD=1;
    /**
     * Server passed in the launching intent under "server"; it stays null if the extra is absent
     * or cannot be read.
     */
    protected QCL_Server mSelServer = null;
    protected Context mContext = this;
    protected Activity mActivity = this;
    protected ChromeCastManager mCastManager = null;
    protected MultiZoneManager mMultiZoneManager = null;
    protected AudioPlayerManager mPlayerManager = null;
    protected MenuItem mMediaRouteMenuItem = null;
    protected DownloadManager mDownloadManager=null;
    protected QBU_BottomSheetDialogFragment mBottomSheetDialogFragment;
    protected TextView mDeviceNameTextView = null;
    private View mContentView=null;
    /**
     * Chromecast menu support is turned off on TAS devices.
     */
    protected boolean mEnableChromecast = !QCL_BoxServerUtil.isTASDevice();
    /**
     * Lets the bottom sheet act like the options menu: each item carries its MenuItem as its data
     * object, and that item is routed to onOptionsItemSelected.
     */
    protected final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetOnItemClickListener = new QBU_BottomSheetDialogFragment.OnItemClickListener()
    {
        @Override
        public void onItemClickListener(int i, Drawable drawable, View view, int itemType, Object o)
        {
            MenuItem menuItem = (MenuItem) o;
            if (!onOptionsItemSelected(menuItem))
            {
                mActivity.onOptionsItemSelected(menuItem);
            }
        }
    };

    /**
     * Receives player manager messages. Only messages handled on the main looper change any state;
     * others are dropped, and every message is reported as handled by returning true.
     */
    private Handler playerManagerCallback = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Looper looper = Looper.myLooper();
            Looper mainLooper = Looper.getMainLooper();
            if (looper == mainLooper) {
                switch (msg.what) {
                    case 1: // force close chromecast and start playback
                        mPlayerManager.localStreamingPlaybackAndChromecastSwitch(true);
                        showChromecastDeviceName(mPlayerManager.isChromecastConnected());
                        break;
                    case 2: // chromecast reconnected
                        mPlayerManager.setChromecastConnected(true);
                        updateActionbarIcon();
                        break;
                    case 3: // cast disconnected
                        mPlayerManager.setChromecastConnected(false);
                        mPlayerManager.localStreamingPlaybackAndChromecastSwitch(false);
                        showChromecastDeviceName(mPlayerManager.isChromecastConnected());
                        updateActionbarIcon();
                        break;
                    case 6: // remote device player started
                        showRemoteDeviceName(true);
                        break;
                    case 7: // remote device player stopped
                        showRemoteDeviceName(false);
                        break;
                }
            }
            return true;
        }
    });

    @Override
    public void onFragmentActivityCreated(Fragment fragment, Bundle savedInstanceState) {
        super.onFragmentActivityCreated(fragment, savedInstanceState);
        // Each fragment created in this activity turns action-mode relayout on.
        enableRelayoutActionMode(true);
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        mContentView= this.findViewById(android.R.id.content);
        Intent intent = getIntent();
        if(intent != null) {
            // Reading the parcelable can throw; the error is logged and mSelServer stays null.
            try {
                mSelServer = intent.getParcelableExtra("server");
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        mCastManager = UILApplication.getCastManager(getApplicationContext(), false);
        if (mCastManager != null) {
            // The cast manager may be null, so every later use of it in this class checks for null
            // first.
            mCastManager.updateFailControl(true);
        }

        // The player manager has to exist before setHandlerCallback is called on it, so it is
        // initialized first.
        mPlayerManager = AudioPlayerManager.initialize(mActivity, mSelServer);
        mPlayerManager.setHandlerCallback(playerManagerCallback);
        mDownloadManager= DownloadManager.initialize(mActivity, mSelServer);

        // Forces the overflow button before the options menu is first built.
        getOverflowMenu();
        EventBus.getDefault().register(this);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts a QCL_MessageEvent with what set to 3 from a background thread on every resume;
        // onEvent in this class ignores that code.
        Thread checkSession=new Thread() {
            @Override
            public void run() {
                QCL_MessageEvent event = new QCL_MessageEvent();
                event.message = new Message();
                event.message.what = 3;
                EventBus.getDefault().post(event);
            }
        };
        checkSession.start();
        // The handler is attached again on each resume, and the null check covers a resume before
        // mPlayerManager was set.
        if(mPlayerManager != null) {
            mPlayerManager.setHandlerCallback(playerManagerCallback);
        }
    }
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_action_bar_menu, menu);
        // The media route button is added only when Chromecast support is on and a cast manager
        // exists.
        if (mEnableChromecast) {
            if(mCastManager != null)
                mMediaRouteMenuItem = mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This block is skipped on TAS devices and before the player manager exists.
        if (mPlayerManager != null && !QCL_BoxServerUtil.isTASDevice()) {
            boolean canEnableChromecast = mPlayerManager.canEnableChromecastFunction();
            boolean isDeviceNameShown = false;
            MenuItem item = menu.findItem(R.id.action_select_output_device);
            if (canEnableChromecast) {
                boolean castConnected = false;
                if (mCastManager != null) {
                    castConnected = mCastManager.isConnected();
                    mCastManager.onUiVisibilityChanged(true);
                }
                // Example: when either the cast manager or the player reports a Chromecast
                // connection, the output-device item is hidden and the Chromecast name is toasted;
                // otherwise the item is shown and no toast appears.
                if (castConnected || mPlayerManager.isChromecastConnected()) {
                    if (item != null)
                        item.setVisible(false);

                    isDeviceNameShown = true;
                } else {
                    if (item != null)
                        item.setVisible(true);
                }
                showChromecastDeviceName(isDeviceNameShown);
            } else {
                // Without Chromecast support the cast UI is hidden and any live cast session is
                // disconnected. The output-device item is shown, and the remote device name is
                // toasted when the output mode is not 0.
                if (mCastManager != null) {
                    mCastManager.onUiVisibilityChanged(false);
                    if (mCastManager.isConnected()) {
                        mCastManager.disconnect();
                    }
                }
                if (item != null) {
                    item.setVisible(true);
                    isDeviceNameShown = true;
                }

                showRemoteDeviceName(isDeviceNameShown);
            }
        }

        // For no server, or a server whose user is not "admin", the output-device item is hidden
        // unless mMultiZoneManager exists and supports NAS audio output, a network media player or
        // Bluetooth playback. This class never assigns mMultiZoneManager, so it is null here
        // unless a subclass sets it.
        if (mSelServer == null || !mSelServer.getUsername().equals("admin")) {
            if (mMultiZoneManager == null || (!mMultiZoneManager.canNasAudioOutputPlayback() && !mMultiZoneManager.canNetworkMediaPlayerPlayback()&&!mMultiZoneManager.canBluetoothPlayback()))
            {
                MenuItem item = menu.findItem(R.id.action_select_output_device);
                if (item != null)
                    item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDrawerOpened(int drawableId,boolean isOpen) {

    }

    @Override
    protected boolean defaultOnRightDrawerLocked(){
        return true;
    }

    /**
     * Uses reflection to set ViewConfiguration's static sHasPermanentMenuKey to false, so the
     * action bar shows an overflow button even on devices with a hardware menu key. Any failure is
     * only printed, and the menu keeps its default behaviour.
     */
    private void getOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field  overflow = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(overflow != null) {
                overflow.setAccessible(true);
                overflow.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public View getContentView(){
        return mContentView;
    }

    /**
     * Dims the system bars with a navigation bar present, and pads the toolbar by the status bar
     * height so it is not drawn under the status bar.
     */
    public void setFullScreenBackground(Bitmap mBackgroundBitmap){
        enableSystemBarDimmedModeHasNaviBar(true);
        if(mToolbar!=null){
            QCL_ScreenUtil.addPaddingForStatusBarHeight(this,mToolbar,true,QCL_ScreenUtil.getActionBarHeight(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_custom_more:
                // Without a sheet of its own, the "More" of the page on show opens the page's sheet.
                if(mBottomSheetDialogFragment != null && getFragmentManager() != null) {
                    mBottomSheetDialogFragment.show(getSupportFragmentManager(), "");
                    return true;
                }
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                // The home button closes the activity.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public QCL_Server getServer()
    {
        return mSelServer;
    }

    public void hideAllMenuItems(Menu menu)
    {
        // A null or empty menu is left unchanged.
        if(menu != null && menu.size() > 0) {
            for(int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setVisible(false);
            }
        }
    }

    /**
     * EventBus delivers events to this method by its onEvent name. For MSG_REFRESH_DOWNLOAD the
     * message object is the removed server: its certificate is removed by unique ID and its
     * download tasks are dropped.
     */
    public void onEvent(QCL_MessageEvent event) {
        if(event != null)
        {
            if (event.message.what == MSG_REFRESH_DOWNLOAD) {
                QCL_Server delServer = (QCL_Server) event.message.obj;
                if (delServer != null) {
                    CertificateHelper.removeCertification(delServer.getUniqueID(),mActivity);
                    // Dereferences DownloadManager.getInstance() directly, so it depends on
                    // initMainFrameControl having initialized the manager.
                    DownloadService downloadService=DownloadManager.getInstance().getDownloadService();
                    if(downloadService != null) {
                        downloadService.removeAllServerTasks(delServer);
                    }
                }
                // The screen reacts by class name. The main drawer activity opens the login screen
                // if it is not running and then finishes. The login screen refreshes its view, and
                // any other screen finishes.
                if (mActivity.getClass().getName().contains("MainNavigationDrawerActivity")) {
                    if (!ServerLoginActivity.activityIsRunning()) {
                        Intent intent = new Intent();
                        // FLAG_ACTIVITY_SINGLE_TOP reuses the login activity if it is already on
                        // top instead of stacking a second copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setClass(mActivity, ServerLoginActivity.class);
                        startActivity(intent);
                    }
                    finish();
                } else if (mActivity.getClass().getName().contains("ServerLoginActivity")) {
                    ServerLoginActivity activity = (ServerLoginActivity) mActivity;
                    activity.updateView();
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Brings the player output in line with the cast session. With Chromecast support and a
     * connected cast manager, the multi-zone render mode and the player output mode are each
     * switched to 4 only if they differ, and the player is marked connected; with no connection it
     * is marked disconnected. Without Chromecast support, a live cast session is disconnected.
     */
    public void updateMultiZoneConnectionStatus(){
        if(mPlayerManager!=null) {
            // The player manager gets the application context rather than this activity.
            mPlayerManager.setContext(getApplicationContext());
        }
       if(mPlayerManager!=null){
            if(mPlayerManager.canEnableChromecastFunction()) {
                if(mCastManager==null || !mCastManager.isConnected()) {
                    mPlayerManager.setChromecastConnected(false);
                } else {
                    // output mode 4 is Chromecast
                    if(mMultiZoneManager.getRenderDeviceOutputMode()!= 4) {
                        mMultiZoneManager.setRenderDeviceOutputMode(4);
                    }
                    if (mPlayerManager.getOutputMode() != 4) {
                        mPlayerManager.switchOutputMode(4, null);
                    }
                    mPlayerManager.setChromecastConnected(true);
                }
            } else if(mCastManager != null && mCastManager.isConnected()) {
                    mCastManager.disconnect();
            }

        }
    }

    /**
     * An empty device name falls back to "Chromecast". The text is built from
     * R.string.remote_device_name and is toasted only when isShow is true.
     */
    protected void showChromecastDeviceName(boolean isShow) {
        if(mCastManager != null) {
            String chromecastDevicrName = mCastManager.getConnectDeviceName();
            if(chromecastDevicrName.length() <= 0) {
                chromecastDevicrName = "Chromecast";
            }
            String remoteDeviceName = "";
            remoteDeviceName = getString(R.string.remote_device_name, chromecastDevicrName);
            if(isShow){
                CommonResource.toastMessage(mContext, remoteDeviceName, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Uses the multi-zone render device name, or an empty name when there is no output info.
     * Example: isShow true with output mode 0 shows nothing, while any other mode toasts the name.
     */
    protected void showRemoteDeviceName(boolean isShow) {
        String deviceName="";
        if(mMultiZoneManager!=null && mMultiZoneManager.getOutputDeviceInfo()!=null){
            deviceName=mMultiZoneManager.getOutputDeviceInfo().getRenderDeviceName();
        }
        String remoteDeviceName = getString(R.string.remote_device_name, deviceName);
        if(isShow && mPlayerManager != null){
            int output=mPlayerManager.getOutputMode();
            if(output!=0){
                CommonResource.toastMessage(mContext, remoteDeviceName, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Rebuilds the options menu so onPrepareOptionsMenu runs again, using the platform call on
     * Honeycomb and later and the support call before it.
     */
    private void updateActionbarIcon(){
        if (QCL_AndroidVersion.isHoneycombOrLater()){
            this.invalidateOptionsMenu();
        } else {
            supportInvalidateOptionsMenu();
        }
    }
}
