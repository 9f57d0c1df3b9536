package com.zendavel.qmusic;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.transferstatus.DownloadManager;
import com.zendavel.qmusic.transferstatus.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * Steps a user takes on the main screen, for the job tests: log in, open a page from the drawer, tap what a
 * screen shows, tap a row's info button, answer a dialog.
 */
public final class UiSteps {
    private UiSteps() {
    }

    /**
     * The audio manager as a device has it: a single "key=value" pair without the closing ';' (as the player
     * sets "bgm_state") is taken, where Robolectric's own shadow refuses it.
     */
    @Implements(AudioManager.class)
    public static class DeviceAudioManager extends ShadowAudioManager {
        @Implementation
        @Override
        protected void setParameters(String keyValuePairs) {
            super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
        }
    }

    /**
     * Binds the player service as Android would, so the queue can be seen; as in a new run, no player manager
     * of an earlier test is kept.
     */
    public static void bindPlayerService() throws ReflectiveOperationException {
        Field manager = AudioPlayerManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        AudioPlayerService service = Robolectric.setupService(AudioPlayerService.class);
        Intent intent = new Intent(AppDriver.context(), AudioPlayerService.class);
        Shadows.shadowOf((Application) AppDriver.context()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * Binds the download service as Android would, so the downloads can be seen; a download manager of an
     * earlier test binds again.
     */
    public static void bindDownloadService() {
        DownloadManager.deInitialize();
        DownloadService service = Robolectric.setupService(DownloadService.class);
        Intent intent = new Intent(AppDriver.context(), DownloadService.class);
        Shadows.shadowOf((Application) AppDriver.context()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    /** Logs in to the stand-in as admin with a remembered password and returns the main screen. */
    public static MainNavigationDrawerActivity login(AppDriver driver) {
        return login(driver, "admin", "admin");
    }

    /** Logs in to the stand-in as `user` with a remembered password and returns the main screen. */
    public static MainNavigationDrawerActivity login(AppDriver driver, String user, String password) {
        AppDriver.context().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit().putInt("second_launch", 1).commit();
        driver.saveServer("Stand-in NAS", user, password, true);
        Activity splash = AppDriver.start(InitialSplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Activity login = AppDriver.follow(splash);
        ListView list = login.findViewById(R.id.server_login_list);
        list.getAdapter().getView(0, null, list).performClick();
        AppDriver.waitUntil("the main screen", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        MainNavigationDrawerActivity main = (MainNavigationDrawerActivity) AppDriver.follow(login);
        AppDriver.waitUntil("the home page", () -> shown(main) != null);
        return main;
    }

    /** Has Android make the screen again (as on a configuration change) and gives the new one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        activity.recreate();
        ShadowLooper.idleMainLooper();
        T again = null;
        for (Activity resumed : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (activity.getClass().isInstance(resumed))
                again = (T) resumed;
        }
        assertTrue(again != null && again != activity);
        return again;
    }

    /**
     * Holds the NAS's answer to the first music-service request that has all these parameters until the
     * second latch is released (20 s at most); the first latch tells that the request came, the third
     * that its answer went.
     */
    public static CountDownLatch[] holdMusicService(AppDriver driver, String... params) throws Exception {
        CountDownLatch came = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);
        Field server = driver.nas.getClass().getDeclaredField("mServer");
        Field service = driver.nas.getClass().getDeclaredField("mMusicService");
        server.setAccessible(true);
        service.setAccessible(true);
        HttpServer http = (HttpServer) server.get(driver.nas);
        HttpHandler music = (HttpHandler) service.get(driver.nas);
        http.removeContext("/musicstation/");
        http.createContext("/musicstation/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean held = came.getCount() > 0 && Arrays.asList(URLDecoder.decode(new String(body, "UTF-8"), "UTF-8").split("&")).containsAll(Arrays.asList(params));
            if (held) {
                came.countDown();
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.setStreams(new ByteArrayInputStream(body), null);
            music.handle(exchange);
            if (held)
                answered.countDown();
        });
        return new CountDownLatch[] {came, release, answered};
    }

    /** The page the main container shows. */
    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    public static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** The visible text view that shows exactly `text`, or null. */
    public static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Taps what shows `text` on the screen: it or the nearest clickable view around it. */
    public static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    private static void tap(View root, String text) {
        layout(root);
        View view = find(root, text);
        assertTrue("nothing shows " + text, view != null);
        while (!view.hasOnClickListeners() && !view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the item `text` of the selection bar (the action mode's menu). */
    public static void actionMode(Activity activity, String text) {
        View bar = activity.findViewById(androidx.appcompat.R.id.action_mode_bar);
        assertTrue("no selection bar", bar != null && bar.getVisibility() == View.VISIBLE);
        layout(activity.getWindow().getDecorView());
        View view = find(bar, text);
        assertTrue("the selection bar shows no " + text, view != null);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the info button of the list row titled `title`. */
    public static void info(Activity activity, String title) {
        View root = activity.getWindow().getDecorView();
        layout(root);
        View view = find(root, title);
        assertTrue("no row " + title, view != null);
        while (view.findViewById(R.id.qbu_base_item_info) == null)
            view = (View) view.getParent();
        view.findViewById(R.id.qbu_base_item_info).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the list row titled `title` (starts multi-select). */
    public static void longPress(Activity activity, String title) {
        View root = activity.getWindow().getDecorView();
        layout(root);
        View view = find(root, title);
        assertTrue("no row " + title, view != null);
        while (!view.isLongClickable())
            view = (View) view.getParent();
        view.performLongClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the drawer entry `text` (as a tap on it in the drawer). */
    public static void drawer(Activity activity, String text) {
        View drawer = activity.findViewById(R.id.left_drawer_container);
        drawer.setVisibility(View.VISIBLE);
        choose(drawer, text);
    }

    /** Taps the entry `text` of the list (list view) that shows it. */
    private static void choose(View root, String text) {
        layout(root);
        View view = find(root, text);
        assertTrue("no entry " + text, view != null);
        while (!(view.getParent() instanceof AbsListView))
            view = (View) view.getParent();
        AbsListView list = (AbsListView) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** The dialog shown last, if it still shows. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts of the dialog shown last ("" when none shows). */
    public static String dialogTexts() {
        Dialog dialog = dialog();
        if (dialog == null)
            return "";
        layout(dialog.getWindow().getDecorView());
        StringBuilder out = new StringBuilder();
        texts(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Taps the dialog's button (DialogInterface.BUTTON_POSITIVE, ...). */
    public static void dialogButton(int which) {
        Dialog dialog = dialog();
        assertTrue("no dialog shows", dialog != null);
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Chooses the entry `text` of the list the dialog shows. */
    public static void dialogChoose(String text) {
        Dialog dialog = dialog();
        assertTrue("no dialog shows", dialog != null);
        choose(dialog.getWindow().getDecorView(), text);
    }

    /** Taps what shows `text` in the dialog. */
    public static void dialogTap(String text) {
        Dialog dialog = dialog();
        assertTrue("no dialog shows", dialog != null);
        tap(dialog.getWindow().getDecorView(), text);
    }

    /** Answers the dialog with OK. */
    public static void ok() {
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }
}
