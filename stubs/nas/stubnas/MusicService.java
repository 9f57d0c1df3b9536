/*
 * Serves the music API and media under /musicstation/ from a MusicLibrary, its own map of music
 * session IDs to users, a fixed set of simulated players and a NasState. handle reads the query
 * and any POST form into one parameter map. It sends the file, cover, radio and share paths to the
 * streaming methods and the api/as_<area>_api.php paths to api, which returns a JSON map. API
 * calls and the library lookups of the streaming methods run while holding the mLibrary lock,
 * after mLibrary.refresh(), and sessions and players are read and changed under that same lock.
 * readParams must run first, and api must set the session thread-local before an area handler
 * runs, because songItem and stationItem build stream addresses from the request's local host:port
 * and sid. Before each player request, every simulated player's position is advanced with tick.
 */
package stubnas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * The NAS stand-in's music service under /musicstation/, every reply computed from the library
 * (MusicLibrary), its own sessions and simulated players, and NasState (accounts, system
 * sessions, whether the service is on, the NAS's identity).
 *
 * Requests: form posts (or GETs) to api/as_&lt;area&gt;_api.php with "act", and "sid" (a music
 * session, from act=login with "ssid" = a system session, or "user" + "pwd" = Base64 password):
 * login (login, verify, info, is_admin, domain, logout), list, search, playlist, file, remote, dmc,
 * bluetooth, mmc. Replies are JSON: "status" 1 with the result, or "status" 0 with "error" (auth,
 * disabled, no_source, too_many, denied, not_found, bad_request) and "msg". Lists give "items",
 * "total", "page" and "pageSize" (page from 1, size 0 = all), sorted by "sort" (title, album,
 * artist, genre, track, filetype, filename, year, rating, duration, disc, albumartist; "" = the
 * list's own order) and "dir" (ASC/DESC). Songs and stations are referred to by link ID (a song's
 * ID, or radio_N), lists of them comma-separated in "songs".
 *
 * Files: api/as_get_file_api.php?sid&amp;f=linkID (HTTP Range; ss=seconds starts a WAV later;
 * addcounts=1 counts a play), api/as_get_cover_api.php?imagepath=cover/ID&amp;mt&amp;sid
 * (size=large for the full picture, else at most 160 px), radio.php?id=N (a station's stream) and
 * share.php?pl_id=ID (a share link's page; &amp;f=linkID plays one of its songs; a password link
 * wants &amp;pwd).
 */
public class MusicService implements HttpHandler {
    static final String APP_VERSION = "5.3.0";
    static final String API_VERSION = "2.1";
    /** The media-streaming add-on's licence: there is none on this NAS. */
    static final boolean MEDIA_STREAMING_LICENSED = false;
    /** The players the NAS streams to only through that add-on. */
    private static final String STREAMED_TYPE = "Nas chromecast device";
    private static final String ADAPTER_ID = "hci0";
    private static final int THUMBNAIL_SIZE = 160;
    private static final int RADIO_SECONDS = 30;

    private final NasState mState;
    private final MusicLibrary mLibrary;
    private final Map<String, String> mSessions = new HashMap<>();
    private final Map<String, PlayerDevice> mDevices = new LinkedHashMap<>();
    private final Random mRandom = new SecureRandom();
    /** The address and port the running request came in on, for the addresses the service gives out. */
    private final ThreadLocal<String> mLocalHost = ThreadLocal.withInitial(() -> "127.0.0.1");
    /** The music session of the request being answered. */
    private final ThreadLocal<String> mSid = new ThreadLocal<>();

    public MusicService(NasState state) {
        mState = state;
        mLibrary = new MusicLibrary(state.getLibraryDir());
        addDevice(new PlayerDevice("nas-output", "NAS Audio Output", "Nas audio output device", PlayerDevice.KIND_REMOTE));
        addDevice(new PlayerDevice("hdmi-0", "NAS HDMI Output", "Nas alsa hdmi device", PlayerDevice.KIND_DMC));
        addDevice(new PlayerDevice("dlna-livingroom", "Living Room TV", "Nas dlna device", PlayerDevice.KIND_DMC));
        addDevice(new PlayerDevice("airplay-kitchen", "Kitchen Speaker", "Nas Airplay device", PlayerDevice.KIND_DMC));
        addDevice(new PlayerDevice("chromecast-lounge", "Lounge Chromecast", STREAMED_TYPE, PlayerDevice.KIND_DMC));
        addDevice(new PlayerDevice("00:11:22:33:44:55", "Desk Speaker", "Nas bluetooth device", PlayerDevice.KIND_BLUETOOTH)).paired = true;
        addDevice(new PlayerDevice("66:77:88:99:AA:BB", "Party Speaker", "Nas bluetooth device", PlayerDevice.KIND_BLUETOOTH));
        addDevice(new PlayerDevice("CC:DD:EE:FF:00:11", "Garden Speaker", "Nas bluetooth device", PlayerDevice.KIND_BLUETOOTH)).inReach = false;
    }

    private PlayerDevice addDevice(PlayerDevice device) {
        mDevices.put(device.id, device);
        return device;
    }

    /** The user signed in to the music service with this sid, null when none is. */
    String userOfSid(String sid) {
        synchronized (mLibrary) {
            return mSessions.get(sid);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/musicstation/".length());
            Map<String, String> params = readParams(exchange);
            switch (path) {
                case "api/as_get_file_api.php":
                    sendSong(exchange, params);
                    break;
                case "api/as_get_cover_api.php":
                    sendCover(exchange, params);
                    break;
                case "radio.php":
                    sendStation(exchange, params);
                    break;
                case "share.php":
                    sendSharePage(exchange, params);
                    break;
                default:
                    String area = path.startsWith("api/as_") && path.endsWith("_api.php") ? path.substring(7, path.length() - 8) : "";
                    if (!area.matches("login|list|search|playlist|file|remote|dmc|bluetooth|mmc")) {
                        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    Map<String, Object> reply;
                    synchronized (mLibrary) {
                        mLibrary.refresh();
                        reply = api(area, params, exchange);
                    }
                    send(exchange, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private Map<String, Object> api(String area, Map<String, String> p, HttpExchange exchange) {
        if ("login".equals(area) && ("login".equals(p.get("act")) || "is_admin".equals(p.get("act")))) {
            return login(p);
        }
        if (!mState.isMusicStationEnabled()) {
            return fail("disabled", "The service is not enabled.");
        }
        String user = mSessions.get(p.getOrDefault("sid", ""));
        if (user == null) {
            return fail("auth", "The session is not valid.");
        }
        mSid.set(p.get("sid"));
        switch (area) {
            case "login":
                return session(user, p, exchange);
            case "list":
                return list(user, p);
            case "search":
                return search(user, p);
            case "playlist":
                return playlist(user, p);
            case "file":
                return file(user, p);
            case "mmc":
                return mmc(user, p);
            default:
                return device(area, user, p);
        }
    }

    // ---- sign-in ----

    private Map<String, Object> login(Map<String, String> p) {
        String user = null;
        String ssid = p.getOrDefault("ssid", "");
        if (!ssid.isEmpty()) {
            user = mState.userOfSystemSid(ssid);
        } else {
            String name = p.getOrDefault("user", "");
            if (mState.checkPassword(name, decodePassword(p.get("pwd"))) && !mState.hasTwoStep(name)) {
                user = name;
            }
        }
        if (user == null) {
            return fail("auth", "authentication failed");
        }
        if ("is_admin".equals(p.get("act"))) {
            return ok("isAdmin", mState.isAdmin(user) ? "1" : "0");
        }
        if (!mState.isMusicStationEnabled()) {
            return fail("disabled", "The service is not enabled.");
        }
        String sid = newSid();
        mSessions.put(sid, user);
        Map<String, Object> reply = mLibrary.sourceFolders().isEmpty() ? fail("no_source", "No content resource added") : ok();
        reply.put("info", loginInfo(user, sid));
        return reply;
    }

    private Map<String, Object> session(String user, Map<String, String> p, HttpExchange exchange) {
        switch (p.getOrDefault("act", "")) {
            case "verify":
                return ok();
            case "logout":
                mSessions.remove(p.get("sid"));
                return ok();
            case "info":
                return ok("info", loginInfo(user, p.get("sid")));
            case "domain":
                Map<String, Object> lan = new LinkedHashMap<>();
                lan.put("eth0", exchange.getLocalAddress().getAddress().getHostAddress());
                Map<String, Object> reply = ok("lanIPs", lan);
                reply.put("myCloudNas", "");
                reply.put("ddns", new ArrayList<>());
                reply.put("extIP", "");
                reply.put("innerPort", Integer.toString(exchange.getLocalAddress().getPort()));
                reply.put("innerPortSsl", "");
                reply.put("externalPort", "");
                reply.put("externalPortSsl", "");
                return reply;
            default:
                return fail("bad_request", "unknown act");
        }
    }

    private Map<String, Object> loginInfo(String user, String sid) {
        boolean admin = mState.isAdmin(user);
        boolean homes = mLibrary.shareFolders().contains(MusicLibrary.HOMES);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("status", "1");
        info.put("sid", sid);
        info.put("userId", user);
        info.put("isAdmin", flag(admin));
        info.put("appVersion", APP_VERSION);
        info.put("apiVersion", API_VERSION);
        info.put("builtinFirmwareVersion", mState.getFirmwareVersion());
        info.put("systemModelName", mState.getModelName());
        info.put("displayModelName", mState.getDisplayModelName());
        info.put("cuid", mState.getCuid());
        info.put("hostName", mState.getHostName());
        info.put("homes", flag(homes));
        info.put("qsync", flag(homes));
        info.put("recycle", "1");
        info.put("createShareFolder", flag(admin));
        info.put("bluetooth", "1");
        info.put("dlna", "1");
        info.put("id3TagEditor", flag(admin));
        info.put("internetRadio", "1");
        info.put("localPlayback", "1");
        info.put("playlistManager", flag(admin));
        info.put("qdmsEnable", flag(MEDIA_STREAMING_LICENSED));
        return info;
    }

    // ---- lists ----

    private Map<String, Object> list(String user, Map<String, String> p) {
        String id = p.getOrDefault("id", "");
        int count = (int) MusicLibrary.number(p.getOrDefault("count", "0"));
        List<MusicLibrary.Song> library = mLibrary.songs(user, "library");
        List<Map<String, Object>> items;
        switch (p.getOrDefault("act", "")) {
            case "songs":
                items = songItems(user, byTitle(library));
                break;
            case "albums":
                items = albumItems(user, library);
                break;
            case "artists":
                items = groupItems(user, library, "artist");
                break;
            case "genres":
                items = groupItems(user, library, "genre");
                break;
            case "recent":
            case "last_import":
                List<MusicLibrary.Song> recent = new ArrayList<>(library);
                recent.sort(Comparator.comparingLong((MusicLibrary.Song s) -> s.addedAt).thenComparingInt(s -> s.id).reversed());
                items = songItems(user, limit(recent, "recent".equals(p.get("act")) ? 0 : 20));
                break;
            case "frequent":
            case "most_played":
                List<MusicLibrary.Song> played = new ArrayList<>();
                for (MusicLibrary.Song song : library) {
                    if (song.playCount > 0) {
                        played.add(song);
                    }
                }
                played.sort(Comparator.comparingInt((MusicLibrary.Song s) -> s.playCount).reversed());
                items = songItems(user, limit(played, "frequent".equals(p.get("act")) ? 0 : 20));
                break;
            case "favorites":
                List<MusicLibrary.Song> favorites = new ArrayList<>();
                for (MusicLibrary.Song song : mLibrary.songs(user, "all")) {
                    if (mLibrary.isFavorite(user, song)) {
                        favorites.add(song);
                    }
                }
                items = songItems(user, byTitle(favorites));
                break;
            case "private":
            case "qsync":
                items = songItems(user, byTitle(mLibrary.songs(user, p.get("act"))));
                break;
            case "trash":
                items = songItems(user, mLibrary.trash(user));
                break;
            case "folders":
                items = new ArrayList<>();
                for (String folder : mLibrary.sourceFolders()) {
                    items.add(folderItem(folder));
                }
                break;
            case "private_folders":
                items = folderItems(user, MusicLibrary.HOMES + "/" + user);
                break;
            case "qsync_folders":
                items = folderItems(user, MusicLibrary.HOMES + "/" + user + "/" + MusicLibrary.QSYNC);
                break;
            case "folder":
                if (!canSeeFolder(user, id)) {
                    return fail("not_found", "no such folder");
                }
                items = folderItems(user, id);
                break;
            case "artist_albums":
                items = albumItems(user, filter(library, "artist", id));
                break;
            case "artist_songs":
                items = songItems(user, byTitle(filter(library, "artist", id)));
                break;
            case "album_songs":
                items = songItems(user, byTrack(filter(mLibrary.songs(user, "all"), "album", id)));
                break;
            case "genre_songs":
                items = songItems(user, byTitle(filter(library, "genre", id)));
                break;
            case "songs_info":
                items = songItems(user, mLibrary.songsOf(user, p.get("songs")));
                break;
            case "random_songs":
                items = songItems(user, random(library, count));
                break;
            case "random_albums":
                items = random(albumItems(user, library), count);
                break;
            case "random_artists":
                items = random(groupItems(user, library, "artist"), count);
                break;
            case "random_genres":
                items = random(groupItems(user, library, "genre"), count);
                break;
            case "random_playlist_songs":
                List<MusicLibrary.Playlist> filled = new ArrayList<>();
                for (MusicLibrary.Playlist playlist : mLibrary.playlists()) {
                    if (mLibrary.canSee(user, playlist) && !mLibrary.playlistSongs(user, playlist).isEmpty()) {
                        filled.add(playlist);
                    }
                }
                items = filled.isEmpty() ? new ArrayList<>()
                        : songItems(user, mLibrary.playlistSongs(user, filled.get(mRandom.nextInt(filled.size()))));
                break;
            case "playlists":
            case "smart_playlists":
            case "all_playlists":
            case "user_playlists":
            case "public_playlists":
                items = playlistItems(user, p.get("act"));
                break;
            case "playlist_songs":
                MusicLibrary.Playlist playlist = mLibrary.playlist(user, id);
                if (playlist == null || !mLibrary.canSee(user, playlist)) {
                    return fail("not_found", "no such playlist");
                }
                items = songItems(user, mLibrary.playlistSongs(user, playlist));
                break;
            case "share_links":
                items = new ArrayList<>();
                for (MusicLibrary.ShareLink link : mLibrary.shareLinks(user)) {
                    items.add(shareLinkItem(link));
                }
                break;
            case "share_link_songs":
                MusicLibrary.ShareLink link = mLibrary.shareLink(id);
                if (link == null || !link.owner.equals(user)) {
                    return fail("not_found", "no such share link");
                }
                items = songItems(user, mLibrary.shareLinkSongs(link));
                break;
            case "radio":
                items = new ArrayList<>();
                for (MusicLibrary.Station station : mLibrary.stations()) {
                    String category = "radiocat_" + station.category;
                    if (items.isEmpty() || !items.get(items.size() - 1).get("linkId").equals(category)) {
                        Map<String, Object> item = item("tuneinmenu", category, station.category);
                        item.put("path", "/" + station.category);
                        items.add(item);
                    }
                }
                break;
            case "radio_category":
                items = new ArrayList<>();
                for (MusicLibrary.Station station : mLibrary.stations()) {
                    if (("radiocat_" + station.category).equals(id)) {
                        items.add(stationItem(station));
                    }
                }
                break;
            case "radio_favorites":
                items = new ArrayList<>();
                for (MusicLibrary.RadioFavorite favorite : mLibrary.radioFavorites(user)) {
                    items.add(radioFavoriteItem(favorite));
                }
                break;
            default:
                return fail("bad_request", "unknown act");
        }
        return page(items, p);
    }

    private Map<String, Object> search(String user, Map<String, String> p) {
        String act = p.getOrDefault("act", "");
        String q = p.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        switch (act) {
            case "songs":
            case "private":
            case "qsync":
                String field = p.getOrDefault("field", "all");
                List<MusicLibrary.Song> found = new ArrayList<>();
                for (MusicLibrary.Song song : mLibrary.songs(user, "songs".equals(act) ? "library" : act)) {
                    String text = "name".equals(field) ? song.title : "artist".equals(field) ? song.artist
                            : "album".equals(field) ? song.album : song.title + "\n" + song.artist + "\n" + song.album;
                    if (text.toLowerCase(Locale.ROOT).contains(q)) {
                        found.add(song);
                    }
                }
                return page(songItems(user, byTitle(found)), p);
            case "radio":
                List<Map<String, Object>> stations = new ArrayList<>();
                for (MusicLibrary.Station station : mLibrary.stations()) {
                    if (station.name.toLowerCase(Locale.ROOT).contains(q) || station.category.toLowerCase(Locale.ROOT).contains(q)) {
                        stations.add(stationItem(station));
                    }
                }
                return page(stations, p);
            case "advanced":
                return page(songItems(user, byTitle(mLibrary.match(user, rules(p)))), p);
            case "keyword":
                return keyword(user, p, q);
            default:
                return fail("bad_request", "unknown act");
        }
    }

    /**
     * The keyword search: songs whose title, artist or album holds the keyword, the albums and
     * artists of those names. KEYWORD gives the first three of each with the count of each.
     */
    private Map<String, Object> keyword(String user, Map<String, String> p, String q) {
        List<MusicLibrary.Song> songs = new ArrayList<>();
        for (MusicLibrary.Song song : mLibrary.songs(user, "library")) {
            if ((song.title + "\n" + song.artist + "\n" + song.album + "\n" + song.albumArtist).toLowerCase(Locale.ROOT).contains(q)) {
                songs.add(song);
            }
        }
        List<Map<String, Object>> albums = new ArrayList<>();
        for (Map<String, Object> album : albumItems(user, songs)) {
            if (album.get("title").toString().toLowerCase(Locale.ROOT).contains(q)) {
                albums.add(album);
            }
        }
        List<Map<String, Object>> artists = new ArrayList<>();
        for (Map<String, Object> artist : groupItems(user, songs, "artist")) {
            if (artist.get("title").toString().toLowerCase(Locale.ROOT).contains(q)) {
                artists.add(artist);
            }
        }
        switch (p.getOrDefault("type", "KEYWORD")) {
            case "SONGS":
                return page(songItems(user, byTitle(songs)), p);
            case "ALBUM":
                return page(albums, p);
            case "ARTIST":
                return page(artists, p);
            case "ALBUM_DETAIL":
                return page(songItems(user, byTrack(filter(songs, "album", p.get("album")))), p);
            case "ARTIST_DETAIL":
                return page(albumItems(user, filter(songs, "artist", p.get("artist"))), p);
            case "ARTIST_DETAIL_SONGS":
                return page(songItems(user, byTitle(filter(songs, "artist", p.get("artist")))), p);
            default:
                List<Map<String, Object>> items = new ArrayList<>(songItems(user, limit(byTitle(songs), 3)));
                items.addAll(albums.subList(0, Math.min(3, albums.size())));
                items.addAll(artists.subList(0, Math.min(3, artists.size())));
                Map<String, Object> reply = ok("items", items);
                reply.put("total", items.size());
                reply.put("page", 1);
                reply.put("pageSize", items.size());
                reply.put("songsTotal", songs.size());
                reply.put("albumsTotal", albums.size());
                reply.put("artistsTotal", artists.size());
                return reply;
        }
    }

    // ---- playlists and share links ----

    private Map<String, Object> playlist(String user, Map<String, String> p) {
        boolean admin = mState.isAdmin(user);
        String act = p.getOrDefault("act", "");
        if ("create".equals(act) || "create_smart".equals(act)) {
            String name = p.getOrDefault("name", "").trim();
            if (name.isEmpty()) {
                return fail("bad_request", "a playlist needs a name");
            }
            if (MusicLibrary.number(p.getOrDefault("count", "0")) > MusicLibrary.MAX_PLAYLIST_SONGS) {
                return fail("too_many", "A playlist holds at most " + MusicLibrary.MAX_PLAYLIST_SONGS + " songs.");
            }
            MusicLibrary.Playlist playlist = mLibrary.newPlaylist(user, name, "create_smart".equals(act));
            configure(playlist, p);
            return ok("id", Integer.toString(playlist.id));
        }
        if ("share".equals(act)) {
            List<Integer> ids = new ArrayList<>();
            for (MusicLibrary.Song song : mLibrary.songsOf(user, p.get("songs"))) {
                ids.add(song.id);
            }
            if (ids.isEmpty()) {
                return fail("bad_request", "no songs to share");
            }
            MusicLibrary.ShareLink link = mLibrary.newShareLink(user, p.getOrDefault("name", ""), MusicLibrary.expiry(p.get("expire")),
                    p.getOrDefault("password", ""), p.getOrDefault("download", "0"), p.getOrDefault("ssl", "0"), ids);
            return ok("id", link.id);
        }
        // a share link is a playlist of its own: deleting its ID deletes the link
        MusicLibrary.ShareLink shared = mLibrary.shareLink(p.get("id"));
        if ("delete".equals(act) && shared != null) {
            if (!admin && !shared.owner.equals(user)) {
                return fail("denied", "Only the share link's creator or an administrator may delete it.");
            }
            mLibrary.removeShareLink(shared);
            return ok();
        }
        MusicLibrary.Playlist playlist = mLibrary.playlist(user, p.containsKey("id") ? p.get("id") : p.get("name"));
        if (playlist == null && "add".equals(act) && p.containsKey("name")) {
            playlist = mLibrary.newPlaylist(user, p.get("name"), false);
            playlist.share = p.getOrDefault("share", "0");
        }
        if (playlist == null || !mLibrary.canSee(user, playlist)) {
            return fail("not_found", "no such playlist");
        }
        if (!mLibrary.canEdit(user, admin, playlist)) {
            return fail("denied", "Only the playlist's creator or an administrator may change it.");
        }
        List<Integer> songs = new ArrayList<>();
        for (MusicLibrary.Song song : mLibrary.songsOf(user, p.get("songs"))) {
            songs.add(song.id);
        }
        switch (act) {
            case "add":
                if (playlist.smart) {
                    return fail("bad_request", "a smart playlist picks its own songs");
                }
                if (playlist.songs.size() + songs.size() > MusicLibrary.MAX_PLAYLIST_SONGS) {
                    return fail("too_many", "A playlist holds at most " + MusicLibrary.MAX_PLAYLIST_SONGS + " songs.");
                }
                playlist.songs.addAll(songs);
                if (!p.getOrDefault("rename", "").isEmpty()) {
                    playlist.name = p.get("rename");
                }
                return ok();
            case "reorder":
                List<Integer> order = new ArrayList<>();
                for (int song : songs) {
                    if (playlist.songs.contains(song) && !order.contains(song)) {
                        order.add(song);
                    }
                }
                for (int song : playlist.songs) {
                    if (!order.contains(song)) {
                        order.add(song);
                    }
                }
                playlist.songs.clear();
                playlist.songs.addAll(order);
                return ok();
            case "remove_songs":
                playlist.songs.removeAll(songs);
                return ok();
            case "delete":
                if (!admin && !playlist.owner.equals(user)) {
                    return fail("denied", "Only the playlist's creator or an administrator may delete it.");
                }
                mLibrary.removePlaylist(playlist);
                return ok();
            case "save":
            case "save_smart":
                configure(playlist, p);
                return ok();
            default:
                return fail("bad_request", "unknown act");
        }
    }

    private void configure(MusicLibrary.Playlist playlist, Map<String, String> p) {
        if (!p.getOrDefault("name", "").trim().isEmpty()) {
            playlist.name = p.get("name").trim();
        }
        playlist.editBy = p.getOrDefault("editBy", playlist.editBy);
        playlist.share = p.getOrDefault("share", playlist.share);
        playlist.opened = p.getOrDefault("opened", playlist.opened);
        if (p.containsKey("expire")) {
            playlist.expire = MusicLibrary.expiry(p.get("expire"));
        }
        if (playlist.smart) {
            playlist.rules.clear();
            playlist.rules.putAll(rules(p));
        }
    }

    private static Map<String, String> rules(Map<String, String> p) {
        Map<String, String> rules = new LinkedHashMap<>();
        for (String key : new String[]{"folder", "title", "artist", "album", "genre", "yearOp", "year", "ratingOp", "rating"}) {
            rules.put(key, p.getOrDefault(key, ""));
        }
        return rules;
    }

    // ---- favourites, rating, tags, trash ----

    private Map<String, Object> file(String user, Map<String, String> p) {
        boolean admin = mState.isAdmin(user);
        String act = p.getOrDefault("act", "");
        List<MusicLibrary.Song> songs = mLibrary.songsOf(user, p.containsKey("songs") ? p.get("songs") : p.get("id"));
        switch (act) {
            case "favorite_add":
            case "favorite_remove":
                for (MusicLibrary.Song song : songs) {
                    if ("favorite_add".equals(act)) {
                        mLibrary.favorites(user).add(song.id);
                    } else {
                        mLibrary.favorites(user).remove(song.id);
                    }
                }
                return songs.isEmpty() ? fail("not_found", "no such song") : ok();
            case "radio_favorite_add":
                MusicLibrary.RadioFavorite favorite = mLibrary.addRadioFavorite(user, p.getOrDefault("name", ""), p.getOrDefault("url", ""),
                        p.getOrDefault("title", ""), p.getOrDefault("image", ""));
                return ok("plId", Integer.toString(favorite.plId));
            case "radio_favorite_remove":
                List<String> ids = Arrays.asList(p.getOrDefault("ids", "").split(","));
                mLibrary.radioFavorites(user).removeIf(f -> ids.contains(Integer.toString(f.plId)));
                return ok();
            case "lyric":
                return songs.isEmpty() ? fail("not_found", "no such song") : ok("lyric", mLibrary.lyrics(songs.get(0)));
            case "rating":
                if (songs.isEmpty()) {
                    return fail("not_found", "no such song");
                }
                MusicLibrary.Song rated = songs.get(0);
                if (!p.getOrDefault("rating", "").isEmpty()) {
                    rated.rating = p.get("rating");
                    mLibrary.saveTags();
                }
                if (!p.getOrDefault("favorite", "").isEmpty()) {
                    if ("0".equals(p.get("favorite"))) {
                        mLibrary.favorites(user).remove(rated.id);
                    } else {
                        mLibrary.favorites(user).add(rated.id);
                    }
                }
                // a song the user rates is one of the user's favourites; taking its rating away
                // takes it out of them
                if (!p.getOrDefault("rating", "").isEmpty()) {
                    if (MusicLibrary.number(p.get("rating")) > 0) {
                        mLibrary.favorites(user).add(rated.id);
                    } else {
                        mLibrary.favorites(user).remove(rated.id);
                    }
                }
                return ok();
            case "id3":
                if (songs.isEmpty()) {
                    return fail("not_found", "no such song");
                }
                MusicLibrary.Song tagged = songs.get(0);
                if (!mLibrary.canChange(user, admin, tagged)) {
                    return fail("denied", "You may not edit this song's tags.");
                }
                tagged.title = p.getOrDefault("title", tagged.title);
                tagged.artist = p.getOrDefault("artist", tagged.artist);
                tagged.album = p.getOrDefault("album", tagged.album);
                tagged.albumArtist = p.getOrDefault("albumArtist", tagged.albumArtist);
                tagged.year = p.getOrDefault("year", tagged.year);
                tagged.genre = p.getOrDefault("genre", tagged.genre);
                tagged.track = p.getOrDefault("track", tagged.track);
                tagged.disc = p.getOrDefault("disc", tagged.disc);
                mLibrary.saveTags();
                return ok();
            case "delete":
            case "recover":
            case "clear_trash":
            case "to_private":
            case "to_public":
                if ("clear_trash".equals(act) && p.getOrDefault("songs", "").isEmpty()) {
                    songs = mLibrary.trash(user);
                }
                for (MusicLibrary.Song song : songs) {
                    if (!mLibrary.canChange(user, admin, song)) {
                        return fail("denied", "You may not change " + song.title + ".");
                    }
                }
                for (MusicLibrary.Song song : songs) {
                    if ("delete".equals(act) || "recover".equals(act)) {
                        song.trashed = "delete".equals(act);
                    } else if ("clear_trash".equals(act)) {
                        if (song.trashed) {
                            mLibrary.erase(song);
                        }
                    } else if (!mLibrary.move(song, user, "to_private".equals(act))) {
                        return fail("bad_request", song.title + " cannot be moved there.");
                    }
                }
                return ok();
            default:
                return fail("bad_request", "unknown act");
        }
    }

    // ---- source folders ----

    private Map<String, Object> mmc(String user, Map<String, String> p) {
        if (!mState.isAdmin(user)) {
            return fail("denied", "Only an administrator may change the source folders.");
        }
        switch (p.getOrDefault("act", "")) {
            case "share_folders":
                List<Map<String, Object>> folders = new ArrayList<>();
                for (String name : mLibrary.shareFolders()) {
                    if (!MusicLibrary.HOMES.equals(name)) {
                        Map<String, Object> folder = new LinkedHashMap<>();
                        folder.put("name", name);
                        folder.put("encodePath", Base64.getEncoder().encodeToString(("/" + name).getBytes(StandardCharsets.UTF_8)));
                        folder.put("source", flag(mLibrary.sourceFolders().contains(name)));
                        folders.add(folder);
                    }
                }
                return ok("folders", folders);
            case "set_source":
                String path;
                try {
                    path = new String(Base64.getDecoder().decode(p.getOrDefault("path", "")), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    path = "";
                }
                return mLibrary.addSourceFolder(path.replaceAll("^/+", "")) ? ok() : fail("not_found", "no such share folder");
            case "volumes":
                // the share folders all lie in the library folder: they count on the first volume
                List<Map<String, Object>> volumes = new ArrayList<>();
                for (NasState.Volume state : mState.getVolumes()) {
                    Map<String, Object> volume = new LinkedHashMap<>();
                    volume.put("label", state.label);
                    volume.put("value", state.number);
                    volume.put("isDefault", flag(volumes.isEmpty()));
                    volume.put("folderCount", volumes.isEmpty() ? mLibrary.shareFolders().size() : 0);
                    volume.put("freeSize", mLibrary.getRoot().getUsableSpace());
                    volumes.add(volume);
                }
                Map<String, Object> reply = ok("volumes", volumes);
                reply.put("pools", new ArrayList<>());
                return reply;
            case "create_folder":
                String made = mLibrary.createShareFolder(p.getOrDefault("name", "").trim(), "1".equals(p.get("random")));
                return made != null ? ok("name", made) : fail("bad_request", "The folder cannot be made with this name.");
            default:
                return fail("bad_request", "unknown act");
        }
    }

    // ---- players ----

    private Map<String, Object> device(String area, String user, Map<String, String> p) {
        String act = p.getOrDefault("act", "");
        for (PlayerDevice device : mDevices.values()) {
            device.tick(this::durationMs);
        }
        if ("remote".equals(area) && "outputs".equals(act)) {
            // Its own outputs and the Chromecast it streams to through the media-streaming add-on;
            // the add-on's licence check says "not licensed", so that one comes without an id.
            Map<String, Object> reply = devices(d -> PlayerDevice.KIND_REMOTE.equals(d.kind) || d.type.startsWith("Nas alsa")
                    || STREAMED_TYPE.equals(d.type));
            reply.put("mediaStreaming", MEDIA_STREAMING_LICENSED ? "licensed" : "not licensed");
            return reply;
        }
        if ("dmc".equals(area) && "renderers".equals(act)) {
            return devices(d -> "Nas dlna device".equals(d.type) || "Nas Airplay device".equals(d.type));
        }
        if ("dmc".equals(area) && "players".equals(act)) {
            return devices(d -> PlayerDevice.KIND_DMC.equals(d.kind));
        }
        if ("bluetooth".equals(area) && ("history".equals(act) || "scan".equals(act))) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (PlayerDevice device : mDevices.values()) {
                // history: every speaker the NAS knows, paired or not; scan: the unpaired ones in reach
                if (PlayerDevice.KIND_BLUETOOTH.equals(device.kind) && ("history".equals(act) || (!device.paired && device.inReach))) {
                    list.add(bluetoothItem(device));
                }
            }
            return deviceList(list);
        }
        if ("remote".equals(area) && "set_playlist".equals(act)) {
            for (PlayerDevice device : mDevices.values()) {
                if (PlayerDevice.KIND_REMOTE.equals(device.kind)) {
                    device.setQueue(playable(user, p.get("songs")));
                }
            }
            return ok();
        }
        if ("remote".equals(area) && "now_playing".equals(act)) {
            return ok("items", queueItems(user, firstOf(PlayerDevice.KIND_REMOTE)));
        }
        PlayerDevice device = mDevices.get(p.getOrDefault("remote".equals(area) ? "zone" : "bluetooth".equals(area) ? "mac" : "player", ""));
        if ("remote".equals(area) && p.getOrDefault("zone", "").isEmpty()) {
            // no zone: the NAS's own (first) audio output
            device = firstOf(PlayerDevice.KIND_REMOTE);
        }
        if (device == null || !device.kind.equals(area)) {
            return fail("not_found", "no such player");
        }
        if ("bluetooth".equals(area) && !"pair".equals(act) && !"status".equals(act) && !device.paired) {
            return fail("denied", "The speaker is not paired.");
        }
        switch (act) {
            case "status":
                if ("remote".equals(area)) {
                    return ok("remote", remoteStatus(device));
                }
                return "dmc".equals(area) ? ok("player", dmcStatus(device)) : ok("device", bluetoothItem(device));
            case "playlist":
                return page(queueItems(user, device), p);
            case "set_playlist":
                device.setQueue(playable(user, p.get("songs")));
                return ok();
            case "play":
                if ("remote".equals(area)) {
                    int index = queueIndex(device, p.get("source"), -1);
                    device.play(index, (long) MusicLibrary.number(p.getOrDefault("time", "0")) * 1000);
                    if ("0".equals(p.get("playing"))) {
                        device.pause();
                    }
                    device.volume = (int) MusicLibrary.number(p.getOrDefault("volume", Integer.toString(device.volume)));
                    device.repeat = (int) MusicLibrary.number(p.getOrDefault("repeat", Integer.toString(device.repeat)));
                    device.filePath = p.getOrDefault("file", "");
                    device.action = p.getOrDefault("action", "play");
                } else if ("bluetooth".equals(area)) {
                    if (!device.connected) {
                        return fail("denied", "The speaker is not connected.");
                    }
                    int index = queueIndex(device, p.get("song"), (int) MusicLibrary.number(p.getOrDefault("index", "-1")));
                    device.volume = (int) MusicLibrary.number(p.getOrDefault("volume", Integer.toString(device.volume)));
                    device.shuffle = "1".equals(p.get("shuffle"));
                    device.play(index, 0);
                } else {
                    device.resume();
                }
                return device.queue.isEmpty() ? fail("bad_request", "nothing to play") : ok("status", "1");
            case "play_now":
                // the renderer keeps count songs of its queue from index (all when count is missing)
                int from = Math.max(0, Math.min((int) MusicLibrary.number(p.getOrDefault("index", "0")), device.queue.size()));
                int count = (int) MusicLibrary.number(p.getOrDefault("count", Integer.toString(device.queue.size())));
                device.queue.subList(Math.min(device.queue.size(), from + Math.max(count, 0)), device.queue.size()).clear();
                device.queue.subList(0, from).clear();
                device.setPlayMode(p.get("mode"));
                device.play(queueIndex(device, p.get("target"), (int) MusicLibrary.number(p.getOrDefault("index", "0"))), 0);
                return device.queue.isEmpty() ? fail("bad_request", "nothing to play") : ok();
            case "pause":
                device.pause();
                return ok();
            case "stop":
                if ("remote".equals(area)) {
                    device.pause();
                    device.action = "stop";
                } else {
                    device.stop();
                }
                return ok("status", "1");
            case "next":
            case "previous":
                device.step("next".equals(act) ? 1 : -1);
                return ok();
            case "jump":
                device.play((int) MusicLibrary.number(p.getOrDefault("index", "0")), 0);
                return ok();
            case "seek":
                device.seek((long) MusicLibrary.number(p.getOrDefault("position", "0")) * 1000);
                return ok();
            case "volume":
                device.volume = Math.max(0, Math.min(100, (int) MusicLibrary.number(p.getOrDefault("volume", "50"))));
                return ok("status", "1");
            case "repeat":
                device.repeat = (int) MusicLibrary.number(p.getOrDefault("mode", "1"));
                return ok("status", "1");
            case "shuffle":
                device.shuffle = "1".equals(p.get("mode"));
                return ok();
            case "play_mode":
                device.setPlayMode(p.get("mode"));
                return ok();
            case "pair":
                if (!device.inReach) {
                    return fail("not_found", "The speaker does not answer.");
                }
                device.paired = true;
                device.connected = true;
                return deviceList(Collections.singletonList(bluetoothItem(device)));
            case "remove":
                device.stop();
                device.paired = false;
                device.connected = false;
                return ok();
            case "connect":
            case "disconnect":
                if ("connect".equals(act) && !device.inReach) {
                    return fail("not_found", "The speaker does not answer.");
                }
                device.connected = "connect".equals(act);
                if (!device.connected) {
                    device.stop();
                }
                return ok();
            default:
                return fail("bad_request", "unknown act");
        }
    }

    /**
     * What the simulated player with this id does now, as the NAS would show it on its own page:
     * state, title (of the track playing), index, queue (titles, comma-separated), position (ms),
     * volume, repeat, shuffle, paired, connected; null when there is no such player.
     */
    public Map<String, String> player(String id) {
        synchronized (mLibrary) {
            PlayerDevice device = mDevices.get(id);
            if (device == null) {
                return null;
            }
            device.tick(this::durationMs);
            List<String> titles = new ArrayList<>();
            for (String linkId : device.queue) {
                MusicLibrary.Song song = mLibrary.song(linkId);
                titles.add(song != null ? song.title : linkId);
            }
            Map<String, String> player = new LinkedHashMap<>();
            player.put("state", device.state);
            player.put("title", device.queue.isEmpty() ? "" : titles.get(Math.min(device.index, titles.size() - 1)));
            player.put("index", Integer.toString(device.index));
            player.put("queue", String.join(",", titles));
            player.put("position", Long.toString(device.positionMs()));
            player.put("volume", Integer.toString(device.volume));
            player.put("repeat", Integer.toString(device.repeat));
            player.put("shuffle", Boolean.toString(device.shuffle));
            player.put("paired", Boolean.toString(device.paired));
            player.put("connected", Boolean.toString(device.connected));
            return player;
        }
    }

    private Map<String, Object> devices(Predicate<PlayerDevice> wanted) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (PlayerDevice device : mDevices.values()) {
            if (wanted.test(device)) {
                Map<String, Object> item = new LinkedHashMap<>();
                // a player the NAS reaches only through the unlicensed add-on can't be addressed
                String id = (STREAMED_TYPE.equals(device.type) && !MEDIA_STREAMING_LICENSED) ? "" : device.id;
                item.put("name", device.name);
                item.put("id", id);
                item.put("type", device.type);
                item.put("deviceId", id);
                list.add(item);
            }
        }
        return deviceList(list);
    }

    private static Map<String, Object> deviceList(List<Map<String, Object>> list) {
        Map<String, Object> reply = ok("count", Integer.toString(list.size()));
        reply.put("devices", list);
        return reply;
    }

    private Map<String, Object> remoteStatus(PlayerDevice device) {
        long position = device.positionMs() / 1000;
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("status", flag(PlayerDevice.PLAY.equals(device.state)));
        status.put("action", device.action);
        status.put("volume", Integer.toString(device.volume));
        status.put("sourcepath", device.current());
        status.put("filepath", device.filePath);
        status.put("lastplayedtime", Long.toString(position));
        status.put("checksoundenable", "1");
        status.put("nextmusic", device.next());
        status.put("repeatmode", Integer.toString(device.repeat));
        status.put("pausetime", PlayerDevice.PAUSE.equals(device.state) ? Long.toString(position) : "0");
        status.put("totaltime", Long.toString(durationMs(device.current()) / 1000));
        status.put("errorcode", "");
        return status;
    }

    private Map<String, Object> dmcStatus(PlayerDevice device) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("status", "OK");
        status.put("deviceName", device.name);
        status.put("playerType", device.type);
        status.put("playerState", device.state);
        status.put("playMode", device.playMode());
        status.put("playlistTitle", "");
        status.put("appType", "MusicStation");
        status.put("trackType", "audio");
        status.put("trackContentType", "audio/wav");
        status.put("trackContent", device.current());
        status.put("currTrack", device.queue.isEmpty() ? "0" : Integer.toString(device.index + 1));
        status.put("totalTracks", Integer.toString(device.queue.size()));
        status.put("currTime", clock(device.positionMs()));
        status.put("totalTime", clock(durationMs(device.current())));
        status.put("volume", Integer.toString(device.volume));
        status.put("repeatMode", Integer.toString(device.repeat));
        status.put("msg", "");
        return status;
    }

    private Map<String, Object> bluetoothItem(PlayerDevice device) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", device.name);
        item.put("id", device.id);
        item.put("type", device.type);
        item.put("adapterId", device.paired ? ADAPTER_ID : "");
        item.put("deviceId", device.id);
        item.put("paired", device.paired ? "Yes" : "No");
        item.put("connected", device.connected ? "Yes" : "No");
        item.put("sourcePath", device.current());
        item.put("volume", Integer.toString(device.volume));
        item.put("lastPlayedTime", Long.toString(device.positionMs() / 1000));
        item.put("playing", PlayerDevice.PLAY.equals(device.state) ? "Yes" : "No");
        item.put("repeatMode", Integer.toString(device.repeat));
        item.put("shuffleMode", flag(device.shuffle));
        return item;
    }

    /** The link IDs among these that name a song the user sees or a radio station. */
    private List<String> playable(String user, String linkIds) {
        List<String> list = new ArrayList<>();
        for (String id : (linkIds != null ? linkIds : "").split(",")) {
            MusicLibrary.Song song = mLibrary.song(id);
            if ((song != null && mLibrary.canSee(user, song)) || mLibrary.station(id.trim()) != null) {
                list.add(id.trim());
            }
        }
        return list;
    }

    /** Where the link ID is in the queue; when missing, the fallback index if valid, else it is added at the end. */
    private static int queueIndex(PlayerDevice device, String linkId, int fallback) {
        int index = device.queue.indexOf(linkId);
        if (index >= 0) {
            return index;
        }
        if (fallback >= 0 && fallback < device.queue.size()) {
            return fallback;
        }
        if (linkId != null && !linkId.isEmpty()) {
            device.queue.add(linkId);
        }
        return device.queue.size() - 1;
    }

    private List<Map<String, Object>> queueItems(String user, PlayerDevice device) {
        List<Map<String, Object>> items = new ArrayList<>();
        if (device != null) {
            for (String id : device.queue) {
                MusicLibrary.Song song = mLibrary.song(id);
                MusicLibrary.Station station = mLibrary.station(id);
                if (song != null) {
                    items.add(songItem(user, song));
                } else if (station != null) {
                    items.add(stationItem(station));
                }
            }
        }
        return items;
    }

    private PlayerDevice firstOf(String kind) {
        for (PlayerDevice device : mDevices.values()) {
            if (device.kind.equals(kind)) {
                return device;
            }
        }
        return null;
    }

    private long durationMs(String linkId) {
        MusicLibrary.Song song = mLibrary.song(linkId);
        return (song != null) ? song.durationMs : 0;
    }

    // ---- items ----

    private Map<String, Object> songItem(String user, MusicLibrary.Song song) {
        Map<String, Object> item = item("music", song.linkId(), song.fileName());
        item.put("id", song.linkId());
        item.put("title", song.title);
        item.put("ext", song.extension());
        // a song of the NAS is at its stream's address, the app's sign of a file not on the phone
        item.put("path", "http://" + mLocalHost.get() + "/musicstation/api/as_get_file_api.php?sid=" + mSid.get() + "&f=" + song.linkId() + "&ext=" + song.extension());
        item.put("filePath", "/" + song.path);
        item.put("realPath", "/share/" + song.path);
        item.put("time", Long.toString(song.addedAt / 1000));
        item.put("size", Long.toString(song.size));
        item.put("artist", song.artist);
        item.put("album", song.album);
        item.put("albumArtist", song.albumArtist);
        item.put("year", song.year);
        item.put("genre", song.genre);
        item.put("disc", song.disc);
        item.put("track", song.track);
        item.put("playTime", Long.toString(song.durationMs));
        item.put("rating", song.rating);
        item.put("favorite", flag(mLibrary.isFavorite(user, song)));
        item.put("playCount", Integer.toString(song.playCount));
        item.put("owner", mLibrary.owner(song));
        item.put("imagePath", imagePath(song));
        return item;
    }

    private List<Map<String, Object>> songItems(String user, List<MusicLibrary.Song> songs) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (MusicLibrary.Song song : songs) {
            items.add(songItem(user, song));
        }
        return items;
    }

    /** One item per album of these songs, in album-name order. */
    private List<Map<String, Object>> albumItems(String user, List<MusicLibrary.Song> songs) {
        Map<String, Map<String, Object>> albums = new LinkedHashMap<>();
        for (MusicLibrary.Song song : byTitle(songs)) {
            String id = mLibrary.albumId(song);
            Map<String, Object> album = albums.get(id);
            if (album == null) {
                album = item("album", id, song.album);
                album.put("albumArtist", song.albumArtistOrArtist());
                album.put("artist", song.albumArtistOrArtist());
                album.put("year", song.year);
                album.put("genre", song.genre);
                album.put("songCount", "0");
                album.put("imagePath", imagePath(null));
                albums.put(id, album);
            }
            grow(album, song);
        }
        return byKey(new ArrayList<>(albums.values()), "title");
    }

    /** One item per artist or genre of these songs, in name order. */
    private List<Map<String, Object>> groupItems(String user, List<MusicLibrary.Song> songs, String by) {
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        for (MusicLibrary.Song song : byTitle(songs)) {
            String id = "artist".equals(by) ? mLibrary.artistId(song) : mLibrary.genreId(song);
            Map<String, Object> group = groups.get(id);
            if (group == null) {
                group = item(by, id, "artist".equals(by) ? song.artist : song.genre);
                group.put("songCount", "0");
                group.put("imagePath", imagePath(null));
                groups.put(id, group);
            }
            grow(group, song);
        }
        return byKey(new ArrayList<>(groups.values()), "title");
    }

    /** Counts one more song in an album, artist or genre item; the first cover found is its cover. */
    private void grow(Map<String, Object> group, MusicLibrary.Song song) {
        group.put("songCount", Integer.toString(Integer.parseInt(group.get("songCount").toString()) + 1));
        if (group.get("imagePath").toString().contains("imagepath=image/")) {
            group.put("imagePath", imagePath(song));
        }
    }

    private Map<String, Object> folderItem(String path) {
        Map<String, Object> item = item("folder", path, path.substring(path.lastIndexOf('/') + 1));
        item.put("path", "/" + path);
        item.put("filePath", "/" + path);
        return item;
    }

    /** A folder's subfolders (by name; a home's sync folder left out) then its songs (by file name). */
    private List<Map<String, Object>> folderItems(String user, String path) {
        List<Map<String, Object>> items = new ArrayList<>();
        File[] children = new File(mLibrary.getRoot(), path).listFiles(File::isDirectory);
        if (children != null) {
            List<String> names = new ArrayList<>();
            for (File child : children) {
                names.add(child.getName());
            }
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            for (String name : names) {
                if (!(path.equals(MusicLibrary.HOMES + "/" + user) && MusicLibrary.QSYNC.equals(name))) {
                    items.add(folderItem(path + "/" + name));
                }
            }
        }
        List<MusicLibrary.Song> songs = new ArrayList<>();
        for (MusicLibrary.Song song : mLibrary.songs(user, "all")) {
            if (song.folder().equals(path)) {
                songs.add(song);
            }
        }
        songs.sort(Comparator.comparing(MusicLibrary.Song::fileName, String.CASE_INSENSITIVE_ORDER));
        items.addAll(songItems(user, songs));
        return items;
    }

    private boolean canSeeFolder(String user, String path) {
        if (path.isEmpty() || path.contains("..") || !new File(mLibrary.getRoot(), path).isDirectory()) {
            return false;
        }
        String top = path.split("/")[0];
        return mLibrary.sourceFolders().contains(top) || path.equals(MusicLibrary.HOMES + "/" + user)
                || path.startsWith(MusicLibrary.HOMES + "/" + user + "/");
    }

    private List<Map<String, Object>> playlistItems(String user, String act) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (MusicLibrary.Playlist playlist : mLibrary.playlists()) {
            boolean wanted;
            switch (act) {
                case "playlists":
                    wanted = !playlist.smart;
                    break;
                case "smart_playlists":
                    wanted = playlist.smart;
                    break;
                case "user_playlists":
                    wanted = !playlist.smart && playlist.owner.equals(user) && !"1".equals(playlist.share);
                    break;
                case "public_playlists":
                    wanted = !playlist.smart && "1".equals(playlist.share);
                    break;
                default:
                    wanted = true;
            }
            if (wanted && mLibrary.canSee(user, playlist)) {
                List<MusicLibrary.Song> songs = mLibrary.playlistSongs(user, playlist);
                Map<String, Object> item = item(playlist.smart ? "smartlist" : "playlist", Integer.toString(playlist.id), playlist.name);
                item.put("owner", playlist.owner);
                item.put("editbyo", playlist.editBy);
                item.put("public", playlist.share);
                item.put("opened", playlist.opened);
                item.put("expire", Long.toString(playlist.expire));
                item.put("songCount", Integer.toString(songs.size()));
                item.put("imagePath", imagePath(songs.isEmpty() ? null : songs.get(0)));
                for (Map.Entry<String, String> rule : playlist.rules.entrySet()) {
                    String key = rule.getKey();
                    key = key.endsWith("Op") ? key.substring(0, key.length() - 2) + "Operator" : key;
                    item.put("filter" + Character.toUpperCase(key.charAt(0)) + key.substring(1), rule.getValue());
                }
                items.add(item);
            }
        }
        return items;
    }

    private Map<String, Object> shareLinkItem(MusicLibrary.ShareLink link) {
        List<MusicLibrary.Song> songs = mLibrary.shareLinkSongs(link);
        Map<String, Object> item = item("sharelink", link.id, link.name);
        item.put("owner", link.owner);
        item.put("expire", Long.toString(link.expire));
        item.put("ssl", link.ssl);
        item.put("songCount", Integer.toString(songs.size()));
        item.put("url", "/musicstation/share.php?pl_id=" + link.id);
        item.put("imagePath", imagePath(songs.isEmpty() ? null : songs.get(0)));
        return item;
    }

    private Map<String, Object> stationItem(MusicLibrary.Station station) {
        Map<String, Object> item = item("radio", station.linkId(), station.name);
        item.put("ext", "mp3");
        item.put("genre", station.category);
        item.put("url", "http://" + mLocalHost.get() + "/musicstation/radio.php?id=" + station.id);
        // like a song's, a station's path is its stream's address (not a file on the phone)
        item.put("path", item.get("url"));
        item.put("imagePath", imagePath(null));
        return item;
    }

    private Map<String, Object> radioFavoriteItem(MusicLibrary.RadioFavorite favorite) {
        MusicLibrary.Station station = stationOfUrl(favorite.url);
        Map<String, Object> item = item("radio", (station != null) ? station.linkId() : "radiofav_" + favorite.plId,
                favorite.name.isEmpty() ? favorite.title : favorite.name);
        item.put("title", favorite.title.isEmpty() ? favorite.name : favorite.title);
        item.put("ext", "mp3");
        item.put("url", favorite.url);
        item.put("path", favorite.url);
        item.put("plId", Integer.toString(favorite.plId));
        item.put("imagePath", favorite.image);
        return item;
    }

    private MusicLibrary.Station stationOfUrl(String url) {
        int at = (url != null) ? url.indexOf("radio.php?id=") : -1;
        return (at < 0) ? null : mLibrary.station("radio_" + url.substring(at + "radio.php?id=".length()));
    }

    private static Map<String, Object> item(String type, String linkId, String name) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", type);
        item.put("linkId", linkId);
        item.put("name", name);
        item.put("title", name);
        return item;
    }

    /**
     * The cover address part: imagepath=cover/ID for a song with a cover, imagepath=image/ (the
     * service's "no cover") for none.
     */
    private String imagePath(MusicLibrary.Song song) {
        File cover = (song != null) ? mLibrary.cover(song) : null;
        if (cover == null) {
            return "api/as_get_cover_api.php?imagepath=image/&mt=0";
        }
        return "api/as_get_cover_api.php?imagepath=cover/" + song.id + "&mt=" + (cover.lastModified() / 1000);
    }

    // ---- order and pages ----

    /**
     * Sorts by "sort" (when given) and "dir", and cuts page "page" of "size" items (size 0: all).
     */
    private static Map<String, Object> page(List<Map<String, Object>> items, Map<String, String> p) {
        String sort = p.getOrDefault("sort", "");
        List<Map<String, Object>> sorted = sort.isEmpty() ? new ArrayList<>(items) : byKey(items, sortKey(sort));
        if ("DESC".equalsIgnoreCase(p.get("dir"))) {
            Collections.reverse(sorted);
        }
        int size = (int) MusicLibrary.number(p.getOrDefault("size", "0"));
        int page = Math.max(1, (int) MusicLibrary.number(p.getOrDefault("page", "1")));
        List<Map<String, Object>> cut = sorted;
        if (size > 0) {
            int from = Math.min(sorted.size(), (page - 1) * size);
            cut = sorted.subList(from, Math.min(sorted.size(), from + size));
        } else {
            page = 1;
        }
        Map<String, Object> reply = ok("items", new ArrayList<>(cut));
        reply.put("total", sorted.size());
        reply.put("page", page);
        reply.put("pageSize", size > 0 ? size : cut.size());
        return reply;
    }

    private static String sortKey(String sort) {
        switch (sort.toLowerCase(Locale.ROOT)) {
            case "filetype":
                return "ext";
            case "filename":
                return "name";
            case "duration":
                return "playTime";
            case "albumartist":
                return "albumArtist";
            default:
                return sort.toLowerCase(Locale.ROOT);
        }
    }

    /** Sorted by one key: as numbers when both values are numbers, else as text without case. */
    private static List<Map<String, Object>> byKey(List<Map<String, Object>> items, String key) {
        List<Map<String, Object>> sorted = new ArrayList<>(items);
        sorted.sort((a, b) -> {
            String x = String.valueOf(a.getOrDefault(key, ""));
            String y = String.valueOf(b.getOrDefault(key, ""));
            if (x.matches("-?\\d+(\\.\\d+)?") && y.matches("-?\\d+(\\.\\d+)?")) {
                return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
            }
            return x.compareToIgnoreCase(y);
        });
        return sorted;
    }

    private static List<MusicLibrary.Song> byTitle(List<MusicLibrary.Song> songs) {
        List<MusicLibrary.Song> sorted = new ArrayList<>(songs);
        sorted.sort(Comparator.comparing((MusicLibrary.Song s) -> s.title, String.CASE_INSENSITIVE_ORDER).thenComparingInt(s -> s.id));
        return sorted;
    }

    private static List<MusicLibrary.Song> byTrack(List<MusicLibrary.Song> songs) {
        List<MusicLibrary.Song> sorted = new ArrayList<>(songs);
        sorted.sort(Comparator.comparingDouble((MusicLibrary.Song s) -> MusicLibrary.number(s.disc))
                .thenComparingDouble(s -> MusicLibrary.number(s.track)).thenComparingInt(s -> s.id));
        return sorted;
    }

    /** The songs of the album, artist or genre with this link ID. */
    private List<MusicLibrary.Song> filter(List<MusicLibrary.Song> songs, String by, String linkId) {
        List<MusicLibrary.Song> list = new ArrayList<>();
        for (MusicLibrary.Song song : songs) {
            String id = "album".equals(by) ? mLibrary.albumId(song) : "artist".equals(by) ? mLibrary.artistId(song) : mLibrary.genreId(song);
            if (id.equals(linkId)) {
                list.add(song);
            }
        }
        return list;
    }

    private static <T> List<T> limit(List<T> list, int count) {
        return (count > 0 && list.size() > count) ? new ArrayList<>(list.subList(0, count)) : list;
    }

    private <T> List<T> random(List<T> list, int count) {
        List<T> shuffled = new ArrayList<>(list);
        Collections.shuffle(shuffled, mRandom);
        return limit(shuffled, count);
    }

    // ---- files ----

    /**
     * Streams a song (or a station) with HTTP Range; ss starts a WAV that many seconds in;
     * addcounts=1 counts a play when the stream starts at its beginning.
     */
    private void sendSong(HttpExchange exchange, Map<String, String> p) throws IOException {
        String user;
        MusicLibrary.Song song;
        byte[] station = null;
        File file = null;
        synchronized (mLibrary) {
            mLibrary.refresh();
            user = mSessions.get(p.getOrDefault("sid", ""));
            if (user == null || !mState.isMusicStationEnabled()) {
                send(exchange, 403, "text/plain", "session not valid".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String linkId = p.getOrDefault("f", "");
            song = mLibrary.song(linkId);
            if (song != null && mLibrary.canSee(user, song) && !song.trashed) {
                file = mLibrary.file(song);
                if ("1".equals(p.get("addcounts")) && rangeStart(exchange) == 0) {
                    mLibrary.countPlay(song);
                }
            } else {
                MusicLibrary.Station found = mLibrary.station(linkId);
                if (found != null) {
                    station = Wav.tone(found.hz, RADIO_SECONDS);
                }
            }
        }
        if (file != null) {
            sendFile(exchange, file, "audio/" + ("mp3".equals(song.extension()) ? "mpeg" : song.extension()),
                    (long) MusicLibrary.number(p.getOrDefault("ss", "0")));
        } else if (station != null) {
            sendRange(exchange, "audio/wav", new byte[0], null, 0, station);
        } else {
            send(exchange, 404, "text/plain", "no such song".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void sendStation(HttpExchange exchange, Map<String, String> p) throws IOException {
        MusicLibrary.Station station;
        synchronized (mLibrary) {
            station = mLibrary.station("radio_" + p.getOrDefault("id", ""));
        }
        if (station == null) {
            send(exchange, 404, "text/plain", "no such station".getBytes(StandardCharsets.UTF_8));
        } else {
            sendRange(exchange, "audio/wav", new byte[0], null, 0, Wav.tone(station.hz, RADIO_SECONDS));
        }
    }

    /** A file, from the second fromSecond on when it is a WAV (with a new header). */
    private static void sendFile(HttpExchange exchange, File file, String type, long fromSecond) throws IOException {
        Wav.Layout wav = (fromSecond > 0) ? Wav.read(file) : null;
        if (wav == null) {
            sendRange(exchange, type, new byte[0], file, 0, null);
            return;
        }
        int block = wav.channels * wav.bitsPerSample / 8;
        long skip = Math.min(wav.dataLength, fromSecond * wav.byteRate() / block * block);
        byte[] header = Wav.header(wav.sampleRate, wav.channels, wav.bitsPerSample, wav.dataLength - skip);
        sendRange(exchange, type, header, file, wav.dataOffset + skip, null);
    }

    /**
     * Sends head followed by the file from offset (or the bytes), honouring a Range request; HEAD
     * gets only the headers.
     */
    private static void sendRange(HttpExchange exchange, String type, byte[] head, File file, long offset, byte[] bytes) throws IOException {
        long bodyLength = (file != null) ? file.length() - offset : bytes.length;
        long total = head.length + bodyLength;
        long start = rangeStart(exchange);
        long end = total - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            if (bounds[0].isEmpty() && !bounds[1].isEmpty()) {
                start = Math.max(0, total - Long.parseLong(bounds[1].trim()));
            } else if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                end = Math.min(end, Long.parseLong(bounds[1].trim()));
            }
            if (start >= total || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int status = (range != null && range.startsWith("bytes=")) ? 206 : 200;
        long length = end - start + 1;
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length);
        try (OutputStream out = exchange.getResponseBody()) {
            long position = start;
            if (position < head.length) {
                int count = (int) Math.min(head.length - position, length);
                out.write(head, (int) position, count);
                position += count;
            }
            long remaining = end + 1 - position;
            long at = position - head.length;
            if (bytes != null) {
                out.write(bytes, (int) at, (int) remaining);
            } else if (remaining > 0) {
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    in.seek(offset + at);
                    byte[] buffer = new byte[16384];
                    while (remaining > 0) {
                        int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                        if (read < 0) {
                            break;
                        }
                        out.write(buffer, 0, read);
                        remaining -= read;
                    }
                }
            }
        }
    }

    private static long rangeStart(HttpExchange exchange) {
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.startsWith("bytes=-")) {
            return (long) MusicLibrary.number(range.substring(6).split("-")[0]);
        }
        return 0;
    }

    /** A song's cover: full size with size=large, else at most 160 px. */
    private void sendCover(HttpExchange exchange, Map<String, String> p) throws IOException {
        File cover = null;
        synchronized (mLibrary) {
            mLibrary.refresh();
            String user = mSessions.get(p.getOrDefault("sid", ""));
            String path = p.getOrDefault("imagepath", "");
            MusicLibrary.Song song = path.startsWith("cover/") ? mLibrary.song(path.substring(6)) : null;
            if (user != null && song != null && mLibrary.canSee(user, song)) {
                cover = mLibrary.cover(song);
            }
        }
        if (cover == null) {
            send(exchange, 404, "text/plain", "no cover".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = cover.getName().endsWith(".png") ? "image/png" : "image/jpeg";
        BufferedImage image = "large".equals(p.get("size")) ? null : ImageIO.read(cover);
        if (image == null || Math.max(image.getWidth(), image.getHeight()) <= THUMBNAIL_SIZE) {
            send(exchange, 200, type, Files.readAllBytes(cover.toPath()));
            return;
        }
        double scale = THUMBNAIL_SIZE / (double) Math.max(image.getWidth(), image.getHeight());
        int width = Math.max(1, (int) (image.getWidth() * scale));
        int height = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        small.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
    }

    /**
     * A share link's page: its songs, each playable through this page; a password link first asks
     * for the password; an unknown or expired link is not found.
     */
    private void sendSharePage(HttpExchange exchange, Map<String, String> p) throws IOException {
        MusicLibrary.ShareLink link;
        List<MusicLibrary.Song> songs;
        File file = null;
        String type = "";
        synchronized (mLibrary) {
            mLibrary.refresh();
            link = mLibrary.shareLink(p.get("pl_id"));
            if (link == null || (link.expire != 0 && link.expire * 1000 < System.currentTimeMillis())) {
                sendHtml(exchange, 404, "<p>This share link is not valid.</p>");
                return;
            }
            if (!link.password.isEmpty() && !link.password.equals(p.getOrDefault("pwd", ""))) {
                sendHtml(exchange, 200, "<form method=\"get\"><input type=\"hidden\" name=\"pl_id\" value=\"" + html(link.id)
                        + "\"/><p>Password: <input type=\"password\" name=\"pwd\"/> <input type=\"submit\" value=\"Open\"/></p></form>");
                return;
            }
            songs = mLibrary.shareLinkSongs(link);
            for (MusicLibrary.Song song : songs) {
                if (song.linkId().equals(p.get("f"))) {
                    file = mLibrary.file(song);
                    type = "audio/" + song.extension();
                }
            }
        }
        if (file != null) {
            sendFile(exchange, file, type, 0);
            return;
        }
        StringBuilder page = new StringBuilder("<h1>" + html(link.name) + "</h1><ol>");
        for (MusicLibrary.Song song : songs) {
            String href = "share.php?pl_id=" + link.id + "&f=" + song.linkId() + (link.password.isEmpty() ? "" : "&pwd=" + encode(link.password));
            page.append("<li><a href=\"").append(html(href)).append("\"").append("1".equals(link.download) ? " download" : "")
                    .append(">").append(html(song.title)).append("</a> ").append(html(song.artist)).append("</li>");
        }
        sendHtml(exchange, 200, page.append("</ol>").toString());
    }

    // ---- plumbing ----

    private static Map<String, Object> ok() {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", 1);
        return reply;
    }

    private static Map<String, Object> ok(String key, Object value) {
        Map<String, Object> reply = ok();
        reply.put(key, value);
        return reply;
    }

    private static Map<String, Object> fail(String error, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", 0);
        reply.put("error", error);
        reply.put("msg", message);
        return reply;
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    /** "H:MM:SS" */
    private static String clock(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private String newSid() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder sid = new StringBuilder();
        for (byte b : bytes) {
            sid.append(String.format("%02x", b));
        }
        return sid.toString();
    }

    private static String decodePassword(String encoded) {
        try {
            return new String(Base64.getDecoder().decode(encoded != null ? encoded.trim() : ""), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private Map<String, String> readParams(HttpExchange exchange) throws IOException {
        mLocalHost.set(exchange.getLocalAddress().getAddress().getHostAddress() + ":" + exchange.getLocalAddress().getPort());
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    body.write(buffer, 0, read);
                }
                parseForm(body.toString("UTF-8"), params);
            }
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!name.isEmpty()) {
                params.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return text;
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendHtml(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Shared music</title></head><body>" + body + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod()) || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
