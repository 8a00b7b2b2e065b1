package m2.license;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * The licence check. No licence key ships with this project, so no licence text verifies: it
 * answers false, whatever it is given. Null on an exception, as its siblings do.
 */
public class VerifyLicense implements FREFunction
{
    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject result = null;

        try {
            result = FREObject.newObject(false);
        } catch (Exception e) {
        }

        return result;
    }
}
