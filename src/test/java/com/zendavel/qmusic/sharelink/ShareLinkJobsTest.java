/*
 * Drives share links under Robolectric. shareForm logs in through the UiSteps helpers, waits until
 * the fetched domain list carries the NAS's port, selects Dawn and Morning and opens
 * CreateShareLinkFragment. create clicks the create item and unwraps the ACTION_SEND text from the
 * share chooser; linkIn pulls the link for the NAS's port out of that text; fetch requests it over
 * real HTTP, so a test can check the page the NAS serves or its 404 after deletion. The player
 * service is bound in setUp before any test logs in.
 */
package com.zendavel.qmusic.sharelink;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;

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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.zendavel.qmusic.UiSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Share links of songs, made on the share form, shared as text, listed in the share center,
 * opened and deleted there, against the NAS stand-in (which serves the links it keeps).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceAudioManager.class)
public class ShareLinkJobsTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private AppDriver mDriver;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver(mTmp.getRoot());
        bindPlayerService();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /** Logs in, selects Dawn and Morning in the songs and opens the share form for them. */
    private MainNavigationDrawerActivity shareForm() {
        MainNavigationDrawerActivity main = login(mDriver);
        // the NAS's addresses, fetched after the login, make the links
        AppDriver.waitUntil("the NAS's addresses", () -> CommonResource.getDomainList() != null
                && CommonResource.getDomainList().getInnerPort().equals(Integer.toString(mDriver.nas.getPort())));
        layout(main.getWindow().getDecorView());
        main.findViewById(R.id.home_menu_songs).performClick();
        AppDriver.waitUntil("the songs", () -> AppDriver.texts(main).contains("Dawn"));
        // The long press starts selection on Dawn and the tap adds Morning, which is why the form
        // shows "2 items".
        longPress(main, "Dawn");
        tap(main, "Morning");
        actionMode(main, "More");
        dialogTap("Share link");
        AppDriver.waitUntil("the share form", () -> shown(main) instanceof CreateShareLinkFragment);
        assertTrue(AppDriver.texts(main).contains("2 items"));
        return main;
    }

    /** Creates the link on the form and returns the text handed to the share sheet. */
    private static String create(MainNavigationDrawerActivity main) {
        Shadows.shadowOf(main).clickMenuItem(R.id.action_create_share);
        AppDriver.waitUntil("the share sheet", () -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
        // The chooser wraps the actual SEND intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The links of the text, each for the host 127.0.0.1 and the stand-in's port. */
    private String linkIn(String text) {
        // Only the port is inserted into the pattern; the group matches the whole URL, including
        // its pl_id of word characters, and a missing link fails with the text as its message.
        Matcher link = Pattern.compile("http://127\\.0\\.0\\.1:" + mDriver.nas.getPort() + "/musicstation/share\\.php\\?pl_id=(\\w+)").matcher(text);
        assertTrue(text, link.find());
        return link.group();
    }

    private static String fetch(String url, int status) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The status is checked first; for codes of 400 and above HttpURLConnection throws from
        // getInputStream, so the error stream is read instead.
        assertEquals(status, connection.getResponseCode());
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    @Test
    public void createAShareLinkOfSongsAndShareItsText() throws IOException {
        MainNavigationDrawerActivity main = shareForm();
        ((EditText) main.findViewById(R.id.et_share_link_name)).setText("Party");
        main.findViewById(R.id.expire_layout).performClick();
        ((Spinner) dialog().findViewById(R.id.ExpireInDaySpinner)).setSelection(2);
        ok();
        assertTrue(AppDriver.texts(main).contains("30 day(s)"));
        // Turning on downloads is what gives the served page its " download>" attribute.
        main.findViewById(R.id.allow_download_layout).performClick();

        String text = create(main);
        // With more than one address, the text starts with the share message, a blank line and the
        // same-network note.
        assertTrue(text, text.startsWith(main.getString(R.string.create_share_now_content) + "\n\n" + main.getString(R.string.str_sharelink_same_local_network)));
        String page = fetch(linkIn(text), 200);
        assertTrue(page, page.contains("<h1>Party</h1>") && page.contains(">Dawn</a>") && page.contains(">Morning</a>") && page.contains(" download>"));
    }

    @Test
    public void theShareCenterListsOpensReSharesAndDeletesLinks() throws IOException {
        MainNavigationDrawerActivity main = shareForm();
        ((EditText) main.findViewById(R.id.et_share_link_name)).setText("Party");
        String link = linkIn(create(main));

        drawer(main, "Share center");
        AppDriver.waitUntil("the link in the share center", () -> AppDriver.texts(main).contains("Party\n"));
        // The link's amount counts the two shared songs.
        assertTrue(AppDriver.texts(main).contains(main.getString(R.string.amount) + ": 2"));
        tap(main, "Party");
        AppDriver.waitUntil("the link's songs", () -> shown(main) instanceof ShareCenterDetailFragment && AppDriver.texts(main).contains("Morning\n"));
        assertTrue(AppDriver.texts(main).contains("Dawn\n"));
        main.onBackPressed();
        AppDriver.waitUntil("the share center", () -> shown(main) instanceof ShareCenterFragment);

        info(main, "Party");
        dialogTap(main.getString(R.string.re_share));
        Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Re-sharing hands out the very link that was created.
        assertEquals(link, linkIn(send.getStringExtra(Intent.EXTRA_TEXT)));

        info(main, "Party");
        dialogTap(main.getString(R.string.delete));
        ok();
        AppDriver.waitUntil("the link gone", () -> !AppDriver.texts(main).contains("Party\n"));
        // Once deleted, the NAS answers the link with 404.
        fetch(link, 404);
    }

    @Test
    public void formChoices() throws IOException {
        // one chosen address gives one link; "forever" never expires; an empty name makes no link
        MainNavigationDrawerActivity main = shareForm();
        main.findViewById(R.id.domain_name_layout).performClick();
        // Choosing one address drops the same-network note, so the text is just the message, a
        // blank line and the link.
        dialogChoose("127.0.0.1");
        main.findViewById(R.id.expire_layout).performClick();
        dialogTap(main.getString(R.string.forever));
        ok();
        ((EditText) main.findViewById(R.id.et_share_link_name)).setText("");
        // With an empty name, the create item shows a message dialog instead of the share sheet.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_create_share);
        ShadowLooper.idleMainLooper();
        assertTrue(dialogTexts().contains(main.getString(R.string.str_playlist_is_empty)));
        ok();
        ((EditText) main.findViewById(R.id.et_share_link_name)).setText("Always");

        String text = create(main);
        assertEquals(main.getString(R.string.create_share_now_content) + "\n\n" + linkIn(text), text);
        fetch(linkIn(text), 200);
        drawer(main, "Share center");
        AppDriver.waitUntil("the link in the share center", () -> AppDriver.texts(main).contains("Always\n"));
        assertTrue(AppDriver.texts(main).contains(main.getString(R.string.always_valid)));
        // Each test starts from a fresh root, so the other test's "Party" link is absent.
        assertFalse(AppDriver.texts(main).contains("Party"));
    }
}
