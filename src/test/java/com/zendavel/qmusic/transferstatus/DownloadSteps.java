package com.zendavel.qmusic.transferstatus;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.FragmentActivity;

import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UiSteps;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.setting.SystemConfig;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * The steps of the download and local library job tests: a new start of the app with the NAS stand-in, its
 * download and player services bound as Android would, the login, and downloading songs picked on a list.
 */
public class DownloadSteps {
    public final AppDriver driver;
    public final ServiceController<DownloadService> service;
    private final ServiceController<AudioPlayerService> mPlayer;

    public DownloadSteps(File tmp) throws Exception {
        driver = new AppDriver(tmp);
        Application app = (Application) AppDriver.context();
        // the user allowed the app to read audio files, and the phone has 400 MB free
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_AUDIO);
        freeSpace(new File(FileListManagerUtil.getDownloadPath(app)), 100000);
        // a new start of the app: what lives as long as the process (statics) is dropped
        DownloadManager.deInitialize();
        TransferStatusUtil.stopNotificationTimer();
        for (String name : new String[]{"mDownloadManager", "mDLedAudioDbManager"})
            clear(TransferStatusUtil.class, name);
        clear(AudioPlayerManager.class, "sInstance");
        for (String name : new String[]{"mDownloadList", "mFileItemToTaskMap", "mActiveTaskMap", "mActiveFutureTaskMap"})
            ((java.util.Collection<?>) values(DownloadService.class, name)).clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = bind(DownloadService.class);
        mPlayer = bind(AudioPlayerService.class);
    }

    private static void clear(Class<?> cls, String name) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static Object values(Class<?> cls, String name) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        return value instanceof java.util.Map ? ((java.util.Map<?, ?>) value).keySet() : value;
    }

    private static <T extends Service> ServiceController<T> bind(Class<T> cls) {
        Application app = (Application) AppDriver.context();
        Intent intent = new Intent(app, cls);
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller.get().onBind(intent));
        return controller;
    }

    public void stop() {
        SystemConfig.AUTO_DOWNLOAD = SystemConfig.WIFI_ONLY = false;
        service.destroy();
        waitFor("the download service's end", () -> service.get().getDownloadList().isEmpty());
        driver.stop();
        mPlayer.destroy();
    }

    /** The storage of folder has this many 4 KB blocks free. */
    public static void freeSpace(File folder, int blocks) {
        ShadowStatFs.registerStats(folder, 200000, blocks, blocks);
    }

    /** As AppDriver.waitUntil, letting the app's clock run too (delayed work comes due as it would). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Logs in to the stand-in as admin and returns the main screen once its home page shows. */
    public MainNavigationDrawerActivity login() {
        MainNavigationDrawerActivity main = UiSteps.login(driver);
        // the home page shows one album picked at random
        waitFor("the home page", () -> AppDriver.texts(main).matches("(?s).*(First Light|Waves|Signals|Home Recordings).*"));
        return main;
    }

    /** Picks the songs of the list shown (a long press on the first, then taps) and downloads them from the sheet. */
    public static void download(FragmentActivity activity, String... titles) {
        UiSteps.longPress(activity, titles[0]);
        for (int i = 1; i < titles.length; i++)
            UiSteps.tap(activity, titles[i]);
        UiSteps.tap(activity, "More");
        UiSteps.dialogTap(activity.getString(R.string.str_download));
    }

    /** Taps the drawer entry that shows text (a group, a child row or a button in a child row). */
    public static void drawer(MainNavigationDrawerActivity main, String text) {
        ExpandableListView list = main.findViewById(R.id.view_RootMenuList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (UiSteps.find(adapter.getGroupView(g, false, null, list), text) != null) {
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
                ShadowLooper.idleMainLooper();
                return;
            }
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                UiSteps.layout(row);
                View found = UiSteps.find(row, text);
                if (found == null)
                    continue;
                while (found != row && !found.isClickable())
                    found = (View) found.getParent();
                if (found != row) {
                    found.performClick();
                } else {
                    list.expandGroup(g);
                    list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
                }
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + text);
    }
}
