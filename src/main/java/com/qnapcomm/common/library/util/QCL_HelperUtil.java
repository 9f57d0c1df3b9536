package com.qnapcomm.common.library.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.qnapcomm.common.library.login.QCL_NASRelatedInfo;
import com.qnapcomm.common.library.sdcard.QCL_File;
import com.qnapcomm.debugtools.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Small helpers: natural string order, toasts from any thread, NAS info checks and a plain file
 * download.
 */
public class QCL_HelperUtil {

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * Compares two strings so that runs of digits compare by value: "2" before "10", "3:05" before
     * "12:00", "2023/9/1" before "2023/10/1". Other characters compare as text. A null string
     * counts as empty.
     */
    public static int compareString(String first, String second) {
        String a = first == null ? "" : first;
        String b = second == null ? "" : second;
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int endA = i;
                while (endA < a.length() && Character.isDigit(a.charAt(endA))) {
                    endA++;
                }
                int endB = j;
                while (endB < b.length() && Character.isDigit(b.charAt(endB))) {
                    endB++;
                }
                int result = compareDigits(a.substring(i, endA), b.substring(j, endB));
                if (result != 0) {
                    return result;
                }
                i = endA;
                j = endB;
            } else {
                if (ca != cb) {
                    return ca - cb;
                }
                i++;
                j++;
            }
        }
        return (a.length() - i) - (b.length() - j);
    }

    /**
     * Shows a toast on the main thread; may be called from any thread.
     */
    public static void toastMessage(final Context context, final String message, final int duration) {
        if (context == null) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /**
     * True when the NAS info still lacks one of cuid, firmware version, model name or display
     * model name, so the system info has to be requested again.
     */
    public static boolean needCallSysinfoReq(QCL_NASRelatedInfo nasRelatedInfo) {
        if (nasRelatedInfo == null) {
            return true;
        }
        return TextUtils.isEmpty(nasRelatedInfo.getCuid())
                || TextUtils.isEmpty(nasRelatedInfo.getFwVersion())
                || TextUtils.isEmpty(nasRelatedInfo.getModelname())
                || TextUtils.isEmpty(nasRelatedInfo.getDisplayModelname());
    }

    /**
     * Downloads the URL into the file with a GET request. The data goes to a ".tmp" file beside
     * the destination first, so a failed download never leaves a partial file behind. With
     * acceptSelfSignedCertificate an HTTPS server may present a self-signed certificate (as a NAS
     * does) only if the user accepted it for the server; no server is named here, so in effect the
     * system's trust rules apply either way.
     *
     * @return true when the whole file was written
     */
    public static boolean getFileFromServer(Context context, QCL_File destFile, String url, boolean acceptSelfSignedCertificate) {
        if (destFile == null || destFile.getPath() == null || TextUtils.isEmpty(url)) {
            return false;
        }
        if (context != null && !QCL_NetworkCheck.isNetworkAvailable(context)) {
            return false;
        }

        File target = new File(destFile.getPath());
        File temp = new File(target.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }

            connection = (HttpURLConnection) new URL(url).openConnection();
            if (acceptSelfSignedCertificate && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(QCL_EasySSLSocketFactory.createSSLContext(null).getSocketFactory());
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                DebugLog.log("getFileFromServer: HTTP " + responseCode + " for " + url);
                return false;
            }

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }

            if (target.exists() && !target.delete()) {
                return false;
            }
            return temp.renameTo(target);
        } catch (Exception e) {
            DebugLog.log(e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /** Compares two digit strings of any length by value. */
    private static int compareDigits(String first, String second) {
        String a = first.replaceFirst("^0+(?=.)", "");
        String b = second.replaceFirst("^0+(?=.)", "");
        if (a.length() != b.length()) {
            return a.length() - b.length();
        }
        return a.compareTo(b);
    }

    /** Whether the device runs Android 4.4 (KitKat) or later. */
    public static boolean isKitKatOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }
}
