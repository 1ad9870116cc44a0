/*
 * Attaches a touch listener that calls longClickListener after the view is held for delay
 * milliseconds.
 */
package com.dorlatix.packetloss.utils;

import android.os.Handler;
import android.view.View;

public class LongClickUtils {
    public static void setLongClick(Handler mHandler, View view, long delay, View.OnLongClickListener longClickListener) {
        view.setOnTouchListener(new LongClickTouchListener(mHandler, delay, longClickListener, view));
    }
}
