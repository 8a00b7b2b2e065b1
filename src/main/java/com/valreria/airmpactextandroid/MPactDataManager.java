/*
 * Singleton that configures an MPactClient, starts and stops its scanning, and forwards results to
 * AIR. initConfig requests location permission, warns when Bluetooth is off, binds the client with
 * this object as consumer, and then applies server, proximity and client settings. Binding
 * completes asynchronously in onMPactClientServiceConnect, which installs this object as notifier,
 * sets isOK and emits an "ok" status event. start scans only once isOK is true.
 * didDetermineClosestTag turns each closest-tag report into an "updatePosition" event. Both event
 * paths use freContext, so it must be set before the service connects.
 */
package com.valreria.airmpactextandroid;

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
import com.valreria.ibeacon.BluetoothUtil;
import com.zebra.mpact.mpactclient.MPactBeaconType;
import com.zebra.mpact.mpactclient.MPactCategoryValue;
import com.zebra.mpact.mpactclient.MPactClient;
import com.zebra.mpact.mpactclient.MPactClientConsumer;
import com.zebra.mpact.mpactclient.MPactClientNotifier;
import com.zebra.mpact.mpactclient.MPactProximity;
import com.zebra.mpact.mpactclient.MPactServerInfo;
import com.zebra.mpact.mpactclient.MPactTag;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MPactDataManager implements MPactClientConsumer, MPactClientNotifier {

  private static final String TAG = "MPactDataManager";
  private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

  /**
   * Assigned by ANEMPact.getFunctions; all status events are dispatched through it.
   */
  public FREContext freContext;

  /**
   * The singleton instance
   */
  private static final MPactDataManager singleton = new MPactDataManager();

  private Activity activity;
  private Context context;
  private MPactClient mpactClient;
  /**
   * True once a Start call has not thrown; it makes repeated start or stop calls no-ops.
   */
  private boolean running = false;
  /**
   * Cleared by each initConfig that has a host and set only when the client service connects;
   * start does nothing while it is false.
   */
  private boolean isOK;

  private static CookieManager cookieManager;

  /**
   * Getter of the singleton instance
   */
  public static MPactDataManager getInstance() {
    return singleton;
  }

  /**
   * Constructor
   */
  private MPactDataManager() {
    // Setting the JVM-wide default cookie handler makes HttpURLConnection requests in this process
    // store and resend cookies.
    cookieManager = new java.net.CookieManager();
    CookieHandler.setDefault(cookieManager);
  }

  /**
   * Init Config
   *
   * @param context
   * @param host
   * @param username
   * @param password
   * @param proximityRange
   */
  public boolean initConfig(Context context, String host, String username, String password, int proximityRange) {
    // The cast requires an Activity, and any other Context throws ClassCastException. The
    // application context is kept for service binding.
    this.activity = (Activity) context;
    this.context = context.getApplicationContext();

    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Log.e("Permission ", String.valueOf(Build.VERSION.SDK_INT));

      // Here, this is the current activity
      Log.e("Permission", String.valueOf(context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)));
      // requestPermissions is asynchronous: initConfig continues without waiting for the user's
      // answer.
      if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        activity.requestPermissions(
          new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
          PERMISSION_REQUEST_COARSE_LOCATION);

      }
    }

    // The dialog is only a warning; configuration proceeds whether or not Bluetooth is on.
    if (!BluetoothUtil.isBluetoothEnabled()) {
      new AlertDialog.Builder(activity)
        .setTitle("Alert")
        .setMessage("Turn on Bluetooth on Your Phone.")
        .setPositiveButton("OK", null)
        .show();
    }

    boolean result;

    // A null or empty host returns false without creating or binding a client. A host consisting
    // only of spaces passes this test and is trimmed to empty afterwards.
    if ((host != null) && !host.isEmpty()) {
      host = host.trim();
      isOK = false;
      int port = 80;
      // bind is called before the server settings are applied; the connection callback arrives
      // later.
      mpactClient = MPactClient.getInstanceForApplication(this.context);
      mpactClient.bind(this);

      // "server:8080" gives host "server" and port 8080. With several colons, the first segment is
      // the host and the last segment the port. A non-numeric port returns false after the client
      // has already been bound.
      if (host.contains(":")) {
        String[] ipPortArr = host.split(":");
        host = ipPortArr[0];
        try {
          port = Integer.parseInt(ipPortArr[ipPortArr.length - 1]);
        } catch (NumberFormatException e) {
          return false;
        }
      }

      // Empty credentials are replaced with fixed defaults before they reach the server info.
      if (username.isEmpty())
        username = "superuser";

      if (password.isEmpty())
        password = "YOUR_MPACT_PASSWORD";

      MPactProximity t_proximityRange = MPactProximity.Near;

      // The mapping is 1 to Immediate, 2 to Near and 3 to Far; 0, negative values and values above
      // 3 keep the Near default.
      if (proximityRange > 0) {
        switch (proximityRange) {
          case 1:
            t_proximityRange = MPactProximity.Immediate;
            break;

          case 2:
            t_proximityRange = MPactProximity.Near;
            break;

          case 3:
            t_proximityRange = MPactProximity.Far;
            break;
        }
      }

      // For the credentials, only whether each is empty is logged.
      Log.e(TAG, "-----MPactDataManager.initConfig: " + host + ", " + username.isEmpty() + ", " + password.isEmpty() + ", " + proximityRange);

      MPactServerInfo mpactServerInfo = new MPactServerInfo();
      mpactServerInfo.setHost(host);
      mpactServerInfo.setPort(port);
      mpactServerInfo.setLoginID(username);
      mpactServerInfo.setPassword(password);
      // The connection uses plain HTTP without authentication and does not override the system
      // proxy.
      mpactServerInfo.setUseHTTPS(false);
      mpactServerInfo.setAuthenticate(false);
      mpactServerInfo.setOverrideSystemProxy(false);

      mpactClient.setBeaconType(MPactBeaconType.MPact);
      mpactClient.setProximityRange(t_proximityRange);
      mpactClient.setClientName("democlient");
      mpactClient.setServer(mpactServerInfo);

      Log.e(TAG, "onMPactClientServiceConnect: " + host);
      // True means the settings were submitted, not that the service is connected; readiness is
      // signalled later by the "ok" event.
      result = true;
    } else {
      result = false;
    }

    return result;
  }

  /**
   * Dispose all resources
   */
  public void dispose() {
    // The client exists only after an initConfig call with a non-empty host.
    if (mpactClient != null) {
      mpactClient.unBind(this);
    }
  }

  @Override
  public void onMPactClientServiceConnect() {
    // The notifier is installed only here, so tag callbacks cannot arrive before the service
    // connects.
    mpactClient.setNotifier(this);
    Log.e(TAG, "setNotifier: ");
    isOK = true;
    // This throws NullPointerException if no context has registered itself via getFunctions.
    freContext.dispatchStatusEventAsync("ok", "");
  }

  /**
   * Start scanning
   */
  public void start() {
    // A start call before the connection leaves running false and is not queued, so the caller
    // must call start again after the "ok" event.
    if (!running) {
      if (isOK) {
        running = true;

        if (mpactClient != null) {
          try {
            mpactClient.Start();
            Log.e(TAG, "--------start: ok ");
          } catch (RemoteException e) {
            Log.e(TAG, "--------start:  error" + e.getMessage());
            // Resetting the flag lets a later start retry after a RemoteException.
            running = false;
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Stop scanning
   */
  public void stop() {
    if (running) {
      // The flag is cleared before Stop, so it stays false even if Stop throws.
      running = false;

      if (mpactClient != null) {
        try {
          Log.e(TAG, "--------stop: ok ");
          mpactClient.Stop();
        } catch (RemoteException e) {
          Log.e(TAG, "--------stop:  error" + e.getMessage());
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * The callbacks from here down, apart from the tag and context methods, are empty; those
   * notifications are ignored.
   */
  @Override
  public void didChangeIBeaconUUID(String s) {

  }

  @Override
  public void didChangeBeaconType(MPactBeaconType mPactBeaconType) {

  }

  @Override
  public void didChangeProximityRange(MPactProximity mPactProximity) {

  }

  @Override
  public void didDetermineClosestTag(MPactTag mPactTag) {

    Log.e(TAG, String.format("didDetermineClosestTag:%s, %s, %d", mPactTag.getManufacturingID(), mPactTag.getTagID(), mPactTag.getRssi()));
    // The event payload looks like {"mid":..., "tag":..., "rssi":-60}. A JSONException is logged,
    // and any fields put before it are still sent.
    JSONObject json = new JSONObject();
    try {
      json.put("mid", mPactTag.getManufacturingID());
      json.put("tag", mPactTag.getTagID());
      json.put("rssi", mPactTag.getRssi());

    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Runs on the client's callback thread, which is why the asynchronous dispatch is used.
    freContext.dispatchStatusEventAsync("updatePosition", json.toString());
  }

  @Override
  public void didDetermineState(int i) {

  }

  @Override
  public void didDetermineState(int i, MPactCategoryValue mPactCategoryValue) {

  }

  @Override
  public void didDetermineState(int i, Integer integer, Integer integer1) {

  }

  @Override
  public void onUserDeviceNotSupported() {

  }

  @Override
  public void onBLEServiceCrashed() {

  }

  /**
   * Returns the application context saved by initConfig, or null before the first call.
   */
  @Override
  public Context getApplicationContext() {
    return context;
  }

  @Override
  public void unbindService(ServiceConnection serviceConnection) {
    // Binding and unbinding go through the saved application context rather than the activity.
    context.unbindService(serviceConnection);
  }

  @Override
  public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
    return context.bindService(intent, serviceConnection, i);
  }
}
