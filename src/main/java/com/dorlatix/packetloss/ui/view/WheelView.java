/*
 * Turns the gallery vertical on construction and, after the children are drawn, paints two
 * horizontal lines one item size apart around the vertical centre of the padded area, framing the
 * centred row. Nothing is drawn before the item size is known.
 */
package com.dorlatix.packetloss.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Vertical TosGallery used as a picker wheel; two lines mark the selected row in the middle.
 */
public class WheelView extends TosGallery {

	private final Paint mLinePaint = new Paint();

	public WheelView(Context context) {
		super(context);
		init();
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setVertical(true);
		mLinePaint.setColor(0xFFFF5073);
		mLinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				getResources().getDisplayMetrics()));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int size = getItemSize();
		if (size == 0) {
			return;
		}
		float centre = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
		// The lines sit half an item above and below the centre and span the full width, padding
		// ignored.
		canvas.drawLine(0, centre - size / 2f, getWidth(), centre - size / 2f, mLinePaint);
		canvas.drawLine(0, centre + size / 2f, getWidth(), centre + size / 2f, mLinePaint);
	}
}
