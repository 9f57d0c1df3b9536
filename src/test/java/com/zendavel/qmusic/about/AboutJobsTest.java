package com.zendavel.qmusic.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zendavel.common.controller.SearchController;
import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.InitialSplash;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.serverlogin.SearchNasActivity;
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

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The about page with its pages and feedback mail, and the tutorial on first
 * launch and from the about page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutJobsTest {
    /**
     * A new folder for each test, on which the driver is built, so files written in one test are
     * not seen by the next.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private AppDriver mDriver;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver(mTmp.getRoot());
        // the NAS search asks only the stand-in's address
        prefs().edit().putString(SearchController.PREF_TARGET_ADDRESS, AppDriver.HOST).commit();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /**
     * The app's own preference file; a "second_launch" of 1 makes the splash lead to the saved
     * servers instead of the tutorial.
     */
    private static SharedPreferences prefs() {
        return AppDriver.context().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Idling ten seconds of looper time lets the splash's delayed hand-off run, and follow then
     * gives the activity it started.
     */
    private static Activity launch() {
        Activity splash = AppDriver.start(InitialSplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        return AppDriver.follow(splash);
    }

    /**
     * Taps the text view, takes the started page, checks its class, draws it as "about-" plus its
     * simple class name and checks its texts contain the title. For example, the license page is
     * drawn as "about-LicenseActivity". The caller's screen stays open, so the about page can be
     * used again for the next call.
     */
    private static Activity open(Activity from, int textId, Class<?> page, String title) {
        from.findViewById(textId).performClick();
        Activity next = AppDriver.follow(from);
        assertEquals(page, next.getClass());
        String texts = AppDriver.show(next, "about-" + page.getSimpleName());
        assertTrue(texts, texts.contains(title));
        return next;
    }

    @Test
    public void aboutShowsTheVersionItsPagesAndMailsFeedback() throws Exception {
        prefs().edit().putInt("second_launch", 1).commit();
        mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        Activity login = launch();
        assertTrue(Shadows.shadowOf(login).clickMenuItem(R.id.action_about));
        Activity about = AppDriver.follow(login);
        assertEquals(AboutActivity.class, about.getClass());
        // The version line is built from the string resources, versionName and build_date; the
        // check appends "\n" so the version must end a line of the shown texts.
        String version = about.getString(R.string.version) + about.getString(R.string.colon)
                + about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName + "." + about.getString(R.string.build_date);
        String texts = AppDriver.show(about, "about");
        assertTrue(texts, texts.contains(version + "\n"));

        open(about, R.id.requirementText, RequirementsActivity.class, about.getString(R.string.aboutRequire));
        open(about, R.id.disclaimerText, DisclaimerActivity.class, about.getString(R.string.aboutDisclaimer));
        open(about, R.id.aboutqnapText, AboutQNAPActivity.class, about.getString(R.string.aboutQNAP));
        Activity license = open(about, R.id.licenseText, LicenseActivity.class, about.getString(R.string.license));
        // The first link in this text must point to LGPL_LINK and span exactly the lgpl21 string.
        Spanned libvlc = (Spanned) ((TextView) license.findViewById(R.id.contentText7)).getText();
        URLSpan[] links = libvlc.getSpans(0, libvlc.length(), URLSpan.class);
        assertEquals(LicenseActivity.LGPL_LINK, links[0].getURL());
        assertEquals(about.getString(R.string.lgpl21), libvlc.subSequence(libvlc.getSpanStart(links[0]), libvlc.getSpanEnd(links[0])).toString());

        assertTrue(Shadows.shadowOf(about).clickMenuItem(R.id.action_feedback));
        // getNextStartedActivity takes the chooser off the queue, and the mail is the intent it
        // wraps.
        Intent chooser = Shadows.shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"feedback@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(about.getString(R.string.app_name) + " issue report ["));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName));

        // the tutorial from the about page keeps Skip on every page; it leads to the login screen
        Activity tutorial = open(about, R.id.introductionText, TutorialWithCommActivity.class, about.getString(R.string.introduction));
        ((LinearLayout) tutorial.findViewById(R.id.docFrame)).getChildAt(4).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(tutorial.findViewById(R.id.button_Skip).isShown());
        tutorial.findViewById(R.id.button_Skip).performClick();
        assertEquals(ServerLoginActivity.class.getName(), Shadows.shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutFromTheNasSearch() {
        prefs().edit().putInt("second_launch", 1).commit();
        Activity login = launch();
        login.findViewById(R.id.server_login_add_nas).performClick();
        Activity search = AppDriver.follow(login);
        assertEquals(SearchNasActivity.class, search.getClass());
        // The about page can also be reached from the NAS search's menu, here with no NAS saved.
        assertTrue(Shadows.shadowOf(search).clickMenuItem(R.id.action_inforamtion));
        assertEquals(AboutActivity.class, AppDriver.follow(search).getClass());
    }

    @Test
    public void firstLaunchTutorialPagesThenTheNasSearch() {
        Activity tutorial = launch();
        assertEquals(TutorialWithCommActivity.class, tutorial.getClass());
        ViewPager pager = tutorial.findViewById(R.id.viewpager);
        LinearLayout dots = tutorial.findViewById(R.id.docFrame);
        // Tapping each of the five dots in turn moves the pager to that page.
        assertEquals(5, pager.getAdapter().getCount());
        for (int page = 0; page < 5; page++) {
            dots.getChildAt(page).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the page slides in
            assertEquals(page, pager.getCurrentItem());
            // The array maps the page index to its title; page 2 must show tutorial_title_page3.
            assertTrue(AppDriver.texts(tutorial).contains(tutorial.getString(new int[]{R.string.tutorial_title_page1, R.string.tutorial_title_page2,
                    R.string.tutorial_title_page3, R.string.tutorial_title_page4, R.string.tutorial_title_page5}[page])));
            // Skip on every page but the last, Start on the last
            assertEquals(page < 4, tutorial.findViewById(R.id.button_Skip).isShown());
            assertEquals(page == 4, tutorial.findViewById(R.id.button_Start).isShown());
        }
        AppDriver.show(tutorial, "tutorial-last");
        tutorial.findViewById(R.id.button_Start).performClick();
        // Start closes the tutorial instead of leaving it under the next screen.
        assertTrue(tutorial.isFinishing());
        // no NAS saved yet: the search for one
        assertEquals(SearchNasActivity.class.getName(), Shadows.shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        // Start records the tutorial as seen, so the next launch goes past it.
        assertEquals(1, prefs().getInt("second_launch", 0));
    }

    @Test
    public void firstLaunchWithASavedNasSkipsToTheLogin() {
        // Without "second_launch", the splash still opens the tutorial; the saved server makes
        // Skip lead to the login screen and not to the search.
        mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        Activity tutorial = launch();
        tutorial.findViewById(R.id.button_Skip).performClick();
        assertEquals(ServerLoginActivity.class, AppDriver.follow(tutorial).getClass());
    }
}
