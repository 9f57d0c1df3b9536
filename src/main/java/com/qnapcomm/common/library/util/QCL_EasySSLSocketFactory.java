/*
 * Creates TLS sockets for the Apache HTTP client from one TLS context per factory, built on first
 * use and tied to the server ID given at construction. Both createSocket forms take that context
 * from getSSLContext, and connectSocket then binds, connects and sets the read timeout. The
 * context's trust manager first tries the accepted self-signed rule and otherwise hands the chain
 * to the system trust manager. createSSLContext is package-visible, so code in this package can
 * build the same context for other connections.
 */
package com.qnapcomm.common.library.util;

import com.qnapcomm.cerificate.CertificateHelper;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS socket factory for the Apache HTTP client that, besides every certificate the system
 * trusts, accepts a server that presents one self-signed certificate that is currently valid, as
 * a NAS does out of the box, when it is the certificate the user accepted for that server (kept by
 * CertificateHelper). Any other chain is checked by the system's trust manager.
 */
public class QCL_EasySSLSocketFactory implements LayeredSocketFactory {

    /**
     * Built lazily under the lock in getSSLContext and then shared by every socket this factory
     * makes.
     */
    private SSLContext mSslContext = null;
    /**
     * Key under which an accepted certificate is looked up; null from the no-argument constructor.
     */
    private final String mServerUniqueId;

    /**
     * For a server without a unique ID: only what the system trusts.
     */
    public QCL_EasySSLSocketFactory() {
        this(null);
    }

    public QCL_EasySSLSocketFactory(String serverUniqueId) {
        mServerUniqueId = serverUniqueId;
    }

    @Override
    public Socket createSocket() throws IOException {
        return getSSLContext().getSocketFactory().createSocket();
    }

    @Override
    public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort,
                                HttpParams params) throws IOException, ConnectTimeoutException {
        // Without params both timeouts are 0, which a Socket treats as waiting without limit.
        int connectionTimeout = params != null ? HttpConnectionParams.getConnectionTimeout(params) : 0;
        int soTimeout = params != null ? HttpConnectionParams.getSoTimeout(params) : 0;

        SSLSocket sslSocket = (SSLSocket) (socket != null ? socket : createSocket());
        // Binds only when a local address or a positive port is asked for; otherwise the system
        // picks both at connect time.
        if (localAddress != null || localPort > 0) {
            // Math.max turns a negative port into 0, meaning any free port.
            sslSocket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        try {
            sslSocket.connect(new InetSocketAddress(host, port), connectionTimeout);
        } catch (SocketTimeoutException e) {
            // Reported as the Apache client's own connect-timeout type rather than a plain socket
            // timeout.
            throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
        }
        // The read timeout is set only once the connection is up, so it does not shorten the
        // connect wait.
        sslSocket.setSoTimeout(soTimeout);
        return sslSocket;
    }

    @Override
    public boolean isSecure(Socket socket) throws IllegalArgumentException {
        return socket instanceof SSLSocket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; with autoClose, closing the TLS socket also
        // closes that socket.
        return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    /**
     * A TLS context whose trust manager follows the rule of this class.
     */
    static SSLContext createSSLContext(String serverUniqueId) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers means no client certificate is offered, and a null random source
            // means the default is used.
            context.init(null, new TrustManager[]{new EasyX509TrustManager(serverUniqueId)}, null);
            return context;
        } catch (GeneralSecurityException e) {
            // Security setup errors become IOException, the only checked type the socket methods
            // declare.
            throw new IOException(e);
        }
    }

    /**
     * Creating the context here rather than in the constructor keeps the constructors free of
     * exceptions.
     */
    private synchronized SSLContext getSSLContext() throws IOException {
        if (mSslContext == null) {
            mSslContext = createSSLContext(mServerUniqueId);
        }
        return mSslContext;
    }

    /**
     * The system trust manager, plus a lone self-signed certificate within its validity dates that
     * the user accepted for the server.
     */
    private static class EasyX509TrustManager implements X509TrustManager {

        private final X509TrustManager mStandardTrustManager;
        private final String mServerUniqueId;

        EasyX509TrustManager(String serverUniqueId) throws GeneralSecurityException {
            mServerUniqueId = serverUniqueId;
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default CA store.
            factory.init((KeyStore) null);
            X509TrustManager standard = null;
            // The first X509 trust manager is taken, so a factory returning several uses only that
            // one.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    standard = (X509TrustManager) trustManager;
                    break;
                }
            }
            if (standard == null) {
                throw new GeneralSecurityException("No X509 trust manager");
            }
            mStandardTrustManager = standard;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            mStandardTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain != null && chain.length == 1 && isSelfSigned(chain[0])
                    && CertificateHelper.isAcceptedCertificate(mServerUniqueId, chain[0])) {
                // An accepted certificate outside its validity dates throws here and is not
                // retried with the system check.
                chain[0].checkValidity();
                return;
            }
            mStandardTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Only the system's issuers are listed; accepted self-signed certificates are not
            // advertised.
            return mStandardTrustManager.getAcceptedIssuers();
        }

        private static boolean isSelfSigned(X509Certificate certificate) {
            // The cheap name comparison runs first, so the signature check is done only when
            // issuer and subject match.
            if (!certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal())) {
                return false;
            }
            try {
                // Succeeds only if the certificate's own key verifies its signature; any failure
                // counts as not self-signed.
                certificate.verify(certificate.getPublicKey());
                return true;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
    }
}
