package m2.videoplayer;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension
{
    /**
     * The context the runtime created last; VideoPool and Video read its activity and dispatch
     * the players' status events through it.
     */
    public static FREContext context;

    public FREContext createContext(String extId)
    {
        context = new ExtensionContext();
        return context;
    }

    public void dispose()
    {
    }

    public void initialize()
    {
    }
}
