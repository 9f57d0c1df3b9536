package stubnas;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The music library of the NAS stand-in and what the music service keeps about it.
 *
 * The library is a folder: each top-level folder is a share folder of the NAS, and the songs under
 * the share folders chosen as source folders make the shared library (at first every share folder
 * but "homes"). homes/&lt;user&gt;/ is the user's private collection and homes/&lt;user&gt;/.Qsync/
 * the user's sync folder. Songs are audio files (WAV gives a duration); their tags and ratings are
 * in "tags.txt" beside the folders, one tab-separated line per song: path, title, artist, album,
 * album artist, genre, year, track, disc, rating (lines starting with "#" are comments; a song
 * without a line is titled by its file name). A cover is a .png or .jpg with the song's name, or
 * cover.png / cover.jpg in its folder; lyrics are a .lrc with the song's name.
 *
 * Beside the files it keeps, per run: song IDs, favourites and favourite radio stations per user,
 * play counts, the trash can, playlists and smart playlists, share links, and a small radio
 * directory. Tag and rating changes are written back to tags.txt; moving a song between the
 * shared library and a private collection moves its file. Not thread-safe: the music service
 * uses it under its own lock.
 */
class MusicLibrary {
    static final String TAGS_FILE = "tags.txt";
    static final String HOMES = "homes";
    static final String QSYNC = ".Qsync";
    /** The most songs a playlist may hold. */
    static final int MAX_PLAYLIST_SONGS = 600;

    private static final Set<String> AUDIO_EXTENSIONS = new HashSet<>(Arrays.asList("wav", "mp3", "flac", "m4a", "aac", "ogg"));

    /** One song: its file (path relative to the library, with "/"), tags and counts. */
    static final class Song {
        final int id;
        String path;
        String title = "";
        String artist = "";
        String album = "";
        String albumArtist = "";
        String genre = "";
        String year = "";
        String track = "";
        String disc = "";
        String rating = "";
        long durationMs;
        long size;
        long addedAt;
        int playCount;
        boolean trashed;

        Song(int id, String path) {
            this.id = id;
            this.path = path;
        }

        String linkId() {
            return Integer.toString(id);
        }

        String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        String folder() {
            int slash = path.lastIndexOf('/');
            return slash < 0 ? "" : path.substring(0, slash);
        }

        String extension() {
            String name = fileName();
            int dot = name.lastIndexOf('.');
            return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        }

        /** The album's artist, else the song's artist. */
        String albumArtistOrArtist() {
            return albumArtist.isEmpty() ? artist : albumArtist;
        }
    }

    /** A playlist or (with rules) a smart playlist. */
    static final class Playlist {
        final int id;
        final String owner;
        String name;
        final boolean smart;
        String editBy = "1";
        String share = "0";
        String opened = "0";
        long expire;
        final List<Integer> songs = new ArrayList<>();
        final Map<String, String> rules = new LinkedHashMap<>();

        Playlist(int id, String owner, String name, boolean smart) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.smart = smart;
        }
    }

    /** A share link: songs anyone with the link may play, until it expires (0 never). */
    static final class ShareLink {
        final String id;
        final String owner;
        final String name;
        final long expire;
        final String password;
        final String download;
        final String ssl;
        final List<Integer> songs;

        ShareLink(String id, String owner, String name, long expire, String password, String download, String ssl, List<Integer> songs) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.expire = expire;
            this.password = password;
            this.download = download;
            this.ssl = ssl;
            this.songs = songs;
        }
    }

    /** A station of the radio directory; it streams a tone of its own pitch. */
    static final class Station {
        final int id;
        final String name;
        final String category;
        final int hz;

        Station(int id, String name, String category, int hz) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.hz = hz;
        }

        String linkId() {
            return "radio_" + id;
        }
    }

    /** A radio station a user keeps as favourite. */
    static final class RadioFavorite {
        final int plId;
        final String name;
        final String url;
        final String title;
        final String image;

        RadioFavorite(int plId, String name, String url, String title, String image) {
            this.plId = plId;
            this.name = name;
            this.url = url;
            this.title = title;
            this.image = image;
        }
    }

    private final File mRoot;
    private final Map<Integer, Song> mSongs = new LinkedHashMap<>();
    private int mNextSongId = 1;
    private long mTagsModified = -1;
    private Set<String> mSourceFolders = null;
    private final Map<String, Set<Integer>> mFavorites = new HashMap<>();
    private final Map<String, List<RadioFavorite>> mRadioFavorites = new HashMap<>();
    private int mNextRadioFavoriteId = 1;
    private final Map<Integer, Playlist> mPlaylists = new LinkedHashMap<>();
    private int mNextPlaylistId = 1;
    private final Map<String, ShareLink> mShareLinks = new LinkedHashMap<>();
    private final List<Station> mStations = new ArrayList<>();
    private final Map<String, Integer> mAlbumIds = new HashMap<>();
    private final Map<String, Integer> mArtistIds = new HashMap<>();
    private final Map<String, Integer> mGenreIds = new HashMap<>();

    MusicLibrary(File root) {
        mRoot = root;
        mStations.add(new Station(1, "Stand-in Jazz 101", "Jazz", 330));
        mStations.add(new Station(2, "Night Blues Radio", "Jazz", 392));
        mStations.add(new Station(3, "Classic Hall FM", "Classical", 440));
        mStations.add(new Station(4, "Morning Strings", "Classical", 494));
        mStations.add(new Station(5, "City News Talk", "News", 262));
    }

    File getRoot() {
        return mRoot;
    }

    // ---- files ----

    /**
     * Brings the songs in line with the folder: new audio files get the next IDs, vanished ones
     * go (with their place in playlists kept out), and the tags are read again when tags.txt
     * changed.
     */
    void refresh() {
        if (mSourceFolders == null) {
            mSourceFolders = new LinkedHashSet<>(shareFolders());
            mSourceFolders.remove(HOMES);
        }
        Map<String, File> files = new HashMap<>();
        collect(mRoot, "", files);
        Set<String> known = new HashSet<>();
        for (Song song : new ArrayList<>(mSongs.values())) {
            if (files.containsKey(song.path)) {
                known.add(song.path);
            } else {
                mSongs.remove(song.id);
            }
        }
        List<String> added = new ArrayList<>(files.keySet());
        Collections.sort(added);
        for (String path : added) {
            if (!known.contains(path)) {
                File file = files.get(path);
                Song song = new Song(mNextSongId++, path);
                song.title = baseName(song.fileName());
                song.addedAt = file.lastModified();
                song.size = file.length();
                Wav.Layout wav = Wav.read(file);
                song.durationMs = (wav != null) ? wav.durationMs() : 0;
                mSongs.put(song.id, song);
                mTagsModified = -1;
            }
        }
        File tags = new File(mRoot, TAGS_FILE);
        if (tags.lastModified() != mTagsModified) {
            readTags(tags);
        }
    }

    private void collect(File dir, String prefix, Map<String, File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String path = prefix.isEmpty() ? child.getName() : prefix + "/" + child.getName();
            if (child.isDirectory()) {
                collect(child, path, out);
            } else if (!prefix.isEmpty() && AUDIO_EXTENSIONS.contains(extension(child.getName()))) {
                out.put(path, child);
            }
        }
    }

    private void readTags(File tags) {
        mTagsModified = tags.lastModified();
        if (!tags.isFile()) {
            return;
        }
        Map<String, Song> byPath = new HashMap<>();
        for (Song song : mSongs.values()) {
            byPath.put(song.path, song);
        }
        try {
            for (String line : Files.readAllLines(tags.toPath(), StandardCharsets.UTF_8)) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t", -1);
                Song song = byPath.get(f[0]);
                if (song != null) {
                    song.title = field(f, 1, baseName(song.fileName()));
                    song.artist = field(f, 2, "");
                    song.album = field(f, 3, "");
                    song.albumArtist = field(f, 4, "");
                    song.genre = field(f, 5, "");
                    song.year = field(f, 6, "");
                    song.track = field(f, 7, "");
                    song.disc = field(f, 8, "");
                    song.rating = field(f, 9, "");
                }
            }
        } catch (IOException e) {
            System.err.println("music library: cannot read " + tags + ": " + e);
        }
    }

    /** Writes every song's tags and rating to tags.txt. */
    void saveTags() {
        StringBuilder out = new StringBuilder("# path\ttitle\tartist\talbum\talbum artist\tgenre\tyear\ttrack\tdisc\trating\n");
        List<Song> songs = new ArrayList<>(mSongs.values());
        songs.sort((a, b) -> a.path.compareTo(b.path));
        for (Song s : songs) {
            out.append(String.join("\t", s.path, clean(s.title), clean(s.artist), clean(s.album), clean(s.albumArtist),
                    clean(s.genre), clean(s.year), clean(s.track), clean(s.disc), clean(s.rating))).append('\n');
        }
        File tags = new File(mRoot, TAGS_FILE);
        try {
            Files.write(tags.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
            mTagsModified = tags.lastModified();
        } catch (IOException e) {
            System.err.println("music library: cannot write " + tags + ": " + e);
        }
    }

    File file(Song song) {
        return new File(mRoot, song.path);
    }

    /** The song's cover picture, null when it has none. */
    File cover(Song song) {
        String base = baseName(song.fileName());
        for (String name : new String[]{base + ".png", base + ".jpg", "cover.png", "cover.jpg"}) {
            File file = new File(file(song).getParentFile(), name);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /** The song's lyrics, "" when it has none. */
    String lyrics(Song song) {
        File file = new File(file(song).getParentFile(), baseName(song.fileName()) + ".lrc");
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    // ---- where songs lie and who sees them ----

    /** The NAS's share folders: the top-level folders of the library. */
    List<String> shareFolders() {
        List<String> names = new ArrayList<>();
        File[] children = mRoot.listFiles(File::isDirectory);
        if (children != null) {
            for (File child : children) {
                names.add(child.getName());
            }
        }
        Collections.sort(names);
        return names;
    }

    List<String> sourceFolders() {
        return new ArrayList<>(mSourceFolders);
    }

    boolean addSourceFolder(String name) {
        if (!shareFolders().contains(name) || HOMES.equals(name)) {
            return false;
        }
        mSourceFolders.add(name);
        return true;
    }

    /**
     * Makes a share folder; with unique set a taken name gets a number. The name made, or null
     * when it is taken or not a plain name.
     */
    String createShareFolder(String name, boolean unique) {
        if (name == null || name.isEmpty() || name.contains("/") || name.startsWith(".")) {
            return null;
        }
        String made = name;
        for (int i = 2; new File(mRoot, made).exists(); i++) {
            if (!unique) {
                return null;
            }
            made = name + "_" + i;
        }
        return new File(mRoot, made).mkdirs() ? made : null;
    }

    /**
     * Where the song lies: "library" (a source folder), "private" or "qsync" (with owner), or ""
     * for a share folder that is no source.
     */
    String area(Song song) {
        String[] parts = song.path.split("/");
        if (HOMES.equals(parts[0])) {
            return (parts.length > 3 && QSYNC.equals(parts[2])) ? "qsync" : "private";
        }
        return mSourceFolders.contains(parts[0]) ? "library" : "";
    }

    /** The user whose home holds the song, "" for the shared library. */
    String owner(Song song) {
        String[] parts = song.path.split("/");
        return (HOMES.equals(parts[0]) && parts.length > 2) ? parts[1] : "";
    }

    boolean canSee(String user, Song song) {
        String area = area(song);
        return "library".equals(area) || (!area.isEmpty() && owner(song).equals(user));
    }

    Song song(String linkId) {
        try {
            return mSongs.get(Integer.parseInt(linkId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The songs (not in the trash) the user sees in an area: "library", "private", "qsync" or
     * "all", in ID order.
     */
    List<Song> songs(String user, String area) {
        List<Song> list = new ArrayList<>();
        for (Song song : mSongs.values()) {
            if (!song.trashed && canSee(user, song) && ("all".equals(area) || area(song).equals(area))) {
                list.add(song);
            }
        }
        return list;
    }

    /** The songs with these link IDs (comma-separated) the user sees, trashed ones too. */
    List<Song> songsOf(String user, String linkIds) {
        List<Song> list = new ArrayList<>();
        if (linkIds != null) {
            for (String id : linkIds.split(",")) {
                Song song = song(id);
                if (song != null && canSee(user, song)) {
                    list.add(song);
                }
            }
        }
        return list;
    }

    List<Song> trash(String user) {
        List<Song> list = new ArrayList<>();
        for (Song song : mSongs.values()) {
            if (song.trashed && canSee(user, song)) {
                list.add(song);
            }
        }
        return list;
    }

    /** The user may delete, move and retag: an administrator, or the owner of a home's song. */
    boolean canChange(String user, boolean admin, Song song) {
        return admin || owner(song).equals(user);
    }

    // ---- albums, artists, genres ----

    String albumId(Song song) {
        return "album_" + id(mAlbumIds, song.album + "\n" + song.albumArtistOrArtist());
    }

    String artistId(Song song) {
        return "artist_" + id(mArtistIds, song.artist);
    }

    String genreId(Song song) {
        return "genre_" + id(mGenreIds, song.genre);
    }

    private static int id(Map<String, Integer> ids, String key) {
        Integer id = ids.get(key);
        if (id == null) {
            id = ids.size() + 1;
            ids.put(key, id);
        }
        return id;
    }

    // ---- changes to songs ----

    void countPlay(Song song) {
        song.playCount++;
    }

    boolean isFavorite(String user, Song song) {
        return favorites(user).contains(song.id);
    }

    Set<Integer> favorites(String user) {
        return mFavorites.computeIfAbsent(user, u -> new LinkedHashSet<>());
    }

    /** Moves a song from the shared library to the user's private collection, or back to the first source folder. */
    boolean move(Song song, String user, boolean toPrivate) {
        String target;
        if (toPrivate) {
            if (!"library".equals(area(song))) {
                return false;
            }
            target = HOMES + "/" + user;
        } else {
            if (!"private".equals(area(song)) || mSourceFolders.isEmpty()) {
                return false;
            }
            target = mSourceFolders.iterator().next();
        }
        String path = target + "/" + song.fileName();
        for (int i = 2; new File(mRoot, path).exists(); i++) {
            path = target + "/" + baseName(song.fileName()) + " (" + i + ")." + song.extension();
        }
        File to = new File(mRoot, path);
        try {
            to.getParentFile().mkdirs();
            Files.move(file(song).toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            return false;
        }
        song.path = path;
        saveTags();
        return true;
    }

    /** Deletes the song's file for good. */
    void erase(Song song) {
        file(song).delete();
        mSongs.remove(song.id);
        saveTags();
    }

    // ---- playlists ----

    Playlist newPlaylist(String owner, String name, boolean smart) {
        Playlist playlist = new Playlist(mNextPlaylistId++, owner, name, smart);
        mPlaylists.put(playlist.id, playlist);
        return playlist;
    }

    /** The playlist with this ID, or else the user's (then any visible) one with this name. */
    Playlist playlist(String user, String idOrName) {
        if (idOrName == null) {
            return null;
        }
        try {
            Playlist playlist = mPlaylists.get(Integer.parseInt(idOrName.trim()));
            if (playlist != null) {
                return playlist;
            }
        } catch (NumberFormatException e) {
            // a name
        }
        Playlist found = null;
        for (Playlist playlist : mPlaylists.values()) {
            if (playlist.name.equals(idOrName) && canSee(user, playlist)) {
                if (playlist.owner.equals(user)) {
                    return playlist;
                }
                found = playlist;
            }
        }
        return found;
    }

    List<Playlist> playlists() {
        return new ArrayList<>(mPlaylists.values());
    }

    /** Own playlists, and others' while shared with the NAS's users and not expired. */
    boolean canSee(String user, Playlist playlist) {
        return playlist.owner.equals(user)
                || ("1".equals(playlist.share) && (playlist.expire == 0 || playlist.expire * 1000 > System.currentTimeMillis()));
    }

    boolean canEdit(String user, boolean admin, Playlist playlist) {
        return admin || playlist.owner.equals(user) || (canSee(user, playlist) && "0".equals(playlist.editBy));
    }

    void removePlaylist(Playlist playlist) {
        mPlaylists.remove(playlist.id);
    }

    /** The songs of a playlist the user sees: stored ones in order, or a smart one's matches. */
    List<Song> playlistSongs(String user, Playlist playlist) {
        if (playlist.smart) {
            return match(user, playlist.rules);
        }
        List<Song> list = new ArrayList<>();
        for (int id : playlist.songs) {
            Song song = mSongs.get(id);
            if (song != null && !song.trashed && canSee(user, song)) {
                list.add(song);
            }
        }
        return list;
    }

    /**
     * The songs matching smart-playlist rules: folder (default/library, private, qsync, all),
     * text that title, artist, album, genre contain, year with yearOp ("=" also for "from,to",
     * "&gt;", "&lt;"), rating with ratingOp.
     */
    List<Song> match(String user, Map<String, String> rules) {
        String folder = rules.getOrDefault("folder", "");
        String area = (folder.isEmpty() || "default".equals(folder)) ? "library" : folder;
        List<Song> list = new ArrayList<>();
        for (Song song : songs(user, area)) {
            if (contains(song.title, rules.get("title")) && contains(song.artist, rules.get("artist"))
                    && contains(song.album, rules.get("album")) && contains(song.genre, rules.get("genre"))
                    && compare(song.year, rules.get("yearOp"), rules.get("year"))
                    && compare(song.rating, rules.get("ratingOp"), rules.get("rating"))) {
                list.add(song);
            }
        }
        return list;
    }

    private static boolean contains(String value, String part) {
        return part == null || part.isEmpty() || value.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private static boolean compare(String value, String operator, String rule) {
        if (rule == null || rule.isEmpty()) {
            return true;
        }
        double have = number(value);
        String[] bounds = rule.split(",");
        if (bounds.length == 2) {
            return have >= number(bounds[0]) && have <= number(bounds[1]);
        }
        double want = number(bounds[0]);
        if (">".equals(operator)) {
            return have > want;
        }
        if ("<".equals(operator)) {
            return have < want;
        }
        return have == want;
    }

    static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // ---- share links ----

    ShareLink newShareLink(String owner, String name, long expire, String password, String download, String ssl, List<Integer> songs) {
        ShareLink link = new ShareLink(UUID.randomUUID().toString().replace("-", "").substring(0, 10), owner, name, expire,
                password, download, ssl, songs);
        mShareLinks.put(link.id, link);
        return link;
    }

    ShareLink shareLink(String id) {
        return (id != null) ? mShareLinks.get(id) : null;
    }

    void removeShareLink(ShareLink link) {
        mShareLinks.remove(link.id);
    }

    List<ShareLink> shareLinks(String owner) {
        List<ShareLink> list = new ArrayList<>();
        for (ShareLink link : mShareLinks.values()) {
            if (link.owner.equals(owner)) {
                list.add(link);
            }
        }
        return list;
    }

    List<Song> shareLinkSongs(ShareLink link) {
        List<Song> list = new ArrayList<>();
        for (int id : link.songs) {
            Song song = mSongs.get(id);
            if (song != null && !song.trashed) {
                list.add(song);
            }
        }
        return list;
    }

    // ---- radio ----

    List<Station> stations() {
        return mStations;
    }

    Station station(String linkId) {
        for (Station station : mStations) {
            if (station.linkId().equals(linkId)) {
                return station;
            }
        }
        return null;
    }

    List<RadioFavorite> radioFavorites(String user) {
        return mRadioFavorites.computeIfAbsent(user, u -> new ArrayList<>());
    }

    RadioFavorite addRadioFavorite(String user, String name, String url, String title, String image) {
        RadioFavorite favorite = new RadioFavorite(mNextRadioFavoriteId++, name, url, title, image);
        radioFavorites(user).add(favorite);
        return favorite;
    }

    // ---- text ----

    /**
     * Seconds since 1970 for an expiry: "" never (0), "+N days", or a date "yyyy/M/d H:m[:s]".
     */
    static long expiry(String text) {
        if (text == null || text.trim().isEmpty()) {
            return 0;
        }
        String value = text.trim();
        if (value.startsWith("+")) {
            return System.currentTimeMillis() / 1000 + (long) number(value.substring(1).replace("days", "").replace("day", "")) * 86400;
        }
        for (String pattern : new String[]{"yyyy/M/d H:m:s", "yyyy/M/d H:m", "yyyy/M/d"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(value).getTime() / 1000;
            } catch (ParseException e) {
                // the next pattern
            }
        }
        return 0;
    }

    static String baseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    private static String extension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static String field(String[] fields, int index, String fallback) {
        return (index < fields.length && !fields[index].isEmpty()) ? fields[index] : fallback;
    }

    private static String clean(String text) {
        return text == null ? "" : text.replace('\t', ' ').replace('\n', ' ');
    }
}
