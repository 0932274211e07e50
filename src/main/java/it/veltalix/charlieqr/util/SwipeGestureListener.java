/*
 * Base gesture listener that sorts a fling by its larger axis and hands it to one of four abstract
 * callbacks. The callback's return value becomes the result of the fling.
 */
package it.veltalix.charlieqr.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a fling into a swipe along its main direction. A swipe left moves the finger to the left.
 */
public abstract class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    protected abstract boolean onSwipeLeft();

    protected abstract boolean onSwipeRight();

    protected abstract boolean onSwipeUp();

    protected abstract boolean onSwipeDown();

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true marks the down event as handled, so the detector keeps getting the moves
        // that make up the fling.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // e1 can be null when the start of the gesture was not seen; no swipe is reported then.
        if (e1 == null) return false;
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // A tie, such as dx = dy = 150, goes to the vertical branch.
        if (Math.abs(dx) > Math.abs(dy)) {
            // Both limits must be passed, 100 pixels of movement and 100 pixels per second. For
            // example, dx = -150 at velocityX -800 is a left swipe.
            if (Math.abs(dx) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
                return dx > 0 ? onSwipeRight() : onSwipeLeft();
            }
        } else if (Math.abs(dy) > SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY) {
            // Screen y grows downward, so a positive dy is a swipe down.
            return dy > 0 ? onSwipeDown() : onSwipeUp();
        }
        return false;
    }
}
