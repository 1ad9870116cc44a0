/*
 * Builds a single-button message dialog once, in the constructor, and shows it on demand. The
 * button closes the dialog, then forwards the click to the listener passed to show. The dialog
 * cannot be cancelled by Back or by outside touches, and its window uses the system alert type.
 */
package com.dorlatix.packetloss.ui.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlatix.packetloss.R;

public class TipsAlarmDialog {
	private Context context;
	private View view;

	private TextView title;
	public Button button;

	String message;
	String buttonText, buttonLeftText;
	private BaseDialog dialog;

	public TipsAlarmDialog(Context context,
			String message,String buttonText) {
		this.context = context;
		this.message = message;
		this.buttonText = buttonText;

		init();
	}

	private void init() {
		view = LayoutInflater.from(context).inflate(
				R.layout.dialog_tips_alarm, null);

		title = (TextView) view.findViewById(R.id.dialog_warm2_txt_title);
		button = (Button) view.findViewById(R.id.dialog_warm2_sure);

		title.setText(message);
		button.setText(buttonText);

		// Width is 80% of the screen, e.g. 1080 px gives 864 px.
		int screenWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				screenWidth, LinearLayout.LayoutParams.MATCH_PARENT);

		((LinearLayout) title.getParent()).setLayoutParams(params);

		if (context != null) {
			dialog = new BaseDialog(context, R.style.dialog_theme);
			// Not cancelable, so only the button closes the dialog.
			dialog.setCancelable(false);
			
			Window window = dialog.getWindow();
			// The system alert window type lets the dialog appear above other windows; Android
			// requires the overlay permission for this type.
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			window.setGravity(Gravity.CENTER);
			
			dialog.setContentView(view);
		}
	}

	public boolean isShowing(){
		 // Reports false while no dialog exists.
		 return dialog == null ? false : dialog.isShowing();
	}
	
	public void show(final View.OnClickListener clickListener) {
		if(dialog != null){
			dialog.show();
			// A fresh listener is installed on each show and replaces the previous one, so the
			// listener from the latest call receives the click.
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 dismiss();
	                 cancel();
	                 if(clickListener != null){
	                	 clickListener.onClick(v);
	                 }
				}
			});
		}
	}

	public void dismiss() {
		if(dialog != null){
			dialog.dismiss();
		}
	}

	public void cancel() {
		if(dialog != null){
			dialog.cancel();
		}
	}
}
