package com.zebra.mpact.mpactclient.ServerConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class TrustAllHostnameVerifier implements HostnameVerifier {
    final ServerClient client;

    TrustAllHostnameVerifier(ServerClient client) {
        this.client = client;
    }
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
