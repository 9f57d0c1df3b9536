package com.zendavel.qmusic.multizone;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.InitialSplash;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UILApplication;
import com.zendavel.qmusic.UiSteps;
import com.zendavel.qmusic.audioplayer.AudioPlayerActivity;
import com.zendavel.qmusic.audioplayer.AudioPlayerFragment;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.audioplayer.MediaButtonIntentReceiver;
import com.zendavel.qmusic.home.SongsFragment;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Output devices, as a user picks them in the built app: the output menu and the output
 * page list the NAS stand-in's simulated outputs, renderers and Bluetooth speakers; the queue
 * plays on each of them, on the cast stand-in and back on the phone. The screen is a wide one, so
 * that the toolbar has room for the output button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UiSteps.DeviceAudioManager.class, qualifiers = "w720dp-h1280dp")
public class OutputJobsTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private AppDriver mDriver;
    private ServiceController<AudioPlayerService> mService;
    private ActivityController<AudioPlayerActivity> mPlayer;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver(mTmp.getRoot());
        Field manager = AudioPlayerManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        // no output list of an earlier test: the screens make a new one
        if (MultiZoneManager.getInstance() != null)
            MultiZoneManager.getInstance().destroy();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void tearDown() {
        if (mPlayer != null)
            mPlayer.pause().stop().destroy();
        mDriver.stop();
        if (mService != null)
            mService.destroy();
        // the cast device is the app's for the whole run: the next test finds it unconnected
        ChromeCastManager.deInitialize();
    }

    /** Logs in from the launcher with the player service bound; returns the main screen. */
    private MainNavigationDrawerActivity login() {
        Application app = (Application) AppDriver.context();
        app.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit().putInt("second_launch", 1).commit();
        mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        Activity splash = AppDriver.start(InitialSplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Activity loginPage = AppDriver.follow(splash);
        ListView list = loginPage.findViewById(R.id.server_login_list);
        list.getAdapter().getView(0, null, list).performClick();
        AppDriver.waitUntil("the main screen", () -> Shadows.shadowOf(loginPage).peekNextStartedActivity() != null);
        mService = Robolectric.buildService(AudioPlayerService.class).create();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class),
                mService.get().onBind(new Intent(app, AudioPlayerService.class)));
        MainNavigationDrawerActivity main = (MainNavigationDrawerActivity) AppDriver.follow(loginPage);
        waitFor("the home page", () -> UiSteps.shown(main) != null);
        return main;
    }

    private AudioPlayerService service() {
        return mService.get();
    }

    /** Plays the song list from this title on the phone. */
    private void playOnThePhone(MainNavigationDrawerActivity main, String title) {
        playOnThePhoneList(main, title);
        waitFor("playing", () -> service().isPlaying() && title.equals(service().getTitleName()));
    }

    /** Taps this title in the song list: the list plays from it on the current output. */
    private static void playOnThePhoneList(MainNavigationDrawerActivity main, String title) {
        View songs = new View(main);
        songs.setId(R.id.home_menu_songs);
        main.onClick(songs);
        waitFor("the song list", () -> UiSteps.shown(main) instanceof SongsFragment && shows(main.getWindow().getDecorView(), title));
        UiSteps.tap(main, title);
    }

    /** Opens the output menu of the main screen: the list drops down from the toolbar. */
    private static View openOutputMenu(MainNavigationDrawerActivity main) {
        UiSteps.layout(main.getWindow().getDecorView());
        Shadows.shadowOf(main).clickMenuItem(R.id.action_select_output_device);
        PopupWindow popup = Shadows.shadowOf((Application) AppDriver.context()).getLatestPopupWindow();
        assertTrue("no output menu", popup != null && popup.isShowing());
        readAllGroups(popup.getContentView());
        return popup.getContentView();
    }

    /**
     * Waits until every group of the output list under root is read. A group that ends as "Device
     * not found" (every group of the stand-in has devices) is read again with its refresh button,
     * as a user does: a read can fail while others run, as the NAS client's result code is one
     * field that every call and its background session refresh set.
     */
    private static void readAllGroups(View root) {
        String notFound = AppDriver.context().getString(R.string.device_not_found);
        waitFor("every group read", () -> {
            UiSteps.layout(root);
            ListView rows = root.findViewById(R.id.device_list_view);
            boolean read = rows != null;
            View refresh = null;
            for (int i = 0; read && i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                View button = row.findViewById(R.id.imageButton_DeviceOutputListHeaderRefresh);
                if (button != null) {
                    read = button.getVisibility() == View.VISIBLE;
                    refresh = button;
                } else if (refresh != null && UiSteps.find(row, notFound) != null) {
                    refresh.performClick();
                    read = false;
                }
            }
            return read && refresh != null;
        });
    }

    private static boolean shows(View root, String text) {
        UiSteps.layout(root);
        return UiSteps.find(root, text) != null;
    }

    private static String texts(View root) {
        UiSteps.layout(root);
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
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

    /** The simulated player of the stand-in with this id: its value of key (state, title, volume, ...). */
    private String nas(String id, String key) {
        return mDriver.nas.player(id).get(key);
    }

    /** Moves the bar as a user's finger does. */
    private static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        ShadowLooper.idleMainLooper();
    }

    /** Opens the player page from the mini player (closePlayer leaves it). */
    private AudioPlayerActivity openPlayer(MainNavigationDrawerActivity main) {
        waitFor("the mini player", () -> main.findViewById(R.id.mini_player_layout).isShown());
        click(main, R.id.view_main_info);
        mPlayer = Robolectric.buildActivity(AudioPlayerActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup();
        AudioPlayerActivity player = mPlayer.get();
        waitFor("the player page", () -> player.getVisibleFragmentFromMainContainer() instanceof AudioPlayerFragment);
        return player;
    }

    /** Leaves the player page, as the back key does. */
    private void closePlayer() {
        mPlayer.pause().stop().destroy();
        mPlayer = null;
    }

    /** Opens the player page from the mini player, then the output page from its output menu. */
    private AudioPlayerActivity openOutputPage(MainNavigationDrawerActivity main) {
        AudioPlayerActivity player = openPlayer(main);
        UiSteps.layout(player.getWindow().getDecorView());
        Shadows.shadowOf(player).clickMenuItem(R.id.action_select_output_device);
        waitFor("the output page", () -> player.getVisibleFragmentFromMainContainer() instanceof MultiZoneFragment);
        return player;
    }

    /** Taps the view with this id once it shows and can be used. */
    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        waitFor("shown: " + activity.getResources().getResourceEntryName(id), () -> {
            UiSteps.layout(activity.getWindow().getDecorView());
            return view.isShown() && view.isEnabled();
        });
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row showing text in the output menu, then answers "move the queue?" with yes. */
    private static void chooseMovingTheQueue(View menu, String text) {
        waitFor(text + " in the list", () -> shows(menu, text));
        tapIn(menu, text);
        assertTrue(UiSteps.dialogTexts(), UiSteps.dialogTexts().contains(AppDriver.context().getString(R.string.check_playback_now_playing_list_on_the_selected_device)));
        UiSteps.ok();
    }

    private static void tapIn(View root, String text) {
        UiSteps.layout(root);
        View view = UiSteps.find(root, text);
        assertTrue("nothing shows " + text, view != null);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The intent the app started the player service with last (as Android would deliver it). */
    private static Intent lastStartedService() {
        Intent last = null;
        for (Intent next; (next = Shadows.shadowOf((Application) AppDriver.context()).getNextStartedService()) != null; )
            last = next;
        return last;
    }

    /** The row of the list that shows text. */
    private static View row(View list, String text) {
        UiSteps.layout(list);
        View view = UiSteps.find(list, text);
        assertTrue("no row " + text, view != null);
        while (!(view.getParent() instanceof ListView))
            view = (View) view.getParent();
        return view;
    }

    /** The picture the output button of the activity's toolbar shows (a drawable resource id). */
    private static int outputIcon(Activity activity) {
        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        return Shadows.shadowOf(menu.findItem(R.id.action_select_output_device).getIcon()).getCreatedFromResId();
    }

    /** Presses the cast button of the activity's toolbar (it connects to the cast device, or disconnects). */
    private static void pressCastButton(Activity activity) {
        UiSteps.layout(activity.getWindow().getDecorView());
        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        assertTrue("no cast button", menu.findItem(R.id.media_route_menu_item).isVisible());
        menu.performIdentifierAction(R.id.media_route_menu_item, 0);
        ShadowLooper.idleMainLooper();
    }

    /** The output menu lists the NAS's outputs, renderers and speakers, each group refreshable; a choice asks to move the queue. */
    @Test
    public void outputMenuListsTheNasDevicesAndAsksToMoveTheQueue() {
        MainNavigationDrawerActivity main = login();
        playOnThePhone(main, "Dawn");
        View menu = openOutputMenu(main);
        waitFor("the devices", () -> shows(menu, "Living Room TV") && shows(menu, "Desk Speaker") && shows(menu, "NAS Audio Output"));
        assertEquals("Select output device\nStreaming mode (this device)\n"
                + "NAS audio output\nNAS Audio Output\nNAS HDMI Output\nLounge Chromecast\n"
                + "Network media players\nLiving Room TV\nKitchen Speaker\n"
                + "Bluetooth\nDesk Speaker\nParty Speaker\nGarden Speaker\n", texts(menu));
        assertTrue(row(menu, "Streaming mode (this device)").findViewById(R.id.imageView_DeviceOutputSelected).isShown());

        for (int header : new int[]{R.string.nas_audio_output, R.string.network_media_players, R.string.bluetooth}) {
            String title = main.getString(header);
            row(menu, title).findViewById(R.id.imageButton_DeviceOutputListHeaderRefresh).performClick();
            UiSteps.layout(menu);
            assertTrue(title + " searching", row(menu, title).findViewById(R.id.progressBar_DeviceOutputListHeaderSearching).isShown());
            waitFor(title + " read again", () -> row(menu, title).findViewById(R.id.imageButton_DeviceOutputListHeaderRefresh).isShown());
        }
        readAllGroups(menu);
        assertTrue(texts(menu), texts(menu).contains("Living Room TV\nKitchen Speaker\n") && texts(menu).contains("Desk Speaker\nParty Speaker\n"));

        // choosing asks whether the queue goes along; "no" changes the output only
        tapIn(menu, "Kitchen Speaker");
        assertTrue(UiSteps.dialogTexts(), UiSteps.dialogTexts().contains(main.getString(R.string.check_playback_now_playing_list_on_the_selected_device)));
        UiSteps.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitFor("the AirPlay speaker chosen", () -> service().getOutputMode() == AudioPlayerService.OUTPUTMODE_DMC_DEVICE_AIRPLAY);
        assertEquals("", nas("airplay-kitchen", "queue"));
        View again = openOutputMenu(main);
        waitFor("the list again", () -> shows(again, "Kitchen Speaker"));
        assertTrue(row(again, "Kitchen Speaker").findViewById(R.id.imageView_DeviceOutputSelected).isShown());
    }

    /** The queue moves to the NAS's own output, which plays it as the player page commands. */
    @Test
    public void nasAudioOutputPlaysTheQueue() {
        MainNavigationDrawerActivity main = login();
        playOnThePhone(main, "Dawn");
        AudioPlayerActivity page = openOutputPage(main);
        readAllGroups(page.getWindow().getDecorView());
        waitFor("the NAS outputs", () -> shows(page.getWindow().getDecorView(), "NAS Audio Output"));
        // the page is made again when the phone turns
        mPlayer.recreate();
        AudioPlayerActivity player = mPlayer.get();
        waitFor("the output page again", () -> player.getVisibleFragmentFromMainContainer() instanceof MultiZoneFragment);
        readAllGroups(player.getWindow().getDecorView());
        waitFor("the NAS outputs", () -> shows(player.getWindow().getDecorView(), "NAS Audio Output"));
        UiSteps.tap(player, "NAS Audio Output");
        assertTrue(UiSteps.dialogTexts(), UiSteps.dialogTexts().contains(player.getString(R.string.check_playback_now_playing_list_on_the_selected_device)));
        UiSteps.ok();
        waitFor("the NAS output playing Dawn", () -> "PLAY".equals(nas("nas-output", "state")) && "Dawn".equals(nas("nas-output", "title")));
        assertEquals(AudioPlayerService.OUTPUTMODE_NAS_AUDIO_OUTPUT, service().getOutputMode());
        assertTrue(nas("nas-output", "queue"), nas("nas-output", "queue").startsWith("Dawn,"));
        waitFor("the status mirrored", () -> service().isPlaying() && service().getCurrentPosition() > 0 && nas("nas-output", "title").equals(service().getTitleName()));

        player.onBackPressed();
        waitFor("the player page", () -> player.getVisibleFragmentFromMainContainer() instanceof AudioPlayerFragment);
        assertEquals("50", nas("nas-output", "volume"));
        // repeat one holds the song, so that the NAS moves on only as the page commands
        click(player, R.id.player_overlay_loop);
        waitFor("repeat one on the NAS", () -> "3".equals(nas("nas-output", "repeat")) && service().getRepeatMode() == 1);
        waitFor("the held song mirrored", () -> nas("nas-output", "title").equals(service().getTitleName()));
        String song = service().getTitleName();
        List<String> queue = Arrays.asList(nas("nas-output", "queue").split(","));
        String next = queue.get((queue.indexOf(song) + 1) % queue.size());
        click(player, R.id.player_overlay_pause);
        waitFor("paused on the NAS", () -> "PAUSE".equals(nas("nas-output", "state")) && !service().isPlaying());
        click(player, R.id.player_overlay_play);
        waitFor("playing on the NAS", () -> "PLAY".equals(nas("nas-output", "state")) && service().isPlaying());
        click(player, R.id.player_overlay_next);
        waitFor("the next song on the NAS", () -> next.equals(nas("nas-output", "title")) && next.equals(service().getTitleName()));
        click(player, R.id.player_overlay_previous);
        waitFor("the song before on the NAS", () -> song.equals(nas("nas-output", "title")) && song.equals(service().getTitleName()));

        click(player, R.id.player_volume_setting);
        SeekBar volume = UiSteps.dialog().findViewById(R.id.volumeSeekBar);
        assertEquals(100, volume.getMax());
        assertEquals(50, volume.getProgress());
        drag(volume, 30);
        waitFor("the NAS volume", () -> "30".equals(nas("nas-output", "volume")));
        UiSteps.dialog().dismiss();
        click(player, R.id.player_overlay_loop);
        waitFor("repeat all on the NAS", () -> "2".equals(nas("nas-output", "repeat")) && service().getRepeatMode() == 2);
        click(player, R.id.player_overlay_shuffle);
        assertEquals(1, service().getShuffleMode());
    }

    /** The queue moves to a renderer, which jumps, seeks, pauses, stops, takes the volume and play mode. */
    @Test
    public void rendererPlaysTheQueue() {
        MainNavigationDrawerActivity main = login();
        playOnThePhone(main, "Dawn");
        chooseMovingTheQueue(openOutputMenu(main), "Living Room TV");
        waitFor("the renderer playing Dawn", () -> "PLAY".equals(nas("dlna-livingroom", "state")) && "Dawn".equals(nas("dlna-livingroom", "title")));
        assertEquals(AudioPlayerService.OUTPUTMODE_DMC_DEVICE_DLNA, service().getOutputMode());
        waitFor("the output button on", () -> outputIcon(main) == R.drawable.qbu_ic_actionbar_multizone_on);
        // the renderer goes on to the next song by itself: the app follows it
        waitFor("the status mirrored", () -> {
            String title = nas("dlna-livingroom", "title");
            return !"Dawn".equals(title) && title.equals(service().getTitleName()) && service().isPlaying();
        });
        // repeat one holds the song, so that the renderer moves on only as the app commands
        AudioPlayerActivity page = openPlayer(main);
        click(page, R.id.player_overlay_loop);
        waitFor("repeat one on the renderer", () -> "3".equals(nas("dlna-livingroom", "repeat")) && service().getRepeatMode() == 1);
        closePlayer();
        waitFor("the held song mirrored", () -> nas("dlna-livingroom", "title").equals(service().getTitleName()));

        // jump: a song of the now playing page
        List<String> queue = Arrays.asList(nas("dlna-livingroom", "queue").split(","));
        String song = queue.get((queue.indexOf(service().getTitleName()) + 3) % queue.size());
        UiSteps.drawer(main, main.getString(R.string.str_now_playing));
        waitFor("the now playing page", () -> shows(main.getWindow().getDecorView(), song));
        UiSteps.tap(main, song);
        waitFor("the renderer playing " + song, () -> song.equals(nas("dlna-livingroom", "title")) && song.equals(service().getTitleName()));

        AudioPlayerActivity player = openPlayer(main);
        click(player, R.id.player_overlay_pause);
        waitFor("paused on the renderer", () -> "PAUSE".equals(nas("dlna-livingroom", "state")) && !service().isPlaying());
        SeekBar seek = player.findViewById(R.id.player_overlay_seekbar);
        waitFor("the length", () -> seek.getMax() == service().getDuration() && seek.getMax() >= 2000);
        seek.setProgress(1000);
        Shadows.shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        waitFor("the renderer at 1 s", () -> "1000".equals(nas("dlna-livingroom", "position")));

        click(player, R.id.player_volume_setting);
        SeekBar volume = UiSteps.dialog().findViewById(R.id.volumeSeekBar);
        drag(volume, 3);
        waitFor("the renderer volume", () -> "3".equals(nas("dlna-livingroom", "volume")));
        UiSteps.dialog().dismiss();
        click(player, R.id.player_overlay_shuffle);
        waitFor("shuffle on the renderer", () -> "true".equals(nas("dlna-livingroom", "shuffle")) && "3".equals(nas("dlna-livingroom", "repeat")));

        // a new list plays on the renderer, all of it
        closePlayer();
        playOnThePhoneList(main, "Noon");
        waitFor("the renderer playing Noon", () -> "Noon".equals(nas("dlna-livingroom", "title")) && "PLAY".equals(nas("dlna-livingroom", "state")));
        assertEquals(nas("dlna-livingroom", "queue"), 7, nas("dlna-livingroom", "queue").split(",").length);
        assertEquals("3", nas("dlna-livingroom", "volume"));

        // another song leaves the queue: Noon (held by repeat one) goes on where it was, not from the start
        List<String> noonList = Arrays.asList(nas("dlna-livingroom", "queue").split(","));
        String other = noonList.get("Noon".equals(noonList.get(0)) ? 1 : 0);
        UiSteps.drawer(main, main.getString(R.string.str_now_playing));
        waitFor("the now playing page", () -> shows(main.getWindow().getDecorView(), other));
        UiSteps.info(main, other);
        waitFor("the song's details", () -> shows(main.getWindow().getDecorView(), main.getString(R.string.str_remove_from_now_playing)));
        waitFor("Noon at 1 s", () -> service().getCurrentPosition() == 1000);
        long removed = System.currentTimeMillis();
        UiSteps.tap(main, main.getString(R.string.str_remove_from_now_playing));
        waitFor(other + " out of the renderer's queue", () -> !Arrays.asList(nas("dlna-livingroom", "queue").split(",")).contains(other)
                && "Noon".equals(nas("dlna-livingroom", "title")) && "PLAY".equals(nas("dlna-livingroom", "state")));
        waitFor("Noon going on past where it was", () -> Long.parseLong(nas("dlna-livingroom", "position")) > System.currentTimeMillis() - removed);

        // stop, from the headset's stop key
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        new MediaButtonIntentReceiver().onReceive(main, key);
        service().onStartCommand(lastStartedService(), 0, 1);
        waitFor("the renderer stopped", () -> "STOP".equals(nas("dlna-livingroom", "state")) && !service().isPlaying());
    }

    /** On a main screen that Android made again, choosing a renderer in its output menu switches to it. */
    @Test
    public void outputChosenOnTheRecreatedMainScreen() {
        MainNavigationDrawerActivity main = UiSteps.recreate(login());
        View menu = openOutputMenu(main);
        waitFor("the renderers", () -> shows(menu, "Living Room TV"));
        tapIn(menu, "Living Room TV");
        waitFor("the renderer chosen", () -> service().getOutputMode() == AudioPlayerService.OUTPUTMODE_DMC_DEVICE_DLNA);
        waitFor("the output button on", () -> outputIcon(main) == R.drawable.qbu_ic_actionbar_multizone_on);
    }

    /** NAS Bluetooth speakers connect (a new one pairs first), play, take the volume and are removed; a failed pairing falls back to the phone. */
    @Test
    public void bluetoothSpeakerPairsPlaysAndIsRemoved() {
        MainNavigationDrawerActivity main = login();
        // nothing queued: choosing a speaker connects it at once, a paired one or a new one (pairing it first)
        View menu = openOutputMenu(main);
        waitFor("the speakers", () -> shows(menu, "Desk Speaker") && shows(menu, "Party Speaker"));
        tapIn(menu, "Desk Speaker");
        waitFor("the paired speaker connected", () -> "true".equals(nas("00:11:22:33:44:55", "connected")));
        View speakers = openOutputMenu(main);
        waitFor("the new speaker", () -> shows(speakers, "Party Speaker"));
        tapIn(speakers, "Party Speaker");
        waitFor("the speaker paired", () -> "true".equals(nas("66:77:88:99:AA:BB", "paired")) && "true".equals(nas("66:77:88:99:AA:BB", "connected")));
        assertEquals(AudioPlayerService.OUTPUTMODE_NAS_BLUETOOTH, service().getOutputMode());

        playOnThePhoneList(main, "Morning");
        waitFor("the speaker playing Morning", () -> "PLAY".equals(nas("66:77:88:99:AA:BB", "state")) && "Morning".equals(nas("66:77:88:99:AA:BB", "title")));
        waitFor("the status mirrored", () -> service().isPlaying() && nas("66:77:88:99:AA:BB", "title").equals(service().getTitleName()));
        AudioPlayerActivity player = openPlayer(main);
        click(player, R.id.player_volume_setting);
        drag(UiSteps.dialog().findViewById(R.id.volumeSeekBar), 40);
        waitFor("the speaker's volume", () -> "40".equals(nas("66:77:88:99:AA:BB", "volume")));
        UiSteps.dialog().dismiss();
        closePlayer();

        // the paired speaker's row has the button that removes it; the phone plays again
        View paired = openOutputMenu(main);
        waitFor("the paired speaker", () -> row(paired, "Party Speaker").findViewById(R.id.imageButton_DeviceOutputPlaylistTo).isShown());
        row(paired, "Party Speaker").findViewById(R.id.imageButton_DeviceOutputPlaylistTo).performClick();
        waitFor("the speaker removed", () -> "false".equals(nas("66:77:88:99:AA:BB", "paired")) && "STOP".equals(nas("66:77:88:99:AA:BB", "state")));
        waitFor("back on the phone", () -> service().getOutputMode() == AudioPlayerService.OUTPUTMODE_STREAMING);

        // a speaker out of reach: the pairing fails, the dialog says so and the queue plays on the phone
        playOnThePhone(main, "Dawn");
        chooseMovingTheQueue(openOutputMenu(main), "Garden Speaker");
        String failed = main.getString(R.string.bluetooth_connection_failed, "Garden Speaker");
        waitFor("the failure dialog", () -> UiSteps.dialogTexts().contains(failed));
        UiSteps.ok();
        waitFor("the queue on the phone", () -> service().getOutputMode() == AudioPlayerService.OUTPUTMODE_STREAMING
                && service().isPlaying() && "Dawn".equals(service().getTitleName()));
        assertEquals("false", nas("CC:DD:EE:FF:00:11", "paired"));
    }

    /** Casting from the phone loads the queue on the cast device, which plays, pauses, seeks, takes the volume and goes on at the end. */
    @Test
    public void castFromThePhone() {
        MainNavigationDrawerActivity main = login();
        playOnThePhone(main, "Dawn");
        ChromeCastManager cast = UILApplication.getCastManager(main, false);
        pressCastButton(main);
        waitFor("Dawn on the cast device", () -> service().getOutputMode() == AudioPlayerService.OUTPUTMODE_CHROMECAST
                && cast.getPlayerState() == ChromeCastManager.PLAYER_STATE_PLAYING && "Dawn".equals(service().getTitleName()));
        assertTrue(service().isPlaying());

        AudioPlayerActivity player = openPlayer(main);
        click(player, R.id.player_overlay_pause);
        waitFor("paused on the cast device", () -> cast.getPlayerState() == ChromeCastManager.PLAYER_STATE_PAUSED && !service().isPlaying());
        String next = service().getQueue().get(service().getCurrentAudioIndex() + 1).getTitle();
        SeekBar seek = player.findViewById(R.id.player_overlay_seekbar);
        seek.setProgress(2000);
        Shadows.shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        waitFor("the cast device at 2 s", () -> service().getCurrentPosition() == 2000);
        click(player, R.id.player_volume_setting);
        drag(UiSteps.dialog().findViewById(R.id.volumeSeekBar), 70);
        assertEquals(70, (int) cast.getDeviceVolume());
        UiSteps.dialog().dismiss();
        click(player, R.id.player_overlay_play);
        // the end of the song: the next one loads on the cast device
        waitFor("the next song on the cast device", () -> next.equals(service().getTitleName())
                && cast.getPlayerState() == ChromeCastManager.PLAYER_STATE_PLAYING);
        closePlayer();

        // the cast button again: the queue comes back to the phone, held at the song (the cast device stopped)
        String title = service().getTitleName();
        pressCastButton(main);
        waitFor("back on the phone", () -> service().getOutputMode() == AudioPlayerService.OUTPUTMODE_STREAMING
                && title.equals(service().getTitleName()) && service().getQueue().size() == 7);
        assertFalse(cast.isConnected());
        click(main, R.id.mini_player_play);
        waitFor("playing on the phone", () -> service().isPlaying() && title.equals(service().getTitleName()));
    }

    /** The Chromecast the NAS reaches only through its unlicensed add-on stays off; the queue comes back to the phone. */
    @Test
    public void backToThePhoneAndNoUnlicensedRenderer() {
        MainNavigationDrawerActivity main = login();
        playOnThePhone(main, "Dawn");
        chooseMovingTheQueue(openOutputMenu(main), "Living Room TV");
        waitFor("the renderer playing", () -> "PLAY".equals(nas("dlna-livingroom", "state")) && service().isPlaying());
        // paused, the renderer holds its song: the queue comes back to the phone with it
        click(main, R.id.mini_player_pause);
        waitFor("paused on the renderer", () -> "PAUSE".equals(nas("dlna-livingroom", "state")) && !service().isPlaying()
                && nas("dlna-livingroom", "title").equals(service().getTitleName()));

        View menu = openOutputMenu(main);
        waitFor("the NAS's Chromecast", () -> shows(menu, "Lounge Chromecast"));
        tapIn(menu, "Lounge Chromecast");
        assertTrue(UiSteps.dialogTexts(), UiSteps.dialogTexts().contains(main.getString(R.string.to_stream_media_via_chromecast_please_install_multimedia_extension_pack_from_app_center)));
        UiSteps.ok();
        assertEquals(AudioPlayerService.OUTPUTMODE_DMC_DEVICE_DLNA, service().getOutputMode());
        assertEquals("STOP", nas("chromecast-lounge", "state"));

        String title = service().getTitleName();
        chooseMovingTheQueue(menu, main.getString(R.string.streaming_mode));
        assertEquals(AudioPlayerService.OUTPUTMODE_STREAMING, service().getOutputMode());
        assertEquals(title, service().getTitleName());
        assertEquals(7, service().getQueue().size());
        waitFor("playing on the phone", () -> service().isPlaying());
        waitFor("the renderer stopped", () -> !"PLAY".equals(nas("dlna-livingroom", "state")));
        waitFor("the output button off", () -> outputIcon(main) == R.drawable.ic_icon_multizone);
    }
}
