package com.zendavel.common.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.debugtools.DebugLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the NAS devices of the local network.
 *
 * The search sends a UDP datagram holding the line {@link #REQUEST} (UTF-8) to the search port
 * of the target address. A NAS answers to the sender with a UTF-8 datagram of "key=value" lines:
 * {@code name} (its name), {@code model}, {@code display_model}, {@code fw} (firmware version),
 * {@code system_port}, {@code system_ssl_port} (ports of its system and music service pages),
 * {@code cuid}, {@code mac} and, optionally, {@code ip} (else the address the answer came from is
 * taken). Answers that do not start with {@link #RESPONSE_HEADER} are ignored.
 *
 * The target is a setting of the preferences file "qmusic_preferences": {@link #PREF_TARGET_ADDRESS}
 * (a host name or address; by default the broadcast address of every network of the phone) and
 * {@link #PREF_TARGET_PORT} (by default {@link #DEFAULT_SEARCH_PORT}).
 */
public class SearchController {

    public static final String PREF_TARGET_ADDRESS = "nas_search_address";
    public static final String PREF_TARGET_PORT = "nas_search_port";
    public static final int DEFAULT_SEARCH_PORT = 8097;

    public static final String REQUEST = "NAS-DISCOVER 1";
    public static final String RESPONSE_HEADER = "NAS-DEVICE 1";

    /** The search that keeps listening and reports every new device at once. */
    public static final int SEARCH_METHOD_CONTINUOUS = 3;

    private static final int SEND_COUNT = 3;
    private static final int SEND_INTERVAL_MS = 500;
    private static final int RECEIVE_TIMEOUT_MS = 500;

    private final Context mContext;
    private final int mSearchMethod;
    private final List<QCL_Server> mServerList = Collections.synchronizedList(new ArrayList<QCL_Server>());
    private Handler mUpdateUIHandler = null;
    private DatagramSocket mSocket = null;
    private Thread mReceiveThread = null;
    private volatile boolean mRunning = false;

    /**
     * searchMethod {@link #SEARCH_METHOD_CONTINUOUS} reports each device to the update handler as
     * it answers; any other method only collects them for {@link #getServerList()}.
     */
    public SearchController(Context context, int searchMethod) {
        mContext = context.getApplicationContext();
        mSearchMethod = searchMethod;
    }

    /**
     * The handler gets a Message whose obj is the list (ArrayList of QCL_Server) of the devices
     * found so far, each time a new one answers.
     */
    public void setUpdateUIHandler(Handler handler) {
        mUpdateUIHandler = handler;
    }

    /**
     * Opens the socket and starts listening for answers.
     */
    public synchronized void start() throws SocketException {
        if (mRunning) {
            return;
        }
        mSocket = new DatagramSocket();
        mSocket.setBroadcast(true);
        mSocket.setSoTimeout(RECEIVE_TIMEOUT_MS);
        mRunning = true;
        final DatagramSocket socket = mSocket;
        mReceiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(socket);
            }
        }, "SearchController");
        mReceiveThread.start();
    }

    /**
     * Sends the request to the target address a few times (datagrams may get lost). Blocks for
     * about a second, so it is called off the UI thread.
     */
    public void search() throws IOException {
        DatagramSocket socket = mSocket;
        if (!mRunning || socket == null) {
            return;
        }
        List<InetAddress> targets = getTargetAddresses();
        int port = getTargetPort();
        byte[] request = (REQUEST + "\n").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < SEND_COUNT && mRunning; i++) {
            for (InetAddress target : targets) {
                try {
                    socket.send(new DatagramPacket(request, request.length, target, port));
                } catch (IOException e) {
                    DebugLog.log("SearchController: cannot send to " + target + ": " + e);
                }
            }
            if (i < SEND_COUNT - 1) {
                try {
                    Thread.sleep(SEND_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Stops listening; the devices found stay in the list.
     */
    public synchronized void stop() {
        mRunning = false;
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
        mReceiveThread = null;
    }

    /**
     * Forgets the devices found.
     */
    public void reset() {
        mServerList.clear();
    }

    /**
     * Stops and lets go of the update handler.
     */
    public void destroy() {
        stop();
        mUpdateUIHandler = null;
    }

    /**
     * A copy of the devices found so far, in the order they answered.
     */
    public ArrayList<QCL_Server> getServerList() {
        synchronized (mServerList) {
            return new ArrayList<QCL_Server>(mServerList);
        }
    }

    private void receive(DatagramSocket socket) {
        byte[] buffer = new byte[4096];
        while (mRunning && !socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                break;
            }
            String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
            QCL_Server server = parseAnswer(text, packet.getAddress());
            if (server != null && addServer(server)) {
                Handler handler = mUpdateUIHandler;
                if (handler != null && mSearchMethod == SEARCH_METHOD_CONTINUOUS) {
                    Message message = handler.obtainMessage(0, getServerList());
                    handler.sendMessage(message);
                }
            }
        }
    }

    /**
     * The device of an answer, or null when the datagram is no answer of this search.
     */
    private static QCL_Server parseAnswer(String text, InetAddress from) {
        String[] lines = text.split("\\r?\\n");
        if (lines.length == 0 || !RESPONSE_HEADER.equals(lines[0].trim())) {
            return null;
        }
        QCL_Server server = new QCL_Server();
        String ip = from.getHostAddress();
        for (int i = 1; i < lines.length; i++) {
            int separator = lines[i].indexOf('=');
            if (separator <= 0) {
                continue;
            }
            String key = lines[i].substring(0, separator).trim();
            String value = lines[i].substring(separator + 1).trim();
            switch (key) {
                case "name":
                    server.setName(value);
                    break;
                case "model":
                    server.setModelName(value);
                    break;
                case "display_model":
                    server.setDisplayModelName(value);
                    break;
                case "fw":
                    server.setFWversoin(value);
                    break;
                case "system_port":
                    server.setSystemPort(value);
                    break;
                case "system_ssl_port":
                    server.setSystemSSLPort(value);
                    break;
                case "cuid":
                    server.setCuid(value);
                    break;
                case "mac":
                    server.setMAC0(value);
                    break;
                case "ip":
                    if (!TextUtils.isEmpty(value)) {
                        ip = value;
                    }
                    break;
                default:
                    break;
            }
        }
        server.setHost(ip);
        if (TextUtils.isEmpty(server.getName())) {
            server.setName(ip);
        }
        return server;
    }

    /**
     * Adds the device unless it answered before (same MAC, or same address when it gave none).
     */
    private boolean addServer(QCL_Server server) {
        synchronized (mServerList) {
            for (QCL_Server known : mServerList) {
                boolean sameMac = !TextUtils.isEmpty(server.getMAC0()) && server.getMAC0().equalsIgnoreCase(known.getMAC0());
                boolean sameHost = TextUtils.isEmpty(server.getMAC0()) && server.getHost().equals(known.getHost());
                if (sameMac || sameHost) {
                    return false;
                }
            }
            mServerList.add(server);
            return true;
        }
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
    }

    private int getTargetPort() {
        return getPreferences().getInt(PREF_TARGET_PORT, DEFAULT_SEARCH_PORT);
    }

    /**
     * The address of the setting, else the broadcast address of each network the phone is on.
     */
    private List<InetAddress> getTargetAddresses() {
        List<InetAddress> targets = new ArrayList<InetAddress>();
        String address = getPreferences().getString(PREF_TARGET_ADDRESS, "");
        if (!TextUtils.isEmpty(address)) {
            try {
                targets.add(InetAddress.getByName(address));
            } catch (IOException e) {
                DebugLog.log("SearchController: unknown search address " + address);
            }
            return targets;
        }
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    InetAddress broadcast = interfaceAddress.getBroadcast();
                    if (broadcast != null && !targets.contains(broadcast)) {
                        targets.add(broadcast);
                    }
                }
            }
        } catch (SocketException e) {
            DebugLog.log(e);
        }
        return targets;
    }
}
