package com.zendavel.qmusic.common;
import com.zendavel.qdk.qtshttpapi.musicstation.QTSHttpMusicAPIResult;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.ResultController;
import com.qnapcomm.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.datastruct.multizone.QCL_BluetoothDeviceInfo;
import com.qnapcomm.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.qnapcomm.common.library.datastruct.multizone.QCL_DmcPlayersList;
import com.qnapcomm.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wraps the ResultController music-station requests. Each call returns an int: 0 on success, -5
 * when checkNetworkAvailable fails, -6 for a null list or a null/empty id, -9 when no controller
 * is set, and -1 otherwise. Playback commands and playlist reads pass true to
 * checkNetworkAvailable, while device, player and status reads pass false. Results are appended to
 * the caller's list with addAll, and the list is never cleared first, so repeated calls accumulate
 * entries.
 */
public class MusicStationAPI implements QBW_AuthenticationAPI {
    private QCL_Session mSession;
    private ResultController mController;
    private QBW_CommandResultController mCommandResultController;
    /**
     * Shared return code written only by getNasAudioOutputList and the two Bluetooth methods.
     * Every other method keeps its result in a local.
     */
    private int mRet;

    public QCL_Session getSession() {
        return mSession;
    }

    // Get Nas Audio Output List
    public int getNasAudioOutputList(ArrayList<QCL_RenderDeviceInfo> renderList) {
        // Starts at -1 so a null result or a rejected count falls through and returns -1. The -6
        // return below leaves the field at -1.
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

            QTSHttpMusicAPIResult result = mController.getNasAudioOutputList(mSession, mCommandResultController, hasMediaStreamingAddOn());
            if (result != null) {
                String countStr = result.getRenderDeviceCount();
                // The list is accepted only if the count string is non-empty, parses to exactly
                // the list size, and the shared controller reports error code 81. For example,
                // count "3" with 3 devices and code 81 is accepted, but "3" with 2 devices is
                // rejected. A non-numeric count makes Integer.parseInt throw NumberFormatException
                // out of this method.
                if (countStr == null || countStr.equals("") || Integer.parseInt(countStr) != result.getRenderDeviceList().size() || mCommandResultController.getErrorCode() != 81) {
                    DebugLog.log("getNasAudioOutputList() device count: " + result.getRenderDeviceCount() + " != render device list: " + result.getRenderDeviceList().size());
                } else {
                    // Devices are gathered here and appended in one addAll, so renderList gains
                    // nothing unless the whole check above passed.
                    ArrayList<QCL_RenderDeviceInfo> tempArrayList = new ArrayList<QCL_RenderDeviceInfo>();
                    // The first pass only decides whether a NAS USB or analog device is present.
                    // The second pass filters on that answer, so the first pass must run over the
                    // whole list before any device is added.
                    boolean specialDevice = false;
                    for (QCL_RenderDeviceInfo deviceInfo : result.getRenderDeviceList()) {
                        if (deviceInfo.getBaseDeviceType() == "Nas usb device" || deviceInfo.getBaseDeviceType() == "Nas analog device") {
                            specialDevice = true;
                            break;
                        }
                    }
                    for (QCL_RenderDeviceInfo deviceInfo : result.getRenderDeviceList()) {
                        if (specialDevice) {
                            if (deviceInfo.getBaseDeviceType() == "Nas alsa usb device" || deviceInfo.getBaseDeviceType() == "Nas alsa analog device" || deviceInfo.getBaseDeviceType() == "Nas alsa hdmi device") {
                                // Skip the ALSA USB, analog and HDMI outputs when a NAS USB or analog device exists.
                            } else {
                                tempArrayList.add(deviceInfo);
                            }
                        } else {
                            tempArrayList.add(deviceInfo);
                        }
                    }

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

            QTSHttpMusicAPIResult result = mController.getDmcRenderList(mSession, mCommandResultController, 120 * 1000);
            if (result != null) {
                String countStr = result.getRenderDeviceCount();
                // Same acceptance rule as getNasAudioOutputList, but a rejected or null result is
                // reported as -1 through the local ret.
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

            // The library call returns true or false, and that boolean is the only success signal
            // here. The controller error code is not checked.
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

    public int getDmcPlaylist(String playerId,String actionFunction, ArrayList<QCL_AudioEntry> result_list) {

        if (!checkNetworkAvailable(true)) {
            return -5;
        }

        // actionFunction is not part of this check. A null value throws NullPointerException at
        // equalsIgnoreCase below.
        if (playerId == null || playerId.equals("") || result_list == null) {
            return -6;
        }

        int ret;
        System.currentTimeMillis();
        if (mController != null) {
            checkSession();

            QTSHttpMusicAPIResult result;
            // Only "DLNA", matched in any case, selects the DLNA list. Every other value reads the
            // AirPlay list.
            if(actionFunction.equalsIgnoreCase("DLNA")){
                result = mController.getDlnaPlaybackList(mSession, mCommandResultController, playerId);
            }else{
                result = mController.getAirplayPlaybackList(mSession, mCommandResultController, playerId);
            }
            // A code other than 81 is only logged. The result is still used if it carries data.
            if(mCommandResultController.getErrorCode() != 81 ) {
                DebugLog.log("EmptyListCheck - errorCode isn't RESULT_OK");
            }
            // Success depends only on non-null result data. An entry list that is null or empty
            // still returns 0 with nothing added.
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
                // The result data must be a HashMap whose "GetFileList" value is a HashMap array.
                // Any other shape throws ClassCastException. A missing key gives null and returns
                // 0 with nothing added.
                @SuppressWarnings("unchecked")
                HashMap<String, Object>[] getFileList = (HashMap<String, Object>[]) ((HashMap<String, Object>) result.getResultData()).get("GetFileList");

                if (getFileList != null) {
                    for (int i = 0; i < getFileList.length; i++) {
                        // Each map goes through fillInfoToList before it is added. The same map
                        // object is then appended, not a copy.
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
                        // Same enrichment-then-append order as getDlnaPlaylist.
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
            // A fresh result controller is used for the status request, so the shared
            // mCommandResultController keeps the error code from the previous call.
            QBW_CommandResultController getDmcPlayerStatusController = new QBW_CommandResultController();
            checkSession();

            QTSHttpMusicAPIResult result = mController.getDmcPlayerStatus(mSession, getDmcPlayerStatusController, playerId);
            // Unlike the command methods, success here also requires error code 81 from that local
            // controller.
            if (result != null && getDmcPlayerStatusController.getErrorCode() == 81) {
                // Only a status whose app type is "MusicStation", in any case, is copied into
                // dmcStatus. Any other player leaves dmcStatus untouched and returns -1.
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

            // A negative start index becomes 0, while larger values pass unchanged. A song count
            // outside 1..100 is replaced by 50. For example, -4 becomes 0, 0 or 150 becomes 50,
            // and 100 is kept.
            int tempIndex = Math.max(startIndex, 0);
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
            // Negative positions are raised to 0. No upper limit is applied.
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

            // The index is passed as given. Unlike seek and volume, it is not clamped.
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
            // A type of 0 or below becomes 1, and positive values are kept. For example, -2
            // becomes 1 and 3 stays 3.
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

            // setDmcPlayMode takes the session, player id, mode and controller in that order,
            // unlike the other set calls that take the controller second.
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
            // Volume is clamped to 0..100. For example, -5 becomes 0, 130 becomes 100, and 40
            // stays 40.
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
                // Only the player count is compared with the list size here. The controller error
                // code is not required to be 81.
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

    public boolean isCloudlinkConnection() {
        boolean result = false;
        if (mSession != null && mSession.getServerHost().equals("127.0.0.1")) {
            result = true;
        }
        return result;
    }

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
                // Same acceptance rule as getNasAudioOutputList: the count must match the list
                // size and the error code must be 81, or mRet stays -1.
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
                // Same count, size and error-code rule as getBluetoothDeviceHistory, applied to
                // the scan result.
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

}
