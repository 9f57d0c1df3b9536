/*
 * Drives the older playlist screens through the app's own entry points and checks each result
 * against what the NAS lists afterwards. The first test goes through CommonResource.addToPlaylist
 * and follows each screen it opens with AppDriver.follow. The second hands the playlist activities
 * their songs or playlist through their static setInfo before starting them. Both tests end in
 * edit(), which expects a playlist saved with sharing on, so each test must create its playlist
 * shared before editing it. The playlist helper asks the NAS again on every call, so each count
 * reflects the save that finished just before.
 */
package com.zendavel.qmusic.playlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UiSteps;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.mediacenter.EditPlaylist;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The older playlist screens (mediacenter/AddToPlaylist, NewPlayList, EditPlaylist and
 * playlist/NewPlaylistActivity, SavePlaylistActivity, EditPlaylistActivity), started as Android starts them,
 * make a playlist with songs, add songs to it and edit its settings on the NAS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp", shadows = UiSteps.DeviceAudioManager.class)
public class OlderPlaylistScreensJobsTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    /**
     * A fresh driver for every test, built on the temporary folder and stopped in tearDown.
     */
    private AppDriver mDriver;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver(mTmp.getRoot());
        UiSteps.bindPlayerService();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /** The older screens: songs rows go to a new playlist, then to that one; its settings are edited. */
    @Test
    public void mediacenterScreensMakeFillAndEditAPlaylist() {
        MainNavigationDrawerActivity main = UiSteps.login(mDriver);
        ArrayList<HashMap<String, Object>> songs = new ArrayList<>();
        new MusicStationAPI(main).getMusicList(songs, 4, 100, 1);
        // The first two songs make the new playlist, so its count must read 2; later steps take
        // rows 2 to 4 and then row 5.
        CommonResource.addToPlaylist(main, new ArrayList<>(songs.subList(0, 2)), new Handler(Looper.getMainLooper()));
        Activity add = AppDriver.follow(main);
        // The new playlist button opens a second form on top of the song picker, and that form is
        // followed in turn.
        add.findViewById(R.id.imageButton_NewPlaylistBtn).performClick();
        Activity create = AppDriver.follow(add);
        refusesAnEmptyName(create);
        // Sharing is switched on here because edit() later expects the form to show the playlist
        // as shared.
        save(create, "Road Trip", true);
        assertEquals("2", playlist("Road Trip").getSongCount());

        // Three more songs (rows 2, 3 and 4) go to the existing playlist, giving 2 + 3 = 5.
        CommonResource.addToPlaylist(main, new ArrayList<>(songs.subList(2, 5)), new Handler(Looper.getMainLooper()));
        Activity addMore = AppDriver.follow(main);
        // The playlists arrive after the picker opens, so the tap waits until the row is there.
        AppDriver.waitUntil("the playlists listed", () -> UiSteps.find(addMore.getWindow().getDecorView(), "Road Trip") != null);
        UiSteps.tap(addMore, "Road Trip");
        AppDriver.waitUntil("the songs added", addMore::isFinishing);
        assertEquals("5", playlist("Road Trip").getSongCount());

        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        // Only Road Trip exists at this point, so row 0 is its row, which is passed as the extra
        // EditPlaylist reads.
        new MusicStationAPI(main).getPlaylist(rows, 10, 0, 0);
        edit(AppDriver.start(EditPlaylist.class, new Intent(main, EditPlaylist.class).putExtra("PlaylistInfo", rows.get(0))), "Road Trip");

        // a playlist gone from the NAS meanwhile takes no songs: the form stays, and says so
        CommonResource.addToPlaylist(main, new ArrayList<>(songs.subList(5, 6)), new Handler(Looper.getMainLooper()));
        Activity addLate = AppDriver.follow(main);
        AppDriver.waitUntil("the playlists listed", () -> UiSteps.find(addLate.getWindow().getDecorView(), "Road Trip 2") != null);
        // The playlist is deleted on the NAS only after the picker lists it, so the screen still
        // offers a playlist that no longer exists.
        mDriver.musicApi("playlist", "act", "delete", "id", playlist("Road Trip 2").getLinkID());
        UiSteps.tap(addLate, "Road Trip 2");
        AppDriver.waitUntil("the failure told", () -> addLate.getString(R.string.str_failed).equals(ShadowToast.getTextOfLatestToast()));
        // On success the picker finishes; after this failure it must stay open.
        assertFalse(addLate.isFinishing());
    }

    /** The playlist/*Activity screens: the same jobs on the current entries they are handed. */
    @Test
    public void playlistActivitiesMakeFillAndEditAPlaylist() throws Exception {
        MainNavigationDrawerActivity main = UiSteps.login(mDriver);
        QCL_AudioListInfo songs = new QCL_AudioListInfo();
        CommonResource.getMusicStationAPI().getMusicList(songs, 4, 100, 1, QtsMusicStationDefineValue.MusicSortingType.DEFAULT,
                QtsMusicStationDefineValue.SortingDirection.ASC);
        // The two entries are set before the activity starts, because the form reads them as it
        // opens; the first two arguments are null.
        NewPlaylistActivity.setInfo(null, null, new ArrayList<>(songs.getAudioEntryList().subList(0, 2)));
        // the form fetches the NAS's playlists as it opens: here slowly
        CountDownLatch[] fetch = UiSteps.holdMusicService(mDriver, "act=playlists");
        Activity create = AppDriver.start(NewPlaylistActivity.class, new Intent(main, NewPlaylistActivity.class));
        refusesAnEmptyName(create);
        // As this test uses the latches, 0 reaches zero once the request has arrived, 1 releases
        // the answer, and 2 stays at one until the answer is out.
        AppDriver.waitUntil("the playlists asked for", () -> fetch[0].getCount() == 0);
        // a save tapped meanwhile leaves the screen free, and goes on once the playlists came
        ((EditText) create.findViewById(R.id.editText_InputName)).setText("Night Drive");
        // One click turns sharing on, which the edit at the end expects to find checked.
        create.findViewById(R.id.checkBox_ShareWithNASUsers).performClick();
        create.findViewById(R.id.imageButton_Save).performClick();
        // Checked before the reply is released, which shows the save was accepted while the fetch
        // was still held.
        assertEquals("the playlists still on their way", 1, fetch[2].getCount());
        // Releasing the held reply lets the waiting save go on.
        fetch[1].countDown();
        DownloadSteps.waitFor("the playlist saved", create::isFinishing);
        assertEquals("2", playlist("Night Drive").getSongCount());

        // Three further entries, so the count becomes 2 + 3 = 5.
        SavePlaylistActivity.setInfo(new ArrayList<>(songs.getAudioEntryList().subList(2, 5)));
        Activity pick = AppDriver.start(SavePlaylistActivity.class, new Intent(main, SavePlaylistActivity.class));
        AppDriver.waitUntil("the playlists listed", () -> UiSteps.find(pick.getWindow().getDecorView(), "Night Drive") != null);
        ListView list = pick.findViewById(R.id.MediaCenterListView);
        // The screen is laid out so the list has child rows; getPositionForView climbs from the
        // found text view to its row.
        UiSteps.layout(pick.getWindow().getDecorView());
        int row = list.getPositionForView(UiSteps.find(list, "Night Drive"));
        // The row position is also passed as the item id.
        list.performItemClick(list.getChildAt(row), row, row);
        AppDriver.waitUntil("the songs added", pick::isFinishing);
        assertEquals("5", playlist("Night Drive").getSongCount());

        // The entry is read back from the NAS, so it carries the sharing saved when the playlist
        // was made.
        EditPlaylistActivity.setInfo(playlist("Night Drive"));
        edit(AppDriver.start(EditPlaylistActivity.class, new Intent(main, EditPlaylistActivity.class)), "Night Drive");
    }

    /** The edit form shows the playlist as the NAS has it; a new name is kept, and so is the sharing. */
    private static void edit(Activity form, String name) {
        // The form must open with the playlist's current name.
        assertEquals(name, ((EditText) form.findViewById(R.id.editText_InputName)).getText().toString());
        assertTrue("shown as shared", ((CheckBox) form.findViewById(R.id.checkBox_ShareWithNASUsers)).isChecked());
        refusesAnEmptyName(form);
        // Each refusal leaves the same form open, so the save below runs on it.
        refusesAnEmptyName(form, "   ");
        // No share click here, because performClick toggles the box and would turn off the sharing
        // the form already shows; the new name is the old one plus " 2", e.g. Road Trip 2.
        save(form, name + " 2", false);
        // public must stay "1" because the box was left as the form showed it.
        assertEquals("1", playlist(name + " 2").getPublicValue());
    }

    /**
     * The empty-text case; names made only of spaces go through the overload below.
     */
    private static void refusesAnEmptyName(Activity form) {
        refusesAnEmptyName(form, "");
    }

    /** A name of only spaces is as empty as no name. */
    private static void refusesAnEmptyName(Activity form, String name) {
        ((EditText) form.findViewById(R.id.editText_InputName)).setText(name);
        // Saving with the bad name must bring up the alert; OK closes it, and waiting for it to go
        // keeps the next step from finding the old alert.
        form.findViewById(R.id.imageButton_Save).performClick();
        AppDriver.waitUntil("the empty name refused", () -> shown(form.getString(R.string.str_playlist_is_empty)) != null);
        shown(form.getString(R.string.str_playlist_is_empty)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil("the refusal closed", () -> shown(form.getString(R.string.str_playlist_is_empty)) == null);
    }

    /** The alert that shows `message` (a waiting dialog may have come and gone above it). */
    private static AlertDialog shown(String message) {
        // ShadowDialog also keeps dialogs that have since closed, so only those still showing
        // count; the message must match exactly, and null means no such alert is up.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog instanceof AlertDialog && message.equals(Shadows.shadowOf((AlertDialog) dialog).getMessage().toString()))
                return (AlertDialog) dialog;
        return null;
    }

    private static void save(Activity form, String name, boolean shareWithNasUsers) {
        ((EditText) form.findViewById(R.id.editText_InputName)).setText(name);
        // The box is clicked only for true, since each click toggles it.
        if (shareWithNasUsers)
            form.findViewById(R.id.checkBox_ShareWithNASUsers).performClick();
        form.findViewById(R.id.imageButton_Save).performClick();
        // A finished form is the sign of success; a refused save leaves the form open.
        AppDriver.waitUntil("the playlist saved", form::isFinishing);
    }

    /** The playlist as the NAS lists it now. */
    private static QCL_AudioEntry playlist(String name) {
        // The list is fetched fresh on every call and compared by exact file name; if no name
        // matches, the test fails with that name.
        QCL_AudioListInfo info = new QCL_AudioListInfo();
        CommonResource.getMusicStationAPI().getPlaylist(info, 10, 0, 0, QtsMusicStationDefineValue.MusicSortingType.DEFAULT,
                QtsMusicStationDefineValue.SortingDirection.ASC);
        for (QCL_AudioEntry entry : info.getAudioEntryList())
            if (entry.getFileName().equals(name))
                return entry;
        throw new AssertionError("no playlist " + name + " on the NAS");
    }
}
