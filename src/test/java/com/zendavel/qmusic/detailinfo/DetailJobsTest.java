/*
 * Drives the detail panel of songs, albums, artists and playlists through the running app, then
 * checks each button's effect where it lands: the player's queue, the download list, the page
 * lists, and the NAS library folder (its tags.txt and where files sit). Each test gets a new
 * AppDriver on its own temporary root, with the player and download services bound before any step
 * and the driver stopped afterwards. Most tests follow the path songs → openHomePage → detail and
 * then tap a button. Every check polls with AppDriver.waitUntil, because the work finishes in the
 * background.
 */
package com.zendavel.qmusic.detailinfo;

import android.Manifest;
import android.app.Application;
import android.view.Menu;
import android.widget.EditText;
import android.widget.RatingBar;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.home.SongsFragment;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.sharelink.CreateShareLinkFragment;
import com.zendavel.qmusic.transferstatus.DownloadManager;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.zendavel.qmusic.UiSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A song's (album's, artist's, playlist's) detail panel and its buttons, editing tags and
 * rating, the trash can and the private collection, against the NAS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceAudioManager.class)
public class DetailJobsTest {
    /**
     * A new root folder for each test, which the driver is built on, so library edits, deletions
     * and moves from one test never reach the next.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private AppDriver mDriver;

    @Before
    public void setUp() throws Exception {
        // The driver comes first, and the services are bound against it before any step runs.
        mDriver = new AppDriver(mTmp.getRoot());
        bindPlayerService();
        bindDownloadService();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /** Logs in as `user` and opens the songs page. */
    private MainNavigationDrawerActivity songs(String user) {
        // The user name doubles as the password, e.g. "admin"/"admin" or "guest"/"guest".
        MainNavigationDrawerActivity main = login(mDriver, user, user);
        // "Dawn" is the songs page's ready signal, since the sample library always lists it there.
        openHomePage(main, R.id.home_menu_songs, "Dawn");
        return main;
    }

    private static void openHomePage(MainNavigationDrawerActivity main, int entry, String shows) {
        // Lays out the window before looking up the entry's view, so the click reaches a laid-out
        // view. Then it waits until the page's texts contain `shows`.
        layout(main.getWindow().getDecorView());
        main.findViewById(entry).performClick();
        AppDriver.waitUntil(shows, () -> AppDriver.texts(main).contains(shows));
    }

    private static void detail(MainNavigationDrawerActivity main, String title) {
        // Taps the row's info button, then waits until a DetailFragment is the shown page.
        info(main, title);
        AppDriver.waitUntil("the detail panel of " + title, () -> shown(main) instanceof DetailFragment);
    }

    /**
     * Keeps the entries' order, so comparing two lists checks order as well as contents.
     */
    private static List<String> titles(List<QCL_AudioEntry> entries) {
        List<String> titles = new ArrayList<>();
        for (QCL_AudioEntry entry : entries)
            titles.add(entry.getTitle());
        return titles;
    }

    private static List<String> queue() {
        // Reads the player's live list on every call, so a wait that calls it sees each change.
        return titles(AudioPlayerManager.getInstance().getNowPlayingList());
    }

    private String tags() throws IOException {
        // Reads the whole tags file again on each call. Records are tab-separated, one line per
        // file, as the expected strings below show.
        return new String(Files.readAllBytes(new File(mDriver.nas.getState().getLibraryDir(), "tags.txt").toPath()), StandardCharsets.UTF_8);
    }

    /** Waits until the NAS's tags file holds this text. */
    private void waitForTags(String what, String text) {
        // The lambda must return a boolean, so an unreadable file becomes an AssertionError and
        // fails at once instead of being waited out.
        AppDriver.waitUntil(what, () -> {
            try {
                return tags().contains(text);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    private static boolean lists(MainNavigationDrawerActivity main, String title) {
        // The trailing line break stops a longer text that begins with the title from matching.
        // For example, "Road Trip 2\n" does not contain "Road Trip\n".
        return AppDriver.texts(main).contains(title + "\n");
    }

    @Test
    public void detailPanelButtonsOfSongAlbumArtistAndPlaylist() {
        MainNavigationDrawerActivity main = songs("admin");
        // A copy of the queue before any step. Each step appends what it should add, and the waits
        // compare the whole list, so order and extras both count.
        List<String> queued = queue();
        detail(main, "Dawn");
        String texts = AppDriver.texts(main);
        // The panel must show both the file's full NAS path and its genre.
        assertTrue(texts, texts.contains("/Multimedia/Stand-in Quartet/First Light/01 Dawn.wav") && texts.contains("Jazz"));
        tap(main, "Add to Now Playing");
        queued.add("Dawn");
        AppDriver.waitUntil("Dawn in the queue", () -> queue().equals(queued));

        // Both permissions are granted ahead of the Download tap that follows.
        Shadows.shadowOf((Application) AppDriver.context()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        detail(main, "Morning");
        tap(main, "Download");
        AppDriver.waitUntil("Morning downloading", () -> titles(DownloadManager.getInstance().getDownloadList()).contains("Morning"));

        detail(main, "Noon");
        tap(main, "Add to playlist");
        AppDriver.waitUntil("the playlist choice", () -> dialogTexts().contains("New playlist"));
        dialogChoose("New playlist");
        // "Who may edit" only appears on the new-playlist form, so it marks that the form is open.
        AppDriver.waitUntil("the new playlist form", () -> AppDriver.texts(main).contains("Who may edit"));
        ((EditText) main.findViewById(R.id.et_playlist_name)).setText("Road Trip");
        tap(main, "Done");
        // Done returns to the detail panel, and back then returns to the songs page. The album
        // step below expects to start from there.
        AppDriver.waitUntil("the details again", () -> shown(main) instanceof DetailFragment);
        main.onBackPressed();
        AppDriver.waitUntil("the songs again", () -> shown(main) instanceof SongsFragment);

        openHomePage(main, R.id.home_menu_album, "First Light");
        detail(main, "First Light");
        tap(main, "Add to Now Playing");
        // The album's three tracks are queued in track order, after the Dawn queued earlier. The
        // queue is then Dawn, Dawn, Morning, Noon.
        queued.addAll(List.of("Dawn", "Morning", "Noon"));
        AppDriver.waitUntil("the album's tracks queued", () -> queue().equals(queued));

        openHomePage(main, R.id.home_menu_artist, "Tone Collective");
        detail(main, "Tone Collective");
        main.findViewById(R.id.PlayIcon).performClick();
        // Play replaces the queue with the artist's two songs. containsAll leaves their order
        // unchecked, and a current file must be set.
        AppDriver.waitUntil("the artist's songs playing", () -> queue().size() == 2 && queue().containsAll(List.of("Low Tide", "High Tide"))
                && AudioPlayerManager.getInstance().getCurrentPlaybackFile() != null);

        drawer(main, "Playlist");
        // "Road Trip" only exists because the Add to playlist step above created it, so this part
        // depends on that step.
        AppDriver.waitUntil("the playlists", () -> lists(main, "Road Trip"));
        detail(main, "Road Trip");
        Menu menu = Shadows.shadowOf(main).getOptionsMenu();
        assertTrue("share shows on the detail panel", menu.findItem(R.id.action_share).isVisible());
        Shadows.shadowOf(main).clickMenuItem(R.id.action_share);
        AppDriver.waitUntil("the share form", () -> shown(main) instanceof CreateShareLinkFragment);
        // The share form counts one item, the Noon that was added to Road Trip.
        assertTrue(AppDriver.texts(main).contains("1 items"));
    }

    @Test
    public void editTagsAndRatingShowInTheList() throws IOException {
        MainNavigationDrawerActivity main = songs("admin");
        detail(main, "Dawn");
        tap(main, "Title");
        ((EditText) dialog().getCurrentFocus()).setText("Sunrise");
        ok();
        tap(main, "Rating");
        ((RatingBar) dialog().findViewById(R.id.dialog_ratingbar)).setRating(2);
        ok();
        main.onBackPressed();
        AppDriver.waitUntil("the list shows the new title", () -> lists(main, "Sunrise") && !lists(main, "Dawn"));
        // The whole record must match, ending in the rating written as 2.0. Title and rating
        // changed; artist, album, genre and year kept their values.
        waitForTags("the NAS keeps the tags", "01 Dawn.wav\tSunrise\tStand-in Quartet\tFirst Light\tStand-in Quartet\tJazz\t2019\t1\t1\t2.0\n");

        detail(main, "Sunrise");
        // Reopened under its new title, the panel's rating bar must read exactly 2 (tolerance 0).
        assertEquals(2f, ((RatingBar) main.findViewById(R.id.detail_info_rating)).getRating(), 0f);
    }

    @Test
    public void numberFieldsTakeDigitsOnly() {
        MainNavigationDrawerActivity main = songs("admin");
        detail(main, "Dawn");
        tap(main, "Year");
        ((EditText) dialog().getCurrentFocus()).setText("19x9");
        // "19x9" has a non-digit, so OK shows the input_dial_num toast and leaves the dialog open
        // for another try.
        ok();
        assertEquals(main.getString(R.string.input_dial_num), ShadowToast.getTextOfLatestToast());
        assertTrue("the dialog stays", dialog() != null);
        ((EditText) dialog().getCurrentFocus()).setText("2020");
        ok();
        // Once accepted, the panel shows the label and the new value on consecutive lines.
        assertTrue(AppDriver.texts(main).contains("Year\n2020\n"));
        main.onBackPressed();
        // Matched only up to the year, so this test does not depend on the later fields.
        waitForTags("the NAS keeps the year", "01 Dawn.wav\tDawn\tStand-in Quartet\tFirst Light\tStand-in Quartet\tJazz\t2020\t");
    }

    @Test
    public void aClearedGenreIsSavedEmpty() {
        MainNavigationDrawerActivity main = songs("admin");
        detail(main, "Dawn");
        tap(main, "Genre");
        ((EditText) dialog().getCurrentFocus()).setText("");
        ok();
        main.onBackPressed();
        // The empty genre shows as two adjacent tabs between the artist field and the year.
        waitForTags("the NAS keeps an empty genre", "01 Dawn.wav\tDawn\tStand-in Quartet\tFirst Light\tStand-in Quartet\t\t2019\t");
    }

    @Test
    public void aUserWithoutTagEditingIsRefused() throws IOException {
        // The file is read before logging in, as the baseline the refused edit must leave
        // unchanged.
        String before = tags();
        MainNavigationDrawerActivity main = songs("guest");
        detail(main, "Dawn");
        tap(main, "Title");
        ((EditText) dialog().getCurrentFocus()).setText("Sunrise");
        ok();
        main.onBackPressed();
        // The refusal toast is checked after leaving the panel, the point where the other tests
        // see the NAS take the edits.
        assertEquals(main.getString(R.string.you_do_not_have_permission_to_perform_this_action), ShadowToast.getTextOfLatestToast());
        assertEquals(before, tags());
    }

    @Test
    public void deleteRecoverAndClearTheTrash() {
        MainNavigationDrawerActivity main = songs("admin");
        detail(main, "Dawn");
        tap(main, "Delete");
        ok();
        // Delete with OK takes the song out of the songs page and into the trash can.
        AppDriver.waitUntil("Dawn gone from the songs", () -> !lists(main, "Dawn"));
        drawer(main, "Trash can");
        AppDriver.waitUntil("Dawn in the trash", () -> lists(main, "Dawn"));
        detail(main, "Dawn");
        tap(main, "Recover");
        AppDriver.waitUntil("the trash empty", () -> !lists(main, "Dawn"));
        // Waits for Dawn on the songs page again, which confirms the recovery.
        openHomePage(main, R.id.home_menu_songs, "Dawn");

        detail(main, "Morning");
        tap(main, "Delete");
        ok();
        AppDriver.waitUntil("Morning gone from the songs", () -> !lists(main, "Morning"));
        drawer(main, "Trash can");
        AppDriver.waitUntil("Morning in the trash", () -> lists(main, "Morning"));
        // From the trash a selection is deleted through the action mode's More sheet. That removes
        // the file itself, as the check below confirms.
        longPress(main, "Morning");
        actionMode(main, "More");
        dialogTap("Delete");
        ok();
        AppDriver.waitUntil("the trash cleared", () -> !lists(main, "Morning"));
        assertFalse(new File(mDriver.nas.getState().getLibraryDir(), "Multimedia/Stand-in Quartet/First Light/02 Morning.wav").exists());
    }

    @Test
    public void moveToThePrivateCollectionAndBack() {
        MainNavigationDrawerActivity main = songs("admin");
        detail(main, "Dawn");
        tap(main, "Move to private collection");
        AppDriver.waitUntil("Dawn gone from the songs", () -> !lists(main, "Dawn"));
        // The move puts the file directly in the user's home folder.
        assertTrue(new File(mDriver.nas.getState().getLibraryDir(), "homes/admin/01 Dawn.wav").exists());
        drawer(main, "Private collection");
        AppDriver.waitUntil("Dawn in the private collection", () -> lists(main, "Dawn"));
        detail(main, "Dawn");
        tap(main, "Move to public area");
        AppDriver.waitUntil("Dawn gone from the private collection", () -> !lists(main, "Dawn"));
        // Back in the public area, Dawn is listed on the songs page again.
        openHomePage(main, R.id.home_menu_songs, "Dawn");
    }
}
