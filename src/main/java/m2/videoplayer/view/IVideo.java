/*
 * Common playback calls that let Video drive either player view the same way: set the listeners
 * and a URI, then start, pause, resume or stop.
 */
package m2.videoplayer.view;

import android.media.MediaPlayer;
import android.net.Uri;

/**
 * A player view that Video holds: SurfaceVideo or TextureVideo.
 */
public interface IVideo
{
    void setOnErrorListener(MediaPlayer.OnErrorListener listener);

    void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    void setVideoURI(Uri uri);

    void start();

    void pause();

    void resume();

    void stopPlayback();
}
