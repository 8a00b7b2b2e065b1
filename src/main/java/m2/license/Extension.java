/*
 * AIR native extension entry point: each createContext call returns a new ExtensionContext, and
 * dispose and initialize do nothing.
 */
package m2.license;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension
{
    public FREContext createContext(String extId)
    {
        return new ExtensionContext();
    }

    public void dispose()
    {
    }

    public void initialize()
    {
    }
}
