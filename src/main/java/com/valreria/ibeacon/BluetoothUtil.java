package com.valreria.ibeacon;

import android.bluetooth.BluetoothAdapter;

public class BluetoothUtil {

  /**
   * Whether the device has a Bluetooth adapter and it is on.
   */
  public static boolean isBluetoothEnabled() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    return adapter != null && adapter.isEnabled();
  }
}
