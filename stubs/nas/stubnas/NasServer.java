package stubnas;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the NAS that the app talks to: a small HTTP server on loopback that answers the NAS's system CGIs
 * and its music-service API, computing each reply from its own state (users, sessions, a small music library in a
 * folder it is given, playlists, favourites, play counts, trash, share links) and simulated output devices.
 * The port is a setting: system property "nas.port" (0 picks a free one).
 * It also answers the app's LAN search (startDiscovery) on a loopback UDP port.
 */
public class NasServer {
    private final HttpServer mServer;
    private final NasState mState;
    private final MusicService mMusicService;
    private DatagramSocket mDiscoverySocket;

    public NasServer(int port, File libraryDir) throws IOException {
        mState = new NasState(libraryDir);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/cgi-bin/", new SystemCgi(mState));
        MusicService musicService = mMusicService = new MusicService(mState);
        mServer.createContext("/musicstation/", musicService);
        mServer.createContext("/cgi-bin/filemanager/", new FileManagerCgi(mState, musicService));
        mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    public NasState getState() {
        return mState;
    }

    /** The simulated output device (player) with this id as it is now; see MusicService.player. */
    public java.util.Map<String, String> player(String id) {
        return mMusicService.player(id);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public NasServer start() {
        mServer.start();
        return this;
    }

    /**
     * Answers the LAN search on this loopback UDP port (0 picks a free one): a datagram whose first line is
     * "NAS-DISCOVER 1" gets "NAS-DEVICE 1" and key=value lines of the NAS's identity and its HTTP port.
     */
    public NasServer startDiscovery(int udpPort) throws IOException {
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), udpPort));
        mDiscoverySocket = socket;
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    String text = new String(request.getData(), request.getOffset(), request.getLength(), StandardCharsets.UTF_8);
                    if (!text.split("\\r?\\n")[0].trim().equals("NAS-DISCOVER 1"))
                        continue;
                    byte[] answer = discoveryAnswer().getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                } catch (IOException e) {
                    // closed by stop(), or a datagram that could not be answered
                }
            }
        }, "NasDiscovery");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int getDiscoveryPort() {
        return mDiscoverySocket.getLocalPort();
    }

    private String discoveryAnswer() {
        return "NAS-DEVICE 1\n"
                + "name=" + mState.getHostName() + "\n"
                + "model=" + mState.getModelName() + "\n"
                + "display_model=" + mState.getDisplayModelName() + "\n"
                + "fw=" + mState.getFirmwareVersion() + "\n"
                + "system_port=" + getPort() + "\n"
                + "cuid=" + mState.getCuid() + "\n"
                + "mac=" + mState.getMacAddress() + "\n";
    }

    public void stop() {
        mServer.stop(0);
        if (mDiscoverySocket != null)
            mDiscoverySocket.close();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("nas.port", 18080);
        File library = new File(args.length > 0 ? args[0] : "target/nas-library");
        if (!library.exists())
            SampleLibrary.write(library);
        NasServer server = new NasServer(port, library).start();
        System.out.println("NAS stand-in on 127.0.0.1:" + server.getPort());
    }
}
