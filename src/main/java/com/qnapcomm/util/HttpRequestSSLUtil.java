package com.qnapcomm.util;

import android.content.Context;

import com.qnapcomm.cerificate.CertificateHelper;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Sets up an HTTPS connection to one server: certificates the system trusts pass as usual, and
 * besides them the server's certificate the user accepted (kept by CertificateHelper). With
 * keepCertificate (the user chose to trust this server) or while the server is on the white
 * list without a kept certificate, the certificate shown is accepted and kept.
 */
public class HttpRequestSSLUtil {

    private final Context mContext;
    private final String mServerUniqueId;
    private final boolean mKeepCertificate;

    public HttpRequestSSLUtil(Context context, String serverUniqueId, boolean keepCertificate) {
        mContext = context;
        mServerUniqueId = serverUniqueId;
        mKeepCertificate = keepCertificate;
    }

    /**
     * Gives connection the socket factory and host name check described above. Call it before
     * connecting.
     */
    public void setConnectionInfo(HttpsURLConnection connection) throws GeneralSecurityException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{new ServerTrustManager(getSystemTrustManager())}, null);
        connection.setSSLSocketFactory(sslContext.getSocketFactory());

        final HostnameVerifier systemVerifier = connection.getHostnameVerifier();
        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (systemVerifier != null && systemVerifier.verify(hostname, session)) {
                    return true;
                }
                // A NAS is often reached by an address its certificate does not name: the
                // certificate the user accepted for this server stands in for the name check.
                try {
                    Certificate[] peerCertificates = session.getPeerCertificates();
                    return peerCertificates.length > 0 && peerCertificates[0] instanceof X509Certificate
                            && CertificateHelper.isAcceptedCertificate(mServerUniqueId, (X509Certificate) peerCertificates[0]);
                } catch (SSLPeerUnverifiedException e) {
                    return false;
                }
            }
        });
    }

    private static X509TrustManager getSystemTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new GeneralSecurityException("No X509 trust manager");
    }

    private class ServerTrustManager implements X509TrustManager {

        private final X509TrustManager mSystemTrustManager;

        ServerTrustManager(X509TrustManager systemTrustManager) {
            mSystemTrustManager = systemTrustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            mSystemTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                mSystemTrustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                if (chain == null || chain.length == 0) {
                    throw e;
                }
            }
            X509Certificate serverCertificate = chain[0];
            if (CertificateHelper.isAcceptedCertificate(mServerUniqueId, serverCertificate)) {
                return;
            }
            if (mKeepCertificate || (CertificateHelper.isWhiteList(mServerUniqueId)
                    && !CertificateHelper.hasCertificate(mServerUniqueId))) {
                CertificateHelper.saveCertificate(mContext, mServerUniqueId, serverCertificate);
                return;
            }
            throw new CertificateException("The certificate of this server was not accepted");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return mSystemTrustManager.getAcceptedIssuers();
        }
    }
}
