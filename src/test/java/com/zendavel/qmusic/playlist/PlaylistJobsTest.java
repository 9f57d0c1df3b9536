/*
 * End-to-end tests of the playlist, smart playlist and favourites jobs, driven through the main
 * screen's drawer, list rows, sheets, menus and dialogs as a user would. Results are checked both
 * on screen and in the NAS replies that mDriver.musicApi returns. setUp clears app-wide statics
 * left by earlier tests and binds the real player and download services, and tearDown stops them
 * in a fixed order. Each helper that acts on the screen idles the main looper afterwards, and
 * waitFor keeps advancing it until a condition holds, since most work ends asynchronously. sMain
 * is set at login so that a timed-out wait can print the screen's texts.
 */
package com.zendavel.qmusic.playlist;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qnapcomm.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.qnapcomm.base.ui.widget.folderview.QBU_FolderView;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UiSteps;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.main.MenuItemData;
import com.zendavel.qmusic.transferstatus.DownloadManager;
import com.zendavel.qmusic.transferstatus.DownloadService;
import com.zendavel.qmusic.transferstatus.TransferStatusUtil;
import com.zendavel.qmusic.uicomponent.SlideThumbnailGallery;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zendavel.qmusic.UiSteps.dialog;
import static com.zendavel.qmusic.UiSteps.dialogTexts;
import static com.zendavel.qmusic.UiSteps.layout;
import static com.zendavel.qmusic.UiSteps.ok;
import static com.zendavel.qmusic.UiSteps.shown;

/**
 * Playlists, smart playlists and favourites: each job from the main screen's drawer and
 * from list selections, against the NAS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp", shadows = UiSteps.DeviceAudioManager.class)
public class PlaylistJobsTest {
    /**
     * Gives each test an empty folder for the driver, removed after the test.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private AppDriver mDriver;
    /** The main screen of the test, whose texts a timed out wait tells. */
    private static Activity sMain;
    /**
     * Both controllers are kept so tearDown can destroy the services this test created.
     */
    private ServiceController<AudioPlayerService> mPlayerService;
    private ServiceController<DownloadService> mDownloadService;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver(mTmp.getRoot());
        // a new start of the app: the managers an earlier test left (statics) are gone
        Field manager = AudioPlayerManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        // The download manager is de-initialised and the notification timer stopped before the two
        // static fields below are nulled.
        DownloadManager.deInitialize();
        TransferStatusUtil.stopNotificationTimer();
        // Both private statics of TransferStatusUtil are set to null the same way as the player
        // manager.
        for (String name : new String[]{"mDownloadManager", "mDLedAudioDbManager"}) {
            Field field = TransferStatusUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // the player and download services bind as Android would
        Application app = (Application) AppDriver.context();
        // create() runs onCreate, and the binder from onBind is registered so that a bindService
        // with this intent receives it.
        mPlayerService = Robolectric.buildService(AudioPlayerService.class).create();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayerService.class),
                new ComponentName(app, AudioPlayerService.class), mPlayerService.get().onBind(new Intent(app, AudioPlayerService.class)));
        // Every media source reports a 3000 ms duration and no preparation delay, so playback can
        // start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // the user allowed reading audio files, and the phone has room for downloads
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_AUDIO);
        // Registers 200000 blocks at the download path, 100000 of them free and available, so a
        // free-space check there finds room.
        ShadowStatFs.registerStats(new File(FileListManagerUtil.getDownloadPath(app)), 200000, 100000, 100000);
        mDownloadService = Robolectric.buildService(DownloadService.class).create();
        // The download service's onBind is given null, unlike the player's, which gets its intent.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class),
                new ComponentName(app, DownloadService.class), mDownloadService.get().onBind(null));
    }

    @After
    public void tearDown() {
        // Order matters: the manager is de-initialised and the service destroyed first; because
        // the service's list outlives the test, the wait below makes sure it is empty before the
        // driver stops.
        DownloadManager.deInitialize();
        // the download service ends (its list, which lives as long as the process, emptied)
        mDownloadService.destroy();
        waitFor("the download service's end", () -> mDownloadService.get().getDownloadList().isEmpty());
        mDriver.stop();
        // the player service ends with its test (AudioPlayerService.getInstance() is app-wide)
        mPlayerService.destroy();
        // sMain is static, so it is cleared to keep a later test's timeout message from printing
        // this test's screen.
        sMain = null;
    }

    /** The playlist and smart playlist pages open their songs, which play, queue and download. */
    @Test
    public void playlistPagesOpenTheirSongsWhichPlayQueueAndDownload() throws Exception {
        // Road Mix holds the ids of every song on album Waves, and the smart playlist holds
        // whatever the NAS matches for genre Jazz.
        mDriver.musicApi("playlist", "act", "add", "name", "Road Mix", "songs", songIds("album", "Waves"));
        mDriver.musicApi("playlist", "act", "create_smart", "name", "Jazz Only", "genre", "Jazz");
        MainNavigationDrawerActivity main = login();

        drawer(main, "Playlist");
        // Both parts must hold at once: the playlist page is shown and it lists exactly one row.
        waitFor("the playlists", () -> shown(main) instanceof PlaylistFragment && rows(main).equals(List.of("Road Mix")));
        tapRow(main, "Road Mix");
        // The rows must equal, in order, the titles the NAS returns for the playlist.
        waitFor("the playlist's songs", () -> shown(main) instanceof PlaylistSpecificDetailFragment
                && rows(main).equals(titles(mDriver.musicApi("list", "act", "playlist_songs", "id", "Road Mix"))));
        more(main, "Play");
        // After Play, the queue's titles must equal the shown rows exactly.
        waitFor("the playlist playing", () -> titles(nowPlaying()).equals(rows(main)));
        more(main, "Add to now playing");
        // The playlist holds the three Waves songs, so adding them once more makes 3 + 3 = 6
        // queued.
        waitFor("the playlist queued again", () -> nowPlaying().size() == 6);

        drawer(main, "Smart playlist");
        waitFor("the smart playlists", () -> shown(main) instanceof PlaylistFragment && rows(main).equals(List.of("Jazz Only")));
        tapRow(main, "Jazz Only");
        waitFor("the smart playlist's songs", () -> shown(main) instanceof PlaylistSpecificDetailFragment
                && rows(main).equals(List.of("Dawn", "Morning", "Noon")));
        more(main, "Download");
        // containsAll lets other files in the folder pass; only these three names must be present.
        waitFor("the songs downloaded", () -> downloaded().containsAll(List.of("01 Dawn.wav", "02 Morning.wav", "03 Noon.wav")));
        AppDriver.show(main, "playlist-smart-detail");
    }

    /**
     * A new playlist from the playlist page (its name, shared with the NAS users and the
     * public until a date, anyone may edit) is made empty; one made from songs picked on a list
     * holds them. An empty or too long name is refused with its message.
     */
    @Test
    public void newPlaylistsAreMadeEmptyOrWithThePickedSongs() throws Exception {
        MainNavigationDrawerActivity main = login();
        drawer(main, "Playlist");
        // With no playlists yet, the page shows its empty message.
        waitFor("the empty playlist page", () -> shown(main) instanceof PlaylistFragment && page(main).contains(main.getString(R.string.no_playlist_available)));
        more(main, "New playlist");
        waitFor("the new playlist form", () -> shown(main) instanceof NewPlaylistFragment);

        // Done with no name brings up the empty-name alert, and ok() closes it before the next
        // try.
        done(main);
        assertTrue(dialogTexts(), dialogTexts().contains(main.getString(R.string.str_playlist_is_empty)));
        ok();
        // A name of 256 characters is refused as invalid.
        name(main, "x".repeat(256));
        done(main);
        assertTrue(dialogTexts(), dialogTexts().contains(main.getString(R.string.str_invalid_name)));
        ok();

        // The spaces around the name are dropped, so the row reads Party.
        name(main, "  Party  ");
        check(main, R.id.cb_playlist_share_with_nas_users);
        check(main, R.id.cb_playlist_share_with_public);
        check(main, R.id.rb_playlist_valid_until);
        ((DatePicker) main.findViewById(R.id.dp_playlist_expire_date)).updateDate(2031, 4, 6);
        ((TimePicker) main.findViewById(R.id.tp_playlist_expire_time)).setHour(10);
        ((TimePicker) main.findViewById(R.id.tp_playlist_expire_time)).setMinute(20);
        check(main, R.id.rb_playlist_anyone);
        done(main);
        waitFor("the playlist page again", () -> shown(main) instanceof PlaylistFragment && rows(main).equals(List.of("Party")));
        JSONObject party = playlist("Party");
        // As asserted here, sharing with NAS users reads back as public 1, sharing with the public
        // as opened 1, and anyone may edit as editbyo 0.
        assertEquals("1", party.optString("public"));
        assertEquals("1", party.optString("opened"));
        assertEquals("0", party.optString("editbyo"));
        // DatePicker months count from zero, so 4 is May and the date set is 2031/05/06 10:20; the
        // NAS must hold second 59 of that minute, compared in whole seconds (milliseconds / 1000)
        // in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse("2031/05/06 10:20:59").getTime() / 1000, party.optLong("expire"));
        // Made from the playlist page, the playlist has no songs.
        assertEquals("0", party.optString("songCount"));

        // songs picked on the songs page go into a new playlist
        homeLeaf(main, R.id.home_menu_songs);
        waitFor("the songs", () -> rows(main).contains("Noon"));
        // The long press starts picking with Dawn selected, and the tap then adds Noon to the
        // pick.
        longPress(main, "Dawn");
        tapRow(main, "Noon");
        actionMore(main, "Add to playlist");
        waitFor("the playlist choice", () -> dialogTexts().contains(main.getString(R.string.str_select_a_playlist)));
        // Choosing the new-playlist entry opens the form with the picked songs attached.
        choose(main.getString(R.string.str_new_playlist));
        waitFor("the new playlist form", () -> shown(main) instanceof NewPlaylistFragment);
        name(main, "Picks");
        done(main);
        // The NAS must hold exactly the two picked songs, in list order.
        waitFor("the picks on the NAS", () -> titles(mDriver.musicApi("list", "act", "playlist_songs", "id", "Picks")).equals(List.of("Dawn", "Noon")));
        // No sharing was chosen for this playlist, so public is 0.
        assertEquals("0", playlist("Picks").optString("public"));
    }

    /**
     * Songs picked on a list go into an existing playlist; songs are removed from a
     * playlist, its order is changed by dragging, and playlists are deleted.
     */
    @Test
    public void playlistSongsAreAddedRemovedReorderedAndPlaylistsDeleted() throws Exception {
        // Road Mix starts with the one song titled Chime.
        mDriver.musicApi("playlist", "act", "add", "name", "Road Mix", "songs", songIds("title", "Chime"));
        mDriver.musicApi("playlist", "act", "create_smart", "name", "Jazz Only", "genre", "Jazz");
        MainNavigationDrawerActivity main = login();

        homeLeaf(main, R.id.home_menu_album);
        waitFor("the albums", () -> rows(main).contains("Waves"));
        tapRow(main, "Waves");
        // The album shows exactly three songs, whatever their order.
        waitFor("the album's songs", () -> rows(main).size() == 3 && rows(main).containsAll(List.of("Low Tide", "High Tide", "Undertow")));
        longPress(main, "Low Tide");
        tapRow(main, "Undertow");
        actionMore(main, "Add to playlist");
        // The dialog must list Road Mix before the smart playlist's absence is checked, or an
        // empty dialog would pass that check.
        waitFor("the playlist choice", () -> dialogTexts().contains("Road Mix"));
        // a smart playlist picks its own songs: it is not offered
        assertFalse(dialogTexts(), dialogTexts().contains("Jazz Only"));
        choose("Road Mix");
        // the message comes when the adding is over (the pages to reload are marked by then)
        waitFor("the songs added", () -> main.getString(R.string.str_message_succeeded).equals(ShadowToast.getTextOfLatestToast()));
        // The picked songs follow the existing one, giving Chime, Low Tide, Undertow.
        assertEquals(List.of("Chime", "Low Tide", "Undertow"), titles(mDriver.musicApi("list", "act", "playlist_songs", "id", "Road Mix")));

        drawer(main, "Playlist");
        waitFor("the playlists", () -> shown(main) instanceof PlaylistFragment && rows(main).equals(List.of("Road Mix")));
        tapRow(main, "Road Mix");
        waitFor("the playlist's songs", () -> shown(main) instanceof PlaylistSpecificDetailFragment && rows(main).equals(List.of("Chime", "Low Tide", "Undertow")));
        // The long press alone selects Low Tide, so only that song is removed.
        longPress(main, "Low Tide");
        actionMore(main, "Remove from playlist");
        waitFor("the song removed", () -> titles(mDriver.musicApi("list", "act", "playlist_songs", "id", "Road Mix")).equals(List.of("Chime", "Undertow")));
        // The NAS is checked first, then the list, which reloads after it.
        waitFor("the list without it", () -> rows(main).equals(List.of("Chime", "Undertow")));

        // the order is changed in the list view
        more(main, "Grid or list");
        // Custom order shows the drag handles that drag() needs and asserts are visible.
        more(main, "Custom order");
        // Dropping Chime past the middle of Undertow turns Chime, Undertow into Undertow, Chime.
        drag(main, "Chime", "Undertow");
        waitFor("the new order on the NAS", () -> titles(mDriver.musicApi("list", "act", "playlist_songs", "id", "Road Mix")).equals(List.of("Undertow", "Chime")));
        assertEquals(List.of("Undertow", "Chime"), rows(main));

        // back ends the custom order, then leaves the playlist
        back(main);
        back(main);
        waitFor("the playlists again", () -> shown(main) instanceof PlaylistFragment && rows(main).equals(List.of("Road Mix")));
        // The row's info button opens the playlist's details, where Delete is.
        info(main, "Road Mix");
        tap(main, main.getString(R.string.str_delete));
        // The confirmation must name the playlist.
        assertTrue(dialogTexts(), dialogTexts().contains("Delete Road Mix?"));
        ok();
        // The playlist must be gone from the NAS, and the page must be back to its empty message.
        waitFor("the playlist gone", () -> titles(mDriver.musicApi("list", "act", "playlists")).isEmpty()
                && page(main).contains(main.getString(R.string.no_playlist_available)));
    }

    /**
     * A playlist's settings are edited from its details: the form starts from the saved
     * ones (shared with the NAS users until a date), and what is changed (name, who may edit) is
     * saved while the rest is kept.
     */
    @Test
    public void aPlaylistsSettingsAreEdited() throws Exception {
        mDriver.musicApi("playlist", "act", "add", "name", "Road Mix", "songs", songIds("title", "Chime"));
        // Shares Road Mix with NAS users until a fixed date; the expiry the NAS stores is read
        // here so it can be compared after the edit.
        mDriver.musicApi("playlist", "act", "save", "id", "Road Mix", "share", "1", "expire", "2031/05/06 10:20:59");
        long expire = playlist("Road Mix").optLong("expire");
        MainNavigationDrawerActivity main = login();
        drawer(main, "Playlist");
        waitFor("the playlists", () -> shown(main) instanceof PlaylistFragment && rows(main).equals(List.of("Road Mix")));
        info(main, "Road Mix");
        tap(main, main.getString(R.string.playlist_settings));
        waitFor("the settings form", () -> shown(main) instanceof EditPlaylistFragment);
        assertEquals("Road Mix", ((EditText) main.findViewById(R.id.et_playlist_name)).getText().toString());
        assertTrue(((CheckBox) main.findViewById(R.id.cb_playlist_share_with_nas_users)).isChecked());
        assertTrue(((RadioButton) main.findViewById(R.id.rb_playlist_valid_until)).isChecked());
        assertEquals(2031, ((DatePicker) main.findViewById(R.id.dp_playlist_expire_date)).getYear());
        // As saved, only the creator and admin may edit the playlist.
        assertTrue(((RadioButton) main.findViewById(R.id.rb_playlist_only_creator_admin)).isChecked());

        name(main, "Night Drive");
        // Anyone-may-edit replaces that choice; it reads back as editbyo 0.
        check(main, R.id.rb_playlist_anyone);
        done(main);
        // the form closes to the details it was opened from
        waitFor("the details again", () -> shown(main) instanceof DetailFragment);
        back(main);
        waitFor("the playlist page again", () -> shown(main) instanceof PlaylistFragment && rows(main).equals(List.of("Night Drive")));
        JSONObject edited = playlist("Night Drive");
        assertEquals("1", edited.optString("public"));
        // The edit must leave the stored expiry as it was.
        assertEquals(expire, edited.optLong("expire"));
        assertEquals("0", edited.optString("editbyo"));
        // Renaming keeps the playlist's one song.
        assertEquals("1", edited.optString("songCount"));
    }

    /**
     * A smart playlist is made with its filters (source, year, rating and their operators,
     * artist) and edited (year range, genre, a new name); its songs are what the NAS matches.
     */
    @Test
    public void smartPlaylistsAreMadeAndEditedWithTheirFilters() throws Exception {
        MainNavigationDrawerActivity main = login();
        drawer(main, "Smart playlist");
        waitFor("the empty smart playlist page", () -> shown(main) instanceof PlaylistFragment && page(main).contains(main.getString(R.string.no_playlist_available)));
        more(main, "New smart playlist");
        waitFor("the smart playlist form", () -> shown(main) instanceof NewSmartPlaylistFragment);
        name(main, "Rated");
        tap(main, main.getString(R.string.source));
        choose(main.getString(R.string.all));
        tap(main, main.getString(R.string.sorting_by_Year));
        // Year operator 3 with 2019 and no end year; the settings form later shows this as equal
        // to 2019.
        yearDialog(3, "2019", "");
        tap(main, main.getString(R.string.rating));
        // Rating operator 1 (greater) with 2 stars.
        ratingDialog(1, 2);
        ((EditText) main.findViewById(R.id.et_songs_filter_artist)).setText("quartet");
        done(main);
        waitFor("the smart playlist page again", () -> shown(main) instanceof PlaylistFragment && rows(main).equals(List.of("Rated")));
        tapRow(main, "Rated");
        // The NAS matches two songs for these filters.
        waitFor("the matched songs", () -> shown(main) instanceof PlaylistSpecificDetailFragment && rows(main).equals(List.of("Dawn", "Morning")));

        // edit: the form shows the filters; a year range and a genre instead of the rest
        back(main);
        waitFor("the smart playlists", () -> shown(main) instanceof PlaylistFragment && rows(main).equals(List.of("Rated")));
        info(main, "Rated");
        tap(main, main.getString(R.string.playlist_settings));
        waitFor("the smart playlist settings", () -> shown(main) instanceof EditSmartPlaylistFragment);
        // The source shows as all on a line of its own; the newline tells it apart from longer
        // texts that begin with the same word.
        assertTrue(page(main), page(main).contains(main.getString(R.string.all) + "\n"));
        assertTrue(page(main), page(main).contains(main.getString(R.string.equal_to) + " 2019"));
        // The rating filter shows its greater-than operator.
        assertTrue(page(main), page(main).contains(main.getString(R.string.greater_than)));
        tap(main, main.getString(R.string.sorting_by_Year));
        // Operator 4 is a range, here 2015 to 2021.
        yearDialog(4, "2015", "2021");
        tap(main, main.getString(R.string.rating));
        // Operator 0 with no stars clears the rating filter, which is saved as an empty
        // filterRating.
        ratingDialog(0, 0);
        assertEquals("quartet", ((EditText) main.findViewById(R.id.et_songs_filter_artist)).getText().toString());
        ((EditText) main.findViewById(R.id.et_songs_filter_artist)).setText("");
        ((EditText) main.findViewById(R.id.et_songs_filter_genre)).setText("ambient");
        // The artist filter is cleared and the genre set before the rename.
        name(main, "Ambient years");
        done(main);
        waitFor("the details again", () -> shown(main) instanceof DetailFragment);
        back(main);
        waitFor("the renamed smart playlist", () -> shown(main) instanceof PlaylistFragment && rows(main).equals(List.of("Ambient years")));
        // The renamed smart playlist now holds the three Waves songs.
        assertEquals(List.of("Low Tide", "High Tide", "Undertow"), titles(mDriver.musicApi("list", "act", "playlist_songs", "id", "Ambient years")));
        JSONObject rated = playlist("Ambient years");
        assertEquals("all", rated.optString("filterFolder"));
        // A range is stored as its start and end years joined by a comma.
        assertEquals("2015,2021", rated.optString("filterYear"));
        assertEquals("", rated.optString("filterRating"));
    }

    /**
     * A song is made a favourite by rating it in its details and taken out again; a radio
     * station is added to and removed from the favourite stations. The favourites pages show them.
     */
    @Test
    public void songsAndStationsAreAddedToAndRemovedFromFavourites() throws Exception {
        MainNavigationDrawerActivity main = login();
        homeLeaf(main, R.id.home_menu_songs);
        waitFor("the songs", () -> rows(main).contains("Noon"));
        info(main, "Noon");
        // Waits until the details show the rating entry before tapping it.
        waitFor("the song's details", () -> page(main).contains(main.getString(R.string.rating)));
        tap(main, main.getString(R.string.rating));
        // Four hearts make Noon a favourite on the NAS, which the wait below checks.
        rate(4);
        back(main);
        waitFor("the favourite on the NAS", () -> titles(mDriver.musicApi("list", "act", "favorites")).equals(List.of("Noon")));
        drawer(main, "My favorites");
        waitFor("the favourites page", () -> rows(main).equals(List.of("Noon")));

        // the details close with it
        info(main, "Noon");
        waitFor("the favourite's details", () -> page(main).contains(main.getString(R.string.str_remove_from_my_favorite)));
        // Removing it from the details takes Noon off the NAS's favourites.
        tap(main, main.getString(R.string.str_remove_from_my_favorite));
        waitFor("no favourite on the NAS", () -> titles(mDriver.musicApi("list", "act", "favorites")).isEmpty());
        // With no rows left, the page shows its hint text.
        waitFor("the empty favourites page", () -> rows(main).isEmpty() && page(main).contains(main.getString(
                R.string.you_can_add_your_favorite_music_to_my_favorites_by_clicking_the_rating_star_of_the_song_in_the_detailed_mode)));

        drawer(main, "Radio");
        waitFor("the radio directory", () -> rows(main).contains("Jazz"));
        tapRow(main, "Jazz");
        waitFor("the jazz stations", () -> rows(main).contains("Stand-in Jazz 101"));
        info(main, "Stand-in Jazz 101");
        // The station's info opens a bottom sheet, and its add-to-favourites item is tapped.
        sheet(main, main.getString(R.string.add_to_my_fav_radio));
        waitFor("the favourite station on the NAS", () -> titles(mDriver.musicApi("list", "act", "radio_favorites")).equals(List.of("Stand-in Jazz 101")));
        drawer(main, "My favorite radio");
        waitFor("the favourite station", () -> rows(main).equals(List.of("Stand-in Jazz 101")));
        info(main, "Stand-in Jazz 101");
        // Delete asks for confirmation, which ok() gives.
        sheet(main, main.getString(R.string.delete));
        ok();
        waitFor("no favourite station", () -> titles(mDriver.musicApi("list", "act", "radio_favorites")).isEmpty() && rows(main).isEmpty());
    }

    /**
     * The rules the playlist jobs rest on, for another user's playlists: the shared ones show; a
     * playlist's settings open only when anyone it is shared with may edit it; deleting is for
     * its owner (and administrators) alone.
     */
    @Test
    public void anotherUsersSharedPlaylistsAreEditedOnlyWhenAnyoneMayAndNeverDeleted() throws Exception {
        // Three playlists made by the admin: Team Mix shared with editBy 1, Open Mix shared with
        // editBy 0, and Own Mix not shared.
        mDriver.musicApi("playlist", "act", "add", "name", "Team Mix", "songs", songIds("title", "Chime"));
        mDriver.musicApi("playlist", "act", "save", "id", "Team Mix", "share", "1", "editBy", "1");
        mDriver.musicApi("playlist", "act", "add", "name", "Open Mix", "songs", songIds("title", "Noon"));
        mDriver.musicApi("playlist", "act", "save", "id", "Open Mix", "share", "1", "editBy", "0");
        mDriver.musicApi("playlist", "act", "add", "name", "Own Mix", "songs", songIds("title", "Dawn"));
        // The guest logs in with its name as the password.
        MainNavigationDrawerActivity main = login("guest");
        drawer(main, "Playlist");
        // The guest sees only the two shared playlists, never Own Mix.
        waitFor("the shared playlists", () -> shown(main) instanceof PlaylistFragment && rows(main).size() == 2
                && rows(main).containsAll(List.of("Team Mix", "Open Mix")));

        info(main, "Team Mix");
        tap(main, main.getString(R.string.playlist_settings));
        // With editBy 1 the guest gets a permission alert instead of the form.
        assertTrue(dialogTexts(), dialogTexts().contains(main.getString(R.string.you_do_not_have_permission_to_perform_this_action)));
        ok();
        // The settings form must not have opened.
        assertFalse(shown(main) instanceof EditPlaylistFragment);
        back(main);

        info(main, "Open Mix");
        tap(main, main.getString(R.string.playlist_settings));
        waitFor("the settings form", () -> shown(main) instanceof EditPlaylistFragment);
        // Back from the form returns to the details, and a second back returns to the list.
        back(main);
        assertTrue(shown(main) instanceof DetailFragment);
        back(main);
        waitFor("the playlists again", () -> shown(main) instanceof PlaylistFragment && rows(main).contains("Open Mix"));

        info(main, "Open Mix");
        tap(main, main.getString(R.string.str_delete));
        // The first ok() confirms the delete, and the permission alert follows it.
        ok();
        assertTrue(dialogTexts(), dialogTexts().contains(main.getString(R.string.you_do_not_have_permission_to_perform_this_action)));
        ok();
        // Open Mix is still there with its one song.
        assertEquals("1", playlist("Open Mix").optString("songCount"));
    }

    // ---- driving the app ----

    private MainNavigationDrawerActivity login() {
        // admin serves as both user name and password.
        return login("admin");
    }

    /** Logs in as the start does, as this user (whose password is the user's name). */
    private MainNavigationDrawerActivity login(String user) {
        MainNavigationDrawerActivity main = UiSteps.login(mDriver, user, user);
        // The home page counts as loaded once the thumbnail slider has items.
        waitFor("the home page", () -> ((SlideThumbnailGallery) main.findViewById(R.id.include_SlideThumbnail)).getCount() > 0);
        // Kept so waitFor can print this screen's texts when a wait times out.
        sMain = main;
        return main;
    }

    /** Taps one of the home entry's buttons in the drawer (songs, artists, albums, genres). */
    private static void homeLeaf(MainNavigationDrawerActivity main, int id) {
        ExpandableListView list = main.findViewById(R.id.view_RootMenuList);
        // The adapter is asked for the home entry's row view directly, so the drawer need not be
        // open; the button with the given id is clicked inside that view.
        View row = list.getExpandableListAdapter().getChildView(0, drawerEntries(main).indexOf(main.getString(R.string.str_home)), false, null, list);
        row.findViewById(id).performClick();
        idle();
    }

    /**
     * Goes through onBackPressed and then idles so the resulting page change is applied.
     */
    private static void back(MainNavigationDrawerActivity main) {
        main.onBackPressed();
        idle();
    }

    /** The texts the shown page holds. */
    private static String page(MainNavigationDrawerActivity main) {
        // Empty while no page is shown, so contains checks simply fail until a page appears.
        return shown(main) != null ? texts(shown(main).getView()) : "";
    }

    /** Taps the view that shows text on the screen (the nearest clickable view around it). */
    private static void tap(MainNavigationDrawerActivity main, String text) {
        View root = main.getWindow().getDecorView();
        layout(root);
        // The whole text must match exactly; the nearest clickable ancestor gets the click, e.g. a
        // label inside a clickable row clicks the row, and if none is clickable the topmost view
        // reached is clicked.
        View view = find(root, text);
        assertTrue("nothing shows " + text, view != null);
        while (!view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Long-presses the list row titled title (starts picking). */
    private static void longPress(MainNavigationDrawerActivity main, String title) {
        // Only rows among the list's current children can be found.
        row(main, title).performLongClick();
        idle();
    }

    /** In picking mode, taps the action bar's "More" and then the sheet's item label. */
    private static void actionMore(MainNavigationDrawerActivity main, String label) {
        // The action bar's More is found by its label text, not by id.
        tap(main, main.getString(R.string.e_menu_more));
        sheet(main, label);
    }

    /** Types the playlist's name into the form. */
    private static void name(MainNavigationDrawerActivity main, String name) {
        ((EditText) main.findViewById(R.id.et_playlist_name)).setText(name);
    }

    /**
     * performClick toggles a checkbox and selects a radio button, so calling this twice on a box
     * leaves it unchecked.
     */
    private static void check(MainNavigationDrawerActivity main, int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /** Taps the form's "Done". */
    private static void done(MainNavigationDrawerActivity main) {
        // clickMenuItem returns false when the activity does not handle the item, so a screen
        // without Done fails here.
        assertTrue(Shadows.shadowOf(main).clickMenuItem(R.id.action_done));
        idle();
    }

    /** Drags the row titled from onto the place of the row titled to, by its drag handle. */
    private static void drag(MainNavigationDrawerActivity main, String from, String to) {
        RecyclerView list = list(main);
        layout(main.getWindow().getDecorView());
        // Custom order must be on; otherwise the handle is not visible and the assertion fails.
        View handle = row(main, from).findViewById(R.id.qbu_base_item_drag);
        assertTrue("no drag handle", handle.getVisibility() == View.VISIBLE);
        int[] listAt = new int[2];
        list.getLocationInWindow(listAt);
        int[] handleAt = new int[2];
        handle.getLocationInWindow(handleAt);
        // The touch starts at the handle's centre in the list's coordinates: the handle's window
        // position minus the list's, plus half the handle's size.
        float x = handleAt[0] - listAt[0] + handle.getWidth() / 2f;
        float y = handleAt[1] - listAt[1] + handle.getHeight() / 2f;
        View target = row(main, to);
        // The drop point is 90% of the way down the target row, past its middle; e.g. a target at
        // y 200 with height 100 gives 290.
        float toY = target.getY() + target.getHeight() * 0.9f;
        long time = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart, each a tenth of the way; with y 50 and toY 290, step 5 is at 170,
        // and laying out after each move lets the list shift its rows.
        for (int step = 1; step <= 10; step++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, x, y + (toY - y) * step / 10, 0));
            layout(main.getWindow().getDecorView());
        }
        // Released at the drop point 300 ms after the press, then a second of looper time lets the
        // posted work run.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, x, toY, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Chooses the entry text in the list the dialog on show offers. */
    private static void choose(String text) {
        Dialog dialog = dialog();
        assertTrue("no dialog shows", dialog != null);
        // The dialog may be an AppCompat or a platform AlertDialog, and both expose their
        // ListView.
        ListView list = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are compared by their string form; the first equal one is clicked, using a
            // view the adapter builds for it.
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + text + " in " + dialogTexts());
    }

    /** In the year filter dialog: picks the operator (0 all ... 4 range), types the years, OK. */
    private static void yearDialog(int operator, String first, String second) {
        // The operator is a spinner position, and an empty string leaves that year blank.
        Dialog dialog = dialog();
        ((android.widget.Spinner) dialog.findViewById(R.id.spinner_filter_year)).setSelection(operator);
        ((EditText) dialog.findViewById(R.id.et_filter_year_start)).setText(first);
        ((EditText) dialog.findViewById(R.id.et_filter_year_end)).setText(second);
        ok();
    }

    /** In the rating filter dialog: picks the operator (0 all, 1 greater, 2 smaller, 3 equal) and the stars, OK. */
    private static void ratingDialog(int operator, int stars) {
        Dialog dialog = dialog();
        ((android.widget.Spinner) dialog.findViewById(R.id.spinner_filter_rating)).setSelection(operator);
        // Idles between the spinner and the stars so that anything the selection posts runs before
        // the stars are set.
        idle();
        ((RatingBar) dialog.findViewById(R.id.rating_bar_filer_rating)).setRating(stars);
        ok();
    }

    /** In the rating dialog of a song's details: sets the hearts, OK. */
    private static void rate(int hearts) {
        // The dialog on show must be the rating dialog; its bar takes the hearts before OK.
        Dialog dialog = dialog();
        ((RatingBar) dialog.findViewById(R.id.dialog_ratingbar)).setRating(hearts);
        ok();
    }

    /** The stand-in's reply for the playlist (or smart playlist) with this name. */
    private JSONObject playlist(String name) {
        // Searches every playlist and smart playlist the NAS returns; names must match exactly,
        // and no match fails the test.
        JSONArray items = mDriver.musicApi("list", "act", "all_playlists").optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++)
            if (name.equals(items.optJSONObject(i).optString("name")))
                return items.optJSONObject(i);
        throw new AssertionError("no playlist " + name + " on the NAS");
    }

    /**
     * Runs what is due on the main looper now, without moving its clock.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls for up to 20 s of wall time; each round moves the main looper 50 ms ahead and sleeps
     * 10 ms so background threads can answer. The condition is checked once more after the
     * deadline, and the failure message includes the main screen's texts when sMain is set.
     */
    private static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for " + what + "; the screen shows:\n" + (sMain != null ? AppDriver.texts(sMain) : ""), condition.getAsBoolean());
    }

    /**
     * The names of group 0's children in adapter order; drawer() and homeLeaf() take their
     * positions from this list.
     */
    private static List<String> drawerEntries(MainNavigationDrawerActivity main) {
        ExpandableListView list = main.findViewById(R.id.view_RootMenuList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int c = 0; c < adapter.getChildrenCount(0); c++)
            names.add(((MenuItemData) adapter.getChild(0, c)).getName());
        return names;
    }

    /**
     * Group 0 is expanded first so that its children have a flat list position; the click passes
     * that position and the child's id.
     */
    private static void drawer(MainNavigationDrawerActivity main, String name) {
        ExpandableListView list = main.findViewById(R.id.view_RootMenuList);
        list.expandGroup(0);
        int c = drawerEntries(main).indexOf(name);
        assertTrue("no drawer entry " + name + " in " + drawerEntries(main), c >= 0);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        View row = adapter.getChildView(0, c, false, null, list);
        list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, c)), adapter.getChildId(0, c));
        idle();
    }

    /**
     * The shown page's list, found by id; it is a RecyclerView.
     */
    private static QBU_FolderView list(MainNavigationDrawerActivity main) {
        return shown(main).getView().findViewById(R.id.qbu_flgv_recyclerview);
    }

    /**
     * Returns an empty list instead of failing when there is no page, view or visible list, or the
     * list's parent is hidden, so waits can keep polling. Only rows that are current children
     * count, and rows without a title view are skipped.
     */
    private static List<String> rows(MainNavigationDrawerActivity main) {
        List<String> titles = new ArrayList<>();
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

    /**
     * Returns the first child row whose title equals the given one; no match fails with the titles
     * on show.
     */
    private static View row(MainNavigationDrawerActivity main, String title) {
        RecyclerView view = list(main);
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView text = view.getChildAt(i).findViewById(R.id.qbu_base_item_title);
            if (text != null && title.equals(text.getText().toString()))
                return view.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in " + rows(main));
    }

    /**
     * Clicks the row itself, which opens it, or in picking mode toggles it.
     */
    private static void tapRow(MainNavigationDrawerActivity main, String title) {
        row(main, title).performClick();
        idle();
    }

    /**
     * Clicks the row's info button rather than the row.
     */
    private static void info(MainNavigationDrawerActivity main, String title) {
        row(main, title).findViewById(R.id.qbu_base_item_info).performClick();
        idle();
    }

    /** Opens the toolbar's "More" sheet and taps its item with this label. */
    private static void more(MainNavigationDrawerActivity main, String label) {
        // The toolbar must have the More item; the sheet appears after the idle.
        assertTrue(Shadows.shadowOf(main).clickMenuItem(R.id.action_custom_more));
        idle();
        sheet(main, label);
    }

    /** Taps the item with this label in the bottom sheet on show. */
    private static void sheet(MainNavigationDrawerActivity main, String label) {
        // Only sheets that are added and have a view are searched; from the matched text the climb
        // stops at the view directly inside a RecyclerView, the sheet item, which is clicked.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof QBU_BottomSheetDialogFragment && fragment.isAdded() && fragment.getView() != null) {
                View item = find(fragment.getView(), label);
                if (item != null) {
                    while (!(item.getParent() instanceof RecyclerView))
                        item = (View) item.getParent();
                    item.performClick();
                    idle();
                    return;
                }
            }
        }
        // When nothing matches, the error lists the texts of every sheet that has a view.
        StringBuilder shown = new StringBuilder();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment instanceof QBU_BottomSheetDialogFragment && fragment.getView() != null)
                shown.append(texts(fragment.getView()));
        throw new AssertionError("no sheet item " + label + " in " + shown);
    }

    /** The texts a view shows, one per line. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A view that is not visible yields nothing, and neither do its children; empty TextViews
        // are skipped, so a row with title Noon and an empty subtitle yields Noon and a newline.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /**
     * Searches depth-first with children in order; the first TextView whose whole text equals the
     * given text wins, visible or not.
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

    /** The files in the phone's download folder. */
    private static List<String> downloaded() {
        // File.list gives null when the folder does not exist, which counts as no files.
        String[] names = new File(FileListManagerUtil.getDownloadPath(AppDriver.context())).list();
        return names != null ? List.of(names) : List.of();
    }

    /**
     * The player manager's current queue.
     */
    private static ArrayList<QCL_AudioEntry> nowPlaying() {
        return AudioPlayerManager.getInstance().getNowPlayingList();
    }

    /**
     * Titles in the queue's order, for comparison with the rows on screen.
     */
    private static List<String> titles(List<QCL_AudioEntry> entries) {
        List<String> titles = new ArrayList<>();
        for (QCL_AudioEntry entry : entries)
            titles.add(entry.getTitle());
        return titles;
    }

    // ---- the NAS stand-in's state ----

    private static List<String> titles(JSONObject reply) {
        // The titles of the reply's items; a reply without items gives an empty list.
        List<String> titles = new ArrayList<>();
        JSONArray items = reply.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++)
            titles.add(items.optJSONObject(i).optString("title"));
        return titles;
    }

    /**
     * Joins with commas the linkIds of every song whose field equals value, in list order; two
     * matches give the first id, a comma and the second, with no leading comma, and no match gives
     * an empty string.
     */
    private String songIds(String field, String value) {
        JSONArray items = mDriver.musicApi("list", "act", "songs").optJSONArray("items");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < items.length(); i++)
            if (value.equals(items.optJSONObject(i).optString(field)))
                ids.append(ids.length() > 0 ? "," : "").append(items.optJSONObject(i).optString("linkId"));
        return ids.toString();
    }
}
