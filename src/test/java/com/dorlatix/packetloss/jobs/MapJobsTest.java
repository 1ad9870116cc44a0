/*
 * Checks the location jobs end to end. GaodeMapService turns simulated GPS fixes into stored
 * UserLocation rows and gives each one a time type from the stored work hours. The map screen
 * shows a lost tag's newest place and the backend's alarm track, and the loss record list reopens
 * the map at a chosen place. The Setting dialogs pick and store the work and home hours. Fixes go
 * through Robolectric's shadow LocationManager, and one test swaps the default time zone, which is
 * put back after every test.
 */
package com.dorlatix.packetloss.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.entity.Device;
import com.dorlatix.packetloss.entity.PointLocation;
import com.dorlatix.packetloss.entity.UserLocation;
import com.dorlatix.packetloss.service.GaodeMapService;
import com.dorlatix.packetloss.ui.activity.GaodeMapActivity;
import com.dorlatix.packetloss.ui.activity.MainActivity;
import com.dorlatix.packetloss.ui.activity.RecordActivity;
import com.dorlatix.packetloss.ui.activity.SettingActivity;
import com.dorlatix.packetloss.utils.Constant;
import com.dorlatix.packetloss.utils.DeviceDBUtils;
import com.dorlatix.packetloss.utils.LocationDBUtils;
import com.dorlatix.packetloss.utils.PreferencesUtils;
import com.dorlatix.packetloss.utils.UserLocationDBUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MapJobsTest extends JobBase {
	/**
	 * Address of the stored tag; in mapOfLostTag it keys the Device row, both PointLocation rows
	 * and the device_mac preference.
	 */
	private static final String TAG = "C0:00:00:00:00:01";
	/**
	 * Captured when JUnit builds the instance for a test method, before the test body can change
	 * the default zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// simulateLocation hands the fix to the listeners registered on the shadow manager.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
	}

	private List<UserLocation> places() {
		List<UserLocation> all = new UserLocationDBUtils(app).queryAll();
		// queryAll may give null, so an empty list is returned instead and callers can read size()
		// before any row is stored.
		return all == null ? new ArrayList<UserLocation>() : all;
	}

	private void gps() {
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	private MainActivity main() throws Exception {
		// Enables GPS before launching, then returns the MainActivity the launch leads to after
		// two seconds of looper time.
		gps();
		launch();
		idleFor(2000);
		return next(MainActivity.class);
	}

	@Test
	public void phonePlacesAreRecorded() throws Exception {
		storedAccount();
		main();
		Intent started;
		// Started services are queued rather than run, so the queue is read until the
		// GaodeMapService start appears; any other starts before it are dropped.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(GaodeMapService.class.getName()));
		// The service is built from the captured intent and started by hand, so it gets the extras
		// Main sent.
		Robolectric.buildService(GaodeMapService.class, started).create().startCommand(0, 1);
		fix(31.23, 121.47);
		waitFor(() -> places().size() == 1);
		assertEquals(31.23, places().get(0).getUserLatitude(), 1e-9);
		assertEquals(121.47, places().get(0).getUserLongitude(), 1e-9);
		// The application also keeps the latest fix.
		assertEquals(121.47, app.getLocation().getLongitude(), 1e-9);
	}

	@Test
	public void placeTimeTypeIsHomeAtNightOrWorkInStoredHours() {
		gps();
		// No Main here: the service is started directly, and the work hours are written as
		// preferences for 13:15 to 14:45.
		Robolectric.buildService(GaodeMapService.class).create().startCommand(0, 1);
		int[] work = { 13, 15, 14, 45 };
		String[] keys = { "fromHousr_1", "fromMin_1", "toHousr_1", "toMin_1" };
		for (int i = 0; i < 4; i++) {
			PreferencesUtils.putInt(app, keys[i], work[i]);
		}
		// Each case is hour, minute and expected time type. 13:10 and 14:50 fall outside the work
		// hours and expect 0, 14:40 inside expects 2, and 3:00 at night expects 1.
		for (int[] c : new int[][] { { 13, 10, 0 }, { 14, 40, 2 }, { 14, 50, 0 }, { 3, 0, 1 } }) {
			long now = System.currentTimeMillis() / 60000 % 1440;
			// The zone offset moves local time to the case's clock time. With now at 600 UTC
			// minutes and case 13:10 (790), the offset is (790 - 600 + 1440) % 1440 = 190 minutes,
			// so local time reads 13:10. Adding 1440 keeps the offset in 0..1439 when the target
			// is earlier than now.
			TimeZone.setDefault(new SimpleTimeZone((int) ((c[0] * 60 + c[1] - now + 1440) % 1440) * 60000, "local"));
			int before = places().size();
			idleFor(5000);
			fix(30, 120);
			waitFor(() -> places().size() > before);
			// Reads the first row added after the count taken for this case; the message names the
			// failing clock time.
			assertEquals(c[0] + ":" + c[1], c[2], places().get(before).getTimeType());
		}
	}

	/** Main logged in, with a stored tag that was lost at two places, the newest last, and the map opened. */
	private ActivityController<GaodeMapActivity> mapOfLostTag(String... track) throws Exception {
		// The account's mobile becomes the bound user of the stored Device.
		String mobile = storedAccount();
		PreferencesUtils.putString(app, "device_mac", TAG);
		new DeviceDBUtils(app).insert(new Device(TAG, "AtBag", mobile, true, false));
		// This row has the later timestamp string, 900000 ms after the first, so it is the newest
		// loss; the tests expect it first in the record list and as a marker place.
		new LocationDBUtils(app).insert(new PointLocation(TAG, "old place", 30.1, 120.1, "1700000000000", 0));
		new LocationDBUtils(app).insert(new PointLocation(TAG, "new place", 31.2, 121.2, "1700000900000", 0));
		MainActivity main = main();
		// Cookies appear once Main has logged in to the backend, and the reports below need them.
		waitFor(() -> app.getRawCookies() != null);
		for (int i = 0; i < track.length; i += 2) {
			// track holds latitude, longitude pairs, so it must have an even number of strings.
			// Each pair is reported as an alarm point, with alarm_id 0 for the first pair and 1
			// for the rest.
			post("retrieve.reportalarm", app.getRawCookies(), "alarm_id", i == 0 ? "0" : "1", "status", "1", "latitude", track[i], "longitude", track[i + 1]);
		}
		// The third tab starts GaodeMapActivity. Robolectric only queues the start, so the test
		// builds and sets up the activity from that intent.
		main.findViewById(R.id.iv_tab_3).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(GaodeMapActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(GaodeMapActivity.class, intent).setup();
	}

	private static AMap map(ActivityController<GaodeMapActivity> map) {
		return ((MapView) map.get().findViewById(R.id.myMapView)).getMap();
	}

	private static boolean shows(AMap map, double lat, double lng) {
		for (Marker m : map.getMapScreenMarkers()) {
			// Counts as a match when the latitude and longitude differences add up to under 1e-6
			// degrees.
			if (Math.abs(m.getPosition().latitude - lat) + Math.abs(m.getPosition().longitude - lng) < 1e-6) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void mapShowsNewestLostPlaceAndBackendTrack() throws Exception {
		AMap map = map(mapOfLostTag("31.2001", "121.2001", "31.2004", "121.2002"));
		// The phone's own fix lands near the track. The waits check that the last track point and
		// the newest lost place, 31.2, 121.2, both get markers.
		fix(31.2003, 121.2);
		waitFor(() -> shows(map, 31.2004, 121.2002));
		assertTrue(shows(map, 31.2, 121.2));
	}

	@Test
	public void tappedLossRecordIsShownOnMap() throws Exception {
		ActivityController<GaodeMapActivity> map = mapOfLostTag();
		// The title's right button opens the loss records, whose list holds the two stored places,
		// newest first.
		map.get().findViewById(R.id.tv_base_title_right).performClick();
		ListView list = (ListView) next(RecordActivity.class).findViewById(R.id.lv_record);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("new place", ((TextView) list.getChildAt(0).findViewById(R.id.tv_device_lost_address)).getText().toString());
		// Item 1 is the older place at 30.1, 120.1. Its click queues another GaodeMapActivity
		// intent, which newIntent hands to the map that is already open.
		shadowOf(list).performItemClick(1);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(GaodeMapActivity.class.getName(), intent.getComponent().getClassName());
		map.newIntent(intent);
		idleFor(2000);
		assertEquals(30.1, map(map).getCameraPosition().target.latitude, 1e-4);
		assertEquals(120.1, map(map).getCameraPosition().target.longitude, 1e-4);
		// Once the map is torn down, no receiver for the print-point action may remain registered
		// with the application.
		map.pause().stop().destroy();
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Constant.ACTION_ASYNC_SEND_PRINT_POINT)).isEmpty());
	}

	/** Drags a wheel of the open dialog by some items (up for the following ones) and lets it settle. */
	private static void turn(int wheelId, int items) {
		// Gives the dialog time to show before its wheel is looked up.
		idleFor(100);
		View wheel = ShadowDialog.getLatestDialog().findViewById(wheelId);
		// Each item is taken as a fifth of the wheel's height. For a 250 px wheel and items = 2,
		// the finger moves to y - 50 and y - 100, then rests and lifts at y - 100; a negative
		// count moves it down instead.
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f, step = wheel.getHeight() / 5f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= Math.abs(items); i++) {
			wheel.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, MotionEvent.ACTION_MOVE, x, y - Integer.signum(items) * i * step, 0));
		}
		// the finger rests before it lifts, so the wheel does not fling
		for (int action : new int[] { MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			// Both events sit at the final point with time 2000, well after the last move at items
			// * 50 ms.
			wheel.dispatchTouchEvent(MotionEvent.obtain(0, 2000, action, x, y - items * step, 0));
		}
		idleFor(1000);
	}

	@Test
	public void workAndHomeHoursAreChosenStoredAndShown() throws Exception {
		storedAccount();
		main().findViewById(R.id.ll_menu_setting).performClick();
		SettingActivity setting = next(SettingActivity.class);
		setting.findViewById(R.id.rl_at_company_time).performClick();
		// The turns are -1, +2 and -3 items, after which OK must show and store 08:02 to 18:00.
		// The to-minute key is not checked.
		turn(R.id.w_from_hours, -1);
		turn(R.id.w_from_min, 2);
		turn(R.id.w_to_hours, -3);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_sure).performClick();
		assertEquals("08:02" + text(R.string.setting_to) + "18:00", ((TextView) setting.findViewById(R.id.tv_at_company_time)).getText().toString());
		assertEquals(8, PreferencesUtils.getInt(app, "fromHousr_1"));
		assertEquals(2, PreferencesUtils.getInt(app, "fromMin_1"));
		assertEquals(18, PreferencesUtils.getInt(app, "toHousr_1"));

		// OK without turning a wheel keeps the shown hours
		setting.findViewById(R.id.rl_at_home_time).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_sure).performClick();
		// The home dialog uses the keys ending in _2, while the work dialog uses those ending in
		// _1.
		assertEquals(21, PreferencesUtils.getInt(app, "fromHousr_2"));
		assertEquals(6, PreferencesUtils.getInt(app, "toHousr_2"));
		assertEquals("21:00" + text(R.string.setting_to) + "06:00", ((TextView) setting.findViewById(R.id.tv_at_home_time)).getText().toString());
	}
}
