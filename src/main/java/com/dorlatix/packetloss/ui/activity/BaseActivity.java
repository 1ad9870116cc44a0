/*
 * Wraps each subclass layout inside a shared frame that has a title bar, and hides the soft
 * keyboard when a touch lands outside the focused text field. onCreate removes the window title,
 * reads the application object and passes it to the subclass through onApplication. The subclass
 * then calls setContentView, which inflates the frame and fills its content area. The title text,
 * the two title-bar images and the title-bar background are looked up from that frame on first use
 * and cached in fields, so they are only reachable after setContentView has run.
 */
package com.dorlatix.packetloss.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.utils.FontManager;

public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Assigned in onCreate before onApplication is called, so subclasses can already use it inside
	 * onApplication.
	 */
	protected MyApplication mMyApplication;
	private LinearLayout title_layout;
	private ImageView btn_back;
	private ImageView btn_right;
	private TextView base_title;
	/** 让子类去实现,传入参数 */
	protected abstract void onApplication(MyApplication myApplication);

	public MyApplication getMyApplication() {
		return mMyApplication;
	}

	/**
	 * 基础布局,子类内容放入其中
	 */
	private View view;

	@SuppressLint("InflateParams")
	@Override
	public void setContentView(int layoutResID) {
		// The frame is inflated without a parent and kept in view; every lazy lookup below
		// searches it, so a title method called before setContentView dereferences null.
		view = getLayoutInflater().inflate(R.layout.activity_base, null);
		LinearLayout content = (LinearLayout) view.findViewById(R.id.ll_base_content);
		// attachToRoot true adds the subclass layout directly as children of the ll_base_content
		// LinearLayout.
		getLayoutInflater().inflate(layoutResID, content, true);
		super.setContentView(view);

		// Runs after super.setContentView so the decor view already holds both the frame and the
		// subclass content when fonts are replaced.
		FontManager.getInstance().changeFonts(this, (ViewGroup) getWindow().getDecorView());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must precede any content; subclasses call setContentView only after
		// super.onCreate returns, which keeps this order.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mMyApplication = (MyApplication) getApplication();
		onApplication(mMyApplication);
	}

	/**
	 * 设置标题
	 */
	@Override
	public void setTitle(CharSequence title) {
		// The title view is found once and cached in base_title for later calls.
		if (null == base_title) {
			base_title = (TextView) view.findViewById(R.id.tv_base_title);
		}
		base_title.setText(title);
		// Setting a title also forces the title view visible.
		setViewShow(base_title, true);
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getResources().getString(titleId));
	}

	public void setTitleTextColor(int color){
		if (null == base_title) {
			base_title = (TextView) view.findViewById(R.id.tv_base_title);
		}
		base_title.setTextColor(color);
	}

	/**
	 * 控制控件是否显示
	 * @param v
	 * @param show
	 */
	private void setViewShow(View v, boolean show) {
		// INVISIBLE rather than GONE keeps the hidden view's space, so hiding a title-bar button
		// does not shift the other views.
		v.setVisibility(show?View.VISIBLE:View.INVISIBLE);
	}

	/**
	 * Returns the cached right image so the caller can attach a listener; show only changes its
	 * visibility.
	 */
	protected ImageView getRightView(boolean show) {
		if (null == btn_right) {
			btn_right = (ImageView) view.findViewById(R.id.iv_base_title_right);
		}
		setViewShow(btn_right,show);
		return btn_right;
	}

	protected ImageView getRightView(boolean show,int mImageResource) {
		if (null == btn_right) {
			btn_right = (ImageView) view.findViewById(R.id.iv_base_title_right);
		}
		setViewShow(btn_right,show);
		btn_right.setImageResource(mImageResource);
		return btn_right;
	}

	/**
	 * 返回按键
	 * @return
	 */
	protected ImageView getLeftView(boolean show) {
		if (null == btn_back) {
			btn_back = (ImageView) view.findViewById(R.id.iv_base_title_left);
		}
		setViewShow(btn_back,show);
		return btn_back;
	}

	/**
	 * Like getLeftView(boolean), but also replaces the drawable on every call.
	 */
	protected ImageView getLeftView(boolean show,int mImageResource) {
		if (null == btn_back) {
			btn_back = (ImageView) view.findViewById(R.id.iv_base_title_left);
		}
		setViewShow(btn_back,show);
		btn_back.setImageResource(mImageResource);
		return btn_back;
	}


	public void setTitleViewColor(int color) {
		if (null == title_layout) {
			title_layout = (LinearLayout) view.findViewById(R.id.title_layout);

		}
		title_layout.setBackgroundColor(color);
	}

	public LinearLayout getTitleView(){
		if (null == title_layout) {
			title_layout = (LinearLayout) view.findViewById(R.id.title_layout);
		}
		return title_layout;
	}




	/**
	 * 点击输入框以外的区域时隐藏软键盘
	 *
	 * @param ev
	 * @return
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The check runs only on ACTION_DOWN, once per gesture, against whichever view currently
		// holds focus.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					// Uses the focused field's window token; flag 0 hides the keyboard without
					// extra conditions.
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			// The down event is still dispatched normally after the keyboard is hidden.
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * True only when v is an EditText and the touch falls outside its on-screen rectangle.
	 * Example: a field at left 100, top 200, 300 wide and 50 high spans x 100–400 and y 200–250; a
	 * touch at (150, 220) returns false, while (150, 260) returns true. The strict comparisons
	 * count a touch exactly on an edge as outside.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		// With no focused view, or focus on something other than an EditText, the keyboard is left
		// alone.
		return false;
	}
}
