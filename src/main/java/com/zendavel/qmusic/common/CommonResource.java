/*
 * Holds the app-wide state that screens share through static fields and gives them helper routines
 * around it. The state is the current server and session, the current MusicStationAPI, a
 * per-server API cache, the local transfer HTTP server and page-refresh flags. Several helpers
 * (logout, checkAPPVersionSupport, getDomainList) build mMusicStationAPI from mServer when none
 * exists, so setServerInfo or createMusicStationAPI should run first. Other helpers cover
 * cover-art URLs and Glide loading, permission checks, firmware comparison, LRC parsing and
 * formatting. A final group converts QCL_AudioEntry objects to and from the older screens' HashMap
 * rows. It runs their player, favourite and playlist actions, often on new threads, and reports
 * back as Handler messages whose what values are the ACTION_RESULT codes.
 */
package com.zendavel.qmusic.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Message;
import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistConfig;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.multizone.DeviceOutputPopupItemModel;
import com.zendavel.qmusic.transferstatus.DownloadService;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lauzy.freedom.library.Lrc;
import com.zendavel.TransferHttpServer.Service.TransferHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.VolumeInfo;
import com.zendavel.qmusic.GlideApp;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.IconUtil;
import com.zendavel.qmusic.downloadfoldermanager.DownloadFolderPermissionListener;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.multizone.MultiZoneManager;
import com.zendavel.qmusic.multizone.OutputDeviceInfo;
import com.zendavel.qmusic.serverlogin.ServerLoginActivity;
import com.zendavel.qmusic.setting.SystemConfig;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;
import com.qnapcomm.base.ui.activity.drawertoolbar.QBU_MainFrameWithSlideMenu;
import com.qnapcomm.base.ui.activity.mmc.QBU_UserHomeFolderVolumePoolItem;
import com.qnapcomm.base.ui.activity.toolbar.QBU_Toolbar;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.qnapcomm.base.ui.widget.permission.QBU_DynamicPermission;
import com.qnapcomm.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.qnapcomm.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.qnapcomm.base.wrapper.loginmanager.datastruct.QBW_VlinkInfoConfiguration;
import com.qnapcomm.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.qnapcomm.base.wrapper.utility.QBW_NetworkUtil;
import com.qnapcomm.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.common.library.datastruct.QCL_DomainIPList;
import com.qnapcomm.common.library.datastruct.QCL_FileItem;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.sdcard.QCL_File;
import com.qnapcomm.common.library.sdcard.QCL_SAFFunc;
import com.qnapcomm.common.library.util.QCL_AndroidDevice;
import com.qnapcomm.common.library.util.QCL_AndroidVersion;
import com.qnapcomm.common.library.util.QCL_FirmwareParserUtil;
import com.qnapcomm.common.library.util.QCL_HashUtil;
import com.qnapcomm.common.library.util.QCL_NotificationHelper;
import com.qnapcomm.common.library.util.QCL_QNAPCommonResource;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;
import com.qnapcomm.debugtools.DebugLog;
import com.qnapcomm.glidelib.ssl.ServerUrlWrapper;
import com.qnapcomm.util.HttpRequestSSLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.talraren.filemanager.util.MimeTypes;

public class CommonResource
{
    private static final String TAG = "CommonResource -";

    /**
     * Used by getLimitFileListToNowPlaying as the most entries taken from the start index onward.
     */
    public static final int DEFAULT_PAGE_SIZE = 100;
    /**
     * Returned by getFolderViewColumns when it gets no activity to read the grid span resource
     * from.
     */
    public static final int DEFAULT_COLUMN_COUNT = 2;
    public static final int THEME_MODE_SYSTEM_DEFAULT = 0;
    public static final int THEME_MODE_LIGHT = 1;
    public static final int THEME_MODE_DARK = 2;

    public static final int LOADMORE_UPDATE_LISTVIEW = 1;
    public static final int LOADMORE_ERROR = 2;
    public static final int LOADMORE_ACTION_LOADMOREDATA = 3;

    public static final String API_VERSION_SUPPORT_ADVANCED_TEXT_SEARCH = "2.0";
    public static final String API_VERSION_SUPPORT_ADVANCED_TEXT_SEARCH_ALL_RANGE = "2.1";

    /**
     * These codes become Message.what values sent by sendOldScreenResult. For example,
     * changeMyFavorite sends 0 or 2 on success and 1 or 3 on failure, then 18.
     */
    public static final int ACTION_RESULT_ADD_FAVORITE_SUCCESS = 0;
    public static final int ACTION_RESULT_ADD_FAVORITE_FAILED = 1;
    public static final int ACTION_RESULT_REMOVE_FAVORITE_SUCCESS = 2;
    public static final int ACTION_RESULT_REMOVE_FAVORITE_FAILED = 3;
    public static final int ACTION_RESULT_ADD_TO_NOW_PLAYING_LIST_SUCCESS = 4;
    public static final int ACTION_RESULT_ADD_TO_NOW_PLAYING_LIST_FAILED = 5;
    public static final int ACTION_RESULT_ADD_TO_DOWNLOAD_SUCCESS = 6;
    public static final int ACTION_RESULT_ADD_TO_DOWNLOAD_FAILED = 7;
    public static final int ACTION_RESULT_ADD_TO_PLAYLIST_SUCCESS = 8;
    public static final int ACTION_RESULT_ADD_TO_PLAYLIST_FAILED = 9;
    public static final int ACTION_RESULT_PLAY_PLAYLIST_SUCCESS = 10;
    public static final int ACTION_RESULT_PLAY_PLAYLIST_FAILED = 11;
    public static final int ACTION_RESULT_DELETE_PLAYLIST_SUCCESS = 12;
    public static final int ACTION_RESULT_DELETE_PLAYLIST_FAILED = 13;
    public static final int ACTION_RESULT_SHARE_PLAYLIST_SUCCESS = 14;
    public static final int ACTION_RESULT_SHARE_PLAYLIST_FAILED = 15;
    public static final int ACTION_RESULT_FILES_REMOVE_FROM_PLAYLIST_SUCCESS = 16;
    public static final int ACTION_RESULT_FILES_REMOVE_FROM_PLAYLIST_FAILED = 17;
    public static final int ACTION_RESULT_UPDATE_NOW_PLAYING_LIST_FAVORITE_INFO_SUCCESS = 18;
    public static final int ACTION_RESULT_UPDATE_NOW_PLAYING_LIST_FAVORITE_INFO_FAILED = 19;
    public static final int ACTION_PROCESSING = 20;
    public static final int ACTION_COMPLETED = 21;
    public static final int ACTION_RESULT_UPDATE_FAVORITE_LIST_FAVORITE_INFO_SUCCESS = 22;
    public static final int ACTION_RESULT_UPDATE_FAVORITE_LIST_FAVORITE_INFO_FAILED = 23;
    public static final int ACTION_RESULT_UPDATE_PLAYLIST_DETAIL_INFO_SUCCESS = 24;
    public static final int ACTION_RESULT_UPDATE_PLAYLIST_DETAIL_INFO_FAILED = 25;
    /**
     * Sent by addToPlaylist, changeMyFavorite and multiFileDeleteFromPlaylist when their row list
     * is null or empty; no thread is started in that case.
     */
    public static final int ACTION_RESULT_ERROR_SELECTION_FILE_EMPTY = 26;
    public static final int ACTION_RESULT_ERROR_SET_TO_WIFI_ONLY = 27;
    public static final int ACTION_RESULT_ERROR_OUT_OF_SPACE_OR_NO_AVAILABLE_STORAGE = 28;
    public static final int ACTION_RESULT_CHECK_MUSIC_REMOTE_AUDIO_DEVICE_EXIST = 29;
    public static final int ACTION_RESULT_CHECK_MUSIC_REMOTE_AUDIO_DEVICE_NOT_EXIST = 30;
    public static final int ACTION_RESULT_CHECK_DMC_DEVICE_EXIST = 31;
    public static final int ACTION_RESULT_CHECK_DMC_DEVICE_NOT_EXIST = 32;

    /**
     * Refresh flags kept per page number; changeFragmentCaseToPageRefreshInfo turns a FragmentCase
     * into that number.
     */
    private static PageRefreshInfo mPageRefreshInfo = new PageRefreshInfo();
    private static MimeTypes mMimeTypes = null;

    private static Context mContext;
    /**
     * Boxed Boolean; the login-error dialog's "use other connection" buttons set it to false
     * before opening the login screen.
     */
    private static Boolean isNeedReLogin = false;

    /**
     * Created lazily by startTransferHttpServer and dropped to null when starting fails or the
     * server is stopped, so a later call builds a fresh instance.
     */
    private static TransferHttpServer mTransferHttpServer = null;
    /**
     * Read by both displayImage overloads for the server unique ID and the forwarding header; a
     * null session there throws inside their try blocks and no image is loaded.
     */
    private static QCL_Session mSession;
    /**
     * The server used to build mMusicStationAPI lazily, to initialise AudioPlayerManager and as
     * the fallback in checkNetworkAvailable; the logout thread clears it.
     */
    private static QCL_Server mServer = null;
    /**
     * Replaced by createMusicStationAPI and setMusicStationAPI, and also assigned as a side effect
     * by logout, checkAPPVersionSupport and getDomainList when they find it null.
     */
    private static MusicStationAPI mMusicStationAPI;
    /**
     * Built on the first getServerController call; setServerController can replace it.
     */
    private static QBW_ServerController serverController = null;
    /**
     * One API per server unique ID, separate from mMusicStationAPI; nothing in this class removes
     * entries, so an API stays cached for the process lifetime.
     */
    private static Map<String, MusicStationAPI> mMusicStationApiMap = new HashMap<>();

    /**
     * These three flags are cleared together by resetUpdateMMCInfo.
     */
    private static boolean mIsNeedUpdateMMCinfo = false;
    private static boolean mIsUserHomeEnabled = false;
    private static boolean mIsQsyncEnabled = false;
    /**
     * Written by generateQtsHttpServer; stays empty unless the connection host was the loopback
     * address and cloud connection info supplied a client IP.
     */
    private static String mXForwardIp = "";

    private static QCL_DomainIPList mDomainList = null;

    /**
     * Pixel size passed to Glide's override in displayImage for ordinary list cells;
     * IMAGE_SIZE_BIG replaces it for iconType 3 or 5.
     */
    private static int IMAGE_SIZE_GRID_LIST = 150;
    private static int IMAGE_SIZE_BIG = 400;
    /**
     * getRequest compares session.getSSL() with SSLON to decide between HttpsURLConnection and
     * plain HttpURLConnection.
     */
    public static final String SSLON = "https://";
    public static final String SSLOFF = "http://";
    public static Boolean getIsNeedReLogin() {
        return isNeedReLogin;
    }

    public static void setIsNeedReLogin(Boolean isNeedReLogin) {
        CommonResource.isNeedReLogin = isNeedReLogin;
    }

    public static QCL_DomainIPList getDomainList() {
        return mDomainList;
    }

    public static void setDomainList(QCL_DomainIPList mDomainList) {
        CommonResource.mDomainList = mDomainList;
    }


    /**
     * Intent actions set on ServerLoginActivity intents by the buttons of
     * showLoginProcessConfirmDialog.
     */
    public static final String ACTION_LOGOUT = "logout";
    public static final String ACTION_QID_LOGIN = "qidlogin";
    public static final String ACTION_TRY_TUTK = "connectTutk";
    /**
     * Only when gotoWhichActivity equals this does the dialog's logout button open the login
     * screen; any other value just closes the dialog.
     */
    public static final int GOTO_SERVER_LOGIN = 1;
    public static final String CLOUDLINK = "CloudLink";

    public static void resetUpdateMMCInfo()
    {
        setNeedUpdateMMCinfo(false);
        setUserHomeEnabled(false);
        setQsyncEnabled(false);
    }

    public static boolean isNeedUpdateMMCinfo() {
        return mIsNeedUpdateMMCinfo;
    }

    public static void setNeedUpdateMMCinfo(boolean mIsNeedUpdateMMCinfo) {
        CommonResource.mIsNeedUpdateMMCinfo = mIsNeedUpdateMMCinfo;
    }

    public static boolean isUserHomeEnabled() {
        return mIsUserHomeEnabled;
    }

    public static boolean isQsyncEnabled() {
        return mIsQsyncEnabled;
    }

    public static void setUserHomeEnabled(boolean mIsUserHomeEnabled) {
        CommonResource.mIsUserHomeEnabled = mIsUserHomeEnabled;
    }

    public static void setQsyncEnabled(boolean mIsQsyncEnabled) {
        CommonResource.mIsQsyncEnabled = mIsQsyncEnabled;
    }

    /**
     * Holds the value stored by the last generateQtsHttpServer call.
     */
    public static String getXForwardIp() {
        return mXForwardIp;
    }

    /**
     * Opens a connection to the entry's path and reads the Content-Length. It returns -1 on socket
     * errors and timeouts, and getContentLength itself returns -1 when the header is missing or
     * above Integer.MAX_VALUE. Other failures, such as a malformed URL, leave the initial 0.
     * checkCacheSpaceAvailable compares the result with free space.
     */
    public static long getServerFileSize(QCL_AudioEntry entry) {
        URLConnection conn = null;
        long length = 0;
        String urlPath = entry.getPath();
        try
        {
            URL url = new URL(urlPath);
            conn = url.openConnection();
            // Three seconds to connect and ten to read, so a slow server cannot stall the caller
            // for long.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(10000);
            conn.connect();
            DebugLog.log("status" + "ready to get file length");
            length = conn.getContentLength();
            DebugLog.log("file length:" + length);
        }
        catch (SocketException e)
        {
            length = -1;
        }
        catch (SocketTimeoutException e)
        {
            length = -1;
        }
        catch (FileNotFoundException e)
        {
            DebugLog.log(e);
        }
        catch (MalformedURLException e)
        {
            DebugLog.log(e);
        }
        catch (IOException e)
        {
            DebugLog.log(e);
        }
        catch (Exception e)
        {
          DebugLog.log(e);
        }
        finally
        {
            // Only HTTP connections (including HTTPS, a subclass) have disconnect; other URL
            // schemes are left as they are.
            if (conn instanceof HttpURLConnection)
            {
                ((HttpURLConnection) conn).disconnect();
            }
        }

        return length;
    }

    /**
     * Prefixing the link ID gives the same file name different cache names under different links;
     * for example "12" and "a.mp3" hash the string "12a.mp3".
     */
    public static String getCahceFileNameSha256(QCL_AudioEntry mFile){

        String fileName = mFile.getLinkID() + mFile.getFileName();
        String fileNameSha256 = QCL_HashUtil.computeSha256HexString(fileName);
        return fileNameSha256;
    }

    /**
     * The optional "large" marker keeps large and small thumbnails of one file under different
     * hashes; a null entry yields an empty name.
     */
    public static String getCahceFileNameImageThumbSha256(QCL_AudioEntry mEntry, boolean largeImg){

        String imageThumbSha256 = "";
        if(mEntry != null){
            String fileName = mEntry.getLinkID() + mEntry.getFileName() + (largeImg?"large":"") + "imageThumb";
            imageThumbSha256 = QCL_HashUtil.computeSha256HexString(fileName);
        }
        return imageThumbSha256;
    }

    public static void setServerController(QBW_ServerController serverController) {
        CommonResource.serverController = serverController;
    }

    /**
     * The context matters only on the first call; later calls return the stored controller and
     * ignore the argument.
     */
    public static QBW_ServerController getServerController(Context _context){
        if(serverController == null){
            serverController = new QBW_ServerController(_context);
        }
        return serverController;
    }

    /**
     * Returns false for blank or whitespace-only names and for names holding any of / | \ : ? * <
     * > " ' $. A null name throws NullPointerException.
     */
    public static boolean validateFileName(String fileName) {
        return !(fileName.trim().equals("") || fileName.contains("/") || fileName.contains("|") || fileName.contains("\\")
        || fileName.contains(":") || fileName.contains("?") || fileName.contains("*") || fileName.contains("<")
        || fileName.contains(">") || fileName.contains("\"") || fileName.contains("'") || fileName.contains("$"));
    }

    /**
     * The channel ID is channelId written as a decimal string. A channel is created when none
     * exists or when the existing one has importance NONE. Any failure, such as a missing
     * NotificationManager, is logged and ignored.
     */
    public static void initChannel(Context _context, int channelId, int channelNameResourceID) {
        if (_context != null) {
            try {
                NotificationManager mNotifyManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = mNotifyManager.getNotificationChannel(Integer.toString(channelId));
                if (channel == null || (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE)) {
                    NotificationChannel androidChannel = new NotificationChannel(Integer.toString(channelId), _context.getString(channelNameResourceID), NotificationManager.IMPORTANCE_DEFAULT);
                    mNotifyManager.createNotificationChannel(androidChannel);
                    DebugLog.log("channel id:" + androidChannel.getId());
                }
            } catch(Exception e) {
                DebugLog.log(e);
            }

        }
    }

    /**
     * Sums the character codes, for example "ab" gives 97 + 98 = 195. Anagrams therefore share an
     * ID ("ba" also gives 195), an empty string gives 0 and null throws.
     */
    public static int cvtStringToId(String idString)
    {
        int id = 0;
        char[] charset = idString.toCharArray();
        for (char c : charset)
            id += c;
        return id;
    }

    /**
     * check headset button control
     */
    public static boolean checkHeadsetControlOnOff() {
        // Passes the current SystemConfig setting on to the headset manager; the method returns
        // true on every path.
        if (SystemConfig.HEADSET_CONTROL) {
            HeadsetControlManager.getSingletonObject().turnOnOffHeadsetControl(true);
        }
        else {
            HeadsetControlManager.getSingletonObject().turnOnOffHeadsetControl(false);
        }
        return true;
    }

    public static final int ACTION_MODE_ACTION_BAR_ICON_COUNT = 2;

    public static final String ALBUM_CACHE_FOLDER_NAME = ".cache";

    public static final String ALBUM_CACHE_HASHMAP_NAME = "album.map";

    public static final String STATUS_AUDIO_IS_PLAYING = "is playing";

    public static final String STATUS_AUDIO_IS_STOPED = "is stoped";

    public static final String STATUS_AUDIO_IS_PAUSED = "is paused";

    public static final String STATUS_AUDIO_IS_PREPARING = "is preparing";

    private static final long MAXFILEAGE = 1000l * 60l * 60l * 24l * 31l;

    /**
     * A valid line is one or more [mm:ss.xx] stamps with exactly two digits per field, then the
     * lyric text. For "[00:12.50][01:02.00]Hello", group 1 holds both stamps and group 3 holds
     * "Hello".
     */
    private static final String LINE_REGEX = "((\\[\\d{2}:\\d{2}\\.\\d{2}])+)(.*)";
    /**
     * Captures minutes, seconds and hundredths of one stamp; parseLrc applies it repeatedly to
     * group 1 of LINE_REGEX.
     */
    private static final String TIME_REGEX = "\\[(\\d{2}):(\\d{2})\\.(\\d{2})]";

    public enum PlayerStatus
    {
        PLAYING, PAUSED, STOP, PREPARING,
    };
    
    public enum CachingStatus
    {
        CACHING, WAITING, DONE,
    };

    /**
     * Logs out on a separate thread and returns at once. The API is built from mServer before
     * mServer is cleared. mServer is cleared even when no API could be built, unless another
     * server was set in the meantime.
     */
    public static void logout(final Activity act)
    {
        // Both values are read on the calling thread, so the worker compares against the server
        // that was current at call time and logs out the API that existed then.
        final QCL_Server logoutServer = mServer;
        final MusicStationAPI logoutApi = mMusicStationAPI;
        Thread logoutThread = new Thread(new Runnable() {
            public void run()
            {
                MusicStationAPI api = logoutApi;
                if (api == null)
                {
                    if (act != null)
                    {
                        // The built API is stored in the static field, so later callers reuse it;
                        // the activity serves only as its Context.
                        mMusicStationAPI = new MusicStationAPI(act, mServer);
                    }
                    api = mMusicStationAPI;
                }

                if (api != null)
                {
                    api.logout();
                }
                // Comparing by reference keeps a server set by a new login while this thread ran.
                if (mServer == logoutServer)
                {
                    mServer = null;
                }
            }
        });
        logoutThread.start();
    }
    
    public static final int APPVERSION_43_NEW_PLAYLIST = 0;
    public static final int APPVERSION_MAX_SUPPORT = 1;
    public static final int APPVERSION_46_DLNA_AIRPLAY_SUPPORT = 2;
    public static final int APPVERSION_50_RTT_MP3_SUPPORT = 3;
    public static final int APPVERSION_32_RTT_FLV_SUPPORT = 4;
    public static final int APPVERSION_46_RTT_WAV_SUPPORT = 5;
    public static final int APPVERSION_NAS_BLUETOOTH_SUPPORT = 7;
    public static final int APPVERSION_48_NEW_NAS_AUDIO_OUTPUT_SUPPORT = 11;
    public static final int APPVERSION_50_ADVANCED_SEARCH_SUPPORT = 12;
    public static final int APPVERSION_50_SMART_PLAYLIST_SUPPORT = 13;
    public static final int APPVERSION_50_FREQUENTLY_PLAY_USE_SPOTLIGHT_CGI_SUPPORT = 14;
    public static final int APPVERSION_50_RECENT_NEW_USE_SPOTLIGHT_CGI_SUPPORT = 15;

    /**
     * Returns 1 when both the firmware and the app conditions hold, -14 when either fails and -1
     * when no API can be found. With a null API and a non-null context it builds and stores
     * mMusicStationAPI from mServer. Without a session the firmware version stays empty for
     * validNASFWversion. A feature code with no case, such as APPVERSION_MAX_SUPPORT, leaves both
     * flags false and gives -14.
     */
    private static int checkAPPVersionSupport(Context _context, int appVersion, MusicStationAPI _musicStationAPI)
    {
        boolean isAPPVersionSupport = false;
        boolean isFirmwareVersionSupport = false;
        
        if (_musicStationAPI == null)
        {
            if (_context != null)
                mMusicStationAPI = new MusicStationAPI(_context, mServer);
            
            _musicStationAPI = mMusicStationAPI;
        }
            
        if (_musicStationAPI == null)
            return -1;

        QCL_Session session = _musicStationAPI.getSession();
        String firmwareVersion = "";
        if (session != null && session.getServer() != null)
        {
            firmwareVersion = session.getServer().getFWversion();
        }
        
        switch (appVersion)
        {
            // The transcoding cases depend only on firmware, so the app flag is simply set.
            case APPVERSION_32_RTT_FLV_SUPPORT:
                isFirmwareVersionSupport = QCL_FirmwareParserUtil.validNASFWversion("3.8.0", firmwareVersion);
                isAPPVersionSupport = true;
                break;
            // This case needs checkAppVersion to return above 0, while the cases below also accept
            // 0.
            case APPVERSION_43_NEW_PLAYLIST:
                if (_musicStationAPI.checkAppVersion("4.2") > 0)
                {
                    isAPPVersionSupport = true;
                    isFirmwareVersionSupport = true;
                }
                break;
            case APPVERSION_46_DLNA_AIRPLAY_SUPPORT:
            	// Both conditions are needed here: firmware at least 4.2.0 by validNASFWversion
            	// and checkAppVersion("4.8") not negative.
            	isFirmwareVersionSupport = QCL_FirmwareParserUtil.validNASFWversion("4.2.0", firmwareVersion);
            	if(isFirmwareVersionSupport && _musicStationAPI.checkAppVersion("4.8") >= 0){
            		isAPPVersionSupport = true;
            	}
                break;
            case APPVERSION_46_RTT_WAV_SUPPORT:
                isFirmwareVersionSupport = QCL_FirmwareParserUtil.validNASFWversion("4.1.2", firmwareVersion);
                isAPPVersionSupport = true;
                break;
            case APPVERSION_50_RTT_MP3_SUPPORT:
                isFirmwareVersionSupport = QCL_FirmwareParserUtil.validNASFWversion("4.1.2", firmwareVersion);
                isAPPVersionSupport = true;
                break;
            case APPVERSION_NAS_BLUETOOTH_SUPPORT:
                isFirmwareVersionSupport = QCL_FirmwareParserUtil.validNASFWversion("4.2.0", firmwareVersion);
            	if(isFirmwareVersionSupport && _musicStationAPI.checkAppVersion("4.8") >= 0){
                    isAPPVersionSupport = true;
                }
            	break;
            case APPVERSION_48_NEW_NAS_AUDIO_OUTPUT_SUPPORT:
                if (_musicStationAPI.checkAppVersion("4.8") >= 0)
                {
                    isAPPVersionSupport = true;
                    isFirmwareVersionSupport = true;
                }
                break;
            // All four 5.0 features share one test, so they are enabled or disabled together.
            case APPVERSION_50_ADVANCED_SEARCH_SUPPORT:
            case APPVERSION_50_SMART_PLAYLIST_SUPPORT:
            case APPVERSION_50_FREQUENTLY_PLAY_USE_SPOTLIGHT_CGI_SUPPORT:
            case APPVERSION_50_RECENT_NEW_USE_SPOTLIGHT_CGI_SUPPORT:
                if (_musicStationAPI.checkAppVersion("5.0") >= 0)
                {
                    isAPPVersionSupport = true;
                    isFirmwareVersionSupport = true;
                }
                break;
        }

        if (isFirmwareVersionSupport && isAPPVersionSupport)
            return 1;
        return -14; // not support
    }

    /**
     * Returns -6 for a null API instead of falling back to mMusicStationAPI, and passes a null
     * context so nothing is built lazily.
     */
    public static int checkAPPVersionSupport(int appVersion, MusicStationAPI _musicStationAPI)
    {
        if (_musicStationAPI == null)
            return -6;
        
        return checkAPPVersionSupport(null, appVersion, _musicStationAPI);
    }

    /**
     * Uses the current API; when it is null and the context is given, the private overload builds
     * one from mServer.
     */
    public static int checkAPPVersionSupport(Context _context, int appVersion)
    {
        return checkAPPVersionSupport(_context, appVersion, mMusicStationAPI);
    }

    public static QCL_Session getSessionInfo()
    {
        return mSession;
    }

    public static void setSessionInfo(QCL_Session session)
    {
        CommonResource.mSession = session;
    }

    /**
     * Empty when there is no API or session yet, so callers can concatenate it without null
     * checks.
     */
    public static String getUserID()
    {
        if (mMusicStationAPI == null || mMusicStationAPI.getSession() == null)
        {
            return "";
        }
        else
        {
            return mMusicStationAPI.getSession().getServerUserID();
        }
    }

    public static String getUserName()
    {
        if (mMusicStationAPI == null || mMusicStationAPI.getSession() == null)
        {
            return "";
        }
        else
        {
            return mMusicStationAPI.getSession().getUsername();
        }
    }

    // Download Folder Permission.
    public static final int ASK_DOWNLOAD_FOLDER_PERMISSION_ACTION_NONE = -1;
    public static final int ASK_DOWNLOAD_FOLDER_PERMISSION_ACTION_AUTO_DOWNLOAD = 0;
    public static final int ASK_DOWNLOAD_FOLDER_PERMISSION_ACTION_MULTI_DELETE = 1;


    /**
     * With no API or session the answer is true, so admin-only features stay enabled until a
     * session says otherwise.
     */
    public static boolean getIsAdmin()
    {
        if (mMusicStationAPI == null || mMusicStationAPI.getSession() == null)
        {
            return true;
        }
        else
        {
            return mMusicStationAPI.getSession().isAdmin();
        }
    }


    public static String getDefaultDownloadPath(Context context)
    {
        return FileListManagerUtil.getDefaultDownloadPath(context);
    }

    public static String getDownloadPath(Context context)
    {
        return FileListManagerUtil.getDownloadPath(context);
    }

    public static boolean isSetToDefaultDownloadPath(Context context)
    {
        return FileListManagerUtil.isSetToDefaultDownloadPath(context);
    }

    public static void setAsDownloadPath(Context context, String path)
    {
        FileListManagerUtil.setAsDownloadFolderPath(context, path);
    }


    public static int checkDownloadFolderAvailableSize(Context context, long fileSize)
    {
        return FileListManagerUtil.checkDownloadFolderAvailableSize(context, fileSize);
    }


    public static boolean checkFolderUsedSizeLessThanDownloadFolderQuota(Context context, long fileSize, QCL_File destFolderItem)
    {
        return FileListManagerUtil.checkFolderUsedSizeLessThanLimitedValue(context, fileSize, destFolderItem);
    }

    public static boolean checkDownloadFolderAvailableSizeFromIndex(Context context, long fileSize, int folderIndex)
    {
        return FileListManagerUtil.downloadFolderUsedSizeLessThanLimitedValue(context, fileSize, folderIndex);
    }

    public static String getDownloadFolderLimitedValueString(Context context)
    {
        return FileListManagerUtil.getDownloadFolderLimitedValueString(context);
    }

    /**
     * This getter and its setter below both pass 0 as the last argument, the same value
     * resetTASDownloadFolderSize passes.
     */
    public static int getDownloadFolderLimitedValue(Context context)
    {
        return FileListManagerUtil.getDownloadFolderLimitedValue(context, 0);
    }

    public static void setDownloadFolderLimitedValue(Context context, int value)
    {
        FileListManagerUtil.setDownloadFolderLimitedValue(context, value, 0);
    }

    /**
     * Recycles the bitmap of the current background before decoding the resource and setting it as
     * the new background, so repeated calls do not keep the old bitmap in memory.
     */
    public static void setViewBitmapDrawable(final Context context, ImageView iconIV,
                                             int res)
    {
        // A background that is not a BitmapDrawable throws ClassCastException; then only its
        // callback is cleared and nothing is recycled.
        if (iconIV.getBackground() != null)
        {
            Bitmap bm = null;
            try
            {
                bm = ((BitmapDrawable) iconIV.getBackground()).getBitmap();
            }
            catch (ClassCastException e)
            {
                (iconIV.getBackground()).setCallback(null);
            }
            // The callback is detached before recycling so the view no longer references the
            // drawable whose bitmap goes away.
            if (bm != null && !bm.isRecycled())
            {
                (iconIV.getBackground()).setCallback(null);
                bm.recycle();
                bm = null;
            }
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        opt.inSampleSize = 1;

        // The resource is decoded with default options and wrapped with the app resources so
        // density scaling applies.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), res);
        iconIV.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bm));
    }

    /**
     * Shows a non-cancellable alert whose only button dismisses it; theme 0 lets the builder pick
     * the default alert theme unless rounded UI is supported.
     */
    public static void showMessageAlarm(Context context, String strTitle,
                                        String strMessage)
    {
        AlertDialog dlg = null;
        int theme = 0;
        if (QCL_AndroidDevice.isSupportUiRounded()){
            theme = R.style.qbu_round_corners_dialog;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);
        builder.setCancelable(false).setTitle(strTitle)
                .setMessage(strMessage)
                .setPositiveButton(context.getResources().getString(R.string.str_ok),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                            }
                        });
        dlg = builder.create();
        dlg.show();
    }

    /**
     * Builds the login-error dialog on the UI thread; the context is cast to Activity, and a
     * ClassCastException from a non-Activity context is caught and logged. Its three buttons let
     * the user switch the connection method, keep the server with refreshed addresses through
     * updateServerList, or log out.
     */
    public static void showLoginProcessConfirmDialog(final Context context, String strTitle,
                                                     final String strMessage, final QCL_Server updateServer, final QCL_Server oldServer,
                                                     final QCL_Session updateSession, final String updateServerID, final QCL_DomainIPList newDomains,
                                                     final int gotoWhichActivity, final QBW_CommandResultController commandResultController)
    {
        if(context!=null)
        {
            try {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View customView = View.inflate(context, R.layout.qbu_widget_login_error_dialog, null);
                        TextView errorInfo = (TextView) customView.findViewById(R.id.textView_error_info);
                        errorInfo.setText(strMessage);

                        // Any dialog already held by the dialog manager is closed first, so only
                        // this one is showing.
                        QBU_DialogMgr.getInstance().closeDialog();

                        DebugLog.log("[QNAP]---(0819)showConfirmDialog() cloud vlink status: " + commandResultController.getCloudWithVlinkStatus());
                        Button button_use_other_connecttion = (Button) customView.findViewById(R.id.button_UseOtherConnection);
                        // The alternate-connection button appears only when the server has a
                        // device name; status 3 from the result controller leads to the CloudLink
                        // attempt, 2 hides the button and other values lead to the ID sign-in.
                        if (!TextUtils.isEmpty(QCL_QNAPCommonResource.getDeviceNameFromServer(updateServer))) {
                            if (commandResultController.getCloudWithVlinkStatus() == 3) {
                                button_use_other_connecttion.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View v) {
                                        QBU_DialogMgr.getInstance().closeDialog();
                                        CommonResource.setIsNeedReLogin(false);
                                        Intent args = ServerLoginActivity.createIntent(context);
                                        args.setAction(CommonResource.ACTION_TRY_TUTK);
                                        context.startActivity(args);
                                    }
                                });
                                button_use_other_connecttion.setText(R.string.use_cloudlink_to_connect);
                            } else if (commandResultController.getCloudWithVlinkStatus() == 2) {
                                button_use_other_connecttion.setVisibility(View.GONE);
                            } else{
                                button_use_other_connecttion.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        QBU_DialogMgr.getInstance().closeDialog();
                                        CommonResource.setIsNeedReLogin(false);
                                        Intent args = ServerLoginActivity.createIntent(context);
                                        args.setAction(CommonResource.ACTION_QID_LOGIN);
                                        Bundle bundle = new Bundle();
                                        // The sign-in screen receives the server under
                                        // "targetServer" so it knows which entry to log into.
                                        bundle.putParcelable("targetServer", updateServer);
                                        args.putExtras(bundle);
                                        context.startActivity(args);
                                    }
                                });
                                button_use_other_connecttion.setText(R.string.qid_signin);
                            }
                        }else{
                            button_use_other_connecttion.setVisibility(View.GONE);
                        }

                        Button button_modify =  (Button) customView.findViewById(R.id.button_Modify);
                        button_modify.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v){
                                // modify server information.
                                QBU_DialogMgr.getInstance().closeDialog();
                                // Address refresh does network and database work, so it runs on
                                // its own thread after the dialog closes.
                                new Thread(new updateServerList(context,updateServer, oldServer,updateSession,updateServerID, newDomains)).start();
                            }
                        });button_modify.setText(R.string.keep);


                        Button button_save_link_anyway = (Button)customView.findViewById(R.id.button_Save_anyway);
                        button_save_link_anyway.setOnClickListener(new View.OnClickListener(){
                            public  void  onClick(View v){
                                QBU_DialogMgr.getInstance().closeDialog();
                                if (gotoWhichActivity == GOTO_SERVER_LOGIN) {
                                    Intent logoutIntent = ServerLoginActivity.createIntent(context);
                                    logoutIntent.setAction(CommonResource.ACTION_LOGOUT);
                                    context.startActivity(logoutIntent);
                                }
                            }
                        });button_save_link_anyway.setText(R.string.str_logout);
                    try
                    {
                    // Not cancellable and with no positive button, so the dialog ends only through
                    // one of the three custom buttons.
                    QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.MessageDialog)
                            .setTitle(strTitle)
                            .setCustomView(customView)
                            .setCancelable(false)
                            .setShowPositiveBtn(false)
                            .show();
                    }
                    catch (Exception e)
                    {
                        DebugLog.log(e);
                    }
                }
            });
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * Refreshes a stored server from a domain/IP list. It fills LAN IPs, DDNS names, external IP
     * and ports from the list and saves once. It then asks CloudLink for ports, lets positive
     * values override, saves again and gives the result to the current API.
     */
    public static class updateServerList implements  Runnable {
        // update serverinfor.
        Context context;
        QCL_Server server;
        QCL_Server selServer;
        QCL_Session session;
        String ServerID;
        QCL_DomainIPList domains;
        public updateServerList(Context context, QCL_Server server, QCL_Server selServer ,QCL_Session session, String ServerID, QCL_DomainIPList domains){
            this.context = context;
            this.server = server;
            this.session = session;
            this.ServerID = ServerID;
            this.domains = domains;
            this.selServer = selServer;
        }
        @Override
        public void run() {
            QBW_ServerController controller = new QBW_ServerController(context);

            HashMap<String, String> originalLocalIpMap = domains.getLanIPsHashMap();
            HashMap<String, String> localIpMap = new HashMap<>();
            for (Map.Entry<String, String> each_entry : originalLocalIpMap.entrySet()) {
                if(!each_entry.getValue().isEmpty()) {
                    String theIp = each_entry.getValue();
                    if (theIp.contains(",") || theIp.contains(";")) {
                        theIp = theIp.split("[,;]")[0];
                    }
                    localIpMap.put(theIp, theIp);
                }
            }
            server.setLocalIP(localIpMap);
            String sMyCloudNasName = domains.getMyCloudNas();
            // A port suffix is cut off, for example "mynas:8080" becomes "mynas", before the
            // device name is derived from it.
            if (sMyCloudNasName.contains(":")) {
                sMyCloudNasName = sMyCloudNasName.split(":")[0];
            }

            if (!TextUtils.isEmpty(sMyCloudNasName)) {
                server.setDeviceName(QCL_QNAPCommonResource.getDeviceNameFromMyqnapcloudDDNS(sMyCloudNasName));
            }

            ArrayList<String> originalDdnsList = domains.getDdnsList();
            ArrayList<String> ddnsList = new ArrayList<>();
            for (String oriDdnsName : originalDdnsList) {
                String oriDdnsNamefree = oriDdnsName;
                // Each DDNS entry is cut to its first comma- or semicolon-separated item; the
                // cloud name is appended after them as the last entry.
                if (oriDdnsNamefree.contains(",") || oriDdnsNamefree.contains(";")) {
                    oriDdnsNamefree = oriDdnsNamefree.split("[,;]")[0];
                }
                ddnsList.add(oriDdnsNamefree);
            }
            ddnsList.add(sMyCloudNasName);

            server.setAllDdnsToList(ddnsList);

            String theIp = domains.getExtIP();
            if (theIp.contains(",") || theIp.contains(";")) {
                theIp = theIp.split("[,;]")[0];
            }
            server.setExternalIP(theIp);

            //update internal/external port

            if (domains.getInnerPort() != null && !domains.getInnerPort().isEmpty() && !domains.getInnerPort().equalsIgnoreCase("0")) {
                server.setInternalHttpPort(Integer.parseInt(domains.getInnerPort()));
            }

            if (domains.getInnerPortSsl() != null && !domains.getInnerPortSsl().isEmpty() && !domains.getInnerPortSsl().equalsIgnoreCase("0")) {
                server.setInternalHttpsPort(Integer.parseInt(domains.getInnerPortSsl()));
            }

            if (domains.getExternalPort() != null && !domains.getExternalPort().isEmpty() && !domains.getExternalPort().equalsIgnoreCase("0")) {
                server.setExternalHttpPort(Integer.parseInt(domains.getExternalPort()));
            }

            if (domains.getExternalPortSsl() != null && !domains.getExternalPortSsl().isEmpty() && !domains.getExternalPortSsl().equalsIgnoreCase("0")) {
                server.setExternalHttpsPort(Integer.parseInt(domains.getExternalPortSsl()));
            }

            // The first save stores the domain-reported values, so they persist even if the
            // CloudLink lookup below yields nothing.
            server.updateModifiedTime();
            controller.updateServer(ServerID, server);

            // take the ports reported by CloudLink
            QBW_CommandResultController cmdResult = new QBW_CommandResultController();
            // The lookup may return null, in which case the ports from the domain list remain in
            // force.
            VlinkController1_1 vLinkController = QBW_CloudLinkInfoManager.getInstance().getVlinkInfo(
                    new QBW_VlinkInfoConfiguration.Builder().setServer(server)
                            .setLoginStatusListener(null)
                            .setContext(context)
                            .build(), cmdResult, true);

            if (vLinkController != null) {
                CloudDeviceConnectionInfo info = vLinkController.getCloudDeviceConnectionInfo();

                // Positive CloudLink ports overwrite those set from the domain list; zero or
                // negative values keep the earlier ones.
                if (info.getInternalPort() > 0)
                    server.setInternalHttpPort(info.getInternalPort());

                if (info.getInternalSslPort() > 0)
                    server.setInternalHttpsPort(info.getInternalSslPort());
            }

            if (vLinkController != null) {
                CloudDeviceConnectionInfo info = vLinkController.getCloudDeviceConnectionInfo();

                if (info.getExternalPort() > 0)
                    server.setExternalHttpPort(info.getExternalPort());

                if (info.getExternalSslPort() > 0)
                    server.setExternalHttpsPort(info.getExternalSslPort());
            }

            // The system port strings mirror the internal ports whenever those are positive.
            if (server.getInternalHttpPort() > 0)
                server.setSystemPort(Integer.toString(server.getInternalHttpPort()));
            if (server.getInternalHttpsPort() > 0)
                server.setSystemSSLPort(Integer.toString(server.getInternalHttpsPort()));
            server.updateModifiedTime();
            controller.updateServer(ServerID, server);
            // The current API, if any, takes the refreshed server so later requests use the new
            // addresses and ports.
            MusicStationAPI musicStationAPI = getMusicStationAPI();
            if (musicStationAPI != null) {
                musicStationAPI.setServer(server);
            }
        }
    }


    /**
     * Only the first saved server is considered: it is returned when its remember-password flag is
     * not "0" and its username is not empty, otherwise null. Any exception, including a null
     * field, also gives null.
     */
    public static QCL_Server getFirstServer(Context context) {
        DebugLog.log("Android Auto - getFirstServer()");
        if (context == null) {
            return null;
        }

        try {
            QBW_ServerController serverController = new QBW_ServerController(context);
            ArrayList<QCL_Server> serverList = serverController.getServerList();
            QCL_Server server = null;

            if (serverList != null && serverList.size() > 0
                    && (server = serverList.get(0)) != null && !server.getDoRememberPassword().equals("0")
                    && !server.getUsername().isEmpty()) {

                return server;
            } else {
                return null;
            }

        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * Fills a new list through the current API, building it from mServer first if needed. On an
     * exception the controller's error code is set to 89 and the list is returned as far as it was
     * filled.
     */
    public static QCL_DomainIPList getDomainList(Context context, QCL_Session session, QBW_CommandResultController commandResultController)
    {
        QCL_DomainIPList domainIPList = new QCL_DomainIPList();
        try {
            if (mMusicStationAPI == null) {
                mMusicStationAPI = new MusicStationAPI(context, mServer);
            }
            mMusicStationAPI.getDomainIPList(session, domainIPList, commandResultController);
        } catch (Exception e) {
            DebugLog.log(e);
            commandResultController.setErrorCode(89);
        }
        return domainIPList;
    }

    /**
     * The stored index selects from R.array.sleep_droplist; with nothing stored it is 0, the first
     * entry, and an index beyond the array throws.
     */
    public static String getSleepTime(Context context)
    {
        int index = context.getSharedPreferences("qmusic_preferences", Activity.MODE_PRIVATE).getInt("sleep_time", 0);
        return context.getResources().getStringArray(R.array.sleep_droplist)[index];
    }

    /**
     * Reads a few tags and only logs them. The retriever is released in finally, and an exception
     * from setDataSource still reaches the caller because there is no catch.
     */
    public static void getID3Info(String path)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String albumName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String cdTrackNum = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            DebugLog.log(TAG + "albumName: " + albumName + " artist: " + artist + " cdTrackNum: " + cdTrackNum);
            DebugLog.log(TAG + "date: " + date + " genre: " + genre + " title: " + title);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * The first DEFAULT_PAGE_SIZE entries from startIndex onward, wrapping to the list head when
     * fewer remain.
     */
    public static ArrayList<QCL_AudioEntry> getLimitFileListToNowPlaying(ArrayList<QCL_AudioEntry> fileList, int startIndex)
    {
        return getFileListToNowPlaying(fileList, DEFAULT_PAGE_SIZE, startIndex, false);
    }

    /**
     * Taking the whole size as the limit rotates the list so it starts at startIndex; for 5
     * entries and start 2 the order is 2, 3, 4, 0, 1.
     */
    public static ArrayList<QCL_AudioEntry> getFileListToNowPlaying(ArrayList<QCL_AudioEntry> fileList, int startIndex)
    {
        return getFileListToNowPlaying(fileList, fileList.size(), startIndex, false);
    }

    /**
     * Returns an empty list for a null or empty list or a start index past the end. Otherwise it
     * takes entries from startIndex up to limit and fills from index 0 when fewer were found. With
     * audioOnly, entries whose type is neither "music" nor "radio" are skipped in both passes.
     */
    public static ArrayList<QCL_AudioEntry> getFileListToNowPlaying(ArrayList<QCL_AudioEntry> fileList, int limit, int startIndex, boolean audioOnly)
    {
        ArrayList<QCL_AudioEntry> nowPlayingList = new ArrayList<>();
        if (fileList != null && fileList.size() > 0 && startIndex <= fileList.size() - 1)
        {
            // Example: 5 entries, limit 3, start 3: 5 - 3 = 2 is not above 3, so endIndex is 5 and
            // entries 3 and 4 are taken.
            int endIndex = (fileList.size() - startIndex > limit) ? limit + startIndex : fileList.size();
            for (int i = startIndex; i < endIndex; i++)
            {
                if (!audioOnly || fileList.get(i).getFileType().equals("music") || fileList.get(i).getFileType().equals("radio"))
                {
                    nowPlayingList.add(fileList.get(i));
                }
            }

            // fill up from the beginning of the list
            if (nowPlayingList.size() < limit && fileList.size() - nowPlayingList.size() > 0)
            {
                // Continuing that example: min(5, 3) - 2 = 1, so entry 0 is added and the result
                // is 3, 4, 0.
                int remainCount = (fileList.size() < limit ? fileList.size() : limit) - nowPlayingList.size();
                for (int i = 0; i < remainCount; i++)
                {
                    if (!audioOnly || fileList.get(i).getFileType().equals("music") || fileList.get(i).getFileType().equals("radio"))
                    {
                        nowPlayingList.add(fileList.get(i));
                    }
                }
            }
        }
        return nowPlayingList;
    }

    public static void setServerInfo(QCL_Server server)
    {
        CommonResource.mServer = server;
    }

    public static QCL_Server getServerInfo()
    {
        return mServer;
    }

    /**
     * Sets the current server and replaces the current API with a new one, even if the server is
     * unchanged.
     */
    public static MusicStationAPI createMusicStationAPI(Context context, QCL_Server server)
    {
        mServer = server;
        mMusicStationAPI = new MusicStationAPI(context, server);
        return mMusicStationAPI;
    }

    public static void setMusicStationAPI(MusicStationAPI musicStationAPI)
    {
        CommonResource.mMusicStationAPI = musicStationAPI;
    }

    public static MusicStationAPI getMusicStationAPI()
    {
        return mMusicStationAPI;
    }

    /**
     * Returns null, and caches nothing, when the server has no unique ID. Otherwise the first call
     * per ID builds the API and later calls return that same instance, whatever context they pass.
     * A null server throws.
     */
    public static MusicStationAPI getMusicStationAPIByServer(Context context, QCL_Server server)
    {
        if (server.getUniqueID() == null || server.getUniqueID().isEmpty())
            return null;

        if (mMusicStationApiMap == null)
            mMusicStationApiMap = new HashMap<>();

        MusicStationAPI musicStationAPI = mMusicStationApiMap.get(server.getUniqueID());
        if (musicStationAPI == null)
        {
            musicStationAPI = new MusicStationAPI(context, server);
            mMusicStationApiMap.put(server.getUniqueID(), musicStationAPI);
        }
        return musicStationAPI;
    }

    public static boolean isTransferHttpServerStarted()
    {
        return mTransferHttpServer != null && mTransferHttpServer.isHttpServerListening();
    }

    /**
     * With start true it reuses or creates the server and starts it, dropping the instance when
     * starting fails. With start false it stops and drops any instance and returns true. The
     * getUrlFromTransferHttpServer methods call this with true on every use.
     */
    public static boolean startTransferHttpServer(Context context, boolean start, String serverUniqueId)
    {
        if (start)
        {
            if (mTransferHttpServer == null)
            {
                // Holding only the application context keeps the long-lived static instance from
                // retaining the caller's Activity.
                mTransferHttpServer = new TransferHttpServer(context.getApplicationContext());
            }
            if (mTransferHttpServer.startHttpServer(false, serverUniqueId))
            {
                return true;
            }
            mTransferHttpServer = null;
            return false;
        }

        if (mTransferHttpServer != null)
        {
            mTransferHttpServer.stopHttpServer(false);
        }
        mTransferHttpServer = null;
        return true;
    }

    public static String getUrlFromTransferHttpServer(Context context, String url, String fileName, String serverUniqueId)
    {
        return getUrlFromTransferHttpServer(context, url, fileName, true, serverUniqueId);
    }

    /**
     * Only URLs beginning with "http" are routed through the local server; anything else,
     * including null, is returned unchanged without starting it. A failed start or a null transfer
     * URL also yields the original URL.
     */
    public static String getUrlFromTransferHttpServer(Context context, String url, String fileName, boolean flag, String serverUniqueId)
    {
        if (url != null && (url.startsWith("http") || url.startsWith("https")))
        {
            startTransferHttpServer(context, true, serverUniqueId);
            if (mTransferHttpServer != null)
            {
                String transferUrl = mTransferHttpServer.getTransferUrl(url, fileName, flag);
                if (transferUrl != null)
                    return transferUrl;
            }
        }
        return url;
    }

    /**
     * Unlike the overload above, these variants start the server without checking the URL; the
     * original URL is still the fallback.
     */
    public static String getUrlFromTransferHttpServer(Context context, String url, String param1, String param2, String serverUniqueId)
    {
        startTransferHttpServer(context, true, serverUniqueId);
        if (mTransferHttpServer != null)
        {
            String transferUrl = mTransferHttpServer.getTransferUrl(url, param1, param2);
            if (transferUrl != null)
                return transferUrl;
        }
        return url;
    }

    public static String getUrlFromTransferHttpServer(Context context, String url, String param1, String param2, String param3, String serverUniqueId)
    {
        startTransferHttpServer(context, true, serverUniqueId);
        if (mTransferHttpServer != null)
        {
            String transferUrl = mTransferHttpServer.getTransferUrl(url, param1, param2, param3);
            if (transferUrl != null)
                return transferUrl;
        }
        return url;
    }

    public static String getUrlFromTransferHttpServer(Context context, String url, String serverUniqueId)
    {
        if (url != null)
        {
            startTransferHttpServer(context, true, serverUniqueId);
            if (mTransferHttpServer != null)
            {
                String transferUrl = mTransferHttpServer.getTransferUrl(url);
                if (transferUrl != null)
                    return transferUrl;
            }
        }
        return url;
    }

    /**
     * With no server instance the address counts as changed, so callers rebuild their transfer
     * URLs.
     */
    public static boolean isTransferHttpServerIPAddressChanged(Context context)
    {
        if (mTransferHttpServer == null)
            return true;
        return mTransferHttpServer.isIPAddressChanged(context);
    }

    public static String getChromecastUrlFromTransferHttpServer(Context context, String url, String serverUniqueId)
    {
        if (url != null)
        {
            startTransferHttpServer(context, true, serverUniqueId);
            if (mTransferHttpServer != null)
            {
                String transferUrl = mTransferHttpServer.getTransferUrl(url);
                if (transferUrl != null)
                    return transferUrl;
            }
        }
        return url;
    }

    /**
     * Cases with no mapping all share page 0, so setting one of them marks all of them.
     */
    public static void setPageRefreshFlag(CommonDefineValue.FragmentCase fragmentCase, boolean refresh)
    {
        if (mPageRefreshInfo != null)
        {
            int page = changeFragmentCaseToPageRefreshInfo(fragmentCase);
            mPageRefreshInfo.setRefreshFlag(page, refresh);
        }
    }

    /**
     * The reset argument goes straight to PageRefreshInfo.getRefreshFlag; false comes back only
     * when no flag holder exists.
     */
    public static boolean getPageRefreshFlag(CommonDefineValue.FragmentCase fragmentCase, boolean reset)
    {
        if (mPageRefreshInfo != null)
        {
            int page = changeFragmentCaseToPageRefreshInfo(fragmentCase);
            return mPageRefreshInfo.getRefreshFlag(page, reset);
        }
        return false;
    }

    /**
     * Each listed case gets its own page number from 1 to 18; HOME_ARTIST is 2 and HOME_ALBUM is
     * 3, whatever their order here.
     */
    public static int changeFragmentCaseToPageRefreshInfo(CommonDefineValue.FragmentCase fragmentCase)
    {
        switch (fragmentCase)
        {
            case HOME_SONGS:
                return 1;
            case HOME_ALBUM:
                return 3;
            case HOME_ARTIST:
                return 2;
            case HOME_GENRE:
                return 4;
            case NOW_PLAYING:
                return 5;
            case FOLDER:
                return 6;
            case PRIVATE_COLLECTION:
                return 7;
            case QSYNC:
                return 8;
            case PLAYLIST:
                return 9;
            case SMART_PLAYLIST:
                return 10;
            case MY_FAVORITE:
                return 11;
            case RECENTLY_ADDED:
                return 12;
            case FREQUENTELY_PLAY:
                return 13;
            case TRASH_CAN:
                return 14;
            case HOME_ARTIST_SPECIFIC_ALBUM:
                return 15;
            case SMART_PLAYLIST_SPECIFIC_DETAIL:
                return 16;
            case SHARE_CENTER:
                return 17;
            case MY_FAVORITE_RADIO:
                return 18;
            default:
                return 0;
        }
    }

    public static void resetAllPageRefreshFlag()
    {
        if (mPageRefreshInfo != null)
        {
            mPageRefreshInfo.resetAll();
        }
    }

    /**
     * Filters the list in place, keeping remote entries in their order, and reports whether any
     * local entry was removed.
     */
    public static boolean checkAndRemoveLocalFile(ArrayList<QCL_AudioEntry> fileList)
    {
        ArrayList<QCL_AudioEntry> remoteList = new ArrayList<>();
        boolean hasLocalFile = false;
        for (QCL_AudioEntry entry : fileList)
        {
            if (entry.isLocalFile())
            {
                hasLocalFile = true;
                continue;
            }
            remoteList.add(entry);
        }
        fileList.clear();
        fileList.addAll(remoteList);
        return hasLocalFile;
    }

    /**
     * Removes every local entry and every "radio" entry in place; returns true when at least one
     * entry went.
     */
    public static boolean checkAndRemoveLocalRadioFile(ArrayList<QCL_AudioEntry> fileList)
    {
        ArrayList<QCL_AudioEntry> remainList = new ArrayList<>();
        boolean removed = false;
        for (QCL_AudioEntry entry : fileList)
        {
            if (!entry.isLocalFile() && !entry.getFileType().equals("radio"))
            {
                remainList.add(entry);
                continue;
            }
            removed = true;
        }
        fileList.clear();
        fileList.addAll(remainList);
        return removed;
    }

    /**
     * Shows the alert only when the multi-zone output is a "Nas bluetooth device", and returns
     * true then; otherwise nothing is shown and it returns false. Confirming moves playback back
     * to the phone and resumes the same song at the same position.
     */
    public static boolean showBluetoothConnectionFailedDialog(Context context)
    {
        if(context==null)
            return false;

        String bluetoothDeviceName = "";

        final AudioPlayerManager apm = AudioPlayerManager.getInstance();
        final MultiZoneManager mzm = MultiZoneManager.getInstance();
        if (mzm != null && "Nas bluetooth device".equals(mzm.getOutputDeviceInfo().getRenderDeviceType())) {
            bluetoothDeviceName = mzm.getOutputDeviceInfo().getRenderDeviceName();
        }


        if (!bluetoothDeviceName.equals("")) {
            String msg = context.getResources().getString(R.string.bluetooth_connection_failed);
            QBU_DialogManagerV2.showAlertDialog2(context,String.format(msg, bluetoothDeviceName),android.R.drawable.ic_dialog_alert, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (apm != null) {
                        int audioIndex = apm.getCurrentAudioIndex();
                        // Out-of-range values fall back to the start, for example index 7 in a
                        // 5-song queue becomes 0 and a position beyond the duration becomes 0.
                        if (audioIndex < 0 || audioIndex >= apm.getNowPlayingList().size()) {
                            audioIndex = 0;
                        }
                        int position = apm.getCurrentPosition();
                        if (position < 0 || position > apm.getDuration()) {
                            position = 0;
                        }

                        // The entries are copied first so they survive clearNowPlayingList, even
                        // when the returned list is the manager's own.
                        ArrayList<QCL_AudioEntry> playingList = new ArrayList<>();
                        ArrayList<QCL_AudioEntry> nowPlayingList = apm.getNowPlayingList();
                        if (nowPlayingList != null && nowPlayingList.size() > 0) {
                            playingList.addAll(nowPlayingList);
                        }
                        apm.clearNowPlayingList();

                        // Output mode 0 with an empty OutputDeviceInfo is set before the replay,
                        // so the restarted queue plays on the mode just selected.
                        apm.switchOutputMode(0, new OutputDeviceInfo());
                        if (playingList.size() > 0) {
                            apm.changePlaylistAndPlay(null, playingList, playingList.get(audioIndex), position, null, false);
                        }
                    }
                    if (mzm != null) {
                        mzm.resetOutputModeToStreaming();
                        mzm.sendEmptyMessage(6);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Cancellable by back or by touching outside, with only a negative button; the listener
     * receives the selected index.
     */
    public static void showCustomSingleChoiseDialog(Context ctx, String title,
                                                    String[] items, int which, DialogInterface.OnClickListener listener) {

        QBU_DialogMgr.getInstance().createDialog(ctx, QBU_DialogDef.SingleChoiceDialog)
                .setTitle(title)
                .setMessageList(items)
                .setSelectIndex(which)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .setSingleChoiceClickListener(listener)
                .setShowPositiveBtn(false)
                .setShowNegativeBtn(true)
                .show();
    }

    /**
     * A null server means the current one; for a server that needs no network check the answer is
     * true without looking at connectivity.
     */
    public static boolean checkNetworkAvailable(Context _context, QCL_Server server){

        if(server==null){
            server = mServer;
        }

        if (!QBW_NetworkUtil.needCheckNetwork(server)) {
            return true;
        } else {
            return QBW_NetworkUtil.networkIsAvailable(_context);
        }
    }

    /**
     * Asks the current API's server; without an API the answer is false.
     */
    public static boolean isTASServer() {
        if (mMusicStationAPI != null) {
            return mMusicStationAPI.getServer().isTVRemoteServer();
        }
        return false;
    }

    /**
     * Runs once per install on TAS devices: the "reset_tas_folder_size" flag in qmusic_preferences
     * is written before the limit changes and ends the method on later calls. The limit index is
     * that of Integer.MAX_VALUE in SystemConfig.LIMIT_FOLDER_SIZE, or 0 when that value is absent.
     */
    public static void resetTASDownloadFolderSize(Activity activity) {
        // reset for TAS download folder has no quota issue.
        if (QCL_BoxServerUtil.isTASDevice()) {
            SharedPreferences pres = activity.getSharedPreferences("qmusic_preferences", Activity.MODE_PRIVATE);
            SharedPreferences.Editor e = pres.edit();
            int reset = pres.getInt("reset_tas_folder_size", 0);

            if (reset != 0)
                return;

            int downloadFolderValue = 500;

            // TAS devices get the largest limit
            if (QCL_BoxServerUtil.isTASDevice()) {
                // Inside this block the device check already holds, so MAX_VALUE is the value
                // searched for.
                downloadFolderValue = Integer.MAX_VALUE;
            }

            int index = 0;
            for(int i = 0; i < SystemConfig.LIMIT_FOLDER_SIZE.length; i++) {
                if(downloadFolderValue == SystemConfig.LIMIT_FOLDER_SIZE[i]) {
                    index = i;
                    break;
                }
            }
            e.putInt("reset_tas_folder_size", 1).commit();

            FileListManagerUtil.setDownloadFolderLimitedValue(activity, index, 0);
        }
    }

    /**
     * Turns realtime transcoding off once on TAS devices; the "reset_tas_realtime_transcode" flag
     * keeps later calls from touching the setting again.
     */
    public static void resetTASRealtimeTranscode(Activity activity) {
        if (QCL_BoxServerUtil.isTASDevice()) {
            SharedPreferences pres = activity.getSharedPreferences("qmusic_preferences", Activity.MODE_PRIVATE);
            SharedPreferences.Editor e = pres.edit();
            int reset = pres.getInt("reset_tas_realtime_transcode", 0);

            if (reset != 0)
                return;

            e.putInt("reset_tas_realtime_transcode", 1).commit();
            e.putBoolean("realtime_transcode", false).commit();
        }
    }

    /**
     * Turns auto login off once on TAS devices, guarded by the "reset_tas_auto_login" flag the
     * same way.
     */
    public static void resetTASAutoLogin(Activity activity) {
        if (QCL_BoxServerUtil.isTASDevice()) {
            SharedPreferences pres = activity.getSharedPreferences("qmusic_preferences", Activity.MODE_PRIVATE);
            SharedPreferences.Editor e = pres.edit();
            int reset = pres.getInt("reset_tas_auto_login", 0);

            if (reset != 0)
                return;

            e.putInt("reset_tas_auto_login", 1).commit();
            e.putBoolean("auto_login", false).commit();
        }
    }

    /**
     * Formats a millisecond string as mm:ss, or hh:mm:ss when at least an hour. For example
     * "75000" becomes "01:15" and "3725000" becomes "01:02:05". Null, empty or negative input
     * gives "00:00", and non-numeric input throws NumberFormatException.
     */
    public static String getTransformAudioDuration(String time){

        if(time != null && !time.equals("")&& Integer.parseInt(time) >= 0){					
            int duration = Integer.parseInt(time);
            int second = (duration/1000) % 60;
            int minute = ((duration/1000) / 60) % 60;
            int hour = ((duration/1000) / 3600);

            String audioduration = "";
            if(duration == -1){
                audioduration = "--:--";
            }
            else{
                audioduration = String.format("%02d:%02d", minute,second);
            }
            return hour > 0? String.format("%02d:%s", hour, audioduration):audioduration;
        }
        else{
            return "00:00";
        }	
    }	

    public static String generateCoverUrl(Context context, QCL_FileItem entry){
        return generateCoverUrl(context, entry, false);
    }

    /**
     * Null entries give "", and so do local artist, genre and playlist items. Other local items
     * get a file URL. Remote audio entries get the server image URI when an API exists, and any
     * exception also yields "".
     */
    public static String generateCoverUrl(Context context, QCL_FileItem entry, boolean largeImage){
        try {
        	if (entry == null) {
        		return "";
        	}
            if (entry.isLocalFile())
            {
                switch(entry.getType())
                {
                    case "artist":
                    case "genre":
                    case "playlist":
                        return "";
                    default:
                        return "file://"+entry.getPath()+"/"+ entry.getName();
                }
            }
            else if (entry instanceof QCL_AudioEntry)
            {
                QCL_AudioEntry audioItem = (QCL_AudioEntry) entry;
                if(mMusicStationAPI != null){
                    return mMusicStationAPI.getImagePathUri(audioItem.getImagePath(), largeImage);
                }
            }

            return "";
        }
        catch (Exception e) {
            DebugLog.log(e);
            return "";
        }
    }

    /**
     * Loads the URL as a bitmap through a ServerUrlWrapper that carries the session's server ID,
     * the entry's link ID and the forwarding header; a missing session throws inside the try and
     * is only logged.
     */
    public static void displayImage(Context context, QCL_AudioEntry entry, String url, ImageView imageView){
        try {
            GlideApp.with(context)
                    .asBitmap()
                    .load(new ServerUrlWrapper(CommonResource.getSessionInfo().getServer().getUniqueID(), url, entry.getLinkID(), CommonResource.getHeaderList(CommonResource.getSessionInfo())))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .skipMemoryCache(false)
                    .into(imageView);
        } catch(IllegalArgumentException e) {
            DebugLog.log(e);
        } catch(NullPointerException e) {
            DebugLog.log(e);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public static void displayImage(Context context, QCL_AudioEntry audioItem, ImageView imageView, boolean isHomeSuggestion, int iconType)
    {
        displayImage(context, audioItem, imageView, isHomeSuggestion, iconType, false);
    }

    /**
     * Nothing happens when any argument is null. Remote entries without a usable cover URL get
     * their type icon without a network request, and artist lists get it circle-cropped. Others
     * load through Glide at 150 or 400 pixels with a type placeholder. Local entries show artist
     * icons, database or file artwork for songs and albums, and the plain placeholder for
     * everything else.
     */
    public static void displayImage(Context context, QCL_AudioEntry audioItem, ImageView imageView, boolean isHomeSuggestion, int iconType, boolean isDetailPage)
    {
        if (context == null || audioItem == null || imageView == null)
            return;

        // placeholder icon for this entry
        int placeHolderRes = IconUtil.getIconFilterDrawableResId(audioItem, iconType);

        if (!audioItem.isLocalFile())
        {
            String imageUrl = CommonResource.generateCoverUrl(context, audioItem, isHomeSuggestion);
            String type = audioItem.getFileType();

            // A URL containing "imagepath=image/" is handled like an empty one, so only the icon
            // is shown.
            if (imageUrl == null || imageUrl.equals("") || imageUrl.contains("imagepath=image/")) {
                if (type.equals("artist") && !isDetailPage) {
                    try {
                        GlideApp.with(context).load(placeHolderRes).circleCrop().into(imageView);
                    } catch(IllegalArgumentException e) {
                        DebugLog.log(e);
                    } catch(NullPointerException e) {
                        DebugLog.log(e);
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                } else {
                    imageView.setImageDrawable(IconUtil.getIconFilterDrawable(audioItem, context, iconType));
                }
            } else {
                int size = IMAGE_SIZE_GRID_LIST;
                String cacheKey = audioItem.getLinkID();
                // iconType 3 and 5 get the 400-pixel size; all others use 150.
                if (iconType == 3 || iconType == 5) {
                    size = IMAGE_SIZE_BIG;
                }

                if (isHomeSuggestion) {
                    // The "&large" suffix keeps home-suggestion images cached apart from the same
                    // link's list-size image.
                    cacheKey += "&large";
                }

                if (type.equals("artist") && !isDetailPage) {
                    // The placeholder is turned into a circle bitmap so it matches the
                    // circle-cropped cover that replaces it.
                    Bitmap iconBitmap = QCL_ScreenUtil.getBitmapWithSVGDrawable(context, placeHolderRes);
                    Bitmap modifiedBitmap = getCircleBitmap(iconBitmap);

                    try {
                        GlideApp.with(context).asBitmap()
                                .load(new ServerUrlWrapper(CommonResource.getSessionInfo().getServer().getUniqueID(), imageUrl, cacheKey, CommonResource.getHeaderList(CommonResource.getSessionInfo())))
                                .placeholder(new BitmapDrawable(context.getResources(), modifiedBitmap))
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .skipMemoryCache(false)
                                .circleCrop()
                                .override(size, size)
                                .into(imageView);
                    } catch(IllegalArgumentException e) {
                        DebugLog.log(e);
                    } catch(NullPointerException e) {
                        DebugLog.log(e);
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                } else {
                    try {
                        GlideApp.with(context).asBitmap()
                                .load(new ServerUrlWrapper(CommonResource.getSessionInfo().getServer().getUniqueID(), imageUrl, cacheKey, CommonResource.getHeaderList(CommonResource.getSessionInfo())))
                                .placeholder(placeHolderRes)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .skipMemoryCache(false)
                                .override(size, size)
                                .into(imageView);
                    } catch(IllegalArgumentException e) {
                        DebugLog.log(e);
                    } catch(NullPointerException e) {
                        DebugLog.log(e);
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                }
            }
        }
        else
        {
            boolean needPlaceHolder = false;
            switch (audioItem.getFileType())
            {
                case "artist":
                    try {
                        GlideApp.with(context).load(placeHolderRes).circleCrop().into(imageView);
                    } catch(IllegalArgumentException e) {
                        DebugLog.log(e);
                    } catch(NullPointerException e) {
                        DebugLog.log(e);
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    break;
                case "music":
                case "audio":
                case "album":
                    DownloadedAudioDatabaseManager downloadedAudioDatabaseManager = new DownloadedAudioDatabaseManager(context);
                    // Artwork stored for downloaded songs is tried first; only without it does
                    // Glide read the local file itself.
                    Bitmap bitmap = downloadedAudioDatabaseManager.getImageBitmap(audioItem);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        String localPath = new File(audioItem.getPath(), audioItem.getName()).getPath();
                        try {
                            GlideApp.with(context).load(new File(localPath))
                                    .placeholder(placeHolderRes)
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .skipMemoryCache(false)
                                    .into(imageView);
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                    break;
                default:
                    needPlaceHolder = true;
                    break;
            }
            
            if (needPlaceHolder) {
                imageView.setImageResource(placeHolderRes);
            }
        }
    }

    /**
     * A null session gives an empty map, so callers can always pass the result to the loader.
     */
    public static HashMap<String, String> getHeaderList(QCL_Session session)
    {
        HashMap<String, String> headerList = new HashMap<String, String>();
        if(session != null)
            headerList.put("x-Forwarded-For", session.getXForwardIp());
        return headerList;
    }

    /**
     * Joins artist and album with a separator, substituting the "unknown" strings for empty
     * values; for example an empty artist and album "X" gives "<unknown artist> ・ X". A null
     * artist or album throws.
     */
    public static String getSlaveInfo(Context context, QCL_AudioEntry mCurAudio)
    {
        String firstInfo = "", secondInfo = "";

        if (!mCurAudio.getArtist().equals(""))
        {
            firstInfo = mCurAudio.getArtist();
        }
        else
        {
            firstInfo = context.getString(R.string.unknown_artist);
        }

        if (!mCurAudio.getAlbum().equals(""))
        {
            secondInfo = firstInfo + " \uff65 " + mCurAudio.getAlbum();
        }
        else
        {
            secondInfo = firstInfo + " \uff65 " + context.getString(R.string.unknown_album);
        }
        return secondInfo;
    }

    /**
     * Whatever was stored, the flag ends true both in qmusic_preferences and in
     * Constants.HAS_SERVERLOGIN_PAGE.
     */
    public static void initServerLogin(Context context)
    {
        Constants.HAS_SERVERLOGIN_PAGE = context.getSharedPreferences("qmusic_preferences", Activity.MODE_PRIVATE)
                .getBoolean("serverlogin_page", false);
        SharedPreferences pref =
                context.getSharedPreferences("qmusic_preferences",
                        Activity.MODE_PRIVATE);
        pref.edit().putBoolean("serverlogin_page", true).commit();
        Constants.HAS_SERVERLOGIN_PAGE = true;
    }

    /**
     * Compares only the first three numeric parts. It returns -1 when the server is newer than the
     * minimum, 1 when older, 0 when equal and -2 when either version is empty or unparsable. For
     * example "4.3.6.2001" against "4.3.3" is -1, since 3 < 6 at the third part.
     */
    public static int compareNASFWversion(String serverFWversion, String minFWversion)
    {
        try
        {
            serverFWversion = extractNumericNASFirmwareVersion(serverFWversion);
            minFWversion = extractNumericNASFirmwareVersion(minFWversion);

            if (serverFWversion.equals("") || minFWversion.equals(""))
                return -2;

            String[] serverFWList = serverFWversion.split("\\.");
            String[] minVerList = minFWversion.split("\\.");

            int length = Math.max(serverFWList.length, minVerList.length);
            for(int i = 0; i < length; i++)
            {
                // Missing parts count as 0, so "4.3" and "4.3.0" compare equal.
                int serverFWv = (i < serverFWList.length)? Integer.valueOf(serverFWList[i]) : 0;
                int minVerv = (i < minVerList.length)? Integer.valueOf(minVerList[i]) : 0;

                if (minVerv < serverFWv)
                    return -1;
                else if(minVerv > serverFWv)
                    return 1;
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
            return -2;
        }

        return 0;
    }

    /**
     * An audio entry is returned as the same object; any other item is wrapped in a new
     * QCL_AudioEntry.
     */
    public static QCL_AudioEntry convertToAudioEntry(QCL_FileItem item){
        if(item instanceof QCL_AudioEntry){
            return (QCL_AudioEntry)item;
        }
        else{
            QCL_AudioEntry entry = new QCL_AudioEntry(item);
            return entry;
        }
    }

    /**
     * Keeps the first three dot-separated parts and puts a dot after the first two. For example
     * "4.3.6.2001" gives "4.3.6" and "4.3" gives "4.3.", whose trailing dot split() drops later. A
     * non-numeric part stops parsing and returns what was built so far.
     */
    private static String extractNumericNASFirmwareVersion (String firmwareVerion) {
        String firmwareNumericString = "";

        if (firmwareVerion == null || firmwareVerion.isEmpty()) {
            return firmwareNumericString;
        }

        try {
            String[] firmwareVersionNumbers = firmwareVerion.split("\\.");
            int numberFinalIndex = 3;   // get first three numeric

            for (int i = 0; i < numberFinalIndex; i++) {
                if (i < firmwareVersionNumbers.length) {
                    String numberStr = firmwareVersionNumbers[i];
                    if (numberStr != null) {
                        if (numberStr.equals("")) {
                            numberStr = "0";
                        }
                        if (Integer.valueOf(numberStr) > -1) {
                            firmwareNumericString += firmwareVersionNumbers[i];
                            if (i < numberFinalIndex -1) {
                                firmwareNumericString += ".";
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return firmwareNumericString;
    }

    /**
     * From Android 13 the audio read permission is checked, before it the external storage write
     * permission; a null context gives false.
     */
    public static boolean hasStoragePermission(Context _context)
    {
        if(_context == null)
            return false;
        if(ContextCompat.checkSelfPermission(_context, QCL_AndroidVersion.isTiramisuOrLatter() ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return false;
        
        return true;
    }

    public static void checkStoragePermission(final Activity activity, final PermissionCallback callback)
    {
        checkStoragePermission(activity, callback, "");
    }
    
    /**
     * Works only for QBU_Toolbar activities; for others the callback is not called at all. A new
     * dynamic-permission helper is installed on the activity and asked for permission id 230 on
     * Android 13 and later, 200 before. A denial also shows a toast.
     */
    public static void checkStoragePermission(final Activity activity, final PermissionCallback callback, String extraPermission)
    {
        if (activity == null)
            return;
        if (activity instanceof QBU_Toolbar) {
            QBU_Toolbar act = (QBU_Toolbar) activity;

            act.setQbuDynamicPermission(new QBU_DynamicPermission(activity,new QBU_DynamicPermissionCallback(){
                @Override
                public void onPermissionsGranted() {

                    if (callback != null)
                        callback.checkPermissionStatus(true);

                }

                @Override
                public void onPermissionsDenied(ArrayList<Integer> _grantedPermissionIDArray) {

                    if (callback != null)
                        callback.checkPermissionStatus(false);
                    toastMessage(activity, activity.getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT);
            }
            }));
            //send request
            int uid = QCL_AndroidVersion.isTiramisuOrLatter() ? 230 : 200;
            act.getQbuDynamicPermission().checkPermission(uid, extraPermission, null, null);


        }
    }

    public static boolean hasDownloadFolderPermission(Object host, Context context) {
        return hasDownloadFolderPermission(host, context, null);
    }

    /**
     * On Android 11 and later a download folder whose status is -1 makes the folder chooser open
     * with the callback registered, and false is returned. Other statuses and older versions
     * return true, so callers may go on.
     */
    public static boolean hasDownloadFolderPermission(Object host, Context context, QBW_ChooseFolderWithPermission.IChooseFolderCallback iChooseFolderCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            QCL_File mCurTargetFile = new QCL_File(context, FileListManagerUtil.getDownloadPath(context));
            int folderStatus = mCurTargetFile.existsAndPermission();
            if (folderStatus == -1)
            {
                QBW_ChooseFolderWithPermission.setChooseFolderCallback(iChooseFolderCallback);
                QBW_ChooseFolderWithPermission.showChooseDownloadFolderForPermission(host, FileListManagerUtil.getDownloadPath(context));
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }
    
    /**
     * Only QBU_Toolbar activities are handled. On Android 13 and later permission id 220 is
     * requested through the installed helper. Before that the callback gets true only when
     * notifications are enabled; otherwise it is not called.
     */
    public static void checkPushNotifyPermission(final Activity activity, final boolean isIgnoreDeniedDialog, final PermissionCallback callback)
    {
        if (activity instanceof  QBU_Toolbar) {
            QBU_Toolbar act = (QBU_Toolbar) activity;

            act.setQbuDynamicPermission(new QBU_DynamicPermission(activity,new QBU_DynamicPermissionCallback(){
                @Override
                public boolean ignoreDeniedDialog() {
                    return isIgnoreDeniedDialog;
                }
                @Override
                public void onPermissionsGranted() {

                    if (callback != null)
                        callback.checkPermissionStatus(true);

                }

                @Override
                public void onPermissionsDenied(ArrayList<Integer> _grantedPermissionIDArray) {
                    Toast.makeText(activity, activity.getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT).show();
                    if (callback != null)
                        callback.checkPermissionStatus(false);

                }
            }));

            if (QCL_AndroidVersion.isTiramisuOrLatter())
            {
                //send request
                act.getQbuDynamicPermission().checkPermission(220);
            }
            else
            {
                if (QCL_NotificationHelper.isNotificationPermissionEnable(activity))
                {
                    if (callback != null)
                        callback.checkPermissionStatus(true);
                }
            }
        }
    }
    
    /**
     * Android 13 and later need the POST_NOTIFICATIONS grant; older versions ask the notification
     * helper whether notifications are enabled.
     */
    public static boolean hasPushNotifyPermission(Context _context)
    {
        if (_context == null)
            return false;
        
        if (QCL_AndroidVersion.isTiramisuOrLatter())
        {
            if (ContextCompat.checkSelfPermission(_context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            {
                return true;
            }
        }
        else
        {
            if (QCL_NotificationHelper.isNotificationPermissionEnable(_context))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Turns off auto download in memory and in qmusic_preferences, where the settings page and
     * the app start read it.
     */
    public static void resetAutoDownload(Context context) {
        if(context!=null) {
            SystemConfig.AUTO_DOWNLOAD = false;

            SharedPreferences.Editor spre = context.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit();
            spre.putBoolean("auto_download", SystemConfig.AUTO_DOWNLOAD).commit();
        }
    }



    /**
     * Splits the keyword on whitespace and highlights every case-insensitive occurrence of each
     * word. For "love song" in "Love Songs of Love", "Love" is marked at 0 and 14 and "Song" at 5.
     * Empty input or a null context gives an empty builder.
     */
    public static SpannableStringBuilder searchAllHighlight(Context context, String keyword, String str){
        SpannableStringBuilder sp1 = new SpannableStringBuilder();

        if (TextUtils.isEmpty(keyword) || TextUtils.isEmpty(str) || context == null) {
            return sp1;
        }

        try {

            SpannableString sp   = new SpannableString(str);
            String[] subkeyword = keyword.trim().split("\\s+");

            if(subkeyword.length > 0){
                for(String key : subkeyword){
                    setHighlight(context, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, sp, str, key, 0);
                }
            }
            sp1.append(sp);
            return sp1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return sp1;
    }

    /**
     * Marks the first match in str, then recurses on the text after it with the offset advanced,
     * so every occurrence gets a span. For "abab" and "b", spans cover 1–2 and 3–4. The method
     * returns false on every path, and callers ignore the result.
     */
    public static boolean setHighlight(Context context, int flags, SpannableString sp, String str, String keyword, int offset){

        if(sp == null || context == null || TextUtils.isEmpty(str) || TextUtils.isEmpty(keyword)){
            return false;
        }

        // Both sides are lower-cased, so matching ignores case while the span still uses the
        // original text's indices.
        int start = str.toLowerCase().indexOf(keyword.toLowerCase());
        if(start < 0){
            return false;
        }

        int keywordlen = keyword.length();
        int keywordEnd = start + keywordlen;
        BackgroundColorSpan span = new BackgroundColorSpan(context.getResources().getColor(R.color.highlight_color));
        sp.setSpan(span,start+offset , keywordEnd+offset, flags);
        String reststr = str.substring(keywordEnd);
        if(!TextUtils.isEmpty(reststr)){
            setHighlight(context, flags, sp, reststr, keyword, offset+keywordEnd);
        }

        return false;
    }

    /**
     * Names take their first character, emoji-aware; genre, disc, track, year, extension and
     * rating are shown whole. Missing values, and "0" for disc, track and year, show "-".
     */
    public static String getFastScrollPopupText(QCL_AudioEntry _entry, QtsMusicStationDefineValue.MusicSortingType sortField)
    {
        switch (sortField)
        {
            case ARTIST:
                if (_entry.getArtist() == null || _entry.getArtist().equals(""))
                    return "-";
                return getFastScrollFirstChar(_entry.getArtist());
            case ALBUM:
                if (_entry.getAlbum() == null || _entry.getAlbum().equals(""))
                    return "-";
                return getFastScrollFirstChar(_entry.getAlbum());
            case ALBUM_ARTIST:
                if (_entry.getAlbumArtist() == null || _entry.getAlbumArtist().equals(""))
                    return "-";
                return getFastScrollFirstChar(_entry.getAlbumArtist());
            case GENRE:
                if (_entry.getGenre() == null || _entry.getGenre().equals(""))
                    return "-";
                return _entry.getGenre();
            case DISC:
                if (_entry.getDisc() == null || _entry.getDisc().equals("") || _entry.getDisc().equals("0"))
                    return "-";
                return _entry.getDisc();
            case TRACK:
                if (_entry.getTrackNumber() == null || _entry.getTrackNumber().equals("") || _entry.getTrackNumber().equals("0"))
                    return "-";
                return _entry.getTrackNumber();
            case YEAR:
                if (_entry.getYear() == null || _entry.getYear().equals("") || _entry.getYear().equals("0"))
                    return "-";
                return _entry.getYear();
            case FILE_TYPE:
                if (_entry.getExtension() == null || _entry.getExtension().equals(""))
                    return "-";
                return _entry.getExtension();
            case RATING:
                if (_entry.getRating() == null || _entry.getRating().equals(""))
                    return "-";
                return _entry.getRating();
            case FILE_NAME:
                if (_entry.getFileName() == null || _entry.getFileName().equals(""))
                    return "-";
                return getFastScrollFirstChar(_entry.getFileName());
            default:
                if (_entry.getTitle() == null || _entry.getTitle().equals(""))
                    return "-";
                return getFastScrollFirstChar(_entry.getTitle());
        }
    }
    
    // Returns the leading character of the string, keeping emoji sequences
    // (variation selector U+FE0F, keycap U+20E3, surrogate pairs) together.
    private static String getFastScrollFirstChar(String _str)
    {
        boolean emoji = false;

        int hashKeyEmojiStartChar;
        int emojiLen = 1;

        // IsLowSurrogate  :0xDC00-0xDFFF
        // IsHighSurrogate :0xD800-0xDBFF

        for (int i = 1; i < _str.length(); i++)
        {
            if (!Character.isHighSurrogate(_str.charAt(0)))
            {
                // keycap emoji: U+FE0F followed by U+20E3
                if (_str.charAt(i) == 0xFE0F && _str.length() > i + 1 && _str.charAt(i + 1) == 0x20E3)
                {
                    emoji = true;
                    emojiLen = i + 2;
                    break;
                }

                // emoji with variation selector U+FE0F
                if (_str.charAt(i) == 0xFE0F)
                {
                    emoji = true;
                    emojiLen = i + 1;
                    break;
                }
            }
        }

        if (emojiLen == 1)
        {
            if ((Character.isSurrogate(_str.charAt(0))))
            {
                // For these two leading values, a later repeat of the same char followed by low
                // surrogates extends the length to the last of those low surrogates.
                if (_str.charAt(0) == 0xD83C ||
                        _str.charAt(0) == 0xD83D)
                {
                    hashKeyEmojiStartChar = _str.charAt(0);
                    for (int i = 1; i < _str.length(); i++)
                    {
                        if (_str.charAt(i) == hashKeyEmojiStartChar)
                        {
                            for (int posFotMult2DigitsBytes = i+1; posFotMult2DigitsBytes < _str.length(); posFotMult2DigitsBytes++)
                            {
                                if (Character.isLowSurrogate(_str.charAt(posFotMult2DigitsBytes)))
                                {
                                    emojiLen = posFotMult2DigitsBytes + 1;
                                } else
                                    break; // not emoji
                            }

                            emoji = true;
                            break;
                        }
                    }
                }

                // Otherwise the first char plus the low surrogates right after it are taken, so a
                // plain surrogate pair yields both halves.
                if (!emoji)
                {
                    // take the low surrogates following the first char
                    for (int i = 1; i < _str.length(); i++)
                    {

                        if (Character.isLowSurrogate(_str.charAt(i)))
                        {
                            emojiLen++;
                        } else
                            break;
                    }
                }
            }
        }

        // Callers pass non-empty strings, since getFastScrollPopupText returns "-" for empty ones
        // before calling.
        if(emojiLen != 0)
            return  _str.substring(0, emojiLen);
        else
            return  _str.substring(0, 1);
    }

    /**
     * From Android 11, a rotation while a DialogSteps dialog shows closes that dialog and reopens
     * the folder chooser when the download folder status is still -1.
     */
    public static void downloadFolderPermissionUiOnConfigChange(Context context, Object activity, Configuration newConfig) {
        if (context == null || activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }

        switch (newConfig.orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
            case Configuration.ORIENTATION_PORTRAIT:

                Class step = QBU_DialogMgr.getInstance().isDialogShowing(context);
                String path = FileListManagerUtil.getDownloadPath(context);
                if (step != null && step == QBU_DialogDef.DialogSteps.class) {
                    QBU_DialogMgr.getInstance().closeDialog();
                    QCL_File mCurTargetFile = new QCL_File(context, path);
                    int folderStatus = mCurTargetFile.existsAndPermission();
                    if (folderStatus == -1) {
                        QBW_ChooseFolderWithPermission.showChooseDownloadFolderForPermission(activity, path);
                    }
                }

                break;
        }
    }

    /**
     * Turns the returned document URI into a folder path. When it is the folder that was
     * requested, it becomes the download path and its access is kept; otherwise a toast names the
     * expected folder and the reported path is "". With null data the lookup throws, is printed,
     * and the empty path goes on to the check.
     */
    public static void downloadFolderPermissionActivityResult(Context context, Activity activity, DownloadFolderPermissionListener listener, int requestCode, int resultCode, Intent data) {

        final String defaultMsg = "";
        String permissionFolder = defaultMsg;

        if (context == null || activity == null) {
            return;
        }

        //download folder permission
        try {

            permissionFolder = QCL_SAFFunc.getAbsolutePath(context, data.getData(), true);
            permissionFolder = QBW_ChooseFolderWithPermission.formatDir(permissionFolder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (QBW_ChooseFolderWithPermission.isPermissionChooseTargetFolder(permissionFolder)) {

            toastMessage(context, context.getString(R.string.permission_need_access_permission, permissionFolder), Toast.LENGTH_SHORT);
            QBW_ChooseFolderWithPermission.setAsDownloadFolderPath(context, permissionFolder);
            QBW_ChooseFolderWithPermission.shouldSetDocumentFolderPermission(activity, requestCode, resultCode, data);

        } else {
            String targetFolder = QBW_ChooseFolderWithPermission.getPermissionChooseFolder();
            permissionFolder = defaultMsg;

            toastMessage(context, context.getString(R.string.permission_folder_not_get, targetFolder), Toast.LENGTH_LONG);
        }

        if (listener != null) {
            listener.afterGetDownloadPermission(permissionFolder);
        }
    }

    /**
     * Multiplies by display density, for example 16 dp at density 2.0 gives 32.0; a null context
     * throws.
     */
    public static float convertDpToPixel(float dp, Context context)
    {
            return dp * getDensity(context);
    }

    /**
     * Rounds the converted value, for example 10 dp at density 2.625 is 26.25 and becomes 26; a
     * null context gives 0.
     */
    public static int convertDpToPx(int dp, Context context){
    	if (context != null)
    	{	    	
    		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));    		
    	}	 
        
        return 0;
    }
    
    public static float getDensity(Context context)
    {
        return context.getResources().getDisplayMetrics().density;

    }

    /**
     * Resolves a theme dimension attribute such as an item height to pixels with the current
     * display metrics; an attribute that does not resolve leaves the data 0 and gives 0.
     */
    public  static float  getItemHeight(Context context, int resID)
    {
        TypedValue tv = new TypedValue();
        DisplayMetrics metrics = new DisplayMetrics();
        context.getTheme().resolveAttribute(resID, tv, true);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return  TypedValue.complexToDimension(tv.data, metrics);
    }

    /**
     * Posting to the UI thread lets worker threads call this; a null activity throws inside the
     * try and is only logged.
     */
    public static void toastMessage(final Activity _activity, final String _message, final int _length)
    {
        try {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(_activity, _message, _length).show();
                }
            });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Activities go through the UI-thread variant; other contexts show the toast directly, so the
     * caller's thread needs a Looper, and the exception Toast throws otherwise is logged.
     */
    public static void toastMessage(final Context _activity, final String _message, final int _length)
    {
        try {
            if (_activity instanceof Activity) {
                toastMessage((Activity) _activity, _message, _length);
            } else {
                Toast.makeText(_activity, _message, _length).show();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Only on API 29 and later is anything changed: the cursor drawable resource is set to 0;
     * failures are logged.
     */
    public static void setCursorColor(EditText view, int colorId) {
        // Android 10+: reset the cursor drawable
        try {
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                view.setTextCursorDrawable(0);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public static void setBlurBackgroundWithSvg(Context _context, Bitmap _srcBitmap, ImageView _image) {
        if (_context != null && _srcBitmap!=null && _image!=null){
            _image.setImageBitmap(RenderScriptBlurImageBuilder.blur(_context, _srcBitmap));
        }
    }

    public static void setBlurBackground(Bitmap _srcBitmap, ImageView _image) {
        if (_srcBitmap!=null && _image!=null){
            _image.setImageBitmap(RenderScriptBlurImageBuilder.fastBlur(_srcBitmap));
        }
    }

    /**
     * A negative value keeps the current margin, for example (v, -1, 8, -1, -1) changes only the
     * top to 8 pixels; views without MarginLayoutParams are left untouched.
     */
    public static void setMargins (View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l < 0 ? ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).leftMargin:l,
                        t < 0 ? ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).topMargin : t,
                        r < 0 ? ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).rightMargin : r,
                        b < 0 ? ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).bottomMargin : b);
            v.requestLayout();
        }
    }

    /**
     * A corner radius of 360 pixels turns a square of up to 720 pixels across into a circle.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        return getRoundedBitmap(bitmap, 360);
    }

    /**
     * Crops to a square whose side is the smaller dimension, taken from the top-left corner, and
     * masks it. The rounded rectangle is drawn first, and SRC_IN then keeps the bitmap's pixels
     * only inside it. For example a 300×200 bitmap gives a 200×200 result from its left part.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > height) {
            width = height;
        }
        Bitmap output = Bitmap.createBitmap(width,
                width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, width);
        final RectF rectF = new RectF(rect);
        final float roundPx = radius;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }


    /**
     * Starts from the grid span resource and subtracts the fixed-slide-menu count when the
     * activity keeps its slide menu shown in landscape.
     */
    public static int getFolderViewColumns(Activity activity, boolean fixSlideRight) {

        if (activity == null)
            return DEFAULT_COLUMN_COUNT;

        int columns = activity.getResources().getInteger(R.integer.qbu_folder_view_grid_span_count);
        if (activity instanceof QBU_MainFrameWithSlideMenu && fixSlideRight
                && ((QBU_MainFrameWithSlideMenu) activity).willFixSlideMenuDisplayOnLandscapeMode()) {
            columns -= activity.getResources().getInteger(R.integer.qbu_fix_slide_menu_existing_substraction_span_count);
        }
        return columns;
    }

    /**
     * Parses line by line, drops lines that do not match, adds one entry per timestamp and sorts
     * the whole list by time.
     */
    public static List<Lrc> parseLrcFromStr(String lrcContent) {
        List<Lrc> list = new ArrayList<>();

        Scanner scanner = new Scanner(lrcContent);
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            List<Lrc> itemList = parseLrc(line);
            if (itemList != null && itemList.size() != 0) {
                list.addAll(itemList);
            }
        }
        scanner.close();
        sortLrcs(list);

        return list;
    }

   private static List<Lrc> parseLrc(String line) {
        if (line.trim().isEmpty()) {
            return null;
        }

        List<Lrc> list = new ArrayList<>();
        Pattern cp = Pattern.compile(LINE_REGEX);
        Matcher cm = cp.matcher(line);
        if (!cm.matches()) {
            return null;
        }

        String times = cm.group(1);
        String contents = cm.group(3);

        Pattern tp = Pattern.compile(TIME_REGEX);
        Matcher tm = tp.matcher(times);

        while (tm.find()) {
            String mins = tm.group(1);
            String secs = tm.group(2);
            String millis = tm.group(3);

            Lrc lrc = new Lrc();
            // Group 3 is (.*), so on a match it is at least an empty string and every stamp yields
            // an entry.
            if (contents != null) {
                // Hundredths are multiplied by 10; for example "[01:02.50]" gives 60000 + 2000 +
                // 500 = 62500 ms.
                lrc.setTime(Long.parseLong(mins) * 60 * 1000 + Long.parseLong(secs) * 1000 + Long.parseLong(millis) * 10);
                lrc.setText(contents);
                list.add(lrc);
            }
        }
        return list;
    }

    /**
     * Collections.sort is stable, so lines with the same time keep their file order; the int cast
     * is enough for lyric-length differences.
     */
    private static void sortLrcs(List<Lrc> list) {
        Collections.sort(list, new Comparator<Lrc>() {
            @Override
            public int compare(Lrc o1, Lrc o2) {
                return (int) (o1.getTime() - o2.getTime());
            }
        });
    }

    /**
     * Copies volume fields into a TYPE_VOLUME item; an exception part-way leaves the fields filled
     * so far.
     */
    public static QBU_UserHomeFolderVolumePoolItem convertVolumeItem(VolumeInfo.VolumeDetail oldItem){
        QBU_UserHomeFolderVolumePoolItem volumeItem  = new QBU_UserHomeFolderVolumePoolItem();

        try {
            volumeItem.type = QBU_UserHomeFolderVolumePoolItem.TYPE_VOLUME;
            volumeItem.volumeLabel = oldItem.getVolumeLabel();
            volumeItem.volumeValue = oldItem.getVolumeValue();
            volumeItem.is_default_volume = oldItem.getIsDefaultVolume();
            volumeItem.FolderCounter = oldItem.getFolderCounter();
            volumeItem.freeSize = oldItem.getFreeSize();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return volumeItem;
    }

    /**
     * Copies pool fields into a TYPE_POOL item, with the same partial-copy behaviour on failure.
     */
    public static QBU_UserHomeFolderVolumePoolItem convertPoolItem(VolumeInfo.PoolDetail oldItem){
        QBU_UserHomeFolderVolumePoolItem volumeItem  = new QBU_UserHomeFolderVolumePoolItem();

        try {
            volumeItem.type = QBU_UserHomeFolderVolumePoolItem.TYPE_POOL;
            volumeItem.poolID = oldItem.getPoolID();
            volumeItem.capacity_bytes = oldItem.getCapacityBytes();
            volumeItem.freesize_bytes = oldItem.getFreesizeBytes();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return volumeItem;
    }


    /**
     * Puts "folder", "tuneinmenu" and "tuneinlink" entries first and all others after, keeping
     * order within each group. Lists with fewer than two entries, and null, come back as the same
     * object.
     */
    public static ArrayList<QCL_AudioEntry> reorderFolderFileList(ArrayList<QCL_AudioEntry> _sourceArray)
    {
        ArrayList<QCL_AudioEntry> orderArray = new ArrayList<QCL_AudioEntry>();
        ArrayList<QCL_AudioEntry> folderArray = new ArrayList<QCL_AudioEntry>();
        ArrayList<QCL_AudioEntry> fileArray = new ArrayList<QCL_AudioEntry>();
            
        if (_sourceArray != null && _sourceArray.size() > 1)
        {
            for (int i = 0 ; i < _sourceArray.size() ; i++)
            {
                if (_sourceArray.get(i).getFileType().equals("folder") || 
                    _sourceArray.get(i).getFileType().equals("tuneinmenu") ||
                    _sourceArray.get(i).getFileType().equals("tuneinlink"))
                {
                    folderArray.add(_sourceArray.get(i));
                }
                else
                {
                    fileArray.add(_sourceArray.get(i));
                }
            }
            orderArray.addAll(folderArray);
            orderArray.addAll(fileArray);
            return orderArray;
        }
        
        return  _sourceArray;
    }

    public static QtsHttpServerInfo generateQtsHttpServerInfo(String strConnectionHost, QCL_Server server) {
        return generateQtsHttpServerInfo(strConnectionHost, "", false, server);
    }

    /**
     * Resolves the host to an IP, copies credentials, SSL and certificate settings, and adds the
     * remember flag when it is "1" and the token when present; any exception gives null.
     */
    public static QtsHttpServerInfo generateQtsHttpServerInfo(String strConnectionHost, String remoteConnectionAPI, boolean isLocalTunneling, QCL_Server server) {
        try {
            QtsHttpServerInfo serverInfo = new QtsHttpServerInfo(
                    QCL_BoxServerUtil.transferHostNameToIP(strConnectionHost),
                    server.getUsername(),
                    server.getPassword(),
                    server.isSSL(),
                    remoteConnectionAPI,
                    server.getUniqueID(),
                    server.isSslCertificatePass(),
                    isLocalTunneling);

            if (server.getDoRememberPassword().equals("1")) {
                serverInfo.setRemember(true);
            }

            if (!TextUtils.isEmpty(server.getQtoken())) {
                serverInfo.setQtoken(server.getQtoken());
            }
            return serverInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The selected port goes to the SSL or the plain port depending on server.isSSL(). A loopback
     * host gets the cloud client's public IP as forwarding address and 120 s timeout instead of 30
     * s. An exception such as a non-numeric port skips the remaining settings, yet the object is
     * still returned.
     */
    public static QtsHttpServer generateQtsHttpServer(Context context, QtsHttpServerInfo info, QCL_Server server, String strConnectionHost, String selectedPort, VlinkController1_1 controller) {
        QtsHttpServer qtsHttpServer = new QtsHttpServer(info, context);

        try {
            if (server.isSSL())
            {
                qtsHttpServer.setSystemSSLPortNum(Integer.parseInt(selectedPort));
            }
            else
            {
                qtsHttpServer.setSystemPortNum(Integer.parseInt(selectedPort));
            }

            String strXForwardIp = "";
            if (strConnectionHost.equalsIgnoreCase("127.0.0.1") && controller != null && controller.getCloudDeviceConnectionInfo() != null) {
                strXForwardIp = controller.getCloudDeviceConnectionInfo().getClientPublicIp();
            }
            qtsHttpServer.setXForwardIp(strXForwardIp);
            // Kept in the static field as well so getXForwardIp reflects the most recently
            // generated server.
            mXForwardIp = strXForwardIp;

            if (strConnectionHost.equals("127.0.0.1"))
            {
                qtsHttpServer.setTimeout(120000);
            }
            else
            {
                qtsHttpServer.setTimeout(30000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return qtsHttpServer;
    }

    public static String getRequest(String urlString, QCL_Session session, QBW_CommandResultController cmd)
    {
        String requestResult = null;
        StringBuilder output = null;
        BufferedReader br = null;
        HttpURLConnection connection = null;
        try
        {
            if ((session.getSSL()).equals(SSLON))
            {
                HttpsURLConnection conn = (HttpsURLConnection) new URL(urlString).openConnection();
                connection = conn;
                if (session.getServer() != null) {
                    setConnectionInfo(conn, session.getServer().getUniqueID(), session.getServer().isSslCertificatePass(), null);
                }
                conn.setUseCaches(false);
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.connect();
                if (cmd != null)
                {
                    cmd.setHttpUrlConnection(conn);
                }
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            }
            else
            {
                HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
                connection = conn;
                conn.setUseCaches(false);
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.connect();
                // Only the plain HTTP path logs the status code before reading.
                int nStatus = conn.getResponseCode();
                DebugLog.log("Connection_response_code" + nStatus);
                if (cmd != null)
                {
                    cmd.setHttpUrlConnection(conn);
                }
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            }
            String tempString = "";
            output = new StringBuilder();
            while ((tempString = br.readLine()) != null)
            {
                output.append(tempString + "\n");
            }
            br.close();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    DebugLog.log(e);
                }
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        requestResult = (output != null) ? output.toString() : "";
        return requestResult;
    }

    /**
     * getRequest passes a null context here; any failure to apply the SSL settings is logged and
     * the connection goes on with its defaults.
     */
    public static void setConnectionInfo(HttpsURLConnection conn, String strServerUniqueId, boolean mKeepCertificate, Context context) {
        try {
            DebugLog.log("SSLcert qhoto setSSLConnectionInfo() called serverID:" + strServerUniqueId+"  mKeepCertificate:"+mKeepCertificate);
            HttpRequestSSLUtil sslUtil = new HttpRequestSSLUtil(context, strServerUniqueId, mKeepCertificate);
            sslUtil.setConnectionInfo(conn);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * With bMatchRequirement true, entries of that type are removed; with false, only entries of
     * that type remain; for example "folder" and false keeps just the folders.
     */
    public static void removeFileType(ArrayList<QCL_AudioEntry> list, String fileType, boolean bMatchRequirement) {
        Iterator<QCL_AudioEntry> iterator = list.iterator();
        while (iterator.hasNext()) {
            QCL_AudioEntry entry = iterator.next();

            if (bMatchRequirement) {
                if (entry.getFileType().equals(fileType)) {
                    iterator.remove();
                }
            } else {
                if (!entry.getFileType().equals(fileType)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns without doing anything when there is no focused view or window token.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if(activity==null)
            return;
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        if(inputMethodManager==null)
            return;
        View v = activity.getCurrentFocus();
        if(v==null)
            return;
        IBinder binder = v.getWindowToken();
        if(binder==null)
            return;
        inputMethodManager.hideSoftInputFromWindow(
                binder,
                0);
    }

    /**
     * Parses "yyyy/MM/dd HH:mm" in the default time zone; unparsable text, including null, gives
     * 0.
     */
    public static long dateToMilliseconds(String date) {
        long time = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        try {
            time = dateFormat.parse(date).getTime();
            DebugLog.log("dateToMilliseconds(): " + time);
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return time;
    }

    /**
     * An invalid pattern throws inside the try and yields an empty string.
     */
    public static String getDate(long milliseconds, String dateFormat) {
        String date = "";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
            Date d = new Date(milliseconds);
            date = formatter.format(d);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return date;
    }

    /**
     * Sends the text through the system chooser; when no app can handle the intent the exception
     * is logged.
     */
    public static void shareNow(Activity activity, String msg) {
        if (activity == null) {
            return;
        }
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);

            sendIntent.putExtra(Intent.EXTRA_TEXT, msg );

            int HangoutFlag = 0;
            HangoutFlag = Intent.FLAG_GRANT_READ_URI_PERMISSION;

            // The read-URI grant flag is combined with a fixed flag value before the intent is
            // sent.
            sendIntent.setFlags(HangoutFlag | 0x10400000);

            sendIntent.setType("text/plain");
                activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.str_share_now)));

        } catch (ActivityNotFoundException e) {
            DebugLog.log(e);
        }
    }

    /**
     * Compares track numbers numerically, so "2" sorts before "10"; if either is null or empty the
     * pair counts as equal, and non-numeric text throws NumberFormatException.
     */
    public static class TrackNumberComparator implements Comparator<Object>
    {
        @Override
        public int compare(Object o1, Object o2){
            QCL_AudioEntry audio1 = (QCL_AudioEntry) o1;
            QCL_AudioEntry audio2 = (QCL_AudioEntry) o2;
            String trackNumber1 = audio1.getTrackNumber();
            String trackNumber2 = audio2.getTrackNumber();

            if(trackNumber1 != null && trackNumber2 != null && !trackNumber1.equals("") && !trackNumber2.equals("")){
                if(Integer.parseInt(trackNumber1) < Integer.parseInt(trackNumber2))
                {
                    return -1;
                }
                else if(Integer.parseInt(trackNumber1) > Integer.parseInt(trackNumber2))
                {
                    return 1;
                }
            }
            
            return 0;
        }
    }

    //======================================================================================
    // Older screens (mediacenter/...): their song rows are HashMaps keyed as in
    // mediacenter/audioplayer/AudioInfo; these turn current entries into such rows and back.
    //======================================================================================

    /**
     * The older screens' row for entry; totalCounts (the size of the whole list on the server)
     * goes in "TotalCounts", which those screens read from the first row to page on.
     */
    public static HashMap<String, Object> audioEntryToRow(QCL_AudioEntry entry, int totalCounts)
    {
        // Key names follow the older screens' AudioInfo rows; "IsFromCache" is always "false" and
        // the count is stored as a string.
        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put("IsLocal", entry.isLocalFile() ? "true" : "false");
        row.put("IsFromCache", "false");
        row.put("FileName", entry.getFileName());
        row.put("FileType", entry.getFileType());
        row.put("Path", entry.getPath());
        row.put("FilePath", entry.getFilePath());
        row.put("Album", entry.getAlbum());
        row.put("Albumartist", entry.getAlbumArtist());
        row.put("Title", entry.getTitle());
        row.put("Artist", entry.getArtist());
        row.put("Genre", entry.getGenre());
        row.put("Tracknumber", entry.getTrackNumber());
        row.put("Year", entry.getYear());
        row.put("ImagePath", entry.getImagePath());
        row.put("Extension", entry.getExtension());
        row.put("favorite", entry.getFavorite());
        row.put("SongID", entry.getSongID());
        row.put("LinkID", entry.getLinkID());
        row.put("audio_playtime", entry.getAudioPlayTime());
        row.put("owner", entry.getOwner());
        row.put("editbyo", entry.getEditbyo());
        row.put("Public", entry.getPublicValue());
        row.put("expiration", entry.getExpiration());
        row.put("shared", entry.getShared());
        row.put("isExpired", entry.getIsExpired());
        row.put("TotalCounts", String.valueOf(totalCounts));
        return row;
    }

    /**
     * Appends the rows of the entries of info to rows (the older screens' lists grow by pages).
     */
    public static void addAudioListToRows(QCL_AudioListInfo info, ArrayList<HashMap<String, Object>> rows)
    {
        if (info == null || info.getAudioEntryList() == null || rows == null)
            return;
        // Every row gets the same TotalCounts, the server-side total of info, not the number of
        // rows added.
        for (QCL_AudioEntry entry : info.getAudioEntryList())
            rows.add(audioEntryToRow(entry, info.getTotalCounts()));
    }

    /**
     * Absent keys and null values read as "", so rowToAudioEntry never passes null from a missing
     * key.
     */
    private static String rowValue(HashMap<String, Object> row, String key)
    {
        Object value = row.get(key);
        return value != null ? value.toString() : "";
    }

    /**
     * The current entry for an older screen's row (the reverse of audioEntryToRow).
     */
    public static QCL_AudioEntry rowToAudioEntry(HashMap<String, Object> row)
    {
        // FileName sets both name and file name, FileType both file type and type, and
        // audio_playtime both play time and duration; IsFromCache and TotalCounts are not carried
        // back.
        QCL_AudioEntry entry = new QCL_AudioEntry();
        entry.setLocalFile("true".equals(rowValue(row, "IsLocal")));
        entry.setName(rowValue(row, "FileName"));
        entry.setFileName(rowValue(row, "FileName"));
        entry.setFileType(rowValue(row, "FileType"));
        entry.setType(rowValue(row, "FileType"));
        entry.setPath(rowValue(row, "Path"));
        entry.setFilePath(rowValue(row, "FilePath"));
        entry.setAlbum(rowValue(row, "Album"));
        entry.setAlbumArtist(rowValue(row, "Albumartist"));
        entry.setTitle(rowValue(row, "Title"));
        entry.setArtist(rowValue(row, "Artist"));
        entry.setGenre(rowValue(row, "Genre"));
        entry.setTrackNumber(rowValue(row, "Tracknumber"));
        entry.setYear(rowValue(row, "Year"));
        entry.setImagePath(rowValue(row, "ImagePath"));
        entry.setExtension(rowValue(row, "Extension"));
        entry.setFavorite(rowValue(row, "favorite"));
        entry.setSongID(rowValue(row, "SongID"));
        entry.setLinkID(rowValue(row, "LinkID"));
        entry.setAudioPlayTime(rowValue(row, "audio_playtime"));
        entry.setDuration(rowValue(row, "audio_playtime"));
        entry.setOwner(rowValue(row, "owner"));
        entry.setEditbyo(rowValue(row, "editbyo"));
        entry.setPublicValue(rowValue(row, "Public"));
        entry.setExpiration(rowValue(row, "expiration"));
        entry.setShared(rowValue(row, "shared"));
        entry.setIsExpired(rowValue(row, "isExpired"));
        return entry;
    }

    public static ArrayList<QCL_AudioEntry> rowsToAudioEntryList(ArrayList<HashMap<String, Object>> rows)
    {
        ArrayList<QCL_AudioEntry> list = new ArrayList<QCL_AudioEntry>();
        if (rows != null)
            for (HashMap<String, Object> row : rows)
                list.add(rowToAudioEntry(row));
        return list;
    }

    public static ArrayList<HashMap<String, Object>> audioEntryListToRows(ArrayList<QCL_AudioEntry> list)
    {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        if (list != null)
            for (QCL_AudioEntry entry : list)
                rows.add(audioEntryToRow(entry, list.size()));
        return rows;
    }


    /**
     * The app's universal-image-loader instance (used by the older list adapters), set up on
     * first use.
     */
    public static com.nostra13.universalimageloader.core.ImageLoader getImageLoaderInstance(Context context)
    {
        return com.zendavel.qmusic.transferstatus.TransferStatusUtil.getImageLoaderInstance(context);
    }

    /**
     * One map for the whole process; the context argument of the getter is not used.
     */
    private static HashMap<String, String> sAlbumCacheHashMap = new HashMap<String, String>();

    /**
     * The album covers' cache names, one map for the whole app (the older file list adapter takes it).
     */
    public static HashMap<String, String> getAlbumCacheHashMap(Context context)
    {
        return sAlbumCacheHashMap;
    }

    //======================================================================================
    // Older screens (mediacenter/...): the statics they call, done through the current player
    // (AudioPlayerManager), download service, MusicStationAPI and output list (MultiZoneManager).
    //======================================================================================

    private static ArrayList<HashMap<String, Object>> mAddToPlaylistItems = new ArrayList<HashMap<String, Object>>();
    /**
     * The most recently started favourite thread; each call of changeMyFavorite overwrites it.
     */
    private static Thread mActionFavoriteProgressThread = null;

    /**
     * A binding of an older screen to the player service, to hand back to unbind.
     */
    public static class AudioServiceToken
    {
        /**
         * The context that bound the service must also unbind it, so it is kept with the
         * connection.
         */
        final Context mContext;
        final ServiceConnection mConnection;

        AudioServiceToken(Context context, ServiceConnection connection)
        {
            mContext = context;
            mConnection = connection;
        }
    }

    /**
     * A binding of an older screen to the download service, to hand back to unbind.
     */
    public static class DownloadServiceToken extends AudioServiceToken
    {
        DownloadServiceToken(Context context, ServiceConnection connection)
        {
            super(context, connection);
        }
    }

    /**
     * Initialises AudioPlayerManager with the current server before binding. A token comes back
     * only when bindService succeeds; on null, unbindFromAudioPlayerService does nothing.
     */
    public static AudioServiceToken bindToAudioPlayerService(Context context, ServiceConnection connection)
    {
        AudioPlayerManager.initialize(context, mServer);
        boolean bound = context.bindService(new Intent(context, AudioPlayerService.class), connection, Context.BIND_AUTO_CREATE);
        return bound ? new AudioServiceToken(context, connection) : null;
    }

    public static void unbindFromAudioPlayerService(AudioServiceToken token)
    {
        if (token != null)
            token.mContext.unbindService(token.mConnection);
    }

    public static DownloadServiceToken bindToDownloadService(Context context, ServiceConnection connection)
    {
        boolean bound = context.bindService(new Intent(context, DownloadService.class), connection, Context.BIND_AUTO_CREATE);
        return bound ? new DownloadServiceToken(context, connection) : null;
    }

    /**
     * A DownloadServiceToken is an AudioServiceToken, so the same unbind serves both services.
     */
    public static void unbindFromDownloadService(DownloadServiceToken token)
    {
        unbindFromAudioPlayerService(token);
    }

    /**
     * Calls initialize on each use with the current server and uses the manager it returns.
     */
    private static AudioPlayerManager oldScreenPlayer(Context context)
    {
        return AudioPlayerManager.initialize(context, mServer);
    }

    /**
     * Non-Activity contexts give null, and the player calls then get no activity.
     */
    private static Activity oldScreenActivity(Context context)
    {
        return (context instanceof Activity) ? (Activity) context : null;
    }

    /**
     * Falls back to a context-only API that is not stored, so each call without a current API
     * builds its own.
     */
    private static MusicStationAPI oldScreenAPI(Context context)
    {
        return (mMusicStationAPI != null) ? mMusicStationAPI : new MusicStationAPI(context);
    }

    /**
     * arg2 is always 0; with a null handler the result is dropped.
     */
    private static void sendOldScreenResult(Handler handler, int what, int arg1, Object obj)
    {
        if (handler != null)
            handler.sendMessage(Message.obtain(handler, what, arg1, 0, obj));
    }

    /**
     * Plays item alone: the older screens then add the songs after it with addSongListToNowPlaying.
     */
    public static void playbackCurrentAudio(Context context, HashMap<String, Object> item, Handler handler)
    {
        ArrayList<QCL_AudioEntry> list = new ArrayList<QCL_AudioEntry>();
        list.add(rowToAudioEntry(item));
        oldScreenPlayer(context).playbackFileList(oldScreenActivity(context), list, 0, handler, false);
    }

    public static void playbackSongList(Context context, ArrayList<HashMap<String, Object>> list, Handler handler)
    {
        oldScreenPlayer(context).playbackFileList(oldScreenActivity(context), rowsToAudioEntryList(list), 0, handler, false);
    }

    public static void addSongListToNowPlaying(Context context, ArrayList<HashMap<String, Object>> list, Handler handler)
    {
        addSongListToNowPlaying(context, list, handler, true);
    }

    public static void addSongListToNowPlaying(Context context, ArrayList<HashMap<String, Object>> list, Handler handler, boolean showMessage)
    {
        oldScreenPlayer(context).addToNowPlayingList(oldScreenActivity(context), rowsToAudioEntryList(list), handler, showMessage);
    }

    public static void addToDownload(Context context, ArrayList<HashMap<String, Object>> list, Handler handler)
    {
        oldScreenPlayer(context).addToDownload(oldScreenActivity(context), rowsToAudioEntryList(list), handler, true);
    }

    /**
     * Keeps the songs for the older "add to playlist" screen (mediacenter/AddToPlaylist, which
     * reads them with getAddToPlaylistItems) and opens it.
     */
    public static void addToPlaylist(Context context, ArrayList<HashMap<String, Object>> list, Handler handler)
    {
        // The list is copied so later changes to the caller's list do not change what the playlist
        // screen reads; a non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (list == null || list.isEmpty())
        {
            sendOldScreenResult(handler, ACTION_RESULT_ERROR_SELECTION_FILE_EMPTY, 0, null);
            return;
        }
        mAddToPlaylistItems = new ArrayList<HashMap<String, Object>>(list);
        Intent intent = new Intent().setClassName(context, "com.zendavel.qmusic.mediacenter.AddToPlaylist");
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static ArrayList<HashMap<String, Object>> getAddToPlaylistItems()
    {
        return mAddToPlaylistItems;
    }

    public static Thread getActionFavoriteProgressThread()
    {
        return mActionFavoriteProgressThread;
    }

    public static void addToMyFavorite(Context context, ArrayList<HashMap<String, Object>> list, Handler handler)
    {
        changeMyFavorite(context, list, null, handler, true);
    }

    public static void removeFromMyFavorite(Context context, ArrayList<HashMap<String, Object>> list, Handler handler)
    {
        changeMyFavorite(context, list, null, handler, false);
    }

    /**
     * As removeFromMyFavorite(context, list, handler); with songList (the list shown) not null,
     * the favourites are read again and sent as message 22 (obj: the rows).
     */
    public static void removeFromMyFavorite(Context context, ArrayList<HashMap<String, Object>> list,
                                            ArrayList<HashMap<String, Object>> songList, Handler handler)
    {
        changeMyFavorite(context, list, songList, handler, false);
    }

    /**
     * Adds (add true) or removes the songs of list to or from the favourites on the server, in
     * the background; marks the rows and the queue's entries; ends with message 0/2 (done) or
     * 1/3 (failed), then 18 for the now-playing list.
     */
    private static void changeMyFavorite(final Context context, final ArrayList<HashMap<String, Object>> list,
                                         final ArrayList<HashMap<String, Object>> songList, final Handler handler, final boolean add)
    {
        if (list == null || list.isEmpty())
        {
            sendOldScreenResult(handler, ACTION_RESULT_ERROR_SELECTION_FILE_EMPTY, 0, null);
            return;
        }
        // The copy is shallow: the favourite flag written below changes the caller's row maps too.
        final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>(list);
        mActionFavoriteProgressThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                MusicStationAPI api = oldScreenAPI(context);
                ArrayList<String> songIdList = new ArrayList<String>();
                ArrayList<String> linkIdList = new ArrayList<String>();
                for (HashMap<String, Object> row : rows)
                {
                    // Folder rows are skipped; song IDs go to the server call, link IDs are used
                    // to find queue entries.
                    if ("folder".equalsIgnoreCase(rowValue(row, "FileType")))
                        continue;
                    songIdList.add(rowValue(row, "SongID"));
                    linkIdList.add(rowValue(row, "LinkID"));
                }
                // 0 means success; any other value ends the thread with the failure message and
                // nothing is changed locally.
                int ret = add ? api.addMyFavorite(songIdList) : api.removeMyFavorite(songIdList);
                if (ret != 0)
                {
                    sendOldScreenResult(handler, add ? ACTION_RESULT_ADD_FAVORITE_FAILED : ACTION_RESULT_REMOVE_FAVORITE_FAILED, 0, null);
                    return;
                }
                String favorite = add ? "1" : "0";
                for (HashMap<String, Object> row : rows)
                    row.put("favorite", favorite);
                // Queue entries with a matching link ID get the same flag, so the now-playing
                // screen agrees with the server.
                ArrayList<QCL_AudioEntry> queue = oldScreenPlayer(context).getNowPlayingList();
                if (queue != null)
                    for (QCL_AudioEntry entry : queue)
                        if (linkIdList.contains(entry.getLinkID()))
                            entry.setFavorite(favorite);
                sendOldScreenResult(handler, add ? ACTION_RESULT_ADD_FAVORITE_SUCCESS : ACTION_RESULT_REMOVE_FAVORITE_SUCCESS, 0, null);
                // songList is used only as a switch; the favourites list is read from the server
                // again and sent whole.
                if (songList != null)
                {
                    ArrayList<HashMap<String, Object>> favorites = new ArrayList<HashMap<String, Object>>();
                    api.getMyFavorite(favorites);
                    sendOldScreenResult(handler, ACTION_RESULT_UPDATE_FAVORITE_LIST_FAVORITE_INFO_SUCCESS, 0, favorites);
                }
                sendOldScreenResult(handler, ACTION_RESULT_UPDATE_NOW_PLAYING_LIST_FAVORITE_INFO_SUCCESS, 0, null);
            }
        });
        mActionFavoriteProgressThread.start();
    }

    /**
     * The list mode of a playlist row for the playlist calls: 10 where the NAS has the newer
     * playlists, else 9 for a public one and 8 for a user's one.
     */
    private static int oldScreenPlaylistMode(MusicStationAPI api, HashMap<String, Object> playlist)
    {
        if (checkAPPVersionSupport(APPVERSION_43_NEW_PLAYLIST, api) == 1)
            return 10;
        return "1".equals(rowValue(playlist, "Public")) ? 9 : 8;
    }

    /**
     * Reads the songs of playlist and plays them; message 10 (played) or 11 (failed).
     */
    public static void playbackPlaylist(final Context context, final HashMap<String, Object> playlist, final Handler handler)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                MusicStationAPI api = oldScreenAPI(context);
                ArrayList<HashMap<String, Object>> songs = new ArrayList<HashMap<String, Object>>();
                // Songs come back as rows into the list; a non-zero result or an empty playlist
                // counts as a failure.
                int ret = api.getSpecificPlaylist(songs, rowValue(playlist, "LinkID"), oldScreenPlaylistMode(api, playlist), 0, 0, true);
                if (ret != 0 || songs.isEmpty())
                {
                    sendOldScreenResult(handler, ACTION_RESULT_PLAY_PLAYLIST_FAILED, 0, null);
                    return;
                }
                oldScreenPlayer(context).playbackFileList(oldScreenActivity(context), rowsToAudioEntryList(songs), 0, handler, false);
                sendOldScreenResult(handler, ACTION_RESULT_PLAY_PLAYLIST_SUCCESS, 0, null);
            }
        }).start();
    }

    /**
     * Shares playlist with the NAS's users (its other settings kept); message 14 or 15.
     */
    public static void sharePlaylist(final Context context, final HashMap<String, Object> playlist, final Handler handler)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The row's name, editor, public state and expiry are sent back unchanged with
                // share set to "1", saved in list mode 10.
                PlaylistConfig config = new PlaylistConfig();
                config.setPlaylistName(rowValue(playlist, "FileName"));
                config.setEditBy(rowValue(playlist, "editbyo"));
                config.setShare("1");
                config.setOpened(rowValue(playlist, "Public"));
                config.setExpire(rowValue(playlist, "expiration"));
                int ret = oldScreenAPI(context).savePlaylist(10, rowValue(playlist, "LinkID"), config);
                sendOldScreenResult(handler, ret == 0 ? ACTION_RESULT_SHARE_PLAYLIST_SUCCESS : ACTION_RESULT_SHARE_PLAYLIST_FAILED, 0, null);
            }
        }).start();
    }

    /**
     * Deletes playlist on the server, then reads the playlists again: message 12 with them (obj)
     * and arg1 9 for the public ones, else 8; or 13 when the delete failed.
     */
    public static void deletePlaylist(final Context context, final HashMap<String, Object> playlist, final Handler handler)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                MusicStationAPI api = oldScreenAPI(context);
                // The mode used to delete is also used to read the list again; arg1 is 9 only for
                // mode 9, so mode 10 reports 8.
                int mode = oldScreenPlaylistMode(api, playlist);
                if (api.removePlaylist(rowValue(playlist, "LinkID"), mode) != 0)
                {
                    sendOldScreenResult(handler, ACTION_RESULT_DELETE_PLAYLIST_FAILED, 0, null);
                    return;
                }
                ArrayList<HashMap<String, Object>> playlists = new ArrayList<HashMap<String, Object>>();
                api.getPlaylist(playlists, mode, 0, 0);
                sendOldScreenResult(handler, ACTION_RESULT_DELETE_PLAYLIST_SUCCESS, mode == 9 ? 9 : 8, playlists);
            }
        }).start();
    }

    /**
     * Takes the songs of list out of the playlist linkID; message 24 with the rest of songList
     * (obj), or 17 when it failed.
     */
    public static void multiFileDeleteFromPlaylist(final Context context, final ArrayList<HashMap<String, Object>> list,
                                                   final ArrayList<HashMap<String, Object>> songList, final String linkID, final Handler handler)
    {
        if (list == null || list.isEmpty())
        {
            sendOldScreenResult(handler, ACTION_RESULT_ERROR_SELECTION_FILE_EMPTY, 0, null);
            return;
        }
        final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>(list);
        // songList must not be null: copying it here throws before the thread starts.
        final ArrayList<HashMap<String, Object>> rest = new ArrayList<HashMap<String, Object>>(songList);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (oldScreenAPI(context).removePlaylistSongs(linkID, rowsToAudioEntryList(rows)) != 0)
                {
                    sendOldScreenResult(handler, ACTION_RESULT_FILES_REMOVE_FROM_PLAYLIST_FAILED, 0, null);
                    return;
                }
                // removeAll compares rows by content (HashMap.equals), so every row equal to a
                // removed one leaves the rest.
                rest.removeAll(rows);
                sendOldScreenResult(handler, ACTION_RESULT_FILES_REMOVE_FROM_PLAYLIST_SUCCESS, 0, null);
                sendOldScreenResult(handler, ACTION_RESULT_UPDATE_PLAYLIST_DETAIL_INFO_SUCCESS, 0, rest);
            }
        }).start();
    }

    //---- the output list of the older screens: MultiZoneManager's ----

    private static MultiZoneManager oldScreenMultiZone()
    {
        // Passes no activity or handler, unlike the check calls below.
        return MultiZoneManager.getInstance(null, null);
    }

    public static void initDeviceOutputPopupWindow(Context context)
    {
        MultiZoneManager.getInstance(oldScreenActivity(context), null);
    }

    public static void checkDeviceOutputPopupWindow(Context context)
    {
        initDeviceOutputPopupWindow(context);
    }

    public static ArrayList<DeviceOutputPopupItemModel> getDeviceOutputPopupItems()
    {
        // A copy, so callers may change the list without touching the manager's items.
        return new ArrayList<DeviceOutputPopupItemModel>(oldScreenMultiZone().getPopupItems());
    }

    public static void updateDeviceOutputPopupWindows(ArrayList<DeviceOutputPopupItemModel> items)
    {
        oldScreenMultiZone().updateDeviceOutputPopupWindows(items);
    }

    public static void updateDeviceOutputPopupWindows(ArrayList<DeviceOutputPopupItemModel> items, String headerTitle, boolean isSearching)
    {
        oldScreenMultiZone().updateDeviceOutputPopupWindows(items, headerTitle, isSearching);
    }

    public static void deviceOutputPopupWindowsShowAsDropDown(View anchor, int xoff, int yoff)
    {
        oldScreenMultiZone().deviceOutputPopupWindowsShowAsDropDown(anchor, xoff, yoff);
    }

    public static void deviceOutputPopupWindowsDismiss()
    {
        oldScreenMultiZone().deviceOutputPopupWindowsDismiss();
    }

    /**
     * Reads the NAS's audio outputs; handler gets message 29 (found) or 30 (none).
     */
    public static void checkMusicRemoteAudioDeviceExist(Context context, Handler handler)
    {
        MultiZoneManager.getInstance(oldScreenActivity(context), handler).checkNasAudioOutputDeviceExist();
    }

    /**
     * Reads the DLNA and AirPlay players; handler gets message 31 (found) or 32 (none).
     */
    public static void checkDmcDeviceExist(Context context, Handler handler)
    {
        MultiZoneManager.getInstance(oldScreenActivity(context), handler).checkDmcDeviceExist();
    }

    public static int getRenderDeviceOutputMode()
    {
        return oldScreenMultiZone().getRenderDeviceOutputMode();
    }

    public static void setRenderDeviceOutputMode(int mode)
    {
        oldScreenMultiZone().setRenderDeviceOutputMode(mode);
    }

    public static OutputDeviceInfo getOutputDeviceInfo()
    {
        return oldScreenMultiZone().getOutputDeviceInfo();
    }

    public static void setOutputDeviceInfo(OutputDeviceInfo outputDeviceInfo)
    {
        oldScreenMultiZone().setOutputDeviceInfo(outputDeviceInfo);
    }

    public static boolean getCanShowDeviceOutputMenu()
    {
        return oldScreenMultiZone().isCanShowDeviceOutputMenu();
    }

    public static void setCanShowDeviceOutputMenu(boolean canShow)
    {
        oldScreenMultiZone().setCanShowDeviceOutputMenu(canShow);
    }


    //---- the older "Now playing" screen (mediacenter/audioplayer) and cache files ----

    private static boolean mAudioPlayerListItemMode = false;

    public static boolean isAudioPlayerListItemMode()
    {
        return mAudioPlayerListItemMode;
    }

    public static void setAudioPlayerListItemMode(boolean listItemMode)
    {
        mAudioPlayerListItemMode = listItemMode;
    }

    /**
     * The player service AudioPlayerManager is bound to; null before it is bound.
     */
    public static AudioPlayerService getAudioService()
    {
        // Null while no AudioPlayerManager exists.
        return AudioPlayerManager.getInstance() != null ? AudioPlayerManager.getInstance().getAudioService() : null;
    }

    /**
     * The queue's entries for the rows (same LinkID and file name; each entry taken once).
     */
    private static ArrayList<QCL_AudioEntry> queueEntriesOfRows(ArrayList<HashMap<String, Object>> rows)
    {
        // For each row, the first queue entry with the same LinkID and file name that is not yet
        // taken is added, in row order. Rows without a match add nothing, so duplicate rows map to
        // distinct duplicate queue entries.
        ArrayList<QCL_AudioEntry> entries = new ArrayList<QCL_AudioEntry>();
        AudioPlayerService service = getAudioService();
        if (service == null || rows == null)
            return entries;
        for (HashMap<String, Object> row : rows)
            for (QCL_AudioEntry entry : service.getQueue())
                if (!entries.contains(entry) && entry.getLinkID().equals(rowValue(row, "LinkID"))
                        && entry.getFileName().equals(rowValue(row, "FileName")))
                {
                    entries.add(entry);
                    break;
                }
        return entries;
    }

    /**
     * Plays the queue's entry of item.
     */
    public static void playbackCurrentAudioFromPlaylist(HashMap<String, Object> item, Handler handler)
    {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        rows.add(item);
        ArrayList<QCL_AudioEntry> entries = queueEntriesOfRows(rows);
        // With no match, a null entry is passed to the manager.
        if (AudioPlayerManager.getInstance() != null)
            AudioPlayerManager.getInstance().playbackFileFromNowPlayingList(entries.isEmpty() ? null : entries.get(0), handler);
    }

    /**
     * Takes the queue's entries of list out of the queue.
     */
    public static void deleteNowPlayingPlaylistItems(Context context, ArrayList<HashMap<String, Object>> list, Handler handler)
    {
        if (AudioPlayerManager.getInstance() != null)
            AudioPlayerManager.getInstance().deleteNowPlayingListItems(queueEntriesOfRows(list), handler);
    }

    /**
     * Songs are of type "music" (folders "folder", stations "radio").
     */
    public static boolean isAudioType(String fileType)
    {
        // Exact, case-sensitive comparison with "music".
        return "music".equals(fileType);
    }

    /**
     * The app's cache folder (QCL_StorageHelper's).
     */
    public static File getAvailableCacheDir()
    {
        // Uses the application context, so it works from code that has no Context at hand.
        return com.qnapcomm.common.library.sdcard.QCL_StorageHelper.getCacheDirectory(com.zendavel.qmusic.UILApplication.getGlobalApplicationContext());
    }

    /**
     * Whether the cache folder has more free space than the entry's size on the server.
     */
    public static boolean checkCacheSpaceAvailable(QCL_AudioEntry entry)
    {
        // getServerFileSize gives -1 or 0 on failure, so then any usable space counts as enough.
        return getAvailableCacheDir().getUsableSpace() > getServerFileSize(entry);
    }

    /**
     * "FileType" of an audio file in the older screens' rows: the type the current entries of
     * songs have.
     */
    public static final String AUDIO_TYPE = "audio";

    /**
     * Extension (lower case, without the dot) to AUDIO_TYPE, for each kind of audio file
     * (QCL_FileListDefineValue.AUDIO_TYPE_LIST).
     */
    public static final HashMap<String, String> AUDIO_TYPE_LIST = new HashMap<String, String>();

    /**
     * Every extension in the library's audio type list maps to "audio".
     */
    static
    {
        for (String extension : com.qnapcomm.common.library.datastruct.QCL_FileListDefineValue.AUDIO_TYPE_LIST.keySet())
            AUDIO_TYPE_LIST.put(extension, AUDIO_TYPE);
    }

    /**
     * The name a song's cover is cached under (before hashing): the cover's path on the NAS
     * followed by the song's file name.
     */
    public static String convertCacheName(String imagePath, String fileName)
    {
        // Null parts count as empty; for example "covers/1.jpg" and "a.mp3" give
        // "covers/1.jpga.mp3".
        return ((imagePath != null) ? imagePath : "") + ((fileName != null) ? fileName : "");
    }
}
