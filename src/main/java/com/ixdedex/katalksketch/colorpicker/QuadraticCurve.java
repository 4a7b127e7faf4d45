/*
 * Fits a quadratic in t through three samples taken at t = 0, 0.5 and 1, then evaluates it for any
 * t.
 */
package com.ixdedex.katalksketch.colorpicker;

public class QuadraticCurve {

	float start, linear, quadratic;

	public QuadraticCurve() {

	}

	public float evaluate(float t) {
		float tt = t * t;

		return start + linear * t + quadratic * tt;
	}

	/**
	 * Set curve coefficients from three values
	 */
	public void setCoefficients(float start, float mid, float end) {
		this.start = start;
		float t = 0.5f;
		// The fitted curve passes through mid at t = 0.5 and end at t = 1; for example, values 0,
		// 1, 0 give linear 4 and quadratic -4.
		linear = (mid - start) / t;
		quadratic = (end - mid) / t - linear;
		linear -= quadratic * t;
	}
}
