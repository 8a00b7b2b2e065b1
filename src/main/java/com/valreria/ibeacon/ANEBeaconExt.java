/*
 * AIR instantiates this extension entry point; each createContext returns a new ANEBeaconContext,
 * and dispose unbinds the shared beacon manager.
 */
package com.valreria.ibeacon;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ANEBeaconExt implements FREExtension {

  @Override
  public FREContext createContext(String extId) {
    return new ANEBeaconContext();
  }

  @Override
  public void dispose() {
    ANEBeaconManager.getInstance().dispose();
  }

  @Override
  public void initialize() {
  }
}
