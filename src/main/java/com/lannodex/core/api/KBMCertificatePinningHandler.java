/*
 * Certificate pins by domain: base64 SHA-256 hashes of certificates' public keys (SPKI). An HTTPS
 * connection that HttpRequestUtils opens to a pinned domain goes on only when a certificate of the
 * server's chain matches one of the domain's pins; no request byte is sent before that check.
 */
package com.lannodex.core.api;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class KBMCertificatePinningHandler {

    // The kit's built-in pins, by domain. The maker's server and its keys can't be had, and the
    // stand-in server's key is made at run time, so none are built in.
    private static final Map<String, String[]> DEFAULT_PINS = Collections.emptyMap();
    private static final KBMCertificatePinningHandler INSTANCE = new KBMCertificatePinningHandler();

    private final Map<String, Set<String>> pins = new ConcurrentHashMap<>();

    public static KBMCertificatePinningHandler getInstance() {
        return INSTANCE;
    }

    /** Replaces the domain's pins; the domain may carry a scheme ("https://host"). */
    public void setPinningCertificatePublicKeysForDomain(String domain, String[] publicKeyPins) {
        pins.put(host(domain), new HashSet<>(Arrays.asList(publicKeyPins)));
    }

    /** Pins the public keys of the X.509 certificates in the given raw resources. */
    public void setPinningCertificatesForDomain(Context context, String domain, int[] rawResourceIds) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        String[] keyPins = new String[rawResourceIds.length];
        for (int i = 0; i < rawResourceIds.length; i++) {
            try (InputStream in = context.getResources().openRawResource(rawResourceIds[i])) {
                keyPins[i] = pin(factory.generateCertificate(in));
            } catch (IOException e) {
                throw new CertificateException(e);
            }
        }
        setPinningCertificatePublicKeysForDomain(domain, keyPins);
    }

    public void enableDefaultCertificatePinning() {
        for (Map.Entry<String, String[]> entry : DEFAULT_PINS.entrySet()) {
            setPinningCertificatePublicKeysForDomain(entry.getKey(), entry.getValue());
        }
    }

    /** Makes the connection check its server's chain against the pins of its host, if it has any. */
    void apply(HttpsURLConnection connection) {
        Set<String> hostPins = pins.get(connection.getURL().getHost().toLowerCase(Locale.ROOT));
        if (hostPins != null) {
            connection.setSSLSocketFactory(new PinningSocketFactory(connection.getSSLSocketFactory(), hostPins));
        }
    }

    private static String pin(Certificate certificate) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded());
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String host(String domain) {
        return domain.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "").split("[/:]")[0].toLowerCase(Locale.ROOT);
    }

    /** Hands on to the connection's own factory, then completes the handshake and checks the pins. */
    private static class PinningSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory base;
        private final Set<String> pins;

        PinningSocketFactory(SSLSocketFactory base, Set<String> pins) {
            this.base = base;
            this.pins = pins;
        }

        private Socket check(Socket socket) throws IOException {
            for (Certificate certificate : ((SSLSocket) socket).getSession().getPeerCertificates()) {
                if (pins.contains(pin(certificate))) return socket;
            }
            socket.close();
            throw new SSLPeerUnverifiedException("Certificate pinning failure: no certificate of the chain matches a pin");
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return base.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return base.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return check(base.createSocket(socket, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return check(base.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return check(base.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return check(base.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return check(base.createSocket(address, port, localAddress, localPort));
        }
    }
}
