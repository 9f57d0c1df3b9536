package com.zendavel.qmusic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.qnapcomm.common.library.datastruct.QCL_Server;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubnas.NasServer;
import stubnas.SampleLibrary;

import static org.junit.Assert.assertTrue;

/**
 * Drives the app as a user would under Robolectric, against the NAS stand-in: starts the stand-in on a free
 * loopback port with the sample library, saves servers, waits for the app's background work, follows the
 * activities it starts, and prints (and draws to PNG) what a screen shows.
 */
public class AppDriver {
    public static final String HOST = "127.0.0.1";
    private static final List<ActivityController<?>> sStarted = new ArrayList<>();
    public final NasServer nas;

    private String mAdminSid;

    public AppDriver(File tmp) throws Exception {
        nas = new NasServer(Integer.getInteger("nas.port", 0), SampleLibrary.write(new File(tmp, "library"))).start();
    }

    /**
     * Calls the stand-in's music-service API (as_AREA_api.php) with the params as name/value pairs, as the admin
     * unless the params give a "sid" of their own.
     */
    public JSONObject musicApi(String area, String... params) {
        try {
            StringBuilder body = new StringBuilder();
            boolean ownSid = false;
            for (int i = 0; i + 1 < params.length; i += 2) {
                ownSid |= params[i].equals("sid");
                body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            if (!ownSid) {
                if (mAdminSid == null)
                    mAdminSid = post("login", "act=login&user=admin&pwd=" + Base64.getEncoder().encodeToString("admin".getBytes(StandardCharsets.UTF_8)))
                            .getJSONObject("info").getString("sid");
                body.insert(0, "sid=" + mAdminSid);
            }
            return post(area, body.toString().replaceFirst("^&", ""));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private JSONObject post(String area, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + HOST + ":" + nas.getPort()
                + "/musicstation/api/as_" + area + "_api.php").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves a server pointing at the stand-in, as the server form would, and returns it. */
    public QCL_Server saveServer(String name, String user, String password, boolean remember) {
        QCL_Server server = new QCL_Server();
        server.setName(name);
        server.setHost(HOST);
        server.setPort(Integer.toString(nas.getPort()));
        server.setInternalHttpPort(nas.getPort());
        server.setSSL("0");
        server.setUsername(user);
        server.setPassword(password);
        server.setDoRememberPassword(remember ? "1" : "0");
        QBW_ServerController controller = new QBW_ServerController(context());
        controller.init();
        server.setUniqueID(controller.newServer(server));
        return server;
    }

    /** Runs the main looper and lets background threads work until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        sStarted.add(controller);
        return controller.get();
    }

    /** The activity that `from` started last, started in turn (as Android would). */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertTrue("no activity was started from " + from.getClass().getSimpleName(), next != null);
        try {
            return start((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends a screen the test started, as Android ends it (when a later screen's intent clears it, say). */
    public static void destroy(Activity activity) {
        for (ActivityController<?> controller : sStarted)
            if (controller.get() == activity)
                controller.destroy();
    }

    /** The texts a screen shows, in layout order, one per line. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), out);
        }
    }

    /** Prints what the screen shows and draws it to target/screens/NAME.png (run under native graphics). */
    public static String show(Activity activity, String name) {
        String texts = texts(activity);
        System.out.println("=== " + name + " (" + activity.getClass().getSimpleName() + ")\n" + texts);
        {
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return texts;
    }

    public void stop() {
        nas.stop();
        // The activities a test started end with it: a later test's app-wide change (such as
        // the night mode, which re-creates every live activity) must not reach them.
        for (int i = sStarted.size() - 1; i >= 0; i--) {
            try {
                if (!sStarted.get(i).get().isDestroyed())
                    sStarted.get(i).destroy();
            } catch (RuntimeException e) {
                // its test is over; what its end does is no longer looked at
            }
        }
        sStarted.clear();
    }
}
