package com.zendavel.qmusic.downloadfoldermanager;

import android.media.MediaMetadataRetriever;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistConfig;
import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UiSteps;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.downloadfoldermanager.search.LocalSearchFragment;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.transferstatus.DownloadSteps;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static com.zendavel.qmusic.UiSteps.dialogTap;
import static com.zendavel.qmusic.UiSteps.find;
import static com.zendavel.qmusic.UiSteps.info;
import static com.zendavel.qmusic.UiSteps.layout;
import static com.zendavel.qmusic.UiSteps.longPress;
import static com.zendavel.qmusic.UiSteps.tap;
import static com.zendavel.qmusic.transferstatus.DownloadSteps.download;
import static com.zendavel.qmusic.transferstatus.DownloadSteps.drawer;
import static com.zendavel.qmusic.transferstatus.DownloadSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The local library jobs against the NAS stand-in: the download folder's screen opened from the
 * drawer, its tabs and detail pages, offline play, deleting, the local search with its history, and the local
 * playlists (also the choice when a NAS playlist is downloaded again).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UiSteps.DeviceAudioManager.class)
public class LocalLibraryJobsTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private DownloadSteps mSteps;
    private MainNavigationDrawerActivity mMain;
    private File mFolder;

    @Before
    public void setUp() throws Exception {
        mSteps = new DownloadSteps(mTmp.getRoot());
    }

    @After
    public void tearDown() {
        mSteps.stop();
    }

    /** Logs in, downloads the songs and opens the local library from the drawer. */
    private DownloadFolderManagerActivity openLocalLibrary(String... songs) {
        mMain = mSteps.login();
        mFolder = new File(FileListManagerUtil.getDownloadPath(mMain));
        drawer(mMain, "Songs");
        waitFor("the songs", () -> AppDriver.texts(mMain).contains("Undertow"));
        download(mMain, songs);
        waitFor("the downloads", () -> mSteps.service.get().getFileCompletedCount() == songs.length);
        drawer(mMain, "Local folder");
        DownloadFolderManagerActivity local = (DownloadFolderManagerActivity) AppDriver.follow(mMain);
        waitFor("the tabs", () -> top(local).contains("Info"));
        return local;
    }

    /** What the page on top of the local library shows ("Page:" and its texts, one a line). */
    private static String top(DownloadFolderManagerActivity local) {
        Fragment page = local.getSupportFragmentManager().findFragmentById(R.id.content_container);
        StringBuilder out = new StringBuilder(page.getClass().getSimpleName()).append(":\n");
        if (page.getView() != null)
            texts(page.getView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The texts of the tab page of the local library that is shown. */
    private static String page(DownloadFolderManagerActivity local) {
        androidx.viewpager.widget.ViewPager pager = local.findViewById(R.id.viewpager_content);
        View root = local.getWindow().getDecorView();
        layout(root);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getWidth() > 0 && child.getLeft() == pager.getCurrentItem() * pager.getWidth())
                texts(child, out);
        }
        return out.toString();
    }

    /**
     * The drawer's downloads entry opens the local library; its tabs list the downloaded songs by
     * artist, album, title and genre and the other audio files as unclassified; the detail pages and the
     * song details open; a song plays from its file; a file is deleted.
     */
    @Test
    public void localLibrary() throws Exception {
        // a file the app did not download, with its own title tag
        File own = new File(FileListManagerUtil.getDownloadPath(AppDriver.context()), "Field Recording.wav");
        own.getParentFile().mkdirs();
        Files.write(own.toPath(), new byte[]{1, 2, 3});
        ShadowMediaMetadataRetriever.addMetadata(own.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Field Recording");
        DownloadFolderManagerActivity local = openLocalLibrary("Dawn", "Morning", "Noon", "Low Tide", "Chime");
        waitFor("the artists", () -> page(local).equals("3items\nBell Works\nInfo\nStand-in Quartet\nInfo\nTone Collective\nInfo\n"));
        tap(local, "Album");
        waitFor("the albums", () -> page(local).equals("3items\nFirst Light\nInfo\nSignals\nInfo\nWaves\nInfo\n"));
        tap(local, "Genre");
        waitFor("the genres", () -> page(local).equals("3items\nAmbient\nInfo\nElectronic\nInfo\nJazz\nInfo\n"));
        tap(local, "Unclassified");
        waitFor("the unclassified file", () -> page(local).equals("1items\nField Recording\nInfo\n"));
        tap(local, "Songs");
        waitFor("the songs", () -> page(local).startsWith("5items\nDawn\nInfo\nLow Tide\n"));
        AppDriver.show(local, "local-library");

        tap(local, "Jazz");
        waitFor("the genre's songs", () -> top(local).equals("LocalGenreDetailFragment:\n3items\nDawn\nInfo\nMorning\nInfo\nNoon\nInfo\n"));
        local.onBackPressed();
        tap(local, "Waves");
        waitFor("the album's songs", () -> top(local).equals("LocalAlbumDetailFragment:\n1items\nLow Tide\nInfo\n"));
        local.onBackPressed();
        tap(local, "Stand-in Quartet");
        waitFor("the artist's songs", () -> top(local).startsWith("LocalArtistDetailFragment:\n3items\nDawn\n"));
        info(local, "Morning");
        waitFor("the song's details", () -> top(local).startsWith("DetailFragment:\nMorning\n") && top(local).contains("02 Morning.wav"));
        local.onBackPressed();
        local.onBackPressed();

        // offline: the song plays from its file
        tap(local, "Noon");
        waitFor("playing", () -> AudioPlayerManager.getInstance().isPlaying());
        assertEquals("Noon", AudioPlayerManager.getInstance().getCurrentPlaybackFile().getTitle());
        assertEquals(new File(mFolder, "03 Noon.wav").getPath(), AudioPlayerManager.getInstance().getCurrentPlaybackFile().getFilePath());

        longPress(local, "Morning");
        tap(local, "More");
        dialogTap(local.getString(R.string.delete));
        UiSteps.ok();
        waitFor("the deletion", () -> !new File(mFolder, "02 Morning.wav").exists() && page(local).startsWith("4items\n"));
        assertFalse(page(local).contains("Morning"));
    }

    /**
     * The local search lists what matches in each tab, with counts; the search is kept in the history
     * that shows when the field is touched again (the search stays in the menu there).
     */
    @Test
    public void localSearchWithHistory() throws Exception {
        DownloadFolderManagerActivity local = openLocalLibrary("Low Tide", "High Tide", "Dawn");
        assertTrue(Shadows.shadowOf(local).clickMenuItem(R.id.action_search));
        waitFor("the search page", () -> top(local).startsWith("LocalSearchFragment"));
        Menu menu = Shadows.shadowOf(local).getOptionsMenu();
        SearchView field = (SearchView) menu.findItem(R.id.action_search).getActionView();
        field.setQuery("tide", true);
        waitFor("the results", () -> top(local).matches("(?s).*Artist\\(0\\).*Album\\(0\\).*Songs\\(2\\).*High Tide.*"));
        field.setQuery("Tone", true);
        waitFor("the results", () -> top(local).contains("Artist(1)") && top(local).contains("Tone Collective"));
        AppDriver.show(local, "local-search");

        // touching the field again shows the history, with the search field still in the menu
        assertTrue(field.findViewById(androidx.appcompat.R.id.search_src_text).requestFocus());
        waitFor("the history", () -> top(local).endsWith("Tone\ntide\n"));
        local.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(menu.findItem(R.id.action_search).isVisible());
    }

    /**
     * A local playlist is made, gets two songs from the songs tab, shows them (also sorted by title),
     * loses one, and is deleted; Edit is offered on the playlist tab only once there is a playlist. A NAS
     * playlist downloaded a second time asks whether to make a new local playlist or add to the one there.
     */
    @Test
    public void localPlaylists() throws Exception {
        DownloadFolderManagerActivity local = openLocalLibrary("Dawn", "Morning", "Noon");
        tap(local, "Local playlist");
        waitFor("the playlist tab", () -> page(local).contains(local.getString(R.string.create_a_local_playlist)));
        assertFalse(moreOffers(local, local.getString(R.string.d_select)));
        tap(local, local.getString(R.string.create_a_local_playlist));
        editText(UiSteps.dialog().getWindow().getDecorView()).setText("Evening");
        UiSteps.ok();
        waitFor("the playlist", () -> page(local).contains("Evening"));
        assertTrue(moreOffers(local, local.getString(R.string.d_select)));

        tap(local, "Songs");
        longPress(local, "Dawn");
        tap(local, "Noon");
        tap(local, "More");
        dialogTap(local.getString(R.string.add_to_playlist));
        waitFor("the playlist picker", () -> top(local).startsWith("ChoiceLocalPlaylistFragmnet") && top(local).contains("Evening"));
        tap(local, "Evening");
        waitFor("the playlist tab", () -> top(local).startsWith("DownloadFolderFragment"));

        tap(local, "Local playlist");
        tap(local, "Evening");
        waitFor("the playlist's songs", () -> top(local).equals("LocalPlaylistDetailFragment:\n2items\nDawn\nInfo\nNoon\nInfo\n"));
        // sorted by title, in both directions
        assertTrue(Shadows.shadowOf(local).clickMenuItem(R.id.action_sorting));
        sortBy(local.getString(R.string.str_title), true);
        waitFor("the songs by title", () -> top(local).equals("LocalPlaylistDetailFragment:\n2items\nNoon\nInfo\nDawn\nInfo\n"));
        assertTrue(Shadows.shadowOf(local).clickMenuItem(R.id.action_sorting));
        sortBy(local.getString(R.string.str_title), false);
        waitFor("the songs by title", () -> top(local).equals("LocalPlaylistDetailFragment:\n2items\nDawn\nInfo\nNoon\nInfo\n"));

        longPress(local, "Noon");
        tap(local, "More");
        dialogTap(local.getString(R.string.d_remove_from_the_playlist));
        waitFor("the removal", () -> top(local).equals("LocalPlaylistDetailFragment:\n1items\nDawn\nInfo\n"));
        assertTrue(new File(mFolder, "03 Noon.wav").exists());
        local.onBackPressed();

        longPress(local, "Evening");
        tap(local, "More");
        dialogTap(local.getString(R.string.delete));
        UiSteps.ok();
        waitFor("the playlist's end", () -> !page(local).contains("Evening"));

        // a NAS playlist downloaded twice: the second time the user makes a new local playlist of it
        QCL_AudioEntry dawn = new QCL_AudioEntry();
        dawn.setLinkID("1");
        PlaylistConfig config = new PlaylistConfig();
        config.setPlaylistName("Road Trip");
        assertEquals(0, CommonResource.getMusicStationAPI().addNewPlaylist(8, new ArrayList<>(Arrays.asList(dawn)), config));
        drawer(mMain, "Playlist");
        waitFor("the NAS playlists", () -> AppDriver.texts(mMain).contains("Road Trip"));
        DownloadedAudioDatabaseManager db = new DownloadedAudioDatabaseManager(mMain);
        String folder = mFolder.getPath() + "/";
        for (int time = 1; time <= 2; time++) {
            info(mMain, "Road Trip");
            waitFor("the playlist's details", () -> UiSteps.shown(mMain) instanceof DetailFragment);
            tap(mMain, "Download");
            // the details page closes itself; the first download makes the local playlist
            waitFor("the local playlist", () -> !(UiSteps.shown(mMain) instanceof DetailFragment)
                    && db.getSongListFromPlaylistByDefault(folder, "Road Trip").size() == 1);
        }
        waitFor("the question", () -> UiSteps.dialogTexts().contains(mMain.getString(R.string.local_playlist_exist)));
        ((EditText) UiSteps.dialog().findViewById(R.id.et_local_playlist_rename)).setText("Road Trip 2");
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        UiSteps.ok();
        waitFor("the second download queued", () -> org.robolectric.shadows.ShadowToast.shownToastCount() > toasts);
        waitFor("the second local playlist", () -> db.getSongListFromPlaylistByDefault(folder, "Road Trip 2").size() == 1);
        assertEquals(1, db.getSongListFromPlaylistByDefault(folder, "Road Trip").size());
    }

    /** Whether the options menu's sheet (More) of the shown page offers the entry. */
    private static boolean moreOffers(DownloadFolderManagerActivity local, String entry) {
        local.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        tap(local, "More");
        boolean offered = find(UiSteps.dialog().getWindow().getDecorView(), entry) != null;
        UiSteps.dialog().dismiss();
        ShadowLooper.idleMainLooper();
        return offered;
    }

    private static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Picks a sort order in the sort dialog. */
    private static void sortBy(String type, boolean descending) {
        View dialog = UiSteps.dialog().getWindow().getDecorView();
        layout(dialog);
        View row = (View) find(dialog, type).getParent();
        row.findViewById(descending ? R.id.qbu_widget_sorting_desc : R.id.qbu_widget_sorting_asc).performClick();
        ShadowLooper.idleMainLooper();
    }
}
