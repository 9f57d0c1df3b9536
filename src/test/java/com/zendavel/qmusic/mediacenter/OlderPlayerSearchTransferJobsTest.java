package com.zendavel.qmusic.mediacenter;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UiSteps;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.mediacenter.audioplayer.AudioPlayer;
import com.zendavel.qmusic.mediacenter.search.SearchActivity;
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
import org.robolectric.shadows.ShadowLooper;

import static com.zendavel.qmusic.transferstatus.DownloadSteps.waitFor;
import static org.junit.Assert.assertTrue;

/**
 * The older player, search and transfer screens, started as Android starts them after a login
 * to the NAS stand-in: the search finds songs by keyword and plays one, the player shows the queue and plays,
 * pauses, skips and seeks, and the transfer screen lists the songs downloaded from the search rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UiSteps.DeviceAudioManager.class)
public class OlderPlayerSearchTransferJobsTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private DownloadSteps mSteps;

    @Before
    public void setUp() throws Exception {
        mSteps = new DownloadSteps(mTmp.getRoot());
    }

    @After
    public void tearDown() {
        mSteps.stop();
        // the player page's list mode lives as long as the process
        CommonResource.setAudioPlayerListItemMode(false);
    }

    private static void click(android.app.Activity activity, int id) {
        UiSteps.layout(activity.getWindow().getDecorView());
        View view = activity.findViewById(id);
        assertTrue("not shown: " + activity.getResources().getResourceEntryName(id), view.isShown() && view.isEnabled());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the button id of the search row titled title, its menu opened first. */
    private static void rowButton(android.app.Activity activity, String title, int id) {
        UiSteps.layout(activity.getWindow().getDecorView());
        View row = UiSteps.find(activity.getWindow().getDecorView(), title);
        while (!(row instanceof SongListItem))
            row = (View) row.getParent();
        row.findViewById(R.id.imageButton_More).performClick();
        row.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void searchFindsPlayerPlaysTransferLists() {
        mSteps.login();
        // the search finds the songs of the keyword; a tap plays the one tapped, the others queued after it
        SearchActivity search = AppDriver.start(SearchActivity.class, new Intent(AppDriver.context(), SearchActivity.class));
        EditText keyword = search.findViewById(R.id.editText_Keyword);
        keyword.setText("tide");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the songs found", () -> AppDriver.texts(search).contains("2 " + search.getString(R.string.str_songs)));
        assertTrue(AppDriver.texts(search), AppDriver.texts(search).contains("High Tide\nTone Collective\nLow Tide\n"));
        UiSteps.tap(search, "Low Tide");
        waitFor("Low Tide playing", () -> CommonResource.getAudioService() != null && CommonResource.getAudioService().isPlaying());
        AudioPlayerService service = CommonResource.getAudioService();
        waitFor("the queue", () -> service.getQueue().size() == 2);

        // the player: the song playing; next, a seek, pause and play, then the queue
        AudioPlayer player = AppDriver.start(AudioPlayer.class, new Intent(AppDriver.context(), AudioPlayer.class));
        assertTrue(AppDriver.texts(player), AppDriver.texts(player).contains("Low Tide"));
        click(player, R.id.imageButton_Next);
        waitFor("High Tide playing", () -> service.isPlaying() && "High Tide".equals(service.getTitleName()));
        AppDriver.waitUntil("High Tide shown", () -> AppDriver.texts(player).contains("High Tide"));
        SeekBar seek = player.findViewById(R.id.seekBar_SeekTime);
        AppDriver.waitUntil("the song's length", () -> seek.getMax() == 3000);
        seek.setProgress(2000);
        Shadows.shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        waitFor("the seek", () -> service.isPlaying() && service.getCurrentPosition() >= 2000);
        click(player, R.id.imageButton_Play);
        waitFor("paused", () -> !service.isPlaying());
        TextView position = player.findViewById(R.id.textView_CurrentPosition);
        AppDriver.waitUntil("the position shown", () -> "00:02".contentEquals(position.getText()));
        click(player, R.id.imageButton_Play);
        waitFor("playing again", () -> service.isPlaying());
        // the title bar's playlist button shows the queue
        for (int id : new int[] {R.id.titlebar_btn_right, R.id.titlebar_btn_right1})
            if (Shadows.shadowOf(player.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.navi_ico_playlist)
                click(player, id);
        AppDriver.waitUntil("the queue shown", () -> AppDriver.texts(player).matches("(?s).*Low Tide.*High Tide.*") && !position.isShown());

        // the transfer screen lists the songs downloaded from the search rows
        rowButton(search, "Low Tide", R.id.imageButton_AddToDownload);
        rowButton(search, "High Tide", R.id.imageButton_AddToDownload);
        android.app.Activity transfer = AppDriver.start(TransferStatus.class, new Intent(AppDriver.context(), TransferStatus.class));
        waitFor("the downloads", () -> AppDriver.texts(transfer).matches("(?s).*Low Tide.wav\nCompleted\n.*High Tide.wav\nCompleted\n.*"));
    }
}
