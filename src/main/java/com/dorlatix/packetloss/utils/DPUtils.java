/*
 * Converts density-independent pixels to pixels, rounding to the nearest; 10 dp at density 1.5
 * gives 15.
 */
package com.dorlatix.packetloss.utils;

import android.content.Context;

public class DPUtils {

	public static int dipToPx(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
