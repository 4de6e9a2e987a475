/*
 * Builds TLS sockets whose server check takes two steps: the leaf certificate must be within its
 * validity dates, then the whole chain must pass the platform's default trust manager. The
 * truststore goes only to the Apache parent. Both createSocket overrides take their sockets from
 * this class's own context rather than the parent's, so the custom trust manager governs every
 * handshake they open.
 */
package com.android.oldhttp;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The SSL socket factory of post(): its sockets come from a TLS context that accepts a server certificate within its
 * validity dates whose chain the platform trusts, the same rule as get()'s.
 */
public class TrustSSLSocketFactory extends SSLSocketFactory {
    /**
     * getInstance can throw NoSuchAlgorithmException, which the constructor declares; the context
     * must be initialized in the constructor before any socket is made from it.
     */
    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    public TrustSSLSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        TrustManager trustManager = new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                try {
                    // An empty chain also throws here, and it is reported as the same
                    // CertificateException as an expired or untrusted certificate.
                    certs[0].checkValidity();
                    // A fresh platform trust manager is built for every server check.
                    platformTrustManager().checkServerTrusted(certs, authType);
                } catch (Exception e) {
                    throw new CertificateException("Certificate not valid or trusted");
                }
            }
        };
        // The null key managers and null random source leave those parts to the provider's
        // defaults; only the trust manager is supplied.
        sslContext.init(null, new TrustManager[]{trustManager}, null);
    }

    /** The platform's default trust manager: it checks a chain against the authorities the device trusts. */
    static X509TrustManager platformTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the system's default trusted authorities.
        factory.init((KeyStore) null);
        // The cast takes the first manager the default factory gives as the X509 one and throws if
        // it is not.
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes that one.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
