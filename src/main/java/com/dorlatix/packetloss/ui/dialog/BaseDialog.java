package com.dorlatix.packetloss.ui.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the app's themed dialogs.
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context, int theme) {
		super(context, theme);
	}

	protected BaseDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
}
