/*
 * Checks the account flows from the launcher. These are the guide on first run and its skip on the
 * next launch, a login that refuses a short password locally and a wrong one through the server,
 * and automatic login from stored credentials. Each test relies on JobBase to bring up started
 * screens and run the main looper until answers arrive.
 */
package com.dorlatix.packetloss.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.ui.activity.LoginActivity;
import com.dorlatix.packetloss.ui.activity.MainActivity;
import com.dorlatix.packetloss.ui.activity.WelcomeActivity;

import org.junit.Test;

public class AccountJobsTest extends JobBase {

	@Test
	public void firstRunGuideThenLoginAndSkippedNextLaunch() {
		WelcomeActivity welcome = launch();
		idleFor(2000);
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.viewPager).getVisibility());
		assertNull(shadowOf(app).peekNextStartedActivity());
		((ViewPager) welcome.findViewById(R.id.viewPager)).setCurrentItem(4, false);
		idleFor(100);
		welcome.findViewById(R.id.iv_into).performClick();
		next(LoginActivity.class);

		// A second launch skips the guide and goes straight to Login.
		launch();
		idleFor(2000);
		next(LoginActivity.class);
	}

	@Test
	public void logInWithCheckedInputOpensMain() throws Exception {
		String mobile = newPhone();
		register(mobile, "654321");
		LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_name)).setText(mobile);
		((EditText) login.findViewById(R.id.et_psw)).setText("12345");
		login.findViewById(R.id.tv_login).performClick();
		// A five-digit password is refused before any request, so no activity is started.
		assertNull(shadowOf(app).peekNextStartedActivity());

		((EditText) login.findViewById(R.id.et_psw)).setText("000000");
		login.findViewById(R.id.tv_login).performClick();
		waitFor(() -> text(R.string.login_login_error_psw_or_phone_failed).equals(toast()));

		((EditText) login.findViewById(R.id.et_psw)).setText("654321");
		login.findViewById(R.id.tv_login).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// A successful login leaves the session cookies on the application.
		assertTrue(app.getRawCookies() != null);
		next(com.dorlatix.packetloss.ui.activity.FirstGetDataActivity.class);
	}

	@Test
	public void storedAccountLogsInFromMain() throws Exception {
		storedAccount();
		WelcomeActivity welcome = launch();
		idleFor(2000);
		next(MainActivity.class);
		assertTrue(welcome.isFinishing());
		waitFor(() -> app.getRawCookies() != null && app.getId() > 0);
	}
}
