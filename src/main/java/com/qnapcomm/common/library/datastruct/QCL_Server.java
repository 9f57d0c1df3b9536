package com.qnapcomm.common.library.datastruct;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A saved NAS: how to reach it (host, LAN addresses, DDNS and myQNAPcloud names, external IP,
 * ports), how to sign in (user, password, remember flag, SSL, token), what it is (unique ID, CUID,
 * MAC, model, firmware) and what its music station allows (home folder, Qsync, recycle bin). It
 * also keeps the addresses a login has already tried. Text fields are never null: a null given to
 * a setter is stored as "". Flags kept as text ("SSL", "remember password") are "1" for yes and
 * "0" for no.
 */
public class QCL_Server implements Parcelable {

    private String mID = "";
    private String mUniqueID = "";
    private String mName = "";
    private String mHost = "";
    private String mExternalIP = "";
    private String mPort = "";
    private String mSSL = "0";
    private String mUsername = "";
    private String mPassword = "";
    private String mDoRememberPassword = "0";
    private String mMycloudnas = "";
    private String mDeviceName = "";
    private String mMAC0 = "";
    private String mPhotoAutoUploadPath = "";
    private String mQtoken = "";
    private String mCuid = "";
    private String mVlinkId = "";
    private String mFWversion = "";
    private String mModelName = "";
    private String mDisplayModelName = "";
    private String mMusicStationAppVersion = "";
    private String mPlatform = "";
    private String mSystemPort = "";
    private String mSystemSSLPort = "";
    private String mLastConnectAddr = "";
    private String mLastConnectPort = "";
    private String mQid = "";
    private int mInternalHttpPort = 0;
    private int mInternalHttpsPort = 0;
    private int mExternalHttpPort = 0;
    private int mExternalHttpsPort = 0;
    private int mLastConnectType = 0;
    private int mCloudDeviceBelongType = 0;
    private boolean mSystemCmdProcessFailed = false;
    private boolean mQGenie = false;
    private boolean mSameNasConfirmSuccess = false;
    private boolean mTVRemoteServer = false;
    private boolean mTVRemoteByAuto = false;
    private boolean mUserHome = false;
    private boolean mQsyncFolderEnable = false;
    private boolean mRecycle = false;
    private boolean mSslCertificatePass = false;
    private long mModifiedTime = 0;
    /** LAN address to LAN address, in the order they were given. */
    private LinkedHashMap<String, String> mLocalIP = new LinkedHashMap<String, String>();
    private ArrayList<String> mDdnsList = new ArrayList<String>();
    /** Addresses a login has already tried, each as {address, port}. */
    private ArrayList<String[]> mAlreadyTryList = new ArrayList<String[]>();
    /** Addresses a login is going to try. */
    private ArrayList<QCL_IPInfoItem> mConnectList = new ArrayList<QCL_IPInfoItem>();

    public QCL_Server() {
    }

    /**
     * A copy with its own lists, so changing one server does not change the other.
     */
    public QCL_Server(QCL_Server server) {
        if (server == null) {
            return;
        }
        mID = server.mID;
        mUniqueID = server.mUniqueID;
        mName = server.mName;
        mHost = server.mHost;
        mExternalIP = server.mExternalIP;
        mPort = server.mPort;
        mSSL = server.mSSL;
        mUsername = server.mUsername;
        mPassword = server.mPassword;
        mDoRememberPassword = server.mDoRememberPassword;
        mMycloudnas = server.mMycloudnas;
        mDeviceName = server.mDeviceName;
        mMAC0 = server.mMAC0;
        mPhotoAutoUploadPath = server.mPhotoAutoUploadPath;
        mQtoken = server.mQtoken;
        mCuid = server.mCuid;
        mVlinkId = server.mVlinkId;
        mFWversion = server.mFWversion;
        mModelName = server.mModelName;
        mDisplayModelName = server.mDisplayModelName;
        mMusicStationAppVersion = server.mMusicStationAppVersion;
        mPlatform = server.mPlatform;
        mSystemPort = server.mSystemPort;
        mSystemSSLPort = server.mSystemSSLPort;
        mLastConnectAddr = server.mLastConnectAddr;
        mLastConnectPort = server.mLastConnectPort;
        mQid = server.mQid;
        mInternalHttpPort = server.mInternalHttpPort;
        mInternalHttpsPort = server.mInternalHttpsPort;
        mExternalHttpPort = server.mExternalHttpPort;
        mExternalHttpsPort = server.mExternalHttpsPort;
        mLastConnectType = server.mLastConnectType;
        mCloudDeviceBelongType = server.mCloudDeviceBelongType;
        mSystemCmdProcessFailed = server.mSystemCmdProcessFailed;
        mQGenie = server.mQGenie;
        mSameNasConfirmSuccess = server.mSameNasConfirmSuccess;
        mTVRemoteServer = server.mTVRemoteServer;
        mTVRemoteByAuto = server.mTVRemoteByAuto;
        mUserHome = server.mUserHome;
        mQsyncFolderEnable = server.mQsyncFolderEnable;
        mRecycle = server.mRecycle;
        mSslCertificatePass = server.mSslCertificatePass;
        mModifiedTime = server.mModifiedTime;
        mLocalIP = new LinkedHashMap<String, String>(server.mLocalIP);
        mDdnsList = new ArrayList<String>(server.mDdnsList);
        for (String[] tried : server.mAlreadyTryList) {
            mAlreadyTryList.add(new String[]{tried[0], tried[1]});
        }
        mConnectList = new ArrayList<QCL_IPInfoItem>(server.mConnectList);
    }

    protected QCL_Server(Parcel in) {
        mID = in.readString();
        mUniqueID = in.readString();
        mName = in.readString();
        mHost = in.readString();
        mExternalIP = in.readString();
        mPort = in.readString();
        mSSL = in.readString();
        mUsername = in.readString();
        mPassword = in.readString();
        mDoRememberPassword = in.readString();
        mMycloudnas = in.readString();
        mDeviceName = in.readString();
        mMAC0 = in.readString();
        mPhotoAutoUploadPath = in.readString();
        mQtoken = in.readString();
        mCuid = in.readString();
        mVlinkId = in.readString();
        mFWversion = in.readString();
        mModelName = in.readString();
        mDisplayModelName = in.readString();
        mMusicStationAppVersion = in.readString();
        mPlatform = in.readString();
        mSystemPort = in.readString();
        mSystemSSLPort = in.readString();
        mLastConnectAddr = in.readString();
        mLastConnectPort = in.readString();
        mQid = in.readString();
        mInternalHttpPort = in.readInt();
        mInternalHttpsPort = in.readInt();
        mExternalHttpPort = in.readInt();
        mExternalHttpsPort = in.readInt();
        mLastConnectType = in.readInt();
        mCloudDeviceBelongType = in.readInt();
        mSystemCmdProcessFailed = in.readInt() == 1;
        mQGenie = in.readInt() == 1;
        mSameNasConfirmSuccess = in.readInt() == 1;
        mTVRemoteServer = in.readInt() == 1;
        mTVRemoteByAuto = in.readInt() == 1;
        mUserHome = in.readInt() == 1;
        mQsyncFolderEnable = in.readInt() == 1;
        mRecycle = in.readInt() == 1;
        mSslCertificatePass = in.readInt() == 1;
        mModifiedTime = in.readLong();
        ArrayList<String> keys = in.createStringArrayList();
        ArrayList<String> values = in.createStringArrayList();
        for (int i = 0; i < keys.size(); i++) {
            mLocalIP.put(keys.get(i), values.get(i));
        }
        mDdnsList = in.createStringArrayList();
        ArrayList<String> triedAddresses = in.createStringArrayList();
        ArrayList<String> triedPorts = in.createStringArrayList();
        for (int i = 0; i < triedAddresses.size(); i++) {
            mAlreadyTryList.add(new String[]{triedAddresses.get(i), triedPorts.get(i)});
        }
    }

    /**
     * Writes every field except the list of addresses still to try, which only lives during a
     * login.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mID);
        dest.writeString(mUniqueID);
        dest.writeString(mName);
        dest.writeString(mHost);
        dest.writeString(mExternalIP);
        dest.writeString(mPort);
        dest.writeString(mSSL);
        dest.writeString(mUsername);
        dest.writeString(mPassword);
        dest.writeString(mDoRememberPassword);
        dest.writeString(mMycloudnas);
        dest.writeString(mDeviceName);
        dest.writeString(mMAC0);
        dest.writeString(mPhotoAutoUploadPath);
        dest.writeString(mQtoken);
        dest.writeString(mCuid);
        dest.writeString(mVlinkId);
        dest.writeString(mFWversion);
        dest.writeString(mModelName);
        dest.writeString(mDisplayModelName);
        dest.writeString(mMusicStationAppVersion);
        dest.writeString(mPlatform);
        dest.writeString(mSystemPort);
        dest.writeString(mSystemSSLPort);
        dest.writeString(mLastConnectAddr);
        dest.writeString(mLastConnectPort);
        dest.writeString(mQid);
        dest.writeInt(mInternalHttpPort);
        dest.writeInt(mInternalHttpsPort);
        dest.writeInt(mExternalHttpPort);
        dest.writeInt(mExternalHttpsPort);
        dest.writeInt(mLastConnectType);
        dest.writeInt(mCloudDeviceBelongType);
        dest.writeInt(mSystemCmdProcessFailed ? 1 : 0);
        dest.writeInt(mQGenie ? 1 : 0);
        dest.writeInt(mSameNasConfirmSuccess ? 1 : 0);
        dest.writeInt(mTVRemoteServer ? 1 : 0);
        dest.writeInt(mTVRemoteByAuto ? 1 : 0);
        dest.writeInt(mUserHome ? 1 : 0);
        dest.writeInt(mQsyncFolderEnable ? 1 : 0);
        dest.writeInt(mRecycle ? 1 : 0);
        dest.writeInt(mSslCertificatePass ? 1 : 0);
        dest.writeLong(mModifiedTime);
        dest.writeStringList(new ArrayList<String>(mLocalIP.keySet()));
        dest.writeStringList(new ArrayList<String>(mLocalIP.values()));
        dest.writeStringList(mDdnsList);
        ArrayList<String> triedAddresses = new ArrayList<String>();
        ArrayList<String> triedPorts = new ArrayList<String>();
        for (String[] tried : mAlreadyTryList) {
            triedAddresses.add(tried[0]);
            triedPorts.add(tried[1]);
        }
        dest.writeStringList(triedAddresses);
        dest.writeStringList(triedPorts);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QCL_Server> CREATOR = new Creator<QCL_Server>() {
        @Override
        public QCL_Server createFromParcel(Parcel in) {
            return new QCL_Server(in);
        }

        @Override
        public QCL_Server[] newArray(int size) {
            return new QCL_Server[size];
        }
    };

    /**
     * Two records stand for the same server when their unique IDs are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof QCL_Server)) {
            return false;
        }
        return mUniqueID.equals(((QCL_Server) obj).mUniqueID);
    }

    @Override
    public int hashCode() {
        return mUniqueID.hashCode();
    }

    private static String nonNull(String value) {
        return (value != null) ? value : "";
    }

    /**
     * Row ID of the record in the table it was read from.
     */
    public String getID() {
        return mID;
    }

    public void setID(String id) {
        mID = nonNull(id);
    }

    /**
     * The ID that names this saved server everywhere (tables, certificates, tasks).
     */
    public String getUniqueID() {
        return mUniqueID;
    }

    public void setUniqueID(String uniqueID) {
        mUniqueID = nonNull(uniqueID);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = nonNull(name);
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = nonNull(host);
    }

    public String getExternalIP() {
        return mExternalIP;
    }

    public void setExternalIP(String externalIP) {
        mExternalIP = nonNull(externalIP);
    }

    /**
     * The port the user gave, as a decimal string.
     */
    public String getPort() {
        return mPort;
    }

    public void setPort(String port) {
        mPort = nonNull(port);
    }

    /**
     * "1" when the server is reached over SSL, "0" otherwise.
     */
    public String getSSL() {
        return mSSL;
    }

    public void setSSL(String ssl) {
        mSSL = nonNull(ssl);
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = nonNull(username);
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = nonNull(password);
    }

    /**
     * "1" when the password is kept for later sign-ins, "0" otherwise.
     */
    public String getDoRememberPassword() {
        return mDoRememberPassword;
    }

    public void setDoRememberPassword(String doRememberPassword) {
        mDoRememberPassword = nonNull(doRememberPassword);
    }

    /**
     * The myQNAPcloud name of the NAS.
     */
    public String getMycloudnas() {
        return mMycloudnas;
    }

    public void setMycloudnas(String mycloudnas) {
        mMycloudnas = nonNull(mycloudnas);
    }

    /**
     * The device name taken from the myQNAPcloud name.
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = nonNull(deviceName);
    }

    /**
     * MAC address of the NAS's first network interface.
     */
    public String getMAC0() {
        return mMAC0;
    }

    public void setMAC0(String mac0) {
        mMAC0 = nonNull(mac0);
    }

    public String getPhotoAutoUploadPath() {
        return mPhotoAutoUploadPath;
    }

    public void setPhotoAutoUploadPath(String photoAutoUploadPath) {
        mPhotoAutoUploadPath = nonNull(photoAutoUploadPath);
    }

    /**
     * Sign-in token the NAS gave when the password is remembered; "" otherwise.
     */
    public String getQtoken() {
        return mQtoken;
    }

    public void setQtoken(String qtoken) {
        mQtoken = nonNull(qtoken);
    }

    /**
     * The NAS's CUID, used to check that an address leads to the same NAS.
     */
    public String getCuid() {
        return mCuid;
    }

    public void setCuid(String cuid) {
        mCuid = nonNull(cuid);
    }

    /**
     * The NAS's cloud-link ID.
     */
    public String getVlinkId() {
        return mVlinkId;
    }

    public void setVlinkId(String vlinkId) {
        mVlinkId = nonNull(vlinkId);
    }

    public String getFWversion() {
        return mFWversion;
    }

    /**
     * Sets the value getFWversion() returns (the name is spelled as callers use it).
     */
    public void setFWversoin(String fwVersion) {
        mFWversion = nonNull(fwVersion);
    }

    public String getModelName() {
        return mModelName;
    }

    public void setModelName(String modelName) {
        mModelName = nonNull(modelName);
    }

    public String getDisplayModelName() {
        return mDisplayModelName;
    }

    public void setDisplayModelName(String displayModelName) {
        mDisplayModelName = nonNull(displayModelName);
    }

    public String getMusicStationAppVersion() {
        return mMusicStationAppVersion;
    }

    public void setMusicStationAppVersion(String musicStationAppVersion) {
        mMusicStationAppVersion = nonNull(musicStationAppVersion);
    }

    /**
     * The NAS's CPU platform, e.g. a text containing "ARM".
     */
    public String getPlatform() {
        return mPlatform;
    }

    public void setPlatform(String platform) {
        mPlatform = nonNull(platform);
    }

    /**
     * Port of the NAS's system web service without SSL, as text.
     */
    public String getSystemPort() {
        return mSystemPort;
    }

    public void setSystemPort(String systemPort) {
        mSystemPort = nonNull(systemPort);
    }

    /**
     * Port of the NAS's system web service with SSL, as text.
     */
    public String getSystemSSLPort() {
        return mSystemSSLPort;
    }

    public void setSystemSSLPort(String systemSSLPort) {
        mSystemSSLPort = nonNull(systemSSLPort);
    }

    /**
     * Address of the last successful sign-in.
     */
    public String getLastConnectAddr() {
        return mLastConnectAddr;
    }

    public void setLastConnectAddr(String lastConnectAddr) {
        mLastConnectAddr = nonNull(lastConnectAddr);
    }

    public String getLastConnectPort() {
        return mLastConnectPort;
    }

    public void setLastConnectPort(String lastConnectPort) {
        mLastConnectPort = nonNull(lastConnectPort);
    }

    /**
     * The cloud ID (QID) the server was added from; "" for a server the user added.
     */
    public String getQid() {
        return mQid;
    }

    public void setQid(String qid) {
        mQid = nonNull(qid);
    }

    /**
     * LAN port without SSL; 0 or less when unknown.
     */
    public int getInternalHttpPort() {
        return mInternalHttpPort;
    }

    public void setInternalHttpPort(int internalHttpPort) {
        mInternalHttpPort = internalHttpPort;
    }

    public int getInternalHttpsPort() {
        return mInternalHttpsPort;
    }

    public void setInternalHttpsPort(int internalHttpsPort) {
        mInternalHttpsPort = internalHttpsPort;
    }

    public int getExternalHttpPort() {
        return mExternalHttpPort;
    }

    public void setExternalHttpPort(int externalHttpPort) {
        mExternalHttpPort = externalHttpPort;
    }

    public int getExternalHttpsPort() {
        return mExternalHttpsPort;
    }

    public void setExternalHttpsPort(int externalHttpsPort) {
        mExternalHttpsPort = externalHttpsPort;
    }

    /**
     * Route of the last successful sign-in (the connect type of the address used).
     */
    public int getLastConnectType() {
        return mLastConnectType;
    }

    public void setLastConnectType(int lastConnectType) {
        mLastConnectType = lastConnectType;
    }

    /**
     * How the server belongs to its cloud ID; 0 when it belongs to none.
     */
    public int getCloudDeviceBelongType() {
        return mCloudDeviceBelongType;
    }

    public void setCloudDeviceBelongType(int cloudDeviceBelongType) {
        mCloudDeviceBelongType = cloudDeviceBelongType;
    }

    public boolean isSystemCmdProcessFailed() {
        return mSystemCmdProcessFailed;
    }

    public void setSystemCmdProcessFailed(boolean failed) {
        mSystemCmdProcessFailed = failed;
    }

    /**
     * True for a QGenie device.
     */
    public boolean isQGenie() {
        return mQGenie;
    }

    public void setIsQGenie(boolean qGenie) {
        mQGenie = qGenie;
    }

    public boolean isSameNasConfirmSuccess() {
        return mSameNasConfirmSuccess;
    }

    public void setSameNasConfirmSuccess(boolean success) {
        mSameNasConfirmSuccess = success;
    }

    public boolean isTVRemoteServer() {
        return mTVRemoteServer;
    }

    public void setTVRemoteServer(boolean tvRemoteServer) {
        mTVRemoteServer = tvRemoteServer;
    }

    /**
     * True for the server record the app made by itself for the box it runs on.
     */
    public boolean isTVRemoteByAuto() {
        return mTVRemoteByAuto;
    }

    public void setTVRemoteByAuto(boolean byAuto) {
        mTVRemoteByAuto = byAuto;
    }

    public boolean isUserHome() {
        return mUserHome;
    }

    public void setUserHome(boolean userHome) {
        mUserHome = userHome;
    }

    public boolean isQsyncFolderEnable() {
        return mQsyncFolderEnable;
    }

    public void setQsyncFolderEnable(boolean enable) {
        mQsyncFolderEnable = enable;
    }

    public boolean isRecycle() {
        return mRecycle;
    }

    public void setRecycle(boolean recycle) {
        mRecycle = recycle;
    }

    /**
     * True when the user accepted the server's certificate.
     */
    public boolean isSslCertificatePass() {
        return mSslCertificatePass;
    }

    public void setSslCertificatePass(boolean pass) {
        mSslCertificatePass = pass;
    }

    /**
     * Same value as isQsyncFolderEnable().
     */
    public boolean getEnableQsync() {
        return mQsyncFolderEnable;
    }

    /**
     * True when SSL is "1".
     */
    public boolean isSSL() {
        return "1".equals(mSSL);
    }

    /**
     * The LAN addresses as a map from address to address.
     */
    public HashMap<String, String> getLocalIP() {
        return new LinkedHashMap<String, String>(mLocalIP);
    }

    public void setLocalIP(HashMap<String, String> localIP) {
        mLocalIP = (localIP != null) ? new LinkedHashMap<String, String>(localIP) : new LinkedHashMap<String, String>();
    }

    /**
     * The LAN addresses joined with ",", e.g. "192.168.0.2,10.0.0.2"; the form stored in tables.
     */
    public String getLocalIPstring() {
        return joinList(mLocalIP.values());
    }

    public void setLocalIPstring(String localIPstring) {
        mLocalIP = new LinkedHashMap<String, String>(converStringToIPList(localIPstring));
    }

    /**
     * Turns the text form of getLocalIPstring() back into an address map. Addresses may be
     * separated by "," or ";"; empty parts are dropped. Null gives an empty map.
     */
    public HashMap<String, String> converStringToIPList(String ipList) {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        for (String ip : splitList(ipList)) {
            map.put(ip, ip);
        }
        return map;
    }

    /**
     * Replaces the DDNS names with the given ones; empty names are left out.
     */
    public void setAllDdnsToList(ArrayList<String> ddnsList) {
        mDdnsList = new ArrayList<String>();
        if (ddnsList != null) {
            for (String ddns : ddnsList) {
                if (ddns != null && !ddns.trim().isEmpty()) {
                    mDdnsList.add(ddns.trim());
                }
            }
        }
    }

    /**
     * The DDNS names joined with ","; the form stored in tables.
     */
    public String getDdnsListString() {
        return joinList(mDdnsList);
    }

    public void setDdnsListString(String ddnsListString) {
        mDdnsList = splitList(ddnsListString);
    }

    /**
     * Same value as getDdnsListString().
     */
    public String getDDNS() {
        return getDdnsListString();
    }

    /**
     * Same as setDdnsListString().
     */
    public void setDDNS(String ddns) {
        setDdnsListString(ddns);
    }

    /**
     * Time of the last change that was saved, in milliseconds since the epoch.
     */
    public long getModifiedTime() {
        return mModifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        mModifiedTime = modifiedTime;
    }

    /**
     * Stamps the record with the current time.
     */
    public void updateModifiedTime() {
        mModifiedTime = System.currentTimeMillis();
    }

    /**
     * Forgets which cloud ID (QID) the server came from, so it stays as a plain saved server after
     * that ID signs out.
     */
    public void resetQIDInfo() {
        mQid = "";
        mCloudDeviceBelongType = 0;
    }

    /**
     * Marks an address and port as tried by the current login.
     */
    public void addAlreadyTryAddress(String address, String port) {
        if (address == null) {
            return;
        }
        if (!isAlreadyTry(address, port)) {
            mAlreadyTryList.add(new String[]{address, nonNull(port)});
        }
    }

    /**
     * True when this address (compared without case) and port were tried already.
     */
    public boolean isAlreadyTry(String address, String port) {
        if (address == null) {
            return false;
        }
        for (String[] tried : mAlreadyTryList) {
            if (tried[0].equalsIgnoreCase(address) && tried[1].equals(nonNull(port))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops an address from the tried list, whatever its port, so a later attempt may use it.
     */
    public void removeAlreadyTryAddress(String address) {
        if (address == null) {
            return;
        }
        for (int i = mAlreadyTryList.size() - 1; i >= 0; i--) {
            if (mAlreadyTryList.get(i)[0].equalsIgnoreCase(address)) {
                mAlreadyTryList.remove(i);
            }
        }
    }

    public void cleanAlreadyConnectList() {
        mAlreadyTryList.clear();
    }

    /**
     * The addresses a login is going to try; the list itself, so a login can fill it.
     */
    public ArrayList<QCL_IPInfoItem> getConnectList() {
        return mConnectList;
    }

    public void cleanConnectList() {
        mConnectList.clear();
    }

    /**
     * Clears both login lists: the addresses to try and the ones tried.
     */
    public void cleanLoginRelatedList() {
        cleanConnectList();
        cleanAlreadyConnectList();
    }

    private static String joinList(Iterable<String> list) {
        StringBuilder builder = new StringBuilder();
        for (String item : list) {
            if (item == null || item.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(item);
        }
        return builder.toString();
    }

    private static ArrayList<String> splitList(String text) {
        ArrayList<String> list = new ArrayList<String>();
        if (text == null) {
            return list;
        }
        for (String item : text.split("[,;]")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }

    /**
     * A server as the older add/edit form saves it: the LAN address given is its only one, the
     * DDNS name its only DDNS name. ssl and rememberPassword are "1" or "0".
     */
    public QCL_Server(String name, String host, String externalIP, String localIP, String mycloudnas, String ddns,
                      String username, String password, String ssl, String rememberPassword, String port) {
        setName(name);
        setHost(host);
        setExternalIP(externalIP);
        setLocalIPstring(localIP);
        setMycloudnas(mycloudnas);
        setDDNS(ddns);
        setUsername(username);
        setPassword(password);
        setSSL(ssl);
        setDoRememberPassword(rememberPassword);
        setPort(port);
    }

    /**
     * The first LAN address, "" when there is none.
     */
    public String getFirstLocalIP() {
        for (String ip : mLocalIP.values()) {
            return ip;
        }
        return "";
    }

    /**
     * The port of the NAS's web server (its internal HTTP port) as text, "-1" when not known.
     */
    public String getWebPort() {
        return (mInternalHttpPort > 0) ? Integer.toString(mInternalHttpPort) : "-1";
    }

    /**
     * The SSL port of the NAS's web server (its internal HTTPS port) as text, "-1" when not known.
     */
    public String getWebSSLPort() {
        return (mInternalHttpsPort > 0) ? Integer.toString(mInternalHttpsPort) : "-1";
    }
}
