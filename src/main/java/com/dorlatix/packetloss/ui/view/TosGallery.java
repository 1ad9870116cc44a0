/*
 * Lays out adapter views along one axis from a single scroll offset, mScroll: item v sits at the
 * centre when mScroll equals v times the item size. Touch drags and the Scroller animation both
 * move the strip through scrollByPx, which clamps the offset, places the visible children again
 * through layoutItems and reports the item nearest the centre as the selection. The first adapter
 * view, measured in onMeasure, fixes the size of every item; until then layout, scrolling and
 * touch do nothing. Children that leave the window go to mRecycler and are handed back to the
 * adapter as convert views.
 */
package com.dorlatix.packetloss.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Adapter;
import android.widget.Scroller;

import com.dorlatix.packetloss.R;

import java.util.ArrayList;

/**
 * Adapter-backed strip of equally sized items that scrolls along one axis and snaps the item
 * under its centre into place; that item is the selection. Items may wrap around (scroll cycle).
 */
public class TosGallery extends TosAdapterView<Adapter> {

	/** Visible items when the length along the axis is not fixed by the parent. */
	private static final int DEFAULT_VISIBLE_ITEMS = 5;

	/**
	 * REST is idle; DOWN is a finger down that has not yet passed the touch slop; DRAG is a finger
	 * moving the items; FLING is the Scroller animating toward an item after a fling, a tap or a
	 * cancel.
	 */
	private static final int TOUCH_MODE_REST = 0;
	private static final int TOUCH_MODE_DOWN = 1;
	private static final int TOUCH_MODE_DRAG = 2;
	private static final int TOUCH_MODE_FLING = 3;

	private Adapter mAdapter;
	/**
	 * Any change or invalidation of the adapter's data rebuilds all children through
	 * onDataChanged.
	 */
	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			onDataChanged();
		}

		@Override
		public void onInvalidated() {
			onDataChanged();
		}
	};

	private boolean mVertical = false;
	private boolean mScrollCycle = false;
	private float mUnselectedAlpha;
	private int mSpacing;
	private int mAnimationDuration;
	private int mGravity;

	/** Length of one item along the axis, spacing included; 0 until measured. */
	private int mItemSize = 0;
	/** Scroll offset along the axis: item v is centred when mScroll == v * mItemSize. */
	private int mScroll = 0;
	/** Virtual index of child 0; with scroll cycle, virtual index v shows item v mod count. */
	private int mFirstVirtual = 0;
	/**
	 * Views taken off the strip, kept to pass as convertView to the adapter; onMeasure,
	 * onDataChanged and layoutItems add to it, and layoutItems takes from its end.
	 */
	private final ArrayList<View> mRecycler = new ArrayList<View>();

	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private int mTouchMode = TOUCH_MODE_REST;
	private float mDownMotion;
	private float mLastMotion;

	/**
	 * Runs once per animation frame while the Scroller is active and posts itself again; when the
	 * Scroller stops, finishScroll snaps the offset and brings it back into range.
	 */
	private final Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				// The Scroller's Y value is the wanted offset, so the step is its difference from
				// the current offset.
				scrollByPx(mScroller.getCurrY() - mScroll);
				postOnAnimation(this);
			} else {
				finishScroll();
			}
		}
	};

	public TosGallery(Context context) {
		this(context, null);
	}

	public TosGallery(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.galleryStyle);
	}

	public TosGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attributes come from the Gallery styleable, with centre gravity, 400 ms animation, no
		// spacing and 0.5 unselected alpha as defaults.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Gallery, defStyle, 0);
		mGravity = a.getInt(R.styleable.Gallery_gravity, Gravity.CENTER);
		mAnimationDuration = a.getInt(R.styleable.Gallery_animationDuration, 400);
		mSpacing = a.getDimensionPixelOffset(R.styleable.Gallery_spacing, 0);
		mUnselectedAlpha = a.getFloat(R.styleable.Gallery_unselectedAlpha, 0.5f);
		a.recycle();

		// The decelerating interpolator slows tap and settle animations toward their end.
		mScroller = new Scroller(context, new DecelerateInterpolator());
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	protected void setVertical(boolean vertical) {
		mVertical = vertical;
		requestLayout();
	}

	/**
	 * With scroll cycle on, scrolling past the last item continues with the first.
	 */
	public void setScrollCycle(boolean scrollCycle) {
		mScrollCycle = scrollCycle;
		requestLayout();
	}

	public void setUnselectedAlpha(float unselectedAlpha) {
		mUnselectedAlpha = unselectedAlpha;
		// Only alpha changes, so children are placed again without being remeasured.
		layoutItems(false);
	}

	/**
	 * True while the user drags the items or they still move after a fling or a tap.
	 */
	public boolean isScrolling() {
		return mTouchMode == TOUCH_MODE_DRAG || mTouchMode == TOUCH_MODE_FLING;
	}

	protected int getItemSize() {
		return mItemSize;
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		// A running animation would apply old offsets, and the current children belong to the old
		// adapter, so both are dropped before the new adapter is set.
		stopScroll();
		removeAllViewsInLayout();
		mRecycler.clear();
		mAdapter = adapter;
		mItemCount = adapter != null ? adapter.getCount() : 0;
		if (adapter != null) {
			adapter.registerDataSetObserver(mDataSetObserver);
		}
		// The item size is measured again from the new adapter's first view in the next onMeasure,
		// which also derives mScroll from the selection.
		mItemSize = 0;
		mScroll = 0;
		// Written directly, so no listener call is made for the new adapter's first selection.
		mSelectedPosition = mItemCount > 0 ? 0 : INVALID_POSITION;
		requestLayout();
		invalidate();
	}

	/**
	 * Centres the item at position without animation; positions out of range are clamped.
	 */
	public void setSelection(int position) {
		if (mItemCount == 0) {
			return;
		}
		stopScroll();
		// With 10 items, position 12 becomes 9 and -3 becomes 0.
		position = Math.max(0, Math.min(position, mItemCount - 1));
		mScroll = position * mItemSize;
		layoutItems(false);
		setSelectedPositionInt(position);
	}

	@Override
	public View getSelectedView() {
		if (mItemSize == 0) {
			return null;
		}
		// Virtual index of the centred item minus that of child 0. Example: mScroll 250 and item
		// size 100 give 2.5, which rounds to 3; with mFirstVirtual 1, that is child 2.
		int index = Math.round(mScroll / (float) mItemSize) - mFirstVirtual;
		return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
	}

	private void onDataChanged() {
		mItemCount = mAdapter != null ? mAdapter.getCount() : 0;
		stopScroll();
		// Every shown view holds stale data, so all of them are rebuilt
		for (int i = 0; i < getChildCount(); i++) {
			mRecycler.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		// With an empty adapter the strip stays empty and the listener hears that nothing is
		// selected.
		if (mItemCount == 0) {
			mScroll = 0;
			setSelectedPositionInt(INVALID_POSITION);
			invalidate();
			return;
		}
		// The old selection is kept when it is still in range; otherwise it is clamped to the new
		// last item.
		int position = Math.max(0, Math.min(mSelectedPosition, mItemCount - 1));
		mScroll = position * mItemSize;
		layoutItems(false);
		setSelectedPositionInt(position);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The cross axis runs across the scroll direction: width for a vertical strip, height for
		// a horizontal one.
		int crossSpec = mVertical ? widthMeasureSpec : heightMeasureSpec;
		int crossContent = 0;
		if (mItemSize == 0 && mItemCount > 0) {
			// The first item gives the size of every item
			View child = mAdapter.getView(0, null, this);
			measureItem(child, crossSpec);
			// Spacing is folded into the item size, so items sit that far apart; a 40 px row with
			// 8 px spacing gives 48.
			mItemSize = (mVertical ? child.getMeasuredHeight() : child.getMeasuredWidth()) + mSpacing;
			// The measured first view is not added as a child, but it is reused as the convert
			// view in the first layout.
			mRecycler.add(child);
			// Now that the size is known, the offset is derived again so the selected item is
			// centred.
			mScroll = Math.max(mSelectedPosition, 0) * mItemSize;
			crossContent = mVertical ? child.getMeasuredWidth() : child.getMeasuredHeight();
		} else if (getChildCount() > 0) {
			View child = getChildAt(0);
			crossContent = mVertical ? child.getMeasuredWidth() : child.getMeasuredHeight();
		}
		// The preferred length shows five items, and resolveSize lets an exact or at-most parent
		// size override it; before the item size is known, this is 0.
		int axisLength = mItemSize * DEFAULT_VISIBLE_ITEMS;
		if (mVertical) {
			setMeasuredDimension(
					resolveSize(crossContent + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
					resolveSize(axisLength + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
		} else {
			setMeasuredDimension(
					resolveSize(axisLength + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
					resolveSize(crossContent + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
		}
	}

	private void measureItem(View child, int crossSpec) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = generateDefaultLayoutParams();
		}
		int axisSpec;
		int axisLp = mVertical ? lp.height : lp.width;
		// A fixed length along the axis is used exactly; wrap or match parent is measured
		// unconstrained, so the item takes its content length.
		if (axisLp >= 0) {
			axisSpec = MeasureSpec.makeMeasureSpec(axisLp, MeasureSpec.EXACTLY);
		} else {
			axisSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		if (mVertical) {
			child.measure(getChildMeasureSpec(crossSpec, getPaddingLeft() + getPaddingRight(), lp.width), axisSpec);
		} else {
			child.measure(axisSpec, getChildMeasureSpec(crossSpec, getPaddingTop() + getPaddingBottom(), lp.height));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutItems(changed);
	}

	/**
	 * Puts the items around the current scroll offset into place, reusing the children that stay
	 * visible and obtaining the others from the adapter.
	 */
	private void layoutItems(boolean remeasure) {
		// Nothing can be placed without items, a known item size and a laid-out window.
		if (mAdapter == null || mItemCount == 0 || mItemSize == 0 || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int start = mVertical ? getPaddingTop() : getPaddingLeft();
		int end = mVertical ? getHeight() - getPaddingBottom() : getWidth() - getPaddingRight();
		int centre = (start + end) / 2;
		int centreVirtual = Math.round(mScroll / (float) mItemSize);
		// Items needed on each side of the centre to fill the window, plus one so that partly
		// shown items at the edges exist. A 500 px window with 100 px items gives 3, so virtual
		// indices from centre-3 to centre+3 are placed.
		int half = (end - start) / 2 / mItemSize + 1;
		int first = centreVirtual - half;
		int last = centreVirtual + half;
		// Without scroll cycle there are no items before 0 or after the last one, so the range is
		// cut to the adapter.
		if (!mScrollCycle) {
			first = Math.max(first, 0);
			last = Math.min(last, mItemCount - 1);
		}

		// Old children are matched to the new range by virtual index: child i held virtual index
		// oldFirst + i.
		int oldFirst = mFirstVirtual;
		int oldCount = getChildCount();
		View[] old = new View[oldCount];
		for (int i = 0; i < oldCount; i++) {
			old[i] = getChildAt(i);
		}
		// Detaching instead of removing keeps the views whole, so the same objects can be attached
		// again in the new order.
		detachAllViewsFromParent();

		int crossSpec = mVertical
				? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
		for (int v = first; v <= last; v++) {
			int index = v - oldFirst;
			View child;
			if (index >= 0 && index < oldCount) {
				child = old[index];
				old[index] = null;
				attachViewToParent(child, -1, child.getLayoutParams());
				// A kept child is measured again only on a changed layout or when it asked for
				// layout itself.
				if (remeasure || child.isLayoutRequested()) {
					measureItem(child, crossSpec);
				}
			} else {
				// Maps virtual indices outside the adapter range, which occur in cycle mode, to
				// items; with 7 items, virtual -1 shows item 6.
				int position = floorMod(v, mItemCount);
				View convert = mRecycler.isEmpty() ? null : mRecycler.remove(mRecycler.size() - 1);
				child = mAdapter.getView(position, convert, this);
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				if (lp == null) {
					lp = generateDefaultLayoutParams();
				} else if (!checkLayoutParams(lp)) {
					lp = generateLayoutParams(lp);
				}
				addViewInLayout(child, -1, lp, true);
				measureItem(child, crossSpec);
			}
			// Screen centre of the item is the window centre shifted by the item's distance from
			// the offset; centre 250, v 3, size 100 and mScroll 250 give 300.
			int itemCentre = centre + v * mItemSize - mScroll;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (mVertical) {
				int left = crossStart(w, getPaddingLeft(), getWidth() - getPaddingRight(),
						mGravity & Gravity.HORIZONTAL_GRAVITY_MASK, Gravity.LEFT, Gravity.RIGHT);
				child.layout(left, itemCentre - h / 2, left + w, itemCentre - h / 2 + h);
			} else {
				int top = crossStart(h, getPaddingTop(), getHeight() - getPaddingBottom(),
						mGravity & Gravity.VERTICAL_GRAVITY_MASK, Gravity.TOP, Gravity.BOTTOM);
				child.layout(itemCentre - w / 2, top, itemCentre - w / 2 + w, top + h);
			}
			// Only the centred item is fully opaque.
			child.setAlpha(v == centreVirtual ? 1f : mUnselectedAlpha);
		}
		// Whatever is left in old has scrolled out of range; those views are already detached, so
		// removeDetachedView finishes their removal before they are kept for reuse.
		for (View child : old) {
			if (child != null) {
				removeDetachedView(child, false);
				mRecycler.add(child);
			}
		}
		// Set only after the loop, because the loop reads the previous value through oldFirst.
		mFirstVirtual = first;
		invalidate();
	}

	/**
	 * Start of a child across the axis: at from for start gravity, flush with to for end gravity,
	 * and centred for any other value; a 40 px child between 0 and 100 that is centred starts at
	 * 30.
	 */
	private static int crossStart(int size, int from, int to, int gravity, int startGravity, int endGravity) {
		if (gravity == startGravity) {
			return from;
		}
		if (gravity == endGravity) {
			return to - size;
		}
		return from + (to - from - size) / 2;
	}

	/**
	 * Java's % keeps the sign of x, so adding y turns -8 mod 7 from -1 into 6.
	 */
	private static int floorMod(int x, int y) {
		int m = x % y;
		return m < 0 ? m + y : m;
	}

	/**
	 * In cycle mode the offset is bounded only by half the int range, and finishScroll moves it
	 * back into the first round after each animation.
	 */
	private int minScroll() {
		return mScrollCycle ? Integer.MIN_VALUE / 2 : 0;
	}

	private int maxScroll() {
		return mScrollCycle ? Integer.MAX_VALUE / 2 : (mItemCount - 1) * mItemSize;
	}

	private void scrollByPx(int delta) {
		if (mItemCount == 0 || mItemSize == 0) {
			return;
		}
		// Clamping here keeps drags and animation steps inside the list when it does not cycle.
		mScroll = Math.max(minScroll(), Math.min(mScroll + delta, maxScroll()));
		layoutItems(false);
		// The selection is the centred virtual index wrapped into the adapter range.
		setSelectedPositionInt(floorMod(Math.round(mScroll / (float) mItemSize), mItemCount));
	}

	private int nearestItemScroll(int scroll) {
		// Rounds to the nearest item; with 100 px items, 260 becomes 300.
		int target = Math.round(scroll / (float) mItemSize) * mItemSize;
		return Math.max(minScroll(), Math.min(target, maxScroll()));
	}

	private void smoothScrollTo(int target) {
		// The Scroller's Y value stands for mScroll whatever the orientation.
		mScroller.startScroll(0, mScroll, 0, target - mScroll, mAnimationDuration);
		startScrollAnimation();
	}

	private void fling(int velocity) {
		// The fling is bounded by the same limits as dragging.
		mScroller.fling(0, mScroll, 0, velocity, 0, 0, minScroll(), maxScroll());
		// The fling ends on an item
		mScroller.setFinalY(nearestItemScroll(mScroller.getFinalY()));
		startScrollAnimation();
	}

	private void startScrollAnimation() {
		mTouchMode = TOUCH_MODE_FLING;
		// Removing the callback first leaves a single frame callback pending when an animation
		// restarts.
		removeCallbacks(mScrollRunnable);
		postOnAnimation(mScrollRunnable);
	}

	private void stopScroll() {
		// forceFinished leaves the Scroller stopped where it is, and the offset stays wherever the
		// last frame put it.
		mScroller.forceFinished(true);
		removeCallbacks(mScrollRunnable);
		mTouchMode = TOUCH_MODE_REST;
	}

	private void finishScroll() {
		mTouchMode = TOUCH_MODE_REST;
		if (mItemCount == 0 || mItemSize == 0) {
			return;
		}
		// An animation that ends off an item, such as a bounded fling, snaps to the nearest item.
		int target = nearestItemScroll(mScroll);
		if (target != mScroll) {
			scrollByPx(target - mScroll);
		}
		if (mScrollCycle) {
			// Back into the first round, keeping the children whose items stay the same
			int rounds = (mScroll - floorMod(mScroll, mItemCount * mItemSize)) / (mItemCount * mItemSize);
			mScroll -= rounds * mItemCount * mItemSize;
			// Shifting by a whole multiple of the item count keeps each child on the same item,
			// and mFirstVirtual must move with mScroll so layoutItems matches the same children.
			mFirstVirtual -= rounds * mItemCount;
		}
	}

	private float motionOf(MotionEvent ev) {
		return mVertical ? ev.getY() : ev.getX();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownMotion = mLastMotion = motionOf(ev);
			// A touch during an animation is taken from the children at once, so it stops the
			// animation instead of reaching an item.
			return mTouchMode == TOUCH_MODE_FLING;
		case MotionEvent.ACTION_MOVE:
			// A move farther than the slop from the down point is taken over as a drag.
			return Math.abs(motionOf(ev) - mDownMotion) > mTouchSlop;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touch is ignored until items exist and their size is known.
		if (mItemCount == 0 || mItemSize == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float motion = motionOf(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A down during an animation stops it and goes straight to dragging, with no slop, so
			// the user catches the moving items.
			boolean wasScrolling = mTouchMode == TOUCH_MODE_FLING;
			stopScroll();
			mTouchMode = wasScrolling ? TOUCH_MODE_DRAG : TOUCH_MODE_DOWN;
			mDownMotion = mLastMotion = motion;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchMode != TOUCH_MODE_DRAG && Math.abs(motion - mDownMotion) > mTouchSlop) {
				mTouchMode = TOUCH_MODE_DRAG;
				if (getParent() != null) {
					// Ancestors may not take the gesture over once dragging has started.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			if (mTouchMode == TOUCH_MODE_DRAG) {
				// A finger moving toward the start raises the offset, so the items follow the
				// finger; moving from x 300 to 280 scrolls by +20.
				scrollByPx((int) (mLastMotion - motion));
				mLastMotion = motion;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchMode == TOUCH_MODE_DRAG) {
				// Velocity is in pixels per second, capped at the platform maximum.
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
				int velocity = (int) (mVertical ? mVelocityTracker.getYVelocity() : mVelocityTracker.getXVelocity());
				if (Math.abs(velocity) > mMinFlingVelocity) {
					// Negated because the offset grows opposite to the finger's motion.
					fling(-velocity);
				} else {
					smoothScrollTo(nearestItemScroll(mScroll));
				}
			} else if (mTouchMode == TOUCH_MODE_DOWN) {
				// A tap brings the tapped item to the centre
				int start = mVertical ? getPaddingTop() : getPaddingLeft();
				int end = mVertical ? getHeight() - getPaddingBottom() : getWidth() - getPaddingRight();
				// The tap's distance from the window centre is added to the offset and then
				// snapped. A tap at 380 with centre 250, mScroll 0 and 100 px items gives 130,
				// which snaps to 100, the next item.
				smoothScrollTo(nearestItemScroll(mScroll + (int) motion - (start + end) / 2));
			}
			recycleVelocityTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture settles on the nearest item.
			smoothScrollTo(nearestItemScroll(mScroll));
			recycleVelocityTracker();
			break;
		}
		return true;
	}

	private void recycleVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Pending frame callbacks are removed so no animation step runs while the view is
		// detached.
		stopScroll();
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Children must carry this class's LayoutParams; layoutItems converts any others.
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
