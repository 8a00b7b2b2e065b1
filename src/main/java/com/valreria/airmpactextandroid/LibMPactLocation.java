/*
 * AIR instantiates this extension entry point; each createContext returns a new ANEMPact, and
 * dispose unbinds the shared MPact manager.
 */
package com.valreria.airmpactextandroid;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class LibMPactLocation implements FREExtension {

  @Override
  public FREContext createContext(String extId) {
    return new ANEMPact();
  }

  @Override
  public void dispose() {
    MPactDataManager.getInstance().dispose();
  }

  @Override
  public void initialize() {
  }
}
