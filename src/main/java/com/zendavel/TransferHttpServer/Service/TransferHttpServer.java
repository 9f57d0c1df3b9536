/*
 * Runs a small HTTP/1.1 server on a loopback socket that answers one request per connection and
 * then closes it. startHttpServer opens the socket and an accept thread that hands each connection
 * to a pooled daemon thread; register, behind every getTransferUrl, stores a Target under a random
 * token; handleConnection reads the request, looks the token up and answers from the cache file,
 * the remote source (relay) or a local file (serveFile). mTargets and mTokenByKey are guarded by
 * the mTargets lock, the socket and executor by the instance lock. URLs are handed out only while
 * listening, and stopHttpServer forgets all of them.
 */
package com.zendavel.TransferHttpServer.Service;

import android.content.Context;

import com.qnapcomm.debugtools.DebugLog;
import com.qnapcomm.util.HttpRequestSSLUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HttpsURLConnection;

/**
 * The app's local HTTP relay. Players and image loaders that cannot open the server's https URLs
 * (its certificate is one the user accepted, not one the system trusts) or a file of the phone
 * get a plain http URL on the loopback address instead: getTransferUrl registers the source and
 * returns "http://&lt;loopback&gt;:&lt;port&gt;/&lt;token&gt;/&lt;name&gt;". A GET or HEAD to it
 * is answered from the source:
 * <ul>
 * <li>an http(s) URL is fetched (https with the certificate handling of the server given to
 * startHttpServer) and relayed with its status, type, length and range headers; the client's
 * Range header is passed on, so players can seek;</li>
 * <li>a local path (or "file://" URI) is served from the file, with Range support;</li>
 * <li>with a cache file, a complete answer is also written to that file, and later requests are
 * served from it.</li>
 * </ul>
 * Only the loopback address is listened on, on a port the system picks.
 */
public class TransferHttpServer {
    /**
     * Prefix for DebugLog lines, which show only while DebugLog is enabled.
     */
    private static final String TAG = "TransferHttpServer - ";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * Registrations beyond 500 push out the oldest, whose URLs then answer 404.
     */
    private static final int MAX_TARGETS = 500;
    /**
     * 32 KiB copy buffer used by relay and serveFile.
     */
    private static final int BUFFER_SIZE = 32 * 1024;

    /**
     * Used only to build HttpRequestSSLUtil for https sources.
     */
    private final Context mContext;
    /**
     * Insertion-ordered, so removeEldestEntry drops the earliest registered token once a put makes
     * 501 entries; a reused token keeps its old place, as register does not put it again.
     */
    private final Map<String, Target> mTargets = new LinkedHashMap<String, Target>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Target> eldest) {
            return size() > MAX_TARGETS;
        }
    };
    /**
     * Maps a source/cache/type/name key to its token so repeating a registration gives the same
     * URL; entries may outlive their evicted token, which register checks.
     */
    private final Map<String, String> mTokenByKey = new HashMap<>();

    private ServerSocket mServerSocket = null;
    private ExecutorService mExecutor = null;
    private Thread mAcceptThread = null;
    /**
     * Volatile because relay reads these two on request threads without the instance lock.
     */
    private volatile String mServerUniqueId = "";
    private volatile boolean mKeepCertificate = false;

    /**
     * One registered source.
     */
    private static class Target {
        String source;
        /**
         * null when no cache is kept; register turns an empty path into null.
         */
        String cacheFile;
        boolean keepCache;
        /**
         * null when none was given, so the source's type or a guessed one is used.
         */
        String contentType;
        /**
         * null when none was given, and then no Content-Disposition header is sent.
         */
        String fileName;
    }

    public TransferHttpServer(Context context) {
        mContext = context;
    }

    /**
     * Starts listening, or keeps listening when it already does. serverUniqueId names the server
     * whose accepted certificate https sources are checked against (empty keeps the one given
     * before); keepCertificate makes a certificate the server shows accepted and kept, as when the
     * user chose to trust that server. Returns whether the relay listens.
     */
    public synchronized boolean startHttpServer(boolean keepCertificate, String serverUniqueId) {
        // A null or empty id keeps the earlier one, so a restart without an id keeps checking
        // against the last server.
        if (serverUniqueId != null && !serverUniqueId.isEmpty()) {
            mServerUniqueId = serverUniqueId;
        }
        // Set even when already listening, so a later call changes the certificate handling of
        // relays that start after it.
        mKeepCertificate = keepCertificate;
        if (isHttpServerListening()) {
            return true;
        }
        try {
            // Port 0 lets the system pick a free port; backlog 50; bound to the loopback address
            // only, so other devices cannot connect.
            mServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            DebugLog.log(TAG + "cannot listen: " + e);
            mServerSocket = null;
            return false;
        }
        // A cached pool grows one thread per concurrent request; daemon threads do not keep the
        // process alive.
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "TransferHttpServer-request");
                thread.setDaemon(true);
                return thread;
            }
        });
        // Local copies keep the accept loop on its own socket and executor after stopHttpServer
        // nulls the fields or a restart replaces them.
        final ServerSocket serverSocket = mServerSocket;
        final ExecutorService executor = mExecutor;
        mAcceptThread = new Thread("TransferHttpServer-accept") {
            @Override
            public void run() {
                // stopHttpServer ends the loop by closing the socket: accept throws, isClosed is
                // then true, so nothing is logged and the loop exits.
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                handleConnection(socket);
                            }
                        });
                    } catch (IOException e) {
                        if (!serverSocket.isClosed()) {
                            DebugLog.log(TAG + "accept failed: " + e);
                        }
                    } catch (RuntimeException e) {
                        // the executor was shut down while a connection came in
                        closeQuietly(serverSocket);
                    }
                }
            }
        };
        mAcceptThread.setDaemon(true);
        mAcceptThread.start();
        DebugLog.log(TAG + "listening on port " + mServerSocket.getLocalPort());
        return true;
    }

    /**
     * Stops listening and drops the registered sources; clearCache also deletes the cache files
     * of sources registered without keepCache.
     */
    public synchronized void stopHttpServer(boolean clearCache) {
        // Closing the socket stops the accept loop; shutdownNow then interrupts requests still
        // running.
        if (mServerSocket != null) {
            closeQuietly(mServerSocket);
            mServerSocket = null;
        }
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
        // The accept thread is not joined; it ends on its own once accept fails on the closed
        // socket.
        mAcceptThread = null;
        // Held while clearing so register and findTarget never see half-cleared maps.
        synchronized (mTargets) {
            if (clearCache) {
                for (Target target : mTargets.values()) {
                    // Files registered with keepCache survive, and every registration through the
                    // contentType overloads has it.
                    if (target.cacheFile != null && !target.keepCache) {
                        new File(target.cacheFile).delete();
                    }
                }
            }
            // Tokens are forgotten, so URLs handed out earlier are not answered even if a new
            // socket gets the same port.
            mTargets.clear();
            mTokenByKey.clear();
        }
    }

    public synchronized boolean isHttpServerListening() {
        // All three hold only between a successful startHttpServer and stopHttpServer.
        return mServerSocket != null && !mServerSocket.isClosed() && mServerSocket.isBound();
    }

    /**
     * The relay listens on the loopback address, which no network change moves; it has to be
     * started again only when it no longer listens.
     */
    public boolean isIPAddressChanged(Context context) {
        return !isHttpServerListening();
    }

    /**
     * A relay URL for url (an http(s) URL, a local path or a "file://" URI); null when the relay
     * does not listen.
     */
    public String getTransferUrl(String url) {
        return register(url, null, false, null, null);
    }

    /**
     * As getTransferUrl(url), and the answer is kept in cacheFile (a path) and served from there
     * once complete; keepCache keeps that file when the relay stops with clearCache.
     */
    public String getTransferUrl(String url, String cacheFile, boolean keepCache) {
        return register(url, cacheFile, keepCache, null, null);
    }

    /**
     * As getTransferUrl(url, cacheFile, true), answered with contentType (when not empty) as its
     * Content-Type.
     */
    public String getTransferUrl(String url, String cacheFile, String contentType) {
        return register(url, cacheFile, true, contentType, null);
    }

    /**
     * As getTransferUrl(url, cacheFile, contentType), answered as an attachment named fileName.
     */
    public String getTransferUrl(String url, String cacheFile, String contentType, String fileName) {
        return register(url, cacheFile, true, contentType, fileName);
    }

    //======================================================================================
    // Registration
    //======================================================================================

    private String register(String source, String cacheFile, boolean keepCache, String contentType, String fileName) {
        // Checked first, so nothing is registered while the relay is stopped.
        if (source == null || source.isEmpty() || !isHttpServerListening()) {
            return null;
        }
        // An empty cache path counts as none, so both forms share one key and no cache is written.
        if (cacheFile != null && cacheFile.isEmpty()) {
            cacheFile = null;
        }
        // Joins all four values with newlines, a null one as the text "null": "/sdcard/a.mp3" with
        // nothing else gives "/sdcard/a.mp3\nnull\nnull\nnull". keepCache is not in the key, so a
        // repeat keeps the first call's value.
        String key = source + "\n" + cacheFile + "\n" + contentType + "\n" + fileName;
        String token;
        synchronized (mTargets) {
            token = mTokenByKey.get(key);
            // A token whose Target was evicted is replaced by a fresh one, and the key is pointed
            // at it.
            if (token == null || !mTargets.containsKey(token)) {
                // A random UUID without dashes: 32 hex digits.
                token = UUID.randomUUID().toString().replace("-", "");
                Target target = new Target();
                target.source = source;
                target.cacheFile = cacheFile;
                target.keepCache = keepCache;
                target.contentType = emptyToNull(contentType);
                target.fileName = emptyToNull(fileName);
                mTargets.put(token, target);
                mTokenByKey.put(key, token);
            }
        }
        // The port is read under the instance lock, as stopHttpServer may null the socket after
        // the listening check; null is then returned though a token was stored.
        int port;
        synchronized (this) {
            if (mServerSocket == null) {
                return null;
            }
            port = mServerSocket.getLocalPort();
        }
        // An IPv6 loopback must be bracketed in a URL, as ::1 becomes [::1].
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        if (host.contains(":")) {
            host = "[" + host + "]";
        }
        return "http://" + host + ":" + port + "/" + token + "/" + encodeName(lastSegment(source));
    }

    //======================================================================================
    // Requests
    //======================================================================================

    private void handleConnection(Socket socket) {
        try {
            // A client silent for 30 s makes a read throw a timeout, which is logged below as an
            // IOException.
            socket.setSoTimeout(READ_TIMEOUT_MS);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            // Only the request line and headers are read; a body is not, since only GET and HEAD
            // are answered.
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            String line;
            // Reads up to the blank line; names are lower-cased so the "range" lookup ignores
            // case, a repeated header keeps its last value, and lines without a colon are skipped.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            // "GET /abc/song.mp3 HTTP/1.1" splits into method, path and version; the version is
            // not checked.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                sendError(out, 400, "Bad Request");
                return;
            }
            String method = parts[0].toUpperCase(Locale.US);
            boolean head = method.equals("HEAD");
            if (!head && !method.equals("GET")) {
                sendError(out, 405, "Method Not Allowed");
                return;
            }
            // The token alone picks the target; the name after it and any query are ignored.
            Target target = findTarget(parts[1]);
            if (target == null) {
                sendError(out, 404, "Not Found");
                return;
            }
            String range = headers.get("range");
            File cached = target.cacheFile != null ? new File(target.cacheFile) : null;
            // An existing non-empty cache file wins over the source; relay writes it under a
            // temporary name and renames it only once the copy finished.
            if (cached != null && cached.isFile() && cached.length() > 0) {
                serveFile(out, cached, target, range, head);
            } else if (isHttpSource(target.source)) {
                relay(out, target, range, head);
            } else {
                String path = target.source.startsWith("file://") ? target.source.substring("file://".length()) : target.source;
                File file = new File(path);
                // Missing files and directories give 404.
                if (!file.isFile()) {
                    sendError(out, 404, "Not Found");
                    return;
                }
                serveFile(out, file, target, range, head);
            }
        } catch (SocketException e) {
            // the player closed the connection, e.g. to seek
        } catch (IOException e) {
            // Timeouts and other I/O failures are logged; a SocketException above ends the request
            // silently.
            DebugLog.log(TAG + "request failed: " + e);
        } finally {
            // Each connection is closed after one answer, as the Connection: close header of every
            // response says.
            closeQuietly(socket);
        }
    }

    /**
     * Example: "/abc123/song.mp3?x=1" loses the query and the leading slash, then "abc123" before
     * the next slash is the token; "/abc123" alone works too.
     */
    private Target findTarget(String requestPath) {
        String path = requestPath;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        int slash = path.indexOf('/');
        String token = slash >= 0 ? path.substring(0, slash) : path;
        synchronized (mTargets) {
            return mTargets.get(token);
        }
    }

    /**
     * Fetches the source and passes the answer on. A complete 200 answer is written to the cache
     * file too (under a temporary name until it is complete).
     */
    private void relay(OutputStream out, Target target, String range, boolean head) throws IOException {
        // handleConnection calls this only for http(s) sources, so the cast to HttpURLConnection
        // holds.
        HttpURLConnection connection = (HttpURLConnection) new URL(target.source).openConnection();
        try {
            if (connection instanceof HttpsURLConnection) {
                try {
                    // Uses the server id and keep flag current at request time, so a later
                    // startHttpServer changes how new relays treat certificates.
                    new HttpRequestSSLUtil(mContext, mServerUniqueId, mKeepCertificate).setConnectionInfo((HttpsURLConnection) connection);
                } catch (GeneralSecurityException e) {
                    DebugLog.log(TAG + "ssl setup failed: " + e);
                    sendError(out, 502, "Bad Gateway");
                    return;
                }
            }
            // 15 s to connect, 30 s between reads.
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // HttpURLConnection does not follow a redirect between http and https, so such a 3xx
            // answer is relayed as it is.
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            connection.setRequestMethod(head ? "HEAD" : "GET");
            // The client's Range goes on unchanged, so the source's 206 and Content-Range come
            // back as they are.
            if (range != null) {
                connection.setRequestProperty("Range", range);
            }
            int status;
            try {
                // getResponseCode sends the request; a connect, TLS or certificate failure lands
                // here and the client gets a bodiless 502.
                status = connection.getResponseCode();
            } catch (IOException e) {
                DebugLog.log(TAG + "source unreachable: " + e);
                sendError(out, 502, "Bad Gateway");
                return;
            }
            StringBuilder header = new StringBuilder();
            // The source's status is kept, with a reason text from reason(): 206 gives "Partial
            // Content", 503 gives "Server Error".
            header.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
            // A type given at registration overrides the source's.
            String contentType = target.contentType != null ? target.contentType : connection.getContentType();
            appendHeader(header, "Content-Type", contentType);
            // Headers the source lacks are left out by appendHeader; without Content-Length the
            // client reads until the connection closes.
            appendHeader(header, "Content-Length", connection.getHeaderField("Content-Length"));
            appendHeader(header, "Content-Range", connection.getHeaderField("Content-Range"));
            appendHeader(header, "Accept-Ranges", connection.getHeaderField("Accept-Ranges"));
            appendDisposition(header, target);
            header.append("Connection: close\r\n\r\n");
            // Header text is sent as ISO-8859-1, the byte encoding of HTTP headers.
            out.write(header.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (head) {
                // A HEAD ends after the header; the source was asked with HEAD too, so there is no
                // body to copy.
                out.flush();
                return;
            }
            // From 400 on the error body is relayed, since getInputStream throws for those
            // statuses.
            InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream can be null when there is no body; the header alone is then the
            // answer.
            if (body == null) {
                out.flush();
                return;
            }
            // Only a full 200 answer to a request without Range is cached; a 206 or an error body
            // is not the whole file.
            boolean writeCache = target.cacheFile != null && status == 200 && range == null;
            // Each request writes its own uniquely named ".part" file beside the cache file, so
            // two requests for one source never write into the same file.
            File temp = writeCache ? new File(target.cacheFile + "." + UUID.randomUUID().toString().replace("-", "") + ".part") : null;
            OutputStream cacheOut = null;
            if (writeCache) {
                // Missing parent folders are created.
                File parent = temp.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                // When the file cannot be opened the answer is still relayed, just not cached.
                try {
                    cacheOut = new FileOutputStream(temp);
                } catch (IOException e) {
                    cacheOut = null;
                }
            }
            boolean complete = false;
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                // Each chunk goes to the client first, then to the cache; a client that
                // disconnects ends the copy with an exception and complete stays false.
                while ((read = body.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    if (cacheOut != null) {
                        cacheOut.write(buffer, 0, read);
                    }
                }
                out.flush();
                // Set only after the whole body was read and sent.
                complete = true;
            } finally {
                closeQuietly(body);
                if (cacheOut != null) {
                    closeQuietly(cacheOut);
                    // Only a finished copy becomes the cache file; an interrupted one is deleted
                    // so it is not served later.
                    if (complete) {
                        temp.renameTo(new File(target.cacheFile));
                    } else {
                        temp.delete();
                    }
                }
            }
        } finally {
            // Runs on the early 502 returns as well.
            connection.disconnect();
        }
    }

    private void serveFile(OutputStream out, File file, Target target, String range, boolean head) throws IOException {
        // Starts from the whole file: for 1000 bytes the range is 0..999.
        long length = file.length();
        long start = 0;
        long end = length - 1;
        boolean partial = false;
        // Only one byte range is honoured; a list with commas or another unit gets the whole file
        // with 200.
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring("bytes=".length()).trim();
            int dash = spec.indexOf('-');
            try {
                // Suffix form: "bytes=-300" on 1000 bytes gives 700..999; a suffix larger than the
                // file starts at 0.
                if (dash == 0) {
                    long suffix = Long.parseLong(spec.substring(1));
                    start = Math.max(0, length - suffix);
                } else if (dash > 0) {
                    // "bytes=200-" gives 200..999; "bytes=200-5000" has its end clamped to 999.
                    start = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) {
                        end = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
                    }
                }
                partial = true;
            } catch (NumberFormatException e) {
                // An unparseable range such as "bytes=abc-" falls back to the whole file with 200,
                // not 416.
                partial = false;
                start = 0;
                end = length - 1;
            }
            // "bytes=1000-" on 1000 bytes, or "bytes=500-100", gives 416 with the file length in
            // Content-Range.
            if (partial && (start >= length || start > end)) {
                StringBuilder header = new StringBuilder("HTTP/1.1 416 Range Not Satisfiable\r\n");
                header.append("Content-Range: bytes */").append(length).append("\r\n");
                header.append("Content-Length: 0\r\nConnection: close\r\n\r\n");
                out.write(header.toString().getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return;
            }
        }
        // 200..999 is 800 bytes; an empty file has end -1, so count is 0 and only headers are
        // sent.
        long count = Math.max(0, end - start + 1);
        StringBuilder header = new StringBuilder();
        header.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        // The registered type, or one guessed from the name; a file name without a known extension
        // gets application/octet-stream.
        appendHeader(header, "Content-Type", target.contentType != null ? target.contentType : guessContentType(file.getName()));
        header.append("Content-Length: ").append(count).append("\r\n");
        if (partial) {
            header.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
        }
        // Tells players they can seek with Range, which the parsing above handles.
        header.append("Accept-Ranges: bytes\r\n");
        appendDisposition(header, target);
        header.append("Connection: close\r\n\r\n");
        out.write(header.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!head && count > 0) {
            // The file is opened only when there is a body to send.
            RandomAccessFile input = new RandomAccessFile(file, "r");
            try {
                input.seek(start);
                byte[] buffer = new byte[BUFFER_SIZE];
                long left = count;
                while (left > 0) {
                    // Reads no more than what is left, so nothing past end is sent; the min is at
                    // most 32 KiB, so the int cast holds.
                    int read = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                    // A file that shrank since its length was read stops the body early.
                    if (read == -1) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    left -= read;
                }
            } finally {
                closeQuietly(input);
            }
        }
        out.flush();
    }

    //======================================================================================
    // Helpers
    //======================================================================================

    private static void sendError(OutputStream out, int status, String reason) throws IOException {
        // Errors carry no body, hence Content-Length 0.
        String response = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
        out.write(response.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static void appendHeader(StringBuilder header, String name, String value) {
        // A null or empty value drops the whole header line.
        if (value != null && !value.isEmpty()) {
            header.append(name).append(": ").append(value).append("\r\n");
        }
    }

    private static void appendDisposition(StringBuilder header, Target target) {
        if (target.fileName != null) {
            // Quotes are removed so the name cannot end the quoted string early.
            header.append("Content-Disposition: attachment; filename=\"")
                    .append(target.fileName.replace("\"", "")).append("\"\r\n");
        }
    }

    /**
     * One header line in ISO-8859-1 without its line end; null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reads byte by byte so nothing past the line end is taken from in.
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            // A CR is dropped wherever it appears, so CRLF and bare LF line ends both work.
            if (c != '\r') {
                line.write(c);
            }
            // A line over 8192 bytes aborts the request with an IOException.
            if (line.size() > 8192) {
                throw new IOException("header line too long");
            }
        }
        // Only the end of the stream with nothing read means no line; a last line without a line
        // end is still returned.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static boolean isHttpSource(String source) {
        String lower = source.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * The last path segment of the source (without query), for players that look at the name.
     */
    private static String lastSegment(String source) {
        String path = source;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        int slash = path.lastIndexOf('/');
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        return name.isEmpty() ? "stream" : name;
    }

    private static String encodeName(String name) {
        try {
            // URLEncoder encodes for forms and turns spaces into "+"; swapping that for "%20" fits
            // a path, so "a b.mp3" becomes "a%20b.mp3", while a real "+" is already "%2B".
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            return "stream";
        }
    }

    /**
     * Goes by the extension alone; ".mp4" maps to audio/mp4 like ".m4a", and unknown names to
     * application/octet-stream.
     */
    private static String guessContentType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".m4a") || lower.endsWith(".mp4")) {
            return "audio/mp4";
        } else if (lower.endsWith(".aac")) {
            return "audio/aac";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".flac")) {
            return "audio/flac";
        } else if (lower.endsWith(".ogg") || lower.endsWith(".oga")) {
            return "audio/ogg";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }

    /**
     * Only the reason text of the status line; statuses not listed get "Server Error" from 500 up
     * and "Status" below.
     */
    private static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 206:
                return "Partial Content";
            case 301:
                return "Moved Permanently";
            case 302:
                return "Found";
            case 304:
                return "Not Modified";
            case 400:
                return "Bad Request";
            case 401:
                return "Unauthorized";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            case 416:
                return "Range Not Satisfiable";
            default:
                return status >= 500 ? "Server Error" : "Status";
        }
    }

    private static String emptyToNull(String value) {
        return (value == null || value.isEmpty()) ? null : value;
    }

    /**
     * A failed close is ignored, as the stream or socket is done with either way.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
