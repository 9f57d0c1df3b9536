package com.zendavel.qmusic.serverlogin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.qnapcomm.base.wrapper.loginmanager.QBW_SessionManager;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.zendavel.qmusic.AppDriver;
import com.zendavel.qmusic.InitialSplash;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;

import stubnas.NasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The login jobs from the launcher, against the NAS stand-in: the saved servers, finding a NAS on
 * the network, logging in (and its error paths), 2-step verification, auto login, logging out and
 * the relay attempt.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private AppDriver mDriver;
    private NasServer mRestartedNas;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver(mTmp.getRoot());
        // the tutorial has been seen: the splash leads to the login screen
        prefs().edit().putInt("second_launch", 1).commit();
    }

    @After
    public void tearDown() {
        mDriver.stop();
        if (mRestartedNas != null)
            mRestartedNas.stop();
    }

    // ---- the jobs ----

    @Test
    public void savedServersAreListedAddedEditedAndRemoved() {
        QCL_Server saved = mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        saved.setModelName("SN-420");
        new QBW_ServerController(AppDriver.context()).updateServer(saved.getUniqueID(), saved);
        ServerLoginActivity login = openLoginScreen();
        View row = row(login, 0);
        assertEquals("Stand-in NAS", text(row, R.id.server_item_name));
        assertEquals(AppDriver.HOST, text(row, R.id.server_item_host));
        assertEquals("admin", text(row, R.id.server_item_user));
        assertEquals(R.drawable.qbu_ic_nas, Shadows.shadowOf(((ImageView) row.findViewById(R.id.server_item_icon)).getDrawable()).getCreatedFromResId());

        // add one by hand: the SSL switch swaps the default port; no name and no host are refused
        Shadows.shadowOf(login).clickMenuItem(R.id.action_add_nas_manually);
        EditServerActivity form = (EditServerActivity) AppDriver.follow(login);
        EditText port = form.findViewById(R.id.edittext_port);
        assertEquals("8080", port.getText().toString());
        ((SwitchCompat) form.findViewById(R.id.switch_use_ssl)).setChecked(true);
        assertEquals("443", port.getText().toString());
        ((SwitchCompat) form.findViewById(R.id.switch_use_ssl)).setChecked(false);
        assertEquals("8080", port.getText().toString());
        Shadows.shadowOf(form).clickMenuItem(R.id.action_done);
        String refused = texts(latestDialog());
        assertTrue(refused, refused.contains(form.getString(R.string.str_no_server_name)));
        assertTrue(refused, refused.contains(form.getString(R.string.str_no_server_host)));
        assertFalse(form.isFinishing());
        latestDialog().dismiss();
        type(form, R.id.edittext_server_name, "Office NAS");
        type(form, R.id.edittext_server_hostip, "office.example");
        ((android.widget.CheckBox) form.findViewById(R.id.checkBox_LoginImmediately)).setChecked(false);
        finishWithDone(login, form);
        assertEquals(2, list(login).getAdapter().getCount());
        assertEquals("Office NAS", text(row(login, 0), R.id.server_item_name));
        assertEquals("office.example", text(row(login, 0), R.id.server_item_host));

        // edit it: the form opens filled in
        row(login, 0).findViewById(R.id.server_item_edit).performClick();
        ShadowLooper.idleMainLooper();
        form = (EditServerActivity) AppDriver.follow(login);
        assertEquals("Office NAS", ((EditText) form.findViewById(R.id.edittext_server_name)).getText().toString());
        type(form, R.id.edittext_server_name, "Home NAS");
        finishWithDone(login, form);
        assertEquals(2, list(login).getAdapter().getCount());
        assertEquals("Home NAS", text(row(login, 0), R.id.server_item_name));

        // remove it: long press, Remove, confirm
        row(login, 0).performLongClick();
        ShadowLooper.idleMainLooper();
        AlertDialog functions = (AlertDialog) latestDialog();
        functions.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) latestDialog();
        assertTrue(texts(confirm).contains(login.getString(R.string.str_remove_server)));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list(login).getAdapter().getCount());
        assertEquals("Stand-in NAS", text(row(login, 0), R.id.server_item_name));
        assertEquals(1, new QBW_ServerController(AppDriver.context()).getServerList().size());
    }

    @Test
    public void theMostRecentlySavedServerIsListedFirst() throws Exception {
        mDriver.saveServer("Older NAS", "admin", "admin", true);
        // saved a moment later
        Thread.sleep(5);
        mDriver.saveServer("Newer NAS", "admin", "admin", true);
        ServerLoginActivity login = openLoginScreen();
        assertEquals("Newer NAS", text(row(login, 0), R.id.server_item_name));
        assertEquals("Older NAS", text(row(login, 1), R.id.server_item_name));
    }

    @Test
    public void aNasFoundOnTheNetworkIsAddedPrefilledAndLoggedInTo() throws Exception {
        int udpPort = mDriver.nas.startDiscovery(0).getDiscoveryPort();
        prefs().edit().putString("nas_search_address", AppDriver.HOST).putInt("nas_search_port", udpPort).commit();
        ServerLoginActivity login = openLoginScreen();
        assertEquals(View.VISIBLE, login.findViewById(R.id.server_login_empty).getVisibility());
        login.findViewById(R.id.server_login_add_nas).performClick();
        SearchNasActivity search = (SearchNasActivity) followForResult(login);
        EditServerActivity form = openFoundNas(search);
        assertEquals("NAS-STANDIN", ((EditText) form.findViewById(R.id.edittext_server_name)).getText().toString());
        assertEquals(AppDriver.HOST, ((EditText) form.findViewById(R.id.edittext_server_hostip)).getText().toString());
        assertEquals(Integer.toString(mDriver.nas.getPort()), ((EditText) form.findViewById(R.id.edittext_port)).getText().toString());
        type(form, R.id.edittext_user_password, "admin");
        // "log in now" is checked: the search passes the result on and the login runs
        finishWithDone(search, form);
        assertTrue(search.isFinishing());
        assertNull(Shadows.shadowOf(search).peekNextStartedActivity());
        deliverResult(login, search);
        Activity main = waitForMainScreen(login);
        assertEquals("NAS-STANDIN", ((MainNavigationDrawerActivity) main).getServer().getName());
        assertEquals("SN-420", new QBW_ServerController(AppDriver.context()).getServerList().get(0).getModelName());
    }

    @Test
    public void onFirstLaunchTheSearchAddsTheNasAndClosesOntoTheLoginScreen() throws Exception {
        prefs().edit().remove("second_launch").putString("nas_search_address", AppDriver.HOST)
                .putInt("nas_search_port", mDriver.nas.startDiscovery(0).getDiscoveryPort()).commit();
        Activity splash = AppDriver.start(InitialSplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Activity tutorial = AppDriver.follow(splash);
        tutorial.findViewById(R.id.button_Start).performClick();
        SearchNasActivity search = (SearchNasActivity) AppDriver.follow(tutorial);
        EditServerActivity form = openFoundNas(search);
        type(form, R.id.edittext_user_password, "admin");
        finishWithDone(search, form);
        ServerLoginActivity login = (ServerLoginActivity) AppDriver.follow(search);
        assertEquals("NAS-STANDIN", text(row(login, 0), R.id.server_item_name));

        // opened from the login screen, the search's Back goes back to it without opening another one
        Shadows.shadowOf(login).clickMenuItem(R.id.action_add_nas);
        SearchNasActivity again = (SearchNasActivity) followForResult(login);
        again.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
        assertNull(Shadows.shadowOf(again).peekNextStartedActivity());
    }

    @Test
    public void aPasswordNotRememberedIsAskedThenTheSessionIsKept() {
        QCL_Server saved = mDriver.saveServer("Stand-in NAS", "admin", "", false);
        ServerLoginActivity login = openLoginScreen();
        row(login, 0).performClick();
        ShadowLooper.idleMainLooper();
        Dialog account = latestDialog();
        ((EditText) account.findViewById(R.id.editText_userpassword)).setText("admin");
        account.findViewById(R.id.btn_ok).performClick();
        waitForMainScreen(login);
        assertEquals(saved.getUniqueID(), CommonResource.getSessionInfo().getServer().getUniqueID());
        assertFalse(CommonResource.getSessionInfo().getSid().isEmpty());
        QCL_Server stored = new QBW_ServerController(AppDriver.context()).getServer(saved.getUniqueID());
        assertEquals("SN-420", stored.getModelName());
        // typed without "remember": not saved
        assertEquals("", stored.getPassword());
    }

    @Test
    public void loginErrorsShowTheirMessages() throws Exception {
        mDriver.saveServer("Wrong password", "admin", "wrong", true);
        mDriver.saveServer("Admin", "admin", "admin", true);
        mDriver.saveServer("Guest", "guest", "guest", true);
        QCL_Server unreachable = mDriver.saveServer("Gone", "admin", "admin", true);
        try (ServerSocket socket = new ServerSocket(0)) {
            unreachable.setPort(Integer.toString(socket.getLocalPort()));
            unreachable.setInternalHttpPort(socket.getLocalPort());
        }
        new QBW_ServerController(context()).updateServer(unreachable.getUniqueID(), unreachable);
        ServerLoginActivity login = openLoginScreen();

        assertEquals(login.getString(R.string.str_failed_authentication_failure), tapAndWaitForMessage(login, "Wrong password"));
        assertEquals(login.getString(R.string.str_connection_fail), tapAndWaitForMessage(login, "Gone"));
        mDriver.nas.getState().setFirmwareVersion("3.9.0");
        assertEquals(login.getString(R.string.only_support_nas_firmware_version_and_above, "4.0.0"), tapAndWaitForMessage(login, "Admin"));
        mDriver.nas.getState().setFirmwareVersion("5.1.0");
        mDriver.nas.getState().setMusicStationEnabled(false);
        assertEquals(login.getString(R.string.str_music_station_not_enabled_contact_admin), tapAndWaitForMessage(login, "Guest"));
        assertNull(Shadows.shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void anAdministratorEnablesTheMusicServiceAndLogsIn() {
        mDriver.nas.getState().setMusicStationEnabled(false);
        mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        ServerLoginActivity login = openLoginScreen();
        assertEquals(login.getString(R.string.str_music_station_not_enabled_enable_now), tapAndWaitForMessage(login, "Stand-in NAS"));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMainScreen(login);
        assertTrue(mDriver.nas.getState().isMusicStationEnabled());
    }

    @Test
    public void twoStepVerificationAsksTheSecurityCode() {
        mDriver.nas.getState().setTwoStep("admin", "123456");
        mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        ServerLoginActivity login = openLoginScreen();
        assertEquals(login.getString(R.string.str_enter_security_code), tapAndWaitForMessage(login, "Stand-in NAS"));
        // a wrong code is refused: the NAS asks for the code again
        Dialog first = latestDialog();
        enterSecurityCode("654321");
        assertEquals(login.getString(R.string.str_enter_security_code), waitForMessage(login, first));
        assertNull(Shadows.shadowOf(login).peekNextStartedActivity());
        enterSecurityCode("123456");
        waitForMainScreen(login);
    }

    @Test
    public void autoLoginLogsInToTheLastServerAtStart() {
        prefs().edit().putBoolean("auto_login", true).commit();
        mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        ServerLoginActivity login = openLoginScreen();
        waitForMainScreen(login);
    }

    @Test
    public void aNetworkChangeChecksTheSessionAndLogoutFromTheDrawerRemovesIt() throws Exception {
        mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        ServerLoginActivity login = openLoginScreen();
        row(login, 0).performClick();
        MainNavigationDrawerActivity main = (MainNavigationDrawerActivity) waitForMainScreen(login);

        // the NAS restarts (its sessions are gone); once the phone's network changes the app checks the session
        // and signs in anew
        String sid = CommonResource.getSessionInfo().getSid();
        int port = mDriver.nas.getPort();
        mDriver.nas.stop();
        mRestartedNas = new NasServer(port, new File(mTmp.getRoot(), "library")).start();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(sid, CommonResource.getSessionInfo().getSid());
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra("networkInfo", ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context().sendBroadcast(change);
        AppDriver.waitUntil("the session checked again", () -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return CommonResource.getSessionInfo() != null && !sid.equals(CommonResource.getSessionInfo().getSid());
        });
        assertEquals("admin", mRestartedNas.getState().userOfSystemSid(CommonResource.getSessionInfo().getSystemSid()));

        // log out: the main screen closes onto the login screen, and the session manager keeps the session no more
        String lastSid = CommonResource.getSessionInfo().getSid();
        QCL_Server server = CommonResource.getSessionInfo().getServer();
        tapDrawerItem(main, main.getString(R.string.str_logout));
        assertTrue(main.isFinishing());
        assertTrue(ServerLoginActivity.activityIsRunning());
        AppDriver.waitUntil("the session removed", () -> {
            QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
            return session != null && !lastSid.equals(session.getSid());
        });
    }

    @Test
    public void aRelayLoginFailsWhenTheRelayFindsNothing() {
        QCL_Server saved = mDriver.saveServer("Stand-in NAS", "admin", "admin", true);
        saved.setVlinkId("standin-cloud-link");
        new QBW_ServerController(context()).updateServer(saved.getUniqueID(), saved);
        ServerLoginActivity login = openLoginScreen();
        row(login, 0).performClick();
        Activity main = waitForMainScreen(login);

        // the NAS can't be reached any more; the login screen is asked to go through the cloud link
        // (as the login dialog's "cloud link" button asks it)
        mDriver.nas.stop();
        main.startActivity(ServerLoginActivity.createIntent(main).setAction(CommonResource.ACTION_TRY_TUTK));
        // (the intent's CLEAR_TOP has Android end the main screen above the login screen)
        AppDriver.destroy(main);
        ServerLoginActivity again = (ServerLoginActivity) AppDriver.follow(main);
        assertEquals(again.getString(R.string.str_connection_fail), waitForMessage(again, null));
        assertNull(CommonResource.getSessionInfo());
        assertNull(Shadows.shadowOf(again).peekNextStartedActivity());
    }

    // ---- helpers ----

    private static Context context() {
        return AppDriver.context();
    }

    private static android.content.SharedPreferences prefs() {
        return context().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
    }

    private static ServerLoginActivity openLoginScreen() {
        Activity splash = AppDriver.start(InitialSplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        return (ServerLoginActivity) AppDriver.follow(splash);
    }

    /** Waits for the search to find the stand-in, taps it and gives the form that opens. */
    private static EditServerActivity openFoundNas(SearchNasActivity search) {
        ListView found = search.findViewById(R.id.listView_commonlist);
        AppDriver.waitUntil("the NAS found", () -> found.getVisibility() == View.VISIBLE && found.getAdapter() != null
                && found.getAdapter().getCount() == 1);
        View row = found.getAdapter().getView(0, null, found);
        assertEquals("NAS-STANDIN", text(row, R.id.server_item_name));
        row.performClick();
        ShadowLooper.idleMainLooper();
        return (EditServerActivity) AppDriver.follow(search);
    }

    private static ListView list(Activity login) {
        return login.findViewById(R.id.server_login_list);
    }

    private static int position(Activity login, String name) {
        ListView list = list(login);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(text(row(login, i), R.id.server_item_name)))
                return i;
        throw new AssertionError("no server " + name);
    }

    private static View row(Activity login, int position) {
        ListView list = list(login);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps Done in the form and hands its result to the screen that opened it. */
    private static void finishWithDone(Activity caller, Activity form) {
        Shadows.shadowOf(form).clickMenuItem(R.id.action_done);
        assertTrue("the form was refused", form.isFinishing());
        deliverResult(caller, form);
    }

    /** The activity `from` started for a result, started in turn with `from` as its caller. */
    @SuppressWarnings("unchecked")
    private static Activity followForResult(Activity from) throws ClassNotFoundException {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        ActivityController<Activity> controller = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
        Shadows.shadowOf(controller.get()).setCallingActivity(from.getComponentName());
        return controller.setup().get();
    }

    private static void deliverResult(Activity caller, Activity finished) {
        Shadows.shadowOf(caller).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(),
                Shadows.shadowOf(finished).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static Activity waitForMainScreen(Activity login) {
        AppDriver.waitUntil("the main screen", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        Activity main = AppDriver.follow(login);
        assertEquals(MainNavigationDrawerActivity.class, main.getClass());
        return main;
    }

    private static String tapAndWaitForMessage(Activity login, String server) {
        Dialog before = latestDialog();
        if (before != null)
            before.dismiss();
        row(login, position(login, server)).performClick();
        return waitForMessage(login, before);
    }

    /** The message of the first dialog after `before` that is not the waiting one. */
    private static String waitForMessage(Activity login, Dialog before) {
        String waiting = login.getString(R.string.str_logging_in, "\u0000").split("\u0000")[0];
        AppDriver.waitUntil("a message", () -> {
            Dialog dialog = latestDialog();
            return dialog != null && dialog != before && dialog.isShowing() && messageOf(dialog) != null
                    && !messageOf(dialog).startsWith(waiting);
        });
        return messageOf(latestDialog());
    }

    private static String messageOf(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null || message.getVisibility() != View.VISIBLE ? null : message.getText().toString();
    }

    private static void enterSecurityCode(String code) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.security_code_edit)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the item of the drawer's NAS group that shows this text. */
    private static void tapDrawerItem(Activity main, String title) {
        ExpandableListView drawer = main.findViewById(R.id.view_RootMenuList);
        drawer.expandGroup(0);
        ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
        for (int child = 0; child < adapter.getChildrenCount(0); child++) {
            View item = adapter.getChildView(0, child, false, null, drawer);
            if (texts(item).contains(title)) {
                int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
                drawer.performItemClick(item, flat, adapter.getChildId(0, child));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    private static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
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
}
