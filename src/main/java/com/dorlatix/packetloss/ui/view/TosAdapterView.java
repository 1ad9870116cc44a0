/*
 * Keeps the item count and selected position that subclasses update, and turns each change of
 * selection into one listener call. Subclasses supply the adapter and the selected view.
 * setSelectedPositionInt both stores a new position and notifies the listener, so code that writes
 * mSelectedPosition directly makes no listener call.
 */
package com.dorlatix.packetloss.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * ViewGroup backed by an Adapter, with a selected position and a listener told when it changes.
 */
public abstract class TosAdapterView<T extends Adapter> extends ViewGroup {

	/**
	 * Selected position when nothing is selected, and also the starting value, so the first real
	 * selection counts as a change.
	 */
	public static final int INVALID_POSITION = -1;

	private OnItemSelectedListener mOnItemSelectedListener;

	protected int mItemCount;
	protected int mSelectedPosition = INVALID_POSITION;

	public TosAdapterView(Context context) {
		super(context);
	}

	public TosAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TosAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface OnItemSelectedListener {

		void onItemSelected(TosAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(TosAdapterView<?> parent);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public abstract View getSelectedView();

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	public final OnItemSelectedListener getOnItemSelectedListener() {
		return mOnItemSelectedListener;
	}

	public int getSelectedItemPosition() {
		return mSelectedPosition;
	}

	public int getCount() {
		return mItemCount;
	}

	/**
	 * Stores a new selected position and tells the listener when it differs from the old one.
	 */
	protected void setSelectedPositionInt(int position) {
		// Repeated calls with the same position notify nothing, so callers may call this on every
		// scroll step.
		if (position == mSelectedPosition) {
			return;
		}
		mSelectedPosition = position;
		if (mOnItemSelectedListener == null) {
			return;
		}
		// Going back to no selection gets its own callback and carries no view or id.
		if (position == INVALID_POSITION) {
			mOnItemSelectedListener.onNothingSelected(this);
		} else {
			T adapter = getAdapter();
			// Without an adapter, the position itself is reported as the id.
			long id = adapter != null ? adapter.getItemId(position) : position;
			mOnItemSelectedListener.onItemSelected(this, getSelectedView(), position, id);
		}
	}
}
