/*
 * Holds one parsed music-service reply for the caller to read. ResultController builds it with the
 * result data and, for the device and status requests, also calls the package-private setters.
 * Callers outside the package cannot reach those setters. Which fields are filled depends on the
 * request, so a caller reads the ones its request fills and finds the rest at their starting
 * values.
 */
package com.zendavel.qdk.qtshttpapi.musicstation;

import com.qnapcomm.common.library.datastruct.multizone.QCL_BluetoothDeviceInfo;
import com.qnapcomm.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.qnapcomm.common.library.datastruct.multizone.QCL_DmcPlayersList;
import com.qnapcomm.common.library.datastruct.multizone.QCL_RenderDeviceInfo;

import java.util.ArrayList;

/**
 * The answer of one music-service request. Most requests put their result in the result data (a
 * list, a map, a text, an info object); the device requests fill the device lists with the count
 * the service reported beside them. Lists start empty, counts as "".
 */
public class QTSHttpMusicAPIResult {
    /**
     * Its type depends on the request: a QCL_AudioListInfo for lists, a String for a message or
     * lyrics, a HashMap for status maps, an info object for sign-in and playlist creation. Callers
     * cast it.
     */
    private Object mResultData = null;
    private String mRenderDeviceCount = "";
    /**
     * Starts as an empty list, not null, so a result from a non-device request can be iterated
     * without a check.
     */
    private ArrayList<QCL_RenderDeviceInfo> mRenderDeviceList = new ArrayList<QCL_RenderDeviceInfo>();
    private String mDmcPlayerCount = "";
    private ArrayList<QCL_DmcPlayersList> mDmcPlayersList = new ArrayList<QCL_DmcPlayersList>();
    /**
     * Null unless a player-status request filled it; the same object is also the result data then.
     */
    private QCL_DmcPlayerStatus mDmcPlayerStatus = null;
    private String mBluetoothDeviceCount = "";
    private ArrayList<QCL_BluetoothDeviceInfo> mBluetoothDeviceList = new ArrayList<QCL_BluetoothDeviceInfo>();
    private QCL_BluetoothDeviceInfo mBluetoothDeviceStatus = null;

    QTSHttpMusicAPIResult(Object resultData) {
        mResultData = resultData;
    }

    public Object getResultData() {
        return mResultData;
    }

    public String getRenderDeviceCount() {
        return mRenderDeviceCount;
    }

    public ArrayList<QCL_RenderDeviceInfo> getRenderDeviceList() {
        return mRenderDeviceList;
    }

    /**
     * Replaces the list rather than adding to it. The builder passes the very list it gave as
     * result data, so both getters see the same object.
     */
    void setRenderDevices(String count, ArrayList<QCL_RenderDeviceInfo> list) {
        mRenderDeviceCount = count;
        mRenderDeviceList = list;
    }

    public String getDmcPlayerCount() {
        return mDmcPlayerCount;
    }

    public ArrayList<QCL_DmcPlayersList> getDmcPlayersList() {
        return mDmcPlayersList;
    }

    void setDmcPlayers(String count, ArrayList<QCL_DmcPlayersList> list) {
        mDmcPlayerCount = count;
        mDmcPlayersList = list;
    }

    public QCL_DmcPlayerStatus getDmcPlayerStatus() {
        return mDmcPlayerStatus;
    }

    void setDmcPlayerStatus(QCL_DmcPlayerStatus status) {
        mDmcPlayerStatus = status;
    }

    public String getBluetoothDeviceCount() {
        return mBluetoothDeviceCount;
    }

    public ArrayList<QCL_BluetoothDeviceInfo> getBluetoothDeviceList() {
        return mBluetoothDeviceList;
    }

    void setBluetoothDevices(String count, ArrayList<QCL_BluetoothDeviceInfo> list) {
        mBluetoothDeviceCount = count;
        mBluetoothDeviceList = list;
    }

    public QCL_BluetoothDeviceInfo getBluetoothDeviceStatus() {
        return mBluetoothDeviceStatus;
    }

    void setBluetoothDeviceStatus(QCL_BluetoothDeviceInfo status) {
        mBluetoothDeviceStatus = status;
    }
}
