/*
 * Relaxes TLS checks on a single HttpsURLConnection. One method installs a socket factory whose
 * trust manager accepts any server certificate chain, and the other installs a hostname verifier
 * that accepts any name. Each change applies only to the connection passed in and takes effect at
 * the handshake, so it must be set before the connection opens.
 */
package com.nortetix.io;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Loosens the TLS checks of one connection; used only to probe the local web server.
 */
public class HttpClientUtils {

    public static void trustSelfSignedCertificates(HttpsURLConnection connection) {
        // Both check methods return without throwing, so every chain passes, including self-signed
        // ones.
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null random source make the context use the providers'
            // defaults.
            context.init(null, new TrustManager[] {trustAll}, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // The checked exception is wrapped, so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    public static void trustMismatchedHostname(HttpsURLConnection connection) {
        connection.setHostnameVerifier(new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }
}
