/*
 * Singleton that ranges iBeacon-format advertisements through the AltBeacon library and reports
 * them to AIR as JSON. initConfig requests location permission, warns when Bluetooth is off,
 * registers an iBeacon layout and binds this object as consumer. onBeaconServiceConnect then
 * installs a range notifier, starts ranging if _running is set, and sets isOK. Because _running
 * starts true, ranging begins automatically once the service connects. start and stop toggle the
 * flag and call the library only once isOK is true. Each ranging callback emits a "didRange"
 * status event carrying a JSON array, which is "[]" when no beacon is seen.
 */
package com.valreria.ibeacon;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import com.adobe.fre.FREContext;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ANEBeaconManager implements BeaconConsumer{

  private static final String TAG = "ANEBeaconManager";
  private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

  /**
   * Assigned by ANEBeaconContext.getFunctions; the range notifier dispatches every result through
   * it.
   */
  public FREContext freContext;

  /**
   * The singleton instance
   */
  private static final ANEBeaconManager singleton = new ANEBeaconManager();

  private BeaconManager _beaconManager;
  private Region _region;
  private String _uuid;

  private Activity activity;
  private Context context;

  /**
   * Starting at true means ranging is wanted by default; onBeaconServiceConnect reads this flag to
   * decide whether to range.
   */
  private boolean _running = true;

  public boolean getRunning (){return _running;};

  /**
   * Set only at the end of onBeaconServiceConnect; it guards the library calls in start and stop.
   */
  private boolean isOK;

  /**
   * Getter of the singleton instance
   */
  public static ANEBeaconManager getInstance() {
    return singleton;
  }

  /**
   * Init Config
   *
   * @param context
   * @param puuid
   */
  public boolean initConfig(Context context, String puuid) {
    // The context must be an Activity or the cast throws; the application context is kept for
    // binding.
    this.activity = (Activity) context;
    this.context = context.getApplicationContext();

    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Log.e("Permission ", String.valueOf(Build.VERSION.SDK_INT));

      // Here, this is the current activity
      Log.e("Permission", String.valueOf(context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)));
      if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        activity.requestPermissions(
          new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
          PERMISSION_REQUEST_COARSE_LOCATION);

      }
    }

    if (!BluetoothUtil.isBluetoothEnabled()) {
      new AlertDialog.Builder(activity)
        .setTitle("Alert")
        .setMessage("Turn on Bluetooth on Your Phone.")
        .setPositiveButton("OK", null)
        .show();
    }

    boolean result;

    // The UUID is only stored and logged: the region built below has null identifiers, so every
    // beacon matching the layout is ranged.
    if((puuid != null)&&!puuid.isEmpty()) {
      isOK = false;

      _uuid = puuid;
      _region = new Region("allbeacons", null, null, null);
      // The layout registered below matches the 0x0215 iBeacon prefix, reads a 16-byte UUID, a
      // 2-byte major and a 2-byte minor as identifiers, and reads TX power from byte 24. Each
      // initConfig call adds another parser to the shared list.
      _beaconManager = BeaconManager.getInstanceForApplication(this.context);

      // Detect Ibeacon frame:
      _beaconManager.getBeaconParsers().add(new BeaconParser()
        .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

      // Binding is asynchronous; onBeaconServiceConnect runs once the service is ready.
      _beaconManager.bind(this);

      Log.e(TAG, "initConfig: " + _uuid + ", " + (this.context != null));
      result = true;
    } else {
      result = false;
    }

    return result;
  }

  /**
   * Start scanning
   */
  public void start() {
      // The flag is set even before connection, so onBeaconServiceConnect will start ranging when
      // it arrives.
      if (!_running) {
        _running = true;
        Log.e(TAG, "isOK: " + isOK);
          if (isOK) {
              try {
                  Log.e(TAG, "startRangingBeaconsInRegion: " + _running);
                  _beaconManager.startRangingBeaconsInRegion(_region);
                } catch (RemoteException e1) {
                  Log.e(TAG, "startRangingBeaconsInRegion err: " + e1.toString());
              }
          }
      }
  }

  /**
   * Stop scanning
   */
  public void stop() {
    // Clearing the flag before connection also stops onBeaconServiceConnect from starting ranging
    // later.
    if (_running) {
      _running = false;

      if (isOK) {
        try {
          _beaconManager.stopRangingBeaconsInRegion(_region);
        } catch (RemoteException e) {   }
      }
    }
  }

  /**
   * Dispose all resources
   */
  public void dispose() {
    // The manager is null until initConfig has been called with a non-empty UUID.
    if (_beaconManager != null) {
      _beaconManager.unbind(this);
    }
  }

  @Override
  public void onBeaconServiceConnect() {

    Log.e(TAG, "onBeaconServiceConnect: ");
    // A new notifier is added each time the service connects.
    _beaconManager.addRangeNotifier(new RangeNotifier() {

      @Override
      public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        if (beacons.size() > 0) {
          JSONArray jsonArray = new JSONArray();

          for(Beacon b : beacons){
            JSONObject json = new JSONObject();

            try {
              // Ids 1, 2 and 3 follow the identifier order in the parser layout: UUID, major,
              // minor.
              json.put("proximityUUID", b.getId1().toString());
              json.put("major", b.getId2().toInt());
              json.put("minor", b.getId3().toInt());
              // The label is derived from the distance estimate: 0.3 gives Immediate, 4.0 gives
              // Near, 4.1 gives Far, and -1 gives Unknown.
              json.put("proximity", nameOfProximity(b.getDistance()));
              json.put("accuracy", b.getDistance());
              json.put("txPower", b.getTxPower());
              json.put("rssi", b.getRssi());

            } catch (JSONException e) {
              e.printStackTrace();
            }

            jsonArray.put(json);
          }
          // One event carries every beacon from this ranging cycle as a single JSON array string.
          freContext.dispatchStatusEventAsync("didRange", jsonArray.toString());

        } else {
          freContext.dispatchStatusEventAsync("didRange", "[]");
        }
      }
    });

    // This honors a start or stop request made before the service connected.
    if (_running) {
      try {
        _beaconManager.startRangingBeaconsInRegion(_region);
        Log.e(TAG, "startRangingBeaconsInRegion: ");
      } catch (RemoteException e) {   }
    }

      // isOK is set only after the ranging attempt, so start and stop ignore the library until
      // this point.
      isOK = true;
  }

  /**
   * The thresholds are below 0 for Unknown, below 0.5 for Immediate, up to and including 4.0 for
   * Near, and above that for Far.
   */
  private String nameOfProximity(double distance) {
    if (distance < 0) {
      return "Unknown";
    } else if (distance < 0.5) {
      return "Immediate";
    } else if (distance <= 4.0) {
      return "Near";
    } else {
      return "Far";
    }
  }

  /**
   * Everything after this is from the BeaconConsumer interface.
   */
  @Override
  public Context getApplicationContext() {
    return context; // a different context than the one given to initConfig.
  }

  @Override
  public void unbindService(ServiceConnection serviceConnection) {
    // Binding and unbinding use the stored application context, which is null before initConfig.
    context.unbindService(serviceConnection);
  }

  @Override
  public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
    return context.bindService(intent, serviceConnection, i);
  }
}
