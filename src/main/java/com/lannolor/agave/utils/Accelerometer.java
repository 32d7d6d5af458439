/*
 * Hooks the default accelerometer to the game logic: init registers this listener at game rate,
 * each sensor event is handed on as three floats, and deinit unregisters it.
 */
package com.lannolor.agave.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lannolor.agave.MainLogic;

import java.util.NoSuchElementException;

/**
 * Forwards accelerometer readings (m/s^2 along the device x, y and z axes) to the logic.
 */
public class Accelerometer implements SensorEventListener {
	private MainLogic logic;
	private SensorManager sm;

	public Accelerometer(MainLogic logic, SensorManager sm) {
		this.logic = logic;
		this.sm = sm;
	}

	public void init() {
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer, init throws NoSuchElementException rather than registering
		// nothing.
		if (sensor == null)
			throw new NoSuchElementException("no accelerometer");
		sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void deinit() {
		// Unregisters this listener from all sensors, which stops the readings.
		sm.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		logic.accelerometerChanged(event.values[0], event.values[1], event.values[2]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
