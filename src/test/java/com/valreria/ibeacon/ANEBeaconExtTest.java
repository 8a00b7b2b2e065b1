/*
 * Checks the iBeacon extension through AirTest. init needs a UUID, and when Bluetooth is off it
 * shows a dialog and requests location permission. Ranging turns each scan cycle into one didRange
 * event that carries a JSON array of beacons, and this continues until stop is called.
 */
package com.valreria.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;



import org.json.JSONArray;
import org.json.JSONObject;
import host.AirTest;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ANEBeaconExtTest extends AirTest {
    /**
     * The UUID every test ranges for; the proximityUUID assertion expects AirTest's iBeacon frames
     * to carry it.
     */
    private static final String UUID = "fe913213-b311-4a42-8c16-47faeac938db";


    @Before
    public void setUp() {
        load(new ANEBeaconExt());
    }

    @Test
    public void initAsksForWhatItNeeds() throws Exception {
        // An empty UUID is refused.
        assertFalse(call("init", "").getAsBool());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(call("getBluetoothEnabled").getAsBool());
        // With Bluetooth off, init still succeeds, but it shows an alert dialog and requests
        // coarse location.
        assertTrue(call("init", UUID).getAsBool());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(call("getBluetoothEnabled").getAsBool());
    }

    @Test
    public void rangesBeaconsUntilStopped() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(call("init", UUID).getAsBool());
        assertTrue(call("getRunning").getAsBool());

        scan(new byte[][] {iBeacon(1, 2), iBeacon(3, 4)}, -60, -80);
        // One event for the whole cycle
        assertEquals(1, events.size());
        JSONArray beacons = new JSONArray(events.get(events.size() - 1).substring("didRange ".length()));
        assertEquals(2, beacons.length());
        // The -60 beacon comes first and is Near, while the -80 one is Far; accuracy only has to
        // fall in (0.5, 4].
        JSONObject near = beacons.getJSONObject(0);
        assertEquals(UUID, near.getString("proximityUUID"));
        assertEquals(1, near.getInt("major"));
        assertEquals(2, near.getInt("minor"));
        assertEquals("Near", near.getString("proximity"));
        assertEquals(-59, near.getInt("txPower"));
        assertEquals(-60, near.getInt("rssi"));
        assertTrue(near.getDouble("accuracy") > 0.5 && near.getDouble("accuracy") <= 4);
        assertEquals("Far", beacons.getJSONObject(1).getString("proximity"));

        // A frame of another layout is no beacon.
        scan(new byte[][] {{0x4c, 0x00, 0x02, 0x16}}, -50);
        // A cycle with no parseable beacon still dispatches an event, with an empty array.
        assertEquals("didRange []", events.get(events.size() - 1));

        call("stop");
        assertFalse(call("getRunning").getAsBool());
        int seen = events.size();
        scan(new byte[][] {iBeacon(1, 2)}, -60);
        assertEquals(seen, events.size());

        // start resumes ranging after stop, using the UUID given to init.
        call("start");
        assertTrue(call("getRunning").getAsBool());
        scan(new byte[][] {iBeacon(1, 2)}, -60);
        assertTrue(events.size() > seen);
    }
}
