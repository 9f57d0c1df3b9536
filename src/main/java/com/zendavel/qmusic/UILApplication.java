/*
 * Application subclass that sets up process-wide state once at startup and serves it through
 * static getters. onCreate registers an activity lifecycle callback, stores the app context and
 * version name, installs an uncaught exception handler, ties log recording to privacy acceptance,
 * registers a connectivity receiver, applies theme and toolbar defaults, and may put Conscrypt
 * first among the security providers. The lifecycle callback tracks the resumed activity for
 * getFrontActivity. On the first created activity it fills SystemConfig from display metrics and
 * the "qmusic_preferences" preferences, and it locks AudioPlayerActivity to portrait on phones.
 * getCastManager builds one shared ChromeCastManager on demand and can reset it.
 */
package com.zendavel.qmusic;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.system.OsConstants;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.qmusic.audioplayer.AudioPlayerActivity;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.CustomDefaultUncaughtHandler;
import com.zendavel.qmusic.common.broadcastreceiver.ConnectivityChangeBroadcastReceiver;
import com.zendavel.qmusic.serverlogin.SearchNasActivity;
import com.zendavel.qmusic.setting.SystemConfig;
import com.zendavel.qmusic.transferstatus.DownloadManager;
import com.zendavel.qnapcloudlinkp2p.CloudAPIController;
import com.qnapcomm.base.ui.activity.base.QBU_Base;
import com.qnapcomm.base.ui.activity.passcode.QBU_ForegroundCallbacks;
import com.qnapcomm.base.wrapper.loginmanager.QBW_SessionManager;
import com.qnapcomm.base.wrapper.qid.QBW_QidHelper;
import com.qnapcomm.cerificate.CertificateHelper;
import com.qnapcomm.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.qnapcomm.common.library.startupwizard.QCL_NewPrivacyUtil;
import com.qnapcomm.common.library.util.QCL_AndroidDevice;
import com.qnapcomm.common.library.util.QCL_QNAPCommonResource;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;
import com.qnapcomm.customerportallibrary.qid.QCP_Toolbar;
import com.qnapcomm.debugtools.DebugLog;
import com.qnapcomm.debugtools.LogReporter;

import java.security.Security;

import org.conscrypt.Conscrypt;

public class UILApplication extends MultiDexApplication {
    /**
     * Makes initSystemConfig run once per process, on the first activity created, since that
     * method needs an Activity to reach the WindowManager.
     */
    private boolean isSystemConfigInited = false;
    private ConnectivityChangeBroadcastReceiver mConnectivityReceiver = null;
    /**
     * Kept as the reported version if the package lookup in onCreate throws.
     */
    private static String mVersion = "1.0.0";
    private static ChromeCastManager mCastMgr = null;
    private static Context mAppContext = null;
    /**
     * Set on resume and cleared on pause, so getFrontActivity returns null between one activity
     * pausing and the next resuming.
     */
    private static Activity mFrontActivity = null;
    /**
     * Assigned partway through the try block in onCreate; if an earlier step there throws, it
     * stays null when getCastManager passes it to ChromeCastManager.initialize.
     */
    private static String APPLICATION_ID;

    private ActivityLifecycleCallbacks mLifecycleCallback = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Phones are forced to portrait for the player screen; tablets keep their normal
            // orientation.
            if(activity instanceof AudioPlayerActivity) {
                if(!QCL_AndroidDevice.isTablet(activity)) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            if (!isSystemConfigInited) {
                initSystemConfig(activity);
                isSystemConfigInited = true;
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            mFrontActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            mFrontActivity = null;
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    @Override
    public void onCreate() {
        registerActivityLifecycleCallbacks(mLifecycleCallback);
        QBU_ForegroundCallbacks.init(this);

        // Stored before the try block, so getGlobalApplicationContext works even if a later setup
        // step throws.
        mAppContext = getApplicationContext();

        // Every step below shares one try block: an exception in any step skips all later ones,
        // including receiver registration and the provider choice, and is only logged before
        // super.onCreate runs.
        try {
            //get given version name
            mVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            Thread.setDefaultUncaughtExceptionHandler(new CustomDefaultUncaughtHandler());

            // The log-state listener is installed only once the user accepts the privacy terms.
            // Enabling the setting starts recording, disabling stops it, and after a log clean
            // recording restarts if the reporter is still enabled.
            QCL_NewPrivacyUtil.setUserAcceptListener(mAppContext, accept -> {
                if(accept) {
                    LogReporter.setStateChangeListener(new LogReporter.StateChangeListener() {
                        @Override
                        public void onSettingChange(boolean enable) {
                            if(enable)
                                CloudAPIController.getInstance().startRecordLog(mAppContext);
                            else
                                CloudAPIController.getInstance().stopRecordLog();
                        }

                        @Override
                        public void onAfterCleanLog() {
                            if(LogReporter.getLogReorterEnabled(mAppContext))
                                CloudAPIController.getInstance().startRecordLog(mAppContext);
                        }
                    });
                }
            });

            QnapDeviceIcon.initContext(this);
            QCL_QNAPCommonResource.updateMyqnapcloudDefString(getApplicationContext());
            QBW_QidHelper.updateAllQIDInfoByThread(getApplicationContext());
            APPLICATION_ID = "YOUR_CAST_APP_ID";
            QBW_SessionManager.setSupportQuickChangeIp(true);
            IntentFilter connectIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mConnectivityReceiver = new ConnectivityChangeBroadcastReceiver();
            // Registered here and unregistered in onTerminate when the field is non-null.
            registerReceiver(mConnectivityReceiver, connectIntentFilter);
            setThemeMode();
            enableUX_2();

            // Page size feeds the provider choice below. For example, API 29 with 4096-byte pages
            // inserts Conscrypt at position 1 (highest priority), while API 30, or a 16384-byte
            // page, keeps the system provider.
            long pageSize = Os.sysconf(OsConstants._SC_PAGESIZE);
            DebugLog.log("pageSize = "+pageSize);

            // 依系統版本與頁面大小決定是否替換 Conscrypt
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && pageSize <= 4096L) {
                // ---- 使用外部 Conscrypt 2.5.3 ----
                Security.insertProviderAt(Conscrypt.newProvider(), 1);

                DebugLog.log("Conscrypt provider loaded (v2.5.3)");
            } else {
                // 系統 > Q(29) 或 pageSize > 4 KB → 保留系統 TLS 1.3 provider
                DebugLog.log("Skip Conscrypt: system provider already TLS 1.3 / or 16KB page-size");
            }
        }catch (Exception e) {
            DebugLog.log(e);
        }

        // Called last, after all custom setup.
        super.onCreate();
    }

    public static String getVersion(){
        return mVersion;
    }

    /**
     * With reset true, the old manager is deinitialized and dropped first. TAS devices then get
     * null even after a reset. Otherwise one instance is created lazily, and each call replaces
     * its context, so the manager holds the latest caller's context. Callers must handle a null
     * result.
     */
    public static ChromeCastManager getCastManager(Context context, boolean reset){
        if (reset) {
            ChromeCastManager.deInitialize();
            mCastMgr = null;
        }

        if (QCL_BoxServerUtil.isTASDevice()) {
            return null;
        }

        if (mCastMgr == null) {
            mCastMgr = ChromeCastManager.initialize(context, APPLICATION_ID);
        }

        mCastMgr.setContext(context);
        return mCastMgr;
    }

    public static Activity getFrontActivity(){
        return mFrontActivity;
    }

    @Override
    public void onTerminate() {
        // Releases what onCreate set up: the cast context, the connectivity receiver, the
        // DownloadManager and an open SearchNasActivity.
        if(mCastMgr != null)
            mCastMgr.clearContext();
        if(mConnectivityReceiver != null){
            unregisterReceiver(mConnectivityReceiver);
        }
        DownloadManager.deInitialize();
        if (SearchNasActivity.mInstance != null) {
            SearchNasActivity.mInstance.finish();
        }
        super.onTerminate();
    }


    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // MultiDex must be installed once the base context is attached, before other classes are
        // loaded.
        MultiDex.install(this);
    }

    /**
     * Stored value 1 gives light and 2 gives dark; anything else follows the system. When nothing
     * is stored, API 26 and below default to MODE_NIGHT_NO, which is 1 and so gives light, while
     * newer versions default to 0, which follows the system. The chosen value is written back with
     * a synchronous commit, so later reads see an explicit setting.
     */
    private void setThemeMode() {
        try {
            SharedPreferences prefs = getSharedPreferences("qmusic_preferences", MODE_PRIVATE);
            int theme_mode;
            //android 8.0 (含) 以下預設為亮色
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                theme_mode = prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                theme_mode = prefs.getInt("theme_mode", 0);
            }

            switch (theme_mode) {
                case 1:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case 2:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                default:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
            }
            prefs.edit().putInt("theme_mode", theme_mode).commit();
        }catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Gives the QBU and QCP toolbars the same default background and navigation icon, and turns on
     * rounded UI in QCL_AndroidDevice.
     */
    private void enableUX_2() {
        //for QBU
        QBU_Base.setToolbarDefaultLayout(new QBU_Base.ToolbarDefaultLayout(true, R.drawable.ic_bg_main, R.drawable.ic_icon_nav_menu_dark));
        //for QCP
        QCP_Toolbar.setToolbarDefaultLayout(new QCP_Toolbar.ToolbarDefaultLayout(true, R.drawable.ic_bg_main, R.drawable.ic_icon_nav_menu_dark));
        //general utility
        QCL_AndroidDevice.setSupportUIRounded(true);
    }

    /**
     * Reads display size and screen inches from the given activity's window, then loads
     * preferences into SystemConfig, loading stored certificates last.
     */
    private void initSystemConfig(Activity activity) {
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        display.getSize(outPoint);
        SystemConfig.WINDOW_WIDTH = outPoint.x;
        SystemConfig.WINDOW_HEIGHT = outPoint.y;
        SystemConfig.SCREEN_INCHES = QCL_ScreenUtil.getScreenInch(windowManager);
        DebugLog.log("[QNAP]---WIDTH: "+ SystemConfig.WINDOW_WIDTH + " HEIGHT: "+SystemConfig.WINDOW_HEIGHT);
        DebugLog.log("[QNAP]---SCREEN INCHES: "+ SystemConfig.SCREEN_INCHES);

        SharedPreferences prefs = getSharedPreferences("qmusic_preferences", MODE_PRIVATE);
        // On TAS devices the forced values are written before the reads below, so SystemConfig
        // picks up, for example, wifi_only as false whatever was stored.
        if(QCL_BoxServerUtil.isTASDevice()) {
            //In the case of TAS, we will not support download folder settings and transfer settings.
            //Or will occur problem.
            CommonResource.resetTASDownloadFolderSize(activity);
            prefs
            .edit()
            .putBoolean("wifi_only", false)
            .commit();
            CommonResource.resetTASRealtimeTranscode(activity);
            CommonResource.resetTASAutoLogin(activity);
        }

        //For Auto Login option
        SystemConfig.AUTO_LOGIN = prefs.getBoolean("auto_login", false);
        SystemConfig.WIFI_ONLY = prefs.getBoolean("wifi_only", false);
        SystemConfig.AUTO_DOWNLOAD = prefs.getBoolean("auto_download", false);
        SystemConfig.SLEEP_MODE = prefs.getBoolean("sleep_mode", false);
        // Both this line and the next use a stored number as an array index. A missing sleep_time
        // gives index 0, the first SET_TIME entry, and an index past either array's end throws.
        SystemConfig.FOLDER_LIMIT_SIZE = SystemConfig.LIMIT_FOLDER_SIZE[CommonResource.getDownloadFolderLimitedValue(getApplicationContext())];
        SystemConfig.SLEEP_TIME = SystemConfig.SET_TIME[prefs.getInt("sleep_time", 0)];
        SystemConfig.MUSIC_SHAKER = prefs.getBoolean("music_shaker", false);
        SystemConfig.HEADSET_CONTROL = prefs.getBoolean("headset_control", true);
        SystemConfig.TURN_ON_RTT = prefs.getBoolean("realtime_transcode", true);
        SystemConfig.DOWNLOAD_FOLDER_PATH = CommonResource.getDownloadPath(getApplicationContext());
        // With no stored choice, the left panel is pinned on tablets only.
        SystemConfig.PIN_THE_LEFT_PANEL = prefs.getBoolean("pin_the_left_panel", QCL_AndroidDevice.isTablet(this));
        CertificateHelper.setContext(this.getApplicationContext());
        // Relies on mAppContext, which onCreate set before any activity could be created.
        CertificateHelper.loadCertificateFromDB(getGlobalApplicationContext());
    }

    public static Context getGlobalApplicationContext(){
        return mAppContext;
    }

    public static class Config {
        public static final boolean DEVELOPER_MODE = false;
    }
}
