/*
 * Drives ServerClient against a LocationServer started on a free loopback port, records what it
 * hands its ConnectionCallback, and checks what it throws. The fetchConfig helper writes the
 * server's data file, logs in and fetches the config. It stops both client and server every time,
 * so each call gets a fresh server while adding to the shared calls list. The tests compare that
 * list with the expected config and scan-period calls, check that an HTTPS login leaves the
 * process-wide HTTPS defaults in place, and check the exception a wrong password gives.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.zebra.mpact.mpactclient.JSON.SiteTag;
import com.zebra.mpact.mpactclient.MPactBeaconType;
import com.zebra.mpact.mpactclient.MPactServerInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import locationserver.LocationServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How ServerClient reads the server's config and logs in. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {
    /**
     * Each recorded callback call as one line of text, in call order; it persists across
     * fetchConfig calls within a test, so a test clears it to start afresh.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Only updateConfig and setScanPeriod record anything; the tag, message and flush callbacks do
     * nothing, so the assertions see just config and period calls.
     */
    private final ConnectionCallback callback = new ConnectionCallback() {
        public void updateConfig(String region, MPactBeaconType type, double proximity, long interval) {
            calls.add("config " + region + " " + type + " " + proximity + " " + interval);
        }

        // Returns true for every call.
        public boolean setScanPeriod(int type, long period, boolean update) {
            calls.add("period " + type + " " + period + " " + update);
            return true;
        }

        public void setServerTags(SiteTag[] tags) {
        }

        public void setSiteTags(SiteTag[] tags) {
        }

        public void sendMessage(String site) {
        }

        public void flushReports() {
        }
    };

    /** Logs in to a server holding this config, and fetches it. */
    private void fetchConfig(String config, String password) throws Exception {
        // A new temp file per call holds one user u with password p, no sites, and the given
        // config object inserted as is.
        Path data = Files.createTempFile("site", ".json");
        Files.write(data, ("{\"users\": {\"u\": \"p\"}, \"sites\": [], \"config\": " + config + "}").getBytes());
        // Port 0 lets the server take any free port, which getPort reads back below.
        LocationServer server = new LocationServer(0, data);
        ServerClient client = new ServerClient(callback);
        MPactServerInfo info = new MPactServerInfo();
        info.setHost("127.0.0.1");
        info.setPort(server.getPort());
        info.setLoginID("u");
        info.setPassword(password);
        client.setServerInfo(info);
        // The finally block stops the client and the server even when login or fetchConfig throws,
        // so a failing test does not leave a server holding its port.
        try {
            client.login();
            client.fetchConfig();
        } finally {
            client.stop();
            server.stop();
        }
    }

    @Test
    public void readsTheConfig() throws Exception {
        // With beaconMode 2, sensitivity 1 and timeout 2500 the test expects iBeacon, proximity
        // 0.5 and interval 2500; notification1 and notification3 each give a period call for types
        // 1 and 3 with false, and a final period 0 0 call with true follows.
        fetchConfig("{\"uuid\": \"u1\", \"beaconMode\": \"2\", \"sensitivity\": \"1\", \"timeout\": \"2500\","
                + " \"notification1\": \"900\", \"notification3\": \"1500\"}", "p");
        assertEquals(Arrays.asList("config u1 iBeacon 0.5 2500", "period 1 900 false", "period 3 1500 false",
                "period 0 0 true"), calls);

        // The next three configs have no notification keys, and the expected list holds no period
        // lines for them; with no timeout the interval is expected to be 3500.
        calls.clear();
        fetchConfig("{\"uuid\": \"u2\", \"beaconMode\": \"4\", \"sensitivity\": \"3\"}", "p");
        fetchConfig("{\"uuid\": \"u3\", \"beaconMode\": \"1\"}", "p");
        fetchConfig("{\"uuid\": \"u4\", \"beaconMode\": \"7\", \"sensitivity\": \"9\"}", "p");
        // Mode 4 with sensitivity 3 is expected as SecureCast at 99999.0, mode 1 with no
        // sensitivity as BatterySave at 4.0, and mode 7 with sensitivity 9 as MPact, again at 4.0.
        assertEquals(Arrays.asList("config u2 SecureCast 99999.0 3500", "config u3 BatterySave 4.0 3500",
                "config u4 MPact 4.0 3500"), calls);
    }

    @Test
    public void trustingAServerLeavesTheAppsOtherConnectionsAlone() throws Exception {
        // HttpsURLConnection's defaults are static and shared by the whole process; keeping these
        // instances lets the end of the test check by identity that they were not replaced.
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        int closed;
        // Binding port 0 and closing the socket at once leaves a port number with nothing
        // listening, so login fails with a connection error.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ServerClient client = new ServerClient(callback);
        MPactServerInfo info = new MPactServerInfo();
        info.setHost("127.0.0.1");
        info.setPort(closed);
        info.setLoginID("u");
        info.setPassword("p");
        // HTTPS with authenticate off; the test expects that trusting this server does not change
        // the default factory and verifier checked below.
        info.setUseHTTPS(true);
        info.setAuthenticate(false);
        client.setServerInfo(info);
        try {
            client.login();
            // Reaching this line means login did not throw, which fails the test.
            fail();
        } catch (IOException e) {
            // Nothing listens there.
        } finally {
            client.stop();
        }
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    public void aWrongPasswordIsNotFound() throws Exception {
        try {
            // The server answers a wrong password with 404, which HttpURLConnection reports as
            // FileNotFoundException when the response is read; that is the exception this test
            // expects.
            fetchConfig("{}", "wrong");
            fail();
        } catch (FileNotFoundException e) {
            // LoginTask reports this as bad credentials.
        }
    }
}
