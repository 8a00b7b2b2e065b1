/*
 * Keeps the live video views in a map keyed by integer id and turns id-based commands into calls
 * on them. createVideoView must come first, because it builds the view and returns the id the
 * other methods need. Every other method returns -404 for an unknown id and 1 otherwise. getPool
 * creates one shared instance on first use.
 */
package m2.videoplayer;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import m2.videoplayer.view.Video;

public class VideoPool {

    private HashMap<Integer, Video> videos;
    private static VideoPool pool = null;
    private static int ID;

    public static VideoPool getPool()
    {
        if ( pool == null ) {
            pool = new VideoPool();
            // Ids count on from 100, so the first view gets 101.
            ID = 100;
        }
        return pool;
    }

    public VideoPool()
    {
        videos = new HashMap<Integer, Video>();
    }

    public int createVideoView(int fitType,  float volume)
    {
        ID++;
        Video video = new Video(ID, fitType, volume,  Extension.context.getActivity());
        videos.put(ID, video);
        // New views start hidden until display(id, true) is called.
        video.setVisibility(View.GONE);

        // The view is added to the first child of the activity's content frame, which must be a
        // ViewGroup or the cast throws.
        ViewGroup root = (ViewGroup) ( (ViewGroup)Extension.context.getActivity().findViewById( android.R.id.content) ).getChildAt(0);
        root.addView(video);
        return ID;
    }

    public int layout(int id, int x, int y, int width, int height)
    {
        Video video = videos.get( id );
        if ( video == null ) return -404;
        video.setPosition(x,y);
        video.setSize(width,height);
        return 1;
    }

    public  int display(int id, boolean v)
    {
        Video video = videos.get( id );
        if ( video == null ) return -404;
        video.setVisibility( v ? View.VISIBLE: View.GONE);
        return 1;
    }

    public  int play(int id){
        Video video = videos.get( id );
        if ( video == null ) return -404;
        video.start();
        return 1;
    }

    public  int pause(int id)
    {
        Video video = videos.get( id );
        if ( video == null ) return -404;
        video.pause();
        return 1;
    }

    public  int load(int id, String src)
    {
        Video video = videos.get( id );
        if ( video == null ) return -404;
        video.setVideoURI( src );
        // Setting a source also starts playback, so no separate play call is needed.
        video.start();
        return 1;
    }

    public int unload( int id )
    {
        Video video = videos.get( id );
        if ( video == null ) return -404;
        // The view detaches itself from its parent before the id is dropped; after that, the id
        // answers -404.
        video.dispose();
        videos.remove( id );
        return 1;
    }

}
