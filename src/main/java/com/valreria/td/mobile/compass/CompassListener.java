/*
 * Forwards compass readings to the AIR side. setFREContext must be called before the listener gets
 * its first reading, because onSensorChanged uses the context with no null check.
 */
package com.valreria.td.mobile.compass;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.adobe.fre.FREContext;

/**
 * Dispatches each orientation reading's heading (degrees) as a compass_value status event.
 */
public class CompassListener implements SensorEventListener {

	private FREContext context;

	public void setFREContext(FREContext context) {
		this.context = context;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only values[0] is sent; accuracy changes are ignored.
		context.dispatchStatusEventAsync(CompassExtension.COMPASS_VALUE, String.valueOf(event.values[0]));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
