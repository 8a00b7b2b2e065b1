package m2.videoplayer.view;

import android.content.Context;
import android.widget.VideoView;

/**
 * The player for the fit, center and fill fit types: a VideoView, which plays on its own surface.
 */
public class SurfaceVideo extends VideoView implements IVideo
{
    public SurfaceVideo(Context context)
    {
        super(context);
    }
}
