package com.dorlatix.packetloss.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Scales sizes taken from a design of designWidth x designHeight pixels to this screen.
 */
public class DimensionUtil {
	private final float scaleWidth;
	private final float scaleHeight;

	public DimensionUtil(Context context, float designWidth, float designHeight) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		scaleWidth = dm.widthPixels / designWidth;
		scaleHeight = dm.heightPixels / designHeight;
	}

	public int getTranslateWidth(int width) {
		return (int) (width * scaleWidth + 0.5f);
	}

	public int getTranslateHeight(int height) {
		return (int) (height * scaleHeight + 0.5f);
	}
}
