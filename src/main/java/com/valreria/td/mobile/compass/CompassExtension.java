/*
 * Starts and stops orientation-sensor updates for the compass_start and compass_stop functions.
 * Start looks up the default TYPE_ORIENTATION sensor and unregisters any listener left from an
 * earlier start. It then registers a new CompassListener bound to the calling context at
 * SENSOR_DELAY_NORMAL. The sensor and current listener live on the context's compassExtension
 * field, which both functions reach by casting the context, so stop only affects the listener the
 * latest start stored.
 */
package com.valreria.td.mobile.compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.valreria.td.mobile.TDExtensionContext;

import java.util.HashMap;
import java.util.Map;

public class CompassExtension {

	public static final String COMPASS_VALUE = "compass_value";
	
	private static final String PREFIX = "compass_";
	private static final String TAG = "CompassExtension";
	
	/**
	 * Sensor picked by the last start; getDefaultSensor gives null when the device has no such
	 * sensor.
	 */
	private Sensor orientation;
	/**
	 * Listener registered by the last start; stop unregisters it but leaves it stored here.
	 */
	private CompassListener orientationListener;
	
	public void setOrientation(Sensor orientation) {
		this.orientation = orientation;
	}

	public Sensor getOrientation() {
		return orientation;
	}
	
	public void setOrientationListener(CompassListener orientationListener) {
		this.orientationListener = orientationListener;
	}

	public CompassListener getOrientationListener() {
		return orientationListener;
	}
	
	
	/**
	 * Get a map of functions  
	 * 
	 * @return Map:<String:FREFunction>
	 */
	public Map<String,FREFunction> getFunctions() {
		/*				 Get the Hash Map */
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		/*				 Fill the Hash Map */
		functionMap.put(PREFIX + "start", new startFun());
	    functionMap.put(PREFIX + "stop", new stopFun());

	    return functionMap;
	}
	
	public class stopFun implements FREFunction {

	    @Override
	    public FREObject call(FREContext context, FREObject[] args) {

		    // State is read through the context's compassExtension field rather than through the
		    // enclosing instance.
		    TDExtensionContext cec = (TDExtensionContext)context;

		    SensorManager sensor = (SensorManager) cec.getActivity().getSystemService(Context.SENSOR_SERVICE);
		    CompassListener orientationListener = cec.compassExtension.getOrientationListener();
		    		    
		    // Null when start was never called, in which case stop does nothing.
		    if (orientationListener != null) {
		    	sensor.unregisterListener(orientationListener);
		    }
		    	  
	        return null;
	    }

	}

	public class startFun implements FREFunction {
	    @Override
	    public FREObject call(FREContext context, FREObject[] args) {
		    TDExtensionContext cec = (TDExtensionContext)context;
		    
		    SensorManager sensor = (SensorManager) cec.getActivity().getSystemService(Context.SENSOR_SERVICE);
		    Sensor orientation = sensor.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		    
		    cec.compassExtension.setOrientation(orientation);
		    
		    // A second start unregisters the listener of the first, so stop ends all updates.
		    if (cec.compassExtension.getOrientationListener() != null) {
		    	sensor.unregisterListener(cec.compassExtension.getOrientationListener());
		    }
		    CompassListener orientationListener = new CompassListener();
		    orientationListener.setFREContext(context);
		    cec.compassExtension.setOrientationListener(orientationListener);
		    
		    // The listener is stored before registration, so a later stop or start can find and
		    // unregister it.
		    sensor.registerListener(orientationListener, orientation, SensorManager.SENSOR_DELAY_NORMAL);
		   
		    return null;
		    }

		   
	}

}
