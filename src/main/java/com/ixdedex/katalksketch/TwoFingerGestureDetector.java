/*
 * Recognises two-finger gestures from raw touch events and reports begin, update and end to a
 * listener, exposing focus point, span, span ratio and time delta. onTouchEvent is fed every
 * event. On a second pointer going down, it copies that event into previousEvent and calls
 * updateFromEvent, which derives spans, midpoint focus and summed pressure by comparing
 * previousEvent with the newest event. A pointer within edgeSlop of a screen edge at that moment
 * delays the start (edgeTouched) until a move finds both pointers clear of the edges. While a
 * gesture runs, previousEvent advances only when the listener handles an update, so unhandled
 * movement accumulates; a cancel or a pointer lifting ends the gesture, and reset recycles the
 * stored events.
 */
package com.ixdedex.katalksketch;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TwoFingerGestureDetector {
    /**
     * A move is reported only if summed pressure stays above 67% of the previous; 0.6 after 1.0
     * gives 0.6, so the update is skipped and previousEvent kept.
     */
    private static final float PRESSURE_RATIO_LIMIT = 0.67f;

    public interface TwoFingerGestureListener {
        /**
         * Responds to gesture events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         *         as handled. If an event was not handled, the detector
         *         will continue to accumulate movement until an event is
         *         handled.
         */
        public boolean onGestureUpdate(TwoFingerGestureDetector detector);

        /**
         * Responds to the beginning of a gesture in progress.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         *         this gesture.
         */
        public boolean onGestureBegin(TwoFingerGestureDetector detector);

        /**
         * Responds to the end of a gesture that was initiated by
         * onGestureBegin.
         *
         * Once a gesture has ended, the detector is guaranteed not to send
         * any more events until a new gesture starts.
         *
         * @param detector - The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         */
        public void onGestureEnd(TwoFingerGestureDetector detector);
    }

    /**
     * Default listener: begin accepts the gesture, update reports unhandled so movement keeps
     * accumulating, and end does nothing.
     */
    public static class SimpleTwoFingerGestureListener implements TwoFingerGestureListener {
        public boolean onGestureUpdate(TwoFingerGestureDetector detector) {
            return false;
        }

        public boolean onGestureBegin(TwoFingerGestureDetector detector) {
            return true;
        }

        public void onGestureEnd(TwoFingerGestureDetector detector) {
        }

        public SimpleTwoFingerGestureListener() {
        }
    }

    public TwoFingerGestureDetector(Context context, TwoFingerGestureListener listener) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        this.context = context;
        this.listener = listener;
        // The platform's edge slop, scaled to pixels for this display, is the margin that counts
        // as touching an edge.
        edgeSlop = configuration.getScaledEdgeSlop();
    }

    private static float adjustedX(MotionEvent event, int pointerIndex) {
        // Raw coordinates exist only for the first pointer, so its screen-minus-view offset is
        // added to the other pointer's view coordinate; rawX 500 with x 100 gives offset 400, so a
        // pointer at x 250 maps to 650.
        return (event.getRawX() - event.getX()) + event.getX(pointerIndex);
    }

    private static float adjustedY(MotionEvent event, int pointerIndex) {
        return (event.getRawY() - event.getY()) + event.getY(pointerIndex);
    }

    /**
     * Needs previousEvent set and both events carrying pointers 0 and 1; resetting the caches to
     * -1 makes the span getters recompute.
     */
    private void updateFromEvent(MotionEvent event) {
        if (currentEvent != null) {
            currentEvent.recycle();
        }
        currentEvent = MotionEvent.obtain(event);
        cachedSpan = -1F;
        cachedPreviousSpan = -1F;
        cachedSpanRatio = -1F;
        MotionEvent prev = previousEvent;
        float prevX0 = prev.getX(0);
        float prevY0 = prev.getY(0);
        float prevX1 = prev.getX(1);
        float prevY1 = prev.getY(1);
        float curX0 = event.getX(0);
        float curY0 = event.getY(0);
        float curX1 = event.getX(1);
        float curY1 = event.getY(1);
        float spanX = curX1 - curX0;
        float spanY = curY1 - curY0;
        previousSpanX = prevX1 - prevX0;
        previousSpanY = prevY1 - prevY0;
        currentSpanX = spanX;
        currentSpanY = spanY;
        // Focus is the midpoint between the two pointers: x positions 100 and 300 give span 200
        // and focus 200.
        focusX = curX0 + 0.5f * spanX;
        focusY = curY0 + 0.5f * spanY;
        timeDelta = event.getEventTime() - prev.getEventTime();
        currentPressure = event.getPressure(0) + event.getPressure(1);
        previousPressure = prev.getPressure(0) + prev.getPressure(1);
    }

    /**
     * Recycles and releases both stored events; maxEdgeX and maxEdgeY are left alone because the
     * next pointer down recomputes them.
     */
    private void reset() {
        if (previousEvent != null) {
            previousEvent.recycle();
            previousEvent = null;
        }
        if (currentEvent != null) {
            currentEvent.recycle();
            currentEvent = null;
        }
        edgeTouched = false;
        inProgress = false;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        if (!inProgress) {

            switch (action & MotionEvent.ACTION_MASK) {
            // This branch only matters when edgeSlop delayed the start; it polls until both
            // pointers leave the edge zone.
            case MotionEvent.ACTION_MOVE:
                // wait until neither pointer is near the screen edge
                if (!edgeTouched) {
                    break;
                }
                float firstX = event.getRawX();
                float firstY = event.getRawY();
                float secondX = adjustedX(event, 1);
                float secondY = adjustedY(event, 1);
                boolean firstAtEdge;
                boolean secondAtEdge;
                if (firstX < edgeSlop || firstY < edgeSlop || firstX > maxEdgeX || firstY > maxEdgeY) {
                    firstAtEdge = true;
                } else {
                    firstAtEdge = false;
                }
                if (secondX < edgeSlop || secondY < edgeSlop || secondX > maxEdgeX || secondY > maxEdgeY) {
                    secondAtEdge = true;
                } else {
                    secondAtEdge = false;
                }
                if (firstAtEdge && secondAtEdge) {
                    // -1 marks that no usable focus exists while both pointers are at an edge.
                    focusX = -1F;
                    focusY = -1F;
                } else if (firstAtEdge) {
                    focusX = event.getX(1);
                    focusY = event.getY(1);
                } else if (secondAtEdge) {
                    focusX = event.getX(0);
                    focusY = event.getY(0);
                } else {
                    edgeTouched = false;
                    // updateFromEvent is not called on this path, so the spans and pressure seen
                    // by onGestureBegin are still those computed at pointer down.
                    inProgress = listener.onGestureBegin(this);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (!edgeTouched) {
                    break;
                }
                // focus on the pointer that stays down
                int liftedIndex = (MotionEvent.ACTION_POINTER_INDEX_MASK & action) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int remainingIndex;
                if (liftedIndex == 0) {
                    remainingIndex = 1;
                } else {
                    remainingIndex = 0;
                }
                focusX = event.getX(remainingIndex);
                focusY = event.getY(remainingIndex);
                break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                DisplayMetrics displayMetrics = context.getResources()
                        .getDisplayMetrics();
                // Edge limits are read from the display at every gesture start, so a change in
                // screen size or rotation is picked up.
                maxEdgeX = displayMetrics.widthPixels - edgeSlop;
                maxEdgeY = displayMetrics.heightPixels - edgeSlop;
                reset();
                // previousEvent and the new event are the same snapshot, so previous and current
                // spans start equal and the first span ratio is 1.
                previousEvent = MotionEvent.obtain(event);
                timeDelta = 0L;
                updateFromEvent(event);
                boolean beginGesture = false;
                float downFirstX = event.getRawX();
                float downFirstY = event.getRawY();
                float downSecondX = adjustedX(event, 1);
                float downSecondY = adjustedY(event, 1);
                boolean downFirstAtEdge;
                boolean downSecondAtEdge;
                if (downFirstX < edgeSlop || downFirstY < edgeSlop
                        || downFirstX > maxEdgeX || downFirstY > maxEdgeY) {
                    downFirstAtEdge = true;
                } else {
                    downFirstAtEdge = false;
                }
                if (downSecondX < edgeSlop || downSecondY < edgeSlop
                        || downSecondX > maxEdgeX || downSecondY > maxEdgeY) {
                    downSecondAtEdge = true;
                } else {
                    downSecondAtEdge = false;
                }
                // a pointer near the screen edge delays the gesture start
                if (downFirstAtEdge && downSecondAtEdge) {
                    focusX = -1F;
                    focusY = -1F;
                    edgeTouched = true;
                } else if (downFirstAtEdge) {
                    focusX = event.getX(1);
                    focusY = event.getY(1);
                    edgeTouched = true;
                } else if (downSecondAtEdge) {
                    focusX = event.getX(0);
                    focusY = event.getY(0);
                    edgeTouched = true;
                } else {
                    beginGesture = true;
                }
                if (!beginGesture) {
                    break;
                }
                inProgress = listener.onGestureBegin(this);
                break;
            }

            default:
                break;
        }
        } else {
            switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                updateFromEvent(event);
                // Only a handled update moves previousEvent forward; otherwise the next span ratio
                // is still measured from the last handled event.
                if (currentPressure / previousPressure > PRESSURE_RATIO_LIMIT && listener.onGestureUpdate(this)) {
                    previousEvent.recycle();
                    previousEvent = MotionEvent.obtain(event);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (!edgeTouched) {
                    listener.onGestureEnd(this);
                }
                reset();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Spans are refreshed from the lifting event before focus is moved to the
                // remaining pointer, so onGestureEnd sees both.
                updateFromEvent(event);
                // focus on the pointer that stays down
                int liftedIndex = (MotionEvent.ACTION_POINTER_INDEX_MASK & action) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int remainingIndex;
                if (liftedIndex == 0) {
                    remainingIndex = 1;
                } else {
                    remainingIndex = 0;
                }
                focusX = event.getX(remainingIndex);
                focusY = event.getY(remainingIndex);
                if (!edgeTouched) {
                    listener.onGestureEnd(this);
                }
                reset();
                break;

            default:
                break;
            }
        }
        // Every event is reported as consumed, whether or not a gesture is in progress.
        return true;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public float getCurrentSpan() {
        // -1 marks an uncomputed value; spans 30 and 40 give a distance of 50.
        if (cachedSpan == -1F) {
            float spanX = currentSpanX;
            float spanY = currentSpanY;
            cachedSpan = (float) Math.sqrt(spanX * spanX + spanY * spanY);
        }
        return cachedSpan;
    }

    public float getPreviousSpan() {
        if (cachedPreviousSpan == -1F) {
            float spanX = previousSpanX;
            float spanY = previousSpanY;
            cachedPreviousSpan = (float) Math.sqrt(spanX * spanX + spanY * spanY);
        }
        return cachedPreviousSpan;
    }

    public float getSpanRatio() {
        if (cachedSpanRatio == -1F) {
            // A ratio above 1 means the fingers moved apart: 60 over a previous 50 gives 1.2.
            cachedSpanRatio = getCurrentSpan() / getPreviousSpan();
        }
        return cachedSpanRatio;
    }

    public long getTimeDelta() {
        return timeDelta;
    }

    public long getEventTime() {
        // Reads the stored copy, which exists only from pointer down until reset.
        return currentEvent.getEventTime();
    }

    private final Context context;
    private final TwoFingerGestureListener listener;
    private final float edgeSlop;
    private float focusX;
    private float focusY;
    private float previousSpanX;
    private float previousSpanY;
    private float currentSpanX;
    private float currentSpanY;
    /**
     * The three cached values hold -1 until computed, and are cleared on each updateFromEvent.
     */
    private float cachedSpan;
    private float cachedPreviousSpan;
    private float cachedSpanRatio;
    private float currentPressure;
    private float previousPressure;
    private long timeDelta;
    /**
     * Screen size minus edgeSlop; a raw coordinate beyond either limit counts as touching an edge.
     */
    private float maxEdgeX;
    private float maxEdgeY;
    /**
     * True while a gesture start is held back because a pointer was near an edge.
     */
    private boolean edgeTouched;
    private boolean inProgress;
    /**
     * Copies obtained by the detector; each is recycled before it is replaced and in reset.
     */
    private MotionEvent previousEvent;
    private MotionEvent currentEvent;
}
