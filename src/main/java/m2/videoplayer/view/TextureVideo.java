/*
 * Plays video on a TextureView through its own MediaPlayer, built per URI and prepared
 * asynchronously. The drawing surface arrives separately through the texture callbacks, and
 * whichever of player and surface comes second connects them. A start asked for before preparation
 * is remembered in playing and carried out once onPrepared fires.
 */
package m2.videoplayer.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

/**
 * The player for the none and stretch fit types: a TextureView, so that Video can lay it out
 * beyond its box, playing through a MediaPlayer that draws on the texture once it is ready.
 */
public class TextureVideo extends TextureView implements IVideo, TextureView.SurfaceTextureListener
{
    private MediaPlayer player;
    private Surface surface;
    /**
     * Set by onPrepared and cleared by stopPlayback; start and pause touch the player only while
     * it is true.
     */
    private boolean prepared;
    private boolean playing;
    /**
     * The wrapper listeners read these fields when an event fires, so listeners set after
     * setVideoURI still take effect.
     */
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;

    public TextureVideo(Context context)
    {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
    {
        errorListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
    {
        preparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
    {
        completionListener = listener;
    }

    public void setVideoURI(Uri uri)
    {
        // Releases any earlier player and clears prepared and playing, so a new URI never inherits
        // a start request from the old one; a null URI leaves nothing loaded.
        stopPlayback();
        if (uri == null) return;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (preparedListener != null) preparedListener.onPrepared(mp);
                // Starts at once if start was called while preparing.
                if (playing) mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                if (completionListener != null) completionListener.onCompletion(mp);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return errorListener != null && errorListener.onError(mp, what, extra);
            }
        });
        try
        {
            player.setDataSource(getContext(), uri);
            // The surface may not exist yet; onSurfaceTextureAvailable attaches it later if so.
            if (surface != null) player.setSurface(surface);
            player.prepareAsync();
        }
        catch (Exception e)
        {
            // Setup failures reach the outer error listener as MEDIA_ERROR_UNKNOWN with extra 0;
            // the player stays allocated but is never prepared.
            if (errorListener != null) errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void start()
    {
        playing = true;
        // Before preparation this only records the request, and onPrepared does the starting.
        if (prepared) player.start();
    }

    public void pause()
    {
        playing = false;
        if (prepared) player.pause();
    }

    public void resume()
    {
        start();
    }

    public void stopPlayback()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        prepared = false;
        playing = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height)
    {
        // Hands the new Surface to a player that already exists; a player created later picks it
        // up in setVideoURI.
        surface = new Surface(texture);
        if (player != null) player.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height)
    {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture)
    {
        // Detaches the player before its Surface is released; returning true tells TextureView
        // that it may release the SurfaceTexture now.
        if (player != null) player.setSurface(null);
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture)
    {
    }
}
