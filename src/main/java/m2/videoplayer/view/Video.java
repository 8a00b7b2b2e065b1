/*
 * Wraps one video player view in a ViewGroup that positions it according to a fit mode and reports
 * player events to the AIR side. The constructor picks TextureVideo for FIT_NONE and FIT_STRECH
 * and SurfaceVideo otherwise, and it registers itself as that player's listener. Until onPrepared
 * records the video's size, onLayout fills the whole box; after that, requestLayout re-runs
 * onLayout with the chosen fit. toUri resolves sources: it parses paths and file: URIs directly,
 * and it copies any other name from the app assets into the cache directory first.
 */
package m2.videoplayer.view;

import android.content.Context;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import m2.videoplayer.Extension;

public class Video extends ViewGroup implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    public static final int FIT_NONE = 0;
    public static final int FIT_STRECH = 1;
    public static final int FIT_FIT = 2;
    public static final int FIT_CENTER = 3;
    public static final int FIT_FILL = 4;

    /**
     * Player view, cast to View when it is added or laid out; dispose sets it to null, after which
     * the public control methods do nothing.
     */
    private IVideo video;
    private int fitType;
    /**
     * Native video size in pixels; it stays 0 until onPrepared, which makes onLayout fall back to
     * filling the box.
     */
    private int vWidth;
    private int vHeight;
    private int videoID;
    private float volume;


    public Video(int videoID, int fitType, float volume,  Context context)
    {
        super(context);
        this.videoID = videoID;
        this.volume = volume;
        // The initial 100 by 100 size holds until setSize replaces it.
        LayoutParams params = new LayoutParams(100,100);
        setLayoutParams(params);

        switch (fitType)
        {
            case Video.FIT_NONE:
            case Video.FIT_STRECH:
                video = new TextureVideo(context );
                break;
            default:
                video = new SurfaceVideo(context );
                break;
        }

        video.setOnErrorListener( this );
        video.setOnPreparedListener( this );
        video.setOnCompletionListener( this );
        this.setClipChildren(true);

        this.addView( (View) video );

        vWidth = vHeight = 0;
        this.fitType = fitType;
    }

    public void setPosition(int x, int y)
    {
        // setX and setY work through translation, so the position holds when the parent lays this
        // view out again.
        setX( x );
        setY( y );
    }

    public void setSize(int width, int height)
    {
        // The existing params object is changed and set again, which requests a new layout pass.
        LayoutParams p = getLayoutParams();
        p.width = width;
        p.height = height;
        setLayoutParams(p);
    }

    private static Uri toUri( Context context, String source )
    {
        Uri uri = null;
        // A null or empty source gives a null Uri, which is passed to the player as is.
        if (source!=null && !source.equals("") )
        {
            // Absolute paths and file: URIs are parsed unchanged; any other string is treated as
            // an asset name.
            if (source.startsWith("/") || source.startsWith("file:") )
            {
                uri = Uri.parse( source );
            }
            else
            {
                // copy asset resource to cache dir and play from there
                File cache = new File(context.getCacheDir(), source);
                try
                {
                    InputStream inputStream = context.getAssets().open( source );
                    try
                    {
                        // The copy runs only when the cached file is missing or its length differs
                        // from available(); for example, a 5000-byte cache file is reused when the
                        // asset reports 5000.
                        if ( !cache.exists() || cache.length() != inputStream.available() )
                        {
                            // An asset in a subfolder is copied to the same subfolder
                            cache.getParentFile().mkdirs();
                            FileOutputStream outputStream = new FileOutputStream(cache);
                            try
                            {
                                byte[] buf = new byte[1024];
                                int len;
                                while( (len=inputStream.read(buf))>0 )
                                    outputStream.write( buf, 0, len );
                            }
                            catch (IOException e)
                            {
                                // A partial copy is not left for the player
                                cache.delete();
                                throw e;
                            }
                            finally
                            {
                                outputStream.close();
                            }
                        }
                    }
                    finally
                    { inputStream.close(); }
                }
                catch (Exception e){ e.printStackTrace(); }
                // A failed copy leaves no file behind, so the player reports an error instead of
                // playing part of it.
                uri = Uri.parse( cache.toString() );
            }
        }
        return uri;
    }


    public void resume()
    {
        if (video!=null)
            video.resume();
    }

    public void pause()
    {
        if (video!=null)
            video.pause();
    }

    public void start()
    {
        if (video!=null)
            video.start();
    }

    public void setVideoURI( String source )
    {
        if (video!=null)
            video.setVideoURI( toUri(getContext(), source ) );
    }

    public void dispose()
    {
        if (video!=null)
        {
            // Listeners are cleared before stopPlayback so no further status events go out for
            // this id.
            video.setOnErrorListener( null );
            video.setOnPreparedListener( null );
            video.setOnCompletionListener( null );
            video.stopPlayback();

            // The box must still be attached here, since its parent is cast and used without a
            // check.
            ViewGroup parent = (ViewGroup)getParent();
            parent.removeView(this);

            removeView( (View) video );
            video = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = r - l;
        int height = b - t;

        // Before the video size is known, the fit type is ignored and the default branch fills the
        // box.
        int type = (vWidth > 0 && vHeight>0) ? fitType :  Video.FIT_FILL;
        View view = ((View)video);
        switch ( type )
        {
            case Video.FIT_NONE:
                // The video is shown at native size in the top-left corner; clipChildren cuts off
                // anything larger than the box.
                view.layout(
                        0, 0, vWidth, vHeight
                );
                break;

            case Video.FIT_CENTER:
                // Centered at native size: a 640x360 video in a 1280x720 box starts at (320,180).
                // A larger video gets negative offsets and is cropped on both sides.
                int x = (width - vWidth) / 2;
                int y = (height - vHeight) / 2;
                view.layout(
                        x, y, vWidth + x, vHeight + y
                );
                break;

            case Video.FIT_FIT:
                RectF fitRect = uniform(width, height, vWidth, vHeight);
                view.layout(
                        (int) fitRect.left, (int)fitRect.top, (int)fitRect.right, (int)fitRect.bottom
                );
                break;

            case Video.FIT_STRECH:
                RectF fillRect = uniformFill(width, height, vWidth, vHeight);
                view.layout(
                        (int) fillRect.left, (int)fillRect.top, (int)fillRect.right, (int)fillRect.bottom
                );
                break;
            // FIT_FILL and any unknown type give the player view the full box.
            default:
                view.layout(
                        0,0,width,height
                );
                break;
        }

    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // Events use the code "v" plus the id, for example "v101", so the AIR side can tell views
        // apart.
        Extension.context.dispatchStatusEventAsync("v" + videoID,"completed" );
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        Extension.context.dispatchStatusEventAsync("v" + videoID,"err:"+  what + ":" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        mediaPlayer.setVideoScalingMode( MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT );
        vWidth = mediaPlayer.getVideoWidth();
        vHeight = mediaPlayer.getVideoHeight();
        // The volume stored at construction is applied only once the player is prepared.
        mediaPlayer.setVolume( volume,volume );

        // The level reads "ready:width:height:duration", with the duration in milliseconds as
        // MediaPlayer reports it.
        Extension.context.dispatchStatusEventAsync("v" + videoID,"ready:"+ mediaPlayer.getVideoWidth() + ":" + mediaPlayer.getVideoHeight() + ":" + mediaPlayer.getDuration() );
        // Re-runs onLayout now that vWidth and vHeight are set, which switches from the full-box
        // fallback to the chosen fit.
        this.requestLayout();
    }

    /**
     * Finds the largest centered rectangle with the video's aspect ratio that fits inside the box.
     * For a 1000x500 box (ratio 2) and a 4:3 video (1.33), dscale is not smaller, so the height is
     * 500, the width is 666.7 and x is 166.7.
     */
    private static RectF uniform(float dependWidth, float dependHeight, float width, float height )
    {
        float dscale = dependWidth / dependHeight;
        float scale = width / height;

        float fittedWidth, fittedHeight;
        if (dscale < scale ) {
            fittedWidth = dependWidth;
            fittedHeight = fittedWidth / scale;
        }
        else {
            fittedHeight = dependHeight;
            fittedWidth = fittedHeight * scale;
        }
        RectF ret = new RectF();
        float x = (dependWidth - fittedWidth) / 2,
                y = (dependHeight - fittedHeight) / 2;

        ret.set(x,y,x+fittedWidth,y+fittedHeight);
        return ret;
    }


    /**
     * Finds the smallest centered rectangle with the video's aspect ratio that covers the box, so
     * the overflow gets negative offsets. For a 1000x500 box and a 4:3 video, 2 > 1.33, so the
     * width is 1000, the height is 750 and y is -125.
     */
    private static RectF uniformFill(float dependWidth, float dependHeight, float width, float height )
    {
        float dscale = dependWidth / dependHeight;
        float scale = width / height;

        float fittedWidth, fittedHeight;
        if (dscale > scale ) {
            fittedWidth = dependWidth;
            fittedHeight = fittedWidth / scale;
        } else{
            fittedHeight = dependHeight;
            fittedWidth = fittedHeight * scale;
        }

        RectF ret = new RectF();
        float x = (dependWidth - fittedWidth) / 2,
                y = (dependHeight - fittedHeight) / 2;

        ret.set(x,y,x+fittedWidth,y+fittedHeight);
        return ret;
    }

}
