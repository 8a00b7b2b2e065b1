package host;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.valreria.td.mobile.MainActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What the AIR runtime does for a test: starts MainActivity, creates the extension's context,
 * gives it the activity, keeps its status events ("code level") and calls its functions by name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AirTest {
    protected Activity activity;
    protected FREContext context;
    protected final List<String> events = new ArrayList<>();

    protected void load(FREExtension extension) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = extension.createContext("");
        context.attach(activity, (code, level) -> events.add(code + " " + level));
    }

    @After
    public void disposeContext() {
        if (context != null) {
            context.dispose();
        }
    }

    /** An iBeacon advertisement under fe913213-b311-4a42-8c16-47faeac938db, tx power -59. */
    public static byte[] iBeacon(int major, int minor) {
        ByteBuffer frame = ByteBuffer.allocate(25).putInt(0x4c000215)
                .putLong(0xfe913213b3114a42L).putLong(0x8c1647faeac938dbL);
        return frame.putShort((short) major).putShort((short) minor).put((byte) -59).array();
    }

    /** One scan cycle of the radio. */
    protected void scan(byte[][] frames, int... rssi) {
        BeaconManager.getInstanceForApplication(activity.getApplicationContext()).scanCycle(frames, rssi);
    }

    protected FREObject call(String name, Object... args) throws Exception {
        return context.getFunctions().get(name).call(context, freObjects(args));
    }

    /** The arguments as AIR passes them: String, int, Number (double) or Boolean. */
    static FREObject[] freObjects(Object... args) throws Exception {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            objects[i] = a instanceof Integer ? FREObject.newObject((Integer) a)
                    : a instanceof Double ? FREObject.newObject((Double) a)
                    : a instanceof Boolean ? FREObject.newObject((Boolean) a) : FREObject.newObject((String) a);
        }
        return objects;
    }
}
