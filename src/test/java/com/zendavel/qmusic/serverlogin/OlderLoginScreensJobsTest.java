package com.zendavel.qmusic.serverlogin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UiSteps;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.uicomponent.TitleBar;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.mediacenter.MainMenu;
import com.zendavel.qmusic.transferstatus.DownloadSteps;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The older login screens, each started as Android starts it, against the NAS stand-in: the
 * LAN search finds the NAS, the server form adds it (an empty host is refused) and edits it, the server list
 * logs in (a wrong password shows its message) and opens the older main menu, which shows the NAS's albums, and
 * the local folder lists a downloaded song, plays it with its cover, renames and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UiSteps.DeviceAudioManager.class)
public class OlderLoginScreensJobsTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private AppDriver mDriver;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver(mTmp.getRoot());
        // the login screen, the main menu and the local folder bind the player service; the main menu the downloads too
        UiSteps.bindPlayerService();
        UiSteps.bindDownloadService();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void searchAddLogInEditAndPlayALocalSong() throws Exception {
        // ServerSearch finds the stand-in on the LAN search
        AppDriver.context().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit()
                .putString("nas_search_address", AppDriver.HOST)
                .putInt("nas_search_port", mDriver.nas.startDiscovery(0).getDiscoveryPort()).commit();
        ServerSearch search = AppDriver.start(ServerSearch.class, new Intent(ServerSearch.ACTION_SERVERSEARCH));
        ListView found = search.findViewById(R.id.listView_mainmenu_commonlist);
        AppDriver.waitUntil("the NAS found", () -> found.getVisibility() == View.VISIBLE && found.getCount() == 2);
        assertEquals("NAS-STANDIN\n" + AppDriver.HOST + "\n", texts(found.getAdapter().getView(0, null, found)));

        // ServerSetting adds it, started with the intent the search's tap sends (which names the newer form, a
        // first-commit line): an empty host is refused
        found.performItemClick(null, 0, 0);
        Intent picked = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(ServerSetting.ACTION_ADDSERVERFROMSERVERSEARCH, picked.getAction());
        ServerSetting add = AppDriver.start(ServerSetting.class, new Intent(picked).setClass(AppDriver.context(), ServerSetting.class));
        type(add, R.id.edittext_server_hostip, "");
        type(add, R.id.edittext_user_password, "wrong");
        done(add);
        assertEquals(add.getString(R.string.str_no_server_host) + "\n", message());
        assertFalse(add.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        type(add, R.id.edittext_server_hostip, AppDriver.HOST);
        done(add);
        assertTrue(add.isFinishing());
        assertEquals(100, Shadows.shadowOf(add).getResultCode());

        // ServerLogin lists it; a wrong password shows its message
        ServerLogin login = AppDriver.start(ServerLogin.class, new Intent(ServerLogin.ACTION_NAVIGATELOGIN));
        ListView servers = login.findViewById(R.id.listView_mainmenu_commonlist);
        assertEquals("NAS-STANDIN\n" + AppDriver.HOST + "\n", texts(servers.getAdapter().getView(0, null, servers)));
        servers.performItemClick(null, 0, 0);
        AppDriver.waitUntil("a message", () -> login.getString(R.string.str_permission_error).equals(message()));

        // ServerSetting edits it: the password
        QCL_Server saved = new QBW_ServerController(AppDriver.context()).getServerList().get(0);
        ServerSetting edit = AppDriver.start(ServerSetting.class, new Intent(ServerSetting.ACTION_EDITSERVER).putExtra("server", saved));
        assertEquals("NAS-STANDIN", ((EditText) edit.findViewById(R.id.edittext_server_name)).getText().toString());
        type(edit, R.id.edittext_user_password, "admin");
        done(edit);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(edit).getResultCode());

        // the login screen, started again, logs in and opens the older main menu with the server
        ServerLogin again = AppDriver.start(ServerLogin.class, new Intent(ServerLogin.ACTION_NAVIGATELOGIN));
        ListView list = again.findViewById(R.id.listView_mainmenu_commonlist);
        list.performItemClick(null, 0, 0);
        AppDriver.waitUntil("the main menu", () -> Shadows.shadowOf(again).peekNextStartedActivity() != null);
        Intent main = Shadows.shadowOf(again).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), main.getComponent().getClassName());
        assertEquals(saved.getUniqueID(), ((QCL_Server) main.getParcelableExtra("server")).getUniqueID());
        assertFalse(CommonResource.getSessionInfo().getSid().isEmpty());
        // with no other login before it, the main menu shows the NAS's albums and artists
        MainMenu menu = AppDriver.start(MainMenu.class, main);
        AdapterView<?> gallery = menu.findViewById(R.id.gallery_SlideThumbnail);
        DownloadSteps.waitFor("the home gallery", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 7);

        // LocalFolder lists a downloaded song and plays it
        File song = new File(FileListManagerUtil.getDownloadPath(AppDriver.context()), "Field Recording.wav");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), new byte[]{1, 2, 3});
        String cover = recordDownload(song, "Low Tide");
        LocalFolder local = AppDriver.start(LocalFolder.class, new Intent(LocalFolder.ACTION_LOCALFOLDER).putExtra("MODE", 0));
        AppDriver.waitUntil("the song listed", () -> local.getListView().getCount() == 1);
        View row = local.getListAdapter().getView(0, null, local.getListView());
        assertTrue(texts(row), texts(row).contains("Field Recording.wav"));
        row.performClick();
        // (the player starts a moment after the tap: the looper's clock goes on)
        DownloadSteps.waitFor("playing", () -> AudioPlayerManager.getInstance().isPlaying());
        assertEquals(song.getPath(), AudioPlayerManager.getInstance().getCurrentPlaybackFile().getPath());
        // with the cover of the downloaded song's row; a rename there renames the row, a delete removes it
        assertEquals(cover, AudioPlayerManager.getInstance().getCurrentPlaybackFile().getImagePath());
        androidDialogs(local);
        contextMenu(local, "Field Recording.wav", R.string.str_rename);
        ((EditText) UiSteps.dialog().findViewById(R.id.EditText_FolderName)).setText("Field Notes.wav");
        UiSteps.ok();
        assertEquals(List.of(), covers("Field Recording.wav"));
        assertEquals(List.of(cover), covers("Field Notes.wav"));
        // (a folder, listed once the folder is listed again)
        File takes = new File(song.getParentFile(), "Old Takes");
        File take = new File(takes, "Take One.wav");
        takes.mkdirs();
        Files.write(take.toPath(), new byte[]{1, 2, 3});
        recordDownload(take, "Dawn");
        contextMenu(local, "Field Notes.wav", R.string.str_delete);
        UiSteps.ok();
        AppDriver.waitUntil("the row deleted", () -> covers("Field Notes.wav").isEmpty());
        // a folder goes with the rows of the songs in it
        contextMenu(local, "Old Takes", R.string.str_delete);
        UiSteps.ok();
        AppDriver.waitUntil("the folder deleted", () -> !takes.exists());
        assertEquals(List.of(), covers("Take One.wav"));
    }

    private static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static void done(Activity form) {
        ((TitleBar) form.findViewById(R.id.include_title_bar)).getRightBtn().performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Records file as the download service records a NAS song it downloads (here the song titled title): its row
     * before the download, then its folder; returns the song's cover path.
     */
    private String recordDownload(File file, String title) {
        JSONArray songs = mDriver.musicApi("list", "act", "songs").optJSONArray("items");
        QCL_AudioEntry entry = new QCL_AudioEntry();
        for (int i = 0; i < songs.length(); i++)
            if (title.equals(songs.optJSONObject(i).optString("title")))
                entry.setImagePath(songs.optJSONObject(i).optString("imagePath"));
        entry.setFileName(file.getName());
        entry.setDestFileName(file.getName());
        entry.setDownloadDestPath(FileListManagerUtil.getDownloadPath(AppDriver.context()));
        DownloadedAudioDatabaseManager db = new DownloadedAudioDatabaseManager(AppDriver.context());
        db.createAudioInfoBeforeDownload(entry);
        db.writeAudioInfo("00:11:22:33:44:55", entry);
        assertFalse(entry.getImagePath().isEmpty());
        return entry.getImagePath();
    }

    /** The cover paths of the downloaded songs' rows of fileName in the download folder. */
    private static List<String> covers(String fileName) {
        return new DownloadedAudioDatabaseManager(AppDriver.context()).getSongByFileName(
                FileListManagerUtil.getDownloadPath(AppDriver.context()), fileName).stream().map(QCL_AudioEntry::getImagePath).toList();
    }

    /** Long-presses the local folder's row of name (its context menu opens) and picks the menu's item. */
    private static void contextMenu(LocalFolder local, String name, int item) {
        ListView list = local.getListView();
        // (the folder is listed again a moment after a change)
        AppDriver.waitUntil("the row " + name, () -> {
            UiSteps.layout(local.getWindow().getDecorView());
            return UiSteps.find(list, name) != null;
        });
        View row = UiSteps.find(list, name);
        while (row.getParent() != list)
            row = (View) row.getParent();
        list.showContextMenuForChild(row);
        ShadowLooper.idleMainLooper();
        UiSteps.dialogChoose(local.getString(item));
    }

    /**
     * Android makes an activity's dialog (its onCreate) before onPrepareDialog fills it; Robolectric's showDialog
     * skips that: the dialogs of local are made here as Android makes them.
     */
    private static void androidDialogs(LocalFolder local) throws ReflectiveOperationException {
        Field field = ShadowActivity.class.getDeclaredField("dialogForId");
        field.setAccessible(true);
        field.set(Shadows.shadowOf(local), new HashMap<Integer, Dialog>() {
            @Override
            public Dialog get(Object id) {
                return computeIfAbsent((Integer) id, made -> {
                    Dialog dialog = local.onCreateDialog(made);
                    dialog.create();
                    return dialog;
                });
            }
        });
    }
}
