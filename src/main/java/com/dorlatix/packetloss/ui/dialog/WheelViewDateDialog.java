/*
 * Shows a date picker anchored to the bottom of the screen, with three WheelView columns for year,
 * month and day, each fed by a WheelDateAdapter over a list of integers. onCreate fills the lists,
 * selects today's date and wires one shared selection listener to all three wheels. That listener
 * refills the day list when the year or month wheel moves, so the number of days follows the
 * chosen month. The done button reads the selected positions back through the same lists, passes
 * the numbers and a hyphen-joined string to the registered OnWheelDateDialogClickListener, then
 * closes the dialog.
 */
package com.dorlatix.packetloss.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.ui.view.TosAdapterView;
import com.dorlatix.packetloss.ui.view.TosGallery;
import com.dorlatix.packetloss.ui.view.WheelTextView;
import com.dorlatix.packetloss.ui.view.WheelView;
import com.dorlatix.packetloss.utils.DPUtils;
import com.dorlatix.packetloss.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WheelViewDateDialog extends BaseDialog {

	/**
	 * The year list runs from MIN_YEAR up to but not including MAX_YEAR, so list entry i holds
	 * year MIN_YEAR + i.
	 */
	private final int MIN_YEAR = 1990;
	private final int MAX_YEAR = 2099;

	private WheelView mYear;
	private WheelView mMonth;
	private WheelView mday;

	private OnWheelDateDialogClickListener clickListener;

	private WheelDateAdapter day_Adapter;
	private WheelDateAdapter year_Adapter;
	private WheelDateAdapter month_Adapter;

	/**
	 * These lists go to the adapters by reference, so editing one in place changes what its wheel
	 * shows after notifyDataSetChanged.
	 */
	List<Integer> day_Array = new ArrayList<Integer>();
	List<Integer> year_Array = new ArrayList<Integer>();
	List<Integer> month_Array = new ArrayList<Integer>();
	public WheelViewDateDialog(Context context) {
		super(context, R.style.dialog);
	}

	public WheelViewDateDialog(Context context, int theme) {
		super(context, theme);
	}

	protected WheelViewDateDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_dialog_wheel_date);

		mYear = (WheelView) findViewById(R.id.wheel1);
		mMonth = (WheelView) findViewById(R.id.wheel2);
		mday = (WheelView) findViewById(R.id.wheel3);
		
		mday.setScrollCycle(true);
		mMonth.setScrollCycle(true);
		mYear.setScrollCycle(true);
		for (int i = 1; i <= 12; i++) {
			month_Array.add(i);
		}
		int year = DateUtils.getInstance().getCurrentYear();
		int month = DateUtils.getInstance().getCurrentMonth() + 1;
		int day = DateUtils.getInstance().getCurrentDay();
		int haveDay = DateUtils.getInstance().getdays(year, month);
		for (int i = 1; i <= haveDay; i++) {
			day_Array.add(i);
		}
		for (int i = MIN_YEAR; i < MAX_YEAR; i++) {
			year_Array.add(i);
		}
		day_Adapter = new WheelDateAdapter(getContext(), day_Array);
		year_Adapter = new WheelDateAdapter(getContext(), year_Array);
		month_Adapter = new WheelDateAdapter(getContext(), month_Array);

		mday.setAdapter(day_Adapter);
		mYear.setAdapter(year_Adapter);
		mMonth.setAdapter(month_Adapter);
		
		Calendar c = Calendar.getInstance();	
		c.setTimeInMillis(System.currentTimeMillis());	
		
		// Positions are offsets into the lists: for the year 2024 the year wheel goes to 2024 -
		// 1990 = 34, and day 15 goes to position 14.
		mYear.setSelection(year - MIN_YEAR);
		mday.setSelection(day-1);
		mMonth.setSelection(month - 1);
		

		mYear.setOnItemSelectedListener(mListener);
		mMonth.setOnItemSelectedListener(mListener);
		mday.setOnItemSelectedListener(mListener);	
		
		mYear.setUnselectedAlpha(0.5f);
		mMonth.setUnselectedAlpha(0.5f);
		mday.setUnselectedAlpha(0.5f);

		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
		
		try {
			// Each value is read from the list at the selected position, not taken from the
			// position itself, so position 34 gives y = 2024 and month position 0 gives m = 1.
			int	y = year_Array.get(mYear.getSelectedItemPosition());
			int	m = month_Array.get(mMonth.getSelectedItemPosition());
			int	d = day_Array.get(mday.getSelectedItemPosition());
			if (clickListener != null) {
				String date=y+"-"+DateUtils.getInstance().formatToTen(m)+"-"+DateUtils.getInstance().formatToTen(d);
				clickListener.onDone(y, m, d,date);
			}
		} catch (Exception e) {
		}			
			// dismiss sits outside the try, so the dialog closes even when no listener is set or
			// reading a position throws.
			dismiss();
		}
	});

	}

	// Rebuilds the day list when the year or month wheel is scrolled
	private TosAdapterView.OnItemSelectedListener mListener=new TosAdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(TosAdapterView<?> parent, View view,
				int position, long id) {
			// Selections reported while the day wheel itself is scrolling are ignored, so only
			// movement of the year or month wheel rebuilds the days.
			if(mday.isScrolling()) {
				return;
			}
			
			if(mYear.isScrolling() || mMonth.isScrolling()) {
				int y = year_Array.get(mYear.getSelectedItemPosition());
				int m = month_Array.get(mMonth.getSelectedItemPosition());
				int haveDay = DateUtils.getInstance().getdays(y, m);
				// The list is cleared and refilled in place because day_Adapter holds this same
				// object; for example, if getdays returns 30 the wheel then shows 1 to 30.
				day_Array.clear();
				for (int i = 1; i <= haveDay; i++) {
					day_Array.add(i);
				}
				day_Adapter.notifyDataSetChanged();
			}
		}
	

		@Override
		public void onNothingSelected(TosAdapterView<?> parent) {
		}
	};
	
	@Override
	public void show() {
		super.show();
		// Size, gravity and animation are applied to the window after super.show(), so the dialog
		// spans the full width with wrap-content height at the bottom of the screen.
		Window window = getWindow();
		window.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
				android.view.WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.dialog_menu);
	}

	public interface OnWheelDateDialogClickListener {

		void onDone(int year, int month, int day,String date);
	}

	public OnWheelDateDialogClickListener getOnWheelDateDialogClickListener() {
		return clickListener;
	}

	public void setOnWheelDateDialogClickListener(
			OnWheelDateDialogClickListener clickListener) {
		this.clickListener = clickListener;
	}


	class WheelDateAdapter extends BaseAdapter {

		/**
		 * Starts as 40 and is replaced in the constructor by DPUtils.dipToPx of that value, so
		 * every row created uses the converted height.
		 */
		int mHeight = 40;
		List<Integer> mData = null;
		Context context;

		public WheelDateAdapter(Context context, List<Integer> data) {
			this.context = context;
			mHeight = DPUtils.dipToPx(context, mHeight);
			mData = data;
		}

		@Override
		public int getCount() {
			if (mData != null) {
				return mData.size();
			} else {
				return 0;
			}
		}

		@Override
		public View getItem(int position) {
			// Builds a new row view on every call instead of returning the stored integer.
			return getView(position, null, null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WheelTextView mTextView = null;
			// Only newly created rows get layout params and styling; a reused convertView is cast
			// to WheelTextView and only its text is replaced.
			if (convertView == null) {
				convertView = new WheelTextView(context);
				convertView.setLayoutParams(new TosGallery.LayoutParams(
						android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
						mHeight));
				mTextView = (WheelTextView) convertView;
				mTextView.setTextSize(15);
				mTextView.setTextColor(0xFFFF5073);
				mTextView.setGravity(Gravity.CENTER);
			}
			if (mTextView == null) {
				mTextView = (WheelTextView) convertView;
			}
			mTextView.setText(String.valueOf(mData.get(position)) + "");
			return convertView;
		}

	}



}
