/*
 * Binds a tag from the main screen's scan in three cases: a fresh tag, a tag owned by another
 * account, and a stored tag that reconnects. TagStandIn records the frames the app writes to it
 * and its own owner. Each test waits for a frame prefix, then checks the tag, the local Device
 * table, the preferences and the backend.
 */
package com.dorlatix.packetloss.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.utils.DeviceDBUtils;
import com.dorlatix.packetloss.utils.PreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.TagStandIn;

/** The main screen's title-left button scans, lists the tag, and a tap binds it on the server and the tag. */
public class TagBindJobTest extends JobBase {
	@Test
	public void tappingAScannedUnboundTagBindsItOnServerAndTagAndStoresIt() throws Exception {
		TagStandIn tag = new TagStandIn(MAC, "AtBag");
		String mobile = mainWithService();
		Dialog scanner = scanAndTap(tag);

		// The bind frame must arrive within 15 s. After that the scan dialog closes, and the owner
		// must be stored in four places.
		assertTrue(tag.awaitFrame("80010101", 15000));
		waitFor(() -> !scanner.isShowing());
		assertEquals(mobile, tag.owner());
		assertEquals(mobile, new DeviceDBUtils(app).queryHas(MAC).getDeviceBindUserNum());
		assertEquals(MAC, PreferencesUtils.getString(app, "device_mac"));
		assertTrue(post("user.getdevice", app.getRawCookies()).contains(MAC));
	}

	@Test
	public void tagBoundToAnotherAccountRefusesTheLoginOnceAndIsLeftClosed() throws Exception {
		TagStandIn tag = new TagStandIn(MAC, "AtBag");
		tag.bindTo(newPhone());
		mainWithService();
		scanAndTap(tag);
		assertTrue(tag.awaitFrame("80010102", 15000));
		waitFor(() -> text(R.string.ble_dialog_login_err_2).equals(toast()));
		int toasts = ShadowToast.shownToastCount();
		// Thirty more advertisements a second apart must bring no second refused login, no new
		// toast, no link, no progress dialog and no stored tag.
		for (int i = 0; i < 30; i++) {
			idleFor(1000);
			tag.advertise();
		}
		assertEquals(1, tag.frames().stream().filter(f -> f.startsWith("80010102")).count());
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertFalse(tag.connected());
		assertFalse(progressShowing());
		assertNull(new DeviceDBUtils(app).queryHas(MAC));
	}

	@Test
	public void storedTagIsFoundConnectedLoggedInAndSynced() throws Exception {
		TagStandIn tag = connectedTag();
		assertTrue(tag.connected());
		assertEquals(MAC, app.getCurrentUserBleMacAddress());
		// bindStatus reads 00 when unset, so 01 shows that the sync stored it.
		assertEquals("01", PreferencesUtils.getString(app, "bindStatus", "00"));
	}
}
