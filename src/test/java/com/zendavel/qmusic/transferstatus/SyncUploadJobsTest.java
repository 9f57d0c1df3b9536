/*
 * Robolectric tests that drive the app's upload jobs end to end: photos added to a local
 * media-store provider reach the server's upload folder through the sync service, and upload rows
 * stored in the app database are shown, started, stopped and removed through the upload center and
 * background task list. setUp resets static state and registers DeviceMediaStore before each test,
 * and tearDown waits for the sync service's media observers to go. A test logs in through the
 * splash and login screens, starts or registers the services, triggers work by inserting media
 * rows or database rows, and then waits on statuses, stored rows, screen texts or files under the
 * server's library folder. Results are read back through statuses(), storedStatus(),
 * uploadFolderFiles() and the activity texts.
 */
package com.zendavel.qmusic.transferstatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.widget.ListView;

import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.qnapcomm.common.library.database.QCL_UploadDatabaseManager;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.InitialSplash;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The sync-folder upload (new photos and videos of the device go to the server's upload folder on
 * the NAS stand-in), its status screen, the upload center and the background task list, each
 * started as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncUploadJobsTest {
    /**
     * Set as the server's photo auto-upload path; the checks look for the same folder as
     * "Multimedia/Camera Uploads" under the library dir, without the leading slash.
     */
    private static final String UPLOAD_FOLDER = "/Multimedia/Camera Uploads";

    /**
     * Its root holds the driver's data and, under sdcard/, the files that play the device's photos
     * and songs.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    /**
     * Created fresh in setUp, after the static reset, and stopped in tearDown.
     */
    private AppDriver mDriver;
    /**
     * Stays null unless a test calls startSyncService, so tearDown only destroys and waits when
     * the service was actually started.
     */
    private ServiceController<QsyncService> mSync = null;

    @Before
    public void setUp() throws Exception {
        // Runs before the driver is built, so the new app instance starts from cleared statics
        // instead of the previous test's handler threads, listeners and server list.
        resetProcessState();
        mDriver = new AppDriver(mTmp.getRoot());
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
    }

    @After
    public void tearDown() throws Exception {
        // The sync service registers content observers on the external images URI; waiting until
        // none remain keeps the next test's observers() check from seeing leftovers.
        if (mSync != null) {
            mSync.destroy();
            AppDriver.waitUntil("the media tables let go", () -> observers().isEmpty());
        }
        mDriver.stop();
    }

    // ---- the jobs ----

    @Test
    public void newPhotoIsUploadedToTheUploadFolder() throws Exception {
        // Logs in first so the server with its upload path is current before the service starts
        // watching.
        loginWithUploadFolder();
        startSyncService();

        File photo = devicePhoto("DCIM/Camera/IMG_0001.jpg", "first photo");
        takePhoto(photo);

        // Only one file is expected, so index 0 is the new upload.
        File uploaded = waitForUpload(1).get(0);
        // Without the original-name preference the upload is renamed to a date-time: four digits,
        // two dashes between two-digit groups, a space, then three two-digit groups separated by
        // dots, keeping the .jpg extension.
        assertTrue(uploaded.getName(), uploaded.getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d\\.jpg"));
        assertEquals("first photo", read(uploaded));
        // The task list must hold one task with status 2 and the completed counter must read "1";
        // both are polled, since the counter can update after the file appears.
        AppDriver.waitUntil("the task counted done", () -> statuses().equals("[2]") && "1".equals(TransferStatusUtil.getAutoPhotoUploadCompletedCount()));
    }

    @Test
    public void syncCenterStartsAWifiOnlyPausedUploadOverMobileData() throws Exception {
        // The active network is mobile and the wifi_only preference is set, so the service must
        // pause the task rather than upload.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        prefs().edit().putBoolean("wifi_only", true).commit();
        loginWithUploadFolder();
        startSyncService();
        takePhoto(devicePhoto("DCIM/Camera/IMG_0002.jpg", "second photo"));
        // Before the center opens, the one task must reach status 7 and no file may be in the
        // upload folder.
        AppDriver.waitUntil("the task paused for Wi-Fi", () -> statuses().equals("[7]"));
        assertTrue(uploadFolderFiles().isEmpty());

        // Hands the running sync service's binder to bindService for its component, so the center
        // activity binds to the same service that holds the paused task.
        Shadows.shadowOf((Application) AppDriver.context()).setComponentNameAndServiceForBindService(
                new ComponentName(AppDriver.context(), QsyncService.class), mSync.get().onBind(null));
        Activity center = AppDriver.start(QsyncCenterActivity.class, new Intent(AppDriver.context(), QsyncCenterActivity.class));
        String texts = AppDriver.show(center, "sync-center-paused");
        assertTrue(texts, texts.contains("IMG_0002.jpg") && texts.contains(center.getString(R.string.str_paused_wifi_only)));

        // the row's Start asks before using mobile data, then uploads
        QsyncTransferListItem row = taskRow(center);
        // The row's Start button raises a confirmation dialog; pressing its positive button lets
        // the upload go over mobile data.
        row.findViewById(R.id.button_QsyncStart).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("second photo", read(waitForUpload(1).get(0)));
        // The row text changes after the upload finishes, so the file check alone is not enough to
        // know the screen refreshed.
        AppDriver.waitUntil("the row uploaded", () -> AppDriver.texts(center).contains(center.getString(R.string.uploaded)));

        // remove completed empties the list
        assertTrue(Shadows.shadowOf(center).clickMenuItem(R.id.action_remove_completed));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The adapter count is polled because the removal completes after the dialog click
        // returns.
        AppDriver.waitUntil("the list emptied", () -> ((ListView) center.findViewById(R.id.listView_commonlist)).getAdapter().getCount() == 0);
        // The total text is built with no space after the comma resource, unlike the
        // incomplete-task text checked in the upload center test.
        assertEquals(center.getString(R.string.str_total_task) + center.getString(R.string.comma) + "0",
                ((android.widget.TextView) center.findViewById(R.id.textView_Total)).getText().toString());
    }

    @Test
    public void uploadCenterListsTheStoredUploadsAndStopsAndRemovesThem() {
        // No login is done here; the server is only saved so stored rows can carry its identity.
        QCL_Server server = mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        // The row stored with status 3 is shown with the failed-waiting-for-retry text; its id is
        // kept to check its status after stop all.
        long failed = storeUpload(server, "song-a.mp3", 3);
        // Stored with status 2, this row counts as completed, so it is the one remove completed
        // takes away while song-a stays.
        storeUpload(server, "song-b.mp3", 2);
        // The service is created and bindable, but not started; the center binds to it.
        registerUploadService();

        Activity center = AppDriver.start(UploadCenterActivity.class, new Intent(AppDriver.context(), UploadCenterActivity.class));
        // Waiting for the second row means the list has loaded both stored rows before the screen
        // is captured.
        AppDriver.waitUntil("the upload list", () -> AppDriver.texts(center).contains("song-b.mp3"));
        String texts = AppDriver.show(center, "upload-center");
        assertTrue(texts, texts.contains("song-a.mp3") && texts.contains(center.getString(R.string.str_upload_failed_waiting_for_retry)));
        // Only the failed row counts as incomplete, so the count reads 1.
        assertTrue(texts, texts.contains(center.getString(R.string.str_incomplete_tasks) + center.getString(R.string.comma) + " 1"));

        assertTrue(Shadows.shadowOf(center).clickMenuItem(R.id.action_stop_all));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil("the upload stopped", () -> AppDriver.texts(center).contains(center.getString(R.string.str_stopped)));
        // Stop all changes the failed row's stored status from 3 to 5.
        assertEquals("5", storedStatus(failed));

        assertTrue(Shadows.shadowOf(center).clickMenuItem(R.id.action_remove_completed));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The total count falls to 1 once the completed row is deleted from the store.
        AppDriver.waitUntil("the completed upload removed", () -> TransferStatusUtil.getUploadTotalCount().equals("1"));
        // Idles the main looper a second so delayed refresh work on the screen comes due before
        // the text check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppDriver.waitUntil("the completed upload gone", () -> !AppDriver.texts(center).contains("song-b.mp3"));
        assertTrue(AppDriver.texts(center).contains("song-a.mp3"));
    }

    @Test
    public void backgroundTaskListShowsTheTransfersAndTheSummaryNotificationIsCleared() {
        QCL_Server server = mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        // One failed-for-retry row is the only transfer, so the list shows a total of 1.
        storeUpload(server, "song-c.mp3", 3);
        registerUploadService();
        // the upload center, opened earlier, started the upload service
        TransferStatusUtil.startUploadService(AppDriver.context());
        // Starting the service is asynchronous; the helper's service reference is set only once it
        // is up.
        AppDriver.waitUntil("the upload service", () -> TransferStatusUtil.getUploadService() != null);

        Activity list = AppDriver.start(BackgroundTaskListActivity.class, new Intent(AppDriver.context(), BackgroundTaskListActivity.class));
        AppDriver.waitUntil("the task row", () -> AppDriver.texts(list).contains("song-c.mp3"));
        String texts = AppDriver.show(list, "background-tasks");
        assertTrue(texts, texts.contains(list.getString(R.string.str_total_task) + list.getString(R.string.comma) + "1"));
        // The row text joins the upload label, the comma resource and the row's status text with
        // no space.
        assertTrue(texts, texts.contains(list.getString(R.string.i18_upload) + list.getString(R.string.comma) + list.getString(R.string.str_upload_failed_waiting_for_retry)));

        // a change in the transfers reaches the open list
        TransferStatusUtil.getUploadService().stopAllTasks();
        // Lets the posted status change run on the main looper before the list text is polled.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppDriver.waitUntil("the row stopped", () -> AppDriver.texts(list).contains(list.getString(R.string.str_stopped)));

        // the receiver takes the transfer summary off the notification bar
        Context context = AppDriver.context();
        // The summary notification is posted here by the test, so the count of zero afterwards
        // shows the receiver removed it.
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id comes from the package name plus "transfer_summary_id" through cvtStringToId; the
        // channel id passed to the builder is that same number as a string.
        int summaryId = CommonResource.cvtStringToId(context.getPackageName() + "transfer_summary_id");
        // A channel is set up from the same id before posting, since the builder is given a
        // channel id.
        CommonResource.initChannel(context, summaryId, R.string.channel_name_completed_downloads);
        notifications.notify(summaryId, new android.app.Notification.Builder(context, Integer.toString(summaryId))
                .setSmallIcon(R.drawable.ic_launcher_qmusic).setContentText("3 downloaded").build());
        // An explicit intent to NotificationIntentReceiver; the idle below lets its onReceive run
        // before the count is read.
        context.sendBroadcast(new Intent(context, NotificationIntentReceiver.class));
        ShadowLooper.idleMainLooper();
        // Zero notifications remain means the posted summary was cancelled.
        assertEquals(0, Shadows.shadowOf(notifications).size());
    }

    @Test
    public void uploadCenterSendsAnUploadPausedForWifiOverMobileData() throws Exception {
        // Mobile data with wifi_only set makes the stored waiting upload pause instead of running.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        prefs().edit().putBoolean("wifi_only", true).commit();
        // Logging in here, unlike the other upload center tests, gives the upload service a
        // current server to send to.
        QCL_Server server = loginWithUploadFolder();
        File song = devicePhoto("Music/song-d.mp3", "a song from the phone");
        // The from_path is the device file's folder with a trailing slash, matching the form of
        // the default "/sdcard/Music/" path.
        long waiting = storeUpload(server, song.getParent() + "/", "song-d.mp3", 0);
        // No file named song-gone.mp3 is written, so this row exercises the missing-source path.
        long gone = storeUpload(server, song.getParent() + "/", "song-gone.mp3", 0);
        // Creating the service is enough for it to pick up the stored rows with status 0.
        registerUploadService();
        // the waiting upload runs as the service starts and keeps to Wi-Fi
        AppDriver.waitUntil("the upload paused for Wi-Fi", () -> "7".equals(storedStatus(waiting)));

        Activity center = AppDriver.start(UploadCenterActivity.class, new Intent(AppDriver.context(), UploadCenterActivity.class));
        AppDriver.waitUntil("the paused row", () -> AppDriver.texts(center).contains(center.getString(R.string.str_paused_wifi_only)));
        // start all incomplete asks before using mobile data, then the file goes to its folder on the NAS
        assertTrue(Shadows.shadowOf(center).clickMenuItem(R.id.action_start_all_incomplete));
        // Checks that start-all-incomplete shows the use-mobile-data message before any upload
        // begins.
        assertEquals(center.getString(R.string.str_dialog_message_use_3G), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once confirmed, the waiting row's stored status moves from 7 to 2.
        AppDriver.waitUntil("the upload done", () -> "2".equals(storedStatus(waiting)));
        // The to_path "/Multimedia/Uploads/" stored by storeUpload maps to this folder under the
        // server's library dir.
        assertEquals("a song from the phone", read(new File(mDriver.nas.getState().getLibraryDir(), "Multimedia/Uploads/song-d.mp3")));
        AppDriver.waitUntil("the row uploaded", () -> AppDriver.texts(center).contains(center.getString(R.string.uploaded)));
        // the upload whose file is gone from the phone says so
        AppDriver.waitUntil("the missing file's row", () -> "11".equals(storedStatus(gone))
                && AppDriver.texts(center).contains(center.getString(R.string.error_file_does_not_exists)));

        Activity list = AppDriver.start(BackgroundTaskListActivity.class, new Intent(AppDriver.context(), BackgroundTaskListActivity.class));
        // The background task list must show the finished upload with the uploaded text in the
        // same label, comma and status form as the other test.
        AppDriver.waitUntil("the task row uploaded", () -> AppDriver.texts(list).contains(list.getString(R.string.i18_upload) + list.getString(R.string.comma) + list.getString(R.string.uploaded)));
    }

    @Test
    public void aPhoneFileWithoutAnExtensionIsUploaded() throws Exception {
        QCL_Server server = loginWithUploadFolder();
        File notes = devicePhoto("Music/notes", "notes from the phone");
        // A name with no dot checks that the upload does not depend on finding an extension.
        long upload = storeUpload(server, notes.getParent() + "/", "notes", 0);
        registerUploadService();
        // Status 2 in the store is the only signal waited on; the file content is then read from
        // the upload folder.
        AppDriver.waitUntil("the upload done", () -> "2".equals(storedStatus(upload)));
        assertEquals("notes from the phone", read(new File(mDriver.nas.getState().getLibraryDir(), "Multimedia/Uploads/notes")));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void overwriteRuleKeepsOrReplacesTheFileOnTheNas() throws Exception {
        // Original file names are kept so the phone photo collides with IMG_0003.jpg already in
        // the folder; upload_rule is then switched between 1 and 0.
        prefs().edit().putInt("photo_upload_use_original_filename", 1).putInt("upload_rule", 1).commit();
        File folder = new File(mDriver.nas.getState().getLibraryDir(), "Multimedia/Camera Uploads");
        folder.mkdirs();
        // The existing file is written before login and service start, so it is there when the
        // first upload checks the name.
        Files.write(new File(folder, "IMG_0003.jpg").toPath(), "on the nas".getBytes(StandardCharsets.UTF_8));
        loginWithUploadFolder();
        startSyncService();

        // skip existing: the NAS keeps its file
        takePhoto(devicePhoto("DCIM/Camera/IMG_0003.jpg", "from the phone"));
        AppDriver.waitUntil("the first task ended", () -> statuses().equals("[2]"));
        assertEquals("on the nas", read(new File(folder, "IMG_0003.jpg")));

        // overwrite: the file is replaced
        prefs().edit().putInt("upload_rule", 0).commit();
        // A different device folder gives the second media row its own _data path while the
        // uploaded name stays IMG_0003.jpg.
        takePhoto(devicePhoto("DCIM/Other/IMG_0003.jpg", "again from the phone"));
        // Each photo adds one task, so two finished tasks read "[2, 2]".
        AppDriver.waitUntil("the second task ended", () -> statuses().equals("[2, 2]"));
        assertEquals("again from the phone", read(new File(folder, "IMG_0003.jpg")));
    }

    @Test
    public void uploadManagerKeepsWorkingAfterItsLoopFails() throws Exception {
        // Original names give the two photos different upload names, so the final count of two
        // files reflects two uploads.
        prefs().edit().putInt("photo_upload_use_original_filename", 1).commit();
        loginWithUploadFolder();
        startSyncService();
        takePhoto(devicePhoto("DCIM/Camera/IMG_0004.jpg", "before"));
        // Waiting for the first upload means the manager thread is running before it is
        // interrupted.
        waitForUpload(1);

        // the manager loop ends with an exception (here: its wait is interrupted)
        Thread manager = managerThread();
        // The join is bounded at five seconds and its outcome is not checked; the test relies only
        // on the next photo still being uploaded.
        manager.interrupt();
        manager.join(5000);

        takePhoto(devicePhoto("DCIM/Camera/IMG_0005.jpg", "after"));
        AppDriver.waitUntil("the next photo uploaded", () -> statuses().equals("[2, 2]"));
        assertEquals(2, uploadFolderFiles().size());
    }

    // ---- helpers ----

    private static SharedPreferences prefs() {
        // The same preference file the app reads its settings from; tests write to it with commit
        // so values are on disk before the app starts.
        return AppDriver.context().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
    }

    /** Saves the server with an upload folder for photos and logs in to it as the start does. */
    private QCL_Server loginWithUploadFolder() {
        // Set before the splash starts so it runs with this value already saved.
        prefs().edit().putInt("second_launch", 1).commit();
        QCL_Server server = mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        // The path is set on the object and then saved through updateServer, so the login reads
        // the server with its upload folder.
        server.setPhotoAutoUploadPath(UPLOAD_FOLDER);
        new QBW_ServerController(AppDriver.context()).updateServer(server.getUniqueID(), server);
        // Starts the splash with a launcher intent, as the home screen would.
        Activity splash = AppDriver.start(InitialSplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Runs ten seconds of delayed main-looper work so the splash moves on to the login screen
        // that follow() picks up.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Activity login = AppDriver.follow(splash);
        ListView list = login.findViewById(R.id.server_login_list);
        // Taps the first server row, which is the one just saved.
        list.getAdapter().getView(0, null, list).performClick();
        // Returns once the login screen has started its next activity; the main screen itself is
        // not started here.
        AppDriver.waitUntil("the main screen", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        return server;
    }

    /** Android starts the service; it watches the media tables once it has set up. */
    private void startSyncService() {
        // Creates the service and delivers one start command with flags 0 and start id 1, as
        // Android does on startService.
        mSync = Robolectric.buildService(QsyncService.class).create().startCommand(0, 1);
        // The service sets up on its own thread, so photos inserted before its observers exist
        // would not be seen.
        AppDriver.waitUntil("the media tables watched", () -> !observers().isEmpty());
    }

    /** Android creates the upload service when it is started and binds it to who asks. */
    private static void registerUploadService() {
        Application app = (Application) AppDriver.context();
        // Only create is called, so the service is set up without a start command.
        ServiceController<UploadService> upload = Robolectric.buildService(UploadService.class).create();
        // Any bindService for the UploadService component now receives this instance's binder.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class), upload.get().onBind(null));
    }

    private static java.util.Collection<android.database.ContentObserver> observers() {
        // Reads the observers registered for the external images URI through the shadow content
        // resolver.
        return Shadows.shadowOf(AppDriver.context().getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    private File devicePhoto(String path, String content) throws Exception {
        // Device files live under the temporary root's sdcard folder, so each test gets its own
        // copy.
        File photo = new File(mTmp.getRoot(), "sdcard/" + path);
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return photo;
    }

    /** The camera app adds the photo to the device's media store. */
    private static void takePhoto(File photo) {
        // Only the _data path is given; DeviceMediaStore.insert adds the table name and
        // date_modified.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, photo.getAbsolutePath());
        // The insert goes to DeviceMediaStore, which notifies observers with the new row's URI,
        // and that is what wakes the sync service.
        AppDriver.context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private List<File> uploadFolderFiles() {
        // listFiles returns null while the folder does not exist yet, which gives an empty list
        // here.
        File[] files = new File(mDriver.nas.getState().getLibraryDir(), "Multimedia/Camera Uploads").listFiles();
        List<File> list = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                list.add(file);
            }
        }
        return list;
    }

    private List<File> waitForUpload(int count) {
        // Besides the count, the entry at count - 1 must be non-empty, so a file that has been
        // created but not yet written does not end the wait.
        AppDriver.waitUntil(count + " file(s) on the NAS", () -> uploadFolderFiles().size() == count && uploadFolderFiles().get(count - 1).length() > 0);
        return uploadFolderFiles();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The statuses of the sync-folder tasks, in list order. */
    private static String statuses() {
        // Builds a string such as "[2, 2]" from the task list so tests compare it with equals.
        List<Integer> statuses = new ArrayList<>();
        for (QsyncUploadTask task : QsyncUploadTaskManager.getTaskList()) {
            statuses.add(task.getStatus());
        }
        return statuses.toString();
    }

    private static QsyncTransferListItem taskRow(Activity center) {
        ListView list = center.findViewById(R.id.listView_commonlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Returns the view for the first adapter item whose list type is 0; other items are
            // skipped.
            if (((QsyncUploadTask) list.getAdapter().getItem(i)).getListType() == 0) {
                return (QsyncTransferListItem) list.getAdapter().getView(i, null, list);
            }
        }
        // Fails the test when no item has list type 0.
        throw new AssertionError("no task row");
    }

    private static void setNetwork(int type) {
        // Sets a connected active network of the given type, which is what the app sees when it
        // checks Wi-Fi against mobile data.
        ConnectivityManager connectivity = (ConnectivityManager) AppDriver.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** An upload as an earlier run of the app stored it. */
    private static long storeUpload(QCL_Server server, String name, int status) {
        // The default from_path points at a device folder the test never fills, so these rows have
        // no source file behind them.
        return storeUpload(server, "/sdcard/Music/", name, status);
    }

    /**
     * Writes one row straight into the app's upload table and returns its row id, or -1 if SQLite
     * rejects the insert.
     */
    private static long storeUpload(QCL_Server server, String fromPath, String name, int status) {
        ContentValues values = new ContentValues();
        values.put("server_id", server.getUniqueID());
        values.put("server_name", server.getName());
        values.put("server_host", server.getHost());
        values.put("server_port", server.getPort());
        values.put("ssl_login", server.getSSL());
        values.put("user_name", server.getUsername());
        values.put("password", server.getPassword());
        values.put("source_file_name", name);
        values.put("from_path", fromPath);
        // Every stored row targets the same NAS folder, which the NAS-side checks read as
        // Multimedia/Uploads.
        values.put("to_path", "/Multimedia/Uploads/");
        values.put("insert_time", "2024-01-01 10:00:00");
        values.put("file_size", "1000");
        // task_status is stored as text, so storedStatus returns it as a string and tests compare
        // against "2", "5", "7" or "11".
        values.put("task_status", Integer.toString(status));
        // Opens the app database by name with version 4 and closes it after the insert, leaving no
        // handle open for the app.
        QCL_UploadDatabaseManager db = new QCL_UploadDatabaseManager(AppDriver.context(), "qmusic_db", null, 4);
        long id = db.getWritableDatabase().insert("uploadinfotable", null, values);
        db.close();
        return id;
    }

    /**
     * Returns the row's task_status text, or null if no row has that id.
     */
    private static String storedStatus(long id) {
        QCL_UploadDatabaseManager db = new QCL_UploadDatabaseManager(AppDriver.context(), "qmusic_db", null, 4);
        try (Cursor cursor = db.getReadableDatabase().query("uploadinfotable", new String[]{"task_status"}, "_id=?",
                new String[]{Long.toString(id)}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /**
     * Searches the stack of every live thread for a frame of the manager's runnable and returns
     * the first such thread.
     */
    private static Thread managerThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().endsWith("QsyncUploadTaskManager$ThreadPoolManagerRunnable")) {
                    return thread;
                }
            }
        }
        // Fails when no thread is running the manager loop.
        throw new AssertionError("no upload manager thread");
    }

    /**
     * The sync-folder service and the transfer helpers keep their state in static fields, which
     * live as long as the process; each test starts as a fresh process would.
     */
    private static void resetProcessState() throws Exception {
        // The handler threads are quit before their fields are cleared, so the previous test's
        // loopers stop instead of running on unreferenced.
        for (String name : new String[]{"mHandlerThread", "mStatusHandlerThread"}) {
            HandlerThread thread = (HandlerThread) get(QsyncService.class, name);
            if (thread != null) {
                thread.quit();
            }
        }
        // With these fields null and mIsInited false, the next service instance goes through its
        // set-up again.
        for (String name : new String[]{"mHandlerThread", "mHandler", "mStatusHandlerThread", "mStatusHandler", "mAppContext", "mCameraUploadManager"}) {
            set(QsyncService.class, name, null);
        }
        set(QsyncService.class, "mIsInited", false);
        set(QsyncService.class, "mPrevoiusActionCompleted", true);
        ((List<?>) get(QsyncService.class, "mServerList")).clear();
        set(TransferStatusUtil.class, "sUploadService", null);
        set(BackgroundTaskManager.class, "sInstance", null);
        // The listener lists are emptied in place, dropping listeners registered by the previous
        // test's screens and services.
        for (String name : new String[]{"mOnUploadListenerList", "mOnAutoPhotoUploadListenerList", "mOnAutoPhotoUploadTransferListenerList"}) {
            ((List<?>) get(TransferStatusUtil.class, name)).clear();
        }
    }

    /**
     * Reads a static field by name, private or not; the null receiver means it only works for
     * static fields.
     */
    private static Object get(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writes a static field by name after making it accessible; a value of the wrong type fails
     * with an exception.
     */
    private static void set(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The device's media store: images and videos, internal and external, with _id and _data;
     * an insert tells the observers of its table.
     */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * Every table shares this one SQLite table, with the tbl column saying which media table a
         * row belongs to.
         */
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            // A null path creates an in-memory database, so the store starts empty each time the
            // provider is set up.
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, tbl TEXT, _data TEXT, date_modified INTEGER)");
            return true;
        }

        /** "external/images/media" of content://media/external/images/media[/id]. */
        private static String table(Uri uri) {
            // Needs at least three path segments; a shorter URI throws IndexOutOfBoundsException.
            List<String> segments = uri.getPathSegments();
            return segments.get(0) + "/" + segments.get(1) + "/" + segments.get(2);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> args = new ArrayList<>();
            args.add(table(uri));
            String where = "tbl=?";
            if (uri.getPathSegments().size() > 3) {
                where += " AND _id=?";
                args.add(uri.getLastPathSegment());
            }
            if (selection != null) {
                where += " AND (" + selection + ")";
                if (selectionArgs != null) {
                    for (String arg : selectionArgs) {
                        args.add(arg);
                    }
                }
            }
            return mDb.query("media", projection, where, args.toArray(new String[0]), null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copies the values so the caller's ContentValues is not changed by the added columns.
            ContentValues row = new ContentValues(values);
            row.put("tbl", table(uri));
            // date_modified is stored in seconds, so a timestamp in milliseconds of
            // 1,700,000,000,123 gives 1,700,000,000.
            row.put("date_modified", System.currentTimeMillis() / 1000);
            Uri item = ContentUris.withAppendedId(uri, mDb.insert("media", null, row));
            // Notifies with the new row's URI, which is how the sync service's observer learns of
            // a new photo.
            getContext().getContentResolver().notifyChange(item, null);
            return item;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Deletes nothing and always reports zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
