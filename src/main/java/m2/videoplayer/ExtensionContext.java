/*
 * Context for the video player extension: its function map exposes one native function, VideoCtrl,
 * built afresh on each getFunctions call.
 */
package m2.videoplayer;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class ExtensionContext extends FREContext
{
    public void dispose()
    {
    }

    public Map<String,FREFunction> getFunctions()
    {
        final Map<String, FREFunction> result = new HashMap<String,FREFunction>();

        result.put("VideoCtrl", new VideoCtrl());

        return result;
    }
}
