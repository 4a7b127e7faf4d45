/*
 * Stores one sampled stroke point with position, size, pressure, tilt and timestamp.
 */
package com.ixdedex.katalksketch;

public class StrokePoint {
	public float x = 0;
	public float y = 0;
	public float size = 0;

	public float pressure = 0;
	public float tilt;

	public long time = 0;

	/**
	 * Leaves size and tilt untouched.
	 */
	public void set(float x, float y, float pressure, long time) {
		this.x = x;
		this.y = y;
		this.time = time;
		this.pressure = pressure;
	}
	
	public void copyFrom(StrokePoint point) {
		x = point.x;
		y = point.y;
		time = point.time;
		pressure = point.pressure;
		size = point.size;
		tilt = point.tilt;
	}

	public float distanceSquaredTo(StrokePoint point) {
		float dx = point.x - x;
		float dy = point.y - y;
		// Squared distance skips the square root: (0,0) to (3,4) gives 25.
		return dx * dx + dy * dy;
	}
}
