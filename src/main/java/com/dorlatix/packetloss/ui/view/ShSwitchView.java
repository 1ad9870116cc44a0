package com.dorlatix.packetloss.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dorlatix.packetloss.R;

/**
 * On/off switch drawn as a rounded track with a round knob. A tap toggles it and reports the new
 * state to the listener; setOn from code does not.
 */
public class ShSwitchView extends View {

	private int mTintColor;
	private int mBackgroundColor;
	private int mForegroundColor;
	private float mOuterStrokeWidth;
	private float mShadowSpace;

	private boolean mOn = false;
	/** Knob position, 0 = off (left) .. 1 = on (right). */
	private float mKnobFraction = 0f;
	private ValueAnimator mAnimator;
	private OnSwitchStateChangeListener mListener;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public interface OnSwitchStateChangeListener {

		void onSwitchStateChange(View owner, boolean switchState);
	}

	public ShSwitchView(Context context) {
		this(context, null);
	}

	public ShSwitchView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShSwitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShSwitchView, defStyle, 0);
		mTintColor = a.getColor(R.styleable.ShSwitchView_tintColor, 0xFFFF5073);
		mBackgroundColor = a.getColor(R.styleable.ShSwitchView_backgroundColor, 0xFFFFFFFF);
		mForegroundColor = a.getColor(R.styleable.ShSwitchView_foregroundColor, 0xFFFFFFFF);
		mOuterStrokeWidth = a.getDimension(R.styleable.ShSwitchView_outerStrokeWidth, dp(1.5f));
		mShadowSpace = a.getDimension(R.styleable.ShSwitchView_shadowSpace, dp(2));
		a.recycle();
		// Clickable, so a tap ends in performClick
		setClickable(true);
	}

	private float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setOnSwitchStateChangeListener(OnSwitchStateChangeListener listener) {
		mListener = listener;
	}

	public void setOn(boolean on) {
		setOn(on, false);
	}

	public void setOn(boolean on, boolean animated) {
		mOn = on;
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		float target = on ? 1f : 0f;
		if (animated) {
			mAnimator = ValueAnimator.ofFloat(mKnobFraction, target);
			mAnimator.setDuration(200);
			mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					mKnobFraction = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			mAnimator.start();
		} else {
			mKnobFraction = target;
			invalidate();
		}
	}

	@Override
	public boolean performClick() {
		setOn(!mOn, true);
		boolean handled = super.performClick();
		if (mListener != null) {
			mListener.onSwitchStateChange(this, mOn);
		}
		return handled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize((int) dp(51), widthMeasureSpec),
				resolveSize((int) dp(31), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = mShadowSpace + mOuterStrokeWidth / 2;
		mRect.set(getPaddingLeft() + inset, getPaddingTop() + inset,
				getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
		float radius = mRect.height() / 2;

		// Track: background colour when off, tint colour when on
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mKnobFraction > 0.5f ? mTintColor : mBackgroundColor);
		canvas.drawRoundRect(mRect, radius, radius, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mOuterStrokeWidth);
		mPaint.setColor(mTintColor);
		canvas.drawRoundRect(mRect, radius, radius, mPaint);

		// Knob
		float knobRadius = radius - mOuterStrokeWidth;
		float cx = mRect.left + radius + (mRect.width() - 2 * radius) * mKnobFraction;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mForegroundColor);
		canvas.drawCircle(cx, mRect.centerY(), knobRadius, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0x33000000);
		canvas.drawCircle(cx, mRect.centerY(), knobRadius, mPaint);
	}
}
