/*
 * Posted with a delay by the touch listener; when run, it passes the stored view to the long-click
 * listener and does nothing if that listener is null.
 */
package com.dorlatix.packetloss.utils;

import android.view.View;

class LongClickRunnable implements Runnable {
    private final View.OnLongClickListener longClickListener;
    private final View longClickView;
    final LongClickTouchListener touchListener;

    LongClickRunnable(LongClickTouchListener listener, View.OnLongClickListener longClickListener, View view) {
        this.touchListener = listener;
        this.longClickListener = longClickListener;
        this.longClickView = view;
    }

    @Override
    public void run() {
        if (this.longClickListener != null) {
            this.longClickListener.onLongClick(this.longClickView);
        }
    }
}
