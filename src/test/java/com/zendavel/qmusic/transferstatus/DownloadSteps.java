package com.zendavel.qmusic.transferstatus;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.InitialSplash;
import com.zendavel.qmusic.R;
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
 * download and player services bound as Android would, the login, and the taps a user makes (drawer entries,
 * rows, info buttons, the bottom sheet).
 */
public class DownloadSteps {
    public final AppDriver driver;
    public final ServiceController<DownloadService> service;
    private ServiceController<AudioPlayerService> mPlayer;

    public DownloadSteps(File tmp) throws Exception {
        driver = new AppDriver(tmp);
        Application app = (Application) AppDriver.context();
        // the user allowed the app to read audio files, and the phone has 400 MB free
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_AUDIO);
        freeSpace(new File(FileListManagerUtil.getDownloadPath(app)), 100000);
        freshProcess();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.buildService(DownloadService.class).create();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class),
                new ComponentName(app, DownloadService.class), service.get().onBind(null));
    }

    public void stop() {
        SystemConfig.AUTO_DOWNLOAD = SystemConfig.WIFI_ONLY = false;
        service.destroy();
        waitFor("the download service's end", () -> service.get().getDownloadList().isEmpty());
        driver.stop();
        if (mPlayer != null)
            mPlayer.destroy();
    }

    /** The player service (bound once logged in). */
    public AudioPlayerService player() {
        return mPlayer.get();
    }

    /** The storage of folder has this many 4 KB blocks free. */
    public static void freeSpace(File folder, int blocks) {
        ShadowStatFs.registerStats(folder, 200000, blocks, blocks);
    }

    /**
     * A new start of the app: the managers and caches that live as long as the process (statics) are
     * dropped, as an earlier test's process would have ended.
     */
    private static void freshProcess() throws Exception {
        DownloadManager.deInitialize();
        TransferStatusUtil.stopNotificationTimer();
        for (String name : new String[]{"mDownloadManager", "mDLedAudioDbManager"}) {
            Field field = TransferStatusUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field player = AudioPlayerManager.class.getDeclaredField("sInstance");
        player.setAccessible(true);
        player.set(null, null);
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

    /** Logs in to the stand-in as admin from the launcher and returns the main screen. */
    public MainNavigationDrawerActivity login() {
        AppDriver.context().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit().putInt("second_launch", 1).commit();
        driver.saveServer("Stand-in NAS", "admin", "admin", true);
        Activity splash = AppDriver.start(InitialSplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Activity login = AppDriver.follow(splash);
        ListView list = login.findViewById(R.id.server_login_list);
        list.getAdapter().getView(0, null, list).performClick();
        waitFor("the main screen", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        // the player service, bound as Android would (one binder per intent)
        Application app = (Application) AppDriver.context();
        mPlayer = Robolectric.buildService(AudioPlayerService.class).create();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayerService.class),
                new ComponentName(app, AudioPlayerService.class), mPlayer.get().onBind(new Intent(app, AudioPlayerService.class)));
        MainNavigationDrawerActivity main = (MainNavigationDrawerActivity) AppDriver.follow(login);
        // the home page shows one album picked at random
        waitFor("the home page", () -> AppDriver.texts(main).matches("(?s).*(First Light|Waves|Signals|Home Recordings).*"));
        return main;
    }

    public static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** The visible text view that shows exactly text, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps (or long-presses) the row or button of the activity that shows text. */
    public static void tap(Activity activity, String text, boolean longPress) {
        tap(activity.getWindow().getDecorView(), text, longPress);
    }

    public static void tap(View root, String text, boolean longPress) {
        layout(root);
        View view = find(root, text);
        assertTrue("no " + text + " shown", view != null);
        while (!(longPress ? view.isLongClickable() : view.isClickable()))
            view = (View) view.getParent();
        if (longPress)
            view.performLongClick();
        else
            view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The bottom sheet (or other dialog fragment) the activity or one of its pages shows. */
    public static View sheet(FragmentActivity activity) {
        View sheet = sheet(activity.getSupportFragmentManager());
        assertTrue("no sheet shown", sheet != null);
        return sheet;
    }

    private static View sheet(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
                return ((DialogFragment) f).getDialog().getWindow().getDecorView();
            View inner = f.isAdded() ? sheet(f.getChildFragmentManager()) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }

    /** Picks the songs of the list shown (a long press on the first, then taps) and downloads them from the sheet. */
    public static void download(FragmentActivity activity, String... titles) {
        tap(activity, titles[0], true);
        for (int i = 1; i < titles.length; i++)
            tap(activity, titles[i], false);
        tap(activity, "More", false);
        tap(sheet(activity), activity.getString(R.string.str_download), false);
    }

    /** Taps the drawer entry that shows text (a group, a child row or a button in a child row). */
    public static void drawer(MainNavigationDrawerActivity main, String text) {
        ExpandableListView list = main.findViewById(R.id.view_RootMenuList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (find(adapter.getGroupView(g, false, null, list), text) != null) {
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
                ShadowLooper.idleMainLooper();
                return;
            }
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                layout(row);
                View found = find(row, text);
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

    /** The drawable resource of the download mark in the row that shows title, 0 when none. */
    public static int mark(Activity activity, String title) {
        View root = activity.getWindow().getDecorView();
        layout(root);
        View row = find(root, title);
        while (!row.isClickable())
            row = (View) row.getParent();
        return markIn(row);
    }

    private static int markIn(View view) {
        if (view instanceof TextView && ((TextView) view).getCompoundDrawables()[0] != null)
            return Shadows.shadowOf(((TextView) view).getCompoundDrawables()[0]).getCreatedFromResId();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                int res = markIn(((ViewGroup) view).getChildAt(i));
                if (res != 0)
                    return res;
            }
        return 0;
    }

    /** Taps the info button of the row that shows title. */
    public static void info(Activity activity, String title) {
        View root = activity.getWindow().getDecorView();
        layout(root);
        View row = find(root, title);
        assertTrue("no row " + title, row != null);
        while (row.findViewById(R.id.qbu_base_item_info) == null)
            row = (View) row.getParent();
        row.findViewById(R.id.qbu_base_item_info).performClick();
        ShadowLooper.idleMainLooper();
    }
}
