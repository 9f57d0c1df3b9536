/*
 * Runs the app under Robolectric to check the advanced search form and the keyword search from the
 * main screen: what each screen lists, what a tap plays and what the search history keeps. Each
 * test starts from setUp, which clears the player manager singleton and binds a player service
 * built in the test. It then calls login, which seeds preferences and a saved server, walks the
 * splash and server list, and waits for the home gallery. The openers reach each search screen
 * from the home page, and tap, findText and find search the visible view tree, while
 * AppDriver.waitUntil holds each step until its asynchronous result appears.
 */
package com.zendavel.qmusic.search;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.qnapcomm.common.library.database.QCL_TextSearchHistoryDatabaseManager;
import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.InitialSplash;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UiSteps;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.home.SpotlightFragment;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.uicomponent.SlideThumbnailGallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The search jobs as a user runs them from the main screen's menu against the NAS stand-in: the advanced
 * search (source, fields with their history, results that play) and the keyword search (history, grouped
 * results, "more" pages, album and artist pages; an empty keyword, no match), and the slips on their paths.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SearchJobsTest.AudioParametersShadow.class)
public class SearchJobsTest {
    /** A device takes "key=value" audio parameters without the closing ';' (as the player sends them). */
    @Implements(AudioManager.class)
    public static class AudioParametersShadow extends ShadowAudioManager {
        @Implementation
        @Override
        protected void setParameters(String keyValuePairs) {
            // Appends ';' only when it is missing, so "a=1" becomes "a=1;" while "a=1;" passes
            // unchanged to the base shadow.
            super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
        }
    }

    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so each test's driver
     * starts from an empty root.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    /**
     * Built anew in setUp and stopped in tearDown, so no test shares a driver with another.
     */
    private AppDriver mDriver;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver(mTmp.getRoot());
        // a new start of the app: the player manager of an earlier test is gone, the player service binds
        Field manager = AudioPlayerManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        // The first argument is null because the field is static; the second clears it.
        manager.set(null, null);
        Application app = (Application) AppDriver.context();
        // Any bindService for this component receives the binder of a service created here, so the
        // player connects without Android starting the service itself.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class),
                Robolectric.setupService(AudioPlayerService.class).onBind(new Intent(app, AudioPlayerService.class)));
        // Every media source reports a 3000 ms duration and no preparation delay, so a song
        // prepares at once and can be seen playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /** Logs in as the start does and returns the main screen with its home page loaded. */
    private MainNavigationDrawerActivity login() {
        // commit writes before returning, unlike apply, so the value is stored before the splash
        // activity starts.
        AppDriver.context().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit().putInt("second_launch", 1).commit();
        mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        Activity splash = AppDriver.start(InitialSplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Runs the main looper's tasks over up to ten seconds of simulated time, letting the
        // splash's delayed work start the next activity.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Activity login = AppDriver.follow(splash);
        ListView list = login.findViewById(R.id.server_login_list);
        // The list is not laid out in the test, so the first row is built straight from the
        // adapter and clicked.
        list.getAdapter().getView(0, null, list).performClick();
        // Login runs asynchronously; the step is complete once the login screen has started
        // another activity.
        AppDriver.waitUntil("the main screen", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        MainNavigationDrawerActivity main = (MainNavigationDrawerActivity) AppDriver.follow(login);
        // the home page shows albums and artists picked at random
        AppDriver.waitUntil("the home page", () -> {
            // Looks for the first visible gallery; a count above zero means the random albums and
            // artists have arrived.
            SlideThumbnailGallery gallery = find(main.getWindow().getDecorView(), SlideThumbnailGallery.class);
            return gallery != null && gallery.getCount() > 0;
        });
        return main;
    }

    private static Fragment shown(FragmentActivity activity) {
        // The fragment in the content container tells each test which screen is on view.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    @Test
    public void keywordSearchListsGroupsOpensMoreAndDetailsAndKeepsHistory() {
        MainNavigationDrawerActivity main = login();
        openKeywordSearch(main);
        // The second argument submits the query, as pressing search on the keyboard would.
        find(main.getWindow().getDecorView(), SearchView.class).setQuery("e", true);
        AppDriver.waitUntil("the keyword results", () -> shown(main) instanceof AdvancedTextSearchResultFragment
                && AppDriver.texts(main).contains("Waves"));
        String results = AppDriver.show(main, "search-keyword-result");
        // (?s) lets '.' span line breaks, so the pattern requires the Songs, Album and Artist
        // headers in that order, with Waves on the line right after Album.
        assertTrue(results, results.matches("(?s)Songs\n.*Album\nWaves\n.*Artist\n.*"));

        // an album opens its songs; Back leads to the results, then to the keyword screen and the home page
        tap(shown(main).getView(), "Waves");
        AppDriver.waitUntil("the album's songs", () -> AppDriver.texts(main).contains("Low Tide"));
        AppDriver.show(main, "search-keyword-album");
        main.onBackPressed();
        AppDriver.waitUntil("the results again", () -> shown(main) instanceof AdvancedTextSearchResultFragment);
        // These two presses leave the results and then the keyword screen, so openKeywordSearch
        // below finds the home page it waits for.
        main.onBackPressed();
        main.onBackPressed();

        // the history lists the keyword; a tap searches it again
        openKeywordSearch(main);
        // The history row shows the keyword exactly, and tap climbs from that text to its
        // clickable row.
        tap(shown(main).getView(), "e");
        AppDriver.waitUntil("the keyword results again", () -> shown(main) instanceof AdvancedTextSearchResultFragment
                && AppDriver.texts(main).contains("Waves"));

        // the artists header opens every matching artist (the results show three); an artist opens its albums
        tap(shown(main).getView(), "Artist");
        // The pattern requires all four names in this order, each ending a line; the results page
        // showed only three of them.
        AppDriver.waitUntil("all the artists", () -> shown(main) instanceof AdvancedTextSearchMoreFragment
                && AppDriver.texts(main).matches("(?s).*Bell Works\n.*Guest Voice\n.*Stand-in Quartet\n.*Tone Collective\n.*"));
        AppDriver.show(main, "search-keyword-more-artists");
        tap(shown(main).getView(), "Tone Collective");
        AppDriver.waitUntil("the artist's albums", () -> AppDriver.texts(main).contains("Waves"));
        AppDriver.show(main, "search-keyword-artist");
        main.onBackPressed();
        AppDriver.waitUntil("all the artists again", () -> shown(main) instanceof AdvancedTextSearchMoreFragment);
        // Three presses step from the artist list back to the results, the keyword screen and the
        // home page.
        main.onBackPressed();
        main.onBackPressed();
        main.onBackPressed();

        // Remove deletes the keyword from the history
        openKeywordSearch(main);
        tap(shown(main).getView(), "Remove");
        // Waits until no visible view shows exactly "e", so the removed history row has left the
        // list.
        AppDriver.waitUntil("the history emptied", () -> findText(shown(main).getView(), "e") == null);
        // Zero rows for this server's unique ID shows the removal reached the database, not just
        // the list on screen.
        Cursor rows = new QCL_TextSearchHistoryDatabaseManager(main).query(main.getServer().getUniqueID());
        assertEquals(0, rows.getCount());
        rows.close();
    }

    @Test
    public void anEmptyKeywordIsNotSearchedAndNoMatchShowsTheEmptyState() {
        MainNavigationDrawerActivity main = login();
        openKeywordSearch(main);
        SearchView searchView = find(main.getWindow().getDecorView(), SearchView.class);
        // An empty query is submitted. A single idle pass is enough because no search should
        // start, so the keyword screen must still be on view.
        searchView.setQuery("", true);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(main) instanceof AdvancedTextSearchFragment);
        // No history row may be written for the empty keyword.
        Cursor rows = new QCL_TextSearchHistoryDatabaseManager(main).query(main.getServer().getUniqueID());
        assertEquals(0, rows.getCount());
        rows.close();

        // A keyword that matches no song, album or artist.
        searchView.setQuery("no such words", true);
        AppDriver.waitUntil("the empty state", () -> shown(main) instanceof AdvancedTextSearchResultFragment
                && AppDriver.texts(main).contains("No results found."));
        AppDriver.show(main, "search-keyword-none");
    }

    @Test
    public void theFormOnAScreenThatNamesNoServerListsTheSourcesTheServiceAllows() {
        // Logs in first so the app has a current server, even though the form below is hosted
        // outside the main screen.
        login();
        // A plain activity that hosts the form directly in the content view.
        FragmentActivity bare = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        bare.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AdvancedSearchFragment()).commitNow();
        tap(bare.getWindow().getDecorView(), "Source");
        // Only two sources are offered here, against four on the main screen in the next test.
        assertEquals("Songs;Radio;", choices());
    }

    @Test
    public void androidMakesTheMorePageAgainWhenItRecreatesTheMainScreen() {
        MainNavigationDrawerActivity main = login();
        openKeywordSearch(main);
        find(main.getWindow().getDecorView(), SearchView.class).setQuery("e", true);
        AppDriver.waitUntil("the keyword results", () -> shown(main) instanceof AdvancedTextSearchResultFragment
                && AppDriver.texts(main).contains("Waves"));
        // The Album header opens the page of every matching album.
        tap(shown(main).getView(), "Album");
        AppDriver.waitUntil("all the albums", () -> shown(main) instanceof AdvancedTextSearchMoreFragment);

        // Works with the recreated activity from here on, because main is the destroyed instance.
        MainNavigationDrawerActivity again = UiSteps.recreate(main);
        assertTrue(shown(again) instanceof AdvancedTextSearchMoreFragment);
        // still all the albums of the keyword
        assertEquals(again.getString(R.string.str_album), ((AdvancedTextSearchMoreFragment) shown(again)).getActionBarTitleString());
        // The restored page loads its list again, and Waves reappears once it is done.
        AppDriver.waitUntil("the albums again", () -> AppDriver.texts(again).contains("Waves"));
    }

    @Test
    public void advancedSearchFindsSongsOfTheChosenSourceAndPlaysThem() {
        MainNavigationDrawerActivity main = login();
        openAdvancedSearch(main);
        AppDriver.show(main, "search-advanced");

        // the sources the server allows; the private collection is chosen
        tap(shown(main).getView(), "Source");
        // The server's four sources, in the dialog's order.
        assertEquals("Songs;Private collection;Sync folder;Radio;", choices());
        // Positions count from zero, so item 1 is "Private collection".
        Shadows.shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        AppDriver.waitUntil("the source", () -> findText(shown(main).getView(), "Private collection") != null);

        // the title, typed in its history dialog
        tap(shown(main).getView(), "Title");
        // The history dialog is the framework AlertDialog, not the appcompat one that choices
        // reads for the source.
        android.app.AlertDialog history = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) history.findViewById(R.id.et_history_user_input)).setText("tune");
        // The positive button confirms the typed word as the title field's value.
        history.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil("the title", () -> findText(shown(main).getView(), "tune") != null);

        // Submits the form through its toolbar action.
        menuItem(main, R.id.action_do_search);
        AppDriver.waitUntil("the matches", () -> shown(main) instanceof AdvancedSearchResultFragment
                && AppDriver.texts(main).contains("Private Tune"));
        AppDriver.show(main, "search-advanced-result");

        // a tap plays the matches
        tap(shown(main).getView(), "Private Tune");
        AudioPlayerManager player = AudioPlayerManager.getInstance();
        AppDriver.waitUntil("the song playing", () -> player.getCurrentPlaybackFile() != null
                && "Private Tune".equals(player.getCurrentPlaybackFile().getTitle()));
        // Private Tune is the only match, so the now-playing list holds exactly that one song.
        assertEquals(1, player.getNowPlayingList().size());

        // the title's history offers the word again, from the home page
        main.onBackPressed();
        AppDriver.waitUntil("the search form again", () -> shown(main) instanceof AdvancedSearchFragment);
        main.onBackPressed();
        openAdvancedSearch(main);
        tap(shown(main).getView(), "Title");
        history = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The first history slot holds the word typed in the earlier search.
        assertEquals("tune", ((TextView) history.findViewById(R.id.tv_history_1)).getText().toString());
    }

    /** The choices of the single-choice dialog on view, each followed by ';'. */
    private static String choices() {
        // The latest dialog must be an appcompat AlertDialog, or this cast fails.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        StringBuilder names = new StringBuilder();
        // Joins each item's string form, for example "Songs;Radio;" for two sources.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.append(list.getAdapter().getItem(i)).append(';');
        return names.toString();
    }

    /** The home page's "More" (its bottom sheet), then "Advanced search". */
    private static void openAdvancedSearch(MainNavigationDrawerActivity main) {
        // The "More" button is looked for only on the home page's toolbar.
        AppDriver.waitUntil("the home page", () -> shown(main) instanceof SpotlightFragment);
        tap(main.getToolbar(), "More");
        // The bottom sheet is a dialog, and the step waits until it shows with its "Advanced
        // search" entry visible.
        AppDriver.waitUntil("the sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Advanced search") != null);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Advanced search");
        AppDriver.waitUntil("the search form", () -> shown(main) instanceof AdvancedSearchFragment);
    }

    /** "Keyword search" of the home page's menu. */
    private static void openKeywordSearch(MainNavigationDrawerActivity main) {
        AppDriver.waitUntil("the home page", () -> shown(main) instanceof SpotlightFragment);
        menuItem(main, R.id.action_advance_text_search);
        AppDriver.waitUntil("the keyword screen", () -> shown(main) instanceof AdvancedTextSearchFragment);
    }

    /** Chooses a visible item of the main screen's toolbar menu (its overflow). */
    private static void menuItem(MainNavigationDrawerActivity main, int id) {
        // Drains pending main-thread work so the toolbar menu reflects the current screen before
        // it is read.
        ShadowLooper.idleMainLooper();
        Menu menu = main.getToolbar().getMenu();
        // Fails when the item is absent or hidden, as a user could not choose it.
        assertTrue(menu.findItem(id) != null && menu.findItem(id).isVisible());
        // performIdentifierAction returns true only when the item's action was handled.
        assertTrue(menu.performIdentifierAction(id, 0));
    }

    /** Taps the row (or button) that shows this text. */
    private static void tap(View root, String text) {
        View view = findText(root, text);
        assertTrue("no \"" + text + "\" on screen", view != null);
        // The matched text view is often not clickable itself, so the loop climbs to the row or
        // button that handles the click.
        while (!view.isClickable())
            view = (View) view.getParent();
        view.performClick();
    }

    /**
     * Searches depth-first and returns the first visible TextView whose text equals the given text
     * exactly, or null when there is none. isShown also excludes views whose ancestors are hidden.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Searches depth-first for the first visible view of the given class, subclasses included, and
     * returns null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown())
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
