/*
 * Unit-tests MPactService's ranging rules without the AIR host. The service is built under
 * Robolectric, and a dynamic proxy stands in for its client notifier. Scan cycles are fed straight
 * into didRangeBeaconsInRegion or through BeaconManager.scanCycle. Assertions read the closest
 * tags and category state changes the proxy recorded, covering tag IDs, battery levels, server tag
 * matching, proximity overrides, scan periods and Bluetooth state.
 */
package com.zebra.mpact.mpactclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.zebra.mpact.mpactclient.JSON.JsonTag;
import com.zebra.mpact.mpactclient.JSON.SiteTag;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AirTest;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules MPactService ranges by: tag IDs, lookup keys, proximity and the closest tag. */
@RunWith(RobolectricTestRunner.class)
public class MPactServiceTest {
    private MPactService service;
    /**
     * Every tag passed to didDetermineClosestTag, in order; range clears it before each cycle.
     */
    private final List<MPactTag> closest = new ArrayList<>();
    /**
     * Each two-argument didDetermineState call, recorded as its two arguments joined by a space.
     */
    private final List<String> categories = new ArrayList<>();

    @Before
    public void setUp() {
        service = Robolectric.buildService(MPactService.class).create().get();
        // The proxy answers null to every call and records only the two methods below, so every
        // other notifier call is ignored.
        service.setClientNotifier((MPactClientNotifier) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MPactClientNotifier.class}, (proxy, method, args) -> {
                    if (method.getName().equals("didDetermineClosestTag")) {
                        closest.add((MPactTag) args[0]);
                    } else if (method.getName().equals("didDetermineState") && args.length == 2) {
                        categories.add(args[0] + " " + args[1]);
                    }
                    return null;
                }));
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    /** Ranges one cycle of iBeacon frames (major, minor, rssi triples); answers the closest tag. */
    private MPactTag range(int... beacons) {
        List<Beacon> seen = new ArrayList<>();
        // The arguments come in major, minor, rssi triples; for example, range(0xc1a2, 0xb350,
        // -59) builds one iBeacon heard at -59.
        for (int i = 0; i < beacons.length; i += 3) {
            seen.add(new IBeaconParser().fromScanData(AirTest.iBeacon(beacons[i], beacons[i + 1]), beacons[i + 2]));
        }
        return range(seen);
    }

    private MPactTag range(List<Beacon> seen) {
        closest.clear();
        service.didRangeBeaconsInRegion(seen, new Region("test", null, null, null));
        // Only the first closest tag of the cycle counts; the result is null when the service
        // named none.
        return closest.isEmpty() ? null : closest.get(0);
    }

    /**
     * Builds a SiteTag holding only the fields these tests use; major and minor are decimal
     * strings or null.
     */
    private static SiteTag tag(String name, String major, String minor, String proximity, String override) {
        SiteTag siteTag = new SiteTag();
        siteTag.tag = new JsonTag();
        siteTag.tag.name = name;
        siteTag.tag.major = major;
        siteTag.tag.minor = minor;
        siteTag.tag.proximity = proximity;
        siteTag.tag.proximityOverride = override;
        return siteTag;
    }

    @Test
    public void tagIdsAndBatteryLevels() {
        MPactTag tag = range(0xc1a2, 0xb350, -59);
        // c1a2b3 is the major's hex followed by the minor's high byte b3, and the asserted 80 is
        // the minor's low byte 0x50 in decimal.
        assertEquals("c1a2b3", tag.getTagID());
        assertEquals(80, tag.getBatteryLife());
        assertNull(tag.getManufacturingID());
        assertEquals(-1, range(0xc1a2, 0xb3f0, -59).getBatteryLife());

        // In iBeacon mode the whole minor joins the ID, giving c1a2b350, and the battery level
        // stays -1.
        service.setBeaconType(MPactBeaconType.iBeacon);
        tag = range(0xc1a2, 0xb350, -59);
        assertEquals("c1a2b350", tag.getTagID());
        assertEquals(-1, tag.getBatteryLife());
    }

    @Test
    public void serverTagsAreKeyedAsBeaconsShowThem() {
        // The first tag has no major or minor, and its name ends in the beacon's ID c1a2b3; the
        // second gives major 4660 and minor 22016, which are 0x1234 and 0x5600.
        SiteTag derived = tag("00a0f8c1a2b3", null, null, null, null);
        SiteTag given = tag("00a0f8d4e5f6", "4660", "22016", null, null);
        service.setServerTags(new SiteTag[] {derived, given});
        assertEquals("00a0f8c1a2b3", range(0xc1a2, 0xb350, -59).getManufacturingID());
        // Minor 0x5642 differs from 0x5600 only in its low byte, yet it still matches the tag that
        // gives major and minor.
        assertEquals("00a0f8d4e5f6", range(0x1234, 0x5642, -59).getManufacturingID());

        service.setBeaconType(MPactBeaconType.iBeacon);
        service.setServerTags(new SiteTag[] {tag("00a0f8c1a2b3", null, null, null, null)});
        // In iBeacon mode a name-only tag still matches minor 0xb3ff, whose high byte is b3.
        assertEquals("00a0f8c1a2b3", range(0xc1a2, 0xb3ff, -59).getManufacturingID());

        // Battery-save tags are keyed by name: the MPact parser resolves frames to them.
        service.setBeaconType(MPactBeaconType.BatterySave);
        service.setServerTags(new SiteTag[] {tag("00a0f8c1a2b3", null, null, null, null)});
        // Rewrites bytes 2 and 3 as 0xbe, 0xac and pads the frame to 26 bytes, making the
        // AltBeacon-style frame the MPact parser reads.
        byte[] altBeacon = Arrays.copyOf(AirTest.iBeacon(0xc1a2, 0xb350), 26);
        altBeacon[2] = (byte) 0xbe;
        altBeacon[3] = (byte) 0xac;
        MPactTag tag = range(Arrays.asList(new MPactAltBeaconParser().fromScanData(altBeacon, -59)));
        assertEquals("00a0f8c1a2b3", tag.getTagID());
        assertEquals("00a0f8c1a2b3", tag.getManufacturingID());
    }

    @Test
    public void theClosestKnownTagInItsProximityWins() {
        // Before the server's tags are in, the nearest beacon wins.
        assertEquals("123456", range(0xc1a2, 0xb350, -62, 0x1234, 0x5650, -55).getTagID());

        // Both tags have proximity 1, only a has its override set, and only a carries a category.
        SiteTag a = tag("00a0f8c1a2b3", null, null, "1", "true");
        SiteTag b = tag("00a0f8c1a2b4", null, null, "1", "false");
        a.tag.categoryName = "Department";
        a.tag.categoryValue = "Shoes";
        service.setServerTags(new SiteTag[] {a, b});
        service.setSiteTags(new SiteTag[] {a});
        // Ranging is restarted after the tags change and before the next cycles.
        service.restartRanging();
        // The unknown tag is nearest, and a is nearer than b, but its override keeps it within 0.5 m.
        assertEquals("00a0f8c1a2b4", range(0xc1a2, 0xb350, -59, 0xc1a2, 0xb450, -62, 0x1234, 0x5650, -50).getManufacturingID());
        // At -50, a is close enough for its override, so it wins over b at -62, and its category
        // is reported with state 1.
        assertEquals("00a0f8c1a2b3", range(0xc1a2, 0xb350, -50, 0xc1a2, 0xb450, -62).getManufacturingID());
        assertEquals(Arrays.asList("1 Department=Shoes"), categories);
        // Beyond the service-wide range (near: 4 m) no tag is the closest.
        assertNull(range(0xc1a2, 0xb450, -80));
        // When no tag is closest, a's category is reported again with state 0.
        assertEquals(Arrays.asList("1 Department=Shoes", "0 Department=Shoes"), categories);
    }

    @Test
    public void scanPeriodsChangeOnlyWhileScanning() {
        // Before startScanning no period changes, so even a valid one answers false.
        assertFalse(service.setScanPeriod(1, 900, false));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service.startScanning();
        assertTrue(service.setScanPeriod(1, 700, false));
        // Setting the same value again is no change; types 0 and 5 lie outside 1 to 4, and a
        // negative period is refused.
        assertFalse(service.setScanPeriod(1, 700, false));
        assertFalse(service.setScanPeriod(0, 700, false));
        assertFalse(service.setScanPeriod(5, 700, false));
        assertFalse(service.setScanPeriod(2, -1, false));
        // With update set, the call applies the periods and reports a change; the getters then
        // show 700 for type 1 and 20000 for type 4.
        assertTrue(service.setScanPeriod(4, 20000, true));
        assertEquals(700, service.getForegroundScanPeriod());
        assertEquals(20000, service.getBackgroundBetweenScanPeriod());
    }

    @Test
    public void aUuidSentBeforeScanningIsRangedOnStart() {
        // The config arrives before scanning starts, and startScanning must range the UUID it
        // gave.
        service.updateConfig("2f913213-b311-4a42-8c16-47faeac938db", MPactBeaconType.MPact, 4.0, 3500);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service.startScanning();
        byte[] frame = AirTest.iBeacon(0xc1a2, 0xb350);
        // Byte 4 becomes 0x2f, so the frame's UUID starts with 2f like the configured one.
        frame[4] = 0x2f;
        // The frame goes through BeaconManager's ranging, so the count shows that the started
        // region accepted it.
        BeaconManager.getInstanceForApplication(service).scanCycle(new byte[][] {frame}, new int[] {-59});
        assertEquals(1, closest.size());
    }

    @Test
    public void rangingFollowsBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service.startScanning();
        BeaconManager beacons = BeaconManager.getInstanceForApplication(service);
        byte[][] frame = {AirTest.iBeacon(0xc1a2, 0xb350)};
        beacons.scanCycle(frame, new int[] {-59});
        assertEquals(1, closest.size());

        for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            // The broadcast is delivered when the main looper idles.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
            service.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            shadowOf(Looper.getMainLooper()).idle();
            // The adapter is turned back on before each scan, so the count depends only on how the
            // service reacted: no tag after STATE_OFF, and one after STATE_ON.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            closest.clear();
            beacons.scanCycle(frame, new int[] {-59});
            assertEquals(state == BluetoothAdapter.STATE_ON ? 1 : 0, closest.size());
        }
    }
}
