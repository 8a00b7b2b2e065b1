/*
 * Exposes the MPactDataManager singleton to the AIR runtime as an extension context. getFunctions
 * registers this context on the manager and maps four callable names to inner FREFunction classes.
 * initConfig converts its four arguments and returns the manager's boolean result. startScanning
 * and stopScanning delegate to the manager and return null, and getBluetoothEnabled reports the
 * adapter state. The manager sends its status events through the context stored here, so
 * getFunctions must have run before the client service connects; dispose unbinds the manager's
 * client.
 */
package com.valreria.airmpactextandroid;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.valreria.ibeacon.BluetoothUtil;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.util.HashMap;
import java.util.Map;

public class ANEMPact extends FREContext {
  private static final String TAG = "ANEMPact";

  /**
   * Dispose this context
   */
  @Override
  public void dispose() {
    MPactDataManager.getInstance().dispose();
  }

  /**
   * Get a map of all functions being offered by the native code. Each function
   * context will get back through the FREFunction.call method call this context
   * that corresponds with that function
   */
  @Override
  public Map<String, FREFunction> getFunctions() {
    // Storing this context in the shared singleton is what lets the manager's asynchronous
    // callbacks dispatch status events back to ActionScript; a later context replaces an earlier
    // one.
    MPactDataManager.getInstance().freContext = this;

    Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
    functionMap.put("initConfig", new initConfig());
    functionMap.put("startScanning", new startScanning());
    functionMap.put("stopScanning", new stopScanning());
    functionMap.put("getBluetoothEnabled", new getBluetoothEnabled());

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

      // If a conversion throws, the remaining values keep these defaults: an empty host makes the
      // manager return false, and a range of 2 maps to Near.
      String host = "";
      String username = "";
      String password = "";
      int proximityRange = 2;

      // Reading four fixed indexes requires the caller to pass at least four arguments.
      FREObject hostFro = passedArgs[0];
      FREObject usernameFro = passedArgs[1];
      FREObject passwordFro = passedArgs[2];
      FREObject proximityRangeFro = passedArgs[3];
      try {
        host = hostFro.getAsString();
        username = usernameFro.getAsString();
        password = passwordFro.getAsString();
        proximityRange = proximityRangeFro.getAsInt();

      } catch (FRETypeMismatchException e) {
        e.printStackTrace();
      } catch (FREInvalidObjectException e) {
        e.printStackTrace();
      } catch (FREWrongThreadException e) {
        e.printStackTrace();
      }

      // Only the password is masked in this log; host, user name and range are written as given.
      Log.e(TAG, "-----initConfig: " + host + ", " + username + ", " + "***" + ", " + proximityRange);
      // The manager casts this to Activity and uses it for the permission request and the
      // Bluetooth dialog.
      boolean success = MPactDataManager.getInstance().initConfig(ctx.getActivity(), host, username, password, proximityRange);
      FREObject result = null;
      // If the boolean cannot be wrapped, the caller receives null rather than false.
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
        // Queries the adapter directly, so it works before initConfig has been called.
        result = FREObject.newObject(BluetoothUtil.isBluetoothEnabled());
      } catch (FREWrongThreadException e) {
        e.printStackTrace();
      }
      return result;
    }
  }

  public class startScanning implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] passedArgs) {
      // This does nothing until the client service has connected and the manager has set its ready
      // flag.
      MPactDataManager.getInstance().start();
      return null;
    }
  }

  public class stopScanning implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] passedArgs) {
      MPactDataManager.getInstance().stop();
      return null;
    }
  }

}
