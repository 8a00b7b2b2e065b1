/*
 * Does nothing when called and hands null back to the caller.
 */
package m2.license;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class Setup implements FREFunction
{
    public FREObject call(FREContext context, FREObject[] args)
    {
        return null;
    }
}
