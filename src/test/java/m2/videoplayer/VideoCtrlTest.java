/*
 * Drives the video extension's single VideoCtrl function. Its first argument picks a command and,
 * for most commands, the second names the player by the id that command 1 returned. The tests
 * check the views it adds to the activity's root, their layout, and the status events they send.
 * setUp registers a 1000 ms clip at /sdcard/clip.mp4 with Robolectric's media player shadow and
 * makes every created player report a 1600x900 video, so ready events and layout sizes are fixed.
 * Time moves only when run idles the main looper, which is how preparation and completion are
 * reached.
 */
package m2.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.fre.FREObject;

import java.time.Duration;
import java.util.List;

import m2.videoplayer.view.SurfaceVideo;
import m2.videoplayer.view.TextureVideo;
import m2.videoplayer.view.Video;
import host.AirTest;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class VideoCtrlTest extends AirTest {
    private ViewGroup root;

    @Before
    public void setUp() {
        load(new Extension());
        // The first child of the content view; command 1 adds its player there, so the newest
        // player is that view's last child.
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // MediaInfo(1000, 10) means 1000 ms long and 10 ms to prepare, registered for this exact
        // path only; /sdcard/missing.mp4 gets no info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/clip.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 10));
        // Runs for each MediaPlayer created, setting the shadow's size fields by reflection.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 1600);
            ReflectionHelpers.setField(shadow, "videoHeight", 900);
        });
    }


    /**
     * FREObject.toString quotes String values, so the plain "1" results and the parseInt of the id
     * show these results are numbers.
     */
    private String ctrl(Object... args) throws Exception {
        FREObject r = call("VideoCtrl", args);
        return r == null ? null : r.toString();
    }

    private void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void textureVideoPlaysAndReports() throws Exception {
        // Command 1 with 1 and 0.5 is expected to create a TextureVideo player, hidden until
        // shown, and return its id.
        int id = Integer.parseInt((String) ctrl(1, 1, 0.5));
        Video video = (Video) root.getChildAt(root.getChildCount() - 1);
        assertTrue(video.getChildAt(0) instanceof TextureVideo);
        assertEquals(View.GONE, video.getVisibility());
        // Command 7 sets the box to 800x600 at 10,20, and command 3 with true makes it visible.
        assertEquals("1", ctrl(7, id, 10, 20, 800, 600));
        assertEquals("1", ctrl(3, id, true));
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals("1", ctrl(2, id, "/sdcard/clip.mp4"));
        // 100 ms covers the 10 ms preparation, which yields the ready event with width, height and
        // duration.
        run(100);
        assertEquals("1", ctrl(5, id));
        assertEquals("1", ctrl(4, id));
        // 1500 ms passes the clip's 1000 ms end, so completed follows ready with no other event
        // between them.
        run(1500);
        assertEquals(List.of("v" + id + " ready:1600:900:1000", "v" + id + " completed"), events);

        // Stretch covers the box and crops: 1066x600 at x=-133.
        video.layout(0, 0, 800, 600);
        View player = video.getChildAt(0);
        // Covering 800x600 at 1600x900 gives width 600*1600/900 = 1066 after truncation, centred
        // at (800-1066)/2 = -133.
        assertEquals(-133, player.getLeft());
        assertEquals(1066, player.getWidth());

        // A path with no media info is still accepted with 1, but it adds an err event carrying 1
        // and 0 as the third event.
        assertEquals("1", ctrl(2, id, "/sdcard/missing.mp4"));
        assertEquals("v" + id + " err:1:0", events.get(2));
        // Command 6 removes the player from the root and forgets its id, so a later command on
        // that id gives -404.
        assertEquals("1", ctrl(6, id));
        assertEquals(-1, root.indexOfChild(video));
        assertEquals("-404", ctrl(4, id));
    }

    @Test
    public void surfaceVideoLetterboxesOncePrepared() throws Exception {
        // Kind 2 creates a SurfaceVideo; its prepared listener is fired by hand below, with a
        // player that the create listener sized to 1600x900.
        int id = Integer.parseInt((String) ctrl(1, 2, 1.0));
        Video video = (Video) root.getChildAt(root.getChildCount() - 1);
        SurfaceVideo surface = (SurfaceVideo) video.getChildAt(0);
        assertEquals("1", ctrl(2, id, "/sdcard/clip.mp4"));
        assertEquals("/sdcard/clip.mp4", shadowOf(surface).getVideoURIString());

        MediaPlayer player = new MediaPlayer();
        player.setDataSource("/sdcard/clip.mp4");
        player.prepare();
        shadowOf(surface).getOnPreparedListener().onPrepared(player);
        assertEquals("v" + id + " ready:1600:900:1000", events.get(0));
        // Letterboxing 1600x900 into 800x600 keeps the full width: height 800*900/1600 = 450, top
        // (600-450)/2 = 75.
        video.layout(0, 0, 800, 600);
        assertEquals(75, surface.getTop());
        assertEquals(450, surface.getHeight());

        // An asset name plays from a copy in the cache dir.
        assertEquals("1", ctrl(2, id, "clip.mp4"));
        // A bare name is read as an asset and copied to the same relative path under the cache
        // dir, which is then the path played.
        java.io.File copy = new java.io.File(activity.getCacheDir(), "clip.mp4");
        assertTrue(copy.length() > 0);
        assertEquals(copy.getPath(), shadowOf(surface).getVideoURIString());
        // One in a subfolder, too.
        assertEquals("1", ctrl(2, id, "videos/clip.mp4"));
        assertTrue(new java.io.File(activity.getCacheDir(), "videos/clip.mp4").length() > 0);
    }

    @Test
    public void unknownIdsAndMissingArguments() throws Exception {
        // With no arguments at all, VideoCtrl returns 1.
        assertEquals("1", ctrl());
        // Commands 2 to 7 on an id that was never created all give -404.
        assertEquals("-404", ctrl(2, 999, "/sdcard/clip.mp4"));
        assertEquals("-404", ctrl(3, 999, true));
        for (int command = 4; command <= 6; command++) {
            assertEquals("-404", ctrl(command, 999));
        }
        assertEquals("-404", ctrl(7, 999, 0, 0, 1, 1));
        // Command 1 without its kind and scale returns the exception text as a result instead of
        // throwing.
        assertTrue(((String) ctrl(1)).contains("ArrayIndexOutOfBoundsException"));
        // String.valueOf makes both a null result and an FREObject holding null read as null, so
        // an unknown command may give either.
        assertEquals("null", String.valueOf(ctrl(8)));
    }
}
