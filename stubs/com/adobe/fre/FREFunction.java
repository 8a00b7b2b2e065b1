package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre): a native function the AIR app
 * calls by the name its context maps it to.
 */
public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
