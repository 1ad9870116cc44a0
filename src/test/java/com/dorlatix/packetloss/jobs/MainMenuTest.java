/*
 * Drives a swipe across Main's Sliding3DMenu with synthetic touch events, checks that the right
 * menu reports open, then clicks the home item and checks that it reports closed.
 */
package com.dorlatix.packetloss.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.ui.activity.MainActivity;
import com.dorlatix.packetloss.ui.view.Sliding3DMenu;

import org.junit.Test;

/** Main's side menu, through which most jobs start: a swipe opens it, its home item closes it. */
public class MainMenuTest extends JobBase {

	@Test
	public void swipeOpensTheMenuAndHomeClosesIt() throws Exception {
		storedAccount();
		launch();
		idleFor(2000);
		MainActivity main = next(MainActivity.class);
		Sliding3DMenu menu = (Sliding3DMenu) main.findViewById(R.id.slidingMenu);
		int w = menu.getWidth(), y = menu.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// The swipe starts 10 px inside the right edge at mid height, steps left by w/12 every 10
		// ms and lifts at w/6. For w = 1200 it goes down at 1190, the tenth move reaches 190, and
		// the lift is at 200, 120 ms after the down.
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, y, 0));
		for (int i = 1; i <= 10; i++) {
			menu.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w - 10 - i * w / 12, y, 0));
		}
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, w / 6, y, 0));
		idleFor(1000);
		assertTrue(menu.isRightMenuOpen());

		main.findViewById(R.id.ll_menu_home).performClick();
		idleFor(1000);
		assertFalse(menu.isRightMenuOpen());
	}
}
