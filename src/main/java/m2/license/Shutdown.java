/*
 * Closes the activity of the context it was built with, setting RESULT_OK before finishing it. The
 * call returns 1 when there was an activity to finish and 0 otherwise, or null if anything throws.
 */
package m2.license;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class Shutdown implements FREFunction
{
    private FREContext context;

    public Shutdown(FREContext context)
    {
        super();

        this.context = context;
    }


    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject result = null;

        try {

            int r = 0;
            // Uses the stored context, not the one passed to call.
            final Activity activity = this.context.getActivity();
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                r = 1;
            }

            result = FREObject.newObject(r);
        } catch (Exception e) {
        }

        return result;
    }

}
