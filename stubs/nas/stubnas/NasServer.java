package stubnas;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the NAS that the app talks to: a small HTTP server on loopback that answers the NAS's system CGIs
 * and its music-service API, computing each reply from its own state (users, sessions, a small music library in a
 * folder it is given, playlists, favourites, play counts, trash, share links) and simulated output devices.
 * The port is a setting: system property "nas.port" (0 picks a free one).
 */
public class NasServer {
    private final HttpServer mServer;
    private final NasState mState;

    public NasServer(int port, File libraryDir) throws IOException {
        mState = new NasState(libraryDir);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/cgi-bin/", new SystemCgi(mState));
        mServer.createContext("/musicstation/", new MusicService(mState));
        mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    public NasState getState() {
        return mState;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public NasServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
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
