package com.dorlatix.packetloss.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.ui.view.TosGallery;
import com.dorlatix.packetloss.ui.view.WheelTextView;
import com.dorlatix.packetloss.ui.view.WheelView;
import com.dorlatix.packetloss.utils.DPUtils;

/**
 * Bottom-anchored single-wheel picker over a list of strings. Sure passes the list and the chosen
 * index to the listener; every other way out (cancel button, back, outside touch) calls cancel().
 */
public class WheelViewDialog extends BaseDialog {

	private String title;
	private String[] values;
	private int defaultPosition;
	private OnWheelSelectedDialogListener listener;

	private WheelView mWheel;

	public WheelViewDialog(Context context, String title, String[] values, int defaultPosition,
			OnWheelSelectedDialogListener listener) {
		super(context, R.style.dialog);
		this.title = title;
		this.values = values;
		this.defaultPosition = defaultPosition;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_dialog_wheel);

		((TextView) findViewById(R.id.tv_dialog_title)).setText(title);
		mWheel = (WheelView) findViewById(R.id.wheel);
		mWheel.setAdapter(new WheelTextAdapter(getContext(), values));
		mWheel.setSelection(defaultPosition);
		mWheel.setUnselectedAlpha(0.5f);

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.cancel();
				}
			}
		});
		findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onDone(values, mWheel.getSelectedItemPosition());
				}
				dismiss();
			}
		});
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

	public interface OnWheelSelectedDialogListener {

		void onDone(String[] values, int number);

		void cancel();
	}

	/**
	 * Shows each string as a 40 dp high WheelTextView row.
	 */
	static class WheelTextAdapter extends BaseAdapter {

		private int mHeight;
		private String[] mData;
		private Context context;

		WheelTextAdapter(Context context, String[] data) {
			this.context = context;
			mHeight = DPUtils.dipToPx(context, 40);
			mData = data;
		}

		@Override
		public int getCount() {
			return mData.length;
		}

		@Override
		public String getItem(int position) {
			return mData[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WheelTextView textView = (WheelTextView) convertView;
			if (textView == null) {
				textView = new WheelTextView(context);
				textView.setLayoutParams(new TosGallery.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, mHeight));
				textView.setTextSize(15);
				textView.setTextColor(0xFFFF5073);
				textView.setGravity(Gravity.CENTER);
			}
			textView.setText(mData[position]);
			return textView;
		}
	}
}
