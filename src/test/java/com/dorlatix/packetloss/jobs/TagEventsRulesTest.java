package com.dorlatix.packetloss.jobs;

import static com.dorlatix.packetloss.jobs.TagEventsJobsTest.fix;
import static com.dorlatix.packetloss.jobs.TagEventsJobsTest.gps;
import static com.dorlatix.packetloss.jobs.TagEventsJobsTest.pick;
import static com.dorlatix.packetloss.jobs.TagEventsJobsTest.message;
import static com.dorlatix.packetloss.jobs.TagEventsJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.CheckBox;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.entity.UserLocation;
import com.dorlatix.packetloss.service.GaodeMapService;
import com.dorlatix.packetloss.ui.activity.GaodeMapActivity;
import com.dorlatix.packetloss.ui.activity.SettingActivity;
import com.dorlatix.packetloss.utils.PreferencesUtils;
import com.dorlatix.packetloss.utils.UserLocationDBUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.TagStandIn;

/** The rules the tag event jobs rest on: the tag's event frames, its refusals, and the mode it is told. */
public class TagEventsRulesTest extends JobBase {

	@Test
	public void eventFramesGiveTheirAlarmsToastsAndEchoes() throws Exception {
		TagStandIn tag = connectedTag();
		tag.sendSlash();
		idleFor(100);
		Dialog slash = ShadowDialog.getLatestDialog();
		assertEquals(text(R.string.ble_server_huabao_alert), message(slash));
		// The slash alert must make the app write a frame starting 80010302 to the tag within 2000
		// ms.
		assertTrue(tag.awaitFrame("80010302", 2000));
		// A second slash frame must leave the first alert dialog closed.
		tag.sendSlash();
		idleFor(100);
		assertFalse(slash.isShowing());
		// Zipper states 1, 2 and 3 map to an opened toast, an abnormal-open dialog and a closed
		// toast, in that order.
		tag.sendZipper(1);
		idleFor(100);
		assertEquals(text(R.string.ble_server_lalian_open), toast());
		tag.sendZipper(2);
		idleFor(100);
		Dialog zipper = ShadowDialog.getLatestDialog();
		assertEquals(text(R.string.ble_server_lalian_yichang_open), message(zipper));
		tag.sendZipper(3);
		idleFor(100);
		assertEquals(text(R.string.ble_server_lalian_close), toast());
		// Closing the zipper must also dismiss the abnormal-open dialog raised by state 2.
		assertFalse(zipper.isShowing());
		assertTrue(tag.awaitFrame("800103030103", 2000));
		tag.sendSos();
		idleFor(100);
		Dialog sos = ShadowDialog.getLatestDialog();
		assertEquals(text(R.string.ble_server_sos_alert), message(sos));
		// Besides its dialog, SOS stores type "sos" in preferences and starts the map activity.
		assertEquals("sos", PreferencesUtils.getString(app, "type"));
		assertEquals(GaodeMapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// A track frame with false must close the SOS dialog.
		tag.sendTrack(false);
		idleFor(100);
		assertFalse(sos.isShowing());
	}

	@Test
	public void refusalsRevertWhatWasSet() throws Exception {
		TagStandIn tag = connectedTag();
		CheckBox grab = main.findViewById(R.id.iv_cloud_grab);
		// Each row pairs a refusal code in hex with the toast the app must show, e.g. "FB" parses
		// to 251.
		String[][] refusals = { { "FB", "优先级错误" }, { "FC", "用户模式错误" } };
		for (String[] r : refusals) {
			main.findViewById(R.id.tv_fast_setting).performClick();
			// Grab is toggled between the two fast-setting clicks, and the tag is primed to refuse
			// the frame that follows.
			grab.performClick();
			tag.refuseNext(Integer.parseInt(r[0], 16));
			main.findViewById(R.id.tv_fast_setting).performClick();
			waitFor(() -> r[1].equals(toast()));
			// The box is checked again after each refusal, so both passes of the loop start from
			// the same state.
			assertTrue(grab.isChecked());
		}
		// 0x1F is 0b11111, all five mode flags set, the same mask as the outdoor mode frame, so
		// the refused frames never changed the tag.
		assertEquals(0x1F, tag.userMode());

		main.findViewById(R.id.ll_menu_setting).performClick();
		SettingActivity setting = next(SettingActivity.class);
		tag.refuseNext(0xFA);
		setting.findViewById(R.id.ss_zipper).performClick();
		pick(2);
		waitFor(() -> text(R.string.setting_error_try).equals(toast()));
		// The refused zipper choice must leave the preference at 0 and the tag's zipper value at
		// 0xFF.
		assertEquals(0, PreferencesUtils.getInt(app, "ss_zipper"));
		assertEquals(0xFF, tag.zipper());
	}

	@Test
	public void modeQueryIsAnsweredFromTheLearntWorkPlace() throws Exception {
		// Stores a phone place of time type 2, stamped now, at the coordinates the later fix
		// reports.
		new UserLocationDBUtils(app).insert(new UserLocation("31.3,121.6", 31.3, 121.6, String.valueOf(System.currentTimeMillis()), 2));
		TagStandIn tag = connectedTag();
		until(() -> tag.count("800102050101") > 0);
		gps();
		startService(GaodeMapService.class);
		// Gives a fix at the stored place, so the tag's next mode request is answered with indoor
		// mode.
		fix(31.3, 121.6);
		waitFor(() -> app.getLocation() != null);
		tag.sendModeRequest(true);
		until(() -> !tag.outdoor());
		// The default passed to getBoolean is the opposite of the value expected, so a missing key
		// cannot pass.
		assertFalse(PreferencesUtils.getBoolean(app, "rb_open", true));
		idleFor(5000);
		// After 5 s, a fix away from the stored place must make the next request answer outdoor
		// mode.
		fix(30.1, 120.1);
		waitFor(() -> "30.1,120.1".equals(app.getLocation().getAddress()));
		tag.sendModeRequest(false);
		until(() -> tag.outdoor());
		assertTrue(PreferencesUtils.getBoolean(app, "rb_open", false));
	}
}
