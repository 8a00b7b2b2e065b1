/*
 * Lets the activity's content extend under the status and navigation bars. It makes both bars
 * translucent through window flags and sets layout flags on the decor view so the view is laid out
 * as if the bars were absent. Returns true, or null if any step throws.
 */
package m2.license;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class UnderSystemUI implements FREFunction
{
    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject result = null;

        try {

            final Window window = context.getActivity().getWindow();
            int flags =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            ;

            // Passing the same value and mask turns on just this flag and leaves the other window
            // flags as they were.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.getDecorView().setSystemUiVisibility(flags);

            result = FREObject.newObject(true);
        } catch (Exception e) {
        }

        return result;
    }
}
