/*
 * Walks each drawer page of the main screen as a user would: drawer entries, row and info taps,
 * the toolbar's More sheet, dialogs and back. Each test builds an AppDriver on a temporary folder,
 * clears the player manager's singleton, and logs in through the splash and the server list. The
 * NAS's state is prepared or read directly, with mDriver.musicApi calls and with files written
 * under the folder's "library" directory. player() binds the player service and records every
 * address the media framework is asked to open in mStreams. Local addresses are also requested, so
 * the NAS sees the stream. The helpers look up the shown page in content_container on every call,
 * so they always read the current page, and waitFor polls until a page's rows or texts match.
 */
package com.zendavel.qmusic.home;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qnapcomm.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.qnapcomm.base.ui.widget.folderview.QBU_FolderView;
import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.InitialSplash;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.folders.FoldersFragment;
import com.zendavel.qmusic.frequentelyplay.FrequentelyPlayFragment;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.main.MenuItemData;
import com.zendavel.qmusic.myfavorite.MyFavoriteFragment;
import com.zendavel.qmusic.privatecollection.PrivateCollectionFragment;
import com.zendavel.qmusic.qsync.QsyncFragment;
import com.zendavel.qmusic.recentlyadded.RecentlyAddedFragment;
import com.zendavel.qmusic.trashcan.TrashCanFragment;
import com.zendavel.qmusic.tunein.MyFavoriteRadioFragment;
import com.zendavel.qmusic.tunein.TuneInFragment;
import com.zendavel.qmusic.uicomponent.SlideThumbnailGallery;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Browsing the library: each page of the main screen's drawer against the NAS stand-in's
 * sample library, as a user goes (drawer, taps, the "More" sheet, back).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp", shadows = BrowseJobsTest.DeviceAudioManager.class)
public class BrowseJobsTest {
    /**
     * The audio manager as a device has it: it takes the player's "bgm_state=true" without the
     * closing ';' that Robolectric's own shadow insists on.
     */
    @Implements(AudioManager.class)
    public static class DeviceAudioManager extends ShadowAudioManager {
        /**
         * Adds the ';' only when it is missing. "bgm_state=true" becomes "bgm_state=true;", and a
         * string already ending in ';' passes unchanged.
         */
        @Implementation
        @Override
        protected void setParameters(String keyValuePairs) {
            super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
        }
    }

    /**
     * A new folder for each test, holding the NAS library that the helpers below write into.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private AppDriver mDriver;
    /**
     * Set after the first login, so a second login in the same test reuses the saved server
     * instead of saving it again.
     */
    private boolean mServerSaved;
    /** The stand-in's music session the test itself uses. */
    /** The stream addresses the player opened. */
    private final List<String> mStreams = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver(mTmp.getRoot());
        // a new start of the app: no player manager left from an earlier test
        Field manager = AudioPlayerManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    // ---- the journeys ----

    @Test
    public void homeShowsRandomAlbumsAndArtistsAndItsBottomBarFetchesAndPlays() throws Exception {
        // The player is set up before login so that the first stream is recorded.
        player();
        // Creates a user playlist on the NAS from album Waves' songs before the app logs in.
        mDriver.musicApi("playlist", "act", "add", "name", "Road Mix", "songs", songIds("album", "Waves"));
        MainNavigationDrawerActivity main = login();

        // The slide gallery's items must include at least one album and one artist.
        android.widget.Adapter gallery = ((android.widget.AdapterView<?>) main.findViewById(R.id.gallery_SlideThumbnail)).getAdapter();
        List<String> types = new ArrayList<>();
        for (int i = 0; i < gallery.getCount(); i++)
            types.add(((QCL_AudioEntry) gallery.getItem(i)).getFileType());
        assertTrue(types.toString(), types.contains("album") && types.contains("artist"));

        // The expected list comes straight from the NAS, and the button must queue exactly these
        // titles in the same order.
        List<String> recent = titles(mDriver.musicApi("list", "act", "last_import"));
        main.findViewById(R.id.recentlyAdded).performClick();
        waitFor("recently added playing", () -> titles(nowPlaying()).equals(recent));

        main.findViewById(R.id.randomList).performClick();
        waitFor("the random playlist playing", () -> titles(nowPlaying()).equals(List.of("High Tide", "Low Tide", "Undertow")));

        main.findViewById(R.id.randomSong).performClick();
        // Seven songs queued, and the first must have a non-empty title.
        waitFor("random songs playing", () -> nowPlaying().size() == 7 && !nowPlaying().get(0).getTitle().isEmpty());
        waitFor("the player streaming from the NAS", () -> !mStreams.isEmpty());

        // with no favourites the favourites button says there is nothing to play
        main.findViewById(R.id.myFavorite).performClick();
        // With no favourites, the button only shows the noAll toast.
        waitFor("the empty toast", () -> main.getString(R.string.noAll).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void songsPageInAtHalfAPageSortAndViewModeAreKeptAndRefreshReloads() throws Exception {
        // 300 untagged songs on top of the seven sample songs, 307 in all, so the first page stops
        // at 250 and a second page holds the rest.
        bulkSongs(300);
        MainNavigationDrawerActivity main = login();
        homeLeaf(main, R.id.home_menu_songs);
        waitFor("the first page", () -> rowCount(main) == 250);

        // half a page from the end of what is loaded asks for the next page
        list(main).scrollToPosition(60);
        idle();
        assertTrue(lastShownRow(main) < 124);
        assertEquals(250, rowCount(main));
        // Scrolling to 130 passes the halfway point of the 250 loaded rows, so the next page
        // loads: 250 + 57 = 307.
        list(main).scrollToPosition(130);
        idle();
        waitFor("the second page", () -> rowCount(main) == 307);

        more(main, "Sort");
        // false taps the descending button. "Undertow" sorts last of all titles ("Bulk …" and the
        // sample songs), so descending puts it first.
        sortDialog("Title", false);
        waitFor("sorted by title, descending", () -> firstRowTitle(main).equals("Undertow"));

        // The view mode is 0 or 1, so 1 - mode is the other mode after the toggle.
        int mode = list(main).getCurrentViewMode();
        more(main, "Grid or list");
        assertEquals(1 - mode, list(main).getCurrentViewMode());

        // another page keeps its own order but the same view mode
        List<String> recent = titles(mDriver.musicApi("list", "act", "last_import"));
        drawer(main, "Recently added");
        // The recently added page must show every recent song and the NAS's first title on top,
        // unaffected by the songs page's sort. The view mode, though, is carried over.
        waitFor("recently added", () -> shown(main) instanceof RecentlyAddedFragment && rowCount(main) == recent.size());
        assertEquals(recent.get(0), firstRowTitle(main));
        assertEquals(1 - mode, list(main).getCurrentViewMode());

        // refresh: a song added on the NAS shows up
        homeLeaf(main, R.id.home_menu_songs);
        waitFor("the songs page", () -> shown(main) instanceof SongsFragment);
        // Written after the page is open, so only Refresh can bring it in. Descending by title
        // puts "Zebra Crossing" at the top.
        writeSong("Multimedia/Zebra Crossing.wav");
        more(main, "Refresh");
        waitFor("the refreshed first page", () -> rowCount(main) == 250 && firstRowTitle(main).equals("Zebra Crossing"));

        // the sort is kept for the page: a new session opens the songs sorted as left
        main.finish();
        MainNavigationDrawerActivity again = login();
        homeLeaf(again, R.id.home_menu_songs);
        waitFor("the songs page sorted as left", () -> rowCount(again) == 250 && firstRowTitle(again).equals("Zebra Crossing"));
    }

    @Test
    public void artistsAlbumsAndGenresOpenTheirSongs() throws Exception {
        MainNavigationDrawerActivity main = login();

        homeLeaf(main, R.id.home_menu_album);
        waitFor("the albums", () -> page(main).contains("Waves"));
        tap(main, "First Light");
        // The album's tracks must show in track order.
        waitFor("the album's tracks", () -> shown(main) instanceof AlbumSpecificDetailFragment && rows(main).equals(List.of("Dawn", "Morning", "Noon")));
        back(main);
        waitFor("the albums again", () -> shown(main) instanceof AlbumFragment);

        homeLeaf(main, R.id.home_menu_artist);
        waitFor("the artists", () -> page(main).contains("Tone Collective"));
        tap(main, "Tone Collective");
        waitFor("the artist's songs", () -> shown(main) instanceof ArtistSpecificDetailFragment && rows(main).equals(List.of("High Tide", "Low Tide")));
        back(main);

        homeLeaf(main, R.id.home_menu_genre);
        waitFor("the genres", () -> page(main).contains("Ambient"));
        tap(main, "Ambient");
        waitFor("the genre's songs", () -> shown(main) instanceof GenreSpecificDetailFragment && rows(main).equals(List.of("High Tide", "Low Tide", "Undertow")));
    }

    @Test
    public void anAlbumOrArtistFoundEmptyLeavesItsListOnBack() throws Exception {
        MainNavigationDrawerActivity main = login();
        homeLeaf(main, R.id.home_menu_artist);
        waitFor("the artists", () -> page(main).contains("Bell Works"));
        homeLeaf(main, R.id.home_menu_album);
        waitFor("the albums", () -> page(main).contains("Signals"));
        // the album's only song (Bell Works' only one) goes to the trash on the NAS meanwhile
        mDriver.musicApi("file", "act", "delete", "songs", songIds("album", "Signals"));
        tap(main, "Signals");
        // Opening the emptied album shows the no-files text, and back must then drop it from the
        // album list.
        waitFor("the empty album", () -> shown(main) instanceof AlbumSpecificDetailFragment && page(main).contains(main.getString(R.string.no_files_in_this_folder)));
        back(main);
        waitFor("the albums again", () -> shown(main) instanceof AlbumFragment && page(main).contains("Waves"));
        assertFalse(page(main).contains("Signals"));

        homeLeaf(main, R.id.home_menu_artist);
        waitFor("the artists", () -> shown(main) instanceof ArtistFragment && page(main).contains("Bell Works"));
        tap(main, "Bell Works");
        // The same for the artist: opened empty, and gone from the artist list after back.
        waitFor("the empty artist", () -> shown(main) instanceof ArtistSpecificDetailFragment && page(main).contains(main.getString(R.string.no_files_in_this_folder)));
        back(main);
        waitFor("the artists again", () -> shown(main) instanceof ArtistFragment && page(main).contains("Tone Collective"));
        assertFalse(page(main).contains("Bell Works"));
    }

    @Test
    public void foldersWalkTheNasFolderTreeWithItsPathBar() throws Exception {
        MainNavigationDrawerActivity main = login();
        drawer(main, "Folders");
        // Four top folders while the home folder exists; compare the test without one below.
        waitFor("the top folders", () -> shown(main) instanceof FoldersFragment
                && rows(main).equals(List.of("Multimedia", "Public", "Private collection", "Sync folder")));

        tap(main, "Multimedia");
        waitFor("Multimedia", () -> rows(main).equals(List.of("Stand-in Quartet", "Tone Collective")));
        tap(main, "Stand-in Quartet");
        waitFor("the quartet's folder", () -> rows(main).equals(List.of("First Light")));
        tap(main, "First Light");
        waitFor("the album folder", () -> rows(main).equals(List.of("Dawn", "Morning", "Noon")));
        // The path bar lists the folders after the root, here three deep.
        assertEquals(List.of("Multimedia", "Stand-in Quartet", "First Light"), pathBar(main));

        // back goes up one folder, the path bar's first folder goes up to it
        back(main);
        waitFor("up one folder", () -> rows(main).equals(List.of("First Light")));
        main.findViewById(R.id.CurrentPath2).performClick();
        idle();
        assertEquals(List.of("Stand-in Quartet", "Tone Collective"), rows(main));
        assertEquals(List.of("Multimedia"), pathBar(main));
        main.findViewById(R.id.RootPath).performClick();
        idle();
        assertEquals(List.of("Multimedia", "Public", "Private collection", "Sync folder"), rows(main));

        tap(main, "Private collection");
        waitFor("the private collection's folder", () -> rows(main).contains("Private Tune"));
        back(main);
        waitFor("the top again", () -> rows(main).contains("Sync folder"));
        tap(main, "Sync folder");
        waitFor("the sync folder", () -> rows(main).equals(List.of("Synced Song")));
    }

    @Test
    public void theCollectionPagesListWhatTheNasHolds() throws Exception {
        player();
        // Both changes are made before login, so each page loads them the first time it is opened.
        mDriver.musicApi("file", "act", "favorite_add", "songs", songIds("title", "Noon"));
        mDriver.musicApi("file", "act", "delete", "songs", songIds("title", "Chime"));
        MainNavigationDrawerActivity main = login();

        drawer(main, "Recently added");
        waitFor("recently added", () -> shown(main) instanceof RecentlyAddedFragment
                && rows(main).equals(List.of("Undertow", "High Tide", "Low Tide", "Noon", "Morning", "Dawn")));
        drawer(main, "My favorites");
        waitFor("the favourites", () -> shown(main) instanceof MyFavoriteFragment && rows(main).equals(List.of("Noon")));
        drawer(main, "Private collection");
        waitFor("the private collection", () -> shown(main) instanceof PrivateCollectionFragment && rows(main).equals(List.of("Private Tune")));
        drawer(main, "Sync folder");
        waitFor("the sync folder", () -> shown(main) instanceof QsyncFragment && rows(main).equals(List.of("Synced Song")));
        drawer(main, "Trash can");
        waitFor("the trash", () -> shown(main) instanceof TrashCanFragment && rows(main).equals(List.of("Chime")));

        // most played: a song streamed (with its play counted) tops the page
        homeLeaf(main, R.id.home_menu_songs);
        waitFor("the songs", () -> shown(main) instanceof SongsFragment && rows(main).contains("Morning"));
        tap(main, "Morning");
        // The first stream's address carries "addcounts=1", the marker this test uses for a
        // counted play, which then puts Morning on the frequently played page.
        waitFor("Morning streamed", () -> mStreams.size() > 0 && mStreams.get(0).contains("addcounts=1"));
        drawer(main, "Frequently played");
        waitFor("most played", () -> shown(main) instanceof FrequentelyPlayFragment && rows(main).equals(List.of("Morning")));
    }

    @Test
    public void withoutAHomeFolderThePrivatePagesAreNotOffered() throws Exception {
        // Without library/homes the drawer must still have Folders and Trash can but not the two
        // home pages, and the top folders drop to two.
        deleteTree(new File(mTmp.getRoot(), "library/homes"));
        MainNavigationDrawerActivity main = login();
        List<String> entries = drawerEntries(main);
        assertTrue(entries.toString(), entries.contains("Folders") && entries.contains("Trash can"));
        assertFalse(entries.toString(), entries.contains("Private collection") || entries.contains("Sync folder"));
        drawer(main, "Folders");
        waitFor("the top folders", () -> rows(main).equals(List.of("Multimedia", "Public")));
    }

    @Test
    public void radioBrowsesTheDirectoryAndKeepsFavouriteStations() throws Exception {
        player();
        MainNavigationDrawerActivity main = login();
        drawer(main, "Radio");
        waitFor("the radio directory", () -> shown(main) instanceof TuneInFragment && rows(main).equals(List.of("Classical", "Jazz", "News")));
        tap(main, "Jazz");
        waitFor("the jazz stations", () -> rows(main).equals(List.of("Night Blues Radio", "Stand-in Jazz 101")));

        info(main, "Stand-in Jazz 101");
        sheet(main, main.getString(R.string.add_to_my_fav_radio));
        // The favourite is checked on the NAS itself, not on the page.
        waitFor("the favourite on the NAS", () -> titles(mDriver.musicApi("list", "act", "radio_favorites")).contains("Stand-in Jazz 101"));

        tap(main, "Night Blues Radio");
        // The last stream address must carry "f=radio_2&".
        waitFor("the station streaming", () -> mStreams.size() > 0 && mStreams.get(mStreams.size() - 1).contains("f=radio_2&"));

        drawer(main, "My favorite radio");
        waitFor("the favourite stations", () -> shown(main) instanceof MyFavoriteRadioFragment && rows(main).equals(List.of("Stand-in Jazz 101")));
        info(main, "Stand-in Jazz 101");
        sheet(main, main.getString(R.string.delete));
        // Confirms the delete dialog with its positive button.
        clickDialogButton(Dialog.BUTTON_POSITIVE);
        waitFor("the favourite gone", () -> titles(mDriver.musicApi("list", "act", "radio_favorites")).isEmpty()
                && page(main).contains(main.getString(R.string.my_favorite_radio_empty)));
    }

    @Test
    public void anEmptyPageShowsItsEmptyStateAndALostSessionIsRenewedWhilePaging() throws Exception {
        bulkSongs(300);
        MainNavigationDrawerActivity main = login();
        drawer(main, "Trash can");
        waitFor("the empty trash", () -> shown(main) instanceof TrashCanFragment
                && page(main).contains(main.getString(R.string.all_the_deleted_items_will_be_moved_here)));

        homeLeaf(main, R.id.home_menu_songs);
        waitFor("the first page", () -> rowCount(main) == 250);
        // The current session ID, logged out on the NAS directly so that the app's next request
        // finds it invalid.
        String sid = com.zendavel.qmusic.common.CommonResource.getSessionInfo().getSid();
        mDriver.musicApi("login", "act", "logout", "sid", sid);
        // rows scrolled into view load their covers through checkSession, which finds the session
        // gone and logs in again in the background (the request on hand still goes with the old one)
        int[] top = {0};
        // top[0] = 60 - top[0] alternates the scroll between 60 and 0, so rows keep being bound
        // again until the app holds a new session ID.
        waitFor("a new login", () -> {
            list(main).scrollToPosition(top[0] = 60 - top[0]);
            return !sid.equals(com.zendavel.qmusic.common.CommonResource.getSessionInfo().getSid());
        });
        // Paging past the halfway point then loads the second page, now with the renewed session.
        list(main).scrollToPosition(130);
        waitFor("the second page with the new session", () -> rowCount(main) == 307);
    }

    // ---- driving the app ----

    /** Logs in as the start does and returns the main screen with its home page loaded. */
    private MainNavigationDrawerActivity login() {
        // commit() writes synchronously, so the value is stored before the splash starts.
        AppDriver.context().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit().putInt("second_launch", 1).commit();
        if (!mServerSaved)
            mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        mServerSaved = true;
        // The splash's work runs under 10 seconds of main-looper time before its next activity is
        // followed.
        Activity splash = AppDriver.start(InitialSplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Activity login = AppDriver.follow(splash);
        ListView list = login.findViewById(R.id.server_login_list);
        // The row is built by the adapter and clicked directly, which opens the first saved
        // server.
        list.getAdapter().getView(0, null, list).performClick();
        waitFor("the main screen", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        MainNavigationDrawerActivity main = (MainNavigationDrawerActivity) AppDriver.follow(login);
        // Login counts as done once the home gallery holds items.
        waitFor("the home page", () -> ((SlideThumbnailGallery) main.findViewById(R.id.include_SlideThumbnail)).getCount() > 0);
        return main;
    }

    /**
     * Runs the main looper's due tasks, so a tap's effects apply before the next check.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets the app work, its clock running, until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) {
        // A 20-second real-time limit. Each round moves the looper clock 50 ms and sleeps 10 ms so
        // background threads progress too. The final check runs once more, so a condition met at
        // the last moment still passes.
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

    private static List<String> drawerEntries(MainNavigationDrawerActivity main) {
        ExpandableListView list = main.findViewById(R.id.view_RootMenuList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        // Group 0 is the NAS's entry, and its children are the drawer's pages.
        for (int c = 0; c < adapter.getChildrenCount(0); c++)
            names.add(((MenuItemData) adapter.getChild(0, c)).getName());
        return names;
    }

    /** Taps the drawer's entry under the NAS with this name. */
    private static void drawer(MainNavigationDrawerActivity main, String name) {
        ExpandableListView list = main.findViewById(R.id.view_RootMenuList);
        // The group is expanded first, because getFlatListPosition only maps children of an
        // expanded group.
        list.expandGroup(0);
        int c = drawerEntries(main).indexOf(name);
        assertTrue("no drawer entry " + name + " in " + drawerEntries(main), c >= 0);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // A row made by the adapter is passed to performItemClick with its flat position and ID,
        // as a real tap would supply them.
        View row = adapter.getChildView(0, c, false, null, list);
        list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, c)), adapter.getChildId(0, c));
        idle();
    }

    /** Taps one of the home entry's buttons in the drawer (songs, artists, albums, genres). */
    private static void homeLeaf(MainNavigationDrawerActivity main, int id) {
        ExpandableListView list = main.findViewById(R.id.view_RootMenuList);
        // The home entry's row is found by its localized name, and its buttons are looked up
        // inside that row.
        View row = list.getExpandableListAdapter().getChildView(0, drawerEntries(main).indexOf(main.getString(R.string.str_home)), false, null, list);
        row.findViewById(id).performClick();
        idle();
    }

    private static Fragment shown(MainNavigationDrawerActivity main) {
        // The page on show, or null before any page is added.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    private static QBU_FolderView list(MainNavigationDrawerActivity main) {
        // The folder view is looked up inside the shown page's view each time.
        return shown(main).getView().findViewById(R.id.qbu_flgv_recyclerview);
    }

    private static int rowCount(MainNavigationDrawerActivity main) {
        Fragment fragment = shown(main);
        // -1 while the page or its adapter is not ready, so a wait for 250 keeps polling instead
        // of throwing.
        if (fragment == null || fragment.getView() == null || list(main) == null || list(main).getAdapter() == null)
            return -1;
        return list(main).getAdapter().getItemCount();
    }

    /** The row titles the page's list shows, top to bottom. */
    private static List<String> rows(MainNavigationDrawerActivity main) {
        List<String> titles = new ArrayList<>();
        // Empty when the list is hidden or its parent is not shown, as on empty-state pages. Only
        // rows laid out as children count, not every item in the adapter.
        if (shown(main) == null || shown(main).getView() == null || list(main) == null || list(main).getVisibility() != View.VISIBLE)
            return titles;
        RecyclerView view = list(main);
        if (!((View) view.getParent()).isShown())
            return titles;
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView title = view.getChildAt(i).findViewById(R.id.qbu_base_item_title);
            if (title != null)
                titles.add(title.getText().toString());
        }
        return titles;
    }

    private static int lastShownRow(MainNavigationDrawerActivity main) {
        RecyclerView view = list(main);
        // The adapter position of the last laid-out child, i.e. the lowest row on screen.
        return view.getChildAdapterPosition(view.getChildAt(view.getChildCount() - 1));
    }

    private static String firstRowTitle(MainNavigationDrawerActivity main) {
        // Scrolls to the top first, so this is the list's first row, not just the first one
        // visible.
        list(main).scrollToPosition(0);
        idle();
        List<String> rows = rows(main);
        return rows.isEmpty() ? "" : rows.get(0);
    }

    /** The texts the shown page holds. */
    private static String page(MainNavigationDrawerActivity main) {
        StringBuilder out = new StringBuilder();
        if (shown(main) != null)
            collect(shown(main).getView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Skips null and hidden subtrees, so an empty-state text or list that is not visible never
        // counts.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The row of the page's list that shows this title. */
    private static View row(MainNavigationDrawerActivity main, String title) {
        // Searches only laid-out rows, so the row must be on screen. Otherwise the error lists the
        // rows that are shown.
        RecyclerView view = list(main);
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView text = view.getChildAt(i).findViewById(R.id.qbu_base_item_title);
            if (text != null && title.equals(text.getText().toString()))
                return view.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in " + rows(main));
    }

    private static void tap(MainNavigationDrawerActivity main, String title) {
        row(main, title).performClick();
        idle();
    }

    private static void info(MainNavigationDrawerActivity main, String title) {
        // The row's info button, which opens the item's own sheet or panel instead of playing it.
        row(main, title).findViewById(R.id.qbu_base_item_info).performClick();
        idle();
    }

    private static void back(MainNavigationDrawerActivity main) {
        main.onBackPressed();
        idle();
    }

    /** The folders the path bar shows after the root. */
    private static List<String> pathBar(MainNavigationDrawerActivity main) {
        List<String> path = new ArrayList<>();
        // The three path slots after the root, in order. Hidden slots are left out.
        for (int id : new int[]{R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4}) {
            TextView view = main.findViewById(id);
            if (view.getVisibility() == View.VISIBLE)
                path.add(view.getText().toString());
        }
        return path;
    }

    /** Opens the toolbar's "More" sheet and taps its item with this label. */
    private static void more(MainNavigationDrawerActivity main, String label) {
        // clickMenuItem returns false if the item is not in the menu, so the assert catches a
        // missing More button.
        assertTrue(Shadows.shadowOf(main).clickMenuItem(R.id.action_custom_more));
        idle();
        sheet(main, label);
    }

    /** Taps the item with this label in the bottom sheet on show. */
    private static void sheet(MainNavigationDrawerActivity main, String label) {
        // Only bottom sheets that are added and have a view are searched.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof QBU_BottomSheetDialogFragment && fragment.isAdded() && fragment.getView() != null) {
                View item = find(fragment.getView(), label);
                if (item != null) {
                    // Climbs from the label to the sheet's row, the child of the RecyclerView, and
                    // clicks that row.
                    while (!(item.getParent() instanceof RecyclerView))
                        item = (View) item.getParent();
                    item.performClick();
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no sheet item " + label);
    }

    /**
     * Depth-first search for the first TextView whose whole text equals `text`. Returns null when
     * there is none.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** In the sort dialog on show, taps the ascending or descending button of this sort type. */
    private static void sortDialog(String type, boolean ascending) {
        // The label's parent row holds that sort type's ascending and descending buttons.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View name = find(dialog.getWindow().getDecorView(), type);
        View row = (View) name.getParent();
        row.findViewById(ascending ? R.id.qbu_widget_sorting_asc : R.id.qbu_widget_sorting_desc).performClick();
        idle();
    }

    private static void clickDialogButton(int which) {
        // The newest dialog must be an AppCompat AlertDialog for getButton to find the button.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        idle();
    }

    // ---- the player ----

    /**
     * Binds the app's player service and lets the media framework open each stream the player is
     * given (so the NAS sees the stream start).
     */
    private void player() {
        Application app = (Application) AppDriver.context();
        // The service is created by Robolectric and handed out for any bind to its component, so
        // the app binds to this instance.
        AudioPlayerService service = Robolectric.setupService(AudioPlayerService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class),
                service.onBind(new Intent(app, AudioPlayerService.class)));
        // Records each address. Local ones are also requested, so the NAS registers the stream.
        // Every source reports 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String url = address(source);
            mStreams.add(url);
            if (url.startsWith("http://127.0.0.1"))
                open(url);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
    }

    private static String address(DataSource source) {
        try {
            // The address is read from DataSource's private field through reflection.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return String.valueOf(field.get(source));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void open(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // Reading one buffer is enough for the request to reach the NAS, and
                // try-with-resources closes the stream.
                in.read(new byte[1024]);
            }
            connection.disconnect();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static ArrayList<QCL_AudioEntry> nowPlaying() {
        // The player's live list, read again on every call.
        return AudioPlayerManager.getInstance().getNowPlayingList();
    }

    private static List<String> titles(List<QCL_AudioEntry> entries) {
        List<String> titles = new ArrayList<>();
        for (QCL_AudioEntry entry : entries)
            titles.add(entry.getTitle());
        return titles;
    }

    // ---- the NAS stand-in's state ----

    /** The titles of a list reply. */
    private static List<String> titles(JSONObject reply) {
        List<String> titles = new ArrayList<>();
        // A reply without "items" gives an empty list, and an item without a title gives "".
        JSONArray items = reply.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++)
            titles.add(items.optJSONObject(i).optString("title"));
        return titles;
    }

    /** The link IDs of the library's songs whose field has this value, comma-separated. */
    private String songIds(String field, String value) throws Exception {
        // Matches are joined by commas, e.g. IDs 3 and 7 give "3,7". No match gives "".
        JSONArray items = mDriver.musicApi("list", "act", "songs").getJSONArray("items");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < items.length(); i++)
            if (value.equals(items.getJSONObject(i).optString(field)))
                ids.append(ids.length() > 0 ? "," : "").append(items.getJSONObject(i).getString("linkId"));
        return ids.toString();
    }

    /** Adds count untagged songs (named "Bulk 001"...) to the NAS's library. */
    private void bulkSongs(int count) throws Exception {
        // "%03d" pads the number, from "Bulk 001" up to "Bulk 300" for a count of 300.
        for (int i = 1; i <= count; i++)
            writeSong(String.format("Multimedia/Bulk/Bulk %03d.mp3", i));
    }

    private void writeSong(String path) throws Exception {
        // An empty file under the library folder, with any missing folders created first.
        File file = new File(mTmp.getRoot(), "library/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[0]);
    }

    private static void deleteTree(File file) {
        // listFiles returns null for a plain or missing file, so recursion stops there. Children
        // go first, so each folder is empty when it is deleted.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }
}
