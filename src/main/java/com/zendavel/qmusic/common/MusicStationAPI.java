package com.zendavel.qmusic.common;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttpapi.musicstation.AuthLoginResultInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.QTSHttpMusicAPIResult;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationUtil;
import com.zendavel.qdk.qtshttpapi.musicstation.ResultController;
import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.qnapcomm.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.common.library.datastruct.QCL_DomainIPList;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class wraps ResultController requests behind int result codes: 0 for success, -1 for
 * failure or no network, and -9 when no controller is available. It also logs the elapsed time of
 * each call. The result is kept in the shared field mRet, which every public call resets before
 * doing anything else.
 */
public class MusicStationAPI implements QBW_AuthenticationAPI {
    private static final String TAG = "[QNAP]---";
    /**
     * Loopback address, used as the host when connecting through the local tunnel.
     */
    public static final String TUTK_TUNNEL_HOST = "127.0.0.1";

    private static Context mContext = null;
    private static QtsHttpSystem mHttpSystem = null;
    public static final String SEARCH_ALL = "all";
    public static final String SEARCH_NAME = "name";
    public static final String SEARCH_ARTIST = "artist";
    public static final String SEARCH_ALBUM = "album";

    private static final String MUSIC_STATION_ID = "musicStation";

    private static final String SSLOFF_WEB_NUMBER = "80";
    private static final String SSLON_WEB_NUMBER = "8081";

    /**
     * Connection method codes. METHOD_NONE is -1 and the real methods start at 0.
     */
    public static final int METHOD_NONE = -1;
    public static final int METHOD_HOST = 0;
    public static final int METHOD_LOCAL = 1;
    public static final int METHOD_MYCLOUDNAS = 2;
    public static final int METHOD_DDNS = 3;
    public static final int METHOD_EXTERNAL = 4;

    public static final int METHOD_TUTK_TUNNEL = 5;
    public static final int METHOD_TUTK_TUNNEL_RETRY = 6;

    public static final int PLATFORM_NONE = 0;
    public static final int PLATFORM_ARM = 1;
    public static final int PLATFORM_X86 = 2;

    /**
     * List modes shared across screens. Only ALBUM, SONG, ARTIST and GENRE are accepted by
     * getRandomList.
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
     * Operation codes accepted by fileOperation(). FILE_OPERATION_NONE and unknown codes return
     * -1.
     */
    public static final int FILE_OPERATION_NONE = 0;
    public static final int FILE_OPERATION_DELETE = 1;
    public static final int FILE_OPERATION_RECOVERY = 2;
    public static final int FILE_OPERATION_CLEAR_TRASH_CAN = 3;
    public static final int FILE_OPERATION_MOVE_TO_PRIVATE_COLLECTION = 4;
    public static final int FILE_OPERATION_MOVE_TO_PUBLIC_AREA = 5;

    public static final int TWO_STEP_VERIFY_BY_ANSWER = 0;
    public static final int TWO_STEP_VERIFY_BY_CODE = 1;
    public static final int TWO_STEP_VERIFY_BY_NORMAL = 2;

    private ResultController mController = null;
    /**
     * This is overwritten at the start of each public request and returned at its end, so it only
     * holds the latest call's outcome.
     */
    private int mRet = 0;

    private int mTotalSize = 0;
    private boolean mSortByTrack = false;
    private boolean mIsMusicRemoteMode = false;

    private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
    private QBW_CommandResultController mGetFileResultController = new QBW_CommandResultController();

    private AuthLoginResultInfo mAuthLoginResultInfo = null;

    private NetworkStatusListener mNetworkStatusListener = new NetworkStatusListener();
    private Handler mHandler = null;

    private Thread mNetworkStatusThread = null;
    private Thread mGetSessionThread = null;

    private QCL_Session mSession = null;

    private QCL_Server mServer = null;
    private QtsHttpServer mHttpServer = null;

    private QtsHttpCancelController mCancelController = new QtsHttpCancelController();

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
     * This reads the static shared context, so a context must be set when it runs.
     */
    final Runnable mUpdateNetworkResults = new Runnable() {
        public void run() {
            CommonResource.toastMessage(mContext, mContext.getString(R.string.no_network), Toast.LENGTH_LONG);
        }
    };

    public MusicStationAPI(Context context, QCL_Server server) {
        DebugLog.log("context: " + context + " server: " + server);

        // The context is static and shared by every instance, so only the first non-null context
        // is kept, and it is stored as the application context. Later constructors keep the first
        // one even when given a different context, until reset() clears it.
        if (mContext == null) {
            mContext = null != context ? context.getApplicationContext() : null;
        }
        mServer = server;

        // The controller gets the context as passed, not the application context stored above.
        mController = ResultController.getInstance();
        mController.init(context);

        try {
            // new Handler() binds to the calling thread's Looper and throws on a thread without
            // one. The exception is only logged, so mHandler stays null and network-status
            // callbacks then post nothing.
            if (null == mHandler) {
                mHandler = new Handler();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * This clears only the static context shared by all instances. The session, server and handler
     * of this instance are kept.
     */
    public void reset() {
        DebugLog.log("reset()");
        mContext = null;
    }

    /**
     * This is the only synchronized member. Other methods read mSession without locking.
     */
    public synchronized void setSession(QCL_Session session) {
        mSession = session;
    }

    /**
     * This uses the session passed in, not mSession, and does no network check. It returns 0 even
     * when the server gave no data. On success the caller's domainIPList is updated in place.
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
     * Marks an item as coming from the server, not local storage or cache, using string values
     * rather than booleans.
     */
    private void fillInfoToList(HashMap<String, Object> item) {
        item.put("IsLocal", "false");
        item.put("IsFromCache", "false");
    }

    /**
     * Only LIST_MODE_ALBUM, LIST_MODE_SONG, LIST_MODE_ARTIST and LIST_MODE_GENRE are handled. Any
     * other type is logged and returns -1. The result is copied into the caller's audiolist_info,
     * which may be null, and success is still reported.
     */
    public int getRandomList(QCL_AudioListInfo audiolist_info, int type, int number) {
        mRet = -1;
        boolean network_status = checkNetworkAvailable(false);

        if (!network_status) {
            return mRet;
        }
        long start = System.currentTimeMillis();
        if (mController != null) {
            // Called before each request that uses mSession.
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
                // result stays null here, so the method falls through and returns -1.
                default:
                    DebugLog.logE("Get random listinvalid type mode");
                    break;
            }
            if (null != result && null != result.getResultData()) {
                QCL_AudioListInfo returnAudioListInfo = (QCL_AudioListInfo) result.getResultData();
                if (null != returnAudioListInfo) {
                    if (null != audiolist_info) {
                        audiolist_info.setAudioEntryList(returnAudioListInfo.getAudioEntryList());
                        // If the server reports a total of 0 but returns entries, the entry count
                        // is used as the total. For example, a total of 0 with 25 entries gives
                        // 25. If the total is 0 and the list is empty or null, the caller's
                        // previous total is left as it was.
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
        DebugLog.log("getRandomList() time: " + use + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * This is the same as the other overload, but it appends entries to a plain list and takes a
     * timeout in milliseconds.
     */
    public int getRandomList(ArrayList<QCL_AudioEntry> audiolist, int type, int number, int timeout) {
        mRet = -1;
        boolean network_status = checkNetworkAvailable(true);

        if (!network_status) {
            return mRet;
        }
        long start = System.currentTimeMillis();
        // Any negative timeout becomes 2 * 60 * 1000 = 120000 ms. A timeout of 0 is passed through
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
                // The entries are appended, not replacing what the caller's list already holds.
                // The result is 0 whenever the server returned data, even if audiolist is null and
                // nothing was added.
                if (null != returnAudioListInfo && null != audiolist && null != returnAudioListInfo.getAudioEntryList()) {
                    audiolist.addAll(returnAudioListInfo.getAudioEntryList());
                }
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        long use = System.currentTimeMillis() - start;
        DebugLog.log("getRandomList() time: " + use + "ms ,result: " + mRet);
        return mRet;
    }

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
            // TUNEIN searches ignore page, pageSize and collection and send the sort settings
            // instead. The other cases send paging and collection and ignore the sort settings.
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
     * The filter is passed to the controller as given. The sort type and direction are turned into
     * the server's string form first.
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
     * start and total are passed straight through as the paging window. On success the three
     * per-category keyword totals are copied along with the list.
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

        // There is no else branch here, so with no controller this method returns -1 rather than
        // -9.
        if (mController != null) {
            checkSession();
            String musicSort = "";
            String sortDirection = "";
            // KEYWORD searches send empty sort strings, and the given sorting type and direction
            // are ignored.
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
                        // These per-category counts are copied as reported, with no fallback to
                        // the list size.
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
     * genieItem must not be null, because its song ID is read once a controller is present.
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
     * type, objectID and rating are forwarded to the server unchanged. Only a true result from the
     * controller gives 0.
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
     * This dispatches to the matching single-operation method, which does its own network check.
     * An unknown operation returns -1 without touching the network.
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
     * path is forwarded unchanged. Only a true result from the controller gives 0, and a false one
     * leaves -1.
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

}
