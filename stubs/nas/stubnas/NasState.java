package stubnas;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of the NAS stand-in, shared by its system CGIs (SystemCgi) and its music service
 * (MusicService): accounts (password, administrator flag, optional 2-step verification with its
 * emergency way), system sessions and remembered tokens, the NAS's identity, its app-center
 * packages (the music service, the multimedia console and a media-streaming add-on that is never
 * licensed), volumes and pools, share folders, first-setup settings, and the folder of the music
 * library. Every method is synchronized: the server answers on several threads.
 *
 * Defaults: accounts "admin"/"admin" (administrator) and "guest"/"guest"; firmware 5.1.0; the
 * music service and the multimedia console installed and enabled; one volume in one pool; the NAS
 * set up already.
 */
public class NasState {

    static final String PACKAGE_MUSIC = "MusicStation";
    static final String PACKAGE_MULTIMEDIA_CONSOLE = "MultimediaConsole";
    static final String PACKAGE_MEDIA_STREAMING = "MediaStreamingAddOn";
    static final int EMERGENCY_TRY_LIMIT = 5;

    /** One account. */
    static class User {
        final String name;
        String password;
        boolean admin;
        boolean enabled = true;
        String email = "";
        // 2-step verification is on when this is not null
        String securityCode = null;
        // the emergency way when the phone is lost: "email" or "question"
        String secondaryMethod = "email";
        String securityQuestion = "";
        String securityAnswer = "";
        String mailedCode = null;
        int emergencyTryCount = 0;

        User(String name, String password, boolean admin) {
            this.name = name;
            this.password = password;
            this.admin = admin;
        }
    }

    /** One app-center package. Status: -1 none, 0 queued, 1 downloading, 2 downloaded, 3 installing, 5 installed. */
    static class Package {
        final String name;
        final String displayName;
        final String version;
        final int volumeSelect;
        boolean installed;
        boolean enabled;
        int status;
        int downloadPercent = -1;
        int installPercent = -1;
        int volume = 1;

        Package(String name, String displayName, String version, int volumeSelect, boolean installed, boolean enabled) {
            this.name = name;
            this.displayName = displayName;
            this.version = version;
            this.volumeSelect = volumeSelect;
            this.installed = installed;
            this.enabled = enabled;
            this.status = installed ? 5 : -1;
        }
    }

    /** One volume. Status 0 ready, below 0 not usable. */
    static class Volume {
        final int number;
        final String label;
        final int status;
        final int poolId;

        Volume(int number, String label, int status, int poolId) {
            this.number = number;
            this.label = label;
            this.status = status;
            this.poolId = poolId;
        }
    }

    private static final List<String> TIMEZONES = Arrays.asList(
            "(GMT-08:00) Pacific Time", "(GMT-05:00) Eastern Time", "(GMT+00:00) London",
            "(GMT+01:00) Berlin", "(GMT+08:00) Taipei", "(GMT+09:00) Tokyo");

    private final File mLibraryDir;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final Map<String, String> mSystemSids = new HashMap<>();
    private final Map<String, String> mQtokens = new HashMap<>();
    private final Map<String, Package> mPackages = new LinkedHashMap<>();
    private final List<Volume> mVolumes = new ArrayList<>();
    private final List<String> mShareFolders = new ArrayList<>(Arrays.asList("Multimedia", "Public", "homes"));

    private String mHostName = "NAS-STANDIN";
    private final String mModelName = "SN-420";
    private final String mDisplayModelName = "SN-420 Stand-in";
    private String mFirmwareVersion = "5.1.0";
    private final String mFirmwareBuild = "20240101";
    private final String mCuid = "00A1B2C3D4E5";
    private final String mMacAddress = "00:A1:B2:C3:D4:E5";
    private final boolean mHal = true;
    private final boolean mZfs = false;
    private final boolean mMailServiceEnabled = true;
    private boolean mInitialized = true;
    private int mTimezone = 2;
    private String mTimeServer = "pool.ntp.org";
    private String mLanUsage = "STATIC";

    public NasState(File libraryDir) {
        mLibraryDir = libraryDir;
        mUsers.put("admin", new User("admin", "admin", true));
        mUsers.put("guest", new User("guest", "guest", false));
        mPackages.put(PACKAGE_MUSIC, new Package(PACKAGE_MUSIC, "Music Service", "5.3.0", 1, true, true));
        mPackages.put(PACKAGE_MULTIMEDIA_CONSOLE, new Package(PACKAGE_MULTIMEDIA_CONSOLE, "Multimedia Console", "1.5.0", 0, true, true));
        mPackages.put(PACKAGE_MEDIA_STREAMING, new Package(PACKAGE_MEDIA_STREAMING, "Media Streaming add-on", "1.0.0", 0, true, true));
        mVolumes.add(new Volume(1, "DataVol1", 0, 1));
    }

    // ---- what the music service asks ----

    /** The account exists, is not disabled and has this password. */
    public synchronized boolean checkPassword(String user, String password) {
        User account = mUsers.get(user);
        return account != null && account.enabled && account.password.equals(password);
    }

    public synchronized boolean isAdmin(String user) {
        User account = mUsers.get(user);
        return account != null && account.admin;
    }

    /** The account a system session id belongs to, null when the NAS knows no such session. */
    public synchronized String userOfSystemSid(String sid) {
        return sid == null ? null : mSystemSids.get(sid);
    }

    public synchronized String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public synchronized String getModelName() {
        return mModelName;
    }

    public synchronized String getDisplayModelName() {
        return mDisplayModelName;
    }

    public synchronized String getCuid() {
        return mCuid;
    }

    public synchronized String getHostName() {
        return mHostName;
    }

    public synchronized String getMacAddress() {
        return mMacAddress;
    }

    /** The music service package is installed and switched on. */
    public synchronized boolean isMusicStationEnabled() {
        Package music = mPackages.get(PACKAGE_MUSIC);
        return music.installed && music.enabled;
    }

    public File getLibraryDir() {
        return mLibraryDir;
    }

    /** The account signs in with 2-step verification. */
    public synchronized boolean hasTwoStep(String user) {
        User account = mUsers.get(user);
        return account != null && account.securityCode != null;
    }

    /** The media-streaming add-on's licence check: there is no licence on this NAS. */
    public boolean isMediaStreamingLicensed() {
        return false;
    }

    /** The NAS's share folders. */
    public synchronized List<String> getShareFolders() {
        return new ArrayList<>(mShareFolders);
    }

    // ---- what tests vary ----

    public synchronized void setFirmwareVersion(String firmwareVersion) {
        mFirmwareVersion = firmwareVersion;
    }

    public synchronized void setMusicStationEnabled(boolean enabled) {
        mPackages.get(PACKAGE_MUSIC).enabled = enabled;
    }

    /** Installs (enabled) or removes the music service package at once. */
    public synchronized void setMusicStationInstalled(boolean installed) {
        Package music = mPackages.get(PACKAGE_MUSIC);
        music.installed = installed;
        music.enabled = installed;
        music.status = installed ? 5 : -1;
        music.downloadPercent = -1;
        music.installPercent = -1;
    }

    public synchronized void addUser(String name, String password, boolean admin) {
        mUsers.put(name, new User(name, password, admin));
    }

    /** Turns 2-step verification on for the account, with this security code and, when the phone is lost, a code by mail. */
    public synchronized void setTwoStep(String user, String securityCode) {
        User account = mUsers.get(user);
        account.securityCode = securityCode;
        account.secondaryMethod = "email";
    }

    /** Makes the security question (instead of mail) the account's emergency way of 2-step verification. */
    public synchronized void setSecurityQuestion(String user, String question, String answer) {
        User account = mUsers.get(user);
        account.secondaryMethod = "question";
        account.securityQuestion = question;
        account.securityAnswer = answer;
    }

    /** The emergency code last mailed to the account (the mail the NAS sent), null when none. */
    public synchronized String getMailedCode(String user) {
        User account = mUsers.get(user);
        return account == null ? null : account.mailedCode;
    }

    /** false: the NAS is new and waits for its first setup (its pages lead to the quick install). */
    public synchronized void setInitialized(boolean initialized) {
        mInitialized = initialized;
    }

    // ---- system sign-in (SystemCgi) ----

    synchronized String newSystemSid(String user) {
        String sid = randomHex(8);
        mSystemSids.put(sid, user);
        return sid;
    }

    synchronized void endSystemSid(String sid) {
        mSystemSids.remove(sid);
    }

    synchronized void endSessionsOf(String user) {
        mSystemSids.values().removeIf(user::equals);
        mQtokens.values().removeIf(user::equals);
    }

    synchronized String newQtoken(String user) {
        String token = randomHex(16);
        mQtokens.put(token, user);
        return token;
    }

    synchronized boolean checkQtoken(String user, String token) {
        User account = mUsers.get(user);
        return account != null && account.enabled && user.equals(mQtokens.get(token));
    }

    /** The authenticator's code, or the emergency code mailed last (good once). */
    synchronized boolean checkSecurityCode(String user, String code) {
        User account = mUsers.get(user);
        if (account == null || account.securityCode == null) {
            return false;
        }
        if (account.securityCode.equals(code)) {
            return true;
        }
        if (account.mailedCode != null && account.mailedCode.equals(code)) {
            account.mailedCode = null;
            return true;
        }
        return false;
    }

    /** One emergency try: the answer to the security question (not case-sensitive). */
    synchronized boolean checkSecurityAnswer(String user, String answer) {
        User account = mUsers.get(user);
        if (account == null || !account.secondaryMethod.equals("question")
                || account.emergencyTryCount >= EMERGENCY_TRY_LIMIT) {
            return false;
        }
        account.emergencyTryCount++;
        return !account.securityAnswer.isEmpty() && account.securityAnswer.equalsIgnoreCase(answer.trim());
    }

    /** Mails a new emergency code: "sent", "disabled" (no mail service) or "failed" (no tries left). */
    synchronized String mailEmergencyCode(String user) {
        User account = mUsers.get(user);
        if (!mMailServiceEnabled) {
            return "disabled";
        }
        if (account == null || account.securityCode == null || account.emergencyTryCount >= EMERGENCY_TRY_LIMIT) {
            return "failed";
        }
        account.emergencyTryCount++;
        account.mailedCode = String.format("%06d", mRandom.nextInt(1000000));
        return "sent";
    }

    synchronized void signedIn(String user) {
        User account = mUsers.get(user);
        if (account != null) {
            account.emergencyTryCount = 0;
        }
    }

    synchronized int getEmergencyTryCount(String user) {
        User account = mUsers.get(user);
        return account == null ? 0 : account.emergencyTryCount;
    }

    synchronized String getSecondaryMethod(String user) {
        User account = mUsers.get(user);
        return account == null ? "" : account.secondaryMethod;
    }

    synchronized String getSecurityQuestion(String user) {
        User account = mUsers.get(user);
        return account == null ? "" : account.securityQuestion;
    }

    synchronized String getFirmwareBuild() {
        return mFirmwareBuild;
    }

    synchronized boolean isHal() {
        return mHal;
    }

    synchronized boolean isZfs() {
        return mZfs;
    }

    // ---- app center, storage, multimedia console ----

    /** Copies of the packages, in a fixed order. */
    synchronized List<Package> getPackages() {
        List<Package> list = new ArrayList<>();
        for (Package source : mPackages.values()) {
            Package copy = new Package(source.name, source.displayName, source.version, source.volumeSelect, source.installed, source.enabled);
            copy.status = source.status;
            copy.downloadPercent = source.downloadPercent;
            copy.installPercent = source.installPercent;
            copy.volume = source.volume;
            list.add(copy);
        }
        return list;
    }

    /**
     * Moves every install in progress one step on (queued, downloaded, installed): the app
     * center's status read is what the client polls while it waits.
     */
    synchronized void advanceInstalls() {
        for (Package pkg : mPackages.values()) {
            switch (pkg.status) {
                case 0:
                    pkg.status = 1;
                    pkg.downloadPercent = 100;
                    break;
                case 1:
                case 2:
                    pkg.status = 3;
                    pkg.installPercent = 100;
                    break;
                case 3:
                    pkg.status = 5;
                    pkg.installed = true;
                    pkg.enabled = true;
                    pkg.downloadPercent = -1;
                    pkg.installPercent = -1;
                    break;
                default:
                    break;
            }
        }
    }

    /** Queues an install of the package to the volume (0 = the first one). Result 0 done, -1 unknown package, -2 unknown volume. */
    synchronized int installPackage(String name, int volume) {
        Package pkg = mPackages.get(name);
        if (pkg == null) {
            return -1;
        }
        if (volume != 0 && findVolume(volume) == null) {
            return -2;
        }
        pkg.volume = volume == 0 ? mVolumes.get(0).number : volume;
        pkg.installed = false;
        pkg.enabled = false;
        pkg.status = 0;
        pkg.downloadPercent = 0;
        pkg.installPercent = 0;
        return 0;
    }

    /** Switches an installed package on. Result 0 done, -1 unknown or not installed. */
    synchronized int enablePackage(String name) {
        Package pkg = mPackages.get(name);
        if (pkg == null || !pkg.installed) {
            return -1;
        }
        pkg.enabled = true;
        return 0;
    }

    /** The multimedia console is installed and on. */
    synchronized boolean isMultimediaConsoleOn() {
        Package console = mPackages.get(PACKAGE_MULTIMEDIA_CONSOLE);
        return console.installed && console.enabled;
    }

    /** Switches the multimedia console (when installed). */
    synchronized void setMultimediaConsoleOn(boolean on) {
        Package console = mPackages.get(PACKAGE_MULTIMEDIA_CONSOLE);
        if (console.installed) {
            console.enabled = on;
        }
    }

    synchronized List<Volume> getVolumes() {
        return new ArrayList<>(mVolumes);
    }

    /** The pool ids, each once, in volume order. */
    synchronized List<Integer> getPoolIds() {
        List<Integer> pools = new ArrayList<>();
        for (Volume volume : mVolumes) {
            if (!pools.contains(volume.poolId)) {
                pools.add(volume.poolId);
            }
        }
        return pools;
    }

    private Volume findVolume(int number) {
        for (Volume volume : mVolumes) {
            if (volume.number == number) {
                return volume;
            }
        }
        return null;
    }

    // ---- first setup and the account wizard (no session) ----

    synchronized boolean isInitialized() {
        return mInitialized;
    }

    synchronized List<String> getTimezones() {
        return TIMEZONES;
    }

    synchronized int getTimezone() {
        return mTimezone;
    }

    synchronized String getTimeServer() {
        return mTimeServer;
    }

    synchronized String getLanUsage() {
        return mLanUsage;
    }

    /** The quick-install settings are taken only while the NAS is not set up. */
    synchronized boolean setServerName(String name) {
        if (mInitialized || name.isEmpty()) {
            return false;
        }
        mHostName = name;
        return true;
    }

    /** The first setup's administrator: that account, with this password. */
    synchronized boolean setSetupAdmin(String user, String password) {
        if (mInitialized || user.isEmpty() || password.isEmpty()) {
            return false;
        }
        User account = mUsers.get(user);
        if (account == null) {
            mUsers.put(user, new User(user, password, true));
        } else {
            account.password = password;
            account.admin = true;
            account.enabled = true;
        }
        return true;
    }

    synchronized boolean setTimeInfo(int timezone, String timeServer) {
        if (mInitialized || timezone < 0 || timezone >= TIMEZONES.size()) {
            return false;
        }
        mTimezone = timezone;
        mTimeServer = timeServer;
        return true;
    }

    synchronized boolean setLanUsage(String lanUsage) {
        if (mInitialized) {
            return false;
        }
        mLanUsage = lanUsage;
        return true;
    }

    /** Ends the first setup. */
    synchronized boolean finishQuickInstall() {
        if (mInitialized) {
            return false;
        }
        mInitialized = true;
        return true;
    }

    /** The names of the enabled administrator accounts. */
    synchronized List<String> getAdminNames() {
        List<String> names = new ArrayList<>();
        for (User account : mUsers.values()) {
            if (account.admin && account.enabled) {
                names.add(account.name);
            }
        }
        return names;
    }

    /** 1 changed, 0 new password empty or not repeated, -1 wrong account or old password. */
    synchronized int changePassword(String user, String oldPassword, String newPassword, String verifyPassword, boolean endSessions) {
        if (!checkPassword(user, oldPassword)) {
            return -1;
        }
        if (newPassword.isEmpty() || !newPassword.equals(verifyPassword)) {
            return 0;
        }
        mUsers.get(user).password = newPassword;
        if (endSessions) {
            endSessionsOf(user);
        }
        return 1;
    }

    /** An administrator sets another account's password. 1 done, 0 no such account or empty password, -1 not an administrator. */
    synchronized int resetPassword(String adminUser, String adminPassword, String user, String newPassword) {
        if (!checkPassword(adminUser, adminPassword) || !isAdmin(adminUser)) {
            return -1;
        }
        User account = mUsers.get(user);
        if (account == null || newPassword.isEmpty()) {
            return 0;
        }
        account.password = newPassword;
        endSessionsOf(user);
        return 1;
    }

    /**
     * With the "admin" account's password: creates a new administrator and disables "admin".
     * 1 done, 0 the name is taken or a field empty, -1 wrong password.
     */
    synchronized int createAccountDisableAdmin(String adminPassword, String user, String password, String email) {
        if (!checkPassword("admin", adminPassword)) {
            return -1;
        }
        if (user.isEmpty() || password.isEmpty() || mUsers.containsKey(user)) {
            return 0;
        }
        User account = new User(user, password, true);
        account.email = email;
        mUsers.put(user, account);
        mUsers.get("admin").enabled = false;
        endSessionsOf("admin");
        return 1;
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        mRandom.nextBytes(data);
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
