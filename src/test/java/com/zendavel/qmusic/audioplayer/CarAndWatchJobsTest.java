/*
 * Robolectric tests that drive AudioPlayerService the way outside controllers reach it: a
 * MediaBrowserCompat client plays the car, the app's MediaSession.Callback is reached by
 * reflection for transport and search commands, and a WatchDevice relays watch messages and data
 * items. setUp clears the static player manager and login, creates one service instance, and
 * registers that instance's binder for both the plain bind intent and the media-browser bind
 * intent, so every client talks to the same service. The tests share the helpers waitFor, browse,
 * field and nas. waitFor advances the main looper until a condition holds, and nas calls the
 * server's HTTP API with the session of the current login.
 */
package com.zendavel.qmusic.audioplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.ListView;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.media.session.MediaSession;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.mediasession.MediaSessionHelper;
import com.zendavel.qmusic.multizone.MultiZoneManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WatchDevice;
import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.InitialSplash;
import com.zendavel.qmusic.UiSteps;
import com.zendavel.qmusic.common.WatchDefineValue;
import com.zendavel.qmusic.watch.SendListToWatchThread;
import com.zendavel.qmusic.watch.WatchMessageService;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The player service as cars, lock screens, voice assistants and watches reach it:
 * browsing through the media browser, the media session, "play X", and the watch's messages.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = UiSteps.DeviceAudioManager.class)
public class CarAndWatchJobsTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so the files AppDriver
     * keeps under it never carry over between tests.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private AppDriver mDriver;
    /**
     * Created in setUp and destroyed in tearDown; both registered binders come from this one
     * instance.
     */
    private ServiceController<AudioPlayerService> mService;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver(mTmp.getRoot());
        // a new start of the app: no player manager and no login left from an earlier test
        Field manager = AudioPlayerManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        CommonResource.setMusicStationAPI(null);
        // Every media source reports a 3000 ms length and no preparation delay, so each song ends
        // after 3 s of looper time; this is why some waits stop the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Application app = (Application) AppDriver.context();
        WatchDevice.get().reset();
        // create() runs only onCreate; the service is never started, so commands reach it through
        // binding or through the session callback.
        mService = Robolectric.buildService(AudioPlayerService.class).create();
        // the app binds the player itself; a car (media browser) binds with the browser action
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayerService.class),
                new ComponentName(app, AudioPlayerService.class), mService.get().onBind(new Intent(app, AudioPlayerService.class)));
        // A MediaBrowserCompat binds with this action and an explicit component; registering this
        // intent as well lets the browser in car() get the same binder as the app.
        Intent browse = new Intent("android.media.browse.MediaBrowserService").setComponent(new ComponentName(app, AudioPlayerService.class));
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browse,
                new ComponentName(app, AudioPlayerService.class), mService.get().onBind(browse));
    }

    @After
    public void tearDown() {
        mDriver.stop();
        // Null only if setUp failed before the service was built.
        if (mService != null)
            mService.destroy();
        // the main screen made an output list: the next test starts without it
        if (MultiZoneManager.getInstance() != null)
            MultiZoneManager.getInstance().destroy();
    }

    /** A car connected to the player's media browser. */
    private MediaBrowserCompat car() {
        Application app = (Application) AppDriver.context();
        // A one-element array lets the anonymous callback set a flag that the waitFor lambda
        // reads, since captured locals must be effectively final.
        boolean[] connected = {false};
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, AudioPlayerService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        connected[0] = true;
                    }
                }, null);
        // connect() is asynchronous; the callback fires only while waitFor runs the main looper.
        browser.connect();
        waitFor("the car connected", () -> connected[0]);
        return browser;
    }

    /** What the car shows under parentId. */
    private static List<MediaBrowserCompat.MediaItem> browse(MediaBrowserCompat browser, String parentId) {
        List<List<MediaBrowserCompat.MediaItem>> got = new ArrayList<>();
        // Children arrive asynchronously; only the first delivery is returned. Unsubscribing lets
        // a later browse of the same parent register a fresh subscription.
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                got.add(children);
            }
        });
        waitFor("the items of " + parentId, () -> !got.isEmpty());
        browser.unsubscribe(parentId);
        return got.get(0);
    }

    private static List<String> titles(List<MediaBrowserCompat.MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items)
            titles.add(String.valueOf(item.getDescription().getTitle()));
        return titles;
    }

    /** Lets the app work, the clock running, until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 20 s of wall-clock time. Each pass advances the main looper by 50 ms and
        // sleeps 10 ms of real time, so work on other threads (HTTP calls) can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the loop keeps running until the condition
                // or the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // The condition is checked once more, so one that became true on the last pass still
        // passes.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks from the runtime class up to Object, because getDeclaredField sees only fields
        // declared by that exact class.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only after no class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }

    /**
     * The player's media session as a controller (car, lock screen, assistant) reaches it: the
     * session's own callback, since Robolectric's session passes no commands across.
     */
    private static MediaSession.Callback session() throws Exception {
        // getMediaSession() on the compat session yields the framework session object, read here
        // through reflection.
        Object fwk = MediaSessionHelper.getInstance().getMediaSession().getMediaSession();
        // The framework session's mCallback holds a wrapper whose own mCallback is the callback
        // the app registered; calling that callback runs the player's handlers directly on the
        // test thread.
        return (MediaSession.Callback) field(field(fwk, "mCallback"), "mCallback");
    }

    /** The values the session publishes (its state, metadata and queue). */
    private static Object published(String name) throws Exception {
        // mImpl of the compat session holds the published values, such as mMetadata and mQueue,
        // which are read as they stand.
        return field(field(MediaSessionHelper.getInstance().getMediaSession(), "mImpl"), name);
    }

    private AudioPlayerService service() {
        return mService.get();
    }

    private static List<String> queueTitles(List<QCL_AudioEntry> entries) {
        List<String> titles = new ArrayList<>();
        for (QCL_AudioEntry entry : entries)
            titles.add(entry.getTitle());
        return titles;
    }

    /** Asks the stand-in's music service as the signed-in app does; returns its JSON reply. */
    private static String nas(String area, String query) throws Exception {
        MusicStationAPI api = CommonResource.getMusicStationAPI();
        // For example, area "playlist" with query "act=add&name=Road&songs=<id>" requests
        // as_playlist_api.php?sid=<sid>&act=add&name=Road&songs=<id>. This needs a completed
        // login, or getMusicStationAPI() has no session to read.
        String url = "http://127.0.0.1:" + api.getSession().getPortInt() + "/musicstation/api/as_" + area + "_api.php?sid="
                + api.getSession().getSid() + "&" + query;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The whole reply is read as UTF-8, and the connection is closed in finally even when
        // reading fails.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The car plays a song from "Recently added"; returns the list the car showed. */
    private List<MediaBrowserCompat.MediaItem> playFromCar(MediaBrowserCompat car, String title) throws Exception {
        List<MediaBrowserCompat.MediaItem> root = browse(car, car.getRoot());
        // Index 2 of the root is "Recently added", as the root order checked in carBrowsesAndPlays
        // shows.
        List<MediaBrowserCompat.MediaItem> recent = browse(car, root.get(2).getMediaId());
        // A title missing from the list gives indexOf -1, and get(-1) then throws.
        MediaBrowserCompat.MediaItem item = recent.get(titles(recent).indexOf(title));
        // The item's own extras are passed, as a car passes what it was given while browsing.
        session().onPlayFromMediaId(item.getMediaId(), item.getDescription().getExtras());
        waitFor(title + " playing", () -> service().isPlaying() && title.equals(service().getTitleName()));
        return recent;
    }

    /** A car browses the root and its lists (logging in to the saved server first) and plays a song. */
    @Test
    public void carBrowsesAndPlays() throws Exception {
        // The server is saved before the car connects, so the first browse can log in with it.
        mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        MediaBrowserCompat car = car();
        List<MediaBrowserCompat.MediaItem> root = browse(car, car.getRoot());
        // Later indices depend on this order: 0 is random, 2 recent, 3 playlists, 4 offline.
        assertEquals("[Random 100, Frequently played, Recently added, Playlist, Offline songs]", titles(root).toString());
        // The library holds seven songs, so the random list shows all of them.
        assertEquals(7, browse(car, root.get(0).getMediaId()).size());
        List<MediaBrowserCompat.MediaItem> recent = browse(car, root.get(2).getMediaId());
        assertEquals("[Chime, Undertow, High Tide, Low Tide, Noon, Morning, Dawn]", titles(recent).toString());

        MediaBrowserCompat.MediaItem dawn = recent.get(6);
        assertTrue(dawn.isPlayable());
        session().onPlayFromMediaId(dawn.getMediaId(), dawn.getDescription().getExtras());
        waitFor("Dawn playing", () -> service().isPlaying() && "Dawn".equals(service().getTitleName()));
        // Playing a browsed item queues the whole list it came from, in the order the car showed.
        assertEquals(titles(recent), queueTitles(service().getQueue()));

        // a playlist is browsable; its songs are the playlist's
        nas("playlist", "act=add&name=Road&songs=" + service().getCurrentFile().getLinkID());
        List<MediaBrowserCompat.MediaItem> playlists = browse(car, root.get(3).getMediaId());
        assertEquals("[Road]", titles(playlists).toString());
        assertTrue(playlists.get(0).isBrowsable());
        assertEquals("[Dawn]", titles(browse(car, playlists.get(0).getMediaId())).toString());
    }

    /** With no saved server the car shows the login failure; without storage permission no offline songs. */
    @Test
    public void carWithoutServerOrPermission() throws Exception {
        MediaBrowserCompat car = car();
        List<MediaBrowserCompat.MediaItem> root = browse(car, car.getRoot());
        // No server was saved, so the random list holds a single item whose title is the
        // login_failed text.
        assertEquals("[" + AppDriver.context().getString(R.string.login_failed) + "]", titles(browse(car, root.get(0).getMediaId())).toString());
        List<MediaBrowserCompat.MediaItem> offline = browse(car, root.get(4).getMediaId());
        assertEquals(1, offline.size());
        // The failed login leaves the session in STATE_ERROR.
        assertEquals(PlaybackStateCompat.STATE_ERROR, MediaSessionHelper.getInstance().getPlaybackState().getState());
    }

    /** The album's cover on the NAS: an orange square. */
    private static boolean isOrange(android.graphics.Bitmap art) {
        // Only the centre pixel is compared with the opaque ARGB value; a null bitmap counts as no
        // cover.
        return art != null && art.getPixel(art.getWidth() / 2, art.getHeight() / 2) == 0xFFE08A1E;
    }

    /** The session shows the song, its cover, the queue and the state with its actions; its queue plays. */
    @Test
    public void mediaSessionShowsAndControlsThePlayback() throws Exception {
        mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        playFromCar(car(), "Dawn");
        // the clock stands while the cover loads, so that the song does not end meanwhile
        AppDriver.waitUntil("the cover", () -> {
            try {
                MediaMetadataCompat metadata = (MediaMetadataCompat) published("mMetadata");
                return metadata != null && "Dawn".equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                        && isOrange(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        MediaMetadataCompat metadata = (MediaMetadataCompat) published("mMetadata");
        assertEquals("Stand-in Quartet", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("First Light", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        @SuppressWarnings("unchecked")
        List<MediaSessionCompat.QueueItem> queue = (List<MediaSessionCompat.QueueItem>) published("mQueue");
        assertEquals(7, queue.size());
        // The session queue mirrors the recent list: seven items with Dawn last, at index 6.
        assertEquals("Dawn", queue.get(6).getDescription().getTitle().toString());

        PlaybackStateCompat state = MediaSessionHelper.getInstance().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        // The active queue item ID equals Dawn's position, 6, so queue IDs follow positions.
        assertEquals(6, state.getActiveQueueItemId());
        List<String> actions = new ArrayList<>();
        for (PlaybackStateCompat.CustomAction action : state.getCustomActions())
            actions.add(action.getAction());
        // The custom actions are published in this order: replay, shuffle, repeat.
        assertEquals("[extra_action_replay, extra_action_shuffle, extra_action_repeat]", actions.toString());

        // From their initial values, one press of shuffle and one press of repeat each move the
        // mode from 0 to 1.
        session().onCustomAction("extra_action_shuffle", new Bundle());
        assertEquals(1, service().getShuffleMode());
        session().onCustomAction("extra_action_repeat", new Bundle());
        assertEquals(1, service().getRepeatMode());

        // Queue ID of position 1 selects Undertow, and the published active ID becomes 1.
        session().onSkipToQueueItem(queue.get(1).getQueueId());
        waitFor("the queue's second song", () -> service().isPlaying() && "Undertow".equals(service().getTitleName()));
        // The clock stands still here, so the 3 s song cannot end and move the active item on
        // while the state is awaited.
        AppDriver.waitUntil("the session's state", () -> MediaSessionHelper.getInstance().getPlaybackState().getActiveQueueItemId() == 1);
    }

    /** "play Tide" logs in to the saved server, searches and plays what it found. */
    @Test
    public void voiceSearchPlaysTheResults() throws Exception {
        mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        Bundle extras = new Bundle();
        // The MediaStore focus extra with the audio item type marks a structured query for songs.
        extras.putString("android.intent.extra.focus", "vnd.android.cursor.item/audio");
        session().onPlayFromSearch("Tide", extras);
        waitFor("a found song playing", () -> service().isPlaying());
        // The replace normalises the order of the two matches, so either order the search returns
        // passes.
        assertEquals("[High Tide, Low Tide]", queueTitles(service().getQueue()).toString().replace("[Low Tide, High Tide]", "[High Tide, Low Tide]"));
    }

    /** "play Undertow" said without a media focus (an unstructured query) searches by its words and plays the song. */
    @Test
    public void voiceSearchWithoutAFocusPlaysTheSongThatMatches() throws Exception {
        mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        // An empty bundle carries no focus, so the query is unstructured.
        session().onPlayFromSearch("Undertow", new Bundle());
        waitFor("a found song playing", () -> service().isPlaying());
        assertEquals("Undertow", service().getTitleName());
        assertEquals("[Undertow]", queueTitles(service().getQueue()).toString());
    }

    /** Signs in from the launcher, as the user does, to the saved server. */
    private void login() {
        Application app = (Application) AppDriver.context();
        // commit() writes synchronously, so the value is stored before the splash starts.
        app.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit().putInt("second_launch", 1).commit();
        Activity splash = AppDriver.start(InitialSplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Ten seconds of looper time let the splash run its delayed steps before the next activity
        // is followed.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Activity loginPage = AppDriver.follow(splash);
        ListView list = loginPage.findViewById(R.id.server_login_list);
        // Builds the row of the first saved server and clicks it, which starts the login.
        list.getAdapter().getView(0, null, list).performClick();
        waitFor("the main screen", () -> Shadows.shadowOf(loginPage).peekNextStartedActivity() != null);
        AppDriver.follow(loginPage);
    }

    private static boolean sent(String message) {
        // Matches whole message strings of the form "path data", for example "/music_volume 5".
        return WatchDevice.get().messages().contains(message);
    }

    /** The watch wakes the player, asks for lists, plays, controls and gets the status. */
    @Test
    public void watchControlsThePlayer() throws Exception {
        // the watch's wake-up message starts the player service
        ServiceController<WatchMessageService> wake = Robolectric.buildService(WatchMessageService.class).create();
        // A minimal MessageEvent carrying the wake path, empty data and request ID 1.
        wake.get().onMessageReceived(new MessageEvent() {
            public String getPath() {
                return "/wake_up_qmusic_audio_play_service";
            }

            public byte[] getData() {
                return new byte[0];
            }

            public int getRequestId() {
                return 1;
            }
        });
        // The watch service only asks Android to start the player; the recorded intent names the
        // class it asked for.
        Intent started = Shadows.shadowOf((Application) AppDriver.context()).getNextStartedService();
        assertEquals(AudioPlayerService.class.getName(), started.getComponent().getClassName());
        wake.destroy();

        WatchDevice watch = WatchDevice.get();
        watch.send("/update_playlist_collection", "");
        waitFor("the answer", () -> watch.dataItem("/music_play_list_collection_path") != null);
        // Before any login the playlist request is answered with a need-login result code in the
        // data item.
        assertEquals(WatchDefineValue.Error_NeedLoginQmuisc, watch.dataItem("/music_play_list_collection_path").getInt("watch_key_request_result_code"));
        watch.send("/music_play_default_playlist", "default_playlist_downloaded_song");
        // Without storage permission, the downloaded-songs list is refused with a message to the
        // watch.
        waitFor("no permission", () -> sent("/show_message watch_no_permission"));

        mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        login();
        watch.send("/music_play_default_playlist", "default_playlist_recently_add");
        // The recently added list starts with Chime, so that song plays first.
        waitFor("playing", () -> service().isPlaying() && "Chime".equals(service().getTitleName()));
        // the clock stands while the watch waits, so that no song ends meanwhile; it runs while a song starts
        AppDriver.waitUntil("the request answered", () -> watch.messages().toString().contains("/phone_get_msg_with_request_id "));
        // The queue goes to the watch as a data item holding its size and a title array; index 6
        // is Dawn.
        AppDriver.waitUntil("the queue on the watch", () -> watch.dataItem("/music_playing_list_path") != null
                && watch.dataItem("/music_playing_list_path").getInt("watch_key_size") == 7);
        assertEquals("Dawn", watch.dataItem("/music_playing_list_path").getStringArrayList("watch_key_title").get(6));
        // The status reads 3 while Chime plays and 2 after do_pause below.
        AppDriver.waitUntil("the status on the watch", () -> watch.dataItem("/music_playback_status") != null
                && "Chime".equals(watch.dataItem("/music_playback_status").getString("watch_key_title"))
                && watch.dataItem("/music_playback_status").getInt("watch_key_current_play_status") == 3);

        watch.send("/music_control", "do_next");
        waitFor("the next song", () -> service().isPlaying() && "Undertow".equals(service().getTitleName()));
        AppDriver.waitUntil("its status", () -> "Undertow".equals(watch.dataItem("/music_playback_status").getString("watch_key_title")));
        // The data "6" picks queue position 6, Dawn, and the phone also tells the watch to open
        // its player page.
        watch.send("/play_selected_audio", "6");
        waitFor("the chosen song", () -> service().isPlaying() && "Dawn".equals(service().getTitleName()));
        assertTrue(sent("/start_player_activity "));
        watch.send("/music_control", "do_pause");
        AppDriver.waitUntil("paused", () -> !service().isPlaying()
                && watch.dataItem("/music_playback_status").getInt("watch_key_current_play_status") == 2);
        // The phone answers a volume change by echoing the level back in a "/music_volume"
        // message.
        watch.send("/volume_control", "5");
        waitFor("the volume", () -> sent("/music_volume 5"));

        nas("playlist", "act=add&name=Road&songs=" + service().getCurrentFile().getLinkID());
        watch.send("/update_playlist_collection", "");
        // Once logged in, the collection's result code turns to Error_None and its title and link
        // ID arrays list the playlist.
        waitFor("the playlists", () -> watch.dataItem("/music_play_list_collection_path").getInt("watch_key_request_result_code") == WatchDefineValue.Error_None);
        assertEquals("[Road]", watch.dataItem("/music_play_list_collection_path").getStringArrayList("watch_key_title").toString());
        String road = watch.dataItem("/music_play_list_collection_path").getStringArrayList("watch_key_link_id").get(0);
        watch.send("/play_selected_playlist", road);
        // The playlist holds only the song it was created with, so the new queue has one entry.
        waitFor("the playlist playing", () -> service().isPlaying() && service().getQueue().size() == 1);

    }

    /** A list of 100 kB or more reaches the watch as an asset at the list's path. */
    @Test
    public void largeListGoesAsAnAsset() throws Exception {
        ArrayList<QCL_AudioEntry> songs = new ArrayList<>();
        // Each title has 40 characters plus its number: 120,000 characters plus 10,890 digits,
        // about 130,890 in all, well over 100,000 before any encoding.
        for (int i = 0; i < 3000; i++) {
            QCL_AudioEntry entry = new QCL_AudioEntry();
            entry.setTitle("A song with a rather long title, number " + i);
            songs.add(entry);
        }
        Thread send = new SendListToWatchThread(AppDriver.context(), "/music_playing_list_path", songs);
        // Running the thread and joining it makes the data item exist before it is read.
        send.start();
        send.join();
        Bundle item = WatchDevice.get().dataItem("/music_playing_list_path");
        // The list went as bytes under the asset key, so the title array field stays unset.
        assertTrue(item.getByteArray("watch_asset_key_large_data").length >= 100000);
        assertEquals(null, item.getStringArrayList("watch_key_title"));
    }
}
