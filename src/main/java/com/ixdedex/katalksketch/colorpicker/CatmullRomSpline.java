/*
 * Evaluates one coordinate of a Catmull-Rom segment: setControlPoints stores polynomial
 * coefficients from four points, and evaluate(t) runs from p2 at t=0 to p3 at t=1.
 */
package com.ixdedex.katalksketch.colorpicker;

public class CatmullRomSpline {
	float constant, linear, quadratic, cubic;
	//t:0..1 => p2..p3
	public float evaluate(float t) {
		float t2 = t*t;
		float t3 = t2*t;
		return 0.5f*(quadratic*t2+(constant+linear*t)+cubic*t3);
	}
	public void setControlPoints(float p1, float p2, float p3, float p4) {
		constant = p2*2;
		linear = -p1 + p3;
		quadratic = 2*p1 - 5*p2 + 4*p3 - p4;
		cubic = -p1 + 3*p2 - 3*p3 + p4;
	}
}
