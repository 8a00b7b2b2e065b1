package com.zebra.mpact.mpactclient.ServerConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class TrustAllHostnameVerifier implements HostnameVerifier {
    final ServerClient client;

    TrustAllHostnameVerifier(ServerClient client) {
        this.client = client;
    }
    @Override
    public boolean verify(String hostname, SSLSession session) {
        // The certificate need not be trusted, but it must name the host connected to
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
