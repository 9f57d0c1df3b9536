/*
 * Drives the settings page end to end under Robolectric. openSettings seeds a saved NAS and the
 * second_launch flag, starts from the launcher splash, logs in through the server list and follows
 * the drawer to SettingsActivity. The helpers tap, choose and press click a view or dialog entry
 * and then idle the main looper, so posted work and dialogs exist before the next assertion.
 * Stored choices are checked by overwriting the SystemConfig statics and then calling the
 * application's private initSystemConfig through reflection. The cloud-ID tests open QBW_QidLogin
 * and QBW_QidDetailActivity and hand their results back to the settings with returnTo.
 */
package com.zendavel.qmusic.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.qnapcomm.base.wrapper.qid.QBW_QidDetailActivity;
import com.qnapcomm.base.wrapper.qid.QBW_QidLogin;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.InitialSplash;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UILApplication;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.tutkcontroller.VlinkController1_1;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The settings page, opened from the main screen's drawer after a login to
 * the NAS stand-in (each choice is kept and read back where the app reads it), and its cloud-ID
 * accounts against the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {
    /**
     * A fresh temporary folder for each test, given to AppDriver as its root.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private AppDriver mDriver;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver(mTmp.getRoot());
    }

    @After
    public void tearDown() {
        mDriver.stop();
        // The theme test sets the process-wide default night mode; resetting it here keeps that
        // choice out of later tests that run in the same process.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * The preference file the settings write; tests both seed it and assert on it directly.
     */
    private static SharedPreferences prefs() {
        return AppDriver.context().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
    }

    /** Logs in as the start does and opens the settings from the drawer. */
    private Activity openSettings() {
        // Seeds the second_launch flag before the splash reads the preferences.
        prefs().edit().putInt("second_launch", 1).commit();
        // This server becomes row 0 of the login list that is clicked below.
        mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        Activity splash = AppDriver.start(InitialSplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Runs up to ten seconds of queued and delayed main-looper work so the splash can start
        // its next activity before follow is called.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Activity login = AppDriver.follow(splash);
        ListView list = login.findViewById(R.id.server_login_list);
        list.getAdapter().getView(0, null, list).performClick();
        // The login completes asynchronously, so this polls for a started activity instead of
        // idling only once.
        AppDriver.waitUntil("the main screen", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        MainNavigationDrawerActivity main = (MainNavigationDrawerActivity) AppDriver.follow(login);
        main.findViewById(R.id.settings).performClick();
        Activity settings = AppDriver.follow(main);
        assertEquals(SettingsActivity.class, settings.getClass());
        // The page computes its folder sizes in the background and shows the preparing text until
        // then; returning earlier would leave tests reading stale text.
        AppDriver.waitUntil("the sizes", () -> !AppDriver.texts(settings).contains(settings.getString(R.string.preparing)));
        return settings;
    }

    private static void tap(Activity activity, int rowId) {
        activity.findViewById(rowId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles first so that a dialog posted by the previous action is already showing, then fails
     * unless the newest dialog is a showing AppCompat AlertDialog; a framework
     * android.app.AlertDialog fails this instanceof check.
     */
    private static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog is showing", dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /** Picks an entry of the list dialog on screen. */
    private static void choose(int index) {
        ListView list = latestDialog().getListView();
        // The list index serves as both position and id; no row view is passed.
        list.performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    /**
     * button is a DialogInterface.BUTTON_* constant.
     */
    private static void press(int button) {
        latestDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs what the next app start runs first: the settings are read from the preferences. */
    private static void nextStart(Activity activity) throws Exception {
        // initSystemConfig is private, so it is looked up and made accessible; it is invoked on
        // the activity's application, with the activity as its argument.
        Method init = UILApplication.class.getDeclaredMethod("initSystemConfig", Activity.class);
        init.setAccessible(true);
        init.invoke(activity.getApplication(), activity);
    }

    /** The user answers the permission request the page made. */
    private static void answerPermissions(Activity activity, boolean grant) {
        // Robolectric records the last permission request instead of showing a system dialog; a
        // null request means the page never asked.
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertTrue("no permission was asked", request != null);
        // One result per requested permission, and all of them are either granted or denied.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (grant) {
                // Granting also updates the shadow application, so later permission checks agree
                // with the callback.
                Shadows.shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
            }
        }
        // No system dialog exists to answer, so the callback is delivered directly.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
    }

    /** Hands the result of a page the settings opened back to them, as Android does when it ends. */
    private static void returnTo(Activity settings, Intent request, Activity page) {
        // Only a finished page has a final result; the assertion catches a page that stayed open.
        assertTrue(page.isFinishing());
        // Delivers the page's result code and data to the settings' onActivityResult, matched to
        // the original request intent.
        Shadows.shadowOf(settings).receiveResult(request, Shadows.shadowOf(page).getResultCode(), Shadows.shadowOf(page).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Saves a NAS that came from the cloud ID. */
    private QCL_Server saveCloudIdServer(String name, String qid) {
        // The qid is set after saving and written back under the server's unique ID, so the stored
        // copy carries it.
        QCL_Server server = mDriver.saveServer(name, "admin", "admin", true);
        server.setQid(qid);
        new QBW_ServerController(AppDriver.context()).updateServer(server.getUniqueID(), server);
        return server;
    }

    private static Activity signIn(Activity settings, String qid, String password) {
        ((View) settings.findViewById(R.id.qid_signin).getParent()).performClick();
        // Peeks rather than consumes the started intent, keeping the request that returnTo needs
        // later.
        Intent request = Shadows.shadowOf(settings).peekNextStartedActivity();
        Activity page = AppDriver.follow(settings);
        assertEquals(QBW_QidLogin.class, page.getClass());
        ((EditText) page.findViewById(R.id.qbw_qid_account)).setText(qid);
        ((EditText) page.findViewById(R.id.qbw_qid_password)).setText(password);
        page.findViewById(R.id.qbw_qid_signin).performClick();
        // (the service answers off the UI thread)
        AppDriver.waitUntil("the sign-in's answer", () -> page.isFinishing() || page.findViewById(R.id.qbw_qid_error).getVisibility() == View.VISIBLE);
        // Only a success returns a result; on failure the page stays open and is returned so the
        // caller can check the error.
        if (page.isFinishing())
            returnTo(settings, request, page);
        return page;
    }

    private static void signOut(Activity settings, boolean keepDevices) {
        settings.findViewById(R.id.qid_more_layout).performClick();
        Intent request = Shadows.shadowOf(settings).peekNextStartedActivity();
        Activity page = AppDriver.follow(settings);
        assertEquals(QBW_QidDetailActivity.class, page.getClass());
        AppDriver.show(page, "cloud-id-detail");
        CheckBox keep = page.findViewById(R.id.qbu_qid_detail_keep_device);
        // The checkbox is clicked only when its state differs, so either starting state ends as
        // keepDevices.
        if (keep.isChecked() != keepDevices)
            keep.performClick();
        page.findViewById(R.id.qbu_qid_detail_sign_out).performClick();
        returnTo(settings, request, page);
    }

    @Test
    public void cloudIdAccountIsSignedInShownAndSignedOutWithItsNas() {
        // Registers the account, password and display name that the sign-ins below use.
        VlinkController1_1.setAccountForTest("ann@example.com", "secret", "Ann");
        // Saved before openSettings, so the server is in the store by the time the app reads it.
        saveCloudIdServer("Ann's NAS", "ann@example.com");
        Activity settings = openSettings();

        signIn(settings, "ann@example.com", "secret");
        // The display name appears as a line of its own, so matching "Ann\n" avoids hitting it
        // inside other text.
        AppDriver.waitUntil("the account", () -> AppDriver.texts(settings).contains("Ann\n"));
        AppDriver.show(settings, "settings-cloud-id");

        // With keepDevices false, Ann's NAS goes with the sign-out, and only the NAS that
        // openSettings saved is left.
        signOut(settings, false);
        AppDriver.waitUntil("the sign-out", () -> !AppDriver.texts(settings).contains("Ann\n"));
        ArrayList<String> left = new ArrayList<>();
        for (QCL_Server server : new QBW_ServerController(AppDriver.context()).getServerList())
            left.add(server.getName());
        assertEquals(Collections.singletonList("Stand-in NAS"), left);
    }

    @Test
    public void aWrongPasswordIsRefusedAndKeptNasLoseTheirCloudId() {
        VlinkController1_1.setAccountForTest("bob@example.com", "secret", "Bob");
        QCL_Server bobs = saveCloudIdServer("Bob's NAS", "bob@example.com");
        Activity settings = openSettings();

        // The wrong password keeps the page open with the failure message; it is finished by hand
        // before the retry.
        Activity page = signIn(settings, "bob@example.com", "wrong");
        assertFalse(page.isFinishing());
        assertEquals(page.getString(R.string.qbw_qid_signin_failed), ((TextView) page.findViewById(R.id.qbw_qid_error)).getText().toString());
        page.finish();

        signIn(settings, "bob@example.com", "secret");
        AppDriver.waitUntil("the account", () -> AppDriver.texts(settings).contains("Bob\n"));
        // With keepDevices true the NAS stays, and its qid is expected to be cleared to an empty
        // string.
        signOut(settings, true);
        AppDriver.waitUntil("the sign-out", () -> !AppDriver.texts(settings).contains("Bob\n"));
        QCL_Server kept = new QBW_ServerController(AppDriver.context()).getServer(bobs.getUniqueID());
        assertEquals("", kept.getQid());
    }

    @Test
    public void choicesAreKeptAndReadBackAtTheNextStart() throws Exception {
        Activity settings = openSettings();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        tap(settings, R.id.wifiOnly);
        press(DialogInterface.BUTTON_POSITIVE); // the note on transfers over Wi-Fi only
        // Each row is toggled once from its default; the assertions below imply the first three
        // start off and headset and real-time transcoding start on.
        for (int row : new int[]{R.id.autoLogin, R.id.musicShaker, R.id.sleepMode, R.id.headsetControls, R.id.realtimeTranscodeControls}) {
            tap(settings, row);
        }
        tap(settings, R.id.sleepSetTime);
        // Entry 3 of the sleep-time list is the one later shown and read back as 60 minutes.
        choose(3);
        tap(settings, R.id.layout_auto_download);
        // Auto download asks for a permission first, and granting it lets the switch turn on.
        answerPermissions(settings, true);
        String texts = AppDriver.show(settings, "settings-chosen");
        assertTrue(texts, texts.contains("60 minutes"));

        // Every value is set opposite to what was chosen, so the assertions after nextStart pass
        // only if initSystemConfig reloaded them from the preferences.
        SystemConfig.WIFI_ONLY = SystemConfig.AUTO_LOGIN = SystemConfig.MUSIC_SHAKER = SystemConfig.SLEEP_MODE = SystemConfig.AUTO_DOWNLOAD = false;
        SystemConfig.HEADSET_CONTROL = SystemConfig.TURN_ON_RTT = true;
        SystemConfig.SLEEP_TIME = 0;
        nextStart(settings);
        assertTrue(SystemConfig.WIFI_ONLY && SystemConfig.AUTO_LOGIN && SystemConfig.MUSIC_SHAKER && SystemConfig.SLEEP_MODE && SystemConfig.AUTO_DOWNLOAD);
        assertFalse(SystemConfig.HEADSET_CONTROL || SystemConfig.TURN_ON_RTT);
        assertEquals(60, SystemConfig.SLEEP_TIME);

        // the home page turns auto download off when the folder can't be used: the next start reads that
        CommonResource.resetAutoDownload(settings);
        // Set to true so that a false after nextStart can only come from the value
        // resetAutoDownload stored.
        SystemConfig.AUTO_DOWNLOAD = true;
        nextStart(settings);
        assertFalse(SystemConfig.AUTO_DOWNLOAD);
    }

    @Test
    public void firstRunFollowsTheSystemThemeThenAChosenThemeIsKept() {
        Activity settings = openSettings();
        // the first run stores the theme as an index of the settings' theme list
        assertEquals(0, prefs().getInt("theme_mode", -5));
        assertTrue(AppDriver.texts(settings).contains("Follow system"));
        tap(settings, R.id.layout_theme);
        // Index 2 is stored as is and applied at once as MODE_NIGHT_YES.
        choose(2);
        assertEquals(2, prefs().getInt("theme_mode", -5));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void aSizeLimitBelowWhatTheFolderHoldsIsRefused() throws Exception {
        SharedPreferences sizes = AppDriver.context().getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
        sizes.edit().putInt("folder_size", 6).commit(); // no limit
        File folder = new File(CommonResource.getDefaultDownloadPath(AppDriver.context()));
        folder.mkdirs();
        // setLength makes a 600 × 1024 × 1024 = 629,145,600-byte file, more than the 500 MB entry
        // chosen below.
        try (RandomAccessFile song = new RandomAccessFile(new File(folder, "big.flac"), "rw")) {
            song.setLength(600L * 1024 * 1024);
        }
        Activity settings = openSettings();

        tap(settings, R.id.folder_size);
        choose(0); // 500 MB
        // The out-of-space note is an AlertDialog without a list, which tells it apart from the
        // size list that opened it.
        AppDriver.waitUntil("the out-of-space note", () -> ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() == null);
        press(DialogInterface.BUTTON_POSITIVE);
        // The refused choice leaves the stored value at 6.
        assertEquals(6, sizes.getInt("folder_size", -1));

        tap(settings, R.id.folder_size);
        choose(1); // 1 GB
        AppDriver.waitUntil("the new limit", () -> AppDriver.texts(settings).contains("1 GB/"));
        assertEquals(1, sizes.getInt("folder_size", -1));
        // The limit is kept in megabytes: 1 GB gives 1024.
        assertEquals(1024, SystemConfig.FOLDER_LIMIT_SIZE);
    }

    @Test
    public void aDownloadFolderIsChosenAndTheCacheCleared() throws Exception {
        // Songs is the only subfolder of the default download path, so it becomes entry 0 of the
        // folder chooser.
        File songs = new File(CommonResource.getDefaultDownloadPath(AppDriver.context()), "Songs");
        songs.mkdirs();
        File cached = new File(AppDriver.context().getCacheDir(), "cover.jpg");
        // A 4096-byte file in the cache folder that clearing the cache must delete.
        java.nio.file.Files.write(cached.toPath(), new byte[4096]);
        Activity settings = openSettings();

        tap(settings, R.id.folder_path);
        answerPermissions(settings, true);
        choose(0); // "Songs"
        press(DialogInterface.BUTTON_POSITIVE); // choose the folder shown
        // The stored path ends with a slash.
        String path = songs.getAbsolutePath() + "/";
        assertEquals(path, prefs().getString("download_folder_path", ""));
        assertTrue(AppDriver.texts(settings).contains(path));

        tap(settings, R.id.clear_cache);
        assertFalse(cached.exists());
        // The success note is a framework AlertDialog, so it is read through ShadowAlertDialog
        // rather than latestDialog.
        android.app.AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.str_clear_caches_success), Shadows.shadowOf(done).getMessage().toString());

        // transfer notifications: the first tap asks for the permission, the next opens the system's page
        tap(settings, R.id.displayTheTransferNotificationBar);
        answerPermissions(settings, true);
        tap(settings, R.id.displayTheTransferNotificationBar);
        Intent next;
        // Drains started activities until it reaches the app-notification settings intent,
        // skipping any that earlier taps queued; it stops at null if none matches.
        do {
            next = Shadows.shadowOf(settings).getNextStartedActivity();
        } while (next != null && !Settings.ACTION_APP_NOTIFICATION_SETTINGS.equals(next.getAction()));
        assertTrue("the notification settings were not opened", next != null);
    }
}
