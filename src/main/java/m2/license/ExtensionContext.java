package m2.license;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class ExtensionContext extends FREContext
{
    public void dispose()
    {
    }

    /**
     * The keys are the names the caller uses to invoke each function, so renaming one breaks that
     * call. Restart and Shutdown keep this context.
     */
    public Map<String,FREFunction> getFunctions()
    {
        final Map<String, FREFunction> result = new HashMap<String,FREFunction>();

        result.put("Verify", new VerifyLicense());
        result.put("GetHardwareID", new GetHardwareID());
        result.put("CacheIO", new CacheIO());
        result.put("Setup", new Setup());
        result.put("Restart", new Restart(this));
        result.put("UnderSystemUI", new UnderSystemUI());
        result.put("SetSoftInputMode", new SetSoftInputMode());
        result.put("Shutdown", new Shutdown(this));

        return result;
    }
}
