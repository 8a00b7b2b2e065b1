package host;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.valreria.td.mobile.MainActivity;

import java.util.ArrayList;
import java.util.List;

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

    protected FREObject call(String name, Object... args) throws Exception {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            objects[i] = a instanceof Integer ? FREObject.newObject((Integer) a)
                    : a instanceof Double ? FREObject.newObject((Double) a)
                    : a instanceof Boolean ? FREObject.newObject((Boolean) a) : FREObject.newObject((String) a);
        }
        return context.getFunctions().get(name).call(context, objects);
    }
}
