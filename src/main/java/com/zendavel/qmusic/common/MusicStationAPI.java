/*
 * Wraps the NAS music station's web requests for the app. Each public call checks the network,
 * makes sure a session exists, forwards to the shared ResultController with mSession and a
 * command-result controller, and turns the outcome into an int code or fills a list the caller
 * passes in. The codes are 0 for success, -1 for failure, -5 when there is no network (in some
 * calls), -6 for bad input and -9 when there is no controller. As the QBW_AuthenticationAPI that
 * updateSession hands to the session manager, it also handles login, two-step login, verification
 * and station install/enable. Login tries each candidate address, opens a system session in
 * loginWithSystem, checks the NAS identity, authenticates against the station and builds the
 * session in updateLoginSuccessInfo. Calls share mSession, mAuthLoginResultInfo (read by the
 * permission and version checks), the static mContext and mHttpSystem, and the per-call mRet and
 * mTotalSize.
 */
package com.zendavel.qmusic.common;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpStationType;
import com.zendavel.qdk.qtshttp.QtsHttpVerifyType;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedServiceDisabledException;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedToSendException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceSSLRedirectException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNeedTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpPasswordExpiryException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpResetAdminException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpSSLCertificateException;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.SYSAvailableAppEntry;
import com.zendavel.qdk.qtshttp.system.appcenter.SYSAppCenterQPKGEntry;
import com.zendavel.qdk.qtshttp.system.qmediacs.MCStatusResult;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.SYSVolumeInfo;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.StorageSnapshotsPoolInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.AuthLoginResultInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistConfig;
import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistResultInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.QTSHttpMusicAPIResult;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationUtil;
import com.zendavel.qdk.qtshttpapi.musicstation.ResultController;
import com.zendavel.qdk.qtshttpapi.musicstation.ShareFolderInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.ShareLinkConfig;
import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.zendavel.qdk.qtshttpapi.musicstation.VolumeInfo;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.qnapcomm.base.ui.activity.mmc.QBU_UserHomeFolderVolumePoolItem;
import com.qnapcomm.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.qnapcomm.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.qnapcomm.base.wrapper.loginmanager.QBW_SessionManager;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.qnapcomm.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.qnapcomm.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.qnapcomm.base.wrapper.utility.QBW_NetworkUtil;
import com.qnapcomm.cerificate.CertificateHelper;
import com.qnapcomm.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.common.library.datastruct.QCL_DomainIPList;
import com.qnapcomm.common.library.datastruct.QCL_IPInfoItem;
import com.qnapcomm.common.library.datastruct.QCL_NASControlInfo;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.datastruct.QCL_VolumeInfo;
import com.qnapcomm.common.library.datastruct.multizone.QCL_BluetoothDeviceInfo;
import com.qnapcomm.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.qnapcomm.common.library.datastruct.multizone.QCL_DmcPlayersList;
import com.qnapcomm.common.library.datastruct.multizone.QCL_MusicRemotePlaybackStatus;
import com.qnapcomm.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.qnapcomm.common.library.login.QCL_NASRelatedInfo;
import com.qnapcomm.common.library.login.myqnapcloudlink.QCL_CloudLinkUtil;
import com.qnapcomm.common.library.sdcard.QCL_File;
import com.qnapcomm.common.library.util.QCL_FirmwareParserUtil;
import com.qnapcomm.common.library.util.QCL_HelperUtil;
import com.qnapcomm.common.library.util.QCL_NetworkCheck;
import com.qnapcomm.common.library.util.QCL_PercentageListener;
import com.qnapcomm.common.library.util.QCL_QNAPCommonResource;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MusicStationAPI implements QBW_AuthenticationAPI {
    private static final String TAG = "[QNAP]---";
    /**
     * Loopback host literal. Login rewrites the cloud-link placeholder addresses to this same
     * value and gives loopback connections a 120 s timeout instead of 30 s; isCloudlinkConnection
     * tests the session host against it.
     */
    public static final String TUTK_TUNNEL_HOST = "127.0.0.1";

    /**
     * Static, so every instance shares it. The first constructor call with a non-null context
     * stores that context's application context, later constructors keep it, and reset() clears it
     * for all instances. The network check, the no-network toast, the cover cache and the install
     * polling all read it.
     */
    private static Context mContext = null;
    /**
     * System-level session shared by every instance. Login, two-step login and the install/enable
     * calls overwrite it, often with the QDK system held by the result controller. loginWithSystem
     * sets it to null when the system login fails, and login treats null as the end of the
     * attempt.
     */
    private static QtsHttpSystem mHttpSystem = null;
    /**
     * Search mode strings. The older-screen getSearchSongList passes one of them through unchanged
     * as the collection argument of the search request.
     */
    public static final String SEARCH_ALL = "all";
    public static final String SEARCH_NAME = "name";
    public static final String SEARCH_ARTIST = "artist";
    public static final String SEARCH_ALBUM = "album";

    private static final String MUSIC_STATION_ID = "musicStation";

    private static final String SSLOFF_WEB_NUMBER = "80";
    private static final String SSLON_WEB_NUMBER = "8081";

    /**
     * Connection-method values. For cloud-link placeholder addresses, login writes 6 (connect type
     * 5) or 5 (any other type) into inLocalIP, and updateLoginSuccessInfo stores that as the
     * session's login method.
     */
    public static final int METHOD_NONE = -1;
    public static final int METHOD_HOST = 0;
    public static final int METHOD_LOCAL = 1;
    public static final int METHOD_MYCLOUDNAS = 2;
    public static final int METHOD_DDNS = 3;
    public static final int METHOD_EXTERNAL = 4;

    public static final int METHOD_TUTK_TUNNEL = 5;
    public static final int METHOD_TUTK_TUNNEL_RETRY = 6;

    /**
     * Matches the literals that getPlatformInfo returns: 1 when the server platform string
     * contains "ARM", otherwise 2, including when no server is set.
     */
    public static final int PLATFORM_NONE = 0;
    public static final int PLATFORM_ARM = 1;
    public static final int PLATFORM_X86 = 2;

    /**
     * List-mode values. getMusicList, getSpecificList, getPlaylist, getSpecificPlaylist and
     * addPlaylist switch on the bare numbers, so these constants must keep their values or those
     * switches stop matching.
     */
    public static final int LIST_MODE_NONE = 0;
    public static final int LIST_MODE_ARTIST = 1;
    public static final int LIST_MODE_ALBUM = 2;
    public static final int LIST_MODE_GENRE = 3;
    public static final int LIST_MODE_SONG = 4;
    public static final int LIST_MODE_FOLDER = 5;
    public static final int LIST_MODE_RECENT_NEW = 6;
    public static final int LIST_MODE_MY_FAVORITE = 7;
    public static final int LIST_MODE_PLAYLIST_USER = 8;
    public static final int LIST_MODE_PLAYLIST_PUBLIC = 9;
    public static final int LIST_MODE_PLAYLIST_COMBINE = 10;
    public static final int LIST_MODE_SMART_PLAYLIST = 11;
    public static final int LIST_MODE_FREQUENTELY_PLAY = 12;
    public static final int LIST_MODE_TRASH_CAN = 13;
    public static final int LIST_MODE_PRIVATE_COLLECTION = 14;
    public static final int LIST_MODE_QSYNC = 15;
    public static final int LIST_MODE_QSYNC_FOLDER = 16;
    public static final int LIST_MODE_PRIVATE_COLLECTION_FOLDER = 17;
    public static final int LIST_MODE_PLAYLIST_ALL = 18;
    public static final int LIST_MODE_TUNEIN = 19;
    public static final int LIST_MODE_MY_FAVORITE_RADIO = 20;

    public static final int LIST_MODE_SHARE_CENTER_DETAIL = 21;

    public static final int CHILD_LIST_TYPE_NONE = 0;
    public static final int CHILD_LIST_TYPE_ALBUM = 1;

    /**
     * Operation codes accepted by fileOperation; any other value returns -1 without a request.
     */
    public static final int FILE_OPERATION_NONE = 0;
    public static final int FILE_OPERATION_DELETE = 1;
    public static final int FILE_OPERATION_RECOVERY = 2;
    public static final int FILE_OPERATION_CLEAR_TRASH_CAN = 3;
    public static final int FILE_OPERATION_MOVE_TO_PRIVATE_COLLECTION = 4;
    public static final int FILE_OPERATION_MOVE_TO_PUBLIC_AREA = 5;

    /**
     * Option values for loginTwoStepVerification: 0 sends the stored security answer, 1 sends the
     * security code, and any other value sends no verify string before the two-step login.
     */
    public static final int TWO_STEP_VERIFY_BY_ANSWER = 0;
    public static final int TWO_STEP_VERIFY_BY_CODE = 1;
    public static final int TWO_STEP_VERIFY_BY_NORMAL = 2;

    /**
     * ResultController singleton that performs every station HTTP request. Most calls return -9
     * (or false/null) when it is null, before any request is made.
     */
    private ResultController mController = null;
    /**
     * Result code of the most recent call. Each call resets it (mostly to -1) before working, so
     * it only ever describes the last call made on this instance.
     */
    private int mRet = 0;

    /**
     * Total item count reported by the last getMusicList, getSpecificList, getSpecificPlaylist or
     * getMyFavorite call. Both total-size getters return this one field. The first three zero it
     * at the start, so a failed call reports 0.
     */
    private int mTotalSize = 0;
    /**
     * Set by getSpecificList for artist and album lists from the firmware comparison; when true,
     * that call sorts the returned entries with TrackNumberComparator.
     */
    private boolean mSortByTrack = false;
    /**
     * When false, getRandomPlayistSongs and getSpecificPlaylist (with allow_radio set) drop
     * entries whose file type is "radio"; setMusicRemoteMode switches it.
     */
    private boolean mIsMusicRemoteMode = false;

    /**
     * Default result controller handed to most requests. Its error code after a request is what
     * changeSongOrderInPlaylist, addShareLink and the device-list checks read (100 maps to -15; 81
     * is required for device lists).
     */
    private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
    /**
     * getFileFromServer and getFileSizeFromServer replace it with a fresh instance, so
     * cancelGetFileFromServer cancels only the transfer started most recently.
     */
    private QBW_CommandResultController mGetFileResultController = new QBW_CommandResultController();

    /**
     * Login reply data. login, checkSupportMMC and updateAuthLoginResultInfo set it, and the can…
     * permission checks, version getters and checkAppVersion read it. While it is null, every can…
     * check returns false and the version getters return "".
     */
    private AuthLoginResultInfo mAuthLoginResultInfo = null;

    /**
     * Listener that checkNetworkAvailable calls to show the no-network toast.
     */
    private NetworkStatusListener mNetworkStatusListener = new NetworkStatusListener();
    /**
     * Created in the constructor on the constructing thread. It posts the toast runnable and lets
     * checkNetworkAvailable cancel a pending toast once the network is back.
     */
    private Handler mHandler = null;

    /**
     * Helper thread of the last toast request; the next request interrupts it before starting a
     * new one.
     */
    private Thread mNetworkStatusThread = null;
    /**
     * Background session-refresh thread. checkSession and getPlayURL start a new one only when
     * none is alive; checkSessionByLastThread always replaces it.
     */
    private Thread mGetSessionThread = null;

    /**
     * Session used by every request. checkSession acquires it when null. updateSession,
     * getPlayURL's refresh thread and updateLoginSuccessInfo replace it.
     */
    private QCL_Session mSession = null;

    private QCL_Server mServer = null;
    /**
     * Server object for the current login attempt. login, two-step login and
     * sendSecurityCodeByMail rebuild it per address, and updateRelatedNasInfo uses it to refresh
     * system info.
     */
    private QtsHttpServer mHttpServer = null;

    /**
     * Single cancel controller shared by the system-level requests in login, install, enable and
     * the QPKG queries.
     */
    private QtsHttpCancelController mCancelController = new QtsHttpCancelController();

    /**
     * Shows the no-network toast on the handler's thread. Each call interrupts the previous helper
     * thread and starts one that posts mUpdateNetworkResults; both arguments go unread.
     */
    class NetworkStatusListener implements StatusListener {
        @Override
        public void sendInformation(int networkstatus, int vpnstatus) {
            if (mNetworkStatusThread != null) {
                mNetworkStatusThread.interrupt();
            }
            mNetworkStatusThread = new Thread() {
                public void run() {
                    if (mHandler != null) {
                        mHandler.post(mUpdateNetworkResults);
                    }
                }
            };
            mNetworkStatusThread.start();
        }
    }

    /**
     * Posted through mHandler; it reads the static mContext, so reset() before a pending post runs
     * leaves it with no context.
     */
    final Runnable mUpdateNetworkResults = new Runnable() {
        public void run() {
            CommonResource.toastMessage(mContext, mContext.getString(R.string.no_network), Toast.LENGTH_LONG);
        }
    };

    /**
     * Callback shape used by NetworkStatusListener; checkNetworkAvailable passes the no-network
     * string id and 1.
     */
    public interface StatusListener {
        void sendInformation(int nBtnID, int value);
    }

    /**
     * Stores the server, initialises the shared ResultController with this context, and creates a
     * Handler. On a thread with no Looper, new Handler() throws; the exception is caught and
     * logged, mHandler stays null, and no toast is ever posted or cancelled.
     */
    public MusicStationAPI(Context context, QCL_Server server) {
        DebugLog.log("context: " + context + " server: " + server);

        // Only the first non-null context is kept, for every instance, because mContext is static;
        // a null context stores null and lets a later instance fill it.
        if (mContext == null) {
            mContext = null != context ? context.getApplicationContext() : null;
        }
        mServer = server;

        mController = ResultController.getInstance();
        mController.init(context);

        try {
            if (null == mHandler) {
                mHandler = new Handler();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Clears the static context for all instances; the next constructor with a context sets it
     * again.
     */
    public void reset() {
        DebugLog.log("reset()");
        mContext = null;
    }

    /**
     * Replaces the session that later requests use, without the background refresh that
     * checkSession starts.
     */
    public synchronized void setSession(QCL_Session session) {
        mSession = session;
    }

    /**
     * Fills domainIPList in place from the hostname/external-IP request, using the given session
     * and controller rather than mSession. It returns 0 even when the reply has no data, and -9
     * only when there is no controller.
     */
    public int getDomainIPList(QCL_Session session, QCL_DomainIPList domainIPList, QBW_CommandResultController return_value) {
        mRet = 0;
        long start = System.currentTimeMillis();
        if (mController != null) {
            QTSHttpMusicAPIResult result = mController.getHostnameAndExternalIpAddress(session, return_value);
            if (null != result && null != result.getResultData()) {
                QCL_DomainIPList new_domainIPList = (QCL_DomainIPList) result.getResultData();
                domainIPList.setDomainIPList(new_domainIPList);
            }
        } else {
            mRet = -9;
        }
        long use = System.currentTimeMillis() - start;
        DebugLog.log("getDomainIPList() time: " + use + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Marks a row from the NAS reply as remote and not cached, using string flags that the older
     * screens read.
     */
    private void fillInfoToList(HashMap<String, Object> item) {
        item.put("IsLocal", "false");
        item.put("IsFromCache", "false");
    }

    /**
     * Fetches number random albums, songs, artists or genres (by LIST_MODE value) into
     * audiolist_info. Any other type logs an error and returns -1.
     */
    public int getRandomList(QCL_AudioListInfo audiolist_info, int type, int number) {
        mRet = -1;
        // Silent check: without a network it returns -1 and shows no toast, unlike the other
        // random-list overload.
        boolean network_status = checkNetworkAvailable(false);

        if (!network_status) {
            return mRet;
        }
        long start = System.currentTimeMillis();
        if (mController != null) {
            // Makes sure mSession exists. A null session is acquired synchronously here; otherwise
            // a refresh starts in the background and this request goes out with the current
            // session.
            checkSession();
            QTSHttpMusicAPIResult result = null;
            switch (type) {
                case LIST_MODE_ALBUM:
                    result = mController.getRandomAlbums(mSession, mCommandResultController, number);
                    break;
                case LIST_MODE_SONG:
                    result = mController.getRandomSongList(mSession, mCommandResultController, number);
                    break;
                case LIST_MODE_ARTIST:
                    result = mController.getRandomArtists(mSession, mCommandResultController, number);
                    break;
                case LIST_MODE_GENRE:
                    result = mController.getRandomGenre(mSession, mCommandResultController, number);
                    break;
                default:
                    DebugLog.logE("Get random listinvalid type mode");
                    break;
            }
            if (null != result && null != result.getResultData()) {
                QCL_AudioListInfo returnAudioListInfo = (QCL_AudioListInfo) result.getResultData();
                if (null != returnAudioListInfo) {
                    if (null != audiolist_info) {
                        audiolist_info.setAudioEntryList(returnAudioListInfo.getAudioEntryList());
                        // A server total of 0 falls back to the number of returned entries; for
                        // example, 12 entries with a total of 0 give a total of 12. With 0
                        // entries, the output keeps whatever total it already had.
                        if (0 == returnAudioListInfo.getTotalCounts()) {
                            if (null != returnAudioListInfo.getAudioEntryList() && returnAudioListInfo.getAudioEntryList().size() > 0) {
                                audiolist_info.setTotalCounts(returnAudioListInfo.getAudioEntryList().size());
                            }
                        } else {
                            audiolist_info.setTotalCounts(returnAudioListInfo.getTotalCounts());
                        }
                        audiolist_info.setCurPage(returnAudioListInfo.getCurPage());
                        audiolist_info.setPageSize(returnAudioListInfo.getPageSize());
                    }
                    // Success only needs a non-null list object from the reply; a null
                    // audiolist_info still returns 0 and just receives nothing.
                    mRet = 0;
                }
            }
        } else {
            mRet = -9;
        }
        long use = System.currentTimeMillis() - start;
        DebugLog.log("getRandomList() time: " + use + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Appends random items to the caller's list without clearing it, with a request timeout in
     * milliseconds. It shows the no-network toast when offline.
     */
    public int getRandomList(ArrayList<QCL_AudioEntry> audiolist, int type, int number, int timeout) {
        mRet = -1;
        boolean network_status = checkNetworkAvailable(true);

        if (!network_status) {
            return mRet;
        }
        long start = System.currentTimeMillis();
        // A negative timeout becomes 2 * 60 * 1000 = 120000 ms; 0 and positive values go through
        // unchanged.
        if (timeout < 0) {
            timeout = 2 * 60 * 1000;
        }
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult result = null;
            switch (type) {
                case LIST_MODE_ALBUM:
                    result = mController.getRandomAlbums(mSession, mCommandResultController, number, timeout);
                    break;
                case LIST_MODE_SONG:
                    result = mController.getRandomSongList(mSession, mCommandResultController, number, timeout);
                    break;
                case LIST_MODE_ARTIST:
                    result = mController.getRandomArtists(mSession, mCommandResultController, number, timeout);
                    break;
                case LIST_MODE_GENRE:
                    result = mController.getRandomGenre(mSession, mCommandResultController, number, timeout);
                    break;
                default:
                    DebugLog.logE("Get random listinvalid type mode");
                    break;
            }
            if (null != result && null != result.getResultData()) {
                QCL_AudioListInfo returnAudioListInfo = (QCL_AudioListInfo) result.getResultData();
                // Entries are appended to what the list already holds, so callers wanting a fresh
                // list must clear it first.
                if (null != returnAudioListInfo && null != audiolist && null != returnAudioListInfo.getAudioEntryList()) {
                    audiolist.addAll(returnAudioListInfo.getAudioEntryList());
                }
                // Returns 0 once the reply has data, even if the list or its entries are null and
                // nothing was added.
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        long use = System.currentTimeMillis() - start;
        DebugLog.log("getRandomList() time: " + use + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Searches songs by search_str, routed by fragmentCase: private collection, sync folder, radio
     * search, or the plain song search. Only the radio branch uses the sort arguments, and it
     * ignores page and pageSize.
     */
    public int getSearchSongList(QCL_AudioListInfo audiolist_info, CommonDefineValue.FragmentCase fragmentCase,
            int page, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType,
            QtsMusicStationDefineValue.SortingDirection sortingDirection, String search_str, String collection) {
        mRet = -1;
        boolean network_status = checkNetworkAvailable(true);

        if (!network_status) {
            return mRet;
        }
        long start = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult result = null;
            // The collection argument reaches the private-collection, sync and plain branches; the
            // radio branch does not use it.
            if (CommonDefineValue.FragmentCase.PRIVATE_COLLECTION == fragmentCase) {
                result = mController.getSearchPrivateCollectionSongList(mSession, mCommandResultController, page,
                        pageSize, search_str, collection);
            } else if (CommonDefineValue.FragmentCase.QSYNC == fragmentCase) {
                result = mController.getSearchQsyncSongList(mSession, mCommandResultController, page, pageSize,
                        search_str, collection);
            } else if (CommonDefineValue.FragmentCase.TUNEIN == fragmentCase) {
                String musicSortType = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortingType);
                String sortDirection = QtsMusicStationUtil.transferSortDirectionIntToString(sortingDirection);
                result = mController.getSearchTuneinRadio(mSession, mCommandResultController, search_str, musicSortType,
                        sortDirection);
            } else {
                result = mController.getSearchSongList(mSession, mCommandResultController, page,
                        pageSize, search_str, collection);
            }
            if (null != result && null != result.getResultData()) {
                QCL_AudioListInfo returnAudioListInfo = (QCL_AudioListInfo) result.getResultData();
                if (null != returnAudioListInfo) {
                    if (null != audiolist_info) {
                        audiolist_info.setAudioEntryList(returnAudioListInfo.getAudioEntryList());
                        if (0 == returnAudioListInfo.getTotalCounts()) {
                            if (null != returnAudioListInfo.getAudioEntryList() && returnAudioListInfo.getAudioEntryList().size() > 0) {
                                audiolist_info.setTotalCounts(returnAudioListInfo.getAudioEntryList().size());
                            }
                        } else {
                            audiolist_info.setTotalCounts(returnAudioListInfo.getTotalCounts());
                        }
                        audiolist_info.setCurPage(returnAudioListInfo.getCurPage());
                        audiolist_info.setPageSize(returnAudioListInfo.getPageSize());
                    }
                    mRet = 0;
                }
            }
        } else {
            mRet = -9;
        }
        long use = System.currentTimeMillis() - start;
        DebugLog.log("getSearchSongList() time: " + use + "ms ,result: " + mRet);
        return mRet;
    }


    /**
     * Runs the smart-playlist style search, with filter holding the rules and the sort converted
     * to request strings. The output is filled like the random list, including the zero-total
     * fallback.
     */
    public int getAdvancedSearchList(QCL_AudioListInfo audiolist_info, int page, int pageSize,
            QtsMusicStationDefineValue.MusicSortingType sortingType,
            QtsMusicStationDefineValue.SortingDirection sortingDirection, SmartPlaylistConfig filter) {
        mRet = -1;
        boolean network_status = checkNetworkAvailable(true);

        if (!network_status) {
            return mRet;
        }
        long start = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            // Sort enums become request strings through QtsMusicStationUtil, the same conversion
            // used by every listing call below.
            String musicSortType = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortingType);
            String sortDirection = QtsMusicStationUtil.transferSortDirectionIntToString(sortingDirection);

            QTSHttpMusicAPIResult result = mController.getAdvanceSearchList(mSession, mCommandResultController, page,
                    pageSize, musicSortType, sortDirection, filter);

            if (null != result && null != result.getResultData()) {
                QCL_AudioListInfo returnAudioListInfo = (QCL_AudioListInfo) result.getResultData();
                if (null != returnAudioListInfo) {
                    if (null != audiolist_info) {
                        audiolist_info.setAudioEntryList(returnAudioListInfo.getAudioEntryList());
                        if (0 == returnAudioListInfo.getTotalCounts()) {
                            if (null != returnAudioListInfo.getAudioEntryList() && returnAudioListInfo.getAudioEntryList().size() > 0) {
                                audiolist_info.setTotalCounts(returnAudioListInfo.getAudioEntryList().size());
                            }
                        } else {
                            audiolist_info.setTotalCounts(returnAudioListInfo.getTotalCounts());
                        }
                        audiolist_info.setCurPage(returnAudioListInfo.getCurPage());
                        audiolist_info.setPageSize(returnAudioListInfo.getPageSize());
                    }
                    mRet = 0;
                }
            }
        } else {
            mRet = -9;
        }
        long use = System.currentTimeMillis() - start;
        DebugLog.log("advancedSearch() time: " + use + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Text search over songs, albums and artists, paged by start and total. It fills audiolistInfo
     * plus the three per-category totals. With no controller it returns -1, the same code as a
     * failed request.
     */
    public int getAdvancedTextSearchList(QCL_AudioListInfo audiolistInfo, String searchKey, String type1Key,
            String type2Key, QtsMusicStationDefineValue.AdvancedTextSearchType filter, int start, int total,
            QtsMusicStationDefineValue.MusicSortingType sortingType,
            QtsMusicStationDefineValue.SortingDirection sortingDirection) {
        mRet = -1;
        boolean network_status = checkNetworkAvailable(true);
        if (!network_status) {
            return mRet;
        }
        long startTime = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            String musicSort = "";
            String sortDirection = "";
            // The KEYWORD filter sends empty sort strings; any other filter sends the converted
            // sort type and direction.
            if (filter != QtsMusicStationDefineValue.AdvancedTextSearchType.KEYWORD) {
                musicSort = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortingType);
                sortDirection = QtsMusicStationUtil.transferSortDirectionIntToString(sortingDirection);
            }
            QTSHttpMusicAPIResult result = mController.getAdvanceTextSearchList(mSession, mCommandResultController,
                    filter, searchKey, type1Key, type2Key, start, total, musicSort, sortDirection);

            if (null != result && null != result.getResultData()) {
                QCL_AudioListInfo returnAudioListInfo = (QCL_AudioListInfo) result.getResultData();
                if (null != returnAudioListInfo) {
                    if (null != audiolistInfo) {
                        audiolistInfo.setAudioEntryList(returnAudioListInfo.getAudioEntryList());
                        if (0 == returnAudioListInfo.getTotalCounts()) {
                            if (null != returnAudioListInfo.getAudioEntryList() && returnAudioListInfo.getAudioEntryList().size() > 0) {
                                audiolistInfo.setTotalCounts(returnAudioListInfo.getAudioEntryList().size());
                            }
                        } else {
                            audiolistInfo.setTotalCounts(returnAudioListInfo.getTotalCounts());
                        }
                        audiolistInfo.setCurPage(returnAudioListInfo.getCurPage());
                        audiolistInfo.setPageSize(returnAudioListInfo.getPageSize());
                        // The per-category counts are copied as given; unlike the list total, they
                        // have no fallback for 0.
                        audiolistInfo.setAdvTxtKeySearchSongsTotalCounts(returnAudioListInfo.getAdvTxtKeySearchSongsTotalCounts());
                        audiolistInfo.setAdvTxtKeySearchAlbumTotalCounts(returnAudioListInfo.getAdvTxtKeySearchAlbumTotalCounts());
                        audiolistInfo.setAdvTxtKeySearchArtistTotalCounts(returnAudioListInfo.getAdvTxtKeySearchArtistTotalCounts());
                    }
                    mRet = 0;
                }
            }
        }
        long endTime = System.currentTimeMillis() - startTime;
        DebugLog.log("getAdvancedTextSearchList() time: " + endTime + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Saves the entry's tag fields to the NAS, keyed by its song id. genieItem must not be null,
     * since its id is read before the request.
     */
    public int saveID3Info(QCL_AudioEntry genieItem) {
        mRet = -1;
        boolean network_status = checkNetworkAvailable(true);

        if (!network_status) {
            return mRet;
        }
        long start = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            if (mController.saveID3Info(mSession, mCommandResultController, genieItem.getSongID(),
                    genieItem)) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        long use = System.currentTimeMillis() - start;
        DebugLog.log("saveID3Info() time: " + use + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Sends a rating for the object of the given type; 0 on success, -1 on failure or no network,
     * -9 without a controller.
     */
    public int changeRating(final String type, final String objectID, String rating) {
        mRet = -1;
        boolean network_status = checkNetworkAvailable(true);

        if (!network_status) {
            return mRet;
        }
        long start = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            if (mController.changeRating(mSession, mCommandResultController, type, objectID, rating)) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        long use = System.currentTimeMillis() - start;
        DebugLog.log("changeRating() time: " + use + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Dispatches to one of the five file operations by FILE_OPERATION value; each target does its
     * own network check and returns its own code.
     */
    public int fileOperation(int operation, String path) {
        mRet = -1;

        switch (operation) {
            case FILE_OPERATION_DELETE:
                return deleteFile(path);
            case FILE_OPERATION_RECOVERY:
                return recoveryFile(path);
            case FILE_OPERATION_CLEAR_TRASH_CAN:
                return clearTrashCan(path);
            case FILE_OPERATION_MOVE_TO_PRIVATE_COLLECTION:
                return moveToPrivateCollection(path);
            case FILE_OPERATION_MOVE_TO_PUBLIC_AREA:
                return moveToPublicArea(path);
            default:
                return -1;
        }
    }

    /**
     * Moves or deletes the item at path through the delete request; returns 0 only when the
     * controller reports success.
     */
    public int deleteFile(String path) {
        mRet = -1;
        boolean network_status = checkNetworkAvailable(true);

        if (!network_status) {
            return mRet;
        }
        long start = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            if (mController.deleteFile(mSession, mCommandResultController, path)) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        long use = System.currentTimeMillis() - start;
        DebugLog.log("deleteFile() time: " + use + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Restores the item at path through the recovery request; same codes as deleteFile.
     */
    public int recoveryFile(String path) {
        mRet = -1;
        boolean network_status = checkNetworkAvailable(true);

        if (!network_status) {
            return mRet;
        }
        long start = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            if (mController.recoveryFile(mSession, mCommandResultController, path)) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        long use = System.currentTimeMillis() - start;
        DebugLog.log("recoveryFile() time: " + use + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Empties the trash container identified by path; same codes as deleteFile.
     */
    public int clearTrashCan(String path) {
        mRet = -1;
        boolean network_status = checkNetworkAvailable(true);

        if (!network_status) {
            return mRet;
        }
        long start = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            if (mController.clearTrashCan(mSession, mCommandResultController, path)) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        long use = System.currentTimeMillis() - start;
        DebugLog.log("clearTrashCan() time: " + use + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Moves the item at path into the private collection; same codes as deleteFile.
     */
    public int moveToPrivateCollection(String path) {
        mRet = -1;
        boolean network_status = checkNetworkAvailable(true);

        if (!network_status) {
            return mRet;
        }
        long start = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            if (mController.moveToPrivateCollection(mSession, mCommandResultController, path)) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        long use = System.currentTimeMillis() - start;
        DebugLog.log("moveToPrivateCollection() time: " + use + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Moves the item at path out to the public area; same codes as deleteFile.
     */
    public int moveToPublicArea(String path) {
        mRet = -1;
        boolean network_status = checkNetworkAvailable(true);

        if (!network_status) {
            return mRet;
        }
        long start = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            if (mController.moveToPublicArea(mSession, mCommandResultController, path)) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        long use = System.currentTimeMillis() - start;
        DebugLog.log("moveToPublicArea() time: " + use + "ms ,result: " + mRet);
        return mRet;
    }


	/**
	 * Reads the shared mTotalSize, so it reports the total of whichever listing call ran last, not
	 * necessarily getMusicList.
	 */
	public int getMusicListTotalSize() {
		return mTotalSize;
	}

	/**
	 * Fetches one page of a top-level list chosen by its LIST_MODE number. It returns -5 without a
	 * network, -9 without a controller, 0 when the reply has list data, and -1 otherwise,
	 * including for unknown types.
	 */
	public int getMusicList(QCL_AudioListInfo outputAudioListInfo, int type,
			int startIndex, int maxResultNum, QtsMusicStationDefineValue.MusicSortingType sortType,
			QtsMusicStationDefineValue.SortingDirection sortDirection) {

		mRet = -1;
		if (checkNetworkAvailable(true) == false) {
			mRet = -5;
			return mRet;
		}

		long startTime = System.currentTimeMillis();

		// Zeroed first, so a failed or unknown-type call leaves a total of 0 for
		// getMusicListTotalSize.
		mTotalSize = 0;

		if (mController != null) {
			checkSession();
			QTSHttpMusicAPIResult httpResult = null;
			
			String music_type = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortType);
			String sort_type = QtsMusicStationUtil.transferSortDirectionIntToString(sortDirection);
			
			// Cases use the LIST_MODE numbers: 7 favourites, 1 artists, 2 albums, 3 genres, 4
			// songs, 5 folders, 6 recent, 12 frequent, 15/16 sync, 13 trash, 19/20 radio, 14/17
			// private collection.
			switch (type) {
			case 7:
				httpResult = mController.getMyFavorite(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
			case 1:
				httpResult = mController.getArtistList(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
			case 2:
				httpResult = mController.getAlbumList(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
			case 3:
				httpResult = mController.getGenreList(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
			case 4:
				httpResult = mController.getSongList(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
			case 5:
				httpResult = mController.getFolderList(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
			case 6:
				// When CommonResource.checkAPPVersionSupport(15, this) returns 1, the last-import
				// request is used instead; it takes no paging or sort arguments, so startIndex and
				// maxResultNum have no effect there.
				if( CommonResource.checkAPPVersionSupport(15,this) == 1 ) {
					httpResult = mController.getSpotlightLastImportList(mSession, mCommandResultController);
				}
				else {
					httpResult= mController.getRecentNewList(mSession, mCommandResultController,startIndex, maxResultNum, music_type, sort_type);
				}
				break;				
			case 12:
				// Same switch for the frequently-played list, gated by checkAPPVersionSupport(14,
				// this); the replacement request also ignores paging and sort.
				if( CommonResource.checkAPPVersionSupport(14,this) == 1 ) {
					httpResult = mController.getSpotlightMostPlayedList(mSession, mCommandResultController);
				}
				else {
					httpResult= mController.getFrequentelyPlay(mSession, mCommandResultController,startIndex, maxResultNum, music_type, sort_type);
				}
				break;
			case 15:
				httpResult= mController.getQsync(mSession, mCommandResultController,startIndex, maxResultNum, music_type, sort_type);
				break;
			case 13:				
				httpResult= mController.getTrashCan(mSession, mCommandResultController,startIndex, maxResultNum, music_type, sort_type);				
				break;
			case 19:				
				httpResult= mController.getTuneInList(mSession, mCommandResultController,startIndex, maxResultNum, music_type, sort_type);
				break;
			case 20:
				httpResult= mController.getMyFavoriteRadioList(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
			case 16:
				httpResult= mController.getQsyncFolderList(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
				
			case 14:
				httpResult= mController.getPrivateCollection(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
				
			case 17:	
				httpResult= mController.getPrivateCollectionFolderList(mSession, mCommandResultController,
						startIndex, maxResultNum, music_type, sort_type);
				break;
			default:
				httpResult = null;
				DebugLog.logE("Get music list invalid type mode");
			}
			
			// Totals are copied as the server gives them, with no fallback to the entry count as
			// in the search calls.
			if (httpResult != null && httpResult.getResultData() != null) {
				QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
				if (core_getListInfo_info != null) {
					if (outputAudioListInfo != null) {
						outputAudioListInfo.setAudioEntryList(
								core_getListInfo_info.getAudioEntryList());
						outputAudioListInfo.setTotalCounts(
								core_getListInfo_info.getTotalCounts());
						outputAudioListInfo.setCurPage(
								core_getListInfo_info.getCurPage());
						outputAudioListInfo.setPageSize(
								core_getListInfo_info.getPageSize());
					}
	
					mTotalSize = core_getListInfo_info.getTotalCounts();
					mRet = 0;
				}
			}
		} else {
			mRet = -9;
		}

		
		long endTime = System.currentTimeMillis();
		long processTime = endTime - startTime;
		String logStr = "getMusicList() time: " + processTime + "ms ,result: " + mRet;
		DebugLog.log(logStr);
		
		return mRet;
	}

	/**
	 * Same field as getMusicListTotalSize; it returns the total from the last listing call of any
	 * kind.
	 */
	public int getSpecificListTotalSize() {
		return mTotalSize;
	}

	/**
	 * Fetches the songs inside one artist, album, genre, folder or radio item, with keyword
	 * identifying that item. For artists, artistView 1 asks for the artist's album list instead of
	 * the song list.
	 */
	public int getSpecificList(QCL_AudioListInfo outputAudioListInfo,
			String keyword, int type, int startIndex, int maxResultNum,
			QtsMusicStationDefineValue.MusicSortingType sortType,
			QtsMusicStationDefineValue.SortingDirection sortDirection, int artistView) {
		mRet = -1;
		if (checkNetworkAvailable(true)==false) {
			mRet = -5;
			return mRet;
		}
		long startTime = System.currentTimeMillis();

		mTotalSize = 0;
		if (mController != null ) {
			
			String music_type = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortType);
			String sort_type = QtsMusicStationUtil.transferSortDirectionIntToString(sortDirection);
			checkSession();
			
			// An empty version is used when there is no session; the firmware comparison then
			// decides mSortByTrack from an empty string.
			String	nasFW = "";
			if( mSession != null ) {
				nasFW = mSession.getServer().getFWversion();
			}
			
			QTSHttpMusicAPIResult httpResult = null;
			switch (type) {
			case 1:
				
				// firmware older than 4.1.1: the result is sorted by track number here
				mSortByTrack = ( CommonResource.compareNASFWversion("4.1.1", nasFW ) < 0 );
				// artistView chooses between two artist detail requests; any value other than 1
				// gives the song detail list.
				if( artistView == 1 ) {
					httpResult= mController.getArtistDetailAlbumList( mSession, mCommandResultController,
							keyword, startIndex, maxResultNum, music_type, sort_type);	
				}
				else {
					httpResult= mController.getArtistDetailInfoList( mSession, mCommandResultController,
							keyword, startIndex, maxResultNum, music_type, sort_type);
				}
				break;
			case 2:
				
				mSortByTrack = ( CommonResource.compareNASFWversion("4.1.1", nasFW ) < 0 );
				
				httpResult= mController.getAlbumDetailInfoList(mSession, mCommandResultController,
						keyword, startIndex,maxResultNum, music_type, sort_type);
				break;
			case 3:
				// Genre, folder and radio lists are never re-sorted by track.
				mSortByTrack = false;
				httpResult= mController.getGenreDetailInfoList(mSession, mCommandResultController,
						keyword, startIndex, maxResultNum, music_type, sort_type);
				break;
			case 5:
				mSortByTrack = false;
				httpResult= mController.getFolderDetailInfoList(mSession, mCommandResultController,
						keyword, startIndex,maxResultNum, music_type, sort_type);
				break;
			case 19:
				mSortByTrack = false;
				httpResult= mController.getTuneInDetailInfoList(mSession, mCommandResultController,
						keyword, startIndex,maxResultNum, music_type, sort_type);
				break;
			default:
				httpResult = null;
				DebugLog.logE("Get specific listinvalid type mode");
			}
			if (httpResult != null && httpResult.getResultData() != null) {
				QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
				if (core_getListInfo_info != null) {
					if (outputAudioListInfo != null) {
						outputAudioListInfo.setAudioEntryList(
								core_getListInfo_info.getAudioEntryList());
						outputAudioListInfo.setTotalCounts(
								core_getListInfo_info.getTotalCounts());
						outputAudioListInfo.setCurPage(
								core_getListInfo_info.getCurPage());
						outputAudioListInfo.setPageSize(
								core_getListInfo_info.getPageSize());
					}

					mTotalSize = core_getListInfo_info.getTotalCounts();
					// Sorts the output's own entry list in place, after copying, so callers get
					// track order; skipped when the output is null.
					if( mSortByTrack && outputAudioListInfo != null ) {
						ArrayList<QCL_AudioEntry> audio_entry_list = outputAudioListInfo.getAudioEntryList();
						Collections.sort(audio_entry_list, new CommonResource.TrackNumberComparator());
					}
				}
				// Returns 0 as soon as the reply carries data, even if the output object is null.
				mRet = 0;
			}
		} else {
			mRet = -9;
		}

		
		long endTime = System.currentTimeMillis();
		long processTime = endTime - startTime;
		String logStr = "getSpecificList() time: " + processTime + "ms ,result: " + mRet;
		DebugLog.log(logStr);
		
		return mRet;
	}

	/**
	 * Appends the NAS's now-playing rows to playlist. The reply is a map whose "GetFileList" entry
	 * is an array of row maps, each marked remote and not cached before it is added.
	 */
	public int getNowPlayingList( ArrayList<HashMap<String, Object>> playlist) {
		
		mRet = -1;
		if (checkNetworkAvailable(true)==false) {
			return mRet;
		}
		
		long startTime = System.currentTimeMillis();

		if (mController != null ) {
			checkSession();
			QTSHttpMusicAPIResult httpResult = mController.getNowPlayingList( mSession, mCommandResultController);
			if (httpResult != null && httpResult.getResultData() != null) {
				HashMap<String, Object> core_getNowPlayList = (HashMap<String, Object>) httpResult
						.getResultData();

				if (core_getNowPlayList != null) {
					// Music List
					HashMap<String, Object>[] songList = (HashMap<String, Object>[]) core_getNowPlayList
							.get("GetFileList");
					// A reply without the array still counts as success and adds nothing.
					if (songList != null) {
						for (int iIdx = 0; iIdx < songList.length; iIdx++) {
							fillInfoToList(songList[iIdx]);
							playlist.add(songList[iIdx]);
						}
					}
				}
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		
		long endTime = System.currentTimeMillis();
		long processTime = endTime - startTime;
		String logStr = "getNowPlayingList() time: " + processTime + "ms ,result: " + mRet;
		DebugLog.log(logStr);
		
		return mRet;
	}

	/**
	 * Fetches the random playlist into the output, dropping radio entries unless music-remote mode
	 * is on.
	 */
	public int getRandomPlayistSongs(
			QCL_AudioListInfo outputAudioListInfo) {

		mRet = -1;
		if (checkNetworkAvailable(true)==false) {
			return mRet;
		}
		
		long startTime = System.currentTimeMillis();

		if (mController != null ) {
			checkSession();
			QTSHttpMusicAPIResult httpResult = mController.getRandomPlayListSongs( mSession, mCommandResultController);
			if (httpResult != null && httpResult.getResultData() != null) {
				QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult
						.getResultData();
				if (core_getListInfo_info != null) {
					if (outputAudioListInfo != null) {
						
						ArrayList<QCL_AudioEntry> audio_entry_list = new ArrayList<QCL_AudioEntry>();
						
						if( core_getListInfo_info.getAudioEntryList() != null ) {
							for( QCL_AudioEntry music_entry : core_getListInfo_info.getAudioEntryList() ) {
								String file_type = music_entry.getFileType();
								// Example: 10 entries with 3 of type "radio" give 7 entries and a
								// total of 7 when remote mode is off, and 10 when it is on.
								if (file_type != null && file_type.equals("radio")) {
									if( mIsMusicRemoteMode == false ) {
										continue;
									}
								}
								audio_entry_list.add(music_entry);
							}
						}
						outputAudioListInfo.setAudioEntryList(audio_entry_list);
						// The total is the number kept after filtering, not the server's count, so
						// it matches the list the caller receives.
						outputAudioListInfo.setTotalCounts(audio_entry_list.size());
						outputAudioListInfo.setCurPage(core_getListInfo_info.getCurPage());
						outputAudioListInfo.setPageSize(core_getListInfo_info.getPageSize());
					}
					mRet = 0;
				}
			}
		} else {
			mRet = -9;
		}
		
		long endTime = System.currentTimeMillis();
		long processTime = endTime - startTime;
		String logStr = "getRandomPlaylistSongs() time: " + processTime + "ms ,result: " + mRet;
		DebugLog.log(logStr);
		
		return mRet;
	}

	
	/**
	 * Lists playlists of one kind: 18 all, 8 user, 9 public, 11 smart, 10 combined. Note the
	 * argument order: maxResultNum comes before startIndex here. The output is written only when
	 * at least one playlist came back.
	 */
	public int getPlaylist(QCL_AudioListInfo outputAudioListInfo,
			int type, int maxResultNum,int startIndex, QtsMusicStationDefineValue.MusicSortingType sortType,
			QtsMusicStationDefineValue.SortingDirection sortDirection) {

		mRet = -1;
		if (checkNetworkAvailable(true)==false) {
			mRet = -5;
			return mRet;
		}
		
		long startTime = System.currentTimeMillis();
		if (mController != null ) {
			String music_sort_type = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortType);
			String sort_type = QtsMusicStationUtil.transferSortDirectionIntToString(sortDirection);
			checkSession();
			
			// Defaults reported when a reply gives no paging data: the requested start and size,
			// with a total of 0.
			int			totalCount = 0;
			int			curPage = startIndex;
			int			pageSize = maxResultNum;
			
			ArrayList<QCL_AudioEntry> 	audio_entry_list = new ArrayList<QCL_AudioEntry>();
			switch (type) {
			case 18:
				// All-playlists (18) and smart playlists (11) need checkAPPVersionSupport(0, this)
				// to return 1. Otherwise an error is logged and the call returns -1 without a
				// request.
				if( CommonResource.checkAPPVersionSupport(0,this) == 1 ) {
					QTSHttpMusicAPIResult httpResult = mController.getAllPlaylist( mSession, mCommandResultController,startIndex, maxResultNum, 
							music_sort_type, sort_type);
					if (httpResult != null 
							&& httpResult.getResultData() != null) {
						QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
						if (core_getListInfo_info != null) {
							if( core_getListInfo_info.getAudioEntryList() != null ) {
								audio_entry_list.addAll(core_getListInfo_info.getAudioEntryList());
							}
							
							totalCount = core_getListInfo_info.getTotalCounts();
							curPage = core_getListInfo_info.getCurPage();
							pageSize = core_getListInfo_info.getPageSize();					
							mRet = 0;
						}
					}
				}
				else {
					DebugLog.logE("Get play listthis firmware doesn't support smart playlist");
				}
				break;
			case 8:
				{
					QTSHttpMusicAPIResult httpResult = mController.getUserPlaylist( mSession, mCommandResultController,startIndex, maxResultNum, 
							music_sort_type, sort_type);
					if (httpResult != null 
							&& httpResult.getResultData() != null) {
						QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
						if (core_getListInfo_info != null) {
							if( core_getListInfo_info.getAudioEntryList() != null ) {
								audio_entry_list.addAll(core_getListInfo_info.getAudioEntryList());
							}
							
							totalCount = core_getListInfo_info.getTotalCounts();
							curPage = core_getListInfo_info.getCurPage();
							pageSize = core_getListInfo_info.getPageSize();					
							mRet = 0;
						}
					}
				}
				break;
			case 9:
				{
					QTSHttpMusicAPIResult httpResult = mController.getPublicPlaylist( mSession, mCommandResultController,startIndex, maxResultNum, 
							music_sort_type, sort_type);
					if (httpResult != null 
							&& httpResult.getResultData() != null) {
						QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
						if (core_getListInfo_info != null) {
							if( core_getListInfo_info.getAudioEntryList() != null ) {
								audio_entry_list.addAll(core_getListInfo_info.getAudioEntryList());
							}
							
							totalCount = core_getListInfo_info.getTotalCounts();
							curPage = core_getListInfo_info.getCurPage();
							pageSize = core_getListInfo_info.getPageSize();					
							mRet = 0;
						}
					}
				}
				break;
			case 11:
				if( CommonResource.checkAPPVersionSupport(0,this) == 1 ) {
					// Passes the flag that makes the shared playlist request return smart
					// playlists only.
					boolean getSmartPlaylist = true;
					QTSHttpMusicAPIResult httpResult = mController.getPlaylist( mSession, mCommandResultController,startIndex, maxResultNum, 
						music_sort_type, sort_type, getSmartPlaylist);
					if (httpResult != null 
							&& httpResult.getResultData() != null) {
						QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
						if (core_getListInfo_info != null) {
							if( core_getListInfo_info.getAudioEntryList() != null ) {
								audio_entry_list.addAll(core_getListInfo_info.getAudioEntryList());
							}
							
							totalCount = core_getListInfo_info.getTotalCounts();
							curPage = core_getListInfo_info.getCurPage();
							pageSize = core_getListInfo_info.getPageSize();					
							mRet = 0;
						}
					}
				}
				else {
					DebugLog.logE("Get play listthis firmware doesn't support smart playlist");
				}
				break;
			case 10:
				{
					// With the newer app version, one request returns the combined list. Otherwise
					// public and user playlists are fetched separately and merged, public first.
					if( CommonResource.checkAPPVersionSupport(0,this) == 1 ) {	
						QTSHttpMusicAPIResult httpResult = mController.getPlaylist( mSession, mCommandResultController, startIndex, maxResultNum, 
								music_sort_type, sort_type);
						if (httpResult != null 
								&& httpResult.getResultData() != null) {
							QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
							if (core_getListInfo_info != null) {
								if( core_getListInfo_info.getAudioEntryList() != null ) {
									audio_entry_list.addAll(core_getListInfo_info.getAudioEntryList());
								}
								
								totalCount = core_getListInfo_info.getTotalCounts();
								curPage = core_getListInfo_info.getCurPage();
								pageSize = core_getListInfo_info.getPageSize();					
								mRet = 0;
							}
						}
					}
					else {
						// older firmware: combine the public and the user playlists
						QTSHttpMusicAPIResult httpResult = mController.getPublicPlaylist( mSession, mCommandResultController,startIndex, maxResultNum, 
								music_sort_type, sort_type);
						if (httpResult != null 
								&& httpResult.getResultData() != null) {
							QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
							if (core_getListInfo_info != null) {
								if( core_getListInfo_info.getAudioEntryList() != null ) {
									audio_entry_list.addAll(core_getListInfo_info.getAudioEntryList());
								}
								
								// Totals are added across both requests: 4 public plus 6 user give
								// 10. curPage and pageSize keep the requested values on this path.
								totalCount = core_getListInfo_info.getTotalCounts();
								mRet = 0;
							}
						}
						
						httpResult = mController.getUserPlaylist( mSession, mCommandResultController,startIndex, maxResultNum, 
								music_sort_type, sort_type);
						if (httpResult != null 
								&& httpResult.getResultData() != null) {
							QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
							if (core_getListInfo_info != null) {
								if( core_getListInfo_info.getAudioEntryList() != null ) {
									audio_entry_list.addAll(core_getListInfo_info.getAudioEntryList());
								}
								
								// mRet becomes 0 if either of the two requests returned data, so a
								// failure of the other is not reported.
								totalCount += core_getListInfo_info.getTotalCounts();
								mRet = 0;
							}
						}
					}
				}
				break;
			default:
				DebugLog.logE("Get play listinvalid type mode");
			}
			
			// An empty result leaves the output untouched even when mRet is 0, so the caller may
			// still see its previous list.
			if( audio_entry_list.size() > 0 ) {
				if (outputAudioListInfo != null) {
					outputAudioListInfo.setAudioEntryList(audio_entry_list);
					outputAudioListInfo.setTotalCounts(totalCount);
					outputAudioListInfo.setCurPage(curPage);
					outputAudioListInfo.setPageSize(pageSize);
				}
			}
		} else {
			mRet = -9;
		}

		
		long endTime = System.currentTimeMillis();
		long processTime = endTime - startTime;
		String logStr = "getPlaylist() time: " + processTime + "ms ,result: " + mRet;
		DebugLog.log(logStr);
		
		return mRet;
	}

	/**
	 * Lists share links, one page at a time. As in getPlaylist, the output is written only when
	 * entries came back; page and total default to 0.
	 */
	public int getShareLinkList(QCL_AudioListInfo outputAudioListInfo,
			int maxResultNum, int startIndex, QtsMusicStationDefineValue.MusicSortingType sortType,
			QtsMusicStationDefineValue.SortingDirection sortDirection) {
		mRet = -1;
		if (checkNetworkAvailable(true) == false) {
			mRet = -5;
			return mRet;
		}

		long startTime = System.currentTimeMillis();

		if (mController != null) {
			String music_sort_type = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortType);
			String sort_type = QtsMusicStationUtil.transferSortDirectionIntToString(sortDirection);
			checkSession();

			int totalCount = 0;
			int curPage = 0;
			int pageSize = 0;

			ArrayList<QCL_AudioEntry> audio_entry_list = new ArrayList<QCL_AudioEntry>();

			QTSHttpMusicAPIResult httpResult = mController.getShareLinkList(
					mSession, mCommandResultController, startIndex,
					maxResultNum, music_sort_type, sort_type);
			if (httpResult != null && httpResult.getResultData() != null) {
				QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult
						.getResultData();
				if (core_getListInfo_info != null) {
					if (core_getListInfo_info.getAudioEntryList() != null) {
						audio_entry_list.addAll(core_getListInfo_info
								.getAudioEntryList());
					}

					totalCount = core_getListInfo_info.getTotalCounts();
					curPage = core_getListInfo_info.getCurPage();
					pageSize = core_getListInfo_info.getPageSize();
					mRet = 0;
				}
			}

			if (audio_entry_list.size() > 0) {
				if (outputAudioListInfo != null) {
					outputAudioListInfo.setAudioEntryList(audio_entry_list);
					outputAudioListInfo.setTotalCounts(totalCount);
					outputAudioListInfo.setCurPage(curPage);
					outputAudioListInfo.setPageSize(pageSize);
				}
			}
		} else {
			mRet = -9;
		}

		long endTime = System.currentTimeMillis();
		long processTime = endTime - startTime;
		String logStr = "getShareLinkList() time: " + processTime + "ms ,result: " + mRet;
		DebugLog.log(logStr);

		return mRet;
	}

	/**
	 * Fetches the songs of one playlist identified by keyword: 10 combined, 8 user, 9 public, 21
	 * share-link detail. The output gets the filtered entries and the server's total.
	 */
	public int getSpecificPlaylist(QCL_AudioListInfo outputAudioListInfo,
			String keyword, int type, int startIndex, int maxResultNum, boolean allow_radio,
			QtsMusicStationDefineValue.MusicSortingType sortType,
			QtsMusicStationDefineValue.SortingDirection sortDirection) {
		mRet = -1;
		if (checkNetworkAvailable(true)==false) {
			mRet = -5;
			return mRet;
		}
		
		long startTime = System.currentTimeMillis();

		mTotalSize = 0;
		if (mController != null) {
			String music_type = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortType);
			String sort_type = QtsMusicStationUtil.transferSortDirectionIntToString(sortDirection);
			checkSession();
			QTSHttpMusicAPIResult httpResult = null;
			switch (type) {
			case 10:
				httpResult= mController.getPlaylistDetail(mSession, mCommandResultController,
						keyword, startIndex, maxResultNum, music_type, sort_type);
				break;
			case 8:
				httpResult= mController.getUserPlaylistDetail(mSession, mCommandResultController,
						keyword, startIndex, maxResultNum, music_type, sort_type);
				break;
			case 9:
				httpResult= mController.getPublicPlaylistDetail(mSession, mCommandResultController,
						keyword, startIndex, maxResultNum, music_type, sort_type);
				break;
			case 21:
				httpResult= mController.getShareLinkListDetail(mSession, mCommandResultController,
						keyword, startIndex, maxResultNum, music_type, sort_type);
				DebugLog.logE("Get specific play listinvalid type mode");
				break;
			default:
				httpResult = null;
				DebugLog.logE("Get specific play listinvalid type mode");
			}			

			if (httpResult != null && httpResult.getResultData() != null) {
				QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult
						.getResultData();
				if (core_getListInfo_info != null) {
					
					ArrayList<QCL_AudioEntry> audio_entry_list = new ArrayList<QCL_AudioEntry>();
					if( core_getListInfo_info.getAudioEntryList() != null ) {
						for( QCL_AudioEntry music_entry : core_getListInfo_info.getAudioEntryList() ) {
							// The radio filter applies only when allow_radio is true: then radio
							// entries are dropped unless music-remote mode is on. With allow_radio
							// false, every entry is kept.
							if( allow_radio == true ) {
								String file_type = music_entry.getFileType();
								if (file_type != null && file_type.equals("radio")) {
									if( mIsMusicRemoteMode == false ) {
										continue;
									}
								}
							}	
							audio_entry_list.add(music_entry);
						}
					}
					// mTotalSize and the output total come from the server's count, not from the
					// filtered list size.
					mTotalSize = core_getListInfo_info.getTotalCounts();
					if (outputAudioListInfo != null) {
						outputAudioListInfo.setCurPage(core_getListInfo_info.getCurPage());
						outputAudioListInfo.setPageSize(core_getListInfo_info.getPageSize());
						outputAudioListInfo.setTotalCounts(mTotalSize);
						outputAudioListInfo.setAudioEntryList(audio_entry_list);
					}
				}
				mRet = 0;
			}
		} else {
			mRet = -9;
		}

		
		long endTime = System.currentTimeMillis();
		long processTime = endTime - startTime;
		String logStr = "getSpecificPlaylist() time: " + processTime + "ms ,result: " + mRet;
		DebugLog.log(logStr);
		
		return mRet;
	}

	/**
	 * Fetches all favourites in one request, sorted as given; it sets mTotalSize on success but
	 * does not zero it first.
	 */
	public int getMyFavorite(QCL_AudioListInfo outputAudioListInfo,
			QtsMusicStationDefineValue.MusicSortingType sortType,
			QtsMusicStationDefineValue.SortingDirection sortDirection) {
		mRet = -1;
		if (checkNetworkAvailable(true)==false) {
			mRet = -5;
			return mRet;
		}
		
		long startTime = System.currentTimeMillis();
		if (mController != null ) {
			String music_type = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortType);
			String sort_type = QtsMusicStationUtil.transferSortDirectionIntToString(sortDirection);
			checkSession();
			
			QTSHttpMusicAPIResult httpResult = mController.getMyFavorite(mSession, mCommandResultController,
					music_type, sort_type);
			
			if (httpResult != null && httpResult.getResultData() != null) {
				QCL_AudioListInfo core_getListInfo_info = (QCL_AudioListInfo) httpResult.getResultData();
				if (core_getListInfo_info != null) {
					if (outputAudioListInfo != null) {
						outputAudioListInfo.setAudioEntryList(
								core_getListInfo_info.getAudioEntryList());
						outputAudioListInfo.setTotalCounts(
								core_getListInfo_info.getTotalCounts());
						outputAudioListInfo.setCurPage(
								core_getListInfo_info.getCurPage());
						outputAudioListInfo.setPageSize(
								core_getListInfo_info.getPageSize());						
					}
					mTotalSize = core_getListInfo_info.getTotalCounts();
				}
				mRet = 0;
			}
		} else {
			mRet = -9;
		}

		
		long endTime = System.currentTimeMillis();
		long processTime = endTime - startTime;
		String logStr = "getMyFavorite() time: " + processTime + "ms ,result: " + mRet;
		DebugLog.log(logStr);
		
		return mRet;
	}


	/**
	 * Downloads the cover bytes for path without any network check. It returns null without a
	 * controller, and request exceptions, including out-of-memory, reach the caller.
	 */
	public byte[] getAudioCoverBytes(String path, boolean isLocal) throws OutOfMemoryError, Exception {
		byte[] coverBytes = null;
		long stimeLong = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			coverBytes = mController.getAudioCoverBytes(mSession, mCommandResultController, path, isLocal);
		}
		DebugLog.log("getAudioCover() time: " + (System.currentTimeMillis() - stimeLong) + "ms");
		return coverBytes;
	}

	/**
	 * Builds the image URI for targetFile through the controller; returns "" when there is no
	 * controller or no session after checkSession.
	 */
	public String getImagePathUri(String targetFile, boolean isLocalFile) {
		String imagePathUri = "";
		long stimeLong = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			if (mSession != null) {
				imagePathUri = mController.getImagePathUri(this.mSession, mCommandResultController, targetFile, isLocalFile);
			}
		}
		stimeLong = System.currentTimeMillis();
		return imagePathUri;
	}

	/**
	 * Adds songs by id string to a user (8) or public (9) playlist; mode 10 and any other mode
	 * fail with -1. Each id is parsed to int before any request.
	 */
	public int addPlaylist(String playlistID, ArrayList<String> songIdList, int mode) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				boolean result = true;
				checkSession();

				int[] songID = null;
				// A null or empty list sends a null id array to the request instead of returning
				// early.
				if (songIdList != null && songIdList.size() > 0) {
					songID = new int[songIdList.size()];
				}
				try {
					if (songID != null) {
						for (int i = 0; i < songIdList.size(); i++) {
							songID[i] = Integer.parseInt(songIdList.get(i));
						}
					}
				} catch (Exception e) {
					DebugLog.log(e);
					return -6;
				}

				// mode 8: user playlist, mode 9: public playlist
				switch (mode) {

					case 8:
						result = mController.addToUserPlaylist(mSession, mCommandResultController, playlistID, songID);
						break;

					case 9:
						result = mController.addToPublicPlaylist(mSession, mCommandResultController, playlistID, songID);
						break;
					// Mode 10 is grouped with the default on purpose: numeric-id adds are only
					// supported for user and public playlists here.
					case 10:
					default:
						DebugLog.logE("Add play listinvalid type mode");
						result = false;
						break;
				}

				if (result == true) {
					mRet = 0;
				}

			} else {
				mRet = -9;
			}
			DebugLog.log("addPlaylist() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	/**
	 * Sends the playlist's new song order. Error code 100 on the shared controller turns the
	 * failure into -15; other failures give -1.
	 */
	public int changeSongOrderInPlaylist(String playlistID, ArrayList<QCL_AudioEntry> songList) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				boolean result = true;
				checkSession();
				result = mController.changeSongOrderInPlaylist(mSession, mCommandResultController, playlistID, songList);
				if (result == true) {
					mRet = 0;
				} else if (mCommandResultController.getErrorCode() == 100) {
					mRet = -15;
				}
			} else {
				mRet = -9;
			}
			DebugLog.log("changeSongOrderInPlaylist() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	/**
	 * Creates a share link from shareConfig for the songs and URLs; the same 100 → -15 mapping as
	 * changeSongOrderInPlaylist applies.
	 */
	public int addShareLink(ShareLinkConfig shareConfig, ArrayList<QCL_AudioEntry> songList, ArrayList<String> urlList) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				boolean result = true;
				checkSession();
				result = mController.addToShareLink(mSession, mCommandResultController, shareConfig, songList, urlList);
				if (result == true) {
					mRet = 0;
				} else if (mCommandResultController.getErrorCode() == 100) {
					mRet = -15;
				}
			} else {
				mRet = -9;
			}
			DebugLog.log("addShareLink() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	/**
	 * Adds songs to an existing playlist by name: 8 user and 9 public pass both names; 10 sends
	 * newPlaylistName and the songs to addToPlaylist. Error 100 maps to -15.
	 */
	public int addPlaylist(String oldPlaylistName, int mode, String newPlaylistName, ArrayList<QCL_AudioEntry> songList) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				boolean result = true;
				checkSession();
				switch (mode) {
					case 8:
						result = mController.addToUserPlaylist(mSession, mCommandResultController, oldPlaylistName, newPlaylistName, songList);
						break;

					case 9:
						result = mController.addToPublicPlaylist(mSession, mCommandResultController, oldPlaylistName, newPlaylistName, songList);
						break;
					// The PlaylistConfig built here is not passed to the request; only
					// newPlaylistName and songList reach addToPlaylist.
					case 10:
						PlaylistConfig config = null;
						config = new PlaylistConfig();
						config.setPlaylistName(oldPlaylistName);
						result = mController.addToPlaylist(mSession, mCommandResultController, newPlaylistName, songList);
						break;
					default:
						DebugLog.logE("Add play listinvalid type mode");
						result = false;
						break;
				}

				if (result == true) {
					mRet = 0;
				} else if (mCommandResultController.getErrorCode() == 100) {
					mRet = -15;
				}
			} else {
				mRet = -9;
			}
			DebugLog.log("addPlaylist() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	/**
	 * Creates a playlist from config and fills it with songList. config must not be null for modes
	 * 8, 9 and 10, since its name or the whole config is read.
	 */
	public int addNewPlaylist(int mode, ArrayList<QCL_AudioEntry> songList, PlaylistConfig config) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				boolean result = true;
				checkSession();

				QTSHttpMusicAPIResult newResult = null;
				switch (mode) {
					case 8:
						result = mController.addToUserPlaylist(mSession, mCommandResultController, config.getPlaylistName(), "", songList);
						break;

					case 9:
						result = mController.addToPublicPlaylist(mSession, mCommandResultController, config.getPlaylistName(), "", songList);
						break;
					// Mode 10 takes two requests: newPlaylist creates the playlist, then the id
					// from its PlaylistResultInfo is used to add the songs. A null create result
					// fails without the second request.
					case 10:
						// create the playlist first, then add the songs to the new playlist ID
						newResult = mController.newPlaylist(mSession, mCommandResultController, config, songList);
						if (newResult != null) {
							PlaylistResultInfo info = (PlaylistResultInfo) newResult.getResultData();
							String playlistId = info.getPlaylistID();
							result = mController.addToPlaylist(mSession, mCommandResultController, playlistId, songList);
						} else {
							result = false;
						}
						break;
					default:
						DebugLog.logE("Add play listinvalid type mode");
						result = false;
						break;
				}

				if (result == true) {
					mRet = 0;
				}

			} else {
				mRet = -9;
			}
			DebugLog.log("addPlaylist() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	/**
	 * Deletes one playlist by id from the user (8), public (9) or combined (10) store; any other
	 * mode is -1 without a request.
	 */
	public int removePlaylist(String targetID, int mode) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				boolean result = true;
				checkSession();
				switch (mode) {
					case 8:
						result = mController.removeUserPlaylist(mSession, mCommandResultController, targetID);
						break;
					case 9:
						result = mController.removePublicPlaylist(mSession, mCommandResultController, targetID);
						break;
					case 10:
						result = mController.deletePlaylist(mSession, mCommandResultController, targetID);
						break;
					default:
						DebugLog.logE("remove play listinvalid type mode");
						result = false;
						break;
				}
	
				if (result == true) {
					mRet = 0;
				}
			} else {
				mRet = -9;
			}
			DebugLog.log("removePlaylist() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	/**
	 * Removes the given entries from the playlist targetID; 0 only when the controller reports
	 * success.
	 */
	public int removePlaylistSongs(String targetID, ArrayList<QCL_AudioEntry> audioList) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				checkSession();
				boolean result = mController.removePlaylistSongs(mSession, mCommandResultController, targetID, audioList);
				if (result == true) {
					mRet = 0;
				}
			} else {
				mRet = -9;
			}
			DebugLog.log("removePlaylistSongs() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	/**
	 * Saves changes to playlist oldPlaylistID from config; only mode 10 is handled, other modes
	 * return -1.
	 */
	public int savePlaylist(int mode, String oldPlaylistID, PlaylistConfig config) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				boolean result = true;
				checkSession();
				switch (mode) {
					case 10:
						result = mController.savePlaylist(mSession, mCommandResultController, oldPlaylistID, config);
						break;
					default:
						DebugLog.logE("save playlistinvalid type mode");
						result = false;
						break;
				}

				if (result == true) {
					mRet = 0;
				}
			} else {
				mRet = -9;
			}
			DebugLog.log("savePlaylist() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	/**
	 * Saves the rules in config to the smart playlist named playlistName.
	 */
	public int saveSmartPlaylist(String playlistName, SmartPlaylistConfig config) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				boolean result = true;
				checkSession();
				result = mController.saveSmartPlaylist(mSession, mCommandResultController, playlistName, config);

				if (result == true) {
					mRet = 0;
				}
			} else {
				mRet = -9;
			}
			DebugLog.log("savePlaylist() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	/**
	 * Creates a smart playlist; success is any non-null reply from the create request, whatever
	 * its content.
	 */
	public int addNewSmartPlaylist(SmartPlaylistConfig config) {
		mRet = -1;
		if (checkNetworkAvailable(true)) {
			long stimeLong = System.currentTimeMillis();
			if (mController != null) {
				checkSession();

				QTSHttpMusicAPIResult newResult = mController.newSmartPlaylist(mSession, mCommandResultController, config);
				if (newResult != null) {
					mRet = 0;
				}
			} else {
				mRet = -9;
			}
			DebugLog.log("addPlaylist() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		}

		return mRet;
	}

	/**
	 * Adds songs to favourites by id string. Without a network it returns -1; a null or empty list
	 * returns -6 before any request; so does any id that is not an integer.
	 */
	public int addMyFavorite(ArrayList<String> songIdList) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		if (songIdList == null || songIdList.size() == 0) {
			return -6;
		}
		long stimeLong = System.currentTimeMillis();

		if (mController != null) {
			int[] songID = new int[songIdList.size()];
			try {

				for (int i = 0; i < songIdList.size(); i++) {
					// A null id is skipped and its slot stays 0: ["12", null, "7"] sends [12, 0,
					// 7].
					if (songIdList.get(i) != null) {
						songID[i] = Integer.parseInt(songIdList.get(i));
					}
				}
			} catch (Exception e) {
				DebugLog.log(e);
				return -6;
			}
			checkSession();
			if (mController.addMyFavorite(mSession, mCommandResultController, songID)) {
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("addMyFavorite() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);

		return mRet;
	}

	/**
	 * Adds a radio station to the favourite radios using its file name, URL, title and image path;
	 * a null entry returns -6.
	 */
	public int addMyFavoriteRadio(QCL_AudioEntry info) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		if (info == null) {
			return -6;
		}
		long stimeLong = System.currentTimeMillis();

		if (mController != null) {
			checkSession();
			if (mController.addMyFavoriteRadio(mSession, mCommandResultController, info.getFileName(), info.getUrl(), info.getTitle(), info.getImagePath())) {
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("addMyFavoriteRadio() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);

		return mRet;
	}

	/**
	 * Removes favourite songs; same id rules as addMyFavorite.
	 */
	public int removeMyFavorite(ArrayList<String> songIdList) {
		return removeMyFavorite(songIdList, false);
	}

	/**
	 * Removes favourite radios with the same id handling as songs; only the request differs.
	 */
	public int removeMyFavoriteRadio(ArrayList<String> songIdList) {
		return removeMyFavorite(songIdList, true);
	}

	/**
	 * Shared by both removes: parses ids (null slots stay 0, a non-numeric id gives -6), then
	 * calls the song or radio remove request.
	 */
	private int removeMyFavorite(ArrayList<String> songIdList, boolean isRadio) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		if (songIdList == null || songIdList.size() == 0) {
			return -6;
		}
		long stimeLong = System.currentTimeMillis();

		if (mController != null) {
			int[] songID = new int[songIdList.size()];
			try {

				for (int i = 0; i < songIdList.size(); i++) {
					if (songIdList.get(i) != null) {
						songID[i] = Integer.parseInt(songIdList.get(i));
					}
				}
			} catch (Exception e) {
				DebugLog.log(e);
				return -6;
			}
			checkSession();
			boolean result;
			if (isRadio) {
				result = mController.removeMyFavoriteRadio(mSession, mCommandResultController, songID);
			} else {
				result = mController.removeMyFavorite(mSession, mCommandResultController, songID);
			}
			if (result) {
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		long etimeLong = System.currentTimeMillis();
		if (isRadio) {
			DebugLog.log("removeMyFavoriteRadio() time: " + (etimeLong - stimeLong) + "ms ,result: " + mRet);
		} else {
			DebugLog.log("removeMyFavorite() time: " + (etimeLong - stimeLong) + "ms ,result: " + mRet);
		}
		return mRet;
	}

	/**
	 * Downloads linkId into destFile with progress on listener. The request's return value must be
	 * above 0 for success, so a 0 return counts as failure.
	 */
	public int getFileFromServer(QCL_File destFile, String extension, String linkId, QCL_PercentageListener listener, boolean overwrite) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}

		long stimeLong = System.currentTimeMillis();
		if (mController != null) {
			// A fresh controller per download lets cancelGetFileFromServer stop this transfer
			// without cancelling the shared controller other requests use.
			mGetFileResultController = new QBW_CommandResultController();
			checkSession();
			if (mController.getFileFromServer(mSession, mGetFileResultController, destFile, extension, linkId, listener, overwrite) > 0) {
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("getFileFromServer() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		return mRet;
	}

	/**
	 * Returns the remote file's size in bytes, or 0 when there is no network, no controller, or
	 * the request returns a negative value.
	 */
	public int getFileSizeFromServer(String sourceFileName, String remoteFilePath) {
		int result = 0;
		if (!checkNetworkAvailable(true)) {
			return result;
		}

		long stimeLong = System.currentTimeMillis();
		if (mController != null) {
			mGetFileResultController = new QBW_CommandResultController();
			checkSession();
			result = mController.getFileSizeFromServer(mSession, mGetFileResultController, sourceFileName, remoteFilePath);
			if (result < 0) {
				result = 0;
			}
		}
		DebugLog.log("getFileSizeFromServer() time: " + (System.currentTimeMillis() - stimeLong) + "ms ,result: " + mRet);
		return result;
	}

	/**
	 * Cancels the controller of the latest download or size request; one that has already finished
	 * is unaffected.
	 */
	public void cancelGetFileFromServer() {
		if (mGetFileResultController != null) {
			mGetFileResultController.cancel();
		}
	}

	/**
	 * Reads the remote playback state for zoneID into remoteStatus without a toast. Success needs
	 * a reply map whose "errorcode" is null or empty.
	 */
	public int getMusicRemotePlaybackStatus(QCL_MusicRemotePlaybackStatus remoteStatus, String zoneID) {
		mRet = -1;
		if (!checkNetworkAvailable(false)) {
			return mRet;
		}
		if (remoteStatus == null) {
			return -6;
		}
		long start = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			QTSHttpMusicAPIResult result = mController.getMusicRemotePlaybackStatus(mSession, zoneID, mCommandResultController);
			if (result != null) {
				HashMap<String, String> map = (HashMap<String, String>) result.getResultData();
				if (map != null) {
					String playing = map.get("status"); //int
					String action = map.get("action");
					String volume = map.get("volume");
					String sourcePath = map.get("sourcepath");
					String filePath = map.get("filepath");
					String lastPlayedTime = map.get("lastplayedtime"); //int
					String soundEnable = map.get("checksoundenable");
					String nextMusic = map.get("nextmusic");
					String repeatMode = map.get("repeatmode"); //int
					String lastPausedTime = map.get("pausetime"); //int
					String totalTime = map.get("totaltime"); //int
					String errorCode = map.get("errorcode");
					// Every other key listed above is dereferenced below, so the map must carry
					// each of them, even if only as "".
					if (errorCode == null || errorCode.equals("")) {
						remoteStatus.setAction(action);
						remoteStatus.setSourcePath(sourcePath);
						remoteStatus.setFilePath(filePath);
						remoteStatus.setNextMusic(nextMusic);
						remoteStatus.setErrorCode(errorCode);

						// Playing needs a non-empty source path and status "1": status "1" with an
						// empty source path reads as not playing.
						remoteStatus.setPlaying(!playing.equals("") && !sourcePath.equals("") && playing.equals("1"));
						// Empty values fall back to defaults: volume 50, played/paused/total time
						// 0, repeat mode 1, and sound enabled for "" or "1".
						remoteStatus.setVolume(volume.equals("") ? 50 : Integer.parseInt(volume));
						remoteStatus.setLastPlayedTime(lastPlayedTime.equals("") ? 0 : Integer.parseInt(lastPlayedTime));
						remoteStatus.setSoundEnabled(soundEnable.equals("") || soundEnable.equals("1") ? true : false);
						remoteStatus.setRepeatMode(!repeatMode.equals("") ? Integer.parseInt(repeatMode) : 1);
						remoteStatus.setLastPausedTime(lastPausedTime.equals("") ? 0 : Integer.parseInt(lastPausedTime));
						remoteStatus.setTotalTime(totalTime.equals("") ? 0 : Integer.parseInt(totalTime));

						mRet = 0;
					}
				}
			}
		} else {
			mRet = -9;
		}
		long end = System.currentTimeMillis();

		DebugLog.log("getMusicRemotePlaybackStatus() time: " + (end - start) + "ms ,result: " + mRet);
		return mRet;
	}

	/**
	 * Appends the remote zone's playback list to audioList; a null list returns -6, and a reply
	 * without data returns -1.
	 */
	public int getMusicRemotePlaylist(ArrayList<QCL_AudioEntry> audioList, String zoneID) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		if (audioList == null) {
			return -6;
		}
		long start = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			QTSHttpMusicAPIResult result = mController.getMusicRemotePlaybackList(mSession, zoneID, mCommandResultController);
			if (result != null && result.getResultData() != null) {
				QCL_AudioListInfo list = (QCL_AudioListInfo) result.getResultData();
				if (list != null && audioList != null && list.getAudioEntryList() != null) {
					audioList.addAll(list.getAudioEntryList());
				}
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		long end = System.currentTimeMillis();

		DebugLog.log("getMusicRemotePlaylist() time: " + (end - start) + "ms ,result: " + mRet);
		return mRet;
	}

	/**
	 * Replaces the remote playback list with audioList; a null list returns -6.
	 */
	public int setMusicRemotePlaylist(ArrayList<QCL_AudioEntry> audioList) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		if (audioList == null) {
			return -6;
		}
		long start = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			boolean result = mController.setMusicRemotePlaybackList(mSession, mCommandResultController, audioList);
			if (result) {
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		long end = System.currentTimeMillis();

		DebugLog.log("setMusicRemotePlaylist() time: " + (end - start) + "ms ,result: " + mRet);
		return mRet;
	}

	/**
	 * Starts remote playback for zoneID with the state in remoteStatus. Success needs the reply's
	 * "status" value to be "1", so the reply must contain that key.
	 */
	public int musicRemotePlay(QCL_MusicRemotePlaybackStatus remoteStatus, String zoneID) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		if (remoteStatus == null) {
			return -6;
		}
		long start = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			QTSHttpMusicAPIResult result = mController.musicRemotePlay(mSession, zoneID, mCommandResultController, remoteStatus);
			if (result != null && result.getResultData() != null) {
				HashMap<String, String> map = (HashMap<String, String>) result.getResultData();
				String playing = map.get("status");
				// Any status other than "1", including "0", leaves mRet at -1.
				if (playing.equals("1")) {
					mRet = 0;
				}
			}
		} else {
			mRet = -9;
		}
		long end = System.currentTimeMillis();

		DebugLog.log("musicRemotePlay() time: " + (end - start) + "ms ,result: " + mRet);
		return mRet;
	}

	/**
	 * Stops remote playback; success is the reply status "1", as for play.
	 */
	public int musicRemoteStop(String zoneID) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		long start = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			QTSHttpMusicAPIResult result = mController.musicRemoteStop(mSession, zoneID, mCommandResultController);
			if (result != null && result.getResultData() != null) {
				HashMap<String, String> map = (HashMap<String, String>) result.getResultData();
				String playing = map.get("status");
				if (playing.equals("1")) {
					mRet = 0;
				}
			}
		} else {
			mRet = -9;
		}
		long end = System.currentTimeMillis();
		DebugLog.log("musicRemoteStop() time: " + (end - start) + "ms, Result: " + mRet);
		return mRet;
	}

	/**
	 * Sets the remote repeat mode; success is the reply status "1".
	 */
	public int setMusicRemoteRepeatMode(int repeatMode, String zoneID) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		long start = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			QTSHttpMusicAPIResult result = mController.setMusicRemoteRepeatMode(mSession, zoneID, mCommandResultController, repeatMode);
			if (result != null && result.getResultData() != null) {
				HashMap<String, String> map = (HashMap<String, String>) result.getResultData();
				String status = map.get("status");
				if (status.equals("1")) {
					mRet = 0;
				}
			}
		} else {
			mRet = -9;
		}
		long end = System.currentTimeMillis();
		DebugLog.log("setMusicRemoteRepeatMode() time: " + (end - start) + "ms, Result: " + mRet);
		return mRet;
	}


    /**
     * Sets the remote volume; success needs a reply map whose "status" is "1".
     */
    public int setMusicRemoteVolume(int volumeIndex, String musicRomoteUUID) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            return mRet;
        }
        long nStartTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult apiret = mController.setMusicRemoteVolume(mSession, musicRomoteUUID, mCommandResultController, volumeIndex);
            if ( apiret != null && apiret.getResultData() != null && ((String)((HashMap) apiret.getResultData()).get("status")).equals("1")) {
                mRet = 0;
            }
        } else {
            // no command controller
            mRet = -9;
        }
        DebugLog.log("setMusicRemoteVolume() time: " + (System.currentTimeMillis() - nStartTime) + "ms ,result: " + mRet);
        return mRet;
    }
    /**
     * True when login info exists and either validNASFWversion accepts the session firmware
     * against "4.1.0" or the user name is "admin". Otherwise the playlist-manager flag must be
     * "1".
     */
    public boolean canPublicPlaylistManager(){
        boolean isAdmin = false;
        if( mAuthLoginResultInfo != null ) {
            // With no session, an empty version string is checked, so the admin name or the flag
            // decides.
            if( QCL_FirmwareParserUtil.validNASFWversion("4.1.0",(mSession != null) ? mSession.getServer().getFWversion() : "") ||
                (mServer != null && mServer.getUsername().equals("admin"))) {
                isAdmin = true;
            } else {
                isAdmin = mAuthLoginResultInfo.getPlaylistManager().equals("1");
            }
        }
        return isAdmin;
    }    
    /**
     * True for the "admin" user or when the login info's local-playback flag is "1"; false before
     * login info or a server exists.
     */
    public boolean canMusicRemotePlayback() {
        boolean isAdmin = false;
        if( mAuthLoginResultInfo != null && mServer != null ) {
            isAdmin = mServer.getUsername().equals("admin") || (mAuthLoginResultInfo.getLocalPlayback().equals("1"));
        }
        return isAdmin;
    }
    /**
     * Tag editing is allowed for "admin" or when the editor flag is "1"; false before login info
     * exists.
     */
    public boolean canId3TagEditor() {
        boolean isAdmin = false;
        if( mAuthLoginResultInfo != null && mServer != null ) {
            isAdmin = mServer.getUsername().equals("admin") || (mAuthLoginResultInfo.getId3TagEditor().equals("1"));
        }
        return isAdmin;
    }
    /**
     * Needs login info, a server and checkAPPVersionSupport(2, this) returning 1, then "admin" or
     * the DLNA flag "1".
     */
    public boolean canNetworkMediaPlayerPlayback() {
        boolean isAdmin = false;
        // 2: play via network media player
        if( mAuthLoginResultInfo != null && mServer != null && ( CommonResource.checkAPPVersionSupport(2, this) == 1 )) {
            isAdmin = mServer.getUsername().equals("admin") || (mAuthLoginResultInfo.getDlna().equals("1"));
        }
        return isAdmin;
    }
    /**
     * Needs login info, a server and checkAPPVersionSupport(7, this) returning 1, then "admin" or
     * the bluetooth flag "1".
     */
    public boolean canBluetoothPlayback() {
        boolean isAdmin = false;
        // 7: bluetooth playback
        if( mAuthLoginResultInfo != null && mServer != null && ( CommonResource.checkAPPVersionSupport(7, this) == 1 )) {
            isAdmin = mServer.getUsername().equals("admin") || (mAuthLoginResultInfo.getBluetooth().equals("1"));
        }
        return isAdmin;
    }
    /**
     * True when compareAPPversion("2.0", apiVersion) is 0 or more; false before login info exists.
     */
    public boolean canAdvTextSearch(){
        if( mAuthLoginResultInfo != null && ( QCL_FirmwareParserUtil.compareAPPversion("2.0", mAuthLoginResultInfo.getApiVersion()) >= 0) )
            return true;
        else
            return false;
    }
    /**
     * Same test against "2.1", for the search over all ranges.
     */
    public boolean canAdvTextSearchAllRange() {        
        if( mAuthLoginResultInfo != null && ( QCL_FirmwareParserUtil.compareAPPversion("2.1", mAuthLoginResultInfo.getApiVersion()) >= 0) )
            return true;
        else
            return false;
    }
    /**
     * Follows the login info's radio flag; false before login.
     */
    public boolean canInternetRadio() {
        if( mAuthLoginResultInfo != null ) {
            return mAuthLoginResultInfo.getInternetRadio().equals("1");
        } else
            return false;
    }
    /**
     * True when the login info's streaming add-on flag is "1"; getNasAudioOutputList passes this
     * to its request.
     */
    public boolean hasMediaStreamingAddOn() {
        if( mAuthLoginResultInfo != null ) {
            return mAuthLoginResultInfo.getQdmsEnable().equals("1");
        } else {
            return false;
        }
    }

    /**
     * Switches whether radio entries survive the list filters in getRandomPlayistSongs and
     * getSpecificPlaylist.
     */
    public void setMusicRemoteMode(boolean isMusicRemoteMode) {
        this.mIsMusicRemoteMode = isMusicRemoteMode;
    }

    /**
     * Builds the direct file URL for an entry and starts a background session refresh if none is
     * running. The URL uses the current mSession, so it may carry the sid from before that
     * refresh; "" when the entry or session is null.
     */
    public String getPlayURL(QCL_AudioEntry audioEntry) {
        // refresh the session in the background
        if ( mGetSessionThread == null || !mGetSessionThread.isAlive()) {
            // This refresh calls acquireSession directly, without updateSession's cancel check or
            // the CommonResource update.
            mGetSessionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);
                }
            });
            mGetSessionThread.start();
        }
        String url;
        String linkid = audioEntry != null ? audioEntry.getLinkID() : "";
        String extension = audioEntry != null ? audioEntry.getExtension() : "";
        // audioEntry is known non-null past this test, and its file type must not be null for the
        // radio check below.
        if ( audioEntry == null || mSession == null ) {
            return "";
        } else {
            // Radio entries are always requested as mp3, whatever extension they carry.
            if(audioEntry.getFileType().equals("radio")){
                extension = "mp3";
            }
            // The scheme follows the session's SSL prefix; host, port and sid are formatted with
            // Locale.US so the port never gets locale digits or grouping.
            if (mSession.getSSL().equals("https://")) {
                url = "https://%s:%d/musicstation/api/as_get_file_api.php?sid=%s&f=%s&ext=%s&from=gphone&addcounts=1";
            } else {
                url = "http://%s:%d/musicstation/api/as_get_file_api.php?sid=%s&f=%s&ext=%s&from=gphone&addcounts=1";
            }
            return String.format(Locale.US, url, mSession.getServerHost(), mSession.getPortInt(), mSession.getSid(), linkid, extension);
        }
    }

    /**
     * Same URL as getPlayURL but with no session refresh; returns "" when the entry or session is
     * null.
     */
    public String getStreamingURL(QCL_AudioEntry audioEntry) {
        String url = "";
        String linkid = audioEntry != null ? audioEntry.getLinkID() : "";
        String extension = audioEntry != null ? audioEntry.getExtension() : "";

        if ( audioEntry != null && mSession != null ) {
            if(audioEntry.getFileType().equals("radio")){
                extension = "mp3";
            }
            if( mSession.getSSL().equals("https://")) {
                url = "https://%s:%d/musicstation/api/as_get_file_api.php?sid=%s&f=%s&ext=%s&from=gphone&addcounts=1";
            } else {
                url = "http://%s:%d/musicstation/api/as_get_file_api.php?sid=%s&f=%s&ext=%s&from=gphone&addcounts=1";
            }
            return String.format(Locale.US, url, mSession.getServerHost(), mSession.getPortInt(), mSession.getSid(), linkid, extension);
        }
        return url;
    }

    /**
     * Returns true when the server needs no network check or the network is up. When offline it
     * returns false and, with showMessage, queues the no-network toast.
     */
    private boolean checkNetworkAvailable( boolean showMessage ){
        // Skips the check when QBW_NetworkUtil says this server doesn't need it, so requests go
        // ahead regardless.
        if ( !QBW_NetworkUtil.needCheckNetwork( mServer ) )
            return true;
        // Reads the static mContext; after reset() and before a new constructor, this check runs
        // with a null context.
        if ( !QBW_NetworkUtil.networkIsAvailable(mContext) ) {
            if (showMessage)
                mNetworkStatusListener.sendInformation(R.string.no_network, 1);
            return false;
        } else {
            // Network is back, so any toast still queued is removed.
            if ( mHandler != null && mUpdateNetworkResults!= null) {
                mHandler.removeCallbacks(mUpdateNetworkResults);
            }
        }
        return true;
    }

    /**
     * Tries each candidate address in turn until one yields a session or an error that ends the
     * login. It returns a new session that stays empty unless updateLoginSuccessInfo succeeds,
     * with the outcome in commandResult's error code.
     */
    @Override
    public QCL_Session login(QBW_AuthInfo authInfo, QBW_CommandResultController commandResult) {
        QCL_Session session = new QCL_Session();
        VlinkController1_1 vlinkController = authInfo.getVlinkController();
        QCL_Server currentServer = authInfo.getServer();
        QBW_LoginStatusListener loginStatusListener = authInfo.getLoginStatusListener();
        // Any exception escaping the loop, such as a non-numeric port, ends in the catch below
        // with error 2.
        try {
            int connectType;
            int vlinkConnectType;
            String port;
            int iWaitSeconds;
            DebugLog.log("QNAP----login() IPInfoList size:" + authInfo.getIPInfoList().size());
            // Order matters: addresses are tried as listed, and a cancel checked at several points
            // breaks out with the empty session.
            for(QCL_IPInfoItem ipInfoItem :authInfo.getIPInfoList()){
                if(isCommandResultCanceled(commandResult))
                    break;
                String connectAddr = ipInfoItem.getAddress().toLowerCase();
                if( TextUtils.isEmpty(connectAddr) )
                    continue;
                connectType = ipInfoItem.getConnectIPType();
                vlinkConnectType = ipInfoItem.getMyQNAPcloudLinkConnectType();

                DebugLog.log("QNAP----login() connectAddr:" + connectAddr);
                DebugLog.log("QNAP----login() connectType:" + connectType);
                port = ipInfoItem.getPort();
                // A port below 1 uses the server's saved port; a non-numeric port throws and ends
                // the login.
                if (Integer.valueOf(port) < 1) {
                    port = currentServer.getPort();
                }
                // connect type 5: myQNAPcloud URL
                if(!ipInfoItem.getOneTry()) {
                    // An address and port already tried are skipped unless the item is one-try or
                    // of connect type 5, and the controller is told to keep trying.
                    if (currentServer.isAlreadyTry(connectAddr, port) && (connectType != 5)) {
                        commandResult.setContinueLogin(true);
                        continue;
                    }
                }
                if (commandResult != null && commandResult.isCancelled()) {
                    break;
                }
                int inLocalIP = 0;
                // Cloud-link placeholders connect through loopback; inLocalIP records 6 for
                // connect type 5 and 5 otherwise, and becomes the session's login method.
                if (connectAddr.equals("my_qnap_cloud_link") || connectAddr.equals("my_qnap_cloud_link_retry")) {
                    connectAddr = "127.0.0.1";
                    if( connectType == 5 ){
                        inLocalIP = 6;
                    } else {
                        inLocalIP = 5;
                    }
                }
                // Shows the address being tried; for loopback the listener gets the cloud-link
                // display string instead of 127.0.0.1.
                updateLoginStatusToUI(loginStatusListener, connectAddr, port, ipInfoItem.getMyQNAPcloudLinkVersion(), vlinkConnectType);

                if(isCommandResultCanceled(commandResult))
                    break;
                String serverName = currentServer.getCuid();
                if(isCommandResultCanceled(commandResult))
                    break;
                // Cleared so that a failure in loginWithSystem is seen as null rather than reusing
                // the system from an earlier address.
                mHttpSystem = null;
                mHttpServer = null;
                // Loopback links get 120000 ms (2 minutes) for authentication, direct addresses
                // 30000 ms.
                if( connectAddr.equals("127.0.0.1") )
                    iWaitSeconds = 120000;
                else{
                    iWaitSeconds = 30000;
                }
                // A fresh server object per address; loginWithSystem, updateRelatedNasInfo and the
                // error handling below all use it.
                QtsHttpServerInfo serverInfo = CommonResource.generateQtsHttpServerInfo(connectAddr, currentServer.getName(), false, currentServer);
                mHttpServer = CommonResource.generateQtsHttpServer(mContext, serverInfo, currentServer ,connectAddr, port, vlinkController);

                String xForwardIP = CommonResource.getXForwardIp();
                if(isCommandResultCanceled(commandResult))
                    break;

                // The cloud-link version and type are recorded before the login so the controller
                // and session keep them even when it fails.
                commandResult.setLastMyQNAPcloudLinkVersion(ipInfoItem.getMyQNAPcloudLinkVersion());
                commandResult.setLastMyQNAPcloudLinkConnectType(ipInfoItem.getMyQNAPcloudLinkConnectType());
                session.setMyQNAPcloudLinkVersion(ipInfoItem.getMyQNAPcloudLinkVersion());
                session.setMyQNAPcloudLinkConnectType(ipInfoItem.getMyQNAPcloudLinkConnectType());

                DebugLog.log("==== setRequest start ==");
                // Opens the system session; on failure it sets the error code and leaves
                // mHttpSystem null.
                loginWithSystem(currentServer, connectAddr, connectType, false, mCancelController, commandResult);
                // The item's original address is marked as tried, not the loopback rewrite, so the
                // skip test above matches it next time.
                currentServer.addAlreadyTryAddress(ipInfoItem.getAddress(), port);
                commandResult.setLastConnectionIP(connectAddr);
                commandResult.setLastConnectionPort(port);
                // A failed system login ends the whole login here rather than moving to the next
                // address; the error code from loginWithSystem stays for the caller.
                if( mHttpSystem == null || isCommandResultCanceled(commandResult)) {
                    return session;
                }

                //getSystemInfo here
                String returnCUID = ipInfoItem.getCuid();
                // The NAS's own identifier replaces the one listed for the address when available,
                // and firmware/model names come from the same source.
                QCL_NASRelatedInfo nasRelatedInfo = updateRelatedNasInfo(mCancelController);
                if (!TextUtils.isEmpty(nasRelatedInfo.getCuid())) {
                    returnCUID = nasRelatedInfo.getCuid();
                }
                String nomalizeFwVerStr = "";
                if (!TextUtils.isEmpty(nasRelatedInfo.getFwVersion())) {
                    nomalizeFwVerStr = nasRelatedInfo.getFwVersion();
                }
                String nomalizeModelName = "";
                if (!TextUtils.isEmpty(nasRelatedInfo.getModelname())) {
                    nomalizeModelName = nasRelatedInfo.getModelname();
                }
                String nomalizeDisplayModelName = "";
                if (!TextUtils.isEmpty(nasRelatedInfo.getDisplayModelname())) {
                    nomalizeDisplayModelName = nasRelatedInfo.getDisplayModelname();
                }
                // The NAS counts as a different one only when both identifiers are non-empty and
                // differ, ignoring case; with either one empty, login goes on unconfirmed.
                boolean checkSameNAS = true;
                boolean sameNasConfirmed = false;
                if (!TextUtils.isEmpty(serverName) && !TextUtils.isEmpty(returnCUID)) {
                    if (serverName.equalsIgnoreCase(returnCUID)) {
                        currentServer.setSameNasConfirmSuccess(true);
                        sameNasConfirmed = true;
                    } else {
                        checkSameNAS = false;
                    }
                }
                // SameNasCheckOK
                if (checkSameNAS) {
                    // Treated as local when connected through loopback or when the identifier
                    // matched.
                    boolean inLocalFlag = connectAddr.equals("127.0.0.1") || sameNasConfirmed;
                    String currentVersion = nomalizeFwVerStr;
                    // An empty firmware version skips this check; a version that validNASFWversion
                    // rejects against "4.0.0" ends the login with error 11.
                    if (!currentVersion.isEmpty() && !QCL_FirmwareParserUtil.validNASFWversion("4.0.0", currentVersion)) {
                        if (commandResult != null) {
                            commandResult.setErrorCode(11);
                        }
                        DebugLog.log("====Login fail LOGIN_QMUSIC_FW_LIMIT===");
                        return session;
                    } else {
                        // remember user password or not
                        if (currentServer.getDoRememberPassword().equals("1")) {
                            if (!TextUtils.isEmpty(mHttpSystem.getQtoken()))
                                currentServer.setQtoken(mHttpSystem.getQtoken());
                        } else {
                            currentServer.setQtoken("");
                        }
                        // The system session is stored on the controller because
                        // getStationInstallStatus, installStation and enableStation read it back
                        // from there.
                        commandResult.setQdkSystem(mHttpSystem);
                        DebugLog.log("==== setRequest start ==");
                        String status = "-1";
                        DebugLog.log("Authentication connectAddr: " + connectAddr + " port: "+port);
                        QTSHttpMusicAPIResult apiResult = null;
                        if (!connectAddr.equals("")) {

                            // The forwarded-IP header and the system sid must be set on the shared
                            // controller before Authentication, which sends them.
                            mController.setXForwardIp(xForwardIP);
                            mController.setSystemSid(mHttpSystem.getSid());
                            // The host is resolved to an IP for this first request; the retry loop
                            // below passes connectAddr as it stands.
                            apiResult = mController.Authentication(QCL_BoxServerUtil.transferHostNameToIP(connectAddr), port, currentServer, iWaitSeconds, commandResult);
                            if (commandResult != null) {
                                DebugLog.log("Authentication ErrorCode: " + commandResult.getErrorCode());
                            }
                            // Mapped errors that end the login: 102 with SSL on becomes 41, 112
                            // becomes 129 (each recording the address), and 89 becomes 2.
                            if( commandResult.getErrorCode() == 102 &&  currentServer.getSSL().equals("1") ){
                                commandResult.setErrorCode(41);
                                commandResult.setLastConnectionIP(connectAddr);
                                return session;
                            } else if( commandResult.getErrorCode() == 112 ){
                                DebugLog.log("==== setRequest start to get QtsHttpForceSSLRedirectException");
                                commandResult.setErrorCode(129);
                                commandResult.setLastConnectionIP(connectAddr);
                                return session;
                            }else if( commandResult.getErrorCode() == 89 ){
                                commandResult.setErrorCode(2);
                                return session;
                            }
                            // For 103, the address is no longer marked as tried; a loopback
                            // address moves straight on to the next candidate.
                            if (commandResult.getErrorCode() == 103) {
                                currentServer.removeAlreadyTryAddress(ipInfoItem.getAddress());
                                if (connectAddr.equals("127.0.0.1"))
                                    continue;
                            }

                            // Becomes true only when the error-63 retry or the MMC check turns a
                            // failure into an accepted login.
                            boolean useNewAuth = false;
                            if (apiResult != null) {
                                // 81 is the code this login treats as success; the reply data is
                                // the login info, with its status string.
                                if (commandResult.getErrorCode() == 81) {
                                    mAuthLoginResultInfo = (AuthLoginResultInfo) apiResult.getResultData();
                                    status = mAuthLoginResultInfo.getStatus();
                                } else if (isLoginErrorCase(session, connectAddr, port, currentServer, apiResult, commandResult)) {
                                    // 63 retries authentication up to 45 times, 2000 ms apart, so
                                    // about 90 s of waiting; success is 81, otherwise the error
                                    // becomes 20.
                                    if (commandResult.getErrorCode() == 63) {
                                        // wait for the station to be enabled
                                        DebugLog.log("LOGIN_WAITING_STATION_ENABLE");
                                        boolean isLoginSuccess = false;
                                        int stationRescanCount = 0;
                                        int rescanWaitTime = 2000;
                                        // Cancel is checked before and after every attempt, so a
                                        // cancelled login stops within one request and one pause.
                                        while (stationRescanCount < 45) {
                                            if( isCommandResultCanceled(commandResult) ) {
                                                return session;
                                            }
                                            mController.setSystemSid(mHttpSystem.getSid());
                                            apiResult = mController.Authentication(connectAddr, port, currentServer, iWaitSeconds, commandResult);
                                            if (commandResult.getErrorCode() == 81) {
                                                isLoginSuccess = true;
                                                break;
                                            }
                                            if( isCommandResultCanceled(commandResult) ) {
                                                return session;
                                            }
                                            try {
                                                Thread.sleep(rescanWaitTime);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            stationRescanCount++;
                                        }
                                        if( !isLoginSuccess ){
                                            if( commandResult != null ) {
                                                commandResult.setErrorCode(20);
                                            }
                                        }
                                        // After the loop, apiResult holds the last attempt's
                                        // reply, which the 81 branch below reads.
                                        useNewAuth = isLoginSuccess;
                                    } else if( commandResult.getErrorCode() == 91 || commandResult.getErrorCode() == 97
                                            || ( currentServer.getSSL().equals("1") && commandResult.getErrorCode() == 88 ) ) {
                                        // Only an admin gets the package diagnosis; others get 21.
                                        // The query asks for QPKG type 2.
                                        String isAdmin = mHttpSystem.getIsAdmin();
                                        DebugLog.log("[QNAP]---====Login Failed isAdmin:"+isAdmin);
                                        if(isAdmin.equals("1")) {
                                            SYSAppCenterQPKGEntry QmusicQPKG;
                                            QmusicQPKG = getQpkgStatus(mCancelController, 2);
                                            if(QmusicQPKG != null) {
                                                // station status 2: install failed, 1: not enabled
                                                if(QmusicQPKG.isEnabled() == false && QmusicQPKG.isInstalled() == false){
                                                    // Station status 2 when neither installed nor
                                                    // enabled; 1 when installed but not enabled.
                                                    commandResult.setStationStatus(2);
                                                }
                                                else if( QmusicQPKG.isEnabled() == false){
                                                    commandResult.setStationStatus(1);
                                                }
                                                // Package states 1, 2 and 3 set 98 first. Then, for
                                                // states other than 1 and 3, a station status of 1
                                                // or 2 overrides it with 20 or 37. Example: state 2
                                                // with station status 1 ends at 20.
                                                if(QmusicQPKG.getQpkgStatus()==1
                                                    || QmusicQPKG.getQpkgStatus()==3
                                                    || QmusicQPKG.getQpkgStatus()==2
                                                ){
                                                    commandResult.setErrorCode(98);
                                                }
                                                if(QmusicQPKG.getQpkgStatus()!=1 && QmusicQPKG.getQpkgStatus()!=3){
                                                    if(commandResult.getStationStatus() == 1){
                                                        commandResult.setErrorCode(20);
                                                    }else if(commandResult.getStationStatus() == 2){
                                                        commandResult.setErrorCode(37);
                                                    }
                                                }

                                                // Installed, enabled and in state 5 yet still
                                                // refused ends as 2.
                                                if( QmusicQPKG.isEnabled() == true && QmusicQPKG.isInstalled() == true && QmusicQPKG.getQpkgStatus() == 5 ){
                                                    commandResult.setErrorCode(2);
                                                }
                                            }
                                        } else{
                                            commandResult.setErrorCode(21);
                                        }
                                    } else if( commandResult.getErrorCode() == 113 ) {
                                        // Accepted only when checkSupportMMC finds a firmware,
                                        // admin rights and a share count that allow it; that check
                                        // also sets 81 or 120.
                                        useNewAuth = checkSupportMMC(apiResult, currentServer, currentVersion, commandResult);
                                    }
                                    // Any error case that was not rescued by a retry or the MMC
                                    // check ends the login here with its error code.
                                    if(!useNewAuth)
                                        return session;
                                }
                                // A still-failing login that has been cancelled breaks out;
                                // otherwise control reaches updateLoginSuccessInfo, which builds a
                                // session only for status 1.
                                if( commandResult.getErrorCode() != 81 ) {
                                    if (isCommandResultCanceled(commandResult)) {
                                        break;
                                    }
                                }else if( useNewAuth ){
                                    // Rescued logins take their login info from the latest reply,
                                    // not from the first one.
                                    mAuthLoginResultInfo = (AuthLoginResultInfo) apiResult.getResultData();
                                    status = mAuthLoginResultInfo.getStatus();
                                }
                            }
                        }
                        DebugLog.log("==== setRequest end ==");
                        // Returns from the first address that gets this far, whether or not the
                        // status makes the session usable.
                        return updateLoginSuccessInfo(apiResult, status, nomalizeFwVerStr, nomalizeModelName, nomalizeDisplayModelName, returnCUID, currentServer, session,
                                connectAddr, port, inLocalIP, vlinkController, inLocalFlag, ipInfoItem, commandResult);

                    }
                } else {
                    // Identifier mismatch: the system session is closed, both sids are cleared and
                    // error 12 is set.
                    mHttpSystem.logout();
                    session.setSystemSid("");
                    session.setSid("");
                    commandResult.setErrorCode(12);
                    DebugLog.log("====Login fail:MAC0 error===");
                    // With auto-try on and no new IP from the controller, the next address is
                    // tried; otherwise the mismatch ends the login.
                    if (authInfo.isAutoTryNextMethod() && commandResult.getNewIP().equals("")) {
                        continue;
                    } else {
                        return session;
                    }
                }
            }
        }catch (Exception e) {
            // Unexpected failures become error 2 and stop further attempts, unless the login was
            // already cancelled, which keeps its own code.
            DebugLog.logE(e.toString());
            if (commandResult != null && !commandResult.isCancelled()) {
                commandResult.setErrorCode(2);
                commandResult.setContinueLogin(false);
            }
            if (loginStatusListener != null) {
                loginStatusListener.sendInformation("Login progress encounter unknow exception");
            }
        }
        return session;
    }


    /**
     * Removes every session the session manager holds for the current session's server, locking on
     * mSession. The session argument goes unread. With no controller or session it sets error 82
     * and returns false.
     */
    @Override
    public boolean logout(QCL_Session session, QBW_CommandResultController result) {
        long start = System.currentTimeMillis();
        boolean bDone = false;
        if (mController != null && mSession != null) {
            // Locks on the session object itself, so two logouts of the same session do not
            // overlap.
            synchronized (mSession) {
                QBW_SessionManager.getSingletonObject().removeAllSession(mSession.getServer());
                bDone = true;
            }
        } else {
            if (result != null)
                result.setErrorCode(82);
        }
        DebugLog.log("logout() time: " + (System.currentTimeMillis() - start) + "ms ,result: " + bDone);
        return bDone;
    }


    /**
     * Completes a login that needed a second step, on the address and port saved in the controller
     * by the first attempt. The checks and error mapping mirror login, and it returns an empty
     * session on any failure.
     */
    @Override
    public QCL_Session loginTwoStepVerification(QBW_AuthInfo authInfo, QBW_CommandResultController result, int option) {
        QCL_Session session = new QCL_Session();
        QCL_Server server = authInfo.getServer();
        VlinkController1_1 remoteController = authInfo.getVlinkController();

        // Both values come from the earlier login's controller, so this must follow a login that
        // recorded them.
        String domain = result.getLastConnectionIP();
        String port = result.getLastConnectionPort();
        boolean isSameNasConfirmSuccess = false;

        try {
            // Cloud-link placeholders are rewritten to loopback here too, since the saved address
            // can be the placeholder.
            if (domain.equalsIgnoreCase("my_qnap_cloud_link") || domain.equalsIgnoreCase("my_qnap_cloud_link_retry")) {
                domain = "127.0.0.1";
            }

            if (!domain.equals("")) {
                QtsHttpServerInfo serverInfo = CommonResource.generateQtsHttpServerInfo(domain, server);
                mHttpServer = CommonResource.generateQtsHttpServer(mContext, serverInfo, server, domain, port, remoteController);
                String xForwardIp = CommonResource.getXForwardIp();

                // Option 0 sends the security answer and 1 the code; any other option sends
                // nothing extra.
                if (option == 0) {
                    mHttpServer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_ANSWER, result.getSecurityAnswer());
                } else if (option == 1) {
                    mHttpServer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_CODE, result.getSecurityCode());
                }

                try {
                    // Throws QtsHttpNeedTwoStepException when the step is still required; the
                    // catch below maps it to 49 with the lost-phone and try-count data.
                    mHttpServer.loginBy2Step(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
                    mHttpSystem = (QtsHttpSystem) mHttpServer.openSystem();
                    if (!isCommandResultCanceled(result)) {
                        String strCUID = server.getCuid();
                        String strNasCuid = "";
                        String fwVersion = "";
                        String modelName = "";
                        String displayModelName = "";
                        QCL_NASRelatedInfo nasRelatedInfo = updateRelatedNasInfo(mCancelController);

                        if (!TextUtils.isEmpty(nasRelatedInfo.getCuid())) {
                            strNasCuid = nasRelatedInfo.getCuid();
                        }
                        if (!TextUtils.isEmpty(nasRelatedInfo.getFwVersion())) {
                            fwVersion = nasRelatedInfo.getFwVersion();
                        }
                        if (!TextUtils.isEmpty(nasRelatedInfo.getModelname())) {
                            modelName = nasRelatedInfo.getModelname();
                        }
                        if (!TextUtils.isEmpty(nasRelatedInfo.getDisplayModelname())) {
                            displayModelName = nasRelatedInfo.getDisplayModelname();
                        }
                        DebugLog.log("login strNasCuid:" + strNasCuid);
                        DebugLog.log("login firmwareVersion:" + fwVersion);
                        DebugLog.log("login modelName:" + modelName);
                        DebugLog.log("login displayModelName:" + displayModelName);

                        boolean isCuidMismatch = false;
                        // With either identifier empty, there is nothing to compare and the login
                        // continues unconfirmed.
                        if (TextUtils.isEmpty(strCUID) || TextUtils.isEmpty(strNasCuid)) {
                            // Nothing to compare, so the login goes on without confirming the NAS
                            isSameNasConfirmSuccess = false;
                        } else {
                            if (strCUID.equalsIgnoreCase(strNasCuid)) {
                                server.setSameNasConfirmSuccess(true);
                                isSameNasConfirmSuccess = true;
                            } else {
                                isSameNasConfirmSuccess = false;
                                isCuidMismatch = true;
                            }
                        }

                        // Local by identifier match here; loopback also counts, as set just below.
                        boolean isLocalLogin = isSameNasConfirmSuccess;

                        // Mismatch closes the system session, clears the sids and ends with 12, as
                        // in login.
                        if (isCuidMismatch) {
                            if (mHttpSystem != null) {
                                mHttpSystem.logout();
                            }
                            session.setSystemSid("");
                            session.setSid("");
                            result.setErrorCode(12);//MAC0 error
                            DebugLog.log("====Login fail:MAC0 error===");
                            return session;
                        }

                        if (domain.equals("127.0.0.1")) {
                            isLocalLogin = true;
                        }

                        // Unlike login, there is no bypass for an empty firmware string; failure
                        // logs out the server's sessions and sets 11.
                        if (!QCL_FirmwareParserUtil.validNASFWversion("4.0.0", fwVersion)) {
                            logout(session, result);
                            if (result != null) {
                                result.setErrorCode(11);
                            }
                            DebugLog.log("====Login fail LOGIN_Qphoto FW_LIMIT===");
                            return session;
                        }
                        // The controller is dereferenced below without a null check, so it must be
                        // non-null from here.
                        if (result == null || !result.isCancelled()) {

                            // The token is kept only when the user chose to remember the password;
                            // otherwise the stored token is cleared.
                            String strSid = mHttpSystem.getQtoken();

                            result.setQdkSystem(mHttpSystem);

                            if (server.getDoRememberPassword().equals("1")) {
                                if (!TextUtils.isEmpty(strSid)) {
                                    server.setQtoken(strSid);
                                }
                            } else {
                                server.setQtoken("");
                            }

                            boolean isAuthPassed = false;
                            DebugLog.log("==== setRequest start ==");

                            // 30000 ms for direct addresses, 120000 ms through loopback, as in
                            // login.
                            int nTimeOut = 30000;//timeout for login sid ,30s
                            String strStatus = "-1";

                            if (domain.equals("127.0.0.1")) {
                                nTimeOut = 120000;
                            } else {
                                nTimeOut = 30000;
                            }
                            mController.setXForwardIp(xForwardIp);
                            mController.setSystemSid(mHttpSystem.getSid());
                            QTSHttpMusicAPIResult data = mController.Authentication(QCL_BoxServerUtil.transferHostNameToIP(domain), port, server, nTimeOut, result);

                            if (result != null) {
                                DebugLog.log("Authentication ErrorCode: " + result.getErrorCode());
                            }

                            // 102 with SSL becomes 41 and 112 becomes 129, both ending the login.
                            // 103 is left as is, and 89 has no mapping here.
                            if (result.getErrorCode() == 102) {
                                if (server.getSSL().equals("1")) {
                                    result.setErrorCode(41);
                                    result.setLastConnectionIP(domain);
                                    return session;
                                }
                            } else if (result.getErrorCode() == 103) {
                            } else if (result.getErrorCode() == 112) {
                                DebugLog.log("==== setRequest start to get QtsHttpForceSSLRedirectException");
                                result.setErrorCode(129);
                                result.setLastConnectionIP(domain);
                                return session;
                            }

                            // A null reply skips every check and goes to updateLoginSuccessInfo,
                            // which then returns the empty session unchanged.
                            if (data != null) {
                                if (result.getErrorCode() == 81) {
                                    mAuthLoginResultInfo = (AuthLoginResultInfo) data.getResultData();
                                    strStatus = mAuthLoginResultInfo.getStatus();
                                } else {
                                    boolean flag = isLoginErrorCase(session, domain, port, server, data, result);
                                    if (flag) {
                                        if (result.getErrorCode() == 63) {
                                            // Up to 45 attempts 2000 ms apart for error 63; 81
                                            // passes, and running out sets 20.
                                            for (int i = 0; i < 45; i++) {
                                                if (isCommandResultCanceled(result))
                                                    return session;

                                                // Retries use the unresolved domain, unlike the
                                                // first request, which resolves the host to an IP.
                                                data = mController.Authentication(domain, port, server, nTimeOut, result);

                                                if (result.getErrorCode() == 81) {
                                                    isAuthPassed = true;
                                                    break;
                                                }

                                                if (isCommandResultCanceled(result))
                                                    return session;

                                                try {
                                                    Thread.sleep(2000);
                                                } catch (InterruptedException e1) {
                                                    e1.printStackTrace();
                                                }
                                            }

                                            if (!isAuthPassed) {
                                                if (result != null)
                                                    result.setErrorCode(20);
                                            }

                                        } else if (result.getErrorCode() == 91 || result.getErrorCode() == 97 || (server.getSSL().equals("1") && result.getErrorCode() == 88)) {
                                            // Same package diagnosis as login, but skipped
                                            // entirely when no system session is held.
                                            if (mHttpSystem != null) {
                                                String strIsAdmin = mHttpSystem.getIsAdmin();
                                                DebugLog.log("[QNAP]---====Login Failed isAdmin:" + strIsAdmin);
                                                if (strIsAdmin.equals("1")) {
                                                    SYSAppCenterQPKGEntry qpkgStatus = getQpkgStatus(mCancelController, 2);
                                                    if (qpkgStatus != null) {
                                                        if (!qpkgStatus.isEnabled() && !qpkgStatus.isInstalled()) {
                                                            result.setStationStatus(2);
                                                        } else if (!qpkgStatus.isEnabled()) {
                                                            result.setStationStatus(1);
                                                        }

                                                        int statusQpkg = qpkgStatus.getQpkgStatus();
                                                        if (statusQpkg == 1 || statusQpkg == 3 || statusQpkg == 2) {
                                                            result.setErrorCode(98);//update
                                                        }

                                                        if (statusQpkg != 1 && statusQpkg != 3) {
                                                            if (result.getStationStatus() == 1) {
                                                                result.setErrorCode(20);//ERROR_STATION_NOT_ENABLE
                                                            } else if (result.getStationStatus() == 2) {
                                                                result.setErrorCode(37);//ERROR_STATION_NOT_INSTALL
                                                            }
                                                        }

                                                        if (qpkgStatus.isEnabled() && qpkgStatus.isInstalled() && statusQpkg == 5) {
                                                            result.setErrorCode(2);//ERROR
                                                        }
                                                    }
                                                } else {
                                                    result.setErrorCode(21);//admin authority
                                                }
                                            }
                                        } else if ((result.getErrorCode() == 113)) {
                                            // Only an MMC-capable admin login passes;
                                            // checkSupportMMC also sets the error code to 81 or
                                            // 120.
                                            isAuthPassed = checkSupportMMC(data, server, fwVersion, result);
                                        }

                                        // Every error case except a rescued one returns here with
                                        // the empty session.
                                        if (!isAuthPassed) {
                                            return session;
                                        }
                                    }
                                }

                                if (result.getErrorCode() != 81) {
                                    if (isCommandResultCanceled(result))
                                        return session;
                                } else {
                                    if (isAuthPassed) {
                                        mAuthLoginResultInfo = (AuthLoginResultInfo) data.getResultData();
                                        strStatus = mAuthLoginResultInfo.getStatus();
                                    }
                                }
                            }


                            // Passes login method 0 and no IP item, so updateLoginSuccessInfo
                            // takes the connect type from the controller's last connect IP type.
                            return updateLoginSuccessInfo(data, strStatus, fwVersion, modelName, displayModelName, strNasCuid, server, session, domain, port, 0, remoteController, isLocalLogin, null, result);
                        }
                    }
                } catch (QtsHttpNeedTwoStepException e) {
                    // The second step is still needed (for example a wrong code): 49 with the
                    // lost-phone flag and the emergency try count and limit as strings.
                    result.setErrorCode(49);
                    result.setLostPhone(e.getLostPhone());
                    result.setEmergencyTryCount(Integer.toString(e.getEmergencyTryCount()));
                    result.setEmergencyTryLimit(Integer.toString(e.getEmergencyTryLimit()));
                    return session;
                }
            }
        } catch (Exception e1) {
            // Other failures are only printed; the caller gets the empty session with whatever
            // error code was set before.
            e1.printStackTrace();
        }

        return session;
    }

    /**
     * Checks that the session is still valid. It first sends authLogin.cgi with the system sid,
     * ignoring any failure, then asks the controller to verify the sid, retrying once after 1000
     * ms when the error is 103. With no controller it returns false and sets 82.
     */
    @Override
    public boolean verify(QCL_Session session, QBW_CommandResultController result) {
        long start = System.currentTimeMillis();
        boolean bResult;

        try {
            String tempurl;
            if (session.getSSL().equals("https://")) {
                tempurl = "https";
            } else {
                tempurl = "http";
            }

            // The sid travels in the query; the logged copy below masks it.
            String destUrl = String.format(tempurl + "://%s:%s/cgi-bin/authLogin.cgi?sid=%s", session.getServerHost(), session.getPortInt(), session.getSystemSid());

            // The session id is masked in the log
            DebugLog.log("[QNAP]---  destUrl: " + String.format(tempurl + "://%s:%s/cgi-bin/authLogin.cgi?sid=%s", session.getServerHost(), session.getPortInt(), "***"));
            // The outcome of this request is not read; only verifySIDValid decides the result.
            CommonResource.getRequest(destUrl, session, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mController != null) {
            bResult = mController.verifySIDValid(session, result);
            // Retry once after a short wait
            if (result.getErrorCode() == 103)
            {
                // One retry only; an interrupted sleep keeps the first result.
                try {
                    Thread.sleep(1000);
                    bResult = mController.verifySIDValid(session, result);
                } catch (InterruptedException e) {
                }
            }
        } else {
            bResult = false;
            if (result != null)
                result.setErrorCode(82);
        }
        start = System.currentTimeMillis();
        return bResult;
    }

    /**
     * Reports install progress of the station package through the controller. Queue, download,
     * download complete and install map to 2, 3, 4 and 5, anything else to 0. It returns the raw
     * package state, or -1 when unknown.
     */
    @Override
    public int getStationInstallStatus(QBW_CommandResultController result) {
        int ret_status = -1;
        DebugLog.log("[QNAP]---music station getStationInstallStatus()");
        // Reads the system stored by login; without one the call sets 146 and returns -1.
        mHttpSystem = (QtsHttpSystem) result.getQdkSystem();

        if (mHttpSystem != null) {
            SYSAppCenterQPKGEntry entry = null;
            try {
                entry = new SYSAppCenterQPKGEntry();
                entry.setQpkgType(2);
                // The status is queried twice, once here and again under the network check; the
                // second reply is the one reported.
                entry = mHttpSystem.getQPKGStatus(entry, mCancelController);
                if (entry != null) {
                    try {
                        // Offline sets 145 and returns -1 without touching the install status.
                        if (QCL_NetworkCheck.isNetworkAvailable(mContext)) {
                            entry = mHttpSystem.getQPKGStatus(entry, mCancelController);
                            int status = entry.getQpkgStatus();
                            // Progress percentages are reported only when not -1, so a missing
                            // percentage keeps the previous value.
                            switch (status) {
                                case 0:
                                    DebugLog.log("getStationInstallStatus: queue");
                                    result.setStationInstallStatus(2);
                                    break;
                                case 1:
                                    DebugLog.log("getStationInstallStatus: download: " + entry.getQpkgDownloadPercent() + "%");
                                    result.setStationInstallStatus(3);
                                    if (entry.getQpkgDownloadPercent() != -1) {
                                        result.setStationDownloadingProgress(entry.getQpkgDownloadPercent());
                                    }
                                    break;
                                case 2://download complete
                                    DebugLog.log("getStationInstallStatus: download complete");
                                    result.setStationInstallStatus(4);
                                    break;
                                case 3://install progress.
                                    DebugLog.log("getStationInstallStatus: install: " + entry.getQpkgInstallPercent() + "%");
                                    result.setStationInstallStatus(5);
                                    if (entry.getQpkgInstallPercent() != -1) {
                                        result.setStationInstallingProgress(entry.getQpkgInstallPercent());
                                    }
                                    break;
                                default:
                                    DebugLog.log("getStationInstallStatus: unknown");
                                    result.setStationInstallStatus(0);
                                    break;
                            }
                            DebugLog.log("[QNAP]---music station getStationInstallStatus() status: " + entry.getQpkgStatus());
                            ret_status = entry.getQpkgStatus();
                        } else {
                            // Uses mContext; the 145 code here means the network check failed, not
                            // the package query.
                            result.setErrorCode(145);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // A failing status request sets 146; failures in the inner block are only printed.
                e.printStackTrace();
                if (result != null)
                    result.setErrorCode(146);
            }
        } else {
            if (result != null)
                result.setErrorCode(146);
        }
        return ret_status;
    }

    /**
     * Adds the install targets to the controller's volume list and returns true when there is a
     * choice. It applies only to HAL systems: storage pools on ZFS, otherwise volumes.
     */
    @Override
    public boolean isInstallStationVolumeSelectable(QBW_CommandResultController result) {
        DebugLog.log("[QNAP]---music station getVolumeForInstallStation()");
        int count = 0;

        // Non-HAL systems or no system session: no choice, returns false at once.
        if (mHttpSystem != null && mHttpSystem.getSystemInfo().isHAL()) {
            try {
                ArrayList<SYSAvailableAppEntry> available_app_list = mHttpSystem.getAvailableAppsList(mCancelController);

                // The package entry's flag must be 1 or 3 to continue; any other value returns
                // false. If the package is missing from the list, the check passes.
                for (int i = 0; i < available_app_list.size(); i++) {
                    if (available_app_list.get(i).getQpkgName().equalsIgnoreCase("MusicStation")) {
                        if (available_app_list.get(i).getInstallToVolumeSelectable() == 1 || available_app_list.get(i).getInstallToVolumeSelectable() == 3) {
                            break;
                        } else {
                            return false;
                        }
                    }
                }

                // On ZFS every pool is added with a "storage pool :<id>" label from resources; a
                // missing resource leaves the label empty.
                if (mHttpSystem.isZfsSupport()) {
                    ArrayList<StorageSnapshotsPoolInfo> poolInfoList = mHttpSystem.getStorageSnapshotsPoolInfoList(mCancelController);
                    if (poolInfoList != null) {
                        for (StorageSnapshotsPoolInfo poolInfo : poolInfoList) {
                            QCL_VolumeInfo volumeInfo = new QCL_VolumeInfo(true);
                            String string = "";
                            try {
                                string = mContext.getString(R.string.storage_pool) + " :" + poolInfo.getPoolID();
                            } catch (Exception e) {
                            }
                            volumeInfo.setVolumeLabel(string);
                            volumeInfo.setVolumeNumber(poolInfo.getPoolID());
                            result.setVolumeInfoArrayList(volumeInfo);
                            count++;
                        }
                    }
                } else {
                    ArrayList<SYSVolumeInfo> volumeInfoList = mHttpSystem.getVolumeInfo(mCancelController);
                    // Volumes are considered only when there are at least two, and only those with
                    // status 0 or above are added.
                    if (volumeInfoList != null && volumeInfoList.size() > 1) {
                        for (int i = 0; i < volumeInfoList.size(); i++) {
                            if (volumeInfoList.get(i).getVolumeStatus() >= 0) {
                                QCL_VolumeInfo volumeInfo = new QCL_VolumeInfo();
                                volumeInfo.setVolumeLabel(volumeInfoList.get(i).getVolumeLabel());
                                volumeInfo.setVolumeNumber(volumeInfoList.get(i).getVolumeNumber());

                                result.setVolumeInfoArrayList(volumeInfo);
                                count++;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
        // Needs at least two targets: 3 volumes with one at status -1 give 2, so true; a single
        // pool gives 1, so false.
        return (count > 1);
    }

    /**
     * Installs the MMC package (QPKG type 10) with no package path, sending message 11 on each
     * poll; the other arguments go unread.
     */
    private boolean installMMC(Object serverObj, String fwFullVersion, QBW_CommandResultController result, Handler installHandler) {
        return installQPKG(result, installHandler, 10, "", 11);
    }


    /**
     * Installs the station package. On firmware that validNASFWversion accepts against "4.4.1", it
     * first makes sure MMC is installed and enabled, returning false if either step fails.
     */
    @Override
    public boolean installStation(Object object, String nasPackage, QBW_CommandResultController resultController, Handler handler){
        mHttpSystem = (QtsHttpSystem)resultController.getQdkSystem();
        boolean result = false;
        boolean isMMCStatusChange = false;
        // The system must be stored on the controller by login; otherwise the MMC steps are
        // skipped and installQPKG reports 146.
        if (mHttpSystem != null && QCL_FirmwareParserUtil.validNASFWversion("4.4.1", mHttpSystem.getFWversion())) {
            SYSAppCenterQPKGEntry qpkgEntry = getQpkgStatus(mCancelController, 10);
            if (qpkgEntry != null) {
                DebugLog.log("[QNAP]--- installStation MMC install status> " + qpkgEntry.isInstalled());
                if (!qpkgEntry.isInstalled()) {
                    if (!installMMC(object, nasPackage, resultController, handler)) {
                        return false;
                    }
                    isMMCStatusChange = true;
                }
                // 6 is what getMMCEnableStatus returns for an enabled MMC; anything else triggers
                // enableMMC.
                int MMCStatus = getMMCEnableStatus(resultController);
                if (6 != MMCStatus) {
                    isMMCStatusChange = true;
                    if (!enableMMC(object, resultController, handler)) {
                        return false;
                    }
                }
            }
        }

        try {
            // Installs QPKG type 2 with the given package, sending message 10 on each poll.
            result = installQPKG(resultController, handler, 2, nasPackage, 10);
            // After an MMC change, the call waits 10000 ms before returning; an interrupt ends the
            // wait early without changing the result.
            if (isMMCStatusChange) {
                Thread.sleep(10000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends handler message 12, then asks the system to enable MMC; true only when the reply's
     * global info has hf_enable 1. handler must be non-null.
     */
    public boolean enableMMC(Object object, QBW_CommandResultController resultController, Handler handler) {
        mHttpSystem = (QtsHttpSystem)resultController.getQdkSystem();
        boolean getResult = false;
        DebugLog.log("[QNAP]--- enableMMC()");

        try {
            if (mHttpSystem != null) {
                handler.sendEmptyMessage(12);
                MCStatusResult mcStatusResult = mHttpSystem.enableOrDisableMultimediaConsole(true, mCancelController);
                if (mcStatusResult != null && mcStatusResult.getGlobalInfo() != null
                        && mcStatusResult.getGlobalInfo().getHf_enable() == 1) {
                    getResult = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DebugLog.log("[QNAP]--- enableMMC() result: " + getResult);
        return getResult;
    }

    /**
     * Installs a package of qpkgType and polls its state every 3000 ms until it reaches 5 or
     * leaves the in-progress states. On every poll it sends installStatus to handler and updates
     * the controller's progress fields.
     */
    private boolean installQPKG(QBW_CommandResultController resultController, Handler handler, int qpkgType, String nasPackage, int installStatus){
        DebugLog.log("[QNAP]--- QPKG installStation() qpkgType: " + qpkgType);
        long beginTime = System.currentTimeMillis();
        boolean result = false;
        SYSAppCenterQPKGEntry qpkgEntry = null;
        mHttpSystem = (QtsHttpSystem)resultController.getQdkSystem();
        if(mHttpSystem != null) {
            try {
                // Status 1 marks the preparing phase before the first query.
                resultController.setStationInstallStatus(1);
                DebugLog.log("installQPKG: preparing");
                qpkgEntry = new SYSAppCenterQPKGEntry();
                qpkgEntry.setQpkgType(qpkgType);
                qpkgEntry = mHttpSystem.getQPKGStatus(qpkgEntry, mCancelController);
                // The entry from the status query identifies the package for the install and for
                // every later poll.
                result = mHttpSystem.installQPKG(qpkgEntry, nasPackage, mCancelController);
            } catch (Exception e) {
                e.printStackTrace();
                if (resultController != null)
                    resultController.setErrorCode(146);
            }
            // Reset to false so that only reaching state 5 makes the install a success.
            if(result){
                result = false;
                try {
                    // Loop exits: state 5 (success), a state outside 0–3, no network (145), or any
                    // exception (false, no code set).
                    while(true){
                        if(QCL_NetworkCheck.isNetworkAvailable(mContext)){
                            SYSAppCenterQPKGEntry currentEntry = mHttpSystem.getQPKGStatus(qpkgEntry, mCancelController);
                            int pkgStatus = currentEntry.getQpkgStatus();
                            DebugLog.log("[QNAP]---installQPKG() status: " + pkgStatus);
                            // For the station package (type 2), the home page is requested once
                            // after install; a failure there is logged and does not affect
                            // success.
                            if(pkgStatus == 5){
                                if(qpkgEntry.getQpkgType()==2) {
                                    try {
                                        String touchResult = mHttpSystem.touchStationHomePage(qpkgEntry, mCancelController);
                                        DebugLog.log("[QNAP]---installQPKG() touchResult() - " + touchResult);
                                    } catch (Exception e) {
                                        DebugLog.log("[QNAP]---installQPKG() touchStationHomePage() - " + e);
                                    }
                                }
                                result = true;
                                break;
                            }else{
                                switch (pkgStatus) {
                                    case 0:
                                        DebugLog.log("installQPKG: queue");
                                        resultController.setStationInstallStatus(2);
                                        break;

                                    case 1:
                                        DebugLog.log("installQPKG: download: " + currentEntry.getQpkgDownloadPercent() + "%");
                                        resultController.setStationInstallStatus(3);
                                        if (currentEntry.getQpkgDownloadPercent() != -1)
                                            resultController.setStationDownloadingProgress(currentEntry.getQpkgDownloadPercent());
                                        break;

                                    case 2:
                                        DebugLog.log("installQPKG: download complete");
                                        resultController.setStationInstallStatus(4);
                                        break;

                                    case 3:
                                        DebugLog.log("installQPKG: install: " + currentEntry.getQpkgInstallPercent() + "%");
                                        resultController.setStationInstallStatus(5);
                                        if (currentEntry.getQpkgInstallPercent() != -1)
                                            resultController.setStationInstallingProgress(currentEntry.getQpkgInstallPercent());
                                        break;

                                    default:
                                        DebugLog.log("installQPKG: unknown");
                                        resultController.setStationInstallStatus(0);
                                        // State 4 with a known percentage is reported as
                                        // installing and rewritten to 3, which keeps the loop
                                        // polling. State 4 with -1 ends the loop with false.
                                        if (pkgStatus == 4) {
                                            if (currentEntry.getQpkgInstallPercent() != -1) {
                                                currentEntry.setQpkgStatus(3);
                                                resultController.setStationInstallStatus(5);
                                                resultController.setStationInstallingProgress(currentEntry.getQpkgInstallPercent());
                                            }
                                        }
                                        break;
                                }
                            }

                            // One message per poll, sent before the 3000 ms pause, so the UI sees
                            // the state just stored.
                            handler.sendEmptyMessage(installStatus);
                            Thread.sleep(3 * 1000);
                            DebugLog.log("installQPKG qpkg status:" + currentEntry.getQpkgStatus());
                            // Keeps polling only while the state is 0, 1, 2 or 3. Example: 1 → 3 →
                            // 5 succeeds; 1 → 6 stops with false.
                            if(currentEntry==null||(currentEntry.getQpkgStatus()!=1 && currentEntry.getQpkgStatus()!=3 && currentEntry.getQpkgStatus()!=0 && currentEntry.getQpkgStatus()!=2)){
                               break;
                            }
                        }else{
                            // The network drop is reported as 145 and the install counts as
                            // failed.
                            resultController.setErrorCode(145);
                            break;
                        }
                    }
                } catch (Exception e) {
                    // a failure while polling ends the install check without setting an error code
                }
            }
        }else {
            if (resultController!=null)
                resultController.setErrorCode(146);
        }
        DebugLog.log("[QNAP]---installQPKG() time: "
                + (System.currentTimeMillis() - beginTime) + "ms ,result: "
                + result);
        return result;
    }

    /**
     * Enables the station package. On firmware validNASFWversion accepts against "4.4.1", it first
     * makes sure MMC is installed and enabled and sends message 13, then enables the package and
     * touches its home page.
     */
    @Override
    public boolean enableStation(Object object, QBW_CommandResultController resultController, Handler handler){
        boolean result = false;
        mHttpSystem = (QtsHttpSystem)resultController.getQdkSystem();
        SYSAppCenterQPKGEntry qpkgEntry = null;
        boolean needCheckMMC = false;
        // The MMC preparation mirrors installStation, with an empty package path for the MMC
        // install.
        if (mHttpSystem != null && QCL_FirmwareParserUtil.validNASFWversion("4.4.1", mHttpSystem.getFWversion())) {
            qpkgEntry = getQpkgStatus(mCancelController, 10);
            if (qpkgEntry != null) {
                DebugLog.log("[QNAP]--- enableStation MMC install status> " + qpkgEntry.isInstalled());
                if (!qpkgEntry.isInstalled()) {
                    if (!installMMC(object, "", resultController, handler)) {
                        return false;
                    }
                    needCheckMMC = true;
                }
                int MMCStatus = getMMCEnableStatus(resultController);
                if (6 != MMCStatus) {
                    needCheckMMC = true;
                    if (!enableMMC(object, resultController, handler)) {
                        return false;
                    }
                }
                // Sent once the MMC steps have finished, before the station is enabled.
                handler.sendEmptyMessage(13);
            }
        }


        DebugLog.log("[QNAP]---music station enableStation()");
        long beginTime = System.currentTimeMillis();

        // Read again from the controller, since installMMC and enableMMC also write the shared
        // mHttpSystem.
        mHttpSystem = (QtsHttpSystem)resultController.getQdkSystem();
        if(mHttpSystem != null) {
            try {
                qpkgEntry = new SYSAppCenterQPKGEntry();
                qpkgEntry.setQpkgType(2);
                // Enabling QPKG type 2; a true reply leads to the home-page request and, later,
                // the login retries.
                result = mHttpSystem.enableQPKG(qpkgEntry, mCancelController);
                if(result){
                    try {
                        String touchResult = mHttpSystem.touchStationHomePage(qpkgEntry, mCancelController);
                        DebugLog.log("[QNAP]---MusicStationEnable touchResult: "+touchResult);
                    } catch (Exception e) {
                        DebugLog.log("[QNAP]---MusicStationEnable touchStationHomePage() - " + e);
                    }
                }

                // A 10000 ms pause after an MMC change, as in installStation.
                if (needCheckMMC) {
                    Thread.sleep(10000);
                }
            } catch (Exception e) {
                DebugLog.log("[QNAP]---Fail when enableStation() - " + e);
                e.printStackTrace();
                if (resultController != null)
                    resultController.setErrorCode(146);
            }
        }else {
            if (resultController!=null)
                resultController.setErrorCode(146);
        }
        // Only when the caller passes QCL_NASControlInfo is the login retried until it stops
        // failing.
        if(result && object instanceof  QCL_NASControlInfo){
            // Up to 12 attempts, 5 s apart. Failing all of them sets 146, but the call still
            // returns true because the enable itself succeeded.
            if(!quickLoginUntilSuccess((QCL_NASControlInfo)object, 12, 5)){
                if (resultController!=null)
                    resultController.setErrorCode(146);
            }
        }
        DebugLog.log("[QNAP]---MusicStationEnable() time: "
                + (System.currentTimeMillis() - beginTime) + "ms ,result: "
                + result);
        return result;
    }

    /**
     * Decides whether a login refused with 113 may go on: it needs a firmware validNASFWversion
     * accepts against "4.4.1", a share-folder count above 0, and admin rights. It also stores the
     * reply as the login info and records admin rights on the controller.
     */
    private boolean checkSupportMMC(QTSHttpMusicAPIResult result, QCL_Server server, String firmware, QBW_CommandResultController resultController) {
        boolean hasSupportMMC = false;
        mAuthLoginResultInfo = (AuthLoginResultInfo)result.getResultData();
        boolean isAdmin = mAuthLoginResultInfo.getIsAdmin().equals("1");
        DebugLog.log("[QNAP]---checkSupportMMC 1 firmwareVersion:" + firmware);
        // The firmware comes from the argument, then the login info's built-in firmware, then the
        // server's saved version, whichever is first non-empty.
        if(TextUtils.isEmpty(firmware)){
            firmware = mAuthLoginResultInfo.getBuiltinFirmwareVersion();
        }
        DebugLog.log("[QNAP]---checkSupportMMC 2 firmwareVersion:" + firmware);
        if (TextUtils.isEmpty(firmware)&&server!=null&&!TextUtils.isEmpty(server.getFWversion())) {
            firmware = server.getFWversion();
        }
        DebugLog.log("[QNAP]---checkSupportMMC 3 firmwareVersion:" + firmware);
        int createShareNumbers = 0;
        // A non-numeric count throws here, and the exception reaches the login's catch.
        if(!TextUtils.isEmpty(mAuthLoginResultInfo.getCreateShareFolder())) {
            createShareNumbers = Integer.parseInt(mAuthLoginResultInfo.getCreateShareFolder());
        }
        if (!TextUtils.isEmpty(firmware) && QCL_FirmwareParserUtil.validNASFWversion("4.4.1", firmware) && createShareNumbers>0 && isAdmin) {
            hasSupportMMC = true;
        }
        DebugLog.log("[QNAP]---mAuthLoginResultInfo supportSetMMCSource:" +hasSupportMMC);
        // 81 lets the login continue; 120 carries the refusal back to the caller.
        if(!hasSupportMMC) resultController.setErrorCode(120);
        else resultController.setErrorCode(81);
        resultController.setAdminUser(isAdmin);
        return hasSupportMMC;
    }

    /**
     * Returns the share folders the MMC setup can offer, or null when offline or when the reply
     * has no data; errors go to the given controller.
     */
    public ArrayList<ShareFolderInfo> getMMCShareFolder(QBW_CommandResultController resultController) {
        ArrayList<ShareFolderInfo> data = null;
        mRet = -1;
        if (!checkNetworkAvailable(true)) return null;
        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult mApiResult = mController.getShareFolderList(mSession, resultController);
            if (mApiResult != null) {
                if (mApiResult.getResultData() != null) {
                    data = (ArrayList<ShareFolderInfo>) mApiResult.getResultData();
                    mRet = 0;
                }
            }
        } else {
            mRet=-9;
        }
        DebugLog.log("getMMCShareFolder() time: "
                + (System.currentTimeMillis() - beginTime) + "ms ,result: "
                + mRet);
        return data;
    }

    /**
     * Sends one source request per selected home folder. It returns true if any request leaves 81
     * on the controller, because mRet is never set back to -1 inside the loop.
     */
    public boolean setMMCStationSource(ArrayList<String> userSelectHomesList, QBW_CommandResultController resultController) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) return false;
        long beginTime = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            // userSelectHomesList must not be null. Example: three folders where only the second
            // returns 81 still return true.
            for(String userList : userSelectHomesList) {
                mController.setMMCSource(mSession, userList, resultController);
                if (resultController !=null && resultController.getErrorCode() == 81) {
                    mRet = 0;
                }
            }
            // With an empty list, the result depends only on the error code the controller already
            // held.
            if(resultController !=null && resultController.getErrorCode() == 81) {
                mRet = 0;
            }
        } else {
            mRet=-9;
        }
        DebugLog.log("setMMCStationSource() time: "
                + (System.currentTimeMillis() - beginTime) + "ms ,result: "
                + mRet);
        return mRet == 0;
    }

    /**
     * Creates a share folder on volumeIndex, optionally with a random suffix; true when the
     * controller ends at 81.
     */
    public boolean createShareFolder(String shareName, boolean createRandomString, int volumeIndex, QBW_CommandResultController resultController){
        mRet = -1;
        if (!checkNetworkAvailable(true)) return false;
        long beginTime = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            mController.createShareFolder(mSession,shareName,createRandomString,volumeIndex, resultController);
            if (resultController != null && resultController.getErrorCode() == 81) {
                mRet = 0;
            }
        } else {
            mRet=-9;
        }
        DebugLog.log("createShareFolder() time: "
                + (System.currentTimeMillis() - beginTime) + "ms ,result: "
                + mRet);
        return mRet == 0;
    }

    /**
     * Lists volumes, then pools, as MMC picker items. It returns null when offline and otherwise a
     * list, empty if the reply has no volume data.
     */
    public List<QBU_UserHomeFolderVolumePoolItem> getDiskVolumeList(QBW_CommandResultController resultController) {
        List<QBU_UserHomeFolderVolumePoolItem> data = new ArrayList<>();
        mRet = -1;
        if (!checkNetworkAvailable(true)) return null;
        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult mApiResult = mController.getVolumeList(mSession, resultController);
            if (mApiResult != null) {
                // Only a VolumeInfo reply counts; any other data type leaves the list empty and
                // mRet -1.
                if (mApiResult.getResultData() != null && mApiResult.getResultData() instanceof VolumeInfo) {
                    VolumeInfo tempResult = (VolumeInfo)mApiResult.getResultData();
                    if(tempResult != null){
                        if(tempResult.getVolumeDetailArrayList() != null && tempResult.getVolumeDetailArrayList().size() > 0){
                            // Volumes come first, then pools, in reply order, converted by
                            // CommonResource.
                            for(VolumeInfo.VolumeDetail volumeInfo : tempResult.getVolumeDetailArrayList()){
                                data.add(CommonResource.convertVolumeItem(volumeInfo));
                            }
                        }
                        if(tempResult.getPoolDetailArrayList() != null && tempResult.getPoolDetailArrayList().size() > 0) {
                            for(VolumeInfo.PoolDetail poolDetail : tempResult.getPoolDetailArrayList()){
                                data.add(CommonResource.convertPoolItem(poolDetail));
                            }
                        }
                    }
                    mRet = 0;
                }
            }
        } else {
            mRet=-9;
        }
        DebugLog.log("getDiskVolumeList() time: "
                + (System.currentTimeMillis() - beginTime) + "ms ,result: "
                + mRet);
        return data;
    }

    /**
     * Refreshes the home-folder and sync flags in CommonResource from the current login info. Each
     * flag set to "1" also marks that MMC info needs updating.
     */
    public void updateMMCRelatedInfo(QBW_CommandResultController resultController) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) return;
        long beginTime = System.currentTimeMillis();
        AuthLoginResultInfo authLoginResultInfos = null;
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult mApiResult = mController.getLoginInfo(mSession, resultController);
            if (mApiResult != null) {
                if (mApiResult.getResultData() != null && mApiResult.getResultData() instanceof AuthLoginResultInfo) {
                    authLoginResultInfos = (AuthLoginResultInfo)mApiResult.getResultData();
                    // All flags are reset first, so a flag missing from this reply ends up off.
                    CommonResource.resetUpdateMMCInfo();
                    if(!TextUtils.isEmpty(authLoginResultInfos.getHomes())&&authLoginResultInfos.getHomes().equals("1")) {
                        CommonResource.setUserHomeEnabled(true);
                        CommonResource.setNeedUpdateMMCinfo(true);
                    }
                    if(!TextUtils.isEmpty(authLoginResultInfos.getQsync())&&authLoginResultInfos.getQsync().equals("1")) {
                        CommonResource.setQsyncEnabled(true);
                        CommonResource.setNeedUpdateMMCinfo(true);
                    }
                    mRet = 0;
                }
            }
        } else {
            mRet=-9;
        }
        DebugLog.log("updateMMCRelatedInfo() time: "
                + (System.currentTimeMillis() - beginTime) + "ms ,result: "
                + mRet);
    }

    /**
     * Always returns false; the web server cannot be enabled through this API.
     */
    @Override
    public boolean enableWebServer(Object object, QBW_CommandResultController resultController){
        DebugLog.log("[QNAP]---enableWebService()");
        return false;
    }

    /**
     * Repeats authentication until its error is something other than 91, 97 or 88, waiting
     * interval seconds between tries. Any other code, even a failure, returns true; running out of
     * retries or an interrupt returns false.
     */
    private boolean quickLoginUntilSuccess(QCL_NASControlInfo nas, int retry, int interval){
        try {
            int loginErrorCode = 0;
            QBW_CommandResultController resultController = new QBW_CommandResultController();
            // With 12 retries of 5 s, it waits at most about 60 s plus request time.
            while(retry>0){
                resultController.reset();
                mController.Authentication(nas.getConnectionIp(), nas.getConnectionPort(), nas.getServer(), resultController);
                loginErrorCode = resultController.getErrorCode();
                // These three codes are the station-refused cases also handled in login; only they
                // cause another attempt.
                if(loginErrorCode == 91 || loginErrorCode == 97 || loginErrorCode == 88){
                    Thread.sleep(interval*1000);
                }else{
                    DebugLog.log("[QNAP]---Fail when enableStation() - other error code:" + loginErrorCode);
                    return true;
                }
                retry--;
            }
        } catch (InterruptedException e1) {
            DebugLog.log("[QNAP]---Fail when enableStation() & quickLogin - " + e1);
            e1.printStackTrace();
        }

        return false;
    }

    /**
     * API version from the login info, or "" before login.
     */
    public String getApiVersion() {
        String apiVer = "";

        if(mAuthLoginResultInfo != null)
            apiVer = mAuthLoginResultInfo.getApiVersion();

        return apiVer;
    }

    public String getAppVersion() {

        String appVer = "";

        if(mAuthLoginResultInfo != null)
            appVer = mAuthLoginResultInfo.getAppVersion();

        return appVer;
    }

    /**
     * Compares checkVerString with the station app version through compareAPPversion. It returns
     * -2 when there is no login info or the version is empty or null.
     */
    public int checkAppVersion(String checkVerString) {

        int result = -2;
        String currentVer = "";

        if(mAuthLoginResultInfo != null)
            currentVer = mAuthLoginResultInfo.getAppVersion();

        if(currentVer != null) {
            if(currentVer.equals(""))
                return result;

            result = QCL_FirmwareParserUtil.compareAPPversion(checkVerString, currentVer);
        }

        return result;
    }

    /**
     * Same as checkAppVersion but against the built-in firmware version, using
     * CommonResource.compareNASFWversion.
     */
    public int checkNasFwVersion(String checkVerString) {

        int result = -2;
        String currentVer = "";

        if(mAuthLoginResultInfo != null)
            currentVer = mAuthLoginResultInfo.getBuiltinFirmwareVersion();

        if(currentVer != null) {
            if(currentVer.equals(""))
                return result;

            result = CommonResource.compareNASFWversion(checkVerString, currentVer);
        }

        return result;
    }

    /**
     * Replaces the login info that the permission checks and version getters read; the
     * older-screen constructor uses it with the logged-in session's info.
     */
    public void updateAuthLoginResultInfo(AuthLoginResultInfo mAuthLoginResultInfo){
        this.mAuthLoginResultInfo = mAuthLoginResultInfo;
    }


    /**
     * Current session, possibly null before checkSession or login has run.
     */
    public QCL_Session getSession() {
        return mSession;
    }

    // Get Nas Audio Output List
    public int getNasAudioOutputList(ArrayList<QCL_RenderDeviceInfo> renderList) {
        // Appends the NAS audio outputs to renderList without a toast when offline (-5). A null
        // list returns -6.
        mRet = -1;
        if (!checkNetworkAvailable(false)) {
            mRet = -5;
            return -5;
        }

        if (renderList == null) {
            return -6;
        }

        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();

            // The add-on flag tells the request whether to include outputs from the streaming
            // add-on.
            QTSHttpMusicAPIResult result = mController.getNasAudioOutputList(mSession, mCommandResultController, hasMediaStreamingAddOn());
            if (result != null) {
                String countStr = result.getRenderDeviceCount();
                // The reply is used only when its count string is a number equal to the list size
                // and the error is 81; otherwise it is logged and mRet stays -1.
                if (countStr == null || countStr.equals("") || Integer.parseInt(countStr) != result.getRenderDeviceList().size() || mCommandResultController.getErrorCode() != 81) {
                    DebugLog.log("getNasAudioOutputList() device count: " + result.getRenderDeviceCount() + " != render device list: " + result.getRenderDeviceList().size());
                } else {
                    ArrayList<QCL_RenderDeviceInfo> tempArrayList = new ArrayList<QCL_RenderDeviceInfo>();
                    // True when the reply has a plain USB or analog NAS device; the ALSA variants
                    // are then hidden.
                    boolean specialDevice = false;
                    for (QCL_RenderDeviceInfo deviceInfo : result.getRenderDeviceList()) {
                        if ("Nas usb device".equals(deviceInfo.getBaseDeviceType()) || "Nas analog device".equals(deviceInfo.getBaseDeviceType())) {
                            specialDevice = true;
                            break;
                        }
                    }
                    // Example: [Nas usb device, Nas alsa usb device, Nas alsa hdmi device, network
                    // speaker] gives [Nas usb device, network speaker].
                    for (QCL_RenderDeviceInfo deviceInfo : result.getRenderDeviceList()) {
                        if (specialDevice) {
                            if ("Nas alsa usb device".equals(deviceInfo.getBaseDeviceType()) || "Nas alsa analog device".equals(deviceInfo.getBaseDeviceType()) || "Nas alsa hdmi device".equals(deviceInfo.getBaseDeviceType())) {
                                // Skip the ALSA USB, analog and HDMI outputs when a NAS USB or analog device exists.
                            } else {
                                tempArrayList.add(deviceInfo);
                            }
                        } else {
                            tempArrayList.add(deviceInfo);
                        }
                    }

                    // Appended to the caller's list without clearing it.
                    renderList.addAll(tempArrayList);
                    mRet = 0;
                }
            }
        } else {
            mRet = -9;
        }

        long exeTime = System.currentTimeMillis() - beginTime;
        DebugLog.log("getNasAudioOutputList() time: " + exeTime + "ms ,result: " + mRet);

        return mRet;
    }

    /**
     * Appends the DMC renderers to renderList. It returns -5 offline (no toast), -6 for a null
     * list, -1 for a failed or inconsistent reply, and -9 without a controller.
     */
    public int getDmcRenderList(ArrayList<QCL_RenderDeviceInfo> renderList) {
        int ret = 0;
        if (!checkNetworkAvailable(false)) {
            return -5;
        }

        if (renderList == null) {
            return -6;
        }

        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();

            // Allows 120 * 1000 = 120000 ms for the discovery request.
            QTSHttpMusicAPIResult result = mController.getDmcRenderList(mSession, mCommandResultController, 120 * 1000);
            if (result != null) {
                String countStr = result.getRenderDeviceCount();
                // Same consistency check as the audio outputs: count string equal to list size and
                // error 81.
                if (countStr == null || countStr.equals("") || Integer.parseInt(countStr) != result.getRenderDeviceList().size() || mCommandResultController.getErrorCode() != 81) {
                    DebugLog.log("getDmcRenderList() device count: " + result.getRenderDeviceCount() + " != render device list: " + result.getRenderDeviceList().size());
                    ret = -1;
                } else {
                    renderList.addAll(result.getRenderDeviceList());
                }
            } else {
                ret = -1;
            }
        } else {
            ret = -9;
        }

        long exeTime = System.currentTimeMillis() - beginTime;
        DebugLog.log("getDmcRenderList() time: " + exeTime + "ms ,result: " + ret);

        return ret;
    }

    /**
     * Sends songList as the playback list for player playerId; an empty or null id or a null list
     * returns -6.
     */
    public int setDmcPlaylist(String playerId, ArrayList<QCL_AudioEntry> songList) {
        if (!checkNetworkAvailable(true)) {
            return -5;
        }

        if (playerId == null || playerId.equals("") || songList == null) {
            return -6;
        }

        int ret;
        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();

            if (mController.setDmcPlaybackList(mSession, mCommandResultController, songList, playerId)) {
                ret = 0;
            } else {
                ret = -1;
            }
        } else {
            ret = -9;
        }

        long exeTime = System.currentTimeMillis() - beginTime;
        DebugLog.log("setDmcPlaylist() time: " + exeTime + "ms ,result: " + ret);

        return ret;
    }

    /**
     * Appends the player's list to result_list. "DLNA" (any case) picks the DLNA list, anything
     * else the other one. actionFunction must not be null.
     */
    public int getDmcPlaylist(String playerId,String actionFunction, ArrayList<QCL_AudioEntry> result_list) {

        if (!checkNetworkAvailable(true)) {
            return -5;
        }

        if (playerId == null || playerId.equals("") || result_list == null) {
            return -6;
        }

        int ret;
        System.currentTimeMillis();
        if (mController != null) {
            checkSession();

            QTSHttpMusicAPIResult result;
            if(actionFunction.equalsIgnoreCase("DLNA")){
                result = mController.getDlnaPlaybackList(mSession, mCommandResultController, playerId);
            }else{
                result = mController.getAirplayPlaybackList(mSession, mCommandResultController, playerId);
            }
            // A non-81 error is only logged; the result is decided by whether the reply carries
            // data.
            if(mCommandResultController.getErrorCode() != 81 ) {
                DebugLog.log("EmptyListCheck - errorCode isn't RESULT_OK");
            }
            if(result != null && result.getResultData() != null) {
                ret = 0;
                QCL_AudioListInfo audioList = (QCL_AudioListInfo)result.getResultData();
                if(audioList != null && result_list != null) {
                    if(audioList.getAudioEntryList() != null){
                        result_list.addAll(audioList.getAudioEntryList());
                    }
                }
            } else {
                ret = -1;
            }
        } else {
            ret = -9;
        }

        System.currentTimeMillis();

        return ret;
    }

    /**
     * Appends the player's DLNA list as older-screen rows; each row is marked remote and not
     * cached.
     */
    public int getDlnaPlaylist(String playerId, ArrayList<HashMap<String, Object>> mapList) {
        if (!checkNetworkAvailable(true)) {
            return -5;
        }

        if (playerId == null || playerId.equals("") || mapList == null) {
            return -6;
        }

        int ret;
        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();

            QTSHttpMusicAPIResult result = mController.getDlnaPlaybackList(mSession, mCommandResultController, playerId);
            if (result != null && result.getResultData() != null) {
                ret = 0;
                @SuppressWarnings("unchecked")
                HashMap<String, Object>[] getFileList = (HashMap<String, Object>[]) ((HashMap<String, Object>) result.getResultData()).get("GetFileList");

                // A reply without the "GetFileList" array still returns 0 and adds no rows.
                if (getFileList != null) {
                    for (int i = 0; i < getFileList.length; i++) {
                        fillInfoToList(getFileList[i]);
                        mapList.add(getFileList[i]);
                    }
                }
            } else {
                ret = -1;
            }
        } else {
            ret = -9;
        }

        long exeTime = System.currentTimeMillis() - beginTime;
        DebugLog.log("getDlnaPlaylist() time: " + exeTime + "ms ,result: " + ret);

        return ret;
    }

    /**
     * Same as getDlnaPlaylist but for the other playback list.
     */
    public int getAirplayPlaylist(String playerId, ArrayList<HashMap<String, Object>> mapList) {
        if (!checkNetworkAvailable(true)) {
            return -5;
        }

        if (playerId == null || playerId.equals("") || mapList == null) {
            return -6;
        }

        int ret;
        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();

            QTSHttpMusicAPIResult result = mController.getAirplayPlaybackList(mSession, mCommandResultController, playerId);
            if (result != null && result.getResultData() != null) {
                ret = 0;
                @SuppressWarnings("unchecked")
                HashMap<String, Object>[] getFileList = (HashMap<String, Object>[]) ((HashMap<String, Object>) result.getResultData()).get("GetFileList");

                if (getFileList != null) {
                    for (int i = 0; i < getFileList.length; i++) {
                        fillInfoToList(getFileList[i]);
                        mapList.add(getFileList[i]);
                    }
                }
            } else {
                ret = -1;
            }
        } else {
            ret = -9;
        }

        long exeTime = System.currentTimeMillis() - beginTime;
        DebugLog.log("getAirplayPlaylist() time: " + exeTime + "ms ,result: " + ret);
        return ret;
    }

    /**
     * Copies the player's status into dmcStatus without a toast. It needs error 81 and an app type
     * equal, ignoring case, to the station's name; any other status returns -1.
     */
    public int getDmcPlaybackStatus(String playerId, QCL_DmcPlayerStatus dmcStatus) {
        if (!checkNetworkAvailable(false)) {
            return -5;
        }

        if (playerId == null || playerId.equals("") || dmcStatus == null) {
            return -6;
        }

        int ret;
        System.currentTimeMillis();
        if (mController != null) {
            // A private controller, so this frequently polled call does not change the error code
            // that other requests read from the shared one.
            QBW_CommandResultController getDmcPlayerStatusController = new QBW_CommandResultController();
            checkSession();

            QTSHttpMusicAPIResult result = mController.getDmcPlayerStatus(mSession, getDmcPlayerStatusController, playerId);
            if (result != null && getDmcPlayerStatusController.getErrorCode() == 81) {
                if (result.getDmcPlayerStatus() != null && result.getDmcPlayerStatus().getAppType().equalsIgnoreCase("MusicStation")) {
                    ret = 0;
                    dmcStatus.setDmcPlayerStatus(result.getDmcPlayerStatus());
                } else {
                    DebugLog.log("getDmcPlaybackStatus - null || not 'MusicStation'");
                    ret = -1;
                }
            } else {
                ret = -1;
            }
        } else {
            ret = -9;
        }

        System.currentTimeMillis();
        return ret;
    }

    /**
     * Starts playing target on the player from startIndex with the given play mode and batch size.
     */
    public int dmcPlayNowPlaying(String playerId, String target, QtsMusicStationDefineValue.PlayMode playMdoe, int startIndex, int numOfSongs) {
        if (!checkNetworkAvailable(true)) {
            return -5;
        }

        if (playerId == null || playerId.equals("") || target == null || target.equals("")) {
            return -6;
        }

        int ret;
        long beginTime = System.currentTimeMillis();
        if (mController != null) {

            // A negative start becomes 0.
            int tempIndex = Math.max(startIndex, 0);
            // A count outside 1–100 becomes 50: 0 → 50, 150 → 50, 30 stays 30.
            int tempNumOfSongs = (numOfSongs <= 0 || numOfSongs > 100) ? 50 : numOfSongs;

            checkSession();

            if (mController.setDmcPlayNowPlaying(mSession, mCommandResultController, playerId , target, playMdoe, tempIndex, tempNumOfSongs)) {
                ret = 0;
            } else {
                ret = -1;
            }
        } else {
            ret = -9;
        }

        long exeTime = System.currentTimeMillis() - beginTime;
        DebugLog.log("dmcPlay() time: " + exeTime + "ms ,result: " + ret);
        return ret;
    }

    /**
     * Resumes playback on the player; -6 for an empty or null id.
     */
    public int dmcPlay(String playerId) {
        if (!checkNetworkAvailable(true)) {
            return -5;
        }

        if (playerId == null || playerId.equals("")) {
            return -6;
        }

        int ret;
        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();

            if (mController.setDmcPlay(mSession, mCommandResultController, playerId)) {
                ret = 0;
            } else {
                ret = -1;
            }
        } else {
            ret = -9;
        }

        long exeTime = System.currentTimeMillis() - beginTime;
        DebugLog.log("dmcPlay() time: " + exeTime + "ms ,result: " + ret);
        return ret;
    }

    /**
     * Stops the player; -6 for an empty or null id.
     */
    public int dmcStop(String playerId) {
        if (!checkNetworkAvailable(true)) {
            return -5;
        }

        if (playerId == null || playerId.equals("")) {
            return -6;
        }

        int ret;
        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();

            if (mController.setDmcStop(mSession, mCommandResultController, playerId)) {
                ret = 0;
            } else {
                ret = -1;
            }
        } else {
            ret = -9;
        }

        long exeTime = System.currentTimeMillis() - beginTime;
        DebugLog.log("dmcStop() time: " + exeTime + "ms ,result: " + ret);
        return ret;
    }

    /**
     * Pauses the player; -6 for an empty or null id.
     */
    public int dmcPause(String playerId) {
        if (!checkNetworkAvailable(true)) {
            return -5;
        }

        if (playerId == null || playerId.equals("")) {
            return -6;
        }

        int ret;
        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();

            if (mController.setDmcPause(mSession, mCommandResultController, playerId)) {
                ret = 0;
            } else {
                ret = -1;
            }
        } else {
            ret = -9;
        }

        long exeTime = System.currentTimeMillis() - beginTime;
        DebugLog.log("dmcPause() time: " + exeTime + "ms ,result: " + ret);
        return ret;
    }

    /**
     * Skips to the next song on the player.
     */
    public int dmcNext(String playerId) {
        if (!checkNetworkAvailable(true)) {
            return -5;
        }

        if (playerId == null || playerId.equals("")) {
            return -6;
        }

        int ret;
        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();

            if (mController.setDmcNext(mSession, mCommandResultController, playerId)) {
                ret = 0;
            } else {
                ret = -1;
            }
        } else {
            ret = -9;
        }

        long exeTime = System.currentTimeMillis() - beginTime;
        DebugLog.log("dmcNext() time: " + exeTime + "ms ,result: " + ret);
        return ret;
    }

    /**
     * Goes back to the previous song on the player.
     */
    public int dmcPrevious(String playerId) {
        if (!checkNetworkAvailable(true)) {
            return -5;
        }

        if (playerId == null || playerId.equals("")) {
            return -6;
        }

        int ret;
        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();

            if (mController.setDmcPrevious(mSession, mCommandResultController, playerId)) {
                ret = 0;
            } else {
                ret = -1;
            }
        } else {
            ret = -9;
        }

        long exeTime = System.currentTimeMillis() - beginTime;
        DebugLog.log("dmcPrevious() time: " + exeTime + "ms ,result: " + ret);
        return ret;
    }

    /**
     * Seeks the player to position.
     */
    public int dmcSeek(String playerId, int position) {
        if (!checkNetworkAvailable(true)) {
            return -5;
        }

        if (playerId == null || playerId.equals("")) {
            return -6;
        }

        int ret;
        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            // A negative position becomes 0; there is no upper bound here.
            int tempPosition = Math.max(position, 0);
            checkSession();

            if (mController.setDmcSeek(mSession, mCommandResultController, playerId, tempPosition)) {
                ret = 0;
            } else {
                ret = -1;
            }
        } else {
            ret = -9;
        }

        long exeTime = System.currentTimeMillis() - beginTime;
        DebugLog.log("dmcSeek() time: " + exeTime + "ms ,result: " + ret);
        return ret;
    }

    /**
     * Jumps to the song at index in the player's list; the index is passed unchanged.
     */
    public int dmcJump(String playerId, int index) {
        if (!checkNetworkAvailable(true)) {
            return -5;
        }

        if (playerId == null || playerId.equals("")) {
            return -6;
        }

        int ret;
        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();

            if (mController.setDmcJump(mSession, mCommandResultController, playerId, index)) {
                ret = 0;
            } else {
                ret = -1;
            }
        } else {
            ret = -9;
        }

        long exeTime = System.currentTimeMillis() - beginTime;
        DebugLog.log("dmcJump() time: " + exeTime + "ms ,result: " + ret);
        return ret;
    }

    /**
     * Sets the player's repeat mode.
     */
    public int dmcRepeatMode(String playerId, int type) {
        if (!checkNetworkAvailable(true)) {
            return -5;
        }

        if (playerId == null || playerId.equals("")) {
            return -6;
        }

        int ret;
        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            // 0 or a negative value becomes 1; larger values pass unchanged.
            int tempType = (type <= 0) ? 1 : type;
            checkSession();

            if (mController.setDmcRepeatMode(mSession, mCommandResultController, playerId, tempType)) {
                ret = 0;
            } else {
                ret = -1;
            }
        } else {
            ret = -9;
        }

        long exeTime = System.currentTimeMillis() - beginTime;
        DebugLog.log("dmcRepeatMode() time: " + exeTime + "ms ,result: " + ret);
        return ret;
    }

    /**
     * Sets the player's play mode; the request takes the controller as its last argument.
     */
    public int dmcPlayMode(String playerId, QtsMusicStationDefineValue.PlayMode playMdoe) {
        if (!checkNetworkAvailable(true)) {
            return -5;
        }

        if (playerId == null || playerId.equals("")) {
            return -6;
        }

        int ret;
        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();

            if (mController.setDmcPlayMode(mSession, playerId, playMdoe, mCommandResultController)) {
                ret = 0;
            } else {
                ret = -1;
            }
        } else {
            ret = -9;
        }

        long exeTime = System.currentTimeMillis() - beginTime;
        DebugLog.log("dmcRepeatMode() time: " + exeTime + "ms ,result: " + ret);
        return ret;
    }

    /**
     * Sets the player's volume.
     */
    public int dmcVolume(String playerId, int volume) {
        if (!checkNetworkAvailable(true)) {
            return -5;
        }

        if (playerId == null || playerId.equals("")) {
            return -6;
        }

        int ret;
        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            // Clamped to 0–100: 130 → 100, -5 → 0.
            int tempVolume = Math.min(Math.max(volume, 0), 100);
            checkSession();

            if (mController.setDmcVolume(mSession, mCommandResultController, playerId, tempVolume)) {
                ret = 0;
            } else {
                ret = -1;
            }
        } else {
            ret = -9;
        }

        long exeTime = System.currentTimeMillis() - beginTime;
        DebugLog.log("dmcVolume() time: " + exeTime + "ms ,result: " + ret);
        return ret;
    }

    /**
     * Appends the DMC players to dmcList without a toast. The reply's count string must equal the
     * list size; the error code is not checked here.
     */
    public int getDmcPlayersList(ArrayList<QCL_DmcPlayersList> dmcList) {
        int ret;
        if (!checkNetworkAvailable(false)) {
            return -5;
        }

        if (dmcList == null) {
            return -6;
        }

        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();

            QTSHttpMusicAPIResult result = mController.getDmcPlayersList(mSession, mCommandResultController);
            if (result != null) {
                String countStr = result.getDmcPlayerCount();
                // A non-numeric count string throws NumberFormatException to the caller.
                if (countStr == null || countStr.equals("") || Integer.parseInt(countStr) != result.getDmcPlayersList().size()) {
                    ret = -1;
                    DebugLog.log("getDmcPlayersList() player count: " + result.getDmcPlayerCount() + " != players list count: " + result.getDmcPlayersList().size());
                } else {
                    ret = 0;
                    dmcList.addAll(result.getDmcPlayersList());
                }
            } else {
                ret = -1;

            }
        } else {
            ret = -9;
        }

        long exeTime = System.currentTimeMillis() - beginTime;
        DebugLog.log("getDmcPlayersList() time: " + exeTime + "ms ,result: " + ret);
        return ret;
    }

    /**
     * True when the session connects through loopback, that is, through the cloud link that login
     * rewrites to 127.0.0.1.
     */
    public boolean isCloudlinkConnection() {
        boolean result = false;
        if (mSession != null && mSession.getServerHost().equals("127.0.0.1")) {
            result = true;
        }
        return result;
    }

    /**
     * Appends the remembered bluetooth devices. The count must equal the list size and the error
     * must be 81, or mRet stays -1.
     */
    public int getBluetoothDeviceHistory(ArrayList<QCL_BluetoothDeviceInfo> deviceList) {
        mRet = -1;
        if (!checkNetworkAvailable(false)) {
            mRet = -5;
            return -5;
        }

        if (deviceList == null) {
            return -6;
        }

        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();

            QTSHttpMusicAPIResult result = mController.getBluetoothDeviceHistory(mSession, mCommandResultController);
            if (result != null) {
                String countStr = result.getBluetoothDeviceCount();
                // Same consistency check as the audio outputs; a non-numeric count throws.
                if (countStr == null || countStr.equals("") || Integer.parseInt(countStr) != result.getBluetoothDeviceList().size() || mCommandResultController.getErrorCode() != 81) {
                    DebugLog.log("getBluetoothDeviceHistory() device count: " + result.getBluetoothDeviceCount() + " != render device list: " + result.getBluetoothDeviceList().size());
                } else {
                    deviceList.addAll(result.getBluetoothDeviceList());
                    mRet = 0;
                }
            }
        } else {
            mRet = -9;
        }

        long exeTime = System.currentTimeMillis() - beginTime;
        DebugLog.log("getBluetoothDeviceHistory() time: " + exeTime + "ms ,result: " + mRet);

        return mRet;
    }

    /**
     * Appends the devices found by a scan, with the same count and 81 check as the history.
     */
    public int getBluetoothScanDevice(ArrayList<QCL_BluetoothDeviceInfo> deviceList) {
        mRet = -1;
        if (!checkNetworkAvailable(false)) {
            mRet = -5;
            return -5;
        }

        if (deviceList == null) {
            return -6;
        }

        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();

            QTSHttpMusicAPIResult result = mController.getBluetoothScanDevice(mSession, mCommandResultController);
            if (result != null) {
                String countStr = result.getBluetoothDeviceCount();
                if (countStr == null || countStr.equals("") || Integer.parseInt(countStr) != result.getBluetoothDeviceList().size() || mCommandResultController.getErrorCode() != 81) {
                    DebugLog.log("getBluetoothScanDevice() device count: " + result.getBluetoothDeviceCount() + " != render device list: " + result.getBluetoothDeviceList().size());
                } else {
                    deviceList.addAll(result.getBluetoothDeviceList());
                    mRet = 0;
                }
            }
        } else {
            mRet = -9;
        }

        long exeTime = System.currentTimeMillis() - beginTime;
        DebugLog.log("getBluetoothScanDevice() time: " + exeTime + "ms ,result: " + mRet);

        return mRet;
    }

	/**
	 * Pairs and connects the device at macAddress and copies the first device of the reply into
	 * connectedDevice. An empty reply list leaves -1.
	 */
	public int bluetoothPairConnectDevice(String serverIP, String macAddress, QCL_BluetoothDeviceInfo connectedDevice)
	{
		mRet = -1;
		if (checkNetworkAvailable(false) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (macAddress == null || connectedDevice == null)
			return -6;

		QTSHttpMusicAPIResult resultPair;
		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			checkSession();
			resultPair = mController.bluetoothPairConnectDevice(mSession, serverIP, macAddress, mCommandResultController);
			if (resultPair != null)
			{
				// Only the first entry is used, even if the reply lists several devices.
				if (resultPair.getBluetoothDeviceList().size() > 0)
				{
					connectedDevice.setBluetoothDeviceInfo(resultPair.getBluetoothDeviceList().get(0));
					mRet = 0;
				}
				else
				{
					DebugLog.log("getBluetoothScanDevice() device count: " + resultPair.getBluetoothDeviceCount() + " != render device list: " + resultPair.getBluetoothDeviceList().size());
				}
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("getBluetoothScanDevice() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	/**
	 * Unpairs the device; all four strings must be non-empty, or the call returns -6.
	 */
	public int bluetoothRemoveDevice(String serverIP, String macAddress)
	{
		mRet = -1;
		boolean ret = false;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (serverIP == null || serverIP.equals("") || macAddress == null || macAddress.equals(""))
			return -6;

		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			checkSession();
			ret = mController.bluetoothRemoveDevice(mSession, serverIP, macAddress, mCommandResultController);
			if (ret)
			{
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("bluetoothRemoveDevice() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	/**
	 * Copies the device's status into result. It returns 0 for any non-null reply, even one
	 * without status.
	 */
	public int getBluetoothDeviceStatus(String ip, String macAddress, QCL_BluetoothDeviceInfo result)
	{
		mRet = -1;
		if (checkNetworkAvailable(false) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (macAddress == null || macAddress.equals("") || result == null)
			return -6;

		long startTime = System.currentTimeMillis();
		QTSHttpMusicAPIResult resultStatus;
		if (mController != null)
		{
			checkSession();
			resultStatus = mController.getBluetoothDeviceStatus(mSession, ip, macAddress, mCommandResultController);
			if (resultStatus != null)
			{
				// Without status data, result keeps its previous values while the call reports 0.
				if (resultStatus.getBluetoothDeviceStatus() != null)
				{
					result.setBluetoothDeviceInfo(resultStatus.getBluetoothDeviceStatus());
				}
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("getDmcPlaybackStatus() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	/**
	 * Sends audioList as the bluetooth playback list for macAddress.
	 */
	public int setBluetoothPlaylist(ArrayList<QCL_AudioEntry> audioList, String macAddress)
	{
		mRet = -1;
		boolean ret = false;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (macAddress == null || macAddress.equals("") || audioList == null)
			return -6;

		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			checkSession();
			ret = mController.setBluetoothPlayList(mSession, audioList, macAddress, mCommandResultController);
			if (ret)
			{
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("setBluetoothPlaylist() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	/**
	 * Appends the bluetooth playback list of macAddress to audioList.
	 */
	public int getBluetoothPlaylist(String macAddress, ArrayList<QCL_AudioEntry> audioList)
	{
		mRet = -1;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (macAddress == null || macAddress.equals("") || audioList == null)
			return -6;

		long startTime = System.currentTimeMillis();
		QTSHttpMusicAPIResult result;
		if (mController != null)
		{
			checkSession();
			result = mController.getBluetoothPlaylist(mSession, macAddress, mCommandResultController);
			if (result != null && result.getResultData() != null)
			{
				QCL_AudioListInfo resultData = (QCL_AudioListInfo) result.getResultData();
				if (resultData != null)
				{
					if (audioList != null && resultData.getAudioEntryList() != null)
						audioList.addAll(resultData.getAudioEntryList());
				}
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("getBluetoothPlaylist() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	/**
	 * Starts bluetooth playback of songId, with each setting forced into range first.
	 */
	public int setBluetoothPlay(String serverIP, String macAddress, String songId, int sourceType, int index, int volume, int shuffle)
	{
		mRet = -1;
		boolean ret = false;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (serverIP == null || serverIP.equals("") || macAddress == null || macAddress.equals("") || songId == null || songId.equals(""))
			return -6;

		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			// Source type outside 1–3 becomes 1.
			if (sourceType <= 0 || sourceType > 3)
				sourceType = 1;
			index = Math.max(index, 0);
			// Volume outside 1–100 becomes 50, so 0 gives 50 rather than silence.
			if (volume <= 0 || volume > 100)
				volume = 50;
			// Shuffle other than 0 or 1 becomes 0.
			if (shuffle <= -1 || shuffle > 1)
				shuffle = 0;
			checkSession();
			ret = mController.setBluetoothPlay(mSession, serverIP, macAddress, songId, sourceType, index, volume, shuffle, mCommandResultController);
			if (ret)
			{
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("setBluetoothPlay() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	/**
	 * Stops bluetooth playback; only the MAC address is required, and serverIP may be empty.
	 */
	public int setBluetoothStop(String serverIP, String macAddress)
	{
		mRet = -1;
		boolean ret = false;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (macAddress == null || macAddress.equals(""))
			return -6;

		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			checkSession();
			ret = mController.setBluetoothStop(mSession, serverIP, macAddress, mCommandResultController);
			if (ret)
			{
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("setBluetoothStop() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	/**
	 * Sets the bluetooth volume.
	 */
	public int setBluetoothVolume(String ip, String macAddress, int volume)
	{
		mRet = -1;
		boolean ret = false;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (ip == null || ip.equals("") || macAddress == null || macAddress.equals(""))
			return -6;

		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			// Clamped to 0–100, so 0 stays silent here, unlike in setBluetoothPlay.
			volume = Math.max(volume, 0);
			volume = Math.min(volume, 100);
			checkSession();
			ret = mController.setBluetoothVolume(mSession, ip, macAddress, volume, mCommandResultController);
			if (ret)
			{
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("setBluetoothVolume() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	/**
	 * Sets the bluetooth repeat mode; 0 or negative becomes 1.
	 */
	public int setBluetoothRepeatMode(String ip, String macAddress, int repeatMode)
	{
		mRet = -1;
		boolean ret = false;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (ip == null || ip.equals("") || macAddress == null || macAddress.equals(""))
			return -6;

		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			if (repeatMode <= 0)
				repeatMode = 1;
			checkSession();
			ret = mController.setBluetoothRepeatMode(mSession, ip, macAddress, repeatMode, mCommandResultController);
			if (ret)
			{
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("setBluetoothRepeatMode() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	/**
	 * Sets bluetooth shuffle; values other than 0 and 1 become 0.
	 */
	public int setBluetoothShuffleMode(String ip, String macAddress, int shuffleMode)
	{
		mRet = -1;
		boolean ret = false;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (ip == null || ip.equals("") || macAddress == null || macAddress.equals(""))
			return -6;

		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			if (shuffleMode < 0 || shuffleMode > 1)
				shuffleMode = 0;
			checkSession();
			ret = mController.setBluetoothShuffleMode(mSession, ip, macAddress, shuffleMode, mCommandResultController);
			if (ret)
			{
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("setBluetoothRepeatMode() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	/**
	 * Connects to an already paired device.
	 */
	public int setBluetoothConnectDevice(String ip, String macAddress)
	{
		mRet = -1;
		boolean ret = false;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (ip == null || ip.equals("") || macAddress == null || macAddress.equals(""))
			return -6;

		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			checkSession();
			ret = mController.setBluetoothConnectDevice(mSession, ip, macAddress, mCommandResultController);
			if (ret)
			{
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("setBluetoothConnectDevice() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	/**
	 * Disconnects the device; both strings must be non-empty.
	 */
	public int setBluetoothDisconnectDevice(String ip, String macAddress)
	{
		mRet = -1;
		boolean ret = false;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		if (ip == null || ip.equals("") || macAddress == null || macAddress.equals(""))
			return -6;

		long startTime = System.currentTimeMillis();
		if (mController != null)
		{
			checkSession();
			ret = mController.setBluetoothDisconnectDevice(mSession, ip, macAddress, mCommandResultController);
			if (ret)
			{
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("setBluetoothConnectDevice() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	/**
	 * Unique id of the session's server, or "" before a session exists.
	 */
	public String getServerId()
	{
		if (mSession != null)
			return mSession.getServer().getUniqueID();
		return "";
	}

	/**
	 * Derives the platform from the server's platform string; getPlatform() must not be null.
	 */
	public int getPlatformInfo()
	{
		if (mServer == null)
			return 2;

		// Case-sensitive: "arm" is not matched and yields 2.
		if (mServer.getPlatform().contains("ARM"))
		{
			return 1;
		}
		return 2;
	}
	/**
	 * Replaces the server that session refresh and the network check use; mSession keeps the old
	 * server until the next refresh.
	 */
	public void setServer(QCL_Server server)
	{
		mServer = server;
	}

	public QCL_Server getServer()
	{
		return mServer;
	}

	/**
	 * Collects the song ids of the entries and fetches their details. A null or empty list returns
	 * -1.
	 */
	public int getSongsInfo(ArrayList<QCL_AudioEntry> songIdList, ArrayList<QCL_AudioEntry> resultAudioList)
	{

		if (songIdList == null || songIdList.isEmpty())
			return -1;
		String[] songIds = new String[songIdList.size()];
		for (int i = 0; i < songIdList.size(); i++)
		{
			// Null entries or empty ids leave null slots in the array, and those nulls are
			// forwarded.
			if (songIdList.get(i) != null && !songIdList.get(i).getSongID().isEmpty())
				songIds[i] = songIdList.get(i).getSongID();
		}
		return getSongsInfo(songIds, resultAudioList);
	}

	/**
	 * Appends the details of the songs in songIds to audioList. A null array sends an empty id
	 * list.
	 */
	public int getSongsInfo(String[] songIds, ArrayList<QCL_AudioEntry> audioList)
	{

		mRet = -1;
		if (checkNetworkAvailable(true) == false)
			return mRet;

		long startTime = System.currentTimeMillis();
		QTSHttpMusicAPIResult result;
		if (mController != null)
		{
			checkSession();
			ArrayList<String> songIdList = new ArrayList<String>();
			// Arrays.asList wraps the array, and addAll copies it, so later changes to songIds
			// don't affect the request.
			if (songIds != null)
				songIdList.addAll(Arrays.asList(songIds));
			result = mController.getSongsInfo(mSession, songIdList, mCommandResultController);
			if (result != null && result.getResultData() != null)
			{
				QCL_AudioListInfo resultData = (QCL_AudioListInfo) result.getResultData();
				if (resultData != null)
				{
					if (audioList != null && resultData.getAudioEntryList() != null)
						audioList.addAll(resultData.getAudioEntryList());
				}
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("getSongsInfo() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	/**
	 * Appends the lyric text of songId as one string; resultList must not be null.
	 */
	public int getLyric(String songId, ArrayList<String> resultList)
	{
		mRet = -1;
		if (checkNetworkAvailable(true) == false)
		{
			mRet = -5;
			return mRet;
		}

		long startTime = System.currentTimeMillis();
		QTSHttpMusicAPIResult result;
		if (mController != null)
		{
			checkSession();
			result = mController.getLyric(mSession, songId, mCommandResultController);
			if (result != null && result.getResultData() != null)
			{
				// The reply data is cast to String, so the lyric request must return text.
				resultList.add((String) result.getResultData());
				mRet = 0;
			}
		}
		else
			mRet = -9;
		long endTime = System.currentTimeMillis();
		long diffTime = endTime - startTime;
		DebugLog.log("getLyric() time: " + diffTime + "ms ,result: " + mRet);

		return mRet;
	}

	/**
	 * Sorts an authentication error into "login failed" (true) or "let the caller continue"
	 * (false), remapping some codes. On true it records the address and the value passed as
	 * password, which both callers fill with the port.
	 */
	private boolean isLoginErrorCase(QCL_Session qcl_session, String serverIP, String password, QCL_Server selectServer, QTSHttpMusicAPIResult parseResult, QBW_CommandResultController cmdResultCtrl)
	{
		boolean isLoginFailed = false;
		// 102 with SSL, 84 and 103 are left for the caller, which handles them itself.
		if ((cmdResultCtrl.getErrorCode() == 102 && selectServer.getSSL().equals("1")) || cmdResultCtrl.getErrorCode() == 84 || cmdResultCtrl.getErrorCode() == 103)
		{
			return false;
		}
		else if (cmdResultCtrl.getErrorCode() == 11)
		{
			isLoginFailed = true;
			DebugLog.log("====Login Failed NAS FW limited===");
		}
		else if (cmdResultCtrl.getErrorCode() == 37)
		{
			DebugLog.log("====Login Failed Station not install===");
			isLoginFailed = true;
		}
		else if (cmdResultCtrl.getErrorCode() == 38)
		{
			// 38 becomes 20 for system admins and 21 for others, asking the controller about admin
			// rights with the address and port.
			if (mController.isSystemAdmin(serverIP, password, selectServer, cmdResultCtrl))
				cmdResultCtrl.setErrorCode(20);
			else
				cmdResultCtrl.setErrorCode(21);
			DebugLog.log("====Login Failed Station not enable===");
			isLoginFailed = true;
		}
		else if (cmdResultCtrl.getErrorCode() == 91)
		{
			// 91 counts only when the reply text contains one of these two phrases; the reply data
			// must then be a String.
			if (((String) parseResult.getResultData()).contains("The service is not enabled.") || ((String) parseResult.getResultData()).contains("Music Station is currently offline."))
			{
				DebugLog.log("====Login Failed Station not enable===");
				isLoginFailed = true;
			}
		}
		else if (cmdResultCtrl.getErrorCode() == 97 || (selectServer.getSSL().equals("1") && cmdResultCtrl.getErrorCode() == 88))
		{
			isLoginFailed = true;
		}
		else if (cmdResultCtrl.getErrorCode() == 113)
		{
			DebugLog.log("====Login Failed No content resource added===");
			isLoginFailed = true;
		}
		else if (cmdResultCtrl.getErrorCode() == 116)
		{
			// 116 logs out the server's sessions and becomes 72, but returns false, so the caller
			// carries on to its success path.
			logout(qcl_session, cmdResultCtrl);
			cmdResultCtrl.setErrorCode(72);
			DebugLog.log("====Login fail LOGIN_MEDIALIB_NOT_ENABLE===");
		}
		// Only confirmed failures overwrite the last connection address and port.
		if (isLoginFailed)
		{
			cmdResultCtrl.setLastConnectionIP(serverIP);
			cmdResultCtrl.setLastConnectionPort(password);
		}
		return isLoginFailed;
	}

	/**
	 * Logs out the current session's server using the shared controller.
	 */
	public boolean logout()
	{
		return logout(mSession, mCommandResultController);
	}

	/**
	 * Ensures a session before a request. If none exists, it acquires one on the calling thread,
	 * which can block for the whole login. Otherwise it starts a background refresh if none is
	 * running and returns immediately.
	 */
	public void checkSession()
	{
		if (mSession == null)
		{
			// Blocks the caller: a first request waits for the session manager's login.
			this.updateSession();
		}
		else
		{
			// At most one refresh thread at a time; requests made during a refresh use the current
			// session.
			if (mGetSessionThread == null || !mGetSessionThread.isAlive())
			{
				try
				{
					mGetSessionThread = new Thread(new Runnable()
					{

						@Override
						public void run()
						{
							updateSession();
						}
					});

					mGetSessionThread.start();
				}
				catch (IllegalThreadStateException ex)
				{
					DebugLog.log(ex.toString());
					// A failed start clears the field so the next call tries again.
					mGetSessionThread = null;
				}
			}
		}
	}

	/**
	 * Replaces any running refresh with a new one that has its own cancellable controller. After a
	 * successful, uncancelled refresh, postExecute runs on that background thread.
	 */
	public void checkSessionByLastThread(final Runnable postExecute, final boolean isForceLogin)
	{

		// Interrupting the previous thread also cancels its controller, through the override
		// below, so its result is discarded.
		if (mGetSessionThread != null)
			mGetSessionThread.interrupt();

		mGetSessionThread = new Thread()
		{
			// Each refresh has its own controller, so cancelling one does not affect the shared
			// controller or other requests.
			final QBW_CommandResultController ctx = new QBW_CommandResultController();

			public void run()
			{
				super.run();
				DebugLog.log("Updating session");
				updateSession(postExecute, isForceLogin, ctx);
			};

			// Cancels the session acquisition as well as interrupting the thread, so updateSession
			// skips storing the result.
			public void interrupt()
			{
				super.interrupt();
				ctx.cancel();
			};
		};
		mGetSessionThread.start();
	}

	/**
	 * Cancels the running refresh, if any, the same way checkSessionByLastThread does before
	 * replacing it.
	 */
	public void interruptCheckSessionThread()
	{
		if (mGetSessionThread != null)
			mGetSessionThread.interrupt();
	}

	/**
	 * Synchronous refresh with the shared controller, no callback and no forced login.
	 */
	private void updateSession()
	{
		updateSession(null, false, null);
	}

	/**
	 * Acquires a session for mServer from the session manager and stores it, unless the controller
	 * was cancelled meanwhile. Then it runs postExecute.
	 */
	private void updateSession(Runnable postExecute, boolean isForceLogin, QBW_CommandResultController cmdCtrl)
	{

		QBW_SessionManager mMgr = QBW_SessionManager.getSingletonObject();
		// The manager is set up once, with this object as its authentication API and redirects
		// allowed, so its logins call back into login().
		if (!mMgr.isInited())
		{
			mMgr.init(new QBW_SessionManagerConfiguration.Builder(mContext).setAuthenticationAPI(this).setSupportRedirect(true).build());
		}

		if (cmdCtrl == null)
		{
			cmdCtrl = mCommandResultController;
		}
		// The force flag is set on the shared singleton, so it also applies to later acquisitions
		// until it is set again.
		mMgr.setForceLogin(isForceLogin);
		QCL_Session qcl_session = mMgr.acquireSession(mServer, cmdCtrl);
		// A cancelled refresh keeps the old session and skips postExecute.
		if (!cmdCtrl.isCancelled())
		{
			mSession = qcl_session;
			// Publishes the session to CommonResource, where the older-screen constructor reads
			// its login info.
			CommonResource.setSessionInfo(mSession);
			if (postExecute != null)
			{
				DebugLog.log("Replay Bug 0902 - updateSession postExecute run!");
				postExecute.run();
			}
		}
	}

	/**
	 * Returns 6 when the system reports MMC enabled (hf_enable 1), otherwise -1. Offline it sets
	 * 145; other failures are only printed.
	 */
	private int getMMCEnableStatus(QBW_CommandResultController commRet)
	{
		DebugLog.log("[QNAP]--- getMMCEnableStatus()");
		int mmcStatus = -1;
		mHttpSystem = (QtsHttpSystem) commRet.getQdkSystem();
		if (mHttpSystem != null)
		{
			try
			{
				if (QCL_NetworkCheck.isNetworkAvailable(mContext))
				{
					MCStatusResult mcStatusResult = mHttpSystem.getMultimediaConsoleStatus(mCancelController);
					// Any other reply, including a null global info, is treated as not enabled.
					if (mcStatusResult != null && mcStatusResult.getGlobalInfo() != null && mcStatusResult.getGlobalInfo().getHf_enable() == 1)
					{
						mmcStatus = 6;

					}
				}
				else
					commRet.setErrorCode(145);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		DebugLog.log("[QNAP]--- getMMCEnableStatus() status:" + mmcStatus);
		return mmcStatus;
	}
	
	/**
	 * Queries the package of qpkgType on the shared system. It returns null on any exception,
	 * including when mHttpSystem is null.
	 */
	public SYSAppCenterQPKGEntry getQpkgStatus(QtsHttpCancelController cancelController, int qpkgType)
	{
		DebugLog.log("[QNAP]---MusicStationAPI getQpkgStatus()");
		try
		{
			SYSAppCenterQPKGEntry qpkgEntry = new SYSAppCenterQPKGEntry();
			qpkgEntry.setQpkgType(qpkgType);
			// Uses the static mHttpSystem, so it answers for whichever NAS the last login or
			// install stored.
			return mHttpSystem.getQPKGStatus(qpkgEntry, cancelController);
		}
		catch (Exception e)
		{
			DebugLog.logE(e.toString());
		}
		return null;
	}

	/**
	 * Maps the device locale to the language code the NAS expects for its security question;
	 * unknown languages give "ENG".
	 */
	private String securityQuestionLanguageMapping()
	{

		String languageCode = "";
		String countryCode = "";
		try
		{
			languageCode = Locale.getDefault().getLanguage();
			DebugLog.log("language = " + languageCode);

			countryCode = Locale.getDefault().getCountry();
			DebugLog.log("country is " + countryCode);
		}
		catch (Exception e)
		{
			DebugLog.log("e = " + e);
			languageCode = "ENG";
		}
		// Chinese depends on the country: TW gives "TCH", any other country "SCH". Example: sv
		// gives "SWE", xx gives "ENG".
		if (languageCode.equals("zh"))
		{
			if (countryCode.equalsIgnoreCase("TW"))
				return "TCH";
			else
				return "SCH";
		}
		else if (languageCode.equalsIgnoreCase("ja"))
			return "JPN";
		else if (languageCode.equalsIgnoreCase("ro"))
			return "ROM";
		else if (languageCode.equalsIgnoreCase("el"))
			return "GRK";
		else if (languageCode.equalsIgnoreCase("de"))
			return "GER";
		else if (languageCode.equalsIgnoreCase("es"))
			return "SPA";
		else if (languageCode.equalsIgnoreCase("pl"))
			return "POL";
		else if (languageCode.equalsIgnoreCase("nl"))
			return "DUT";
		else if (languageCode.equalsIgnoreCase("cs"))
			return "CZE";
		else if (languageCode.equalsIgnoreCase("it"))
			return "ITA";
		else if (languageCode.equalsIgnoreCase("pt"))
			return "POR";
		else if (languageCode.equalsIgnoreCase("hu"))
			return "HUN";
		else if (languageCode.equalsIgnoreCase("fi"))
			return "FIN";
		else if (languageCode.equalsIgnoreCase("fr"))
			return "FRE";
		else if (languageCode.equalsIgnoreCase("ko"))
			return "KOR";
		else if (languageCode.equalsIgnoreCase("th"))
			return "THA";
		else if (languageCode.equalsIgnoreCase("ru"))
			return "RUS";
		else if (languageCode.equalsIgnoreCase("da"))
			return "DAN";
		else if (languageCode.equalsIgnoreCase("nb"))
			return "NOR";
		else if (languageCode.equalsIgnoreCase("tr"))
			return "TUR";
		else if (languageCode.equalsIgnoreCase("sv"))
			return "SWE";
		else if (languageCode.equalsIgnoreCase("es"))
			return "ESM";
		else if (languageCode.equalsIgnoreCase("en"))
			return "ENG";
		else
			return "ENG";
	}


    /**
     * Logs in to the NAS system and opens the system session into mHttpSystem, mapping each login
     * exception to an error code on the controller. On any failure it leaves mHttpSystem null.
     */
    private void loginWithSystem(QCL_Server server, String connectToNasHost, int loginMethod,
                                 boolean checkMACO, QtsHttpCancelController cancelController,
                                 QBW_CommandResultController loginCommandResultController) {

        boolean loginSuccess = false;
        try {
            // Login and openSystem must succeed in this order; loginSuccess turns true only after
            // both.
            mHttpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, cancelController);
            mHttpSystem = (QtsHttpSystem) mHttpServer.openSystem();
            loginSuccess = true;
        } catch (QtsHttpSSLCertificateException err) {
            DebugLog.log("[QNAP]---==== setRequest Get SSLCertificateException");
            loginCommandResultController.setErrorCode(41);
            err.printStackTrace();
        } catch (QtsHttpForceSSLRedirectException err) {

            loginCommandResultController.setErrorCode(129);
            loginCommandResultController.setRedirectIpAddress(err.getRedirectIPAddress());
            loginCommandResultController.setRedirectPort(err.getRedirectPort());
            loginCommandResultController.setLastConnectionIP(connectToNasHost);
            err.printStackTrace();
        } catch (QtsHttpPasswordExpiryException err) {
            // checkMACO picks between 3 and 144; login passes false, so password problems give
            // 144.
            loginCommandResultController.setErrorCode((checkMACO) ? 3 : 144);
            err.printStackTrace();
        } catch (QtsHttpNeedTwoStepException err) {
            loginCommandResultController.setErrorCode(49);
            loginCommandResultController.setLostPhone(err.getLostPhone());
            loginCommandResultController.setEmergencyTryCount(Integer.toString(err.getEmergencyTryCount()));
            loginCommandResultController.setEmergencyTryLimit(Integer.toString(err.getEmergencyTryLimit()));
            err.printStackTrace();
        } catch (QtsHttpForceTwoStepException err) {
            // Forced two-step clears the saved token and records the connection type, so the next
            // attempt starts without it.
            loginCommandResultController.setErrorCode(135);
            loginCommandResultController.setLastConnectIPType(loginMethod);
            server.setQtoken("");
            err.printStackTrace();
        } catch (QtsHttpAuthorizationFailedException err) {
            loginCommandResultController.setErrorCode((checkMACO) ? 3 : 144);
            err.printStackTrace();
        } catch (QtsHttpResetAdminException err) {
            loginCommandResultController.setErrorCode((checkMACO) ? 3 : 144);
            err.printStackTrace();
        } catch (QtsHttpException err) {
            // Specific exceptions are caught first. A general failure is 6 when the login was
            // cancelled, 2 otherwise.
            if (!loginCommandResultController.isCancelled())
                loginCommandResultController.setErrorCode(2);
            else
                loginCommandResultController.setErrorCode(6);

            DebugLog.log("[QNAP]---" + err);
        } catch (Exception err) {
            loginCommandResultController.setErrorCode(2);
            err.printStackTrace();
        }

        // A failed login leaves no usable system session
        if (!loginSuccess) {
            // Cleared so callers can test mHttpSystem for null instead of reading the error code.
            mHttpSystem = null;
        }
    }

    /**
     * Builds the logged-in session and updates the server record when the login reply's status is
     * 1. The qmusicURL argument goes unread; the status comes from the reply itself. Otherwise it
     * returns the session passed in, unchanged.
     */
    private QCL_Session updateLoginSuccessInfo(QTSHttpMusicAPIResult qtshttpMusicAPIResult, String qmusicURL,
                                               String firmwareVersion, String modelName,String displayModelName, String nasCuid, QCL_Server server,
                                               QCL_Session session, String connectHost, String connectPort,
                                               int loginMethod, VlinkController1_1 vlinkController,
                                               boolean bCheckMAC0Success, QCL_IPInfoItem currentIPInfoItem,
                                               QBW_CommandResultController loginCommandResultController) {

        if (qtshttpMusicAPIResult != null && qtshttpMusicAPIResult.getResultData() != null) {
            mAuthLoginResultInfo = (AuthLoginResultInfo) qtshttpMusicAPIResult.getResultData();

            String status =  mAuthLoginResultInfo.getStatus();
            // An empty status or one other than 1 skips everything; a non-numeric status throws to
            // the caller.
            if (!TextUtils.isEmpty(status) && Integer.parseInt(status) == 1) {
                DebugLog.log("====Login success  Integer.parseInt(status)==");
                boolean isAdmin = mAuthLoginResultInfo.getIsAdmin().equals("1");
                String sid = mAuthLoginResultInfo.getSid();
                String serverUserID = mAuthLoginResultInfo.getUserId();
                String strFirmwareVersion = "";
                // Each value takes the argument when non-empty and the login reply's value
                // otherwise: an empty firmware with a reply of "5.0.1" uses "5.0.1".
                if (TextUtils.isEmpty(firmwareVersion) && !TextUtils.isEmpty(mAuthLoginResultInfo.getBuiltinFirmwareVersion())) {
                    strFirmwareVersion = mAuthLoginResultInfo.getBuiltinFirmwareVersion();
                }
                else {
                    strFirmwareVersion = firmwareVersion;
                }

                String strModelName = "";
                if (TextUtils.isEmpty(modelName) && !TextUtils.isEmpty(mAuthLoginResultInfo.getSystemModelName())) {
                    strModelName = mAuthLoginResultInfo.getSystemModelName();
                } else {
                    strModelName = modelName;
                }

                String strDisplayModelName = "";
                if (TextUtils.isEmpty(displayModelName) && !TextUtils.isEmpty(mAuthLoginResultInfo.getDisplayModelName())) {
                    strDisplayModelName = mAuthLoginResultInfo.getDisplayModelName();
                } else {
                    strDisplayModelName = displayModelName;
                }

                String strNasCuid = "";
                if (TextUtils.isEmpty(nasCuid) && !TextUtils.isEmpty(mAuthLoginResultInfo.getCuid())) {
                    strNasCuid = mAuthLoginResultInfo.getCuid();
                } else {
                    strNasCuid = nasCuid;
                }

                DebugLog.log("login strNasCuid : " + strNasCuid);
                DebugLog.log("login firmwareVersion : " + strFirmwareVersion);
                DebugLog.log("login modelName : " + strModelName);
                DebugLog.log("login displayModelName : " + strDisplayModelName);

                // The phone's address: first the call with true, then the call with false when the
                // first gives "".
                String ipAddr = QBW_NetworkUtil.getIPAddress(true);
                if (ipAddr.equals(""))
                    ipAddr = QBW_NetworkUtil.getIPAddress(false);

                // A new session replaces the empty one, carrying the user's credentials, sid, port
                // and SSL flag.
                session = new QCL_Session(server.getName(), connectHost, server.getUsername(), server.getPassword(),
                        isAdmin, sid, connectPort,
                        server.getSSL(), strFirmwareVersion, ipAddr);

                //Set other common attribute
                session.setSystemSid(mHttpSystem.getSid());
                // Needs mHttpSystem from loginWithSystem; verify and the session manager use the
                // verified period.
                session.setConnectiveType(QBW_NetworkUtil.getConnectiveType());
                session.setIsToGoBox(false);
                session.setVerifiedPeriod(SystemClock.uptimeMillis());
                session.setLoginMethod(loginMethod);
                // The vlink id comes from the live controller when available, otherwise from the
                // saved server.
                if (vlinkController != null && vlinkController.getCloudDeviceConnectionInfo() != null) {
                    session.setVlinkId(vlinkController.getCloudDeviceConnectionInfo().getVlinkId());
                } else {
                    session.setVlinkId(server.getVlinkId());
                }

                session.setServerUserID(serverUserID);
                session.setFirmwareVersion(strFirmwareVersion);
                session.setNASAppVersion(mAuthLoginResultInfo.getAppVersion());
                session.setExtraInfo("AuthLoginResultInfo", mAuthLoginResultInfo);
                // The server keeps its first identifier; the NAS value fills it only when it is
                // empty.
                if (TextUtils.isEmpty(server.getCuid()) && !TextUtils.isEmpty(strNasCuid))
                    server.setCuid(strNasCuid);

                DebugLog.log("====Login success  (bCheckMAC0Success == true)==");
                server.setLastConnectAddr(connectHost);

                // Two-step login passes no IP item, so its connect type comes from the controller.
                int connectType = (currentIPInfoItem != null)? currentIPInfoItem.getConnectIPType(): loginCommandResultController.getLastConnectIPType();

                server.setLastConnectType(connectType);
                server.setLastConnectPort(connectPort);
                server.setFWversoin(strFirmwareVersion);

                server.setModelName(strModelName);
                server.setDisplayModelName(strDisplayModelName);
                server.setIsQGenie(false);
                server.setSameNasConfirmSuccess(bCheckMAC0Success);
                // TAS display names mark the server as a TV remote server.
                if (strDisplayModelName.startsWith(QCL_BoxServerUtil.TAS_DEVICE)){
                    server.setTVRemoteServer(true);
                }
                // An auto TAS server still unnamed or using the default module name is renamed to
                // the display model name.
                if (server.isTVRemoteByAuto() && QCL_BoxServerUtil.isTASDevice() &&
                        (server.getName().isEmpty() || server.getName().equals(QCL_BoxServerUtil.TAS_DEFAULT_MODULENAME))) {
                    server.setName(strDisplayModelName);
                }
                // Each flag is true only for "1"; null or "" leaves it false.
                boolean configData = false;
                if (mAuthLoginResultInfo.getHomes() != null && !mAuthLoginResultInfo.getHomes().equals(""))
                    configData = (mAuthLoginResultInfo.getHomes().equals("1")) ? true : false;
                server.setUserHome(configData);
                configData = false;
                if (mAuthLoginResultInfo.getQsync() != null && !mAuthLoginResultInfo.getQsync().equals(""))
                    configData = (mAuthLoginResultInfo.getQsync().equals("1")) ? true : false;
                server.setQsyncFolderEnable(configData);

                configData = false;
                if (mAuthLoginResultInfo.getRecycle() != null && !mAuthLoginResultInfo.getRecycle().equals(""))
                    configData = (mAuthLoginResultInfo.getRecycle().equals("1")) ? true : false;
                server.setRecycle(configData);

                //Vlink
                if (server.getInternalHttpPort() <= 0 || server.getInternalHttpsPort() <= 0) {
                    // Missing internal or external ports are filled from the cloud connection
                    // info; vlinkController needs connection info here.
                    if (vlinkController != null) {
                        server.setInternalHttpPort(vlinkController.getCloudDeviceConnectionInfo().getInternalPort());
                        server.setInternalHttpsPort(vlinkController.getCloudDeviceConnectionInfo().getInternalSslPort());
                    }
                }

                // External ports are filled the same way, only when one of them is missing.
                if (server.getExternalHttpPort() <= 0 || server.getExternalHttpsPort() <= 0) {
                    if (vlinkController != null) {
                        server.setExternalHttpPort(vlinkController.getCloudDeviceConnectionInfo().getExternalPort());
                        server.setExternalHttpsPort(vlinkController.getCloudDeviceConnectionInfo().getExternalSslPort());
                    }
                }

                // A known internal port wins. Otherwise, with SSL off and
                // compareNASFWversion("4.0.0", firmware) >= 0, connect types 4 and 5 or loopback
                // use the SSL-off default port, and other addresses the connected port.
                if (server.getInternalHttpPort() > 0) {
                    server.setSystemPort(Integer.toString(server.getInternalHttpPort()));
                } else {
                    // When neither branch sets a port, the server keeps its old system port, and
                    // the failed flag below is still set.
                    if (CommonResource.compareNASFWversion("4.0.0", strFirmwareVersion) >= 0 && server.getSSL().equals("0")) {
                        if (currentIPInfoItem != null) {
                            if (currentIPInfoItem.getConnectIPType() == 4 ||
                                    currentIPInfoItem.getConnectIPType() == 5)
                                server.setSystemPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF);
                            else
                                server.setSystemPort(connectPort);
                        } else {
                            if (connectHost.equals("127.0.0.1"))
                                server.setSystemPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF);
                            else
                                server.setSystemPort(connectPort);
                        }
                    }
                    // Marks that the system port had to be guessed here instead of read from the
                    // NAS.
                    server.setSystemCmdProcessFailed(true);
                }

                // The SSL port follows the same rules with SSL on and the SSL-on default port.
                if (server.getInternalHttpsPort() > 0) {
                    server.setSystemSSLPort(Integer.toString(server.getInternalHttpsPort()));
                } else {
                    if (CommonResource.compareNASFWversion("4.0.0", strFirmwareVersion) >= 0 && server.getSSL().equals("1")) {
                        if (currentIPInfoItem != null) {
                            if (currentIPInfoItem.getConnectIPType() == 4 ||
                                    currentIPInfoItem.getConnectIPType() == 5)
                                server.setSystemSSLPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON);
                            else
                                server.setSystemSSLPort(connectPort);
                        } else {
                            if (connectHost.equals("127.0.0.1"))
                                server.setSystemSSLPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON);
                            else
                                server.setSystemSSLPort(connectPort);
                        }
                    }
                    server.setSystemCmdProcessFailed(true);
                }

                // With SSL on, the server's certificate is whitelisted so later HTTPS requests to
                // it are accepted.
                if (server.getSSL().equals("1"))
                    CertificateHelper.addWhiteList(server.getUniqueID());

                // The tried-address lists are cleared so a later login starts fresh.
                server.cleanLoginRelatedList();
                session.setServer(server);             //Set server-related parameters

                // 0 marks success for the caller, replacing the 81 left by authentication.
                loginCommandResultController.setErrorCode(0);

                DebugLog.log("QNAP----====Login SUCCESS===");
                DebugLog.log("QNAP----Login SUCCES session serverHost:" + session.getServerHost());

                // The new session becomes the one later requests use, before the session manager
                // returns it.
                mSession = session;
            }
        }

        return session;
    }

    /**
     * Collects identifier, firmware, model and display model from the system session. When
     * QCL_HelperUtil says they are incomplete, it refreshes the system info and reads them again;
     * empty values never overwrite filled ones.
     */
    private QCL_NASRelatedInfo updateRelatedNasInfo(QtsHttpCancelController httpCancelController) {

        QCL_NASRelatedInfo nasRelatedInfo = new QCL_NASRelatedInfo();

        QtsHttpSystem httpSystem = mHttpSystem;
        if (httpSystem != null) {
            if (!TextUtils.isEmpty(httpSystem.getCuid())) {
                nasRelatedInfo.setCuid(mHttpSystem.getCuid());
            }

            if (!TextUtils.isEmpty(httpSystem.getFWversion())) {
                nasRelatedInfo.setFwVersion(mHttpSystem.getFWversion());
            }

            if (!TextUtils.isEmpty(httpSystem.getModelName())) {
                nasRelatedInfo.setModelname(mHttpSystem.getModelName());
            }

            if (!TextUtils.isEmpty(httpSystem.getDisPlayModelName())) {
                nasRelatedInfo.setDisplayModelname(mHttpSystem.getDisPlayModelName());
            }
        }

        // Only an incomplete set costs the extra request, and only when a server object exists.
        boolean needCallSysinfoReq = QCL_HelperUtil.needCallSysinfoReq(nasRelatedInfo);

        if (needCallSysinfoReq && mHttpServer != null) {
            mHttpServer.refreshSystemInfo("", httpCancelController);
            // Re-read after the refresh in case it replaced the system object.
            httpSystem = mHttpSystem;
            if (httpSystem != null) {
                if (!TextUtils.isEmpty(httpSystem.getCuid())) {
                    nasRelatedInfo.setCuid(mHttpSystem.getCuid());
                }
                if (!TextUtils.isEmpty(httpSystem.getFWversion())) {
                    nasRelatedInfo.setFwVersion(mHttpSystem.getFWversion());
                }
                if (!TextUtils.isEmpty(httpSystem.getModelName())) {
                    nasRelatedInfo.setModelname(mHttpSystem.getModelName());
                }
                if (!TextUtils.isEmpty(httpSystem.getDisPlayModelName())) {
                    nasRelatedInfo.setDisplayModelname(mHttpSystem.getDisPlayModelName());
                }
            }
        }

        return nasRelatedInfo;
    }

    /**
     * Null-safe cancel test; a null controller never counts as cancelled.
     */
    private boolean isCommandResultCanceled(QBW_CommandResultController loginCommandResultController) {
        return (loginCommandResultController != null && loginCommandResultController.isCancelled());
    }

    /**
     * Tells the login listener which address is being tried. The adminPwd parameter receives the
     * port from login and only has to be non-empty.
     */
    private void updateLoginStatusToUI(QBW_LoginStatusListener loginStatusListener,
                                       String qmusicURL, String adminPwd,
                                       int connectTypeValue, int connectOption) {
        // Nothing is shown when the listener is missing or the address or port is empty.
        if (loginStatusListener != null && !TextUtils.isEmpty(qmusicURL) && !TextUtils.isEmpty(adminPwd) && loginStatusListener != null) {
            try {
                if (qmusicURL.equalsIgnoreCase("my_qnap_cloud_link") || qmusicURL.equalsIgnoreCase("my_qnap_cloud_link_retry"))
                    qmusicURL = "127.0.0.1";  //For myQNAPcloud link

                DebugLog.log("0916 ------------------------------");
                DebugLog.log("0916 addr : " + qmusicURL);
                DebugLog.log("0916 connectVersion : " + connectTypeValue);
                DebugLog.log("0916 connectType : " + connectOption);

                // Loopback shows the cloud-link string built from version and type; other
                // addresses are shown resolved to an IP.
                String displayStr = (qmusicURL.equalsIgnoreCase("127.0.0.1")) ?
                        QCL_CloudLinkUtil.getConnectTypeDisplayString(connectTypeValue, connectOption) : qmusicURL;

                displayStr = QCL_BoxServerUtil.transferHostNameToIP(displayStr);
                DebugLog.log("0916 display : " + displayStr);

                loginStatusListener.notifyConnectionTypeChange(displayStr);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    /* 2 step verification*/
    @Override
    public int sendSecurityCodeByMail(QCL_Server server, QBW_CommandResultController loginCommandResultController) {
        // Sends the emergency code mail using the address and port saved by the login. It returns
        // 1 when sent, -1 when the mail service is disabled, and 0 for other failures.
        String qmusicURL = loginCommandResultController.getLastConnectionIP();
        String nasPort = loginCommandResultController.getLastConnectionPort();
        VlinkController1_1 vlinkController = loginCommandResultController.getVlinkController();
        int ret = 0;
        try {
            QtsHttpServerInfo serverInfo = CommonResource.generateQtsHttpServerInfo(qmusicURL, server);
            mHttpServer = CommonResource.generateQtsHttpServer(mContext, serverInfo, server, qmusicURL, nasPort, vlinkController);

            // Any failure leaves mHttpServer as built above, which the count refresh below still
            // uses.
            mHttpServer.send2StepEmergencyMail(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
            ret = 1;
        } catch (QtsHttp2StepMailFailedToSendException err) {
            DebugLog.log(err);
            err.printStackTrace();
        } catch (QtsHttp2StepMailFailedServiceDisabledException err) {
            DebugLog.log(err);
            err.printStackTrace();
            // Only the disabled-service failure gets its own code; a mail that failed to send
            // stays 0.
            ret = -1;
        } catch (Exception err) {
            DebugLog.log(err);
            err.printStackTrace();
        }

        //For updating the emergency try count
        try {
            // Reopens the system in every outcome so the controller gets the current emergency try
            // count and limit.
            mHttpSystem = (QtsHttpSystem) mHttpServer.openSystem();

            if (mHttpSystem != null) {
                loginCommandResultController.setEmergencyTryCount(mHttpSystem.getEmergencyTryCount());
                loginCommandResultController.setEmergencyTryLimit(mHttpSystem.getEmergencyTryLimit());
            }

        } catch (Exception err) {
            DebugLog.log(err);
            err.printStackTrace();
        }

        return ret;
    }

    /**
     * Fetches the security question text, in the language picked from the locale, from the address
     * and port saved by the login. It returns "" for a null server or on any failure.
     */
    @Override
    public String getSecurityQuestion(QCL_Server server, QBW_CommandResultController loginProgressDialog) {
        String questionStr = "";
        if (server != null) {
            QtsHttpServer httpServer;
            String qmusicURL = loginProgressDialog.getLastConnectionIP();
            String nasPort = loginProgressDialog.getLastConnectionPort();
            VlinkController1_1 vlinkController = loginProgressDialog.getVlinkController();
            try {
                QtsHttpServerInfo serverInfo = CommonResource.generateQtsHttpServerInfo(qmusicURL, server);
                httpServer = CommonResource.generateQtsHttpServer(mContext, serverInfo, server, qmusicURL, nasPort, vlinkController);
                questionStr = httpServer.get2StepSecurityQuestion(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController(), securityQuestionLanguageMapping());
            } catch (Exception err) {
                questionStr = "";
                DebugLog.log(err);
                err.printStackTrace();
            }
        }

        return questionStr;
    }



    /**
     * Always returns null; security login is not offered through this API.
     */
    @Override
    public QCL_Session loginWithSecurityLogin(QBW_AuthInfo qbw_authInfo, QBW_SecurityLoginInfo qbw_SecurityLoginInfo, QBW_CommandResultController loginCommandResultController) {
        return null;
    }

    /**
     * Always returns false; there is no separate sync logout here.
     */
    @Override
    public boolean qsyncLogout(QCL_Session session, QBW_CommandResultController qbw_commandResultController) {
        return false;
    }

    /**
     * Always returns 0 without a request.
     */
    @Override
    public int getQsyncSid(QCL_Session session, QBW_CommandResultController qbw_commandResultController) {
        return 0;
    }

    /**
     * Always returns null.
     */
    @Override
    public QBW_SecurityLoginInfo cancelSecurityLogin(int verifyCode, String transID, QCL_Server server, QBW_CommandResultController qbw_CommandResultController) {
        return null;
    }

    /**
     * Does nothing; the server info is rebuilt per request instead.
     */
    @Override
    public void updateQDKServerInfo(QCL_Session currentSession) {

    }

    /**
     * Always returns null; security login cannot be started here.
     */
    @Override
    public QBW_SecurityLoginInfo startSecurityLogin(int ipType, QCL_Server server, QBW_CommandResultController qbw_CommandResultController) {
        return null;
    }

    /**
     * Always returns true, so the station status never blocks a session.
     */
    @Override
    public boolean validateStationStatus(QCL_Session session, QBW_CommandResultController loginCommandResultController) {
        return true;
    }

    //======================================================================================
    // Older screens' forms (mediacenter/...): their lists are rows of HashMaps made by
    // CommonResource.audioEntryToRow from the current calls' entries; rows are appended, as the
    // older screens page by adding to the list they pass.
    //======================================================================================

    /**
     * For the server the app is logged in to (CommonResource.getServerInfo()).
     */
    public MusicStationAPI(Context context) {
        // The info read below is what updateLoginSuccessInfo stores on the session under the same
        // key; with no session yet, the version and permission checks see no login info.
        this(context, CommonResource.getServerInfo());
        // the login's info (app version, rights) as the logged-in API has it, for the version checks
        if (CommonResource.getSessionInfo() != null)
            updateAuthLoginResultInfo((AuthLoginResultInfo) CommonResource.getSessionInfo().getExtraInfo("AuthLoginResultInfo"));
    }

    /**
     * Fetches with the default ascending sort and appends the entries as rows only on success, so
     * a failure leaves the list as it was.
     */
    public int getMusicList(ArrayList<HashMap<String, Object>> list, int type, int pageSize, int page) {
        QCL_AudioListInfo info = new QCL_AudioListInfo();
        // pageSize and page go into the third and fourth arguments of the newer overload in that
        // order.
        int ret = getMusicList(info, type, pageSize, page, QtsMusicStationDefineValue.MusicSortingType.DEFAULT,
                QtsMusicStationDefineValue.SortingDirection.ASC);
        if (ret == 0)
            CommonResource.addAudioListToRows(info, list);
        return ret;
    }

    /**
     * Like the newer getSpecificList with default ascending sort and artistView 0, so an artist
     * gives its song list, not its albums.
     */
    public int getSpecificList(ArrayList<HashMap<String, Object>> list, String linkID, int type, int pageSize, int page) {
        QCL_AudioListInfo info = new QCL_AudioListInfo();
        int ret = getSpecificList(info, linkID, type, pageSize, page, QtsMusicStationDefineValue.MusicSortingType.DEFAULT,
                QtsMusicStationDefineValue.SortingDirection.ASC, 0);
        if (ret == 0)
            CommonResource.addAudioListToRows(info, list);
        return ret;
    }

    /**
     * All favourites as rows, default ascending sort; rows are added only on success.
     */
    public int getMyFavorite(ArrayList<HashMap<String, Object>> list) {
        QCL_AudioListInfo info = new QCL_AudioListInfo();
        int ret = getMyFavorite(info, QtsMusicStationDefineValue.MusicSortingType.DEFAULT,
                QtsMusicStationDefineValue.SortingDirection.ASC);
        if (ret == 0)
            CommonResource.addAudioListToRows(info, list);
        return ret;
    }

    /**
     * Random items as rows; it uses the silent network check of the newer overload.
     */
    public int getRandomList(ArrayList<HashMap<String, Object>> list, int type, int number) {
        QCL_AudioListInfo info = new QCL_AudioListInfo();
        int ret = getRandomList(info, type, number);
        if (ret == 0)
            CommonResource.addAudioListToRows(info, list);
        return ret;
    }

    /**
     * Random playlist songs as rows, with radio entries dropped outside music-remote mode.
     */
    public int getRandomPlayistSongs(ArrayList<HashMap<String, Object>> list) {
        QCL_AudioListInfo info = new QCL_AudioListInfo();
        int ret = getRandomPlayistSongs(info);
        if (ret == 0)
            CommonResource.addAudioListToRows(info, list);
        return ret;
    }

    /**
     * Playlists as rows; an empty result returns 0 and adds no rows.
     */
    public int getPlaylist(ArrayList<HashMap<String, Object>> list, int type, int pageSize, int page) {
        QCL_AudioListInfo info = new QCL_AudioListInfo();
        int ret = getPlaylist(info, type, pageSize, page, QtsMusicStationDefineValue.MusicSortingType.DEFAULT,
                QtsMusicStationDefineValue.SortingDirection.ASC);
        if (ret == 0)
            CommonResource.addAudioListToRows(info, list);
        return ret;
    }

    /**
     * A playlist's songs as rows; allowRadio enables the radio filter of the newer overload.
     */
    public int getSpecificPlaylist(ArrayList<HashMap<String, Object>> list, String linkID, int type, int pageSize, int page,
            boolean allowRadio) {
        QCL_AudioListInfo info = new QCL_AudioListInfo();
        int ret = getSpecificPlaylist(info, linkID, type, pageSize, page, allowRadio,
                QtsMusicStationDefineValue.MusicSortingType.DEFAULT, QtsMusicStationDefineValue.SortingDirection.ASC);
        if (ret == 0)
            CommonResource.addAudioListToRows(info, list);
        return ret;
    }

    /**
     * The songs matching keyword in mode "all", "album", "artist" or "name" (the title), all of
     * them in one call.
     */
    public int getSearchSongList(ArrayList<HashMap<String, Object>> list, String keyword, String mode) {
        // FragmentCase.NONE reaches the plain song search, sending page 0 and size 0, with mode as
        // the collection.
        QCL_AudioListInfo info = new QCL_AudioListInfo();
        int ret = getSearchSongList(info, CommonDefineValue.FragmentCase.NONE, 0, 0, QtsMusicStationDefineValue.MusicSortingType.DEFAULT,
                QtsMusicStationDefineValue.SortingDirection.ASC, keyword, mode);
        if (ret == 0)
            CommonResource.addAudioListToRows(info, list);
        return ret;
    }

    /**
     * A song's cover as a picture (older screens' form): read from the cover cache
     * (QCL_QNAPCommonResource.getAvailableCacheDirPath) where it is kept under the SHA-256 of
     * cacheName plus "size=l" (large) or "size=s", else fetched with getAudioCoverBytes and kept
     * there. The NAS gives one size; large only names the cache entry. Null when the song has no
     * cover.
     */
    public android.graphics.Bitmap getAudioCover(String path, boolean large, String cacheName) throws OutOfMemoryError, Exception {
        // The cache file name is the SHA-256 of cacheName plus the size suffix: large and small
        // requests for the same song are kept as separate files.
        java.io.File cacheFile = new java.io.File(QCL_QNAPCommonResource.getAvailableCacheDirPath(mContext),
                com.qnapcomm.common.library.util.QCL_HashUtil.computeSha256HexString(cacheName + (large ? "size=l" : "size=s")));
        // A cached file that fails to decode falls through to a fresh download, which then
        // overwrites it.
        if (cacheFile.exists()) {
            android.graphics.Bitmap cached = android.graphics.BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            if (cached != null)
                return cached;
        }
        // The request always asks for the remote cover (isLocal false); an empty byte array counts
        // as no cover.
        byte[] coverBytes = getAudioCoverBytes(path, false);
        if (coverBytes == null || coverBytes.length == 0)
            return null;
        android.graphics.Bitmap cover = android.graphics.BitmapFactory.decodeByteArray(coverBytes, 0, coverBytes.length);
        // Only bytes that decode to a picture are cached, so a broken download is never stored.
        if (cover != null) {
            java.io.FileOutputStream out = null;
            try {
                // A write failure is logged and the decoded cover is still returned; a failure
                // while closing is thrown to the caller.
                out = new java.io.FileOutputStream(cacheFile);
                out.write(coverBytes);
            } catch (java.io.IOException e) {
                DebugLog.log(e);
            } finally {
                // The stream is closed even after a failed write.
                if (out != null)
                    out.close();
            }
        }
        return cover;
    }
}
