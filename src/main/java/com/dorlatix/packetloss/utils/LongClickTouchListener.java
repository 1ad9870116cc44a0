/*
 * Turns a press held for a set delay into a long-click callback. On touch-down it posts a
 * LongClickRunnable to the given Handler, and it removes that runnable when the finger moves too
 * far, lifts, or the gesture is cancelled. The callback fires only if the runnable survives the
 * full delay.
 */
package com.dorlatix.packetloss.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

class LongClickTouchListener implements View.OnTouchListener {
    private final long delayMillis;
    private final Handler handler;
    private Runnable longClickRunnable;
    private int mLastMotionX;
    private int mLastMotionY;
    /**
     * Movement tolerance in the same pixel units as MotionEvent coordinates, fixed at 50 in the
     * constructor.
     */
    private int TOUCH_MAX;

    LongClickTouchListener(Handler handler, long delayMillis, View.OnLongClickListener longClickListener, View view) {
        this.handler = handler;
        this.delayMillis = delayMillis;
        this.TOUCH_MAX = 50;
        this.longClickRunnable = new LongClickRunnable(this, longClickListener, view);
    }

    @SuppressLint({"ClickableViewAccessibility"})
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.mLastMotionX = (int) event.getX();
                this.mLastMotionY = (int) event.getY();
                // Removing first keeps at most one callback pending when a new press arrives
                // before the last one was cleared.
                this.handler.removeCallbacks(this.longClickRunnable);
                this.handler.postDelayed(this.longClickRunnable, this.delayMillis);
                break;
            case MotionEvent.ACTION_MOVE:
                // Sliding more than TOUCH_MAX away from the press cancels the long click.
                if (Math.abs(event.getX() - this.mLastMotionX) > this.TOUCH_MAX
                        || Math.abs(event.getY() - this.mLastMotionY) > this.TOUCH_MAX) {
                    this.handler.removeCallbacks(this.longClickRunnable);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing or a cancelled gesture before the delay ends cancels the long click.
                this.handler.removeCallbacks(this.longClickRunnable);
                break;
        }
        // Returning true consumes every event, so the view's own touch handling, including normal
        // clicks, does not run.
        return true;
    }
}
