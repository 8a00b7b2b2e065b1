package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre): the class an extension's
 * descriptor names, which the runtime loads to create the extension's context.
 */
public interface FREExtension {
    FREContext createContext(String extId);

    void initialize();

    void dispose();
}
