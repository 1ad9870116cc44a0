/*
 * Keeps one pending timeout at a time in a static field. setTimeOut replaces any pending one, and
 * removeTimeOut or firing clears it.
 */
package com.dorlatix.packetloss.utils;

import android.os.Handler;

public class TimeOutUtil {

    public interface OnTimeOutListener {
        void onTimeOut();
    }

    static Runnable timeOutRunnable;

    /**
     * Must be given the Handler the runnable was posted to; otherwise removeCallbacks finds
     * nothing, yet the slot is still cleared.
     */
    public static void removeTimeOut(Handler mHandler) {
        if (timeOutRunnable != null) {
            mHandler.removeCallbacks(timeOutRunnable);
            timeOutRunnable = null;
        }
    }

    public static boolean hasTask() {
        return timeOutRunnable != null;
    }

    public static void setTimeOut(Handler handler, long delayMillis, OnTimeOutListener tm) {
        removeTimeOut(handler);
        timeOutRunnable = new Runnable() {
            public void run() {
                // Clears the slot before firing so hasTask returns false and a timeout that the
                // callback sets stays.
                removeTimeOut(handler);
                if (tm != null) {
                    tm.onTimeOut();
                }
            }
        };
        handler.postDelayed(timeOutRunnable, delayMillis);
    }
}
