package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.valreria.td.mobile.MainActivity;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import locationserver.LocationServer;
import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The AIR app's part, run under Robolectric: starts MainActivity, loads an extension by its
 * FREExtension class name, and runs a calls file (-Dcalls=...), printing each result and every
 * status event. A call line is a function name and its arguments ("text", 12, 1.5, true). Lines
 * starting with '!' are the host's or the device's part:
 *   !load <class>          create the extension's context, as the AIR runtime does
 *   !orientation <deg>     a compass reading
 *   !wait <ms>             let the app's threads and main looper run
 *   !service <class>       the app's service, bound as Android binds it
 *   !server <data file>    starts the location server stand-in on a free loopback port;
 *                          ${server} then stands for 127.0.0.1:<port>
 *   !file <path> <text>    the app writes a file
 *   !address <mac|null>    the Bluetooth adapter's address
 *   !bluetooth on|off      turns Bluetooth on or off (and broadcasts the state change)
 *   !scan <hex>@<rssi> ... one scan cycle of the radio: the advertisements seen (a manufacturer
 *                          frame from its company ID on, e.g. 4c000215 + UUID + major + minor +
 *                          tx power for an iBeacon) and their rssi; "!scan" alone sees none
 *   !media <source> <width> <height> <ms>   a playable media file (ShadowMediaPlayer's media
 *                          info); VideoViews play through a MediaPlayer as on a device
 * ${files} and ${cache} stand for the activity's external files and cache dirs, ${cachedir}
 * for its cache dir.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHost {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private Activity activity;
    private FREContext context;
    private final Set<View> playing = new HashSet<>();
    private LocationServer server;
    private Map<String, FREFunction> functions;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim().replace("${server}", "127.0.0.1:" + (server == null ? 0 : server.getPort()))
                    .replace("${files}", activity.getExternalFilesDir(null).getPath())
                    .replace("${cache}", activity.getExternalCacheDir().getPath())
                    .replace("${cachedir}", activity.getCacheDir().getPath());
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            List<String> words = new ArrayList<>();
            List<Object> args = new ArrayList<>();
            Matcher m = TOKEN.matcher(line);
            while (m.find()) {
                words.add(m.group(2) != null ? m.group(2) : m.group(1));
                args.add(m.group(2) != null ? value(m.group(2)) : m.group(1));
            }
            String head = words.get(0);
            if (head.startsWith("!")) {
                device(head.substring(1), words.subList(1, words.size()));
            } else {
                call(head, args.subList(1, args.size()), line);
            }
            idle();
        }
        if (context != null) {
            context.dispose();
        }
        if (server != null) {
            server.stop();
        }
    }

    private void call(String name, List<Object> args, String line) throws Exception {
        FREObject[] objects = AirTest.freObjects(args.toArray());
        FREFunction function = functions.get(name);
        if (function == null) {
            System.out.println(line + "\n  -> no such function");
            return;
        }
        System.out.println(line);
        System.out.println("  -> " + function.call(context, objects));
    }

    private void device(String what, List<String> a) throws Exception {
        switch (what) {
            case "load":
                FREExtension extension = (FREExtension) Class.forName(a.get(0)).getDeclaredConstructor().newInstance();
                extension.initialize();
                context = extension.createContext("");
                context.attach(activity, (code, level) -> System.out.println("  event " + code + " " + level));
                functions = context.getFunctions();
                System.out.println("loaded " + a.get(0) + ": " + functions.keySet());
                break;
            case "orientation":
                SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
                        .setValues(new float[] {Float.parseFloat(a.get(0)), 0, 0}).build());
                break;
            case "file":
                Files.createDirectories(Paths.get(a.get(0)).getParent());
                Files.write(Paths.get(a.get(0)), a.get(1).getBytes());
                break;
            case "address":
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(a.get(0).equals("null") ? null : a.get(0));
                break;
            case "media":
                int width = Integer.parseInt(a.get(1));
                int height = Integer.parseInt(a.get(2));
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.get(0)), new ShadowMediaPlayer.MediaInfo(Integer.parseInt(a.get(3)), 10));
                ShadowMediaPlayer.setCreateListener((player, shadow) -> {
                    ReflectionHelpers.setField(shadow, "videoWidth", width);
                    ReflectionHelpers.setField(shadow, "videoHeight", height);
                });
                break;
            case "bluetooth":
                boolean on = a.get(0).equals("on");
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
                activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
                break;
            case "scan":
                byte[][] frames = new byte[a.size()][];
                int[] rssi = new int[a.size()];
                for (int i = 0; i < frames.length; i++) {
                    String[] seen = a.get(i).split("@");
                    frames[i] = new BigInteger("01" + seen[0], 16).toByteArray();
                    frames[i] = Arrays.copyOfRange(frames[i], 1, frames[i].length);
                    rssi[i] = Integer.parseInt(seen[1]);
                }
                BeaconManager.getInstanceForApplication(activity.getApplicationContext()).scanCycle(frames, rssi);
                break;
            case "service":
                Class<? extends Service> type = Class.forName(a.get(0)).asSubclass(Service.class);
                Intent intent = new Intent(activity.getApplicationContext(), type);
                shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                        intent.getComponent(), Robolectric.buildService(type, intent).create().get().onBind(intent));
                break;
            case "server":
                server = new LocationServer(0, Paths.get(a.get(0)));
                System.out.println("location server on 127.0.0.1:" + server.getPort());
                break;
            case "wait":
                long end = System.currentTimeMillis() + Long.parseLong(a.get(0));
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    Thread.sleep(50);
                }
                break;
            default:
                System.out.println("unknown host line: !" + what);
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        if (activity != null) {
            playVideoViews(activity.findViewById(android.R.id.content));
        }
    }

    /** What a VideoView does on a device (Robolectric's shadow only records the calls). */
    private void playVideoViews(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                playVideoViews(((ViewGroup) view).getChildAt(i));
            }
        }
        if (!(view instanceof VideoView) || !playing.add(view)) {
            return;
        }
        ShadowVideoView video = shadowOf((VideoView) view);
        if (video.getVideoURIString() == null) {
            playing.remove(view);
            return;
        }
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            video.getOnPreparedListener().onPrepared(mp);
            mp.start();
        });
        player.setOnCompletionListener(mp -> video.getOnCompletionListener().onCompletion(mp));
        player.setOnErrorListener((mp, what, extra) -> video.getOnErrorListener().onError(mp, what, extra));
        try {
            player.setDataSource(video.getVideoURIString());
            player.prepareAsync();
        } catch (Exception e) {
            video.getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private static Object value(String word) {
        if (word.equals("true") || word.equals("false")) {
            return Boolean.parseBoolean(word);
        }
        try {
            return Integer.decode(word);
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(word);
            } catch (NumberFormatException e2) {
                return word;
            }
        }
    }
}
