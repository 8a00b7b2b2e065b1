/*
 * Exercises the TD extension's native functions through AirTest. The tests cover the main
 * activity's layout, compass readings forwarded as compass_value events, and folder creation under
 * the external files and cache dirs. They also cover zipping and unzipping folders, including the
 * cases where zip_zip and zip_unzip must answer false or null.
 */
package com.valreria.td.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;

import air.com.miles22.demo.himss19.GetVersionCode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import host.AirTest;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class TDExtensionTest extends AirTest {

    @Before
    public void setUp() {
        load(new TDExtension());
    }


    @Test
    public void mainActivityShowsItsLayout() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof ViewGroup);
        // getAbi must report a non-empty ABI string, even under Robolectric.
        assertTrue(GetVersionCode.getAbi().length() > 0);
    }

    @Test
    public void compassReadingsBecomeEventsUntilStopped() throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric registers no sensors by default, so an orientation sensor is added for
        // compass_start to find.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        // A compass_stop before any start must be harmless; the exact events list below shows it
        // dispatched nothing.
        call("compass_stop");
        call("compass_start");
        // Each reading's first value is the heading, which appears in the events as 90.0 and
        // 181.5.
        for (float heading : new float[] {90f, 181.5f}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
                    .setValues(new float[] {heading, 0, 0}).build());
        }
        call("compass_stop");
        // After stop, the extension's orientation listener must no longer be registered with the
        // SensorManager.
        assertFalse(shadowOf(sensors).hasListener(TDExtension.context.compassExtension.getOrientationListener()));
        assertEquals(List.of("compass_value 90.0", "compass_value 181.5"), events);
    }

    @Test
    public void createsFoldersUnderTheExternalDirs() throws Exception {
        // Each call creates the named folder and answers its path; without an argument the answer
        // is null.
        String maps = call("file_createExternalFilesDir", "maps").getAsString();
        String tmp = call("file_createExternalCacheDir", "tmp").getAsString();
        assertEquals(new File(activity.getExternalFilesDir(null), "maps").getPath(), maps);
        assertEquals(new File(activity.getExternalCacheDir(), "tmp").getPath(), tmp);
        assertTrue(new File(maps).isDirectory() && new File(tmp).isDirectory());
        assertNull(call("file_createExternalFilesDir"));
        assertNull(call("file_createExternalCacheDir"));
    }

    @Test
    public void zipsAndUnzipsFolders() throws Exception {
        File src = new File(activity.getCacheDir(), "maps");
        new File(src, "sub").mkdirs();
        Files.write(new File(src, "sub/b.txt").toPath(), "second".getBytes());
        // The out folder does not exist yet, so zip_zip must create the archive's parent folder.
        File zip = new File(activity.getCacheDir(), "out/maps.zip");

        // With true, the entries sit under the source folder's name, as maps/sub/b.txt; the later
        // zip with false overwrites the archive and unzips with sub/b.txt at the destination's
        // root.
        assertTrue(call("zip_zip", src.getPath(), zip.getPath(), true).getAsBool());
        try (ZipFile z = new ZipFile(zip)) {
            assertTrue(z.getEntry("maps/sub/b.txt") != null);
        }
        assertTrue(call("zip_zip", src.getPath(), zip.getPath(), false).getAsBool());
        File dest = new File(activity.getCacheDir(), "unzipped");
        assertTrue(call("zip_unzip", zip.getPath(), dest.getPath()).getAsBool());
        assertEquals("second", new String(Files.readAllBytes(new File(dest, "sub/b.txt").toPath())));

        // An app:/ path unzips an archive packaged with the app, here holding docs/guide.txt.
        assertTrue(call("zip_unzip", "app:/sample.zip", dest.getPath()).getAsBool());
        assertTrue(new File(dest, "docs/guide.txt").isFile());
    }

    @Test
    public void refusesWhatCannotBeZippedOrUnzipped() throws Exception {
        File file = new File(activity.getCacheDir(), "plain.txt");
        Files.write(file.toPath(), "x".getBytes());
        // A plain file is not a folder, so zipping it fails.
        assertFalse(call("zip_zip", file.getPath(), file.getPath() + ".zip", false).getAsBool());
        // The disk is full when the archive is closed: /dev/full refuses every write.
        assertFalse(call("zip_zip", activity.getCacheDir().getPath(), "/dev/full", false).getAsBool());

        File evil = new File(activity.getCacheDir(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(evil.toPath()))) {
            // The entry ../escape.txt points outside dest, so unzip must refuse the archive and
            // write nothing beside dest.
            out.putNextEntry(new ZipEntry("../escape.txt"));
            out.write('x');
        }
        File dest = new File(activity.getCacheDir(), "dest");
        assertFalse(call("zip_unzip", evil.getPath(), dest.getPath()).getAsBool());
        assertFalse(new File(activity.getCacheDir(), "escape.txt").exists());
        // A missing packaged archive answers false, and zip_zip without arguments answers null.
        assertFalse(call("zip_unzip", "app:/missing.zip", dest.getPath()).getAsBool());
        assertNull(call("zip_zip"));
    }
}
