package com.dorlatix.packetloss.jobs;

import static com.dorlatix.packetloss.jobs.ProfileJobsTest.typeInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.entity.Device;
import com.dorlatix.packetloss.entity.PointLocation;
import com.dorlatix.packetloss.service.GaodeMapService;
import com.dorlatix.packetloss.ui.activity.BindActivity;
import com.dorlatix.packetloss.ui.activity.SettingActivity;
import com.dorlatix.packetloss.utils.Constant;
import com.dorlatix.packetloss.utils.DeviceDBUtils;
import com.dorlatix.packetloss.utils.LocationDBUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.TagStandIn;

/** The linked tag switched, unbound, dropped, watched and rung, and the scanner's login progress. */
public class TagLinkJobsTest extends JobBase {
	/**
	 * Address of the second tag, used to find which list row belongs to the first tag.
	 */
	private static final String MAC_B = "C0:11:22:33:44:02";

	@Test
	public void tagListFromMenuSwitchesTheConnectionToAnotherTagBoundByTheScanner() throws Exception {
		TagStandIn first = new TagStandIn("C0:11:22:33:44:01", "AtBag");
		TagStandIn second = new TagStandIn(MAC_B, "AtBag");
		mainWithService();
		Dialog scanner = scanAndTap(first);
		assertTrue(first.awaitFrame("80010101", 15000));
		waitFor(() -> !scanner.isShowing());
		// The title's left button disconnects the first tag, so the scanner can bind the second.
		main.findViewById(R.id.iv_base_title_left).performClick();
		waitFor(() -> !first.connected());
		Dialog scanner2 = scanAndTap(second);
		assertTrue(second.awaitFrame("80010101", 15000));
		waitFor(() -> !scanner2.isShowing());

		main.findViewById(R.id.ll_menu_ble_link).performClick();
		BindActivity bind = next(BindActivity.class);
		ListView list = (ListView) bind.findViewById(R.id.lv_device_list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Rows come in no fixed order: if row 0 holds MAC_B, the first tag is at row 1, otherwise
		// at row 0.
		int row = MAC_B.equals(((Device) list.getAdapter().getItem(0)).getDeviceAddress()) ? 1 : 0;
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_warm2_sure).performClick();

		// The first tag is already bound, so switching back must send it a login frame, not a bind
		// frame.
		assertTrue(first.awaitFrame("80010102", 15000));
		waitFor(() -> "C0:11:22:33:44:01".equals(app.getCurrentUserBleMacAddress()));
		waitFor(() -> !progressShowing());
		assertTrue(first.connected());
		assertFalse(second.connected());

		first.drop();
		idleFor(1000);
		// Broadcasts are cleared after the drop, so only those that follow the list taps are
		// checked.
		shadowOf(app).clearBroadcastIntents();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// Cancelling, and then confirming and at once destroying the activity, must each leave no
		// relink attempt for the dropped tag after 11 s.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_warm2_cancel).performClick();
		idleFor(11000);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_warm2_sure).performClick();
		lastStarted.pause().stop().destroy();
		idleFor(11000);
		// && binds tighter than ||, so any remove-relink broadcast fails the test, but a
		// try-connected broadcast fails it only for the first tag's address.
		assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals(Constant.BROADCAST_TRY_REMOVE_RELINK)
				|| i.getAction().equals(Constant.BROADCAST_TRY_CONNECTED) && "C0:11:22:33:44:01".equals(i.getStringExtra("address"))));
	}

	@Test
	public void unbindWithPasswordFreesTheTagOnServerTagAndPhone() throws Exception {
		String mac = "C0:11:22:33:44:03";
		TagStandIn tag = connectedTag(mac);
		// Registers the tag on the server first, so unbinding has a server record to remove.
		post("user.setinfo", app.getRawCookies(), "device", "[{\"deviceid\":\"" + mac + "\"}]");
		// A lost place of type 0 for this tag, which the unbind must delete.
		new LocationDBUtils(app).insert(new PointLocation(mac, "lost here", 30.1, 120.2, "1", 0));

		main.findViewById(R.id.ll_menu_ble_link).performClick();
		BindActivity bind = next(BindActivity.class);
		bind.findViewById(R.id.tv_bind_state).performClick();
		// 123456 is the password that unbinds; 654321 is rejected in TagLinkRulesTest.
		typeInDialog("123456");

		// 80010103 is the unbind frame, after which the tag, server, device table and lost-place
		// table must all be cleared.
		assertTrue(tag.awaitFrame("80010103", 15000));
		waitFor(bind::isFinishing);
		assertEquals(text(R.string.bind_unbind_done), toast());
		assertNull(tag.owner());
		assertFalse(post("user.getdevice", app.getRawCookies()).contains(mac));
		assertNull(new DeviceDBUtils(app).queryHas(mac));
		assertTrue(new LocationDBUtils(app).queryForAddress(mac, 0).isEmpty());
		assertFalse(tag.connected());
	}

	@Test
	public void titleButtonWhileConnectedDisconnectsWithoutAlarmOrRelink() throws Exception {
		TagStandIn tag = connectedTag();
		main.findViewById(R.id.iv_base_title_left).performClick();
		// Six seconds gives time for any unlink alarm or relink to start; neither may happen after
		// a manual disconnect.
		idleFor(6000);
		assertFalse(tag.connected());
		assertEquals(R.drawable.ic_main_center_disconnect, pagImage());
		assertFalse(alarmShowing(R.string.ble_server_unlink));
		assertFalse(tag.advertise());
	}

	@Test
	public void mainShowsLinkImageAndSignalDistanceFromRssi() throws Exception {
		TagStandIn tag = connectedTag();
		assertEquals(R.drawable.ic_main_center, pagImage());
		TextView rssi = (TextView) main.findViewById(R.id.tv_rssi);
		// The readout shows the RSSI's magnitude: -60 gives R=60 with D=251 in blue, and -90 gives
		// R=90 in red.
		tag.setRssi(-60);
		idleFor(12000);
		assertTrue(rssi.getText().toString().startsWith("R=60,D=251"));
		assertEquals(Color.BLUE, rssi.getCurrentTextColor());
		tag.setRssi(-90);
		idleFor(6000);
		assertTrue(rssi.getText().toString().startsWith("R=90,"));
		assertEquals(Color.RED, rssi.getCurrentTextColor());
	}

	@Test
	public void pastTheAlarmDistanceSetInSettingsTheAlarmRingsAndTheTagIsTold() throws Exception {
		// The alarm tone is prepared before linking so that the create listener catches every
		// player the app makes.
		List<MediaPlayer> players = alarmTone();
		TagStandIn tag = connectedTag();
		tag.setMoving(true);
		main.findViewById(R.id.ll_menu_setting).performClick();
		View bar = next(SettingActivity.class).findViewById(R.id.sbRssi);
		// Touches at 30/70 of the bar's track width past its left padding, e.g. x = 300 on a 700
		// px track with no padding, which must set alertRssi to 60.
		float x = bar.getPaddingLeft() + 30 / 70f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		touch(bar, x, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
		assertEquals(60, app.alertRssi);

		// -70 is weaker than the alert value of 60, so the tag must get the 80010301 frame while
		// the out-of-range alarm shows and a player plays.
		tag.setRssi(-70);
		assertTrue(tag.awaitFrame("80010301", 15000));
		assertTrue(alarmShowing(R.string.ble_server_out_line));
		assertTrue(players.stream().anyMatch(MediaPlayer::isPlaying));
	}

	@Test
	public void droppedTagRaisesAlarmRecordsThePlaceAndRelinks() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
		// GPS is enabled so the map service can take the simulated fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TagStandIn tag = connectedTag();
		// Robolectric does not run started services on its own, so the service is built from the
		// intent the app started at connect and run by hand.
		ServiceController<GaodeMapService> gaode = Robolectric.buildService(GaodeMapService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

		tag.drop();
		idleFor(500);
		// The drop makes the app start the service again; that intent is delivered with start id
		// 2.
		gaode.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(30.25);
		here.setLongitude(120.16);
		shadowOf(lm).simulateLocation(here);
		waitFor(() -> !new LocationDBUtils(app).queryForAddress(MAC, 0).isEmpty());
		// The lost place is stored with the simulated fix's latitude, 30.25.
		assertEquals(30.25, new LocationDBUtils(app).queryForAddress(MAC, 0).get(0).getLostLatitude(), 1e-6);
		assertTrue(alarmShowing(R.string.ble_server_unlink));
		Vibrator vibrator = app.getSystemService(Vibrator.class);
		assertTrue(shadowOf(vibrator).isVibrating());

		// After a further 4.5 s the tag is advertising again, so the relink can proceed.
		idleFor(4500);
		assertTrue(tag.advertise());
		// Two login frames are expected, one from the first connect and one from the relink; each
		// check idles 100 ms so the looper moves on.
		waitFor(() -> {
			idleFor(100);
			return tag.frames().stream().filter(f -> f.startsWith("80010102")).count() == 2;
		});
		idleFor(1000);
		assertTrue(tag.connected());
		// The relink must also close the unlink alarm and stop the vibration.
		assertFalse(alarmShowing(R.string.ble_server_unlink));
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the touch listener reads the bag's colour from the drawing cache
	public void longPressOnTheBagRingsTheTag() throws Exception {
		TagStandIn tag = connectedTag();
		View pag = main.findViewById(R.id.iv_pag);
		// Presses at the bag's horizontal centre and mid height and holds for 700 ms before
		// releasing, which must send the ring frame 80010501.
		touch(pag, pag.getWidth() / 2f, MotionEvent.ACTION_DOWN);
		idleFor(700);
		touch(pag, pag.getWidth() / 2f, MotionEvent.ACTION_UP);
		assertTrue(tag.awaitFrame("80010501", 5000));
	}

	@Test
	public void scannerFromMainShowsLoggingInOnceTheTagsServicesAreFound() throws Exception {
		TagStandIn tag = new TagStandIn(MAC, "AtBag");
		tag.bindTo(mainWithService());
		Dialog scanner = scanAndTap(tag);
		assertTrue(tag.awaitFrame("80010102", 15000));
		waitFor(() -> !scanner.isShowing());
		// the scanner's own progress dialog said "logging in" (Main shows one with the same text)
		boolean shown = false;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView t = (TextView) d.findViewById(R.id.tv_message);
			// |= collects a match from any shown dialog, not only from the last one.
			shown |= t != null && text(R.string.ble_dialog_login).equals(t.getText().toString())
					&& ((ContextWrapper) d.getContext()).getBaseContext() == scanner.getContext();
		}
		assertTrue(shown);
	}

	private int pagImage() {
		// The resource id the bag's drawable was created from, read through Robolectric's shadow.
		return shadowOf(((ImageView) main.findViewById(R.id.iv_pag)).getDrawable()).getCreatedFromResId();
	}

	private boolean alarmShowing(int message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView t = (TextView) d.findViewById(R.id.dialog_warm2_txt_title);
			// Only a dialog still showing counts, and matching on a prefix lets text after the
			// message through.
			if (t != null && d.isShowing() && t.getText().toString().startsWith(text(message))) {
				return true;
			}
		}
		return false;
	}

	/** The phone's alarm tone, playable; returns the players the app creates. */
	private List<MediaPlayer> alarmTone() {
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// Points the system alarm tone at this URI so the app plays it.
		Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, tone.toString());
		// Registers media info for the URI, so ShadowMediaPlayer can load that source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo());
		List<MediaPlayer> players = new ArrayList<>();
		// Every player created from now on is added to the returned list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
	}

	private static void touch(View v, float x, int... actions) {
		long t = SystemClock.uptimeMillis();
		for (int a : actions) {
			// All events share downTime t and sit at x and mid height; the view's touch handling
			// sees them as one gesture.
			v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), a, x, v.getHeight() / 2f, 0));
		}
		// Idles 100 ms so that handlers posted by the touch run before the caller checks anything.
		idleFor(100);
	}
}
