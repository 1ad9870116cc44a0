/*
 * Exercises what a linked tag and the phone do to each other. This covers the tag button and
 * snatch alarms, SOS tracking sent to the backend, protection modes and alarm parameters written
 * to the tag, and the crowd search reporting a seen lost tag. Most tests start from connectedTag
 * and act on main or Setting. They then wait on frames the tag recorded, or on backend replies,
 * through until. Helpers enable GPS and feed fixes through the shadow LocationManager, pick wheel
 * items, and make the tag drop and relink so a fresh sync runs.
 */
package com.dorlatix.packetloss.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.service.GaodeMapService;
import com.dorlatix.packetloss.ui.activity.GaodeMapActivity;
import com.dorlatix.packetloss.ui.activity.ReportSearchActivity;
import com.dorlatix.packetloss.ui.activity.SettingActivity;
import com.dorlatix.packetloss.ui.view.WheelView;
import com.dorlatix.packetloss.utils.PreferencesUtils;

import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.TagStandIn;

/** The tag's events, what the phone sets on it, and the crowd search. */
public class TagEventsJobsTest extends JobBase {

	/** Runs the main looper's clock until the condition holds. */
	static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			// The deadline is wall-clock time, so slow backend replies or tag threads count
			// against it.
			assertTrue("timed out", System.currentTimeMillis() < end);
			idleFor(100);
			// A short real sleep gives threads off the main looper time to work.
			Thread.sleep(10);
		}
	}

	static String message(Dialog alarm) {
		return ((TextView) alarm.findViewById(R.id.dialog_warm2_txt_title)).getText().toString();
	}

	static LocationManager gps() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Each call enables GPS again, so every fix arrives with the GPS provider enabled.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return lm;
	}

	static void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		shadowOf(gps()).simulateLocation(l);
	}

	static void pick(int item) {
		Dialog wheel = ShadowDialog.getLatestDialog();
		((WheelView) wheel.findViewById(R.id.wheel)).setSelection(item);
		wheel.findViewById(R.id.dialog_sure).performClick();
	}

	/** The tag drops out of reach and is relinked and synced again. */
	static void relink(TagStandIn tag) throws Exception {
		// Sync frames are counted before the drop, so the wait below needs a new one.
		int syncs = tag.count("80010404");
		tag.drop();
		// until keeps calling advertise, stepping the looper between calls, until it reports true.
		until(tag::advertise);
		until(() -> tag.count("80010404") > syncs);
		idleFor(3000);
	}

	@Test
	public void tagButtonRingsThePhoneUntilOk() throws Exception {
		TagStandIn tag = connectedTag();
		assertTrue(tag.sendFindPhone());
		idleFor(100);
		Dialog alarm = ShadowDialog.getLatestDialog();
		assertEquals(text(R.string.ble_server_device_find_me), message(alarm));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// The find-me alarm vibrates until OK stops it and closes the dialog.
		assertTrue(shadowOf(vibrator).isVibrating());
		alarm.findViewById(R.id.dialog_warm2_sure).performClick();
		assertFalse(alarm.isShowing());
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void cloudBoxesSetTheProtectionModes() throws Exception {
		TagStandIn tag = connectedTag();
		CheckBox sos = main.findViewById(R.id.iv_cloud_sos);
		assertTrue(sos.isChecked());
		// SOS starts checked. Between two presses of the fast setting button, SOS is turned off
		// and the lost box clicked. The tag must then receive the expected frame and report user
		// mode 0x0E.
		main.findViewById(R.id.tv_fast_setting).performClick();
		sos.performClick();
		main.findViewById(R.id.iv_cloud_lost).performClick();
		main.findViewById(R.id.tv_fast_setting).performClick();
		assertTrue(tag.awaitFrame("8001020202010E", 5000));
		waitFor(() -> text(R.string.diy_ok).equals(toast()));
		assertEquals(0x0E, tag.userMode());
		assertFalse(sos.isChecked());
	}

	@Test
	public void modeIconLongPressSetsIndoor() throws Exception {
		TagStandIn tag = connectedTag();
		// The tag must have received this frame before the icon is pressed.
		until(() -> tag.count("800102050101") > 0);
		View model = main.findViewById(R.id.cb_model);
		model.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// A move far from the press, and later a cancel, must each stop the long press and leave
		// rb_open at its default true. Only the press held for 3 s switches the tag indoor and
		// stores false.
		model.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 90, 5, 0));
		idleFor(3000);
		assertTrue(PreferencesUtils.getBoolean(app, "rb_open", true));
		model.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		model.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
		idleFor(3000);
		assertTrue(PreferencesUtils.getBoolean(app, "rb_open", true));
		model.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idleFor(3000);
		until(() -> !tag.outdoor());
		assertFalse(PreferencesUtils.getBoolean(app, "rb_open", true));
	}

	@Test
	public void snatchAlarmOpensMapAndOkReleasesTag() throws Exception {
		TagStandIn tag = connectedTag();
		assertTrue(tag.sendSnatch());
		idleFor(100);
		Dialog alarm = ShadowDialog.getLatestDialog();
		assertEquals(text(R.string.ble_server_qianbao_alert), message(alarm));
		// The snatch alarm also opens the map, and OK sends the tag a further frame.
		next(GaodeMapActivity.class);
		assertTrue(tag.awaitFrame("80010304", 2000));
		alarm.findViewById(R.id.dialog_warm2_sure).performClick();
		assertTrue(tag.awaitFrame("80010306", 2000));
	}

	@Test
	public void sosTrackIsDrawnAndSentUntilStopped() throws Exception {
		gps();
		TagStandIn tag = connectedTag();
		tag.sendSos();
		idleFor(100);
		GaodeMapActivity map = next(GaodeMapActivity.class);
		// With the tag's track on, two fixes five seconds apart must each reach the backend's
		// alarm track. The first must be kept, and the second must be drawn as a marker.
		tag.sendTrack(true);
		idleFor(2500);
		String cookie = app.getRawCookies();
		fix(31.2001, 121.5001);
		until(() -> post("retrieve.getalarmtrack", cookie).contains("31.2001"));
		idleFor(5000);
		fix(31.2002, 121.5002);
		until(() -> post("retrieve.getalarmtrack", cookie).contains("31.2002"));
		assertTrue(post("retrieve.getalarmtrack", cookie).contains("31.2001"));
		boolean drawn = false;
		for (Marker m : ((MapView) map.findViewById(R.id.myMapView)).getMap().getMapScreenMarkers()) {
			drawn |= Math.abs(m.getPosition().latitude - 31.2002) < 1e-6;
		}
		assertTrue(drawn);
		View stop = map.findViewById(R.id.tv_base_title_stop);
		// Stopping sends the tag a frame and hides the stop button.
		stop.performClick();
		assertTrue(tag.awaitFrame("800103070100", 2000));
		assertEquals(View.GONE, stop.getVisibility());
	}

	@Test
	public void settingScreenSetsTheTagsAlarmParameters() throws Exception {
		TagStandIn tag = connectedTag();
		main.findViewById(R.id.ll_menu_setting).performClick();
		SettingActivity setting = next(SettingActivity.class);
		setting.findViewById(R.id.tv_zipper).performClick();
		// Wheel items and the seek bar are expected one below the values the tag receives: item 4
		// gives zipper 5, item 2 gives ring 3, and progress 3 gives the second duration 4.
		pick(4);
		setting.findViewById(R.id.tv_alert_ring2).performClick();
		pick(2);
		setting.findViewById(R.id.rl_alarm_time).performClick();
		Dialog times = ShadowDialog.getLatestDialog();
		((SeekBar) times.findViewById(R.id.sb_alarm_2)).setProgress(3);
		times.findViewById(R.id.dialog_warm2_sure).performClick();
		until(() -> tag.zipper() == 5 && tag.ring(2) == 3 && tag.durations()[1] == 4);
		assertEquals(text(R.string.setting_done), toast());
		// The test sends the sync-done broadcast itself after each change, before the next step.
		app.sendBroadcast(new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_SYNC_DONE"));
		idleFor(100);
		// Turning the zipper switch off must write 0xFF to the tag and return the label to the
		// plain zipper text.
		setting.findViewById(R.id.ss_zipper).performClick();
		until(() -> tag.zipper() == 0xFF);
		app.sendBroadcast(new Intent("com.dorlatix.packetloss.intent.action.BROADCAST_TRY_SYNC_DONE"));
		idleFor(100);
		assertEquals(text(R.string.settinglalain), ((TextView) setting.findViewById(R.id.tv_zipper)).getText().toString());
	}

	@Test
	public void peopleFindReportsTagsSeenToTheBackend() throws Exception {
		String owner = newPhone(), lost = "C0:99:88:77:66:55";
		register(owner, "123456");
		// The lost tag's owner logs in outside the app. Only the part of the cookie before the
		// first semicolon is sent back with later requests.
		URLConnection c = new URL("https://203.0.113.10:9527?service=user.login&mobile=" + owner + "&password=123456").openConnection();
		c.getInputStream().readAllBytes();
		String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		post("user.setinfo", cookie, "device", "[{\"deviceid\":\"" + lost + "\"}]");
		// The owner reports the tag lost.
		post("retrieve.reportsearch", cookie, "deviceid", lost);
		TagStandIn lostTag = new TagStandIn(lost, "AtBag");
		lostTag.bindTo(owner);

		gps();
		// Crowd search starts off, and the switch on the search screen turns it on.
		PreferencesUtils.putBoolean(app, "ll_people_find_switch", false);
		TagStandIn tag = connectedTag();
		startService(GaodeMapService.class);
		fix(30.5, 120.5);
		main.findViewById(R.id.iv_tab_1).performClick();
		ReportSearchActivity search = next(ReportSearchActivity.class);
		search.findViewById(R.id.ll_people_find_switch).performClick();
		assertEquals(text(R.string.report_search_close), ((TextView) search.findViewById(R.id.tv_people_find_switch)).getText().toString());
		// After a relink, the lost tag advertises until seen, and the backend must then list the
		// owner's device with status 3.
		relink(tag);
		until(lostTag::advertise);
		until(() -> post("user.getdevice", cookie).contains("\"status\":\"3\""));
	}

	/** An open Setting screen shows the values a tag sync has just read. */
	@Test
	public void openSettingShowsTheValuesOfASync() throws Exception {
		TagStandIn tag = connectedTag();
		main.findViewById(R.id.ll_menu_setting).performClick();
		SettingActivity setting = next(SettingActivity.class);
		TextView zipper = setting.findViewById(R.id.tv_zipper);
		assertEquals(text(R.string.settinglalain), zipper.getText().toString());
		// The tag keeps 7, 2 and 3. The sync after the relink must rewrite the labels while
		// Setting stays open: zipper 7 minutes and ring 3.
		tag.keep(7, 2, 3);
		relink(tag);
		assertEquals(text(R.string.setting_lalain_alert) + 7 + text(R.string.setting_min) + ")", zipper.getText().toString());
		assertEquals(text(R.string.setting_fantou_ring) + 3 + ")", ((TextView) setting.findViewById(R.id.tv_alert_ring2)).getText().toString());
	}
}
