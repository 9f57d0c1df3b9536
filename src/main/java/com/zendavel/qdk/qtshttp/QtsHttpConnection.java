/*
 * setRequest builds the certificate rule for the session's server and hands the URL to send, which
 * QtsHttpConnectionUnAuth also calls with a fixed timeout and no certificate rule. send opens one
 * connection per hop and follows redirects itself. It returns at the first final answer, and every
 * exception is mapped to a transport code in QtsHttpResponse. Callers read the outcome only
 * through getResponseCode or getContentOrThrow.
 */
package com.zendavel.qdk.qtshttp;

import android.text.TextUtils;

import com.qnapcomm.debugtools.DebugLog;
import com.qnapcomm.util.HttpRequestSSLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Requests to the NAS over HttpURLConnection for a signed-in session: the session gives the
 * timeout, the X-Forwarded-For address (when the NAS is reached through a relay) and, for
 * HTTPS, the certificate rule of the server (see HttpRequestSSLUtil). Failures come back as
 * response codes, never as exceptions (codes: see QtsHttpResponse).
 */
public class QtsHttpConnection {

    /**
     * The loop runs hops 0 to 5, so at most six requests are made before giving up.
     */
    private static final int MAX_REDIRECTS = 5;

    public static QtsHttpResponse setRequest(QtsHttpSession session, String url, QtsHttpCancelController cancelController) {
        HttpRequestSSLUtil sslUtil = new HttpRequestSSLUtil(session.getContext(), session.getServerID(), session.isKeepCertificate());
        return send(url, null, session.getTimeOutMilliseconds(), session.getXForwardIp(), sslUtil);
    }

    /**
     * One request: a GET, or a form POST when body is not null. Redirects within the same scheme
     * are followed; a redirect from http to https gives 112 with "host:port".
     */
    static QtsHttpResponse send(String url, String body, int timeoutMs, String xForwardIp, HttpRequestSSLUtil sslUtil) {
        // Kept outside the loop so every response, including the exceptions caught below, reports
        // the last URL actually tried.
        String currentUrl = url;
        try {
            for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
                URL target = new URL(currentUrl);
                if (TextUtils.isEmpty(target.getHost())) {
                    return new QtsHttpResponse(QtsHttpResponse.CODE_SERVER_NOT_EXIST, "", currentUrl);
                }
                HttpURLConnection connection = (HttpURLConnection) target.openConnection();
                try {
                    // sslUtil is null for unauthenticated requests, which leaves the platform's
                    // default trust in place.
                    if (connection instanceof HttpsURLConnection && sslUtil != null) {
                        sslUtil.setConnectionInfo((HttpsURLConnection) connection);
                    }
                    connection.setConnectTimeout(timeoutMs);
                    connection.setReadTimeout(timeoutMs);
                    // Redirects are handled by the loop so that an http-to-https switch can be
                    // reported as 112 and each hop gets the same timeouts and X-Forwarded-For
                    // header.
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(false);
                    if (!TextUtils.isEmpty(xForwardIp)) {
                        connection.setRequestProperty("X-Forwarded-For", xForwardIp);
                    }
                    // The body is written only on the first hop, so a redirected POST is repeated
                    // as a GET.
                    if (body != null && hop == 0) {
                        byte[] data = body.getBytes(StandardCharsets.UTF_8);
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        // Sets Content-Length up front from the UTF-8 byte count, not the
                        // character count.
                        connection.setFixedLengthStreamingMode(data.length);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(data);
                        }
                    } else {
                        connection.setRequestMethod("GET");
                    }

                    int status = connection.getResponseCode();
                    // A 3xx without a Location header falls through to the non-200 branch and
                    // yields 105.
                    if (status >= 300 && status < 400 && connection.getHeaderField("Location") != null) {
                        URL next = new URL(target, connection.getHeaderField("Location"));
                        if (target.getProtocol().equals("http") && next.getProtocol().equals("https")) {
                            int port = next.getPort() == -1 ? next.getDefaultPort() : next.getPort();
                            return new QtsHttpResponse(QtsHttpResponse.CODE_FORCE_SSL_REDIRECT, next.getHost() + ":" + port, next.toString());
                        }
                        currentUrl = next.toString();
                        continue;
                    }
                    // Every status other than 200 is a failure here, 204 included, and the error
                    // body becomes the content.
                    if (status != HttpURLConnection.HTTP_OK) {
                        DebugLog.log("QtsHttpConnection: HTTP " + status);
                        return new QtsHttpResponse(QtsHttpResponse.CODE_ERROR, readAll(connection.getErrorStream()), currentUrl);
                    }
                    return new QtsHttpResponse(QtsHttpResponse.CODE_OK, readAll(connection.getInputStream()), currentUrl);
                } finally {
                    // Runs on every hop, including continue and return, so no connection outlives
                    // its response.
                    connection.disconnect();
                }
            }
            // Reached only when the sixth request is still a redirect.
            return new QtsHttpResponse(QtsHttpResponse.CODE_ERROR, "too many redirects", currentUrl);
        } catch (SocketTimeoutException e) {
            return new QtsHttpResponse(QtsHttpResponse.CODE_TIMEOUT, String.valueOf(e.getMessage()), currentUrl);
        } catch (UnknownHostException e) {
            // getContentOrThrow checks this prefix to throw QtsHttpServerNotExistException instead
            // of QtsHttpStationNotEnabledException.
            return new QtsHttpResponse(QtsHttpResponse.CODE_HOST_UNREACHABLE, "Unable to resolve host " + e.getMessage(), currentUrl);
        } catch (ConnectException | NoRouteToHostException e) {
            return new QtsHttpResponse(QtsHttpResponse.CODE_HOST_UNREACHABLE, String.valueOf(e.getMessage()), currentUrl);
        } catch (SSLException e) {
            // Caught before the general Exception handler because SSLException is an IOException.
            return new QtsHttpResponse(QtsHttpResponse.CODE_SSL_CERTIFICATE, String.valueOf(e.getMessage()), currentUrl);
        } catch (MalformedURLException | IllegalArgumentException e) {
            return new QtsHttpResponse(QtsHttpResponse.CODE_SERVER_NOT_EXIST, String.valueOf(e.getMessage()), currentUrl);
        } catch (Exception e) {
            DebugLog.log(e);
            return new QtsHttpResponse(QtsHttpResponse.CODE_ERROR, String.valueOf(e.getMessage()), currentUrl);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        // getErrorStream gives null when the error reply has no body; that becomes "".
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            // Decoding once after all bytes are collected keeps a multi-byte character split
            // across two 8192-byte chunks intact.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
