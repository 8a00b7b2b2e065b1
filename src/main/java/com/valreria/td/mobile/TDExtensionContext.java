/*
 * Native extension context that owns one compass, one file and one zip helper. It merges their
 * function tables into the single name-to-function map the runtime calls into. Each function casts
 * the context back to this type to reach those helpers.
 */
package com.valreria.td.mobile;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.valreria.td.mobile.compass.CompassExtension;
import com.valreria.td.mobile.files.FileExtension;
import com.valreria.td.mobile.zip.ZipExtension;

import java.util.HashMap;
import java.util.Map;

public class TDExtensionContext extends FREContext {

    public FileExtension fileExtension = new FileExtension();
    public CompassExtension compassExtension = new CompassExtension();
    public ZipExtension zipExtension = new ZipExtension();

    @Override
    public void dispose() {
        // Clears the static context reference held by TDExtension when the runtime disposes this
        // context.
        TDExtension.context = null;
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        // Keys carry distinct prefixes (compass_, file_, zip_), so no helper's entry replaces
        // another's during the putAll calls.
        Map<String, FREFunction> functionMap = new HashMap<>();
        functionMap.putAll(compassExtension.getFunctions());
        functionMap.putAll(fileExtension.getFunctions());
        functionMap.putAll(zipExtension.getFunctions());

        return functionMap;
    }

}
