/*
 * Starts the app under Robolectric as its launcher would and prints each screen's class and
 * visible texts. show() builds the activity named by an intent, runs the main looper for three
 * seconds of its clock, and gathers texts by walking the view tree depth first. When the first
 * screen shows its ViewPager guide, the example jumps to the last page, clicks the enter button
 * and shows the activity that click started.
 */
package com.dorlatix.packetloss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendServer;

/**
 * Starts the app as its host would: the backend stand-in behind the proxy setting, the application, then the
 * manifest's launcher activity; prints which screen shows and its visible texts, and after the guide the next one.
 * An example, not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

	@Test
	public void start() throws Exception {
		BackendServer server = BackendServer.start(0);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.port()));
		HttpsURLConnection.setDefaultSSLSocketFactory(BackendServer.tls().getSocketFactory());
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = show(launcher);
		ViewPager guide = (ViewPager) screen.findViewById(R.id.viewPager);
		if (guide != null && guide.getVisibility() == View.VISIBLE) {
			System.out.println("  guide of " + guide.getAdapter().getCount() + " pages");
			// Passing false switches pages without the scroll animation, and idle() lets the page
			// change settle before the click.
			guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
			shadowOf(Looper.getMainLooper()).idle();
			screen.findViewById(R.id.iv_into).performClick();
			show(shadowOf(app).getNextStartedActivity());
		}
		server.stop();
	}

	private static Activity show(Intent intent) throws Exception {
		// The class is taken from the intent's component name, so any activity the app starts can
		// be built without its type being known here.
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		StringBuilder texts = new StringBuilder();
		collect(activity.getWindow().getDecorView(), texts);
		System.out.println("Screen: " + activity.getClass().getSimpleName() + texts);
		return activity;
	}

	private static void collect(View view, StringBuilder texts) {
		// Only shown, non-empty text views are printed; isShown() also checks that every ancestor
		// is visible.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
