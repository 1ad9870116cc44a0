package com.dorlatix.packetloss.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.ui.view.WheelView;
import com.dorlatix.packetloss.utils.DateUtils;

/**
 * Bottom-anchored picker for a daily time range: hours and minutes of its start and of its end.
 * The end may come before the start (a range across midnight). Wheel positions equal the values.
 */
public class WheelViewTimeRangeDialog extends BaseDialog {

	private String title;
	private int fromHour;
	private int fromMin;
	private int toHour;
	private int toMin;
	private OnWheelTimeRangeDialogClickListener listener;

	private WheelView mFromHours;
	private WheelView mFromMin;
	private WheelView mToHours;
	private WheelView mToMin;

	public WheelViewTimeRangeDialog(Context context, String title, int fromHour, int fromMin,
			int toHour, int toMin, OnWheelTimeRangeDialogClickListener listener) {
		super(context, R.style.dialog);
		this.title = title;
		this.fromHour = fromHour;
		this.fromMin = fromMin;
		this.toHour = toHour;
		this.toMin = toMin;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_wheel_time_range);

		((TextView) findViewById(R.id.tv_dialog_title)).setText(title);
		String[] hours = numbers(24);
		String[] minutes = numbers(60);
		// Values out of range (nothing stored yet) are clamped by the wheels
		mFromHours = initWheel(R.id.w_from_hours, hours, fromHour);
		mFromMin = initWheel(R.id.w_from_min, minutes, fromMin);
		mToHours = initWheel(R.id.w_to_hours, hours, toHour);
		mToMin = initWheel(R.id.w_to_min, minutes, toMin);

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.cancel();
				}
			}
		});
		findViewById(R.id.btn_dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		findViewById(R.id.btn_dialog_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onDone(mFromHours.getSelectedItemPosition(), mFromMin.getSelectedItemPosition(),
							mToHours.getSelectedItemPosition(), mToMin.getSelectedItemPosition());
				}
				dismiss();
			}
		});
	}

	private WheelView initWheel(int id, String[] values, int position) {
		WheelView wheel = (WheelView) findViewById(id);
		wheel.setScrollCycle(true);
		wheel.setAdapter(new WheelViewDialog.WheelTextAdapter(getContext(), values));
		wheel.setSelection(position);
		wheel.setUnselectedAlpha(0.5f);
		return wheel;
	}

	private static String[] numbers(int count) {
		String[] values = new String[count];
		for (int i = 0; i < count; i++) {
			values[i] = DateUtils.getInstance().formatToTen(i);
		}
		return values;
	}

	@Override
	public void show() {
		super.show();
		Window window = getWindow();
		window.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
				android.view.WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.dialog_menu);
	}

	public interface OnWheelTimeRangeDialogClickListener {

		void onDone(int fromHour, int fromMin, int toHour, int toMin);

		void cancel();
	}
}
