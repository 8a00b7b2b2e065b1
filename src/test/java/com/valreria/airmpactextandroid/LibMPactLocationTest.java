/*
 * Drives the location extension end to end against a local stub location server. AirTest loads the
 * extension and feeds it scanned iBeacon frames, and the real MPactService is bound under
 * Robolectric. Assertions read the events the extension dispatched and the posts the server
 * received. Each scanning test logs in through start, scans until the server's answers land, then
 * checks the reported position and the client status.
 */
package com.valreria.airmpactextandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.zebra.mpact.mpactclient.MPactService;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import host.AirTest;
import locationserver.LocationServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class LibMPactLocationTest extends AirTest {
    private LocationServer server;
    private ServiceController<MPactService> service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub server take any free port; start reads it back through getPort.
        server = new LocationServer(0, Paths.get("stubs/locationserver/site.json"));
        load(new LibMPactLocation());
        // Android binds the client's service as it asks.
        Intent intent = new Intent(activity.getApplicationContext(), MPactService.class);
        service = Robolectric.buildService(MPactService.class, intent).create();
        // Robolectric does not perform real service binding, so the intent is mapped to the
        // created service's binder for bindService to hand back.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.get().onBind(intent));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        call("stopScanning");
        service.destroy();
        server.stop();
    }

    /**
     * Polls for up to 15 s of real time; each round advances the main looper by 50 ms of virtual
     * time and sleeps 20 ms so server threads can answer. The final assert checks once more, so a
     * timeout fails the test.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String lastPosition() {
        // Walks the events newest first and returns the JSON after the updatePosition prefix, or
        // null when no position was sent.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).startsWith("updatePosition ")) {
                return events.get(i).substring("updatePosition ".length());
            }
        }
        return null;
    }

    private String status() {
        // Returns the body of the first updateClientStatus post in the order getPosts gives, or
        // null before any has arrived.
        for (String post : server.getPosts()) {
            if (post.startsWith("ss/updateClientStatus ")) {
                return post.substring("ss/updateClientStatus ".length());
            }
        }
        return null;
    }

    private void start(String password) throws Exception {
        // initConfig answers at once; start then waits for the "ok " event before it begins
        // scanning.
        assertTrue(call("initConfig", "127.0.0.1:" + server.getPort(), "superuser", password, 2).getAsBool());
        await(() -> events.contains("ok "));
        call("startScanning");
    }

    @Test
    public void initConfigNeedsAHost() throws Exception {
        assertFalse(call("initConfig", "", "", "", 2).getAsBool());
        assertTrue(call("getBluetoothEnabled").getAsBool());
    }

    @Test
    public void reportsTheNearestKnownTagUntilStopped() throws Exception {
        start("mpact-demo");
        byte[][] frames = {iBeacon(0xc1a2, 0xb350), iBeacon(0xc1a2, 0xb43c), iBeacon(0x1234, 0x5650)};
        // Until the site's tags are in, any tag may be the nearest.
        await(() -> {
            // The frames are scanned again each round because the status post comes only after the
            // server lookups; once the site's tags are in, the known c1a2b3 at -62 wins over the
            // unknown 123456 at -55.
            scan(frames, -62, -66, -55);
            return status() != null;
        });
        JSONObject position = new JSONObject(lastPosition());
        assertEquals("00a0f8c1a2b3", position.getString("mid"));
        assertEquals("c1a2b3", position.getString("tag"));
        assertEquals(-62, position.getInt("rssi"));
        JSONObject report = new JSONObject(status());
        assertEquals("00a0f8c1a2b3", report.getString("taMac"));
        assertEquals(80, report.getInt("tsBL"));
        assertEquals("store-1", report.getString("siID"));
        assertEquals("democlient", report.getString("clName"));

        // After stopScanning, a further scan must add no events.
        call("stopScanning");
        int seen = events.size();
        scan(frames, -62, -66, -55);
        assertEquals(seen, events.size());

        // Disposing the context unbinds the service, which shows as one unbound connection.
        context.dispose();
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void aWrongPasswordGivesNoLogin() throws Exception {
        start("wrong");
        // Twenty rounds, each with 100 ms of virtual idle and 100 ms of real sleep, give any login
        // many chances; still no post reaches the server, and the position carries no mid.
        for (int i = 0; i < 20; i++) {
            scan(new byte[][] {iBeacon(0xc1a2, 0xb350)}, -62);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(server.getPosts().isEmpty());
        assertFalse(new JSONObject(lastPosition()).has("mid"));
    }
}
