package com.zendavel.qmusic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zendavel.qmusic.about.TutorialWithCommActivity;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.serverlogin.ServerLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start, as a user goes: the launcher's splash, the tutorial on first launch, the login screen with the
 * saved servers, logging in to the NAS stand-in and the main screen's home page. It prints what each screen
 * shows and draws it to target/screens (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private AppDriver mDriver;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver(mTmp.getRoot());
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    private static Activity splashThenNext() {
        Activity splash = AppDriver.start(InitialSplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        AppDriver.show(splash, "1-splash");
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        return AppDriver.follow(splash);
    }

    @Test
    public void firstLaunchOpensTheTutorialThenLoginOpensTheHomePage() {
        Activity tutorial = splashThenNext();
        assertEquals(TutorialWithCommActivity.class, tutorial.getClass());
        AppDriver.show(tutorial, "2-tutorial");

        // once the tutorial has been seen, the splash leads to the saved servers
        AppDriver.context().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit().putInt("second_launch", 1).commit();
        mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        Activity login = splashThenNext();
        assertEquals(ServerLoginActivity.class, login.getClass());
        String loginTexts = AppDriver.show(login, "3-login");
        assertTrue(loginTexts, loginTexts.contains("Stand-in NAS"));

        // tap the server: the login runs against the stand-in and the main screen opens
        android.widget.ListView list = login.findViewById(R.id.server_login_list);
        list.getAdapter().getView(0, null, list).performClick();
        AppDriver.waitUntil("the main screen", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        Activity main = AppDriver.follow(login);
        assertEquals(MainNavigationDrawerActivity.class, main.getClass());
        // the home page shows random albums of the library: one of them is named under the covers
        AppDriver.waitUntil("the home page's albums", () -> AppDriver.texts(main).matches("(?s).*(First Light|Waves|Signals).*"));
        AppDriver.show(main, "4-home");
    }
}
