package com.valtarex.protocols.socket;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds SSL socket factories for a private key with its certificate chain,
 * trusting only the given certificates, and connects SSL client sockets.
 */
public class SSLHelper {

    /** factories by their key and certificates, so the same material gives the same factory */
    private static final HashMap factories = new HashMap();

    private SSLHelper() {
    }

    public static synchronized SSLSocketFactory getSSLSocketFactory(PrivateKey privateKey,
            X509Certificate[] certificateChain, X509Certificate[] trustedCertificates) throws IOException {
        CertificateKeyHolder holder = new CertificateKeyHolder(privateKey, certificateChain, trustedCertificates);
        SSLSocketFactory factory = (SSLSocketFactory) factories.get(holder);
        if (factory != null) {
            return factory;
        }
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            for (int i = 0; trustedCertificates != null && i < trustedCertificates.length; i++) {
                trustStore.setCertificateEntry(Integer.toString(i), trustedCertificates[i]);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(new KeyManager[] { new SingleKeyManager(privateKey, certificateChain) },
                    tmf.getTrustManagers(), null);
            factory = context.getSocketFactory();
        }
        catch (GeneralSecurityException e) {
            throw new SSLException(e);
        }
        factories.put(holder, factory);
        return factory;
    }

    /**
     * Connects to host:port within timeout ms and layers an SSL client socket
     * of the factory over it, with the given cipher suites enabled.
     *
     * @param unused passed null by the callers
     * @throws ExceptionRequestFailed if the cipher suites cannot be enabled
     */
    public static SSLSocket createSSLSocket(Object unused, String host, int port, int timeout,
            String[] ciphers, SSLSocketFactory factory) throws IOException, ExceptionRequestFailed {
        Socket plain = new Socket();
        try {
            plain.connect(new InetSocketAddress(host, port), timeout);
            SSLSocket socket = (SSLSocket) factory.createSocket(plain, host, port, true);
            socket.setEnabledCipherSuites(ciphers);
            return socket;
        }
        catch (IllegalArgumentException e) {
            plain.close();
            throw new ExceptionRequestFailed();
        }
        catch (IOException e) {
            plain.close();
            throw e;
        }
    }
}
