package com.beldevio.android.appexe.utils;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that pins server certificates. A server is trusted only when the certificate it
 * presents first (its own certificate) has an encoding whose hexadecimal form equals one of the
 * strings given to the constructor. The comparison ignores letter case. Client certificates are
 * never trusted.
 */
public class CertTrustManager implements X509TrustManager {

    private final String[] pinnedHexCerts;

    public CertTrustManager(String[] pinnedHexCerts) {
        this.pinnedHexCerts = pinnedHexCerts != null ? pinnedHexCerts.clone() : new String[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("client certificates are not accepted");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0 || chain[0] == null) {
            throw new CertificateException("no server certificate");
        }
        String presented;
        try {
            presented = toHex(chain[0].getEncoded());
        } catch (CertificateEncodingException e) {
            throw new CertificateException(e);
        }
        for (String pinned : pinnedHexCerts) {
            if (pinned != null && pinned.equalsIgnoreCase(presented)) {
                return;
            }
        }
        throw new CertificateException("server certificate is not pinned");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
