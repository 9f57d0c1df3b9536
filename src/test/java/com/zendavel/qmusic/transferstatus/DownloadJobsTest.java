package com.zendavel.qmusic.transferstatus;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistConfig;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UiSteps;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.setting.SystemConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static com.zendavel.qmusic.UiSteps.find;
import static com.zendavel.qmusic.UiSteps.info;
import static com.zendavel.qmusic.UiSteps.layout;
import static com.zendavel.qmusic.UiSteps.tap;
import static com.zendavel.qmusic.transferstatus.DownloadSteps.download;
import static com.zendavel.qmusic.transferstatus.DownloadSteps.drawer;
import static com.zendavel.qmusic.transferstatus.DownloadSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The download jobs against the NAS stand-in: downloading songs, an album and a playlist; the download
 * center; and the rules (Wi-Fi only, the folder-size limit, the network coming back, a new download folder).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UiSteps.DeviceAudioManager.class)
public class DownloadJobsTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private DownloadSteps mSteps;

    @Before
    public void setUp() throws Exception {
        mSteps = new DownloadSteps(mTmp.getRoot());
    }

    @After
    public void tearDown() {
        mSteps.stop();
    }

    /** Taps a button (stop, start, remove) of the download center's row of fileName. */
    private static void rowButton(Activity center, String fileName, int buttonId) {
        View root = center.getWindow().getDecorView();
        layout(root);
        View row = find(root, fileName);
        assertTrue("no row " + fileName, row != null);
        while (!(row instanceof TransferListItem))
            row = (View) row.getParent();
        row.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Chooses a menu entry of the download center and answers its question with OK. */
    private static void centerAction(Activity center, int itemId) {
        assertTrue(Shadows.shadowOf(center).clickMenuItem(itemId));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The drawable resource of the download mark in the row that shows title, 0 when none. */
    private static int mark(Activity activity, String title) {
        layout(activity.getWindow().getDecorView());
        View view = find(activity.getWindow().getDecorView(), title);
        while (!view.isClickable())
            view = (View) view.getParent();
        return markIn(view);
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

    /** The status of the download of fileName in the download service, -1 when it has none. */
    private static int status(DownloadService service, String fileName) {
        for (QCL_AudioEntry item : service.getDownloadList())
            if (fileName.equals(item.getDestFileName()))
                return item.getTransferStatus();
        return -1;
    }

    private static ArrayList<String> downloadedTitles(Context context) {
        ArrayList<String> titles = new ArrayList<>();
        for (QCL_AudioEntry song : new DownloadedAudioDatabaseManager(context).getSongList(FileListManagerUtil.getDownloadPath(context),
                QtsMusicStationDefineValue.MusicSortingType.TITLE, QtsMusicStationDefineValue.SortingDirection.ASC))
            titles.add(song.getTitle() + "=" + song.getFileName());
        return titles;
    }

    /**
     * Songs picked on the songs page, a whole album and a NAS playlist are downloaded into the download
     * folder (a name already taken gets a free one), each with its row, cover and lyric stored; the playlist
     * becomes a local playlist, and the song rows show the downloaded mark.
     */
    @Test
    public void downloadSelectedSongsAnAlbumAndAPlaylist() throws Exception {
        MainNavigationDrawerActivity main = mSteps.login();
        File folder = new File(FileListManagerUtil.getDownloadPath(main));
        // a file of the user's own already has Dawn's name
        Files.write(new File(folder, "01 Dawn.wav").toPath(), new byte[]{1, 2, 3});

        drawer(main, "Songs");
        waitFor("the songs", () -> AppDriver.texts(main).contains("Undertow"));
        download(main, "Dawn", "Noon");
        waitFor("the songs' files", () -> new File(folder, "01 Dawn(1).wav").length() > 1000 && new File(folder, "03 Noon.wav").isFile());
        waitFor("the songs' rows", () -> downloadedTitles(main).equals(Arrays.asList("Dawn=01 Dawn(1).wav", "Noon=03 Noon.wav")));
        DownloadedAudioDatabaseManager db = new DownloadedAudioDatabaseManager(main);
        QCL_AudioEntry dawn = db.getSongByFileName(folder.getPath() + "/", "01 Dawn(1).wav").get(0);
        assertTrue(db.getImageCount(dawn) > 0);
        waitFor("Dawn's mark", () -> mark(main, "Dawn") == R.drawable.ic_icon_mark_download);
        assertEquals(0, mark(main, "Morning"));
        AppDriver.show(main, "download-songs");

        // the album page's download takes the whole album; High Tide's lyric comes with it
        drawer(main, "Album");
        waitFor("the albums", () -> AppDriver.texts(main).contains("Waves"));
        tap(main, "Waves");
        waitFor("the album", () -> AppDriver.texts(main).contains("Low Tide"));
        assertTrue(Shadows.shadowOf(main).clickMenuItem(R.id.action_download));
        waitFor("the album's files", () -> new File(folder, "03 Undertow.wav").isFile() && new File(folder, "01 Low Tide.wav").isFile()
                && new File(folder, "02 High Tide.wav").isFile());
        waitFor("the album's rows", () -> downloadedTitles(main).size() == 5);
        assertTrue(db.getSongByFileName(folder.getPath() + "/", "02 High Tide.wav").get(0).getLyric().contains("The tide comes in"));

        // a NAS playlist downloaded from its details becomes a local playlist of its songs
        QCL_AudioEntry morning = new QCL_AudioEntry();
        morning.setLinkID("2");
        QCL_AudioEntry chime = new QCL_AudioEntry();
        chime.setLinkID("7");
        PlaylistConfig config = new PlaylistConfig();
        config.setPlaylistName("Road Trip");
        assertEquals(0, CommonResource.getMusicStationAPI().addNewPlaylist(8, new ArrayList<>(Arrays.asList(morning, chime)), config));
        drawer(main, "Playlist");
        waitFor("the playlists", () -> AppDriver.texts(main).contains("Road Trip"));
        info(main, "Road Trip");
        waitFor("the playlist's details", () -> AppDriver.texts(main).contains("Download"));
        tap(main, "Download");
        waitFor("the playlist's files", () -> new File(folder, "02 Morning.wav").isFile() && new File(folder, "Chime.wav").isFile());
        waitFor("the local playlist", () -> db.getSongListFromPlaylistByDefault(folder.getPath() + "/", "Road Trip").size() == 2);
        AppDriver.show(main, "download-playlist");
    }

    /**
     * Completed, failed and auto downloads show in their sections of the download center, reached from the
     * drawer's transfer status; a failed one is retried, one is removed, the completed ones are cleared, then all
     * are removed.
     */
    @Test
    public void downloadCenter() throws Exception {
        MainNavigationDrawerActivity main = mSteps.login();
        File folder = new File(FileListManagerUtil.getDownloadPath(main));
        drawer(main, "Songs");
        waitFor("the songs", () -> AppDriver.texts(main).contains("Undertow"));
        download(main, "Dawn", "Morning");
        DownloadService service = mSteps.service.get();
        waitFor("Dawn and Morning", () -> service.getFileCompletedCount() == 2);
        // once all are done, the summary notification tells it and leads to the download center
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        waitFor("the summary notification", () -> Shadows.shadowOf(notifications).size() == 1);
        Notification summary = Shadows.shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.str_download_status), summary.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(DownloadCenterActivity.class.getName(), Shadows.shadowOf(summary.contentIntent).getSavedIntent().getComponent().getClassName());

        // the phone's storage is full: two more downloads fail, and so does the auto download of a played song
        DownloadSteps.freeSpace(folder, 0);
        download(main, "Noon", "Low Tide");
        waitFor("the failures", () -> service.getFileFailedCount() == 2);
        SystemConfig.AUTO_DOWNLOAD = true;
        drawer(main, "Album");
        waitFor("the albums", () -> AppDriver.texts(main).contains("Signals"));
        tap(main, "Signals");
        waitFor("the album", () -> AppDriver.texts(main).contains("Chime"));
        tap(main, "Chime");
        waitFor("the auto download's failure", () -> service.getFileFailedCount() == 3);
        DownloadSteps.freeSpace(folder, 100000);

        main.findViewById(R.id.transferStatus).performClick();
        Activity status = AppDriver.follow(main);
        assertEquals(TransferStatusActivity.class, status.getClass());
        TextView incomplete = status.findViewById(R.id.textView_IncompleteCount);
        waitFor("the summary", () -> "3".contentEquals(incomplete.getText()));
        status.findViewById(R.id.include_summary_info_download).performClick();
        Activity center = AppDriver.follow(status);
        assertEquals(DownloadCenterActivity.class, center.getClass());
        waitFor("the sections", () -> AppDriver.texts(center).matches("(?s)Incomplete\\n3\\n.*Auto downloads\\n1\\nChime.wav\\n.*Not enough space in the download folder.\\n"
                + ".*Incomplete tasks\\W+2\\n.*Not enough space in the download folder.\\n.*Not enough space in the download folder.\\n.*Completed tasks\\W+2\\n.*"));
        AppDriver.show(center, "download-center");

        rowButton(center, "03 Noon.wav", R.id.button_TransferStart);
        waitFor("the retry", () -> new File(folder, "03 Noon.wav").isFile() && AppDriver.texts(center).matches("(?s).*Completed tasks\\W+3\\n.*"));
        rowButton(center, "01 Low Tide.wav", R.id.button_TransferRemove);
        waitFor("the removal", () -> !AppDriver.texts(center).contains("Low Tide"));
        centerAction(center, R.id.action_remove_completed);
        waitFor("the completed ones cleared", () -> !AppDriver.texts(center).contains("Completed tasks"));
        AppDriver.show(center, "download-center-cleared");
        centerAction(center, R.id.action_remove_all);
        waitFor("all removed", () -> service.getDownloadList().isEmpty() && !AppDriver.texts(center).contains("Chime"));
    }

    /**
     * A fresh start that opens the download center first (as its notification does), before anything bound the
     * download service, fills in the summary there.
     */
    @Test
    public void downloadCenterShowsTheSummaryOnAFirstVisit() {
        Activity center = AppDriver.start(DownloadCenterActivity.class, new Intent(AppDriver.context(), DownloadCenterActivity.class));
        TextView rate = center.findViewById(R.id.textView_TransferRate);
        waitFor("the summary", () -> rate.getText().toString().endsWith("/s"));
    }

    /** The phone's network becomes this kind (ConnectivityManager.TYPE_*), as Android tells the app. */
    private static void network(int type) {
        Context context = AppDriver.context();
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    /**
     * With "Wi-Fi only" on, a download waits while the phone is on mobile data and starts once Wi-Fi is
     * back; a download that would pass the folder-size limit stops; choosing another download folder moves the
     * unfinished download there, where it completes.
     */
    @Test
    public void downloadRules() throws Exception {
        MainNavigationDrawerActivity main = mSteps.login();
        File folder = new File(FileListManagerUtil.getDownloadPath(main));
        network(ConnectivityManager.TYPE_MOBILE);
        main.findViewById(R.id.settings).performClick();
        Activity settings = AppDriver.follow(main);
        settings.findViewById(R.id.wifiOnly).performClick();
        assertTrue(SystemConfig.WIFI_ONLY);
        UiSteps.ok();

        drawer(main, "Songs");
        waitFor("the songs", () -> AppDriver.texts(main).contains("Undertow"));
        download(main, "Dawn");
        DownloadService service = mSteps.service.get();
        waitFor("the hold", () -> status(service, "01 Dawn.wav") == 7);
        assertFalse(new File(folder, "01 Dawn.wav").exists());
        network(ConnectivityManager.TYPE_WIFI);
        waitFor("the download on Wi-Fi", () -> new File(folder, "01 Dawn.wav").isFile() && service.getFileCompletedCount() == 1);

        // the folder holds 10 KB less than its limit (500 MB, the first choice): Morning does not fit
        try (RandomAccessFile big = new RandomAccessFile(new File(folder, "big.bin"), "rw")) {
            big.setLength(500L * 1024 * 1024 - 10 * 1024);
        }
        download(main, "Morning");
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        waitFor("the limit", () -> service.getFileFailedCount() == 1 && Shadows.shadowOf(notifications).getAllNotifications().stream().anyMatch(
                n -> n.extras.getString(Notification.EXTRA_TEXT, "").contains(main.getString(R.string.str_out_of_space))));
        assertFalse(new File(folder, "02 Morning.wav").exists());

        // another folder is chosen in the settings: the unfinished download moves there and completes
        File road = new File(folder, "Road");
        assertTrue(road.mkdir());
        DownloadSteps.freeSpace(road, 100000);
        settings.findViewById(R.id.folder_path).performClick();
        UiSteps.dialogChoose("Road");
        UiSteps.ok();
        waitFor("the question", () -> UiSteps.dialogTexts().contains(main.getString(R.string.download_status_has_download_task_message)));
        UiSteps.ok();
        waitFor("the download in the new folder", () -> new File(road, "02 Morning.wav").isFile());
        assertEquals(road.getPath() + "/", FileListManagerUtil.getDownloadPath(main));
    }
}
