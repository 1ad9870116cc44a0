package com.dorlatix.packetloss.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Applies the app typeface to every TextView (Buttons and EditTexts included) of a view tree.
 */
public class FontManager {
	private static FontManager instance;
	private Typeface typeface;

	private FontManager() {
	}

	public static synchronized FontManager getInstance() {
		if (instance == null) {
			instance = new FontManager();
		}
		return instance;
	}

	public void initFont(Context context) {
		// The app ships no font file, so the platform's default family is used.
		typeface = Typeface.DEFAULT;
	}

	public void changeFonts(Context context, ViewGroup root) {
		// Toast.getView() is null for text toasts on newer platforms.
		if (root == null) {
			return;
		}
		if (typeface == null) {
			initFont(context);
		}
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				// Keep the bold/italic style set in the layout.
				Typeface old = tv.getTypeface();
				tv.setTypeface(typeface, old == null ? Typeface.NORMAL : old.getStyle());
			} else if (v instanceof ViewGroup) {
				changeFonts(context, (ViewGroup) v);
			}
		}
	}
}
