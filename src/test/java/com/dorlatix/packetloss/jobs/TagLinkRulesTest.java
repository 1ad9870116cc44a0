package com.dorlatix.packetloss.jobs;

import static com.dorlatix.packetloss.jobs.ProfileJobsTest.typeInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.ui.activity.BindActivity;
import com.dorlatix.packetloss.utils.PreferencesUtils;

import org.junit.Test;

import stubs.TagStandIn;

/** The rules the tag link rests on: the RSSI mean and alert value, and the tag's reply codes. */
public class TagLinkRulesTest extends JobBase {

	@Test
	public void rssiMeanDropsExtremesSetsTheAlertValueAndIndoorModeHoldsTheAlarm() throws Exception {
		TagStandIn tag = connectedTag();
		// rb_open false is set before the tag starts moving, so crossing the alert value must not
		// alarm.
		PreferencesUtils.putBoolean(app, "rb_open", false);
		tag.setMoving(true);
		tag.setRssi(-52);
		// Each check idles 500 ms; a steady -52 must make the app set alertRssi to 74.
		waitFor(() -> {
			idleFor(500);
			return app.alertRssi != -1;
		});
		assertEquals(74, app.alertRssi);
		// One reading of -100 between -52 readings must not change the shown R=52.
		tag.setRssi(-100);
		idleFor(500);
		tag.setRssi(-52);
		idleFor(1000);
		assertTrue(rssiText().startsWith("R=52,"));

		tag.setRssi(-90);
		idleFor(6000);
		assertTrue(rssiText().startsWith("R=90,"));
		// At -90 the readout updates, but the tag gets neither 80010407 nor the alarm frame
		// 80010301.
		assertFalse(tag.awaitFrame("80010407", 3000));
		assertEquals(0, tag.count("80010301"));
	}

	@Test
	public void bindLoginAndUnbindReplyCodesShowTheirToasts() throws Exception {
		TagStandIn tag = connectedTag();
		// "8001010101FA" reads as 80 01, command 01 with sub 01 (bind), length 01 and code FA.
		expect(tag, "8001010101FA", R.string.main_error1);
		expect(tag, "8001010201FA", R.string.main_login_error);

		main.findViewById(R.id.ll_menu_ble_link).performClick();
		BindActivity bind = next(BindActivity.class);
		bind.findViewById(R.id.tv_bind_state).performClick();
		typeInDialog("654321");
		// A wrong password shows psw_err and sends no unbind frame to the tag.
		assertEquals(text(R.string.psw_err), toast());
		assertFalse(tag.awaitFrame("80010103", 2000));
		expect(tag, "800101030102", R.string.banerr);
		expect(tag, "800101030103", R.string.bind_unbind_error);
		expect(tag, "8001010301FA", R.string.bind_err_1);

		// Login reply code 03 shows its toast and leaves the tag disconnected.
		expect(tag, "800101020103", R.string.main_login_error_3);
		idleFor(1000);
		assertFalse(tag.connected());
	}

	private void expect(TagStandIn tag, String reply, int toast) {
		assertTrue(tag.send(reply));
		idleFor(100);
		// The reply is the assertion message, so a failure names the frame whose toast was wrong.
		assertEquals(reply, text(toast), toast());
	}

	private String rssiText() {
		return ((TextView) main.findViewById(R.id.tv_rssi)).getText().toString();
	}

	@Test
	public void destroyedServiceStopsLookingForTheDroppedTag() throws Exception {
		TagStandIn tag = connectedTag();
		tag.drop();
		idleFor(5000);
		// onDestroy is called directly 5 s after the drop, then the tag must stay silent at each 2
		// s check for 8 s.
		bleService.onDestroy();
		for (int i = 0; i < 4; i++) {
			idleFor(2000);
			assertFalse(tag.advertise());
		}
	}
}
