/*
 * Routes numbered commands from the AIR native-extension bridge to the shared VideoPool. The first
 * argument picks the operation and the later arguments are its parameters. Each pool result is
 * wrapped as an FREObject, and a failure is returned as the exception's text.
 */
package m2.videoplayer;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class VideoCtrl implements FREFunction
{
	/**
	 * Command codes expected in args[0]; the calling side must use the same numbers.
	 */
	public static final int ALLOC = 1;
	public static final int SOURCE = 2;
	public static final int DISPLAY = 3;
	public static final int PLAY = 4;
	public static final int PAUSE = 5;
	public static final int RELEASE = 6;
	public static final int LAYOUT = 7;


	@Override
	public FREObject call(FREContext freContext, FREObject[] args)
	{
		VideoPool pool = VideoPool.getPool();
		FREObject r = null;
		try
		{
			// A call with no command yields 1 rather than an error string.
			if ( args == null || args.length<1 ) return FREObject.newObject( 1 );

			int command = args[0].getAsInt();

			// An unknown command matches no case, so r stays null and null is returned.
			switch (command)
			{
				case ALLOC:
					// Returns the new view's id, which every later command passes as args[1].
					r =  FREObject.newObject( pool.createVideoView( args[1].getAsInt(), (float)args[2].getAsDouble() ) );
					break;

				case SOURCE:
					r =  FREObject.newObject( pool.load( args[1].getAsInt(), args[2].getAsString()  ) );
					break;

				case DISPLAY:
					r =  FREObject.newObject( pool.display( args[1].getAsInt(), args[2].getAsBool() ) );
					break;

				case PLAY:
					r =  FREObject.newObject( pool.play( args[1].getAsInt() ));
					break;

				case PAUSE:
					r =  FREObject.newObject( pool.pause( args[1].getAsInt() ));
					break;

				case RELEASE:
					r =  FREObject.newObject( pool.unload( args[1].getAsInt() ));
					break;

				case LAYOUT:
					// Arguments are id, x, y, width and height, in that order.
					r =  FREObject.newObject( pool.layout( args[1].getAsInt(), args[2].getAsInt(), args[3].getAsInt(), args[4].getAsInt(), args[5].getAsInt() ) );
					break;
			}
		}
		catch (Exception e)
		{
			// Any failure, including too few arguments for the command, is reported as the
			// exception's text; if even that cannot be wrapped, null is returned.
			r = null;
			try {
				r = FREObject.newObject( e.toString() );
			}
			catch (Exception ee){}
		}
		return r;
	}
}
