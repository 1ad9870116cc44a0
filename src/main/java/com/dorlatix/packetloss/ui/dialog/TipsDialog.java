/*
 * Two-button confirm dialog. The constructor inflates and labels the view and applies FontManager
 * fonts to it; show creates the AlertDialog on first use and shows it again later. Each button
 * closes the dialog, then calls leftButtonClick or rightButtonClick on the ButtonClickInterface
 * given to show.
 */
package com.dorlatix.packetloss.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.control.ButtonClickInterface;
import com.dorlatix.packetloss.utils.FontManager;

public class TipsDialog {
	private Context context;
	private View view;

	private TextView title;
	private Button leftButton;
	public Button rightButton;

	private String message;
	private String buttonLeftText;
	private String buttonRightText;
	private AlertDialog dialog;

	public TipsDialog(Context context, String message,
			String buttonLeftText, String buttonRightText) {
		this.context = context;
		this.message = message;
		this.buttonLeftText = buttonLeftText;
		this.buttonRightText = buttonRightText;

		init();
	}

	private void init() {
		view = LayoutInflater.from(context).inflate(R.layout.dialog_tips, null);

		title = (TextView) view.findViewById(R.id.dialog_warm2_txt_title);
		leftButton = (Button) view.findViewById(R.id.dialog_warm2_cancel);
		rightButton = (Button) view.findViewById(R.id.dialog_warm2_sure);
		FontManager.getInstance().changeFonts(context, (ViewGroup)view);

		title.setText(message);
		leftButton.setText(buttonLeftText);
		rightButton.setText(buttonRightText);
	}

	public void show(final ButtonClickInterface buttonClickInterface) {
		try {
			// On a repeat call, the existing dialog is shown again only if it is hidden; the
			// creation branch below runs only on the first call.
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}

			if (context != null && dialog == null) {
				// Builder.show() creates and displays a default dialog, and setContentView then
				// replaces its content with the inflated view.
				dialog = new AlertDialog.Builder(context).show();
				dialog.setContentView(view);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Listeners are set on every call, so the most recent interface receives the clicks.
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 dismiss();
                 cancel();
                 if(buttonClickInterface != null){
                	 buttonClickInterface.leftButtonClick();
                 }
				
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 dismiss();
                 cancel();
                 if(buttonClickInterface != null){
                	 buttonClickInterface.rightButtonClick();
                 }
			}
		});
	}

	/**
	 * Needs a prior show, since the dialog is created only there.
	 */
	public void dismiss() {
		dialog.dismiss();
	}

	public void cancel() {
		dialog.cancel();
	}
}
