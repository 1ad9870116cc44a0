/*
 * An ImageView subclass that adds no behaviour: its three constructors pass their arguments
 * straight to ImageView.
 */
package com.dorlatix.packetloss.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PagImageView extends ImageView {

	public PagImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PagImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagImageView(Context context) {
		super(context);
	}
}
