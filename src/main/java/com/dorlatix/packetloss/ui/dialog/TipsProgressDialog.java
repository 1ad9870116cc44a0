/*
 * Lets the user adjust three seek bars, each labelled with a duration in seconds, and returns the
 * chosen positions. The constructor inflates the view and sets the labels and positions from the
 * input array. It then registers this object as listener, so later moves update the labels. show
 * wraps the view in a non-cancelable AlertDialog at 80% of screen width. The right button reports
 * the three current positions to OnProgressSelectDoneListener, and the left button only reports
 * the click.
 */
package com.dorlatix.packetloss.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.control.ButtonClickInterface;
import com.dorlatix.packetloss.utils.FontManager;

public class TipsProgressDialog implements SeekBar.OnSeekBarChangeListener{
	private Context context;
	private View view;

	private Button leftButton;
	public Button rightButton;

	private TextView tv_alarm_1,tv_alarm_2,tv_alarm_3;
	private SeekBar sb_alarm_1,sb_alarm_2,sb_alarm_3;
	
	String buttonLeftText, buttonRightText;
	private AlertDialog dialog;
	/**
	 * Needs at least three entries, where indexes 0 to 2 map to bars 1 to 3; with fewer entries
	 * init throws.
	 */
	private int progressFor3[];
	ButtonClickInterface buttonClickInterface;
	public TipsProgressDialog(Context context, int[] progressFor3,
			String buttonLeftText, String buttonRightText) {
		this.context = context;
		this.progressFor3 = progressFor3;
		this.buttonLeftText = buttonLeftText;
		this.buttonRightText = buttonRightText;

		init();
		// init runs before initEvent, so its setProgress calls reach no listener, and the labels
		// are set directly instead.
		initEvent();
	}

	private void initEvent() {
		sb_alarm_1.setOnSeekBarChangeListener(this);
		sb_alarm_2.setOnSeekBarChangeListener(this);
		sb_alarm_3.setOnSeekBarChangeListener(this);
	}

	private void init() {
		view = LayoutInflater.from(context).inflate(
				R.layout.dialog_progress_tips, null);
		FontManager.getInstance().changeFonts(context, (ViewGroup)view);

		leftButton = (Button) view.findViewById(R.id.dialog_warm2_cancel);
		rightButton = (Button) view.findViewById(R.id.dialog_warm2_sure);
		
		tv_alarm_1 = (TextView) view.findViewById(R.id.tv_alarm_1);
		tv_alarm_2 = (TextView) view.findViewById(R.id.tv_alarm_2);
		tv_alarm_3 = (TextView) view.findViewById(R.id.tv_alarm_3);
		
		sb_alarm_1 = (SeekBar) view.findViewById(R.id.sb_alarm_1);
		sb_alarm_2 = (SeekBar) view.findViewById(R.id.sb_alarm_2);
		sb_alarm_3 = (SeekBar) view.findViewById(R.id.sb_alarm_3);
		
		leftButton.setText(buttonLeftText);
		rightButton.setText(buttonRightText);

		// Each label shows (position + 1) * 5 seconds; for example, position 0 shows 5s and
		// position 3 shows 20s.
		tv_alarm_1.setText(context.getString(R.string.tip_progress_fanqiang) + ((progressFor3[0] + 1) * 5) + "s");
		tv_alarm_2.setText(context.getString(R.string.tip_progress_fantou) + ((progressFor3[1] + 1) * 5) + "s");
		tv_alarm_3.setText(context.getString(R.string.tip_progress_fandiu) + ((progressFor3[2] + 1) * 5) + "s");
		
		sb_alarm_1.setProgress(progressFor3[0]);
		sb_alarm_2.setProgress(progressFor3[1]);
		sb_alarm_3.setProgress(progressFor3[2]);
		
	}

	public interface OnProgressSelectDoneListener{
		public void leftButtonClick();
		/**
		 * Receives a new array built from the bars at click time, not the array passed to the
		 * constructor.
		 */
		public void rightButtonClick(int[] progressFor3);
	}
	
	public void show(final OnProgressSelectDoneListener buttonClickInterface) {

		if (context != null) {
			// Builder.show() displays a default dialog whose window content is then replaced by
			// the view. The view is first detached from any earlier parent, because a view may
			// have only one parent.
			dialog = new AlertDialog.Builder(context).show();
			// Back and outside touches do not close it; only the two buttons do.
			dialog.setCancelable(false);
			
			Window window = dialog.getWindow();
			WindowManager windowManager = ((Activity) context).getWindowManager();   
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = window.getAttributes();
	        lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8);
			
			try {
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				window.setContentView(view);
				window.setAttributes(lp);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				cancel();
				if (buttonClickInterface != null) {
					buttonClickInterface.leftButtonClick();
				}

			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				cancel();
				if (buttonClickInterface != null) {
					// Reads the current positions; for example, bars at 0, 2 and 5 give {0, 2, 5},
					// shown as 5s, 15s and 30s.
					buttonClickInterface.rightButtonClick(
							new int[]{sb_alarm_1.getProgress(),sb_alarm_2.getProgress(),sb_alarm_3.getProgress()});
				}
			}
		});
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public void cancel() {
		dialog.cancel();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Runs for user drags and for programmatic changes alike, keeping the matching label in
		// step by the same (progress + 1) * 5 rule. Other seek bar ids are ignored.
		switch (seekBar.getId()) {
		case R.id.sb_alarm_1:
			tv_alarm_1.setText(context.getString(R.string.tip_progress_fanqiang) + ((progress + 1) * 5) + "s");
			break;
		case R.id.sb_alarm_2:
			tv_alarm_2.setText(context.getString(R.string.tip_progress_fantou) + ((progress + 1) * 5) + "s");
			break;
		case R.id.sb_alarm_3:
			tv_alarm_3.setText(context.getString(R.string.tip_progress_fandiu) + ((progress + 1) * 5) + "s");
			break;
		}
	}

	/**
	 * Touch start and stop need no handling, since the labels update on every change.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
}
