/*
 * Logs in as the NAS administrator through the launcher's splash and server list, then drives the
 * music service's source-folder list (ListFolderActivity) and the main screen's drawer. The first
 * test makes a share folder in CreateShareFolderActivity, hands its result back to the folder list
 * by hand, marks the new folder, applies it and finds it on the library's folders page. The second
 * moves the NAS's share folders aside so the service has no source folder, checks that a guest
 * only gets a message, then moves them back so the administrator chooses one at login and sees
 * only its songs. Each test gets a fresh driver rooted in its own temporary folder.
 */
package com.zendavel.qmusic.serverlogin.mmc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.InitialSplash;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UiSteps;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The source folders of the NAS music service. Nothing in the app starts the
 * folder list (ListFolderActivity); it is started here as Android starts a declared activity, with
 * the logged-in server, after a login as the NAS's administrator.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SourceFolderJobsTest {
    /**
     * The driver's root; the second test also moves the share folders aside into it, and JUnit
     * deletes it after each test.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    /**
     * Made anew in setUp for each test and stopped in tearDown, so no NAS state or saved server
     * carries over between tests.
     */
    private AppDriver mDriver;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver(mTmp.getRoot());
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /**
     * Saves one admin server, starts the app as the launcher does and clicks that server,
     * returning the screen the login opens.
     */
    private MainNavigationDrawerActivity login() {
        AppDriver.context().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit().putInt("second_launch", 1).commit();
        mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        Activity splash = AppDriver.start(InitialSplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Ten seconds of main-looper time let the splash start its next activity before AppDriver
        // follows it.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Activity login = AppDriver.follow(splash);
        ListView list = login.findViewById(R.id.server_login_list);
        // Row 0 is the only saved server, so its view is built by the adapter and clicked without
        // laying the list out.
        list.getAdapter().getView(0, null, list).performClick();
        // The login runs asynchronously; once the login screen has started an activity it is
        // followed and cast, so anything but the drawer screen fails here with a
        // ClassCastException.
        AppDriver.waitUntil("the main screen", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        return (MainNavigationDrawerActivity) AppDriver.follow(login);
    }

    /**
     * Reads the adapter's item count rather than the laid-out children, so it counts rows that are
     * not drawn yet.
     */
    private static int count(Activity folders) {
        RecyclerView list = folders.findViewById(R.id.qbu_list_folder_list);
        return list.getAdapter().getItemCount();
    }

    /** The row of the folder list that shows the name (the list is laid out by drawing it). */
    private static View row(Activity folders, String name) {
        // Only the children the RecyclerView has laid out are searched, so a row off screen is not
        // found and the AssertionError below is thrown.
        AppDriver.show(folders, "source-folders");
        RecyclerView list = folders.findViewById(R.id.qbu_list_folder_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.qbu_list_folder_item_name);
            if (name.equals(text.getText().toString()))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    /** Opens a page of the main screen's drawer by its title. */
    private static void openDrawerPage(MainNavigationDrawerActivity main, String title) {
        // Each child view is built by the adapter and matched by its title text; the first exact
        // match across all groups wins.
        ExpandableListView drawer = main.findViewById(R.id.view_RootMenuList);
        ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View child = adapter.getChildView(g, c, false, null, drawer);
                if (title.equals(((TextView) child.findViewById(R.id.title)).getText().toString())) {
                    // getFlatListPosition gives no usable position for a child of a collapsed
                    // group, so the group is expanded first.
                    drawer.expandGroup(g);
                    // With group 0 expanded and holding the title at child 1, the flat list is
                    // header 0, child 0 at 1, child 1 at 2, so 2 is clicked.
                    int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    drawer.performItemClick(child, flat, adapter.getChildId(g, c));
                    // The page switch is posted to the main looper and runs here, before the
                    // caller reads the screen.
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        // No group of the drawer had a child with this title.
        throw new AssertionError("no drawer page " + title);
    }

    @Test
    public void aNewShareFolderIsMadeAndChosenAsSource() {
        MainNavigationDrawerActivity main = login();
        QCL_Server server = main.getIntent().getParcelableExtra("server");
        Intent intent = new Intent(main, ListFolderActivity.class).putExtra("server", server);
        Activity folders = AppDriver.start(ListFolderActivity.class, intent);
        // The NAS starts with two share folders, Multimedia and Public.
        AppDriver.waitUntil("the share folders", () -> count(folders) == 2);
        String texts = AppDriver.show(folders, "source-folders");
        assertTrue(texts, texts.contains("Multimedia\n") && texts.contains("Public\n"));

        // a new share folder: the volumes are offered, an empty name is refused
        folders.findViewById(R.id.qbu_list_folder_create).performClick();
        // Peeked, not taken, so AppDriver.follow still finds it; the request is kept so the result
        // below is matched to its request code.
        Intent request = Shadows.shadowOf(folders).peekNextStartedActivity();
        Activity create = AppDriver.follow(folders);
        assertEquals(CreateShareFolderActivity.class, create.getClass());
        Spinner volumes = create.findViewById(R.id.qbu_create_share_folder_volume);
        // The NAS has one volume, DataVol1, and it is preselected.
        AppDriver.waitUntil("the volumes", () -> volumes.getAdapter() != null && volumes.getAdapter().getCount() == 1);
        assertEquals("DataVol1", volumes.getSelectedItem());
        create.findViewById(R.id.qbu_create_share_folder_create).performClick();
        // An empty name is refused with a toast and the form stays open.
        assertEquals(create.getString(R.string.qbu_enter_folder_name), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        ((EditText) create.findViewById(R.id.qbu_create_share_folder_name)).setText("Podcasts");
        create.findViewById(R.id.qbu_create_share_folder_create).performClick();
        AppDriver.waitUntil("the new folder", create::isFinishing);
        // Robolectric does not pass a finished activity's result to its caller, so it is delivered
        // by hand; the folder list reloads and shows three folders.
        Shadows.shadowOf(folders).receiveResult(request, Shadows.shadowOf(create).getResultCode(), Shadows.shadowOf(create).getResultIntent());
        AppDriver.waitUntil("the share folders again", () -> count(folders) == 3);

        // the new folder is marked and saved as a source folder of the music library
        View podcasts = row(folders, "Podcasts");
        podcasts.performClick();
        // The row is looked up again after the click because the list is drawn again and may bind
        // the name to another view.
        assertTrue(row(folders, "Podcasts").isSelected());
        // Applying saves the marked folder and finishes the list with RESULT_OK, which the next
        // lines wait for.
        folders.findViewById(R.id.qbu_list_folder_apply).performClick();
        AppDriver.waitUntil("the saved choice", folders::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(folders).getResultCode());

        openDrawerPage(main, main.getString(R.string.str_folders));
        // Podcasts on the library's folders page shows that the choice reached the NAS, not only
        // the list's selection.
        AppDriver.waitUntil("the library's folders", () -> AppDriver.texts(main).contains("Podcasts\n"));
        AppDriver.show(main, "source-folders-library");
    }

    /**
     * The music service has no source folder yet (the share folders came after it
     * first looked at the library). A guest is told so; the administrator chooses the source
     * folders at login, then the main screen lists their songs.
     */
    @Test
    public void anAdministratorChoosesTheSourceFoldersAtLoginWhenThereIsNone() throws Exception {
        // The share folders are subdirectories of the library directory; with both moved out the
        // service has no source folder.
        File library = mDriver.nas.getState().getLibraryDir();
        File aside = mTmp.newFolder("aside");
        for (String share : new String[]{"Multimedia", "Public"})
            Files.move(new File(library, share).toPath(), new File(aside, share).toPath());
        // Set as in login before the splash starts.
        AppDriver.context().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit().putInt("second_launch", 1).commit();
        mDriver.saveServer("Guest", "guest", "guest", true);
        mDriver.saveServer("Admin", "admin", "admin", true);
        Activity splash = AppDriver.start(InitialSplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Activity login = AppDriver.follow(splash);

        String message = login.getString(R.string.str_music_station_no_source_folder);
        UiSteps.tap(login, "Guest");
        AppDriver.waitUntil("the guest's message", () -> UiSteps.dialogTexts().contains(message));
        UiSteps.ok();
        // After OK the login screen has started nothing, so the guest stays there.
        assertNull(Shadows.shadowOf(login).peekNextStartedActivity());

        // Put back before the administrator logs in, so the folder list offers both shares again.
        for (String share : new String[]{"Multimedia", "Public"})
            Files.move(new File(aside, share).toPath(), new File(library, share).toPath());
        UiSteps.tap(login, "Admin");
        AppDriver.waitUntil("the source folders", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        Intent request = Shadows.shadowOf(login).peekNextStartedActivity();
        Activity folders = AppDriver.follow(login);
        assertEquals(ListFolderActivity.class, folders.getClass());
        AppDriver.waitUntil("the share folders", () -> count(folders) == 2);
        row(folders, "Multimedia").performClick();
        folders.findViewById(R.id.qbu_list_folder_apply).performClick();
        AppDriver.waitUntil("the saved choice", folders::isFinishing);
        // Delivered by hand as in the first test; on this result the login screen goes on to the
        // main screen, which is followed next.
        Shadows.shadowOf(login).receiveResult(request, Shadows.shadowOf(folders).getResultCode(), Shadows.shadowOf(folders).getResultIntent());

        MainNavigationDrawerActivity main = (MainNavigationDrawerActivity) AppDriver.follow(login);
        openDrawerPage(main, main.getString(R.string.str_recently_added));
        // Only Multimedia was chosen, so Dawn is listed and Chime must not be.
        AppDriver.waitUntil("the songs of the source folder", () -> AppDriver.texts(main).contains("Dawn\n"));
        String texts = AppDriver.show(main, "source-folders-at-login");
        assertFalse(texts, texts.contains("Chime\n"));
    }
}
