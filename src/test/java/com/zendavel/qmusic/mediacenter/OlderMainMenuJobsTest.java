/*
 * Drives the older main screen end to end under Robolectric. setUp resets the static player and
 * download managers, points bindService for the player and download services at real created
 * instances, and gives every shadow media player a length. The test fills the library through the
 * driver's music API, logs in, starts MainMenu with the session's server, then checks the home
 * gallery, each side-menu list, paging and playback. The helpers read the screen's own views while
 * advancing the main looper, so each check polls until the screen's asynchronous loads have
 * settled.
 */
package com.zendavel.qmusic.mediacenter;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UiSteps;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.transferstatus.DownloadManager;
import com.zendavel.qmusic.transferstatus.DownloadService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The older main screen (mediacenter/MainMenu), started as the older login
 * screen starts it (extra "server" = the logged-in server), does its jobs against the NAS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp", shadows = UiSteps.DeviceAudioManager.class)
public class OlderMainMenuJobsTest {
    /**
     * Each test gets a fresh root folder for the driver; the paging step writes extra songs under
     * its library/Multimedia/Bulk folder.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private AppDriver mDriver;
    private ServiceController<AudioPlayerService> mPlayerService;
    private ServiceController<DownloadService> mDownloadService;
    /**
     * Stays null until the test builds the screen, so tearDown only pauses and destroys a screen
     * that exists.
     */
    private ActivityController<MainMenu> mMenu;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver(mTmp.getRoot());
        // a new start of the app: no player manager of an earlier test is kept
        Field manager = AudioPlayerManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        DownloadManager.deInitialize();
        // the player and download services bind as Android would
        Application app = (Application) AppDriver.context();
        mPlayerService = Robolectric.buildService(AudioPlayerService.class).create();
        // Registering each service's own binder for its intent lets the screen's bindService
        // connect to these created instances; the player's onBind gets the matching intent, the
        // download service's gets null.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayerService.class),
                new ComponentName(app, AudioPlayerService.class), mPlayerService.get().onBind(new Intent(app, AudioPlayerService.class)));
        mDownloadService = Robolectric.buildService(DownloadService.class).create();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class),
                new ComponentName(app, DownloadService.class), mDownloadService.get().onBind(null));
        // Every source a shadow player opens reports a 3000 ms duration and no preparation delay,
        // so playback can start and report isPlaying.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void tearDown() throws Exception {
        if (mMenu != null) {
            // the screen leaves the front: its play bar's poll ends before the screen and the services do
            mMenu.pause();
            // join has no timeout, so a progress thread that keeps running after pause would hang
            // tearDown; it must end before stop and destroy.
            Field poll = MainMenu.class.getDeclaredField("mUpdateProgressThread");
            poll.setAccessible(true);
            if (poll.get(mMenu.get()) != null)
                ((Thread) poll.get(mMenu.get())).join();
            mMenu.stop().destroy();
        }
        // The download manager is cleared before the driver and services stop, matching the reset
        // done in setUp.
        DownloadManager.deInitialize();
        mDriver.stop();
        mDownloadService.destroy();
        mPlayerService.destroy();
    }

    @Test
    public void theSideMenuListsTheLibraryTheHomeShowsRandomAlbumsAndATappedSongPlays() throws Exception {
        // The first two songs the API lists become favourites and the third goes into Road Mix;
        // the favourites list later reads Chime and Dawn.
        JSONArray songs = mDriver.musicApi("list", "act", "songs").getJSONArray("items");
        mDriver.musicApi("file", "act", "favorite_add", "songs", songs.getJSONObject(0).getString("linkId") + "," + songs.getJSONObject(1).getString("linkId"));
        mDriver.musicApi("playlist", "act", "add", "name", "Road Mix", "songs", songs.getJSONObject(2).getString("linkId"));
        UiSteps.login(mDriver);
        // started as the older login screen starts it, with the server logged in to
        Intent intent = new Intent(AppDriver.context(), MainMenu.class).putExtra("server", CommonResource.getSessionInfo().getServer());
        mMenu = Robolectric.buildActivity(MainMenu.class, intent).setup();
        MainMenu menu = mMenu.get();

        // home: a gallery of random albums and artists; a tapped album plays
        AdapterView<?> gallery = menu.findViewById(R.id.gallery_SlideThumbnail);
        // Seven entries means the three albums plus the four artists the library holds.
        waitFor(menu, "the home gallery", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 7);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < gallery.getAdapter().getCount(); i++)
            shown.add(((QCL_AudioEntry) gallery.getAdapter().getItem(i)).getTitle());
        assertEquals(Set.of("First Light", "Signals", "Waves", "Bell Works", "Guest Voice", "Stand-in Quartet", "Tone Collective"), Set.copyOf(shown));
        AppDriver.show(menu, "older-main-home");
        // Selecting before clicking mirrors a tap on a visible item; the index is passed as both
        // position and id.
        int waves = shown.indexOf("Waves");
        gallery.setSelection(waves);
        gallery.performItemClick(gallery.getAdapter().getView(waves, null, gallery), waves, waves);
        // The queue holds the album's songs in track order, not by title.
        waitFor(menu, "the album playing", () -> player().isPlaying() && titles(player().getQueue()).equals(List.of("Low Tide", "High Tide", "Undertow")));

        // the side menu's lists (asked 100 a page) as the NAS has them
        assertEquals(List.of("Chime", "Dawn", "High Tide", "Low Tide", "Morning", "Noon", "Undertow"), open(menu, R.string.str_songs));
        assertEquals(List.of("First Light", "Signals", "Waves"), open(menu, R.string.str_album));
        assertEquals(List.of("Bell Works", "Guest Voice", "Stand-in Quartet", "Tone Collective"), open(menu, R.string.str_artist));
        assertEquals(List.of("Ambient", "Electronic", "Jazz"), open(menu, R.string.str_genre));
        assertEquals(List.of("Multimedia", "Public"), open(menu, R.string.str_folders));
        // This order is by when each song was added, unlike the title order of the songs list.
        assertEquals(List.of("Chime", "Undertow", "High Tide", "Low Tide", "Noon", "Morning", "Dawn"), open(menu, R.string.str_recently_added));
        assertEquals(List.of("Chime", "Dawn"), open(menu, R.string.str_my_favorite));
        assertEquals(List.of("Road Mix"), open(menu, R.string.playlist));

        // 150 songs more: the songs come 100 a page, the next page when the list is scrolled to its end
        File bulk = new File(mTmp.getRoot(), "library/Multimedia/Bulk");
        assertTrue(bulk.mkdirs());
        for (int i = 1; i <= 150; i++)
            Files.write(new File(bulk, String.format("Zz %03d.wav", i)).toPath(), new byte[0]);
        // The library now holds 7 + 150 = 157 songs, of which the first page shows 100.
        assertEquals(100, open(menu, R.string.str_songs).size());
        ListView list = list(menu);
        // Selecting row 99 and laying out scrolls to the last loaded row, which makes the screen
        // fetch the next page; 157 rows means both pages are joined.
        list.setSelection(99);
        UiSteps.layout(menu.getWindow().getDecorView());
        waitFor(menu, "the second page", () -> rows(menu) != null && rows(menu).size() == 157);

        // back at the top, a tapped song plays, then the 49 songs after it
        list.setSelection(0);
        // The songs list reads Chime, Dawn, High Tide, Low Tide, Morning, Noon, Undertow, then Zz
        // 001 onward, so the queue is Noon, Undertow and Zz 001 to Zz 048: 1 + 1 + 48 = 50.
        UiSteps.tap(menu, "Noon");
        // The play bar's album text view must show the playing title too.
        waitFor(menu, "Noon playing", () -> player().isPlaying() && "Noon".equals(player().getTitleName())
                && player().getQueue().size() == 50 && titles(player().getQueue()).subList(0, 3).equals(List.of("Noon", "Undertow", "Zz 001"))
                && "Noon".contentEquals(((TextView) menu.findViewById(R.id.textView_Album)).getText()));
        AppDriver.show(menu, "older-main-songs");
    }

    private AudioPlayerService player() {
        return mPlayerService.get();
    }

    private static List<String> titles(List<QCL_AudioEntry> entries) {
        List<String> titles = new ArrayList<>();
        // Iterating a copy keeps the loop apart from changes the player makes to its queue while
        // it runs.
        for (QCL_AudioEntry entry : new ArrayList<>(entries))
            titles.add(entry.getTitle());
        return titles;
    }

    private static void waitFor(MainMenu menu, String what, BooleanSupplier condition) {
        AppDriver.waitUntil(what, () -> {
            // the screen's loads start after its short delays
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** Opens the side menu's entry `name` and gives the rows of the list it shows. */
    private static List<String> open(MainMenu menu, int name) {
        // The side menu is looked up from the root view, since page lists reuse the same list id
        // inside the content flipper.
        ListView side = (ListView) menu.findViewById(R.id.textView_MainMenuServerName).getRootView().findViewById(R.id.listView_mainmenu_commonlist);
        for (int i = 0; i < side.getAdapter().getCount(); i++) {
            View item = side.getAdapter().getView(i, null, side);
            // Entries are matched by their label, so their order in the menu does not matter; no
            // match ends in an AssertionError.
            if (menu.getString(name).contentEquals(((TextView) item.findViewById(R.id.textView_sidebar_type)).getText())) {
                side.performItemClick(item, i, i);
                // The wait ends once rows returns a list, that is once loading is gone and the
                // page's list has an adapter.
                waitFor(menu, "the list " + menu.getString(name), () -> rows(menu) != null);
                return rows(menu);
            }
        }
        throw new AssertionError("no side menu entry " + menu.getString(name));
    }

    /** The rows of the list the shown page holds (null while it loads). */
    private static List<String> rows(MainMenu menu) {
        // While the loading layout is in the view tree the page counts as still loading.
        if (menu.findViewById(R.id.relativelayout_loading) != null)
            return null;
        ListView list = list(menu);
        if (list == null || list.getAdapter() == null)
            return null;
        Adapter adapter = list.getAdapter();
        // Unwrapping the header and footer adapter counts only the data rows, not added header or
        // footer views.
        if (adapter instanceof HeaderViewListAdapter)
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(firstText(adapter.getView(i, null, list)));
        return rows;
    }

    /** The list the shown page holds. */
    private static ListView list(MainMenu menu) {
        // A page may itself be a flipper, in which case its current child holds the list.
        View page = ((ViewFlipper) menu.findViewById(R.id.include_mainmenu_content)).getCurrentView();
        if (page instanceof ViewFlipper)
            page = ((ViewFlipper) page).getCurrentView();
        return page.findViewById(R.id.listView_mainmenu_commonlist);
    }

    /**
     * Depth first: a TextView gives its text even when empty, but inside groups empty texts are
     * skipped; null when no text is found.
     */
    private static String firstText(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null && !text.isEmpty())
                    return text;
            }
        return null;
    }

}
