/*
 * Shows a titled text-input dialog with cancel and OK buttons. The constructor inflates the view
 * and sets the title, hint, preset text and input type. Each show wraps that same view in a new
 * cancelable BaseDialog at 80% of screen width. OK passes the trimmed text to
 * OnInputContentListener.onDone and cancel calls onCancel; both close the dialog first.
 */
package com.dorlatix.packetloss.ui.dialog;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlatix.packetloss.R;

public class TipsInputDialog {
	private Context context;
	private View view;

	private TextView title;
	private Button leftButton;
	public Button rightButton;

	private EditText et_input;

	String message;
	private String inputDeftext;
	private String inputDefHint;
	/**
	 * The constructor always overwrites this default.
	 */
	private int inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE;
	private BaseDialog dialog;

	public TipsInputDialog(Context context, String messageTitle, String inputDeftext,
			String inputDefHint, int inputType) {
		this.context = context;
		this.message = messageTitle;
		this.inputDeftext = inputDeftext;
		this.inputDefHint = inputDefHint;
		this.inputType = inputType;

		init();
	}

	private void init() {
		view = LayoutInflater.from(context).inflate(R.layout.dialog_input_tips,
				null);

		title = (TextView) view.findViewById(R.id.dialog_warm2_txt_title);
		leftButton = (Button) view.findViewById(R.id.dialog_warm2_cancel);
		rightButton = (Button) view.findViewById(R.id.dialog_warm2_sure);
		et_input = (EditText)view.findViewById(R.id.et_input);

		et_input.setHint(inputDefHint);
		et_input.setText(inputDeftext);
		// The IME multi-line flag is added to the caller's type; for example, TYPE_CLASS_TEXT
		// becomes TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_IME_MULTI_LINE.
		et_input.setInputType(inputType
				| InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
		
		// Masking is added only on an exact match of the caller's value, which is compared before
		// the multi-line flag is ORed in.
		if(inputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD){
			et_input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		
		title.setText(message);
		leftButton.setText(R.string.cancle);
		rightButton.setText(R.string.ok);
	}

	public void show(final OnInputContentListener mOnInputContentListener) {

		if (context != null) {
			// A new dialog is created on every show, so the same inflated view may still be
			// attached to the previous dialog's window.
			dialog = new BaseDialog(context, R.style.dialog_theme);
			dialog.setCancelable(true);
			
			Window window = dialog.getWindow();
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);   
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = window.getAttributes();
	        lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8);
			
			try{
				// A view can have only one parent, so it is detached first; otherwise
				// setContentView throws IllegalStateException, which is caught and printed here.
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				window.setContentView(view);
				window.setAttributes(lp);
			}catch(IllegalStateException e){
				e.printStackTrace();
			}
		}

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 dismiss();
                 cancel();
                 
                 if(mOnInputContentListener != null){
                	 mOnInputContentListener.onCancel();
                 }
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 dismiss();
                 cancel();
                 
                 if(mOnInputContentListener != null){
                	 // Leading and trailing spaces are removed; for example, "  abc " is passed as
                	 // "abc".
                	 String inputText = et_input.getText().toString().trim();
                	 mOnInputContentListener.onDone(inputText);
                 }
			}
		});
		
		// The dialog is shown last, after both listeners are in place.
		dialog.show();
	}

	public void dismiss() {
		// Valid only after show, which is where the dialog is created.
		dialog.dismiss();
	}

	public void cancel() {
		dialog.cancel();
	}
	
	public interface OnInputContentListener{
		public void onDone(String inputText);
		public void onCancel();
	}
}
