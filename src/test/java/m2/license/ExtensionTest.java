/*
 * Loads the licence extension through AirTest and calls its AIR functions by name, checking each
 * result and the changes those calls make to the activity and its window. setUp gives each test a
 * fresh MainActivity and context, and AirTest disposes the context afterwards.
 */
package m2.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.valreria.td.mobile.MainActivity;

import java.io.File;

import host.AirTest;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ExtensionTest extends AirTest {
    @Before
    public void setUp() {
        load(new Extension());
    }

    @Test
    public void verifyRefusesEveryLicence() throws Exception {
        // Verify is expected to return false for any text, and also with no argument at all.
        assertFalse(call("Verify", "any licence text").getAsBool());
        assertFalse(call("Verify").getAsBool());
    }

    @Test
    public void hardwareIdComesFromTheDeviceAddress() throws Exception {
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // With the Wi-Fi MAC set to 02:00:00:00:00:00 and no Bluetooth address, the test expects
        // no ID at all, so the ID is not expected to come from that MAC.
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:00:00:00");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(null);
        assertNull(call("GetHardwareID").getAsString());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
        // Once a Bluetooth address exists, the ID is a fixed six-character prefix, eight uppercase
        // hex digits, a dash and eight more; the repeated call shows it stays the same for the
        // same address.
        String id = call("GetHardwareID").getAsString();
        assertTrue(id, id.matches("414E44[0-9A-F]{8}-[0-9A-F]{8}"));
        assertEquals(id, call("GetHardwareID").getAsString());
    }

    @Test
    public void cacheIoWritesReadsAndDeletes() throws Exception {
        // The folders a/b do not exist yet, and command 2 is still expected to write the file.
        String path = new File(activity.getCacheDir(), "a/b/licence.txt").getPath();
        assertTrue(call("CacheIO", 2, path, "text").getAsBool());
        assertEquals("text", call("CacheIO", 1, path).getAsString());
        assertEquals("text", call("CacheIO", 1, "file://" + path).getAsString());
        // After command 3 deletes the file, a read gives an empty string, not null.
        assertTrue(call("CacheIO", 3, path).getAsBool());
        assertEquals("", call("CacheIO", 1, path).getAsString());
        // Command 0xff00 takes no path and returns a fixed file name; an unknown command such as
        // 7, and Setup, return null.
        assertEquals("WayTouchMobile.license", call("CacheIO", 0xff00).getAsString());
        assertNull(call("CacheIO", 7, path));
        assertNull(call("Setup"));
    }

    @Test
    public void restartAndShutdownActOnTheActivity() throws Exception {
        Activity first = activity;
        // Shutdown finishes the activity with RESULT_OK and returns 1.
        assertEquals(1, call("Shutdown").getAsInt());
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());

        // A fresh activity is attached with no status-event sink, so events from here on are not
        // recorded.
        context.attach(Robolectric.buildActivity(MainActivity.class).setup().get(), null);
        assertEquals(1, call("Restart").getAsInt());
        // The activity is expected to be destroyed only once queued main-looper work runs, hence
        // the idle before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(context.getActivity().isDestroyed());
        // With no activity attached, Restart returns 0 instead of 1.
        context.attach(null, null);
        assertEquals(0, call("Restart").getAsInt());
    }

    @Test
    public void systemUiAndSoftInput() throws Exception {
        // UnderSystemUI returns true and sets translucent status and stable layout on the window.
        assertTrue(call("UnderSystemUI").getAsBool());
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) != 0);
        // SetSoftInputMode returns the mode it was given, 0x10; with true as a second argument it
        // returns 0xFF0010 and also hides navigation; with no arguments it returns null.
        assertEquals(0x10, call("SetSoftInputMode", 0x10).getAsInt());
        assertEquals(0xFF0010, call("SetSoftInputMode", 0x10, true).getAsInt());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertNull(call("SetSoftInputMode"));
    }
}
