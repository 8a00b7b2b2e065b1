package m2.license;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class Restart implements FREFunction
{
    private FREContext context;

    public Restart(FREContext context)
    {
        super();

        this.context = context;
    }


    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject result = null;

        try {

            int r = 0;
            // Like Shutdown, acts on the context given at construction. Returns 1 once the
            // activity is recreated, or 0 when there is none.
            final Activity activity = this.context.getActivity();
            if (activity != null) {
                activity.recreate();
                r = 1;
            }

            result = FREObject.newObject(r);
        } catch (Exception e) {
        }

        return result;
    }

}
