/*
 * Splash screen on top of QBU_Splash that picks the screen to open next: the tutorial on the first
 * launch, otherwise ServerLoginActivity with the "navigatelogin" action. Before the base splash is
 * created, onCreate may start a software update status check and set a longer timeout. It then
 * closes a duplicate launcher start, turns debug logging on only for debuggable builds, and starts
 * QBW_ServerController on a background thread, which can switch SystemConfig.AUTO_LOGIN on.
 */
package com.zendavel.qmusic;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.qmusic.about.TutorialFragment;
import com.zendavel.qmusic.about.TutorialWithCommActivity;
import com.zendavel.qmusic.serverlogin.ServerLoginActivity;
import com.zendavel.qmusic.setting.SystemConfig;
import com.qnapcomm.base.ui.activity.splash.QBU_Splash;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.qnapcomm.base.wrapper.softwareupdate.QBW_SoftwareUpdateManager;
import com.qnapcomm.common.library.startupwizard.QCL_RegionUtil;
import com.qnapcomm.common.library.util.QCL_SoftwareUpdateHelper;
import com.qnapcomm.debugtools.DebugLog;
import com.qnapcomm.debugtools.DebugToast;

public class InitialSplash extends QBU_Splash {
    /**
     * Passed to setTimeout only when automatic software update is enabled; otherwise the
     * QBU_Splash timeout is left as it is.
     */
    private static final int TIME_JUMPTONEXTPAGE = 5000;
    private QBW_ServerController mServerController = null;

    @Override
    protected Intent getNextPageIntent() {
        Intent intent = new Intent();

        // The first-launch check alone decides the route; the tutorial route gets no action
        // string.
        if(TutorialFragment.isFirstLaunchApp(this)){
            intent.setClass(getApplicationContext(), TutorialWithCommActivity.class);
        }
        else{
            intent.setClass(getApplicationContext(), ServerLoginActivity.class);
            intent.setAction("navigatelogin");
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The update setup runs before super.onCreate so the longer timeout is set before
        // QBU_Splash.onCreate runs; any exception is only logged and the splash goes on.
        try {
            if(QCL_SoftwareUpdateHelper.isAutoSoftwareUpdateEnabled(this)){
                setTimeout(TIME_JUMPTONEXTPAGE);
                QBW_SoftwareUpdateManager.setAppInitLaunch();
                QBW_SoftwareUpdateManager.getSoftwareUpdateStatus(this,"");
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        super.onCreate(savedInstanceState);

        QnapDeviceIcon.setChina(QCL_RegionUtil.isInChina(this));
        //In the case of appearing duplicate started
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    action != null &&
                    action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // The debuggable flag of the installed package turns both DebugLog and DebugToast on or
        // off, so release builds stay silent.
        DebugLog.setEnable(this, ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));
        DebugToast.setEnable(((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));

        // Controller setup runs off the main thread; the thread only ever sets AUTO_LOGIN to true,
        // when getStatus() returns 2, and never sets it back to false.
        new Thread(() -> {
            mServerController = new QBW_ServerController(getApplicationContext());
            mServerController.init();

        if(mServerController != null){
            if(mServerController.getStatus() == 2) {
                SystemConfig.AUTO_LOGIN = true;
            }
        }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getIDimgLandscapeSplash() {
        return R.drawable.splash_horizontal;
    }

    @Override
    protected int getIDimgProtraitSplash() {
        return R.drawable.splash_vertical;
    }


}
