/*
 * Shows toasts, a wheel-selection dialog and a progress dialog that cannot be cancelled. The toast
 * overloads all end in the (Context, String, int) version, which logs the text, shows the toast
 * and applies FontManager fonts to its view. The progress dialog is instance state, so the same
 * TipsUtils object must be used to dismiss what it showed.
 */
package com.dorlatix.packetloss.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.ui.dialog.WheelViewDialog;

public class TipsUtils {

	//显示Toast
	public static void toast(Context context, String text) {
		toast(context, text, Toast.LENGTH_SHORT);
	}

	//显示Toast
	public static void toast(Context context, int textRes) {
		toast(context, textRes, Toast.LENGTH_SHORT);
	}

	//显示Toast
	public static void toast(Context context, int textRes, int duration) {
		// Resolves the string resource through the Context before delegating, so an unknown id
		// throws here.
		toast(context, context.getResources().getString(textRes), duration);
	}

	//显示Toast
	public static void toast(Context context, String text, int duration) {
		DebugLog.i("--------toast=" + text);
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
		FontManager.getInstance().changeFonts(context, (ViewGroup) toast.getView());
	}

	//显示选择对话框
	public static void showSelectDialog(Activity activity, String title,
										String[] list,
										int defaultPosition,
										WheelViewDialog.OnWheelSelectedDialogListener clickListener) {
		WheelViewDialog wheelViewDialog = new WheelViewDialog(activity,title,list,defaultPosition,clickListener);
		wheelViewDialog.show();
	}


	private Dialog progressDialog;

	public TipsUtils showProgressDialog(Context context, String content) {
		// Each call stores a new dialog in the one field, so dismissProgressDialog affects only
		// the latest one shown.
		progressDialog = new Dialog(context, R.style.dialog);
		View view = LayoutInflater.from(context).inflate(R.layout.view_progress_dialog, null);
		progressDialog.setContentView(view);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		TextView tv_message = (TextView) view.findViewById(R.id.tv_message);
		tv_message.setText(content);
		progressDialog.show();
		return this;
	}

	public  void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the field makes repeated dismiss calls do nothing.
			progressDialog = null;
		}
	}


}
