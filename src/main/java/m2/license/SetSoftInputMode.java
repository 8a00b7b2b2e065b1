/*
 * Applies the soft-input mode given by the caller to the activity window and returns the mode it
 * set; with a true second argument it also hides the navigation bar. No arguments, or any
 * exception, yields null.
 */
package m2.license;

import android.view.View;
import android.view.Window;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class SetSoftInputMode implements FREFunction
{
    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject result = null;

        try {
            if (args.length > 0) {
                final Window window = context.getActivity().getWindow();
                int mode = args[0].getAsInt();
                window.setSoftInputMode(mode);

                if (args.length > 1 && args[1].getAsBool()) {
                    int uiOptions = window.getDecorView().getSystemUiVisibility();

                    final int flag = 0xFF0000;

                    uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    window.getDecorView().setSystemUiVisibility(uiOptions);
                    // Only the returned value carries 0xFF0000: mode 16 comes back as 0xFF0010,
                    // while the window keeps plain 16.
                    mode |= flag;
                }

                result = FREObject.newObject(mode);
            }
        } catch (Exception e) {
        }

        return result;
    }
}
