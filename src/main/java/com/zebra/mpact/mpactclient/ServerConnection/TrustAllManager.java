package com.zebra.mpact.mpactclient.ServerConnection;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every certificate: used when the server info says not to authenticate the server.
 */
class TrustAllManager implements X509TrustManager {
    final ServerClient client;

    TrustAllManager(ServerClient client) {
        this.client = client;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
