/*
 * AIR extension context for iBeacon ranging, backed by the ANEBeaconManager singleton.
 * getFunctions stores this context on the manager, so that ranging results can be dispatched back,
 * and exposes five names. The callable names "init", "start" and "stop" map to the initConfig,
 * startScanning and stopScanning classes. initConfig passes its first argument to the manager and
 * returns whether configuration was accepted. getRunning and getBluetoothEnabled return booleans,
 * start and stop return null, and dispose unbinds the manager's beacon service.
 */
package com.valreria.ibeacon;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.util.HashMap;
import java.util.Map;

public class ANEBeaconContext extends FREContext {
  private static final String TAG = "ANEBeaconContext";

  /**
   * Dispose this context
   */
  @Override
  public void dispose() {
    ANEBeaconManager.getInstance().dispose();
  }

  /**
   * Get a map of all functions being offered by the native code. Each function
   * context will get back through the FREFunction.call method call this context
   * that corresponds with that function
   */
  @Override
  public Map<String, FREFunction> getFunctions() {
    // Without this assignment, the manager's ranging callback would dereference a null context.
    ANEBeaconManager.getInstance().freContext = this;

    Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
    // The ActionScript side calls "init", not the class name initConfig.
    functionMap.put("init", new initConfig());
    functionMap.put("getRunning", new getRunning());
    functionMap.put("getBluetoothEnabled", new getBluetoothEnabled());
    functionMap.put("start", new startScanning());
    functionMap.put("stop", new stopScanning());

    return functionMap;
  }

  public class initConfig implements FREFunction {

    /**
     * Native Call initialization
     *
     * @param ctx
     * @param passedArgs
     * @return
     */
    public FREObject call(FREContext ctx, FREObject[] passedArgs) {

      // If conversion fails, the empty default makes the manager return false.
      String host = "";

      // The call requires at least one argument; any extra arguments are ignored.
      FREObject hostFro = passedArgs[0];
      try {
        host = hostFro.getAsString();

      } catch (FRETypeMismatchException e) {
        e.printStackTrace();
      } catch (FREInvalidObjectException e) {
        e.printStackTrace();
      } catch (FREWrongThreadException e) {
        e.printStackTrace();
      }

      // The activity is cast by the manager and used for the permission request and the Bluetooth
      // dialog.
      boolean success = ANEBeaconManager.getInstance().initConfig(ctx.getActivity(), host);
      FREObject result = null;
      try {
        result = FREObject.newObject(success);
      } catch (FREWrongThreadException e) {
        e.printStackTrace();
      }
      return result;
    }
  }

  public class getBluetoothEnabled implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] passedArgs) {
      FREObject result = null;
      try {
        result = FREObject.newObject(BluetoothUtil.isBluetoothEnabled());
      } catch (FREWrongThreadException e) {
        e.printStackTrace();
      }
      return result;
    }
  }

  public class getRunning implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] passedArgs) {
      FREObject result = null;
      try {
        // The manager's flag starts out true, so this returns true even before init or start.
        result = FREObject.newObject(ANEBeaconManager.getInstance().getRunning());
      } catch (FREWrongThreadException e) {
        e.printStackTrace();
      }
      return result;
    }
  }

  public class startScanning implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] passedArgs) {
      // Because the running flag starts true, this call is a no-op unless stop was called first.
      ANEBeaconManager.getInstance().start();
      Log.e(TAG, "startScanning: ");
      return null;
    }
  }

  public class stopScanning implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] passedArgs) {
      ANEBeaconManager.getInstance().stop();
      Log.e(TAG, "stopScanning: ");
      return null;
    }
  }

}
