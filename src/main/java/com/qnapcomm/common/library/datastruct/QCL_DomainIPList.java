package com.qnapcomm.common.library.datastruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The addresses a NAS reports for itself: its LAN addresses (per network interface), its
 * myQNAPcloud name, other DDNS names, its external IP, and the inner and external ports with and
 * without SSL. Ports are kept as text, "" when unknown.
 */
public class QCL_DomainIPList {

    /** Interface name to address, in the order the NAS reported them. */
    private LinkedHashMap<String, String> mLanIPs = new LinkedHashMap<String, String>();
    private String mMyCloudNas = "";
    private ArrayList<String> mDdnsList = new ArrayList<String>();
    private String mExtIP = "";
    private String mInnerPort = "";
    private String mInnerPortSsl = "";
    private String mExternalPort = "";
    private String mExternalPortSsl = "";

    public QCL_DomainIPList() {
    }

    /**
     * Takes over every value of another list; a null argument changes nothing.
     */
    public void setDomainIPList(QCL_DomainIPList list) {
        if (list == null) {
            return;
        }
        mLanIPs = new LinkedHashMap<String, String>(list.mLanIPs);
        mMyCloudNas = list.mMyCloudNas;
        mDdnsList = new ArrayList<String>(list.mDdnsList);
        mExtIP = list.mExtIP;
        mInnerPort = list.mInnerPort;
        mInnerPortSsl = list.mInnerPortSsl;
        mExternalPort = list.mExternalPort;
        mExternalPortSsl = list.mExternalPortSsl;
    }

    /**
     * The LAN addresses, without empty ones, in reported order.
     */
    public ArrayList<String> getLanIPs() {
        ArrayList<String> list = new ArrayList<String>();
        for (String ip : mLanIPs.values()) {
            if (ip != null && !ip.isEmpty()) {
                for (String part : ip.split("[,;]")) {
                    part = part.trim();
                    if (!part.isEmpty()) {
                        list.add(part);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Interface name to address, e.g. "eth0" to "192.168.0.2". A value may hold more than one
     * address separated by "," or ";".
     */
    public HashMap<String, String> getLanIPsHashMap() {
        return new LinkedHashMap<String, String>(mLanIPs);
    }

    public void setLanIPsHashMap(Map<String, String> lanIPs) {
        mLanIPs = (lanIPs != null) ? new LinkedHashMap<String, String>(lanIPs) : new LinkedHashMap<String, String>();
    }

    /**
     * The myQNAPcloud host name, possibly with a ":port" suffix.
     */
    public String getMyCloudNas() {
        return mMyCloudNas;
    }

    public void setMyCloudNas(String myCloudNas) {
        mMyCloudNas = myCloudNas;
    }

    public ArrayList<String> getDdnsList() {
        return mDdnsList;
    }

    public void setDdnsList(ArrayList<String> ddnsList) {
        mDdnsList = (ddnsList != null) ? ddnsList : new ArrayList<String>();
    }

    public String getExtIP() {
        return mExtIP;
    }

    public void setExtIP(String extIP) {
        mExtIP = extIP;
    }

    public String getInnerPort() {
        return mInnerPort;
    }

    public void setInnerPort(String innerPort) {
        mInnerPort = innerPort;
    }

    public String getInnerPortSsl() {
        return mInnerPortSsl;
    }

    public void setInnerPortSsl(String innerPortSsl) {
        mInnerPortSsl = innerPortSsl;
    }

    public String getExternalPort() {
        return mExternalPort;
    }

    public void setExternalPort(String externalPort) {
        mExternalPort = externalPort;
    }

    public String getExternalPortSsl() {
        return mExternalPortSsl;
    }

    public void setExternalPortSsl(String externalPortSsl) {
        mExternalPortSsl = externalPortSsl;
    }
}
