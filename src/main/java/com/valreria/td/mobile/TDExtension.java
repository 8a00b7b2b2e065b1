package com.valreria.td.mobile;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The class the AIR runtime loads for the compass, file and zip functions.
 */
public class TDExtension implements FREExtension {

    public static TDExtensionContext context;

    @Override
    public FREContext createContext(String extId) {
        context = new TDExtensionContext();
        return context;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void initialize() {
    }
}
