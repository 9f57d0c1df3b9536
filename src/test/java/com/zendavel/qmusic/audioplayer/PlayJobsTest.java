package com.zendavel.qmusic.audioplayer;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.InitialSplash;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UiSteps;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.setting.SystemConfig;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Playing music, as a user does it in the built app: from the list of the NAS
 * stand-in's songs, through the mini player, the full player, the queue kept for the next start,
 * the notification and the buttons of headsets and cars, and the sleep timer, shaking and
 * auto-download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.zendavel.qmusic.UiSteps.DeviceAudioManager.class)
public class PlayJobsTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private AppDriver mDriver;
    private ServiceController<AudioPlayerService> mService;
    private org.robolectric.android.controller.ActivityController<MainNavigationDrawerActivity> mMain;
    private boolean mServerSaved = false;
    private ServiceController<com.zendavel.qmusic.transferstatus.DownloadService> mDownloads;
    /** What the Android player was given to play, in order. */
    private final List<String> mSources = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver(mTmp.getRoot());
        newRun();
        // a file the player is given: its size and, for a WAV file, its length
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                java.nio.channels.FileChannel file = new java.io.FileInputStream(fd).getChannel();
                java.nio.ByteBuffer byteRate = java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                file.read(byteRate, 28);
                return "file of " + file.size() + " bytes, " + (file.size() - 44) * 1000 / Math.max(1, byteRate.getInt(0)) + " ms";
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        Application app = (Application) AppDriver.context();
        mDownloads = Robolectric.buildService(com.zendavel.qmusic.transferstatus.DownloadService.class).create();
        bindable(com.zendavel.qmusic.transferstatus.DownloadService.class, mDownloads.get().onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            mSources.add(text(source));
            return new ShadowMediaPlayer.MediaInfo(length(text(source)), 0);
        });
    }

    @After
    public void tearDown() throws Exception {
        if (mMain != null && !mMain.get().isDestroyed())
            mMain.destroy();
        mDriver.stop();
        if (mService != null && AudioPlayerService.getInstance() == mService.get())
            mService.destroy();
        com.zendavel.qmusic.transferstatus.DownloadManager.deInitialize();
        mDownloads.destroy();
        newRun();
        SystemConfig.TURN_ON_RTT = true;
        SystemConfig.REALTIME_TRANSCODE_FORMAT = 0;
        SystemConfig.HEADSET_CONTROL = true;
        SystemConfig.MUSIC_SHAKER = false;
        SystemConfig.AUTO_DOWNLOAD = false;
        SystemConfig.SLEEP_MODE = false;
        SystemConfig.SLEEP_TIME = SystemConfig.SET_TIME[0];
    }

    /** The length of the song a stream address names (its "f" link ID in the queue), as the NAS tells it. */
    private int length(String source) {
        java.util.regex.Matcher linkId = java.util.regex.Pattern.compile("[?&]f=([^&]+)").matcher(source);
        java.util.regex.Matcher file = java.util.regex.Pattern.compile("^file of .*, (\\d+) ms$").matcher(source);
        if (file.find())
            return Integer.parseInt(file.group(1));
        // a stream started later in the song (ss, in seconds) is that much shorter
        java.util.regex.Matcher from = java.util.regex.Pattern.compile("&ss=(\\d+)").matcher(source);
        int skipped = from.find() ? Integer.parseInt(from.group(1)) * 1000 : 0;
        if (linkId.find() && AudioPlayerService.getInstance() != null) {
            for (QCL_AudioEntry entry : new ArrayList<>(AudioPlayerService.getInstance().getQueue()))
                if (linkId.group(1).equals(entry.getLinkID()) && !entry.getAudioPlayTime().isEmpty())
                    return Integer.parseInt(entry.getAudioPlayTime()) - skipped;
        }
        return 3000;
    }

    private static String text(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app and logs in to the stand-in from the launcher. */
    private MainNavigationDrawerActivity login() {
        Application app = (Application) AppDriver.context();
        if (!mServerSaved) {
            app.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit().putInt("second_launch", 1).commit();
            mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
            mServerSaved = true;
        }
        // the player service as Android starts it for the first screen that binds it
        mService = Robolectric.buildService(AudioPlayerService.class).create();
        bindable(AudioPlayerService.class, mService.get().onBind(new Intent(app, AudioPlayerService.class)));
        Activity splash = AppDriver.start(InitialSplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Activity loginPage = AppDriver.follow(splash);
        ListView list = loginPage.findViewById(R.id.server_login_list);
        list.getAdapter().getView(0, null, list).performClick();
        AppDriver.waitUntil("the main screen", () -> Shadows.shadowOf(loginPage).peekNextStartedActivity() != null);
        mMain = Robolectric.buildActivity(MainNavigationDrawerActivity.class, Shadows.shadowOf(loginPage).getNextStartedActivity()).setup();
        return mMain.get();
    }

    /** The app ends (its main screen and the player service) and starts again: a new run, logged in again. */
    private MainNavigationDrawerActivity restart() throws Exception {
        mMain.destroy();
        ShadowLooper.idleMainLooper();
        mService.destroy();
        newRun();
        return login();
    }

    /** The binder a bindService to this service class gets, as Android hands it over. */
    private static void bindable(Class<?> service, android.os.IBinder binder) {
        Application app = (Application) AppDriver.context();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    /** No player, output, download manager or transfer status of an earlier run: a new process. */
    private static void newRun() throws ReflectiveOperationException {
        Field manager = AudioPlayerManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        if (com.zendavel.qmusic.multizone.MultiZoneManager.getInstance() != null)
            com.zendavel.qmusic.multizone.MultiZoneManager.getInstance().destroy();
        com.zendavel.qmusic.transferstatus.DownloadManager.deInitialize();
        com.zendavel.qmusic.transferstatus.TransferStatusUtil.stopNotificationTimer();
        for (String name : new String[] {"mDownloadManager", "mDLedAudioDbManager"}) {
            Field field = com.zendavel.qmusic.transferstatus.TransferStatusUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Opens the song list from the menu. */
    private static void openSongs(MainNavigationDrawerActivity main) {
        View songs = new View(main);
        songs.setId(R.id.home_menu_songs);
        main.onClick(songs);
        waitFor("the song list", () -> shows(main, "Dawn"));
    }

    private AudioPlayerService service() {
        return mService.get();
    }

    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static boolean shows(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        layout(root);
        return find(root, text) != null;
    }

    /** Taps what shows text on the screen (the clickable view around it). */
    private static void tap(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        layout(root);
        View view = find(root, text);
        assertTrue("nothing shows " + text, view != null);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets the app work, the clock running, until the condition holds. */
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
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    private static List<String> titles(List<QCL_AudioEntry> entries) {
        List<String> titles = new ArrayList<>();
        for (QCL_AudioEntry entry : entries)
            titles.add(entry.getTitle());
        return titles;
    }

    private String lastSource() {
        return mSources.get(mSources.size() - 1);
    }

    private static String fetch(String url, int bytes) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            byte[] head = new byte[bytes];
            int read = in.read(head);
            return new String(head, 0, Math.max(read, 0), "ISO-8859-1");
        } finally {
            connection.disconnect();
        }
    }

    private String streamUrlOf(String title) {
        for (QCL_AudioEntry entry : service().getQueue())
            if (title.equals(entry.getTitle()))
                return "http://127.0.0.1:" + mDriver.nas.getPort() + "/musicstation/api/as_get_file_api.php?sid=";
        throw new AssertionError("no " + title + " in the queue");
    }

    /** A tap on a song plays the list from it; the song streams from the NAS. */
    @Test
    public void tapASongStreamsItFromTheNas() throws Exception {
        MainNavigationDrawerActivity main = login();
        openSongs(main);
        tap(main, "Dawn");
        waitFor("playing", () -> service().isPlaying());
        assertEquals("Dawn", service().getTitleName());
        assertEquals(titles(service().getQueue()).toString(), "Dawn", service().getQueue().get(0).getTitle());
        String url = lastSource();
        assertTrue(url, url.startsWith(streamUrlOf("Dawn")) && url.contains("&f=" + service().getCurrentFile().getLinkID() + "&"));
        assertEquals("RIFF", fetch(url, 4));
    }

    private static String textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        layout(activity.getWindow().getDecorView());
        View view = activity.findViewById(id);
        assertTrue("not shown: " + activity.getResources().getResourceEntryName(id), view.isShown() && view.isEnabled());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The mini player shows the song and its progress and cover, and controls the playback. */
    @Test
    public void miniPlayerShowsAndControlsThePlayback() {
        MainNavigationDrawerActivity main = login();
        openSongs(main);
        tap(main, "Dawn");
        waitFor("playing", () -> service().isPlaying());
        waitFor("the mini player", () -> main.findViewById(R.id.mini_player_layout).isShown()
                && "Dawn".equals(textOf(main, R.id.view_main_info)));
        assertEquals("Stand-in Quartet", textOf(main, R.id.view_slave_info));
        android.widget.ProgressBar progress = main.findViewById(R.id.mini_player_current_playback_pos);
        waitFor("the progress", () -> progress.getMax() == 3000 && progress.getProgress() > 0);
        android.widget.ImageView cover = main.findViewById(R.id.view_mini_player_thumbnail);
        AppDriver.waitUntil("the cover", () -> cover.getDrawable() != null);

        click(main, R.id.mini_player_pause);
        waitFor("paused", () -> !service().isPlaying() && main.findViewById(R.id.mini_player_play).isShown());
        click(main, R.id.mini_player_play);
        waitFor("playing again", () -> service().isPlaying());
        click(main, R.id.mini_player_next);
        waitFor("the next song", () -> service().isPlaying() && "High Tide".equals(textOf(main, R.id.view_main_info)));
        assertEquals("Tone Collective", textOf(main, R.id.view_slave_info));
        click(main, R.id.mini_player_previous);
        waitFor("the song before", () -> service().isPlaying() && "Dawn".equals(textOf(main, R.id.view_main_info)));

        click(main, R.id.view_main_info);
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), opened.getComponent().getClassName());

        click(main, R.id.mini_player_close);
        waitFor("the mini player gone", () -> !main.findViewById(R.id.mini_player_layout).isShown());
        assertFalse(service().isPlaying());
        assertTrue(service().getQueue().isEmpty());
    }

    /** The rating the stand-in keeps for the song with this title (its tags file). */
    private String nasRating(String title) throws Exception {
        for (String line : java.nio.file.Files.readAllLines(new java.io.File(mDriver.nas.getState().getLibraryDir(), "tags.txt").toPath())) {
            String[] fields = line.split("\t", -1);
            if (fields.length > 9 && title.equals(fields[1]))
                return fields[9];
        }
        throw new AssertionError("no " + title + " on the NAS");
    }

    /** The texts a lyrics view draws. */
    private static List<String> drawnLines(View lyrics) {
        List<String> lines = new ArrayList<>();
        lyrics.layout(0, 0, 600, 600);
        lyrics.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(600, 600, android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                lines.add(text);
            }
        });
        return lines;
    }

    /** Plays the song with this title from the song list and opens the full player from the mini player. */
    private AudioPlayerActivity openPlayer(String title) {
        MainNavigationDrawerActivity main = login();
        openSongs(main);
        tap(main, title);
        waitFor("playing", () -> service().isPlaying());
        waitFor("the mini player", () -> title.equals(textOf(main, R.id.view_main_info)));
        click(main, R.id.view_main_info);
        AudioPlayerActivity player = (AudioPlayerActivity) AppDriver.follow(main);
        waitFor("the player page", () -> title.equals(textOf(player, R.id.player_song_title)));
        return player;
    }

    /** The full player seeks, shuffles, repeats, shows the lyrics and saves a rating on the NAS. */
    @Test
    public void fullPlayerControlsThePlaybackAndShowsLyrics() throws Exception {
        AudioPlayerActivity player = openPlayer("High Tide");
        assertEquals("Tone Collective", textOf(player, R.id.player_artist_title));

        // lyrics from the NAS, in the lyrics view
        click(player, R.id.imageView_Lyric);
        assertTrue(player.findViewById(R.id.lrc_layout).isShown());
        View lyrics = player.findViewById(R.id.lrc_view);
        AppDriver.waitUntil("the lyrics", () -> drawnLines(lyrics).contains("The tide comes in"));

        // seek: the transcoded stream starts again from the second chosen
        android.widget.SeekBar seek = player.findViewById(R.id.player_overlay_seekbar);
        waitFor("the length", () -> seek.getMax() == 3000);
        seek.setProgress(2000);
        Shadows.shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        waitFor("the stream from 2 s", () -> lastSource().endsWith("&ss=2") && service().isPlaying());

        click(player, R.id.player_overlay_shuffle);
        assertEquals(1, service().getShuffleMode());
        click(player, R.id.player_overlay_shuffle);
        assertEquals(0, service().getShuffleMode());
        click(player, R.id.player_overlay_loop);
        assertEquals(1, service().getRepeatMode());
        click(player, R.id.player_overlay_loop);
        assertEquals(2, service().getRepeatMode());
        click(player, R.id.player_overlay_loop);
        assertEquals(0, service().getRepeatMode());

        // a rating given on the player page reaches the NAS when the song ends
        android.widget.RatingBar rating = player.findViewById(R.id.rating_bar);
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 2f, true);
        waitFor("the next song", () -> "Low Tide".equals(textOf(player, R.id.player_song_title)));
        waitFor("the rating on the NAS", () -> {
            try {
                return nasRating("High Tide").startsWith("2");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // without a network the song stops and the page says so
        Shadows.shadowOf((android.net.ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(player, R.id.player_overlay_next);
        waitFor("the no-network message", () -> player.getString(R.string.str_noNetwork).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertFalse(service().isPlaying());
    }

    /**
     * A rating given in the full player reaches the NAS when the track changes while a list load,
     * which took the playing entry before, copies the NAS's old rating back onto it: the load is
     * held at its song-info request until the rating is set and its save is queued behind it.
     */
    @Test
    public void ratingReachesTheNasThoughAListLoadCopiesTheOldRatingBack() throws Exception {
        AudioPlayerActivity player = openPlayer("High Tide");
        android.widget.RatingBar rating = player.findViewById(R.id.rating_bar);
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 4f, true);

        java.util.concurrent.CountDownLatch[] held = UiSteps.holdMusicService(mDriver, "act=songs_info", "songs=" + service().getQueue().get(service().getCurrentAudioIndex()).getSongID());
        // the song list under the player loads again
        assertTrue(Shadows.shadowOf(mMain.get()).clickMenuItem(R.id.action_refresh));
        // the clock stands while the load comes (the song plays on only as it runs)
        AppDriver.waitUntil("the list load at the playing song's info", () -> held[0].getCount() == 0);
        click(player, R.id.player_overlay_next);
        held[1].countDown();

        waitFor("the rating on the NAS", () -> {
            try {
                return nasRating("High Tide").startsWith("4");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Taps text in the dialog shown last (a list row, or a button). */
    private static void answer(String text) {
        // the dialog may come after the app has asked the NAS (e.g. for its playlists)
        waitFor("a dialog with " + text, () -> {
            android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (shown == null || !shown.isShowing())
                return false;
            layout(shown.getWindow().getDecorView());
            return find(shown.getWindow().getDecorView(), text) != null;
        });
        View view = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof ListView) && !view.hasOnClickListeners())
            view = (View) view.getParent();
        if (view.getParent() instanceof ListView) {
            ListView list = (ListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Opens "More" of the toolbar (or of the selection bar) and taps an item of its sheet. */
    private static void more(androidx.fragment.app.FragmentActivity activity, int titleId) {
        click(activity, R.id.action_custom_more);
        View sheet = null;
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) fragment).getDialog() != null
                    && ((androidx.fragment.app.DialogFragment) fragment).getDialog().isShowing())
                sheet = ((androidx.fragment.app.DialogFragment) fragment).getDialog().getWindow().getDecorView();
        assertTrue("no sheet shown", sheet != null);
        layout(sheet);
        View item = find(sheet, activity.getString(titleId));
        assertTrue("the sheet shows no " + activity.getString(titleId), item != null);
        while (!item.hasOnClickListeners())
            item = (View) item.getParent();
        item.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Asks the stand-in's music service as the signed-in app does; returns its JSON reply. */
    private static String nas(String area, String query) throws Exception {
        com.zendavel.qmusic.common.MusicStationAPI api = com.zendavel.qmusic.common.CommonResource.getMusicStationAPI();
        String url = "http://127.0.0.1:" + api.getSession().getPortInt() + "/musicstation/api/as_" + area + "_api.php?sid="
                + api.getSession().getSid() + "&" + query;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The player's queue view removes songs, and its menu adds to a playlist, shares, downloads and clears. */
    @Test
    public void fullPlayerQueueViewAndMenu() throws Exception {
        AudioPlayerActivity player = openPlayer("Dawn");
        nas("playlist", "act=create&name=Road");

        more(player, R.string.c_menu_view_mode);
        waitFor("the queue", () -> shows(player, "Noon") && player.findViewById(R.id.player_now_playing_list_layout).isShown());
        View row = find(player.getWindow().getDecorView(), "Noon");
        while (!row.isLongClickable())
            row = (View) row.getParent();
        row.performLongClick();
        ShadowLooper.idleMainLooper();
        more(player, R.string.c_menu_remove_from_now_playing);
        answer(player.getString(android.R.string.ok));
        waitFor("Noon out of the queue", () -> !titles(service().getQueue()).contains("Noon") && !shows(player, "Noon"));
        assertEquals(6, service().getQueue().size());

        more(player, R.string.c_menu_add_to_playlist);
        answer("Road");
        waitFor("the songs in the playlist", () -> {
            try {
                String songs = nas("list", "act=playlist_songs&id=Road");
                return songs.contains("\"Dawn\"") && songs.contains("\"Undertow\"") && !songs.contains("\"Noon\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // share link: the page that makes one opens with the song
        more(player, R.string.c_menu_create_share);
        waitFor("the share page", () -> player.getVisibleFragmentFromMainContainer()
                instanceof com.zendavel.qmusic.sharelink.CreateShareLinkFragment);
        player.onBackPressed();
        ShadowLooper.idleMainLooper();
        // back on the player, its cover shows again
        waitFor("the player page again", () -> player.getVisibleFragmentFromMainContainer() instanceof AudioPlayerFragment);
        assertTrue("no cover", ((android.widget.ImageView) player.findViewById(R.id.imageView_AudioCover)).getDrawable() != null);

        // download: the whole queue of the list view goes to the download folder; a downloaded song plays from there
        Shadows.shadowOf((Application) AppDriver.context()).grantPermissions(android.Manifest.permission.READ_MEDIA_AUDIO,
                android.Manifest.permission.POST_NOTIFICATIONS);
        java.io.File folder = new java.io.File(com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil.getDownloadPath(player));
        org.robolectric.shadows.ShadowStatFs.registerStats(folder, 100000, 100000, 100000);
        more(player, R.string.c_menu_download);
        java.io.File dawn = new java.io.File(folder, "01 Dawn.wav");
        waitFor("the downloads", () -> dawn.isFile() && new java.io.File(folder, "03 Undertow.wav").isFile());
        tap(player, "Dawn");
        waitFor("Dawn from the phone", () -> lastSource().startsWith("file of " + dawn.length() + " bytes") && service().isPlaying());

        more(player, R.string.c_menu_clear_now_playing);
        answer(player.getString(android.R.string.ok));
        waitFor("an empty queue", () -> service().getQueue().isEmpty() && !service().isPlaying());
    }

    /** The rules of the song's stream: the address it streams from follows the transcode setting and goes through the relay for https. */
    @Test
    public void streamAddressFollowsTranscodingAndHttps() {
        MainNavigationDrawerActivity main = login();
        openSongs(main);
        String nas = "http://127.0.0.1:" + mDriver.nas.getPort() + "/";

        SystemConfig.TURN_ON_RTT = false;
        tap(main, "Morning");
        waitFor("Morning", () -> service().isPlaying() && "Morning".equals(service().getTitleName()));
        assertTrue(lastSource(), lastSource().startsWith(nas) && lastSource().contains("&from=gphone")
                && !lastSource().contains("&tt=") && !lastSource().contains("&ss="));

        SystemConfig.TURN_ON_RTT = true;
        SystemConfig.REALTIME_TRANSCODE_FORMAT = 1;
        tap(main, "Noon");
        waitFor("Noon", () -> service().isPlaying() && "Noon".equals(service().getTitleName()));
        assertTrue(lastSource(), lastSource().startsWith(nas) && lastSource().contains("&tt=wav") && lastSource().endsWith("&ss=0")
                && !lastSource().contains("from=gphone"));

        // a NAS reached over https: the player gets the app's own relay on the phone
        com.zendavel.qmusic.common.CommonResource.getMusicStationAPI().getSession().setSSL("https://");
        int played = mSources.size();
        tap(main, "Dawn");
        waitFor("Dawn", () -> service().isPlaying() && "Dawn".equals(service().getTitleName()) && mSources.size() > played);
        assertTrue(lastSource(), lastSource().startsWith("http://127.0.0.1:") && !lastSource().startsWith(nas)
                && lastSource().contains("/as_get_file_api.php"));
    }

    /** The queue is kept for the server when the app ends and is back, paused at its song, when it starts again. */
    @Test
    public void queueIsBackWhenTheAppStartsAgain() throws Exception {
        MainNavigationDrawerActivity main = login();
        openSongs(main);
        tap(main, "Dawn");
        waitFor("playing", () -> service().isPlaying());
        click(main, R.id.mini_player_next);
        waitFor("High Tide", () -> service().isPlaying() && "High Tide".equals(service().getTitleName()));
        List<String> queue = titles(service().getQueue());

        MainNavigationDrawerActivity again = restart();
        waitFor("the queue back", () -> titles(service().getQueue()).equals(queue));
        waitFor("High Tide loaded, paused", () -> "High Tide".equals(service().getTitleName()) && service().getCurrentPlayerStatus() == 2);
        waitFor("the mini player", () -> again.findViewById(R.id.mini_player_layout).isShown()
                && "High Tide".equals(textOf(again, R.id.view_main_info)));
    }

    /** Hands the commands started for the player service (by notification buttons and receivers) to it, as Android does. */
    private void deliverCommands() {
        Application app = (Application) AppDriver.context();
        ShadowLooper.idleMainLooper();
        Intent command;
        while ((command = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (AudioPlayerService.class.getName().equals(command.getComponent().getClassName()))
                service().onStartCommand(command, 0, 1);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The player's notification as the system shows it now. */
    private android.app.Notification notification() {
        android.app.NotificationManager manager = (android.app.NotificationManager) AppDriver.context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.app.Notification notification : Shadows.shadowOf(manager).getAllNotifications())
            if (notification.actions != null && notification.actions.length > 0)
                return notification;
        return Shadows.shadowOf(service()).getLastForegroundNotification();
    }

    private void pressNotification(String title) throws Exception {
        for (android.app.Notification.Action action : notification().actions)
            if (title.equals(String.valueOf(action.title))) {
                action.actionIntent.send();
                deliverCommands();
                return;
            }
        throw new AssertionError("no " + title + " button");
    }

    /** Hands the player's media session a command of a controller (the lock screen, a car, a headset), as the system does. */
    private void toSession(String command, Object... arguments) throws Exception {
        Object session = com.zendavel.qmusic.mediasession.MediaSessionHelper.getInstance().getMediaSession().getMediaSession();
        Field stub = android.media.session.MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        Object callback = stub.get(session);
        Object[] all = new Object[3 + arguments.length];
        all[0] = "com.android.systemui";
        all[1] = 1;
        all[2] = android.os.Process.SYSTEM_UID;
        System.arraycopy(arguments, 0, all, 3, arguments.length);
        for (java.lang.reflect.Method method : callback.getClass().getMethods())
            if (method.getName().equals(command) && method.getParameterCount() == all.length)
                method.invoke(callback, all);
        deliverCommands();
    }

    /** The notification's four buttons, the media session's controls, headset buttons, unplugging and audio focus. */
    @Test
    public void notificationSessionHeadsetAndFocusControlThePlayback() throws Exception {
        MainNavigationDrawerActivity main = login();
        openSongs(main);
        tap(main, "Dawn");
        waitFor("playing", () -> service().isPlaying());
        waitFor("the notification", () -> notification() != null && "Dawn".equals(String.valueOf(notification().extras.get(android.app.Notification.EXTRA_TITLE))));

        pressNotification("Pause");
        waitFor("paused", () -> service().getCurrentPlayerStatus() == 2);
        waitFor("a play button", () -> notification().actions[1].title.toString().equals("Play"));
        pressNotification("Play");
        waitFor("playing", () -> service().isPlaying());
        pressNotification("Next");
        waitFor("High Tide", () -> service().isPlaying() && "High Tide".equals(service().getTitleName()));
        pressNotification("Previous");
        waitFor("Dawn", () -> service().isPlaying() && "Dawn".equals(service().getTitleName()));

        // the lock screen's and the car's controls, through the media session
        toSession("onNext");
        waitFor("next from the session", () -> service().isPlaying() && "High Tide".equals(service().getTitleName()));
        toSession("onPause");
        waitFor("paused from the session", () -> service().getCurrentPlayerStatus() == 2);

        // headset buttons: the receiver is switched on with the setting
        ComponentName receiver = new ComponentName(main, MediaButtonIntentReceiver.class);
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, main.getPackageManager().getComponentEnabledSetting(receiver));
        Intent headset = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_HEADSETHOOK));
        toSession("onMediaButtonFromController", headset);
        waitFor("playing from the headset", () -> service().isPlaying() && "High Tide".equals(service().getTitleName()));
        SystemConfig.HEADSET_CONTROL = false;
        toSession("onMediaButtonFromController", headset);
        assertTrue("the headset button acts with the setting off", service().isPlaying());
        SystemConfig.HEADSET_CONTROL = true;

        // headphones unplugged
        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        deliverCommands();
        waitFor("paused when unplugged", () -> service().getCurrentPlayerStatus() == 2);

        // another app takes the sound: a short duck lowers the volume, a loss pauses
        pressNotification("Play");
        waitFor("playing", () -> service().isPlaying());
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        AudioManager.OnAudioFocusChangeListener focus = Shadows.shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitFor("paused on focus loss", () -> service().getCurrentPlayerStatus() == 2);

        pressNotification("Clear");
        waitFor("the queue cleared", () -> service().getQueue().isEmpty());
    }

    /** A move of the phone, as its accelerometer reports it (the player reads one sample in 150 ms of the wall clock). */
    private static void accelerometer(float x, float y, float z) throws InterruptedException {
        Thread.sleep(160);
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) AppDriver.context().getSystemService(Context.SENSOR_SERVICE);
        android.hardware.Sensor sensor = sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
        Shadows.shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z})
                .setTimestamp(android.os.SystemClock.elapsedRealtimeNanos()).build());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** A song of 20 minutes of silence that the NAS's owner put in its Multimedia folder. */
    private void addLongSong(String name) throws Exception {
        int seconds = 20 * 60;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + seconds * 1000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes("US-ASCII")).putInt(36 + seconds * 1000).put("WAVE".getBytes("US-ASCII"));
        wav.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1).putInt(1000).putInt(1000)
                .putShort((short) 1).putShort((short) 8);
        wav.put("data".getBytes("US-ASCII")).putInt(seconds * 1000);
        while (wav.hasRemaining())
            wav.put((byte) 128);
        java.nio.file.Files.write(new java.io.File(mDriver.nas.getState().getLibraryDir(), "Multimedia/" + name + ".wav").toPath(), wav.array());
    }

    /** With their settings on, the playing and the next song download by themselves, shaking skips, the sleep timer pauses. */
    @Test
    public void autoDownloadShakeAndSleepTimer() throws Exception {
        Application app = (Application) AppDriver.context();
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Shadows.shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_AUDIO, android.Manifest.permission.POST_NOTIFICATIONS);
        java.io.File folder = new java.io.File(com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil.getDownloadPath(app));
        org.robolectric.shadows.ShadowStatFs.registerStats(folder, 100000, 100000, 100000);
        addLongSong("Lullaby");
        // the settings as the settings page keeps them (read at the start): 15 minutes of sleep timer
        app.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit().putBoolean("music_shaker", true)
                .putBoolean("auto_download", true).putBoolean("sleep_mode", true).putInt("sleep_time", 0).commit();
        MainNavigationDrawerActivity main = login();
        openSongs(main);
        tap(main, "Dawn");
        long tapped = android.os.SystemClock.uptimeMillis();
        waitFor("playing", () -> service().isPlaying());
        long played = android.os.SystemClock.uptimeMillis();

        // the song playing and the one after it are downloaded, no other
        AppDriver.waitUntil("the auto-downloads", () -> new java.io.File(folder, "01 Dawn.wav").isFile() && new java.io.File(folder, "02 High Tide.wav").isFile());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(java.util.Arrays.asList("01 Dawn.wav", "02 High Tide.wav"), sorted(folder.list()));

        // two shakes skip to the next song
        tap(main, "Lullaby");
        waitFor("Lullaby", () -> service().isPlaying() && "Lullaby".equals(service().getTitleName()));
        accelerometer(0, 0, 0);
        accelerometer(40, 40, 40);
        assertEquals("Lullaby", service().getTitleName());
        accelerometer(0, 0, 0);
        waitFor("skipped by shaking", () -> service().isPlaying() && "Morning".equals(service().getTitleName()));
        click(main, R.id.mini_player_previous);
        waitFor("Lullaby again", () -> service().isPlaying() && "Lullaby".equals(service().getTitleName()));

        // the sleep timer, started with the first song, pauses after its 15 minutes; a page with its own mini
        // player that opens and closes in the meantime leaves it running
        Robolectric.buildActivity(com.zendavel.qmusic.downloadfoldermanager.DownloadFolderManagerActivity.class,
                new Intent(main, com.zendavel.qmusic.downloadfoldermanager.DownloadFolderManagerActivity.class)).setup().pause().stop().destroy();
        ShadowLooper.idleMainLooper(tapped + TimeUnit.MINUTES.toMillis(15) - 1000 - android.os.SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertTrue(service().isPlaying());
        ShadowLooper.idleMainLooper(played + TimeUnit.MINUTES.toMillis(15) + 1000 - android.os.SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertFalse("still playing after the sleep time", service().isPlaying());
    }

    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(java.util.Arrays.asList(names));
        java.util.Collections.sort(list);
        return list;
    }
}
