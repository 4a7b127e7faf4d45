/*
 * Moves one coordinate from a start position over a set duration along a curve that is cubic in
 * time, whose velocity and rate of slowing both reach zero at the end. startFling sets up the
 * curve, and each advance call then steps it by the wall-clock time since the previous call.
 * getPosition and getLastPosition return the two newest positions. Once the time runs out, stop is
 * called, or the velocity changes sign, advance returns false and the position jumps to
 * mFinalPosition.
 */
package com.ixdedex.katalksketch.utilview;

public class FlingAnimator {
	float mVelocity = 0;
	float mPosition = 0;
	float mDeceleration = 0;
	float mPrevPosition = 0;
	float mStartVelocity = 0;
	float mDurationSec = 0;
	float mAcceleration = 0;
	long mStartTime = 0;
	long mLastTime = 0;
	float mJerk = 0;
	float mFinalPosition = 0;
	boolean mRunning = false;

	public FlingAnimator() {

	}

	public void stop() {
		mRunning = false;
	}

	/**
	 * set positive jerk for accel toward final position, 0 jerk for constant
	 * accel, negative jerk for bounce effect
	 */
	public void setJerk(float jerk) {
		mJerk = -jerk * mAcceleration / Math.abs(mAcceleration);
	}

	/**
	 * 
	 * @param accelDuration
	 *            duration of the motion in ms
	 */
	protected void startMotion(float startVelocity, float startPosition,
			float accelDuration, float jerk) {
		mStartVelocity = startVelocity;
		// convert duration from ms (user supplied) to sec (internal)
		mDurationSec = accelDuration / 1000;
		// With A = 2v0/T² and a starting D = -2v0/T, the velocity v0 + Dt + At²/2 reaches zero at
		// t = T with zero slope, and the position gains v0·T/3.
		mAcceleration = 2 * mStartVelocity / mDurationSec / mDurationSec;
		mDeceleration = (-2 * mStartVelocity) / mDurationSec;
		mVelocity = mStartVelocity;
		mPosition = startPosition;
		mPrevPosition = startPosition;
		mStartTime = System.currentTimeMillis();
		mLastTime = mStartTime;
		mJerk = jerk;
		mRunning = true;
	}

	public void startFling(float startPosition, float distance,
			float durationMs, float jerk) {
		// setup velocity/accel so that it'll flatten out at end val
		float avgVelo = distance / (durationMs / 1000);
		// Three times the average velocity makes the T/3 travel equal distance: 300 over 1000 ms
		// gives v0 = 900, D = -1800 and A = 1800, and 900 - 900 + 300 = 300 at t = 1 s.
		startMotion(3 * avgVelo, startPosition, durationMs, jerk);
		mFinalPosition = startPosition + distance;
	}

	public boolean advance() {
		boolean didAdvance = false;
		long now = System.currentTimeMillis();

		if ((now - mStartTime) < mDurationSec * 1000f && mRunning
				&& mVelocity * mStartVelocity > 0) {
			float ellapsed = (float) (now - mLastTime) / 1000f;
			mLastTime = now;
			didAdvance = true;
			mPrevPosition = mPosition;
			float deltaVelo = mDeceleration * ellapsed + mAcceleration / 2
					* ellapsed * ellapsed;
			// If this step would flip the velocity's sign, the step is cut to the earlier root of
			// v + Dt + At²/2 = 0, clamped to [0, dt]. deltaVelo keeps its uncut value, so
			// mVelocity flips and the next call ends the motion.
			if ((mVelocity + deltaVelo) * mStartVelocity <= 0) {
				float r = (float) Math.sqrt(mDeceleration * mDeceleration - 2
						* mAcceleration * mVelocity);
				ellapsed = Math.max(0, Math.min(ellapsed,
						Math.min((-mDeceleration - r) / mAcceleration,
								(-mDeceleration + r) / mAcceleration)));
			}

			mPosition = mPosition + mVelocity * ellapsed + mDeceleration / 2
					* ellapsed * ellapsed + mAcceleration / 6 * ellapsed
					* ellapsed * ellapsed;
			mVelocity = mVelocity + deltaVelo;

			mDeceleration += ellapsed * (mAcceleration + mJerk);
		}

		mRunning = didAdvance;
		if (!mRunning) {
			// Only startFling sets mFinalPosition.
			mPosition = mFinalPosition;
		}

		return didAdvance;
	}

	public boolean isFinished() {
		return !mRunning;
	}

	public long getElapsedMs() {
		return System.currentTimeMillis() - mStartTime;
	}

	public long getDurationMs() {
		return (long) (mDurationSec * 1000);
	}

	public float getPosition() {
		return mPosition;
	}

	public float getLastPosition() {
		return mPrevPosition;
	}

}
