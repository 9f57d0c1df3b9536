/*
 * Turns each public call into one form post or file GET, and turns the reply into a result object.
 * Public methods go through page, search, list or command into call, which needs a session and
 * accepts only a "status" 1 reply. call then goes into exchange, which builds the body, posts it
 * through open and writes the outcome code onto cmd; file and cover reads go through get instead.
 * The static helpers at the end turn replies into QCL_AudioListInfo, device lists or string maps.
 * The single shared instance keeps two values: the forwarded address, put on every connection, and
 * the system session, read by each later sign-in. Both must be set before the requests that need
 * them.
 */
package com.zendavel.qdk.qtshttpapi.musicstation;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.common.library.datastruct.QCL_DomainIPList;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.datastruct.multizone.QCL_BaseMultizoneInfo;
import com.qnapcomm.common.library.datastruct.multizone.QCL_BluetoothDeviceInfo;
import com.qnapcomm.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.qnapcomm.common.library.datastruct.multizone.QCL_DmcPlayersList;
import com.qnapcomm.common.library.datastruct.multizone.QCL_MusicRemotePlaybackStatus;
import com.qnapcomm.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.qnapcomm.common.library.sdcard.QCL_File;
import com.qnapcomm.common.library.util.QCL_PercentageListener;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.AdvancedTextSearchType;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.PlayMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLException;

/**
 * Client of the NAS's music service. Every request goes over HTTP(S) to the host, port and scheme
 * of the session (or, to sign in, of the address being tried) and carries the session's ID as
 * "sid"; the outcome is put on the command result controller: 81 when the service answered, else
 * the reason (see the ERROR_ constants).
 *
 * Requests are form posts to /musicstation/api/as_&lt;area&gt;_api.php with "act" naming the
 * request: login (sign-in, session check, login info, domain), list, search, playlist, file
 * (favourites, rating, tags, trash, private collection, lyrics), remote (the NAS's own audio
 * outputs), dmc (renderers), bluetooth and mmc (source folders). The answer is a JSON object with
 * "status" 1, or "status" 0 with "error" (a word) and "msg". A list answers "items" (entries),
 * "total", "page", "pageSize" and for a keyword search "songsTotal", "albumsTotal" and
 * "artistsTotal". Songs, covers and radio streams are plain GETs: as_get_file_api.php (with HTTP
 * Range) and as_get_cover_api.php.
 *
 * Paging: lists take a 1-based page and a page size, a size of 0 meaning all. The app passes
 * (page size, page) to the library, album, artist, genre, folder, detail and search lists but
 * (page, page size) to the playlist and share-link lists, so the parameters are in that order here.
 * Lists of songs go as the songs' link IDs, comma-separated.
 */
public class ResultController {
    /**
     * exchange puts this on cmd for any reply with "status" 1, and get puts it there for a 200 or
     * 206. getFileFromServer also sets it when it keeps an existing file; every other path sets
     * one of the codes below.
     */
    private static final int RESULT_OK = 81;
    /** The service refused or answered something unreadable. */
    private static final int ERROR_FAILED = 2;
    /**
     * Given by serviceErrorCode when the reply's "error" word is "disabled".
     */
    private static final int ERROR_STATION_DISABLED = 38;
    /**
     * Given by transportErrorCode for a SocketTimeoutException, raised when connecting or when a
     * read waits longer than the timeout.
     */
    private static final int ERROR_TIMEOUT = 84;
    /** The session or the account was not accepted. */
    private static final int ERROR_AUTH = 89;
    /** The service does not exist on the NAS (not installed). */
    private static final int ERROR_NOT_FOUND = 97;
    /**
     * Given for the error word "too_many", as newPlaylist may get when the "count" it sends is too
     * high.
     */
    private static final int ERROR_TOO_MANY_SONGS = 100;
    /**
     * Given for an SSLException, e.g. a failed TLS handshake on an https address.
     */
    private static final int ERROR_SSL = 102;
    /**
     * Given for any other IOException while connecting, sending or reading, such as a refused
     * connection or an unknown host.
     */
    private static final int ERROR_CONNECT = 103;
    /** The NAS sends http to https. */
    private static final int ERROR_FORCE_SSL = 112;
    /** Signed in, but the library has no source folder yet. */
    private static final int ERROR_NO_SOURCE = 113;

    private static final String API_PATH = "/musicstation/api/";
    private static final String LOGIN_API = "as_login_api.php";
    private static final String LIST_API = "as_list_api.php";
    private static final String SEARCH_API = "as_search_api.php";
    private static final String PLAYLIST_API = "as_playlist_api.php";
    private static final String FILE_API = "as_file_api.php";
    private static final String REMOTE_API = "as_remote_api.php";
    private static final String DMC_API = "as_dmc_api.php";
    private static final String BLUETOOTH_API = "as_bluetooth_api.php";
    private static final String MMC_API = "as_mmc_api.php";
    private static final String GET_FILE_API = "as_get_file_api.php";

    /**
     * In milliseconds. open sets it as both the connect and the read timeout, so 30000 allows 30 s
     * to connect and 30 s for each wait on data.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Created on the first getInstance; every caller shares it, and with it the two fields below.
     */
    private static ResultController sInstance = null;

    private Context mContext = null;
    /**
     * Empty means open sends no x-Forwarded-For header.
     */
    private String mXForwardIp = "";
    /**
     * When non-empty, Authentication signs in with "ssid" instead of the account's user and
     * password. It stays set for later sign-ins until it is replaced.
     */
    private String mSystemSid = "";

    /**
     * synchronized so that two threads calling first at the same moment cannot each build an
     * instance.
     */
    public static synchronized ResultController getInstance() {
        if (sInstance == null) {
            sInstance = new ResultController();
        }
        return sInstance;
    }

    /**
     * Keeps the application context rather than the one passed, so the long-lived singleton holds
     * no Activity. A null context leaves the earlier one in place.
     */
    public void init(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
        }
    }

    /**
     * This device's address, sent in the x-Forwarded-For header of every request.
     */
    public void setXForwardIp(String xForwardIp) {
        // null becomes "" because open calls isEmpty on this value.
        mXForwardIp = (xForwardIp != null) ? xForwardIp : "";
    }

    /**
     * The system session the next sign-in is made with.
     */
    public void setSystemSid(String systemSid) {
        mSystemSid = (systemSid != null) ? systemSid : "";
    }

    // ---- sign-in and session ----

    public QTSHttpMusicAPIResult Authentication(String host, String port, QCL_Server server, QBW_CommandResultController cmd) {
        // Uses the default 30 s TIMEOUT.
        return Authentication(host, port, server, TIMEOUT, cmd);
    }

    /**
     * Signs in with the system session set before, or without one with the server's account.
     * The result data is the login info when the service sent one (also with error 113), else the
     * service's message; null when no answer came.
     */
    public QTSHttpMusicAPIResult Authentication(String host, String port, QCL_Server server, int timeout, QBW_CommandResultController cmd) {
        JSONObject reply;
        // Goes through exchange, not call: there is no session yet, and a reply with "status" 0
        // must still come back because a refusal with code 113 carries the login info.
        if (!TextUtils.isEmpty(mSystemSid)) {
            // The empty sid still goes out as "sid=", because appendParam skips only null values.
            reply = exchange(baseUrl(host, port, server), "", timeout, cmd, LOGIN_API, "act", "login", "ssid", mSystemSid);
        } else {
            // The password is sent as Base64 of its UTF-8 bytes and then URL-encoded; e.g. "abc"
            // goes as "YWJj".
            reply = exchange(baseUrl(host, port, server), "", timeout, cmd, LOGIN_API, "act", "login",
                    "user", server.getUsername(), "pwd", encodePassword(server.getPassword()));
        }
        // No readable reply came: a network, HTTP or JSON failure, or a cancel. cmd already holds
        // the reason.
        if (reply == null) {
            return null;
        }
        // Checked before the status, so a refused sign-in that still sends "info" returns it.
        // Callers must read the code on cmd to tell success from error 113.
        if (reply.has("info")) {
            return new QTSHttpMusicAPIResult(new AuthLoginResultInfo(reply.optJSONObject("info")));
        }
        // Without info, the service's "msg" becomes the result data, or "" when it sent none.
        return new QTSHttpMusicAPIResult(reply.optString("msg"));
    }

    public boolean verifySIDValid(QCL_Session session, QBW_CommandResultController cmd) {
        // True only for a "status" 1 reply. A missing session gives false and code 89, and no
        // request is made.
        return call(session, cmd, LOGIN_API, "act", "verify") != null;
    }

    public QTSHttpMusicAPIResult getLoginInfo(QCL_Session session, QBW_CommandResultController cmd) {
        // The info object may be absent. AuthLoginResultInfo then wraps an empty object and every
        // getter gives "".
        JSONObject reply = call(session, cmd, LOGIN_API, "act", "info");
        return (reply != null) ? new QTSHttpMusicAPIResult(new AuthLoginResultInfo(reply.optJSONObject("info"))) : null;
    }

    /**
     * Whether the server's account is an administrator of the NAS at this address.
     */
    public boolean isSystemAdmin(String host, String port, QCL_Server server, QBW_CommandResultController cmd) {
        // Posted like a sign-in with the account, never with the system session. It goes through
        // exchange, so the status has to be checked here.
        JSONObject reply = exchange(baseUrl(host, port, server), "", TIMEOUT, cmd, LOGIN_API, "act", "is_admin",
                "user", server.getUsername(), "pwd", encodePassword(server.getPassword()));
        // Both checks are needed because exchange also returns failure replies: e.g.
        // {"status":0,"isAdmin":"1"} still gives false.
        return reply != null && reply.optInt("status") == 1 && "1".equals(reply.optString("isAdmin"));
    }

    /**
     * The NAS's addresses and ports as a QCL_DomainIPList.
     */
    public QTSHttpMusicAPIResult getHostnameAndExternalIpAddress(QCL_Session session, QBW_CommandResultController cmd) {
        JSONObject reply = call(session, cmd, LOGIN_API, "act", "domain");
        if (reply == null) {
            return null;
        }
        // Missing fields leave "" and an empty LAN map or DDNS list, never null.
        QCL_DomainIPList list = new QCL_DomainIPList();
        HashMap<String, String> lanIPs = new HashMap<String, String>();
        JSONObject lan = reply.optJSONObject("lanIPs");
        if (lan != null) {
            // Values are copied as text through toMap, so a nested value arrives as its JSON text.
            lanIPs.putAll(toMap(lan));
        }
        list.setLanIPsHashMap(lanIPs);
        list.setMyCloudNas(reply.optString("myCloudNas"));
        list.setDdnsList(toStrings(reply.optJSONArray("ddns")));
        list.setExtIP(reply.optString("extIP"));
        list.setInnerPort(reply.optString("innerPort"));
        list.setInnerPortSsl(reply.optString("innerPortSsl"));
        list.setExternalPort(reply.optString("externalPort"));
        list.setExternalPortSsl(reply.optString("externalPortSsl"));
        return new QTSHttpMusicAPIResult(list);
    }

    // ---- library lists: (page size, page) ----

    public QTSHttpMusicAPIResult getSongList(QCL_Session session, QBW_CommandResultController cmd, int pageSize, int page, String sort, String dir) {
        // Reorders into page's (page, page size) order; the public order here is (page size,
        // page). E.g. getSongList(s, c, 50, 2, ...) asks for the second page of 50, items 51 to
        // 100.
        return page(session, cmd, "songs", null, page, pageSize, sort, dir);
    }

    public QTSHttpMusicAPIResult getAlbumList(QCL_Session session, QBW_CommandResultController cmd, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "albums", null, page, pageSize, sort, dir);
    }

    public QTSHttpMusicAPIResult getArtistList(QCL_Session session, QBW_CommandResultController cmd, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "artists", null, page, pageSize, sort, dir);
    }

    public QTSHttpMusicAPIResult getGenreList(QCL_Session session, QBW_CommandResultController cmd, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "genres", null, page, pageSize, sort, dir);
    }

    /**
     * The source folders at the top of the folder tree.
     */
    public QTSHttpMusicAPIResult getFolderList(QCL_Session session, QBW_CommandResultController cmd, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "folders", null, page, pageSize, sort, dir);
    }

    public QTSHttpMusicAPIResult getRecentNewList(QCL_Session session, QBW_CommandResultController cmd, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "recent", null, page, pageSize, sort, dir);
    }

    public QTSHttpMusicAPIResult getFrequentelyPlay(QCL_Session session, QBW_CommandResultController cmd, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "frequent", null, page, pageSize, sort, dir);
    }

    public QTSHttpMusicAPIResult getMyFavorite(QCL_Session session, QBW_CommandResultController cmd, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "favorites", null, page, pageSize, sort, dir);
    }

    /**
     * All favourite songs in one list.
     */
    public QTSHttpMusicAPIResult getMyFavorite(QCL_Session session, QBW_CommandResultController cmd, String sort, String dir) {
        // Page 1 with size 0 asks for every favourite in one reply.
        return page(session, cmd, "favorites", null, 1, 0, sort, dir);
    }

    /**
     * The songs of the user's sync folder.
     */
    public QTSHttpMusicAPIResult getQsync(QCL_Session session, QBW_CommandResultController cmd, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "qsync", null, page, pageSize, sort, dir);
    }

    public QTSHttpMusicAPIResult getQsyncFolderList(QCL_Session session, QBW_CommandResultController cmd, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "qsync_folders", null, page, pageSize, sort, dir);
    }

    public QTSHttpMusicAPIResult getPrivateCollection(QCL_Session session, QBW_CommandResultController cmd, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "private", null, page, pageSize, sort, dir);
    }

    public QTSHttpMusicAPIResult getPrivateCollectionFolderList(QCL_Session session, QBW_CommandResultController cmd, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "private_folders", null, page, pageSize, sort, dir);
    }

    public QTSHttpMusicAPIResult getTrashCan(QCL_Session session, QBW_CommandResultController cmd, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "trash", null, page, pageSize, sort, dir);
    }

    /**
     * The top of the radio directory: its categories.
     */
    public QTSHttpMusicAPIResult getTuneInList(QCL_Session session, QBW_CommandResultController cmd, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "radio", null, page, pageSize, sort, dir);
    }

    public QTSHttpMusicAPIResult getMyFavoriteRadioList(QCL_Session session, QBW_CommandResultController cmd, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "radio_favorites", null, page, pageSize, sort, dir);
    }

    /**
     * The songs added last, newest first.
     */
    public QTSHttpMusicAPIResult getSpotlightLastImportList(QCL_Session session, QBW_CommandResultController cmd) {
        // Empty sort and dir are still sent as empty values, since only null is left out, so the
        // order comes from the service.
        return page(session, cmd, "last_import", null, 1, 0, "", "");
    }

    /**
     * The songs played most, most played first.
     */
    public QTSHttpMusicAPIResult getSpotlightMostPlayedList(QCL_Session session, QBW_CommandResultController cmd) {
        return page(session, cmd, "most_played", null, 1, 0, "", "");
    }

    /**
     * The songs of one of the user's playlists, picked at random.
     */
    public QTSHttpMusicAPIResult getRandomPlayListSongs(QCL_Session session, QBW_CommandResultController cmd) {
        // No paging parameters are sent; the reply is read as an ordinary list.
        return list(session, cmd, TIMEOUT, LIST_API, "act", "random_playlist_songs");
    }

    public QTSHttpMusicAPIResult getRandomAlbums(QCL_Session session, QBW_CommandResultController cmd, int count) {
        return getRandomAlbums(session, cmd, count, TIMEOUT);
    }

    public QTSHttpMusicAPIResult getRandomAlbums(QCL_Session session, QBW_CommandResultController cmd, int count, int timeout) {
        // count goes as text, e.g. 10 becomes "count=10". The other random lists below follow the
        // same pattern with their own "act".
        return list(session, cmd, timeout, LIST_API, "act", "random_albums", "count", count);
    }

    public QTSHttpMusicAPIResult getRandomArtists(QCL_Session session, QBW_CommandResultController cmd, int count) {
        return getRandomArtists(session, cmd, count, TIMEOUT);
    }

    public QTSHttpMusicAPIResult getRandomArtists(QCL_Session session, QBW_CommandResultController cmd, int count, int timeout) {
        return list(session, cmd, timeout, LIST_API, "act", "random_artists", "count", count);
    }

    public QTSHttpMusicAPIResult getRandomGenre(QCL_Session session, QBW_CommandResultController cmd, int count) {
        return getRandomGenre(session, cmd, count, TIMEOUT);
    }

    public QTSHttpMusicAPIResult getRandomGenre(QCL_Session session, QBW_CommandResultController cmd, int count, int timeout) {
        return list(session, cmd, timeout, LIST_API, "act", "random_genres", "count", count);
    }

    public QTSHttpMusicAPIResult getRandomSongList(QCL_Session session, QBW_CommandResultController cmd, int count) {
        return getRandomSongList(session, cmd, count, TIMEOUT);
    }

    public QTSHttpMusicAPIResult getRandomSongList(QCL_Session session, QBW_CommandResultController cmd, int count, int timeout) {
        return list(session, cmd, timeout, LIST_API, "act", "random_songs", "count", count);
    }

    // ---- playlists and share links: (page, page size) ----

    /**
     * Playlists and smart playlists the user can see.
     */
    public QTSHttpMusicAPIResult getAllPlaylist(QCL_Session session, QBW_CommandResultController cmd, int page, int pageSize, String sort, String dir) {
        // Here the public order is already (page, page size), matching page's own, so nothing is
        // reordered.
        return page(session, cmd, "all_playlists", null, page, pageSize, sort, dir);
    }

    /**
     * The user's own playlists that are not shared.
     */
    public QTSHttpMusicAPIResult getUserPlaylist(QCL_Session session, QBW_CommandResultController cmd, int page, int pageSize, String sort, String dir) {
        return page(session, cmd, "user_playlists", null, page, pageSize, sort, dir);
    }

    /**
     * The playlists shared with the NAS's users.
     */
    public QTSHttpMusicAPIResult getPublicPlaylist(QCL_Session session, QBW_CommandResultController cmd, int page, int pageSize, String sort, String dir) {
        return page(session, cmd, "public_playlists", null, page, pageSize, sort, dir);
    }

    /**
     * The (not smart) playlists the user can see.
     */
    public QTSHttpMusicAPIResult getPlaylist(QCL_Session session, QBW_CommandResultController cmd, int page, int pageSize, String sort, String dir) {
        return getPlaylist(session, cmd, page, pageSize, sort, dir, false);
    }

    public QTSHttpMusicAPIResult getPlaylist(QCL_Session session, QBW_CommandResultController cmd, int page, int pageSize, String sort, String dir, boolean smartPlaylist) {
        // The flag only picks between two "act" values; both replies are read the same way.
        return page(session, cmd, smartPlaylist ? "smart_playlists" : "playlists", null, page, pageSize, sort, dir);
    }

    public QTSHttpMusicAPIResult getShareLinkList(QCL_Session session, QBW_CommandResultController cmd, int page, int pageSize, String sort, String dir) {
        return page(session, cmd, "share_links", null, page, pageSize, sort, dir);
    }

    // ---- what one item holds: (link ID, page size, page) ----

    public QTSHttpMusicAPIResult getArtistDetailAlbumList(QCL_Session session, QBW_CommandResultController cmd, String linkId, int pageSize, int page, String sort, String dir) {
        // The link ID goes as "id". The library lists pass null instead, which leaves "id" out of
        // the body entirely.
        return page(session, cmd, "artist_albums", linkId, page, pageSize, sort, dir);
    }

    public QTSHttpMusicAPIResult getArtistDetailInfoList(QCL_Session session, QBW_CommandResultController cmd, String linkId, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "artist_songs", linkId, page, pageSize, sort, dir);
    }

    public QTSHttpMusicAPIResult getAlbumDetailInfoList(QCL_Session session, QBW_CommandResultController cmd, String linkId, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "album_songs", linkId, page, pageSize, sort, dir);
    }

    public QTSHttpMusicAPIResult getGenreDetailInfoList(QCL_Session session, QBW_CommandResultController cmd, String linkId, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "genre_songs", linkId, page, pageSize, sort, dir);
    }

    /**
     * A folder's subfolders and songs.
     */
    public QTSHttpMusicAPIResult getFolderDetailInfoList(QCL_Session session, QBW_CommandResultController cmd, String linkId, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "folder", linkId, page, pageSize, sort, dir);
    }

    /**
     * A radio category's stations.
     */
    public QTSHttpMusicAPIResult getTuneInDetailInfoList(QCL_Session session, QBW_CommandResultController cmd, String linkId, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "radio_category", linkId, page, pageSize, sort, dir);
    }

    public QTSHttpMusicAPIResult getPlaylistDetail(QCL_Session session, QBW_CommandResultController cmd, String linkId, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "playlist_songs", linkId, page, pageSize, sort, dir);
    }

    public QTSHttpMusicAPIResult getUserPlaylistDetail(QCL_Session session, QBW_CommandResultController cmd, String linkId, int pageSize, int page, String sort, String dir) {
        // The user and public playlist details send the same request as getPlaylistDetail; which
        // playlist is meant comes only from linkId.
        return page(session, cmd, "playlist_songs", linkId, page, pageSize, sort, dir);
    }

    public QTSHttpMusicAPIResult getPublicPlaylistDetail(QCL_Session session, QBW_CommandResultController cmd, String linkId, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "playlist_songs", linkId, page, pageSize, sort, dir);
    }

    public QTSHttpMusicAPIResult getShareLinkListDetail(QCL_Session session, QBW_CommandResultController cmd, String linkId, int pageSize, int page, String sort, String dir) {
        return page(session, cmd, "share_link_songs", linkId, page, pageSize, sort, dir);
    }

    /**
     * The current info of the songs with these IDs, in that order.
     */
    public QTSHttpMusicAPIResult getSongsInfo(QCL_Session session, ArrayList<String> songIds, QBW_CommandResultController cmd) {
        // appendParam joins the IDs with commas, e.g. ["12","40"] becomes "12,40" and is sent as
        // "12%2C40"; null or empty IDs are skipped.
        return list(session, cmd, TIMEOUT, LIST_API, "act", "songs_info", "songs", songIds);
    }

    // ---- search ----

    /**
     * Songs whose text contains the search; collection names the field: "all", "name" (title),
     * "artist" or "album".
     */
    public QTSHttpMusicAPIResult getSearchSongList(QCL_Session session, QBW_CommandResultController cmd, int pageSize, int page, String search, String collection) {
        // search reorders page and size into the body order; collection is sent as "field".
        return search(session, cmd, "songs", pageSize, page, search, collection);
    }

    public QTSHttpMusicAPIResult getSearchQsyncSongList(QCL_Session session, QBW_CommandResultController cmd, int pageSize, int page, String search, String collection) {
        return search(session, cmd, "qsync", pageSize, page, search, collection);
    }

    public QTSHttpMusicAPIResult getSearchPrivateCollectionSongList(QCL_Session session, QBW_CommandResultController cmd, int pageSize, int page, String search, String collection) {
        return search(session, cmd, "private", pageSize, page, search, collection);
    }

    public QTSHttpMusicAPIResult getSearchTuneinRadio(QCL_Session session, QBW_CommandResultController cmd, String search, String sort, String dir) {
        // No paging is sent, so the whole match list comes back in one reply.
        return list(session, cmd, TIMEOUT, SEARCH_API, "act", "radio", "q", search, "sort", sort, "dir", dir);
    }

    /**
     * Songs matching the rules of the config, as a smart playlist would pick them.
     */
    public QTSHttpMusicAPIResult getAdvanceSearchList(QCL_Session session, QBW_CommandResultController cmd, int pageSize, int page, String sort, String dir, SmartPlaylistConfig filter) {
        // A null filter is replaced by a fresh config so its getters can be called; that config's
        // starting values then become the rules.
        SmartPlaylistConfig rules = (filter != null) ? filter : new SmartPlaylistConfig();
        // Uses the same rule parameter names as smartParams, but sends no "id" or "name".
        return list(session, cmd, TIMEOUT, SEARCH_API, "act", "advanced", "page", page, "size", pageSize, "sort", sort, "dir", dir,
                "folder", rules.getFolder(), "title", rules.getTitleFilter(), "artist", rules.getArtistFilter(),
                "album", rules.getAlbumFilter(), "genre", rules.getGenreFilter(), "yearOp", rules.getYearOperator(),
                "year", rules.getYearFilter(), "ratingOp", rules.getRatingOperator(), "rating", rules.getRatingFilter());
    }

    /**
     * A keyword search over songs, albums and artists; albumId and artistId name the album or
     * artist the detail types are about.
     */
    public QTSHttpMusicAPIResult getAdvanceTextSearchList(QCL_Session session, QBW_CommandResultController cmd, AdvancedTextSearchType type, String keyword,
            String albumId, String artistId, int pageSize, int page, String sort, String dir) {
        // A null type falls back to KEYWORD's name. A null albumId or artistId is left out of the
        // body.
        return list(session, cmd, TIMEOUT, SEARCH_API, "act", "keyword", "type", (type != null) ? type.name() : AdvancedTextSearchType.KEYWORD.name(),
                "q", keyword, "album", albumId, "artist", artistId, "page", page, "size", pageSize, "sort", sort, "dir", dir);
    }

    // ---- playlists: changes ----

    public boolean addToUserPlaylist(QCL_Session session, QBW_CommandResultController cmd, String playlistId, int[] songIds) {
        // The int IDs are joined with commas, e.g. {3, 7} goes as "songs=3%2C7". An empty array
        // sends "songs=" with no IDs.
        return command(session, cmd, PLAYLIST_API, "act", "add", "id", playlistId, "songs", songIds);
    }

    public boolean addToPublicPlaylist(QCL_Session session, QBW_CommandResultController cmd, String playlistId, int[] songIds) {
        // Same request as addToUserPlaylist with IDs; nothing about the playlist's sharing is
        // sent.
        return command(session, cmd, PLAYLIST_API, "act", "add", "id", playlistId, "songs", songIds);
    }

    /**
     * Adds the songs to the user's unshared playlist with this name, making it when missing, and
     * renames it when newName is not empty.
     */
    public boolean addToUserPlaylist(QCL_Session session, QBW_CommandResultController cmd, String name, String newName, ArrayList<QCL_AudioEntry> songs) {
        // Songs go as their link IDs, and entries without one are dropped. A null newName leaves
        // "rename" out; "share" "0" picks the unshared playlist.
        return command(session, cmd, PLAYLIST_API, "act", "add", "name", name, "rename", newName, "share", "0", "songs", songs);
    }

    /**
     * As addToUserPlaylist, for a playlist shared with the NAS's users.
     */
    public boolean addToPublicPlaylist(QCL_Session session, QBW_CommandResultController cmd, String name, String newName, ArrayList<QCL_AudioEntry> songs) {
        return command(session, cmd, PLAYLIST_API, "act", "add", "name", name, "rename", newName, "share", "1", "songs", songs);
    }

    /**
     * Adds the songs to the playlist with this ID (or, when none has it, this name).
     */
    public boolean addToPlaylist(QCL_Session session, QBW_CommandResultController cmd, String playlist, ArrayList<QCL_AudioEntry> songs) {
        // Sent as "id" whether playlist holds an ID or a name.
        return command(session, cmd, PLAYLIST_API, "act", "add", "id", playlist, "songs", songs);
    }

    /**
     * Makes an empty playlist (the songs are added next); the service refuses, with error 100,
     * when they would be too many. The result data is a PlaylistResultInfo.
     */
    public QTSHttpMusicAPIResult newPlaylist(QCL_Session session, QBW_CommandResultController cmd, PlaylistConfig config, ArrayList<QCL_AudioEntry> songs) {
        // Only the song count is sent here, not the songs, so the service can refuse before
        // anything is added. A null songs list counts as 0.
        JSONObject reply = call(session, cmd, TIMEOUT, PLAYLIST_API, "act", "create", "name", config.getPlaylistName(),
                "editBy", config.getEditBy(), "share", config.getShare(), "opened", config.getOpened(), "expire", config.getExpire(),
                "count", (songs != null) ? songs.size() : 0);
        // The new ID is "" when the reply has no "id".
        return (reply != null) ? new QTSHttpMusicAPIResult(new PlaylistResultInfo(reply.optString("id"))) : null;
    }

    public QTSHttpMusicAPIResult newSmartPlaylist(QCL_Session session, QBW_CommandResultController cmd, SmartPlaylistConfig config) {
        // smartParams gets null as the playlist, so no "id" is sent for a new one.
        JSONObject reply = call(session, cmd, TIMEOUT, PLAYLIST_API, smartParams("create_smart", null, config));
        return (reply != null) ? new QTSHttpMusicAPIResult(new PlaylistResultInfo(reply.optString("id"))) : null;
    }

    /**
     * Gives the playlist the songs in this order.
     */
    public boolean changeSongOrderInPlaylist(QCL_Session session, QBW_CommandResultController cmd, String playlistId, ArrayList<QCL_AudioEntry> songs) {
        // The order of the link IDs in the comma list becomes the playlist's order.
        return command(session, cmd, PLAYLIST_API, "act", "reorder", "id", playlistId, "songs", songs);
    }

    public boolean removeUserPlaylist(QCL_Session session, QBW_CommandResultController cmd, String playlistId) {
        // Both remove methods send the same delete; the kind of playlist plays no part in the
        // request.
        return deletePlaylist(session, cmd, playlistId);
    }

    public boolean removePublicPlaylist(QCL_Session session, QBW_CommandResultController cmd, String playlistId) {
        return deletePlaylist(session, cmd, playlistId);
    }

    public boolean deletePlaylist(QCL_Session session, QBW_CommandResultController cmd, String playlistId) {
        return command(session, cmd, PLAYLIST_API, "act", "delete", "id", playlistId);
    }

    public boolean removePlaylistSongs(QCL_Session session, QBW_CommandResultController cmd, String playlistId, ArrayList<QCL_AudioEntry> songs) {
        return command(session, cmd, PLAYLIST_API, "act", "remove_songs", "id", playlistId, "songs", songs);
    }

    public boolean savePlaylist(QCL_Session session, QBW_CommandResultController cmd, String playlistId, PlaylistConfig config) {
        // All five settings are sent each time, so the config must hold the current values of the
        // ones not being changed.
        return command(session, cmd, PLAYLIST_API, "act", "save", "id", playlistId, "name", config.getPlaylistName(),
                "editBy", config.getEditBy(), "share", config.getShare(), "opened", config.getOpened(), "expire", config.getExpire());
    }

    /**
     * Saves the rules (and a new name, when the config has one) of the smart playlist with this ID
     * or name.
     */
    public boolean saveSmartPlaylist(QCL_Session session, QBW_CommandResultController cmd, String playlist, SmartPlaylistConfig config) {
        // Succeeds only on a "status" 1 reply; the reply itself is dropped.
        return call(session, cmd, TIMEOUT, PLAYLIST_API, smartParams("save_smart", playlist, config)) != null;
    }

    /**
     * Makes a share link of the songs and adds its ID to linkIds.
     */
    public boolean addToShareLink(QCL_Session session, QBW_CommandResultController cmd, ShareLinkConfig config, ArrayList<QCL_AudioEntry> songs, ArrayList<String> linkIds) {
        // The config's download and ssl values go as "download" and "ssl"; a null password is left
        // out.
        JSONObject reply = call(session, cmd, TIMEOUT, PLAYLIST_API, "act", "share", "name", config.getPlaylistName(), "expire", config.getExpire(),
                "password", config.getPassword(), "download", config.getAllowDownload(), "ssl", config.getSsl(), "songs", songs);
        if (reply == null) {
            return false;
        }
        // linkIds may be null when the caller needs no ID. The added ID is "" when the reply has
        // none.
        if (linkIds != null) {
            linkIds.add(reply.optString("id"));
        }
        return true;
    }

    // ---- favourites, rating, tags, file operations ----

    public boolean addMyFavorite(QCL_Session session, QBW_CommandResultController cmd, int[] songIds) {
        return command(session, cmd, FILE_API, "act", "favorite_add", "songs", songIds);
    }

    public boolean removeMyFavorite(QCL_Session session, QBW_CommandResultController cmd, int[] songIds) {
        return command(session, cmd, FILE_API, "act", "favorite_remove", "songs", songIds);
    }

    public boolean addMyFavoriteRadio(QCL_Session session, QBW_CommandResultController cmd, String name, String url, String title, String imagePath) {
        // A null title or imagePath leaves that parameter out.
        return command(session, cmd, FILE_API, "act", "radio_favorite_add", "name", name, "url", url, "title", title, "image", imagePath);
    }

    /**
     * Removes the favourite stations with these IDs (their "plId").
     */
    public boolean removeMyFavoriteRadio(QCL_Session session, QBW_CommandResultController cmd, int[] ids) {
        // ids are the stations' plId values, joined with commas.
        return command(session, cmd, FILE_API, "act", "radio_favorite_remove", "ids", ids);
    }

    /**
     * Sets the song's rating (stars, e.g. "3.5") and favourite flag ("1"/"0"); an empty or null
     * value leaves that one as it is.
     */
    public boolean changeRating(QCL_Session session, QBW_CommandResultController cmd, String songId, String rating, String favorite) {
        // A null value sends no parameter at all; an empty string is sent as an empty value.
        return command(session, cmd, FILE_API, "act", "rating", "id", songId, "rating", rating, "favorite", favorite);
    }

    /**
     * Saves the entry's tags to the song.
     */
    public boolean saveID3Info(QCL_Session session, QBW_CommandResultController cmd, String songId, QCL_AudioEntry tags) {
        // Each tag getter's value is sent: a null one is left out, an empty one is sent empty.
        return command(session, cmd, FILE_API, "act", "id3", "id", songId, "title", tags.getTitle(), "artist", tags.getArtist(),
                "album", tags.getAlbum(), "albumArtist", tags.getAlbumArtist(), "year", tags.getYear(), "genre", tags.getGenre(),
                "track", tags.getTrackNumber(), "disc", tags.getDisc());
    }

    /**
     * Moves the songs (IDs separated by ",") to the trash can.
     */
    public boolean deleteFile(QCL_Session session, QBW_CommandResultController cmd, String songIds) {
        // songIds is already a string, sent as one value after URL-encoding, e.g. "4,9" as
        // "4%2C9".
        return command(session, cmd, FILE_API, "act", "delete", "songs", songIds);
    }

    public boolean recoveryFile(QCL_Session session, QBW_CommandResultController cmd, String songIds) {
        return command(session, cmd, FILE_API, "act", "recover", "songs", songIds);
    }

    /**
     * Deletes these songs from the trash can for good; empty IDs empty the whole trash can.
     */
    public boolean clearTrashCan(QCL_Session session, QBW_CommandResultController cmd, String songIds) {
        return command(session, cmd, FILE_API, "act", "clear_trash", "songs", songIds);
    }

    public boolean moveToPrivateCollection(QCL_Session session, QBW_CommandResultController cmd, String songIds) {
        return command(session, cmd, FILE_API, "act", "to_private", "songs", songIds);
    }

    public boolean moveToPublicArea(QCL_Session session, QBW_CommandResultController cmd, String songIds) {
        return command(session, cmd, FILE_API, "act", "to_public", "songs", songIds);
    }

    /**
     * The song's lyrics as text, "" when it has none.
     */
    public QTSHttpMusicAPIResult getLyric(QCL_Session session, String songId, QBW_CommandResultController cmd) {
        // A missing "lyric" gives "".
        JSONObject reply = call(session, cmd, FILE_API, "act", "lyric", "id", songId);
        return (reply != null) ? new QTSHttpMusicAPIResult(reply.optString("lyric")) : null;
    }

    // ---- covers, streaming, download ----

    /**
     * The full address of a cover the service named by imagePath (its "...?imagepath=...&amp;mt=..."
     * part); "" for an empty one. A path that already is an address is given back as it is.
     * large asks for the cover in full size instead of a small picture.
     */
    public String getImagePathUri(QCL_Session session, QBW_CommandResultController cmd, String imagePath, boolean large) {
        // No request is made and cmd is not touched; an empty path or a missing session gives "".
        if (TextUtils.isEmpty(imagePath) || session == null) {
            return "";
        }
        if (imagePath.startsWith("http://") || imagePath.startsWith("https://")) {
            return imagePath;
        }
        return baseUrl(session) + "/musicstation/" + imagePath + "&sid=" + encode(session.getSid()) + (large ? "&size=large" : "");
    }

    /**
     * The cover's bytes; null when it has none or it could not be read.
     */
    public byte[] getAudioCoverBytes(QCL_Session session, QBW_CommandResultController cmd, String imagePath, boolean large) {
        // Goes through getImagePathUri, so a path that is already a full address is fetched as it
        // is, without the session's sid.
        String url = getImagePathUri(session, cmd, imagePath, large);
        if (url.isEmpty()) {
            // An empty address means no cover, so nothing is fetched and cmd is left as it was.
            return null;
        }
        // get sets 81 for a 200 or 206; a later read failure overwrites it with the transport
        // code.
        HttpURLConnection conn = get(url, "GET", cmd);
        if (conn == null) {
            return null;
        }
        try (InputStream in = conn.getInputStream()) {
            return readAll(in);
        } catch (IOException e) {
            setCode(cmd, transportErrorCode(e));
            return null;
        } finally {
            // Runs after the try block has closed the stream.
            conn.disconnect();
        }
    }

    /**
     * The size in bytes of the song with this link ID, or -1.
     */
    public int getFileSizeFromServer(QCL_Session session, QBW_CommandResultController cmd, String extension, String linkId) {
        // A HEAD request to the same address the download uses, so no body is read.
        HttpURLConnection conn = get(fileUrl(session, linkId, extension), "HEAD", cmd);
        if (conn == null) {
            return -1;
        }
        // -1 when the reply has no Content-Length, as HttpURLConnection reports then.
        long size = conn.getContentLengthLong();
        conn.disconnect();
        return (int) size;
    }

    /**
     * Downloads the song with this link ID to destFile, telling the listener the progress. An
     * existing file is kept unless overwrite is set. Gives 1 when the file is there, -1 when not
     * (failed or cancelled through cmd).
     */
    public int getFileFromServer(QCL_Session session, QBW_CommandResultController cmd, QCL_File destFile, String extension, String linkId,
            QCL_PercentageListener listener, boolean overwrite) {
        // Returns -1 without setting any code on cmd when there is no target or no session.
        if (destFile == null || session == null) {
            return -1;
        }
        // An existing file counts as done without contacting the NAS; its content is not checked.
        if (destFile.exists() && !overwrite) {
            setCode(cmd, RESULT_OK);
            return 1;
        }
        HttpURLConnection conn = get(fileUrl(session, linkId, extension), "GET", cmd);
        if (conn == null) {
            return -1;
        }
        File parent = destFile.getParentFile();
        if (parent != null) {
            // Creates missing parent folders. If that fails, it shows later as an IOException when
            // the .part file cannot be opened.
            parent.mkdirs();
        }
        // Bytes go to "<dest>.part" first so destFile never holds a half-written song; e.g.
        // "Song.mp3" downloads as "Song.mp3.part".
        File part = new File(destFile.getPath() + ".part");
        // -1 when the NAS sends no length; progress then stays 0, and whatever length arrives is
        // accepted as complete.
        long total = conn.getContentLengthLong();
        long done = 0;
        long start = System.currentTimeMillis();
        boolean complete = false;
        // Both the stream and the .part file are closed before the completeness check and the
        // rename below.
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) > 0) {
                // Checked after each read but before writing, so a cancelled download drops the
                // chunk it just read.
                if (cmd != null && cmd.isCancelled()) {
                    break;
                }
                out.write(buffer, 0, read);
                done += read;
                if (listener != null) {
                    // Clamped to 1 ms so the speed never divides by zero on a fast first chunk.
                    long elapsed = Math.max(1, System.currentTimeMillis() - start);
                    listener.notifyInfo(done);
                    // Bytes per second, e.g. 2,000,000 bytes after 4,000 ms gives 500,000.
                    listener.notifyAverageSpeed(done * 1000f / elapsed);
                    // Percent worked out in long arithmetic: 2,500,000 of 5,000,000 bytes gives
                    // 50.
                    listener.notifyProgress(total > 0 ? (int) (done * 100 / total) : 0);
                }
            }
            // Complete only when the download was not cancelled and, with a known length, every
            // byte arrived. A connection that ends early leaves done below total.
            complete = (cmd == null || !cmd.isCancelled()) && (total < 0 || done == total);
        } catch (IOException e) {
            // The code is set, but complete stays false, so the .part file is removed below.
            setCode(cmd, transportErrorCode(e));
        } finally {
            conn.disconnect();
        }
        if (!complete) {
            // Removing the partial file keeps a half download from being found later under the
            // .part name.
            part.delete();
            return -1;
        }
        // The old file is deleted first because renameTo may fail while the target exists. A
        // failed rename then leaves neither file.
        destFile.delete();
        if (!part.renameTo(destFile)) {
            part.delete();
            setCode(cmd, ERROR_FAILED);
            return -1;
        }
        return 1;
    }

    // ---- the NAS's own audio outputs (music remote) ----

    /**
     * The NAS's audio outputs; with the media-streaming add-on also the players it streams to.
     */
    public QTSHttpMusicAPIResult getNasAudioOutputList(QCL_Session session, QBW_CommandResultController cmd, boolean mediaStreamingAddOn) {
        // renderDevices puts one list from "devices", plus the "count" text, into both the result
        // data and the render-device fields.
        return renderDevices(call(session, cmd, REMOTE_API, "act", "outputs", "addon", mediaStreamingAddOn ? "1" : "0"));
    }

    /**
     * The output's state as a map with the keys status ("1" playing), action, volume, sourcepath
     * (link ID), filepath, lastplayedtime, checksoundenable, nextmusic, repeatmode, pausetime,
     * totaltime (seconds) and errorcode ("" when fine).
     */
    public QTSHttpMusicAPIResult getMusicRemotePlaybackStatus(QCL_Session session, String zoneId, QBW_CommandResultController cmd) {
        JSONObject reply = call(session, cmd, REMOTE_API, "act", "status", "zone", zoneId);
        // A missing "remote" gives an empty map; each value is kept as text.
        return (reply != null) ? new QTSHttpMusicAPIResult(toMap(reply.optJSONObject("remote"))) : null;
    }

    public QTSHttpMusicAPIResult getMusicRemotePlaybackList(QCL_Session session, String zoneId, QBW_CommandResultController cmd) {
        // Read like any list, so the queue arrives as audio entries in a QCL_AudioListInfo.
        return list(session, cmd, TIMEOUT, REMOTE_API, "act", "playlist", "zone", zoneId);
    }

    /**
     * Gives the NAS's audio outputs this queue.
     */
    public boolean setMusicRemotePlaybackList(QCL_Session session, QBW_CommandResultController cmd, ArrayList<QCL_AudioEntry> songs) {
        // Songs without a link ID are left out of the comma list.
        return command(session, cmd, REMOTE_API, "act", "set_playlist", "songs", songs);
    }

    /**
     * Plays the status's song (source path = link ID) from its last played time with its volume
     * and repeat mode. The result data is a map whose "status" is "1".
     */
    public QTSHttpMusicAPIResult musicRemotePlay(QCL_Session session, String zoneId, QBW_CommandResultController cmd, QCL_MusicRemotePlaybackStatus status) {
        // Each status field is sent; isPlaying goes as "1" or "0".
        return statusMap(call(session, cmd, REMOTE_API, "act", "play", "zone", zoneId, "action", status.getAction(),
                "source", status.getSourcePath(), "file", status.getFilePath(), "volume", status.getVolume(),
                "time", status.getLastPlayedTime(), "repeat", status.getRepeatMode(), "playing", status.isPlaying() ? "1" : "0"));
    }

    public QTSHttpMusicAPIResult musicRemoteStop(QCL_Session session, String zoneId, QBW_CommandResultController cmd) {
        // statusMap flattens the whole reply, "status" included, into a string map.
        return statusMap(call(session, cmd, REMOTE_API, "act", "stop", "zone", zoneId));
    }

    public QTSHttpMusicAPIResult setMusicRemoteRepeatMode(QCL_Session session, String zoneId, QBW_CommandResultController cmd, int repeatMode) {
        return statusMap(call(session, cmd, REMOTE_API, "act", "repeat", "zone", zoneId, "mode", repeatMode));
    }

    public QTSHttpMusicAPIResult setMusicRemoteVolume(QCL_Session session, String zoneId, QBW_CommandResultController cmd, int volume) {
        return statusMap(call(session, cmd, REMOTE_API, "act", "volume", "zone", zoneId, "volume", volume));
    }

    /**
     * The queue of the NAS's audio output as maps of the songs' fields, under "GetFileList".
     */
    public QTSHttpMusicAPIResult getNowPlayingList(QCL_Session session, QBW_CommandResultController cmd) {
        JSONObject reply = call(session, cmd, REMOTE_API, "act", "now_playing");
        if (reply == null) {
            return null;
        }
        JSONArray items = reply.optJSONArray("items");
        // Without "items", an empty array is still put under "GetFileList", never null.
        int count = (items != null) ? items.length() : 0;
        @SuppressWarnings("unchecked")
        HashMap<String, Object>[] files = new HashMap[count];
        for (int i = 0; i < count; i++) {
            // A non-object item becomes an empty map, since toMap accepts null.
            files[i] = new HashMap<String, Object>(toMap(items.optJSONObject(i)));
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("GetFileList", files);
        return new QTSHttpMusicAPIResult(result);
    }

    // ---- renderers the NAS drives (DLNA, AirPlay, its own players) ----

    public QTSHttpMusicAPIResult getDmcRenderList(QCL_Session session, QBW_CommandResultController cmd, int timeout) {
        // Uses the caller's timeout for this request instead of TIMEOUT.
        return renderDevices(call(session, cmd, timeout, DMC_API, "act", "renderers"));
    }

    public QTSHttpMusicAPIResult getDmcPlayersList(QCL_Session session, QBW_CommandResultController cmd) {
        JSONObject reply = call(session, cmd, DMC_API, "act", "players");
        if (reply == null) {
            return null;
        }
        ArrayList<QCL_DmcPlayersList> players = new ArrayList<QCL_DmcPlayersList>();
        JSONArray items = reply.optJSONArray("devices");
        for (int i = 0; items != null && i < items.length(); i++) {
            QCL_DmcPlayersList player = new QCL_DmcPlayersList();
            fillDevice(player, items.optJSONObject(i));
            players.add(player);
        }
        // The same list object is both the result data and the players list, so a change through
        // one shows in the other.
        QTSHttpMusicAPIResult result = new QTSHttpMusicAPIResult(players);
        // count is kept as the service's text and is not compared with the list's size.
        result.setDmcPlayers(reply.optString("count"), players);
        return result;
    }

    public QTSHttpMusicAPIResult getDmcPlayerStatus(QCL_Session session, QBW_CommandResultController cmd, String playerId) {
        JSONObject reply = call(session, cmd, DMC_API, "act", "status", "player", playerId);
        if (reply == null) {
            return null;
        }
        // Without "player", the status comes back with nothing set, still with code 81 on cmd.
        JSONObject o = reply.optJSONObject("player");
        QCL_DmcPlayerStatus status = new QCL_DmcPlayerStatus();
        if (o != null) {
            status.setStatus(o.optString("status"));
            status.setDeviceName(o.optString("deviceName"));
            status.setPlayerType(o.optString("playerType"));
            status.setPlayerState(o.optString("playerState"));
            status.setPlayMode(o.optString("playMode"));
            status.setPlaylistTitle(o.optString("playlistTitle"));
            status.setAppType(o.optString("appType"));
            status.setTrackType(o.optString("trackType"));
            status.setTrackContentType(o.optString("trackContentType"));
            status.setTrackContent(o.optString("trackContent"));
            status.setCurrTrack(o.optString("currTrack"));
            status.setTotalTracks(o.optString("totalTracks"));
            status.setCurrTime(o.optString("currTime"));
            status.setTotalTime(o.optString("totalTime"));
            status.setVolume(o.optString("volume"));
            status.setRepeatMode(o.optString("repeatMode"));
            status.setMsg(o.optString("msg"));
        }
        QTSHttpMusicAPIResult result = new QTSHttpMusicAPIResult(status);
        // Stored both as result data and in its own field.
        result.setDmcPlayerStatus(status);
        return result;
    }

    public QTSHttpMusicAPIResult getDlnaPlaybackList(QCL_Session session, QBW_CommandResultController cmd, String playerId) {
        return list(session, cmd, TIMEOUT, DMC_API, "act", "playlist", "player", playerId);
    }

    public QTSHttpMusicAPIResult getAirplayPlaybackList(QCL_Session session, QBW_CommandResultController cmd, String playerId) {
        // Same request as getDlnaPlaybackList; only the player ID tells them apart.
        return list(session, cmd, TIMEOUT, DMC_API, "act", "playlist", "player", playerId);
    }

    public boolean setDmcPlaybackList(QCL_Session session, QBW_CommandResultController cmd, ArrayList<QCL_AudioEntry> songs, String playerId) {
        return command(session, cmd, DMC_API, "act", "set_playlist", "player", playerId, "songs", songs);
    }

    public boolean setDmcPlay(QCL_Session session, QBW_CommandResultController cmd, String playerId) {
        return command(session, cmd, DMC_API, "act", "play", "player", playerId);
    }

    public boolean setDmcPause(QCL_Session session, QBW_CommandResultController cmd, String playerId) {
        return command(session, cmd, DMC_API, "act", "pause", "player", playerId);
    }

    public boolean setDmcStop(QCL_Session session, QBW_CommandResultController cmd, String playerId) {
        return command(session, cmd, DMC_API, "act", "stop", "player", playerId);
    }

    public boolean setDmcNext(QCL_Session session, QBW_CommandResultController cmd, String playerId) {
        return command(session, cmd, DMC_API, "act", "next", "player", playerId);
    }

    public boolean setDmcPrevious(QCL_Session session, QBW_CommandResultController cmd, String playerId) {
        return command(session, cmd, DMC_API, "act", "previous", "player", playerId);
    }

    /**
     * Plays the queue's track at this 0-based index.
     */
    public boolean setDmcJump(QCL_Session session, QBW_CommandResultController cmd, String playerId, int index) {
        return command(session, cmd, DMC_API, "act", "jump", "player", playerId, "index", index);
    }

    /**
     * Moves the current track to this second.
     */
    public boolean setDmcSeek(QCL_Session session, QBW_CommandResultController cmd, String playerId, int position) {
        return command(session, cmd, DMC_API, "act", "seek", "player", playerId, "position", position);
    }

    public boolean setDmcVolume(QCL_Session session, QBW_CommandResultController cmd, String playerId, int volume) {
        return command(session, cmd, DMC_API, "act", "volume", "player", playerId, "volume", volume);
    }

    /**
     * 1 no repeat, 2 repeat the queue, 3 repeat the track.
     */
    public boolean setDmcRepeatMode(QCL_Session session, QBW_CommandResultController cmd, String playerId, int repeatMode) {
        return command(session, cmd, DMC_API, "act", "repeat", "player", playerId, "mode", repeatMode);
    }

    public boolean setDmcPlayMode(QCL_Session session, String playerId, PlayMode playMode, QBW_CommandResultController cmd) {
        // A null mode sends NORMAL. The mode goes as the enum's name, e.g. "SHUFFLE_REPEAT".
        return command(session, cmd, DMC_API, "act", "play_mode", "player", playerId, "mode", (playMode != null) ? playMode.name() : PlayMode.NORMAL.name());
    }

    /**
     * Plays the player's queue from the track with the target link ID (or, when the queue has no
     * such track, from index) in this play mode.
     */
    public boolean setDmcPlayNowPlaying(QCL_Session session, QBW_CommandResultController cmd, String playerId, String target, PlayMode playMode, int index, int count) {
        // index and count are always sent; target is sent only when not null.
        return command(session, cmd, DMC_API, "act", "play_now", "player", playerId, "target", target,
                "mode", (playMode != null) ? playMode.name() : PlayMode.NORMAL.name(), "index", index, "count", count);
    }

    // ---- Bluetooth speakers on the NAS ----

    /**
     * The speakers the NAS has been paired with.
     */
    public QTSHttpMusicAPIResult getBluetoothDeviceHistory(QCL_Session session, QBW_CommandResultController cmd) {
        // bluetoothDevices fills the result data and the Bluetooth device fields with one list.
        return bluetoothDevices(call(session, cmd, BLUETOOTH_API, "act", "history"));
    }

    /**
     * The speakers in reach that are not paired.
     */
    public QTSHttpMusicAPIResult getBluetoothScanDevice(QCL_Session session, QBW_CommandResultController cmd) {
        return bluetoothDevices(call(session, cmd, BLUETOOTH_API, "act", "scan"));
    }

    /**
     * Pairs and connects the speaker; the device list holds it with its new state.
     */
    public QTSHttpMusicAPIResult bluetoothPairConnectDevice(QCL_Session session, String adapterId, String mac, QBW_CommandResultController cmd) {
        // The pair reply is read as a device list, not as a single status.
        return bluetoothDevices(call(session, cmd, BLUETOOTH_API, "act", "pair", "adapter", adapterId, "mac", mac));
    }

    public boolean bluetoothRemoveDevice(QCL_Session session, String adapterId, String mac, QBW_CommandResultController cmd) {
        return command(session, cmd, BLUETOOTH_API, "act", "remove", "adapter", adapterId, "mac", mac);
    }

    public QTSHttpMusicAPIResult getBluetoothDeviceStatus(QCL_Session session, String adapterId, String mac, QBW_CommandResultController cmd) {
        JSONObject reply = call(session, cmd, BLUETOOTH_API, "act", "status", "adapter", adapterId, "mac", mac);
        if (reply == null) {
            return null;
        }
        // A missing "device" gives an empty QCL_BluetoothDeviceInfo, not null.
        QCL_BluetoothDeviceInfo device = bluetoothDevice(reply.optJSONObject("device"));
        QTSHttpMusicAPIResult result = new QTSHttpMusicAPIResult(device);
        result.setBluetoothDeviceStatus(device);
        return result;
    }

    public QTSHttpMusicAPIResult getBluetoothPlaylist(QCL_Session session, String mac, QBW_CommandResultController cmd) {
        return list(session, cmd, TIMEOUT, BLUETOOTH_API, "act", "playlist", "mac", mac);
    }

    public boolean setBluetoothPlayList(QCL_Session session, ArrayList<QCL_AudioEntry> songs, String mac, QBW_CommandResultController cmd) {
        return command(session, cmd, BLUETOOTH_API, "act", "set_playlist", "mac", mac, "songs", songs);
    }

    /**
     * Plays the song with this link ID on the speaker (from the queue's index when the queue does
     * not hold it) at this volume, shuffled or not; sourceType 1 library, 2 private collection,
     * 3 sync folder.
     */
    public boolean setBluetoothPlay(QCL_Session session, String adapterId, String mac, String songId, int sourceType, int index, int volume,
            int shuffle, QBW_CommandResultController cmd) {
        // Every number is sent as its text; a null songId leaves "song" out.
        return command(session, cmd, BLUETOOTH_API, "act", "play", "adapter", adapterId, "mac", mac, "song", songId,
                "source", sourceType, "index", index, "volume", volume, "shuffle", shuffle);
    }

    public boolean setBluetoothStop(QCL_Session session, String adapterId, String mac, QBW_CommandResultController cmd) {
        return command(session, cmd, BLUETOOTH_API, "act", "stop", "adapter", adapterId, "mac", mac);
    }

    public boolean setBluetoothVolume(QCL_Session session, String adapterId, String mac, int volume, QBW_CommandResultController cmd) {
        return command(session, cmd, BLUETOOTH_API, "act", "volume", "adapter", adapterId, "mac", mac, "volume", volume);
    }

    public boolean setBluetoothRepeatMode(QCL_Session session, String adapterId, String mac, int repeatMode, QBW_CommandResultController cmd) {
        return command(session, cmd, BLUETOOTH_API, "act", "repeat", "adapter", adapterId, "mac", mac, "mode", repeatMode);
    }

    public boolean setBluetoothShuffleMode(QCL_Session session, String adapterId, String mac, int shuffleMode, QBW_CommandResultController cmd) {
        return command(session, cmd, BLUETOOTH_API, "act", "shuffle", "adapter", adapterId, "mac", mac, "mode", shuffleMode);
    }

    public boolean setBluetoothConnectDevice(QCL_Session session, String adapterId, String mac, QBW_CommandResultController cmd) {
        return command(session, cmd, BLUETOOTH_API, "act", "connect", "adapter", adapterId, "mac", mac);
    }

    public boolean setBluetoothDisconnectDevice(QCL_Session session, String adapterId, String mac, QBW_CommandResultController cmd) {
        return command(session, cmd, BLUETOOTH_API, "act", "disconnect", "adapter", adapterId, "mac", mac);
    }

    // ---- source folders of the library ----

    /**
     * The NAS's share folders that can become source folders, as ShareFolderInfo.
     */
    public QTSHttpMusicAPIResult getShareFolderList(QCL_Session session, QBW_CommandResultController cmd) {
        // Each folder's "encodePath" is the value setMMCSource takes back.
        JSONObject reply = call(session, cmd, MMC_API, "act", "share_folders");
        if (reply == null) {
            return null;
        }
        ArrayList<ShareFolderInfo> folders = new ArrayList<ShareFolderInfo>();
        JSONArray items = reply.optJSONArray("folders");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            // Each item is read as an object; name and encodePath are "" when missing.
            folders.add(new ShareFolderInfo(o.optString("name"), o.optString("encodePath")));
        }
        return new QTSHttpMusicAPIResult(folders);
    }

    /**
     * Makes the share folder with this encoded path a source folder.
     */
    public boolean setMMCSource(QCL_Session session, String encodePath, QBW_CommandResultController cmd) {
        return command(session, cmd, MMC_API, "act", "set_source", "path", encodePath);
    }

    /**
     * The NAS's volumes and pools as a VolumeInfo.
     */
    public QTSHttpMusicAPIResult getVolumeList(QCL_Session session, QBW_CommandResultController cmd) {
        JSONObject reply = call(session, cmd, MMC_API, "act", "volumes");
        if (reply == null) {
            return null;
        }
        // Volumes and pools fill the two lists of one VolumeInfo. Either array may be missing,
        // which leaves its list empty.
        VolumeInfo info = new VolumeInfo();
        JSONArray volumes = reply.optJSONArray("volumes");
        for (int i = 0; volumes != null && i < volumes.length(); i++) {
            JSONObject o = volumes.optJSONObject(i);
            // isDefault is true only for the text "1"; numbers missing from an item read as 0.
            info.getVolumeDetailArrayList().add(new VolumeInfo.VolumeDetail(o.optString("label"), o.optInt("value"),
                    "1".equals(o.optString("isDefault")), o.optInt("folderCount"), o.optLong("freeSize")));
        }
        JSONArray pools = reply.optJSONArray("pools");
        for (int i = 0; pools != null && i < pools.length(); i++) {
            JSONObject o = pools.optJSONObject(i);
            info.getPoolDetailArrayList().add(new VolumeInfo.PoolDetail(o.optInt("poolId"), o.optLong("capacity"), o.optLong("freeSize")));
        }
        return new QTSHttpMusicAPIResult(info);
    }

    /**
     * Makes a share folder on the volume (or pool) with this number; with uniqueName set, a taken
     * name gets a random ending instead of failing.
     */
    public boolean createShareFolder(QCL_Session session, String name, boolean uniqueName, int volume, QBW_CommandResultController cmd) {
        // uniqueName goes as "random" "1" or "0".
        return command(session, cmd, MMC_API, "act", "create_folder", "name", name, "random", uniqueName ? "1" : "0", "volume", volume);
    }

    // ---- requests ----

    private QTSHttpMusicAPIResult page(QCL_Session session, QBW_CommandResultController cmd, String act, String id, int page, int pageSize,
            String sort, String dir) {
        // All paged list requests are built here. A null id is left out, while page and size are
        // always sent, e.g. page 2, size 50 gives "page=2&size=50".
        return list(session, cmd, TIMEOUT, LIST_API, "act", act, "id", id, "page", page, "size", pageSize, "sort", sort, "dir", dir);
    }

    private QTSHttpMusicAPIResult search(QCL_Session session, QBW_CommandResultController cmd, String act, int pageSize, int page,
            String search, String field) {
        // Search lists send no sort. The search text goes as "q" and the field as "field".
        return list(session, cmd, TIMEOUT, SEARCH_API, "act", act, "q", search, "field", field, "page", page, "size", pageSize);
    }

    private QTSHttpMusicAPIResult list(QCL_Session session, QBW_CommandResultController cmd, int timeout, String api, Object... params) {
        JSONObject reply = call(session, cmd, timeout, api, params);
        // Any reply that passed call is read as an audio list, even one without "items", which
        // gives an empty list.
        return (reply != null) ? new QTSHttpMusicAPIResult(audioList(reply)) : null;
    }

    private boolean command(QCL_Session session, QBW_CommandResultController cmd, String api, Object... params) {
        // Success means a "status" 1 reply; the reply's content is dropped.
        return call(session, cmd, api, params) != null;
    }

    private static Object[] smartParams(String act, String playlist, SmartPlaylistConfig config) {
        // Builds the name/value array that call expects. A null playlist leaves "id" out, as when
        // creating.
        return new Object[]{"act", act, "id", playlist, "name", config.getPlaylistName(), "folder", config.getFolder(),
                "title", config.getTitleFilter(), "artist", config.getArtistFilter(), "album", config.getAlbumFilter(),
                "genre", config.getGenreFilter(), "yearOp", config.getYearOperator(), "year", config.getYearFilter(),
                "ratingOp", config.getRatingOperator(), "rating", config.getRatingFilter()};
    }

    private JSONObject call(QCL_Session session, QBW_CommandResultController cmd, String api, Object... params) {
        // Uses the 30 s TIMEOUT.
        return call(session, cmd, TIMEOUT, api, params);
    }

    /**
     * One request with the session; the reply when the service answered "status" 1, else null.
     */
    private JSONObject call(QCL_Session session, QBW_CommandResultController cmd, int timeout, String api, Object... params) {
        // No request is made without a session; code 89 is set, the same as for a refused session.
        if (session == null) {
            setCode(cmd, ERROR_AUTH);
            return null;
        }
        JSONObject reply = exchange(baseUrl(session), session.getSid(), timeout, cmd, api, params);
        // A failure reply is dropped here, but the code exchange set from its "error" stays on
        // cmd.
        return (reply != null && reply.optInt("status") == 1) ? reply : null;
    }

    /**
     * Posts params (name, value, name, value...; null values left out) to the API file and gives
     * the JSON reply, also when it reports a failure; null when no reply could be read. The code
     * on cmd tells which.
     */
    private JSONObject exchange(String baseUrl, String sid, int timeout, QBW_CommandResultController cmd, String api, Object... params) {
        // A cancelled command sends nothing and leaves the code on cmd as it was.
        if (cmd != null && cmd.isCancelled()) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        // sid is always the first field, even when it is empty.
        appendParam(body, "sid", sid);
        // Pairs are read two at a time, so a trailing name without a value is ignored. Each name
        // must be a String for the cast.
        for (int i = 0; i + 1 < params.length; i += 2) {
            appendParam(body, (String) params[i], params[i + 1]);
        }
        HttpURLConnection conn = null;
        try {
            conn = open(baseUrl + API_PATH + api, "POST", timeout);
            conn.setDoOutput(true);
            // A URL-encoded form in UTF-8, matching what encode produces.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and waits for the status line.
            int status = conn.getResponseCode();
            // Any non-200 answer is mapped by httpErrorCode without reading the body. Redirects
            // count too, since open does not follow them.
            if (status != HttpURLConnection.HTTP_OK) {
                setCode(cmd, httpErrorCode(conn, status));
                return null;
            }
            JSONObject reply;
            try (InputStream in = conn.getInputStream()) {
                // The whole body is read before parsing; a body that is not JSON raises
                // JSONException, giving code 2.
                reply = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            }
            // A cancel that came during the exchange drops the reply without setting a code from
            // it.
            if (cmd != null && cmd.isCancelled()) {
                return null;
            }
            // 81 for "status" 1, else the code for the "error" word. E.g.
            // {"status":0,"error":"no_source"} sets 113, and the reply is still returned.
            setCode(cmd, (reply.optInt("status") == 1) ? RESULT_OK : serviceErrorCode(reply.optString("error")));
            return reply;
        } catch (IOException e) {
            // An IOException after cancelling, such as from a torn-down connection, does not
            // overwrite the code.
            if (cmd == null || !cmd.isCancelled()) {
                setCode(cmd, transportErrorCode(e));
            }
        } catch (JSONException e) {
            setCode(cmd, ERROR_FAILED);
        } finally {
            if (conn != null) {
                // Disconnects on every path, including after a failure or an early return.
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * A GET or HEAD of a file or cover, connected and answered 200 or 206; null otherwise, with the
     * reason on cmd.
     */
    private HttpURLConnection get(String url, String method, QBW_CommandResultController cmd) {
        if (cmd != null && cmd.isCancelled()) {
            return null;
        }
        try {
            HttpURLConnection conn = open(url, method, TIMEOUT);
            int status = conn.getResponseCode();
            // 206 also counts as success, for ranged reads of a file.
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_PARTIAL) {
                setCode(cmd, RESULT_OK);
                // The caller gets the open connection and must disconnect it.
                return conn;
            }
            setCode(cmd, httpErrorCode(conn, status));
            conn.disconnect();
        } catch (IOException e) {
            setCode(cmd, transportErrorCode(e));
        }
        return null;
    }

    private HttpURLConnection open(String url, String method, int timeout) throws IOException {
        // For an https address the platform returns an HttpsURLConnection.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        // Redirects are not followed, so httpErrorCode can see a 3xx and its Location; that is how
        // http sent to https is reported as 112.
        conn.setInstanceFollowRedirects(false);
        if (!mXForwardIp.isEmpty()) {
            conn.setRequestProperty("x-Forwarded-For", mXForwardIp);
        }
        return conn;
    }

    private static String fileUrl(QCL_Session session, String linkId, String extension) {
        // sid, link ID and extension are each URL-encoded, e.g. link ID "a b" and extension "mp3"
        // give "&f=a+b&ext=mp3".
        return baseUrl(session) + API_PATH + GET_FILE_API + "?sid=" + encode(session.getSid()) + "&f=" + encode(linkId)
                + "&ext=" + encode(extension) + "&from=download";
    }

    private static String baseUrl(QCL_Session session) {
        // getSSL()'s text goes straight before the host, so it must be the scheme including "://";
        // the port comes from getPortInt.
        return session.getSSL() + session.getServerHost() + ":" + session.getPortInt();
    }

    private static String baseUrl(String host, String port, QCL_Server server) {
        return ((server != null && "1".equals(server.getSSL())) ? "https://" : "http://") + host + ":" + port;
    }

    private static void appendParam(StringBuilder body, String name, Object value) {
        // null values are skipped entirely; an empty string is sent as "name=".
        if (value == null) {
            return;
        }
        String text;
        // An int[] becomes a comma list, e.g. {3, 7} gives "3,7".
        if (value instanceof int[]) {
            StringBuilder ids = new StringBuilder();
            for (int id : (int[]) value) {
                ids.append(ids.length() > 0 ? "," : "").append(id);
            }
            text = ids.toString();
        } else if (value instanceof List) {
            StringBuilder ids = new StringBuilder();
            for (Object item : (List<?>) value) {
                // Audio entries give their link ID and other items their toString; null items and
                // empty IDs are skipped. E.g. link IDs "a", "", "b" give "a,b".
                String id = (item instanceof QCL_AudioEntry) ? ((QCL_AudioEntry) item).getLinkID() : (item != null ? item.toString() : "");
                if (!TextUtils.isEmpty(id)) {
                    ids.append(ids.length() > 0 ? "," : "").append(id);
                }
            }
            text = ids.toString();
        } else {
            text = value.toString();
        }
        // Both name and value are URL-encoded, so the commas of an ID list go as %2C and spaces as
        // +. Every field after the first is prefixed with "&".
        body.append(body.length() > 0 ? "&" : "").append(encode(name)).append('=').append(encode(text));
    }

    private static String encode(String text) {
        try {
            // null text encodes as "".
            return URLEncoder.encode(text != null ? text : "", "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private static String encodePassword(String password) {
        // NO_WRAP keeps the Base64 on one line, without the line breaks the default flags add.
        return Base64.encodeToString((password != null ? password : "").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void setCode(QBW_CommandResultController cmd, int code) {
        // A null cmd means no code is recorded anywhere.
        if (cmd != null) {
            cmd.setErrorCode(code);
        }
    }

    private static int transportErrorCode(IOException e) {
        // SocketTimeoutException covers both a connect and a read timeout.
        if (e instanceof SocketTimeoutException) {
            return ERROR_TIMEOUT;
        }
        // SSLException covers handshake and other TLS failures.
        if (e instanceof SSLException) {
            return ERROR_SSL;
        }
        // Every other transport error, e.g. an unknown host or a refused connection.
        return ERROR_CONNECT;
    }

    private static int httpErrorCode(HttpURLConnection conn, int status) {
        if (status >= 300 && status < 400) {
            String location = conn.getHeaderField("Location");
            return (location != null && location.startsWith("https://")) ? ERROR_FORCE_SSL : ERROR_FAILED;
        }
        // 404 means the API file is not there on this NAS.
        if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            return ERROR_NOT_FOUND;
        }
        // 401 and 403 both count as a refused session or account.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
            return ERROR_AUTH;
        }
        return ERROR_FAILED;
    }

    /**
     * The code for the service's "error" word.
     */
    private static int serviceErrorCode(String error) {
        // The word comes from optString, which gives "" when "error" is missing. The switch
        // therefore never gets null, and "" falls to ERROR_FAILED.
        switch (error) {
            case "auth":
                return ERROR_AUTH;
            case "disabled":
                return ERROR_STATION_DISABLED;
            case "no_source":
                return ERROR_NO_SOURCE;
            case "too_many":
                return ERROR_TOO_MANY_SONGS;
            default:
                return ERROR_FAILED;
        }
    }

    // ---- replies ----

    private static QCL_AudioListInfo audioList(JSONObject reply) {
        QCL_AudioListInfo info = new QCL_AudioListInfo();
        ArrayList<QCL_AudioEntry> entries = new ArrayList<QCL_AudioEntry>();
        JSONArray items = reply.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            // A non-object item becomes an empty entry rather than being skipped, so positions
            // match the reply.
            entries.add(audioEntry(items.optJSONObject(i)));
        }
        info.setAudioEntryList(entries);
        // total falls back to the number of items read, e.g. 25 items and no "total" gives 25.
        // page and pageSize give 0 when missing.
        info.setTotalCounts(reply.optInt("total", entries.size()));
        info.setCurPage(reply.optInt("page"));
        info.setPageSize(reply.optInt("pageSize"));
        // The three keyword-search totals are read for every list and stay 0 outside a keyword
        // search.
        info.setAdvTxtKeySearchSongsTotalCounts(reply.optInt("songsTotal"));
        info.setAdvTxtKeySearchAlbumTotalCounts(reply.optInt("albumsTotal"));
        info.setAdvTxtKeySearchArtistTotalCounts(reply.optInt("artistsTotal"));
        return info;
    }

    /**
     * One list item: a song ("music"), album, artist, genre, folder, playlist, smart playlist
     * ("smartlist"), share link, radio station or radio category ("tuneinmenu").
     */
    private static QCL_AudioEntry audioEntry(JSONObject o) {
        QCL_AudioEntry entry = new QCL_AudioEntry();
        if (o == null) {
            return entry;
        }
        // The one "type" word fills both the file type and the type.
        entry.setFileType(o.optString("type"));
        entry.setType(o.optString("type"));
        entry.setSongID(o.optString("id"));
        entry.setLinkID(o.optString("linkId"));
        entry.setName(o.optString("name"));
        // name also serves as the file name, just as playTime fills both play time and duration
        // below.
        entry.setFileName(o.optString("name"));
        entry.setExtension(o.optString("ext"));
        entry.setPath(o.optString("path"));
        entry.setFilePath(o.optString("filePath"));
        entry.setRealPath(o.optString("realPath"));
        entry.setTime(o.optString("time"));
        entry.setSize(o.optString("size"));
        entry.setTitle(o.optString("title"));
        entry.setArtist(o.optString("artist"));
        entry.setAlbum(o.optString("album"));
        entry.setAlbumArtist(o.optString("albumArtist"));
        entry.setYear(o.optString("year"));
        entry.setGenre(o.optString("genre"));
        entry.setDisc(o.optString("disc"));
        entry.setTrackNumber(o.optString("track"));
        entry.setAudioPlayTime(o.optString("playTime"));
        entry.setDuration(o.optString("playTime"));
        entry.setRating(o.optString("rating"));
        entry.setFavorite(o.optString("favorite"));
        entry.setImagePath(o.optString("imagePath"));
        entry.setOwner(o.optString("owner"));
        entry.setEditbyo(o.optString("editbyo"));
        entry.setPublicValue(o.optString("public"));
        entry.setShared("1".equals(o.optString("public")) ? "true" : "false"); // as the playlist settings screens read it
        entry.setExpiration(o.optString("expire"));
        entry.setSongCount(o.optString("songCount"));
        entry.setUrl(o.optString("url"));
        // plId is the ID that removeMyFavoriteRadio takes.
        entry.setPlId(o.optString("plId"));
        entry.setSsl(o.optString("ssl"));
        // The filter fields carry a smart playlist's rules and are "" for other items.
        entry.setFilterFolder(o.optString("filterFolder"));
        entry.setFilterTitle(o.optString("filterTitle"));
        entry.setFilterArtist(o.optString("filterArtist"));
        entry.setFilterAlbum(o.optString("filterAlbum"));
        entry.setFilterGenre(o.optString("filterGenre"));
        entry.setFilterYear(o.optString("filterYear"));
        entry.setFilterYearOperator(o.optString("filterYearOperator"));
        entry.setFilterRating(o.optString("filterRating"));
        entry.setFilterRatingOperator(o.optString("filterRatingOperator"));
        return entry;
    }

    private static QTSHttpMusicAPIResult statusMap(JSONObject reply) {
        // Flattens the whole reply, so "status" is in the map as "1".
        return (reply != null) ? new QTSHttpMusicAPIResult(toMap(reply)) : null;
    }

    private static QTSHttpMusicAPIResult renderDevices(JSONObject reply) {
        if (reply == null) {
            return null;
        }
        ArrayList<QCL_RenderDeviceInfo> devices = new ArrayList<QCL_RenderDeviceInfo>();
        JSONArray items = reply.optJSONArray("devices");
        for (int i = 0; items != null && i < items.length(); i++) {
            QCL_RenderDeviceInfo device = new QCL_RenderDeviceInfo();
            fillDevice(device, items.optJSONObject(i));
            // The render device ID is read from the same item after fillDevice's shared fields.
            device.setDeviceID(items.optJSONObject(i).optString("deviceId"));
            devices.add(device);
        }
        QTSHttpMusicAPIResult result = new QTSHttpMusicAPIResult(devices);
        // One list object backs both the result data and the render-device fields.
        result.setRenderDevices(reply.optString("count"), devices);
        return result;
    }

    private static QTSHttpMusicAPIResult bluetoothDevices(JSONObject reply) {
        if (reply == null) {
            return null;
        }
        ArrayList<QCL_BluetoothDeviceInfo> devices = new ArrayList<QCL_BluetoothDeviceInfo>();
        JSONArray items = reply.optJSONArray("devices");
        for (int i = 0; items != null && i < items.length(); i++) {
            devices.add(bluetoothDevice(items.optJSONObject(i)));
        }
        QTSHttpMusicAPIResult result = new QTSHttpMusicAPIResult(devices);
        // count stays the service's text, as for the other device lists.
        result.setBluetoothDevices(reply.optString("count"), devices);
        return result;
    }

    private static QCL_BluetoothDeviceInfo bluetoothDevice(JSONObject o) {
        QCL_BluetoothDeviceInfo device = new QCL_BluetoothDeviceInfo();
        if (o == null) {
            // A missing object gives an empty device, so callers never get null.
            return device;
        }
        // The shared name, ID and type are set first, then the Bluetooth fields, all as text.
        fillDevice(device, o);
        device.setAdapterId(o.optString("adapterId"));
        device.setDeviceID(o.optString("deviceId"));
        device.setPaired(o.optString("paired"));
        device.setConnected(o.optString("connected"));
        device.setSourcePath(o.optString("sourcePath"));
        device.setVolume(o.optString("volume"));
        device.setLastPlayedTime(o.optString("lastPlayedTime"));
        device.setPlaying(o.optString("playing"));
        device.setRepeatMode(o.optString("repeatMode"));
        device.setShuffleMode(o.optString("shuffleMode"));
        return device;
    }

    /**
     * Fills the fields all device kinds share; null leaves them unset.
     */
    private static void fillDevice(QCL_BaseMultizoneInfo device, JSONObject o) {
        if (o != null) {
            device.setBaseDeviceName(o.optString("name"));
            device.setBaseDeviceID(o.optString("id"));
            device.setBaseDeviceType(o.optString("type"));
        }
    }

    private static HashMap<String, String> toMap(JSONObject o) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (o != null) {
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns numbers and nested values into their text, e.g. 5 into "5".
                map.put(key, o.optString(key));
            }
        }
        return map;
    }

    private static ArrayList<String> toStrings(JSONArray array) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // Non-string entries become their text, and missing ones "".
            list.add(array.optString(i));
        }
        return list;
    }
}
