/*
 * Logs in through DownloadSteps, then starts each older setting screen with an explicit intent and
 * drives it. The settings screen stays open across the steps, so its same-file spinner decides how
 * the two later downloads of Dawn treat the file already in the download folder. The test then
 * checks the Wi-Fi-only and size-limit settings, picks a download folder by browsing a storage
 * (also after the browser is made again) and through the chooser, reads the About page's version,
 * and edits a song's year on the details page until the NAS's tags file holds it.
 */
package com.zendavel.qmusic.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.qnapcomm.common.library.sdcard.QCL_StorageHelper;
import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.detailinfo.DetailInfoActivity;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.transferstatus.DownloadService;
import com.zendavel.qmusic.transferstatus.DownloadSteps;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import static com.zendavel.qmusic.UiSteps.*;
import static com.zendavel.qmusic.transferstatus.DownloadSteps.download;
import static com.zendavel.qmusic.transferstatus.DownloadSteps.drawer;
import static com.zendavel.qmusic.transferstatus.DownloadSteps.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The older settings screen, about page, folder browser and download folder chooser, and the
 * older song details page, each started as Android starts it (explicit intent, the extras its code reads) after a
 * login to the NAS stand-in. The settings screen's same-file rule is what a download keeps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OlderSettingScreensJobsTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    /**
     * Owns the driver, the download service reference and the steps' shutdown; mDriver is taken
     * from it so both use one NAS.
     */
    private DownloadSteps mSteps;
    private AppDriver mDriver;

    @Before
    public void setUp() throws Exception {
        mSteps = new DownloadSteps(mTmp.getRoot());
        mDriver = mSteps.driver;
    }

    @After
    public void tearDown() {
        mSteps.stop();
    }

    /**
     * Gives the intent its class, then lays out and idles so views are measured and posted work is
     * done before any tap.
     */
    private static Activity start(Class<? extends Activity> cls, Intent intent) {
        Activity activity = AppDriver.start(cls, intent.setClass(AppDriver.context(), cls));
        layout(activity.getWindow().getDecorView());
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void settingsKeptFolderChosenVersionAndSongDetailsShown() throws Exception {
        MainNavigationDrawerActivity main = login(mDriver);
        SharedPreferences prefs = AppDriver.context().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
        Activity settings = start(SystemSetting.class, new Intent());

        // the same-file rule: "Skip" leaves a song already in the download folder, "Overwrite" replaces it
        Spinner rule = settings.findViewById(R.id.spinner_SameFileForDownload);
        // Same name and folder the download of Dawn writes to, with three known bytes that show
        // whether it was replaced.
        File dawn = new File(FileListManagerUtil.getDownloadPath(main), "01 Dawn.wav");
        Files.write(dawn.toPath(), new byte[]{1, 2, 3});
        // A Spinner reports a new selection only after a layout pass, so the layout and idle below
        // apply the rule before any download.
        rule.setSelection(1);
        layout(settings.getWindow().getDecorView());
        ShadowLooper.idleMainLooper();
        assertEquals("Skip the existing file", rule.getSelectedItem().toString());
        drawer(main, "Songs");
        waitFor("the songs", () -> AppDriver.texts(main).contains("Undertow"));
        download(main, "Dawn");
        DownloadService service = mSteps.service.get();
        // The wait ends at status 2 or 6 so it ends however the download ends; the next line
        // requires 6 for this file.
        waitFor("Dawn's download ended", () -> service.getDownloadList().stream().anyMatch(i -> i.getTransferStatus() == 2 || i.getTransferStatus() == 6));
        assertTrue(service.getDownloadList().stream().anyMatch(i -> dawn.getName().equals(i.getDestFileName()) && i.getTransferStatus() == 6));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(dawn.toPath()));
        // Skip neither replaces the file nor writes a numbered copy beside it.
        assertFalse(new File(dawn.getParent(), "01 Dawn(1).wav").exists());
        // Position 0 is Overwrite; this download must end at status 2 with the NAS's bytes.
        rule.setSelection(0);
        layout(settings.getWindow().getDecorView());
        ShadowLooper.idleMainLooper();
        download(main, "Dawn");
        waitFor("Dawn downloaded", () -> service.getDownloadList().stream().anyMatch(i -> i.getTransferStatus() == 2));
        File nasDawn = new File(mDriver.nas.getState().getLibraryDir(), "Multimedia/Stand-in Quartet/First Light/01 Dawn.wav");
        assertArrayEquals(Files.readAllBytes(nasDawn.toPath()), Files.readAllBytes(dawn.toPath()));

        settings.findViewById(R.id.button_WifiOnly).performClick();
        ((Spinner) settings.findViewById(R.id.Spinner_LimitSize)).setSelection(2);
        layout(settings.getWindow().getDecorView());
        ShadowLooper.idleMainLooper();
        assertTrue(SystemConfig.WIFI_ONLY && prefs.getBoolean("wifi_only", false));
        // The spinner's position 2 is stored as limit value 2.
        assertEquals(2, CommonResource.getDownloadFolderLimitedValue(settings));

        // "Change" lists the storages; a folder of one is browsed into and confirmed
        tap(settings, "Change");
        Activity storages = AppDriver.follow(settings);
        assertEquals(6, storages.getIntent().getIntExtra("MODE", 0));
        // The first storage path; Songs is made in it so the browser has a folder to list.
        File volume = new File(QCL_StorageHelper.mPaths[0]);
        new File(volume, "Songs").mkdirs();
        tap(storages, volume.getName());
        AppDriver.waitUntil("the storage's folders", () -> AppDriver.texts(storages).contains("Songs\n"));
        // made again (as on turning the phone), the screen lists the storages, which open as before
        Activity volumes = recreate(storages);
        tap(volumes, volume.getName());
        AppDriver.waitUntil("the storage's folders again", () -> AppDriver.texts(volumes).contains("Songs\n"));
        tap(volumes, "Songs");
        AppDriver.waitUntil("the folder", () -> AppDriver.texts(volumes).contains("Use this folder"));
        tap(volumes, "Use this folder");
        // The chosen path ends with a slash, as both the preference and SystemConfig keep it.
        String chosen = volume.getPath() + "/Songs/";
        assertTrue(volumes.isFinishing());
        assertEquals(chosen, CommonResource.getDownloadPath(settings));
        assertEquals(chosen, SystemConfig.DOWNLOAD_FOLDER_PATH);
        // A fresh settings screen shows the chosen path followed by its Reset button.
        assertTrue(AppDriver.texts(start(SystemSetting.class, new Intent())).contains(chosen + "\nReset\n"));

        // the chooser keeps the storage's default folder, or browses the storage (MODE 5)
        Intent choose = new Intent().putExtra("MODE", 6).putExtra("FOLDER", volume.getPath());
        // The default folder is the storage's app folder under Android/data, ending in
        // localfolder/.
        start(ChooseDownloadFolderPathActivity.class, choose).findViewById(R.id.button_DownloadFolderDefaultPath).performClick();
        assertEquals(volume.getPath() + "/Android/data/com.zendavel.qmusic/localfolder/", CommonResource.getDownloadPath(settings));
        Activity chooser = start(ChooseDownloadFolderPathActivity.class, choose);
        tap(chooser, "Choose another folder");
        Activity folder = AppDriver.follow(chooser);
        assertEquals(5, folder.getIntent().getIntExtra("MODE", 0));
        AppDriver.waitUntil("the storage's folders", () -> AppDriver.texts(folder).contains("Songs\n"));

        assertTrue(AppDriver.texts(start(About.class, new Intent())).contains("Version 1.0\n"));

        // a song's details, opened as the main screen's "detail info" opens them; the year edited on the NAS
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        // Searches the music service by name and calls the popup handler with the first entry, as
        // the menu's detail info item would.
        CommonResource.getMusicStationAPI().getSearchSongList(rows, "Dawn", "name");
        main.onPopupMenuItemClick(new RoboMenuItem(R.id.detail_info_action), CommonResource.rowsToAudioEntryList(rows).get(0));
        Activity detail = AppDriver.follow(main);
        assertTrue(detail instanceof DetailInfoActivity);
        String shown = AppDriver.texts(detail);
        assertTrue(shown, shown.contains("Title\nDawn\nArtist\nStand-in Quartet\nAlbum\nFirst Light\n") && shown.contains("Year\n2019\n"));
        detail.findViewById(R.id.year_layout).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("2020");
        ok();
        Shadows.shadowOf(detail).clickMenuItem(R.id.action_done);
        File tags = new File(mDriver.nas.getState().getLibraryDir(), "tags.txt");
        AppDriver.waitUntil("the NAS keeps the year", () -> {
            try {
                // The NAS keeps tags as tab-separated lines; the file is read again on each check
                // until the year is 2020, and an IOException fails the test.
                return new String(Files.readAllBytes(tags.toPath())).contains("01 Dawn.wav\tDawn\tStand-in Quartet\tFirst Light\tStand-in Quartet\tJazz\t2020\t");
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }
}
