package com.dorlatix.packetloss.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.service.BaseBluetoothLeService;
import com.dorlatix.packetloss.ui.activity.MainActivity;
import com.dorlatix.packetloss.utils.DeviceDBUtils;
import com.dorlatix.packetloss.utils.PreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.TagStandIn;

/** Job 12: the main screen's title-left button scans, lists the tag, and a tap binds it on the server and the tag. */
public class TagBindJobTest extends JobBase {
	@Test
	public void tappingAScannedUnboundTagBindsItOnServerAndTagAndStoresIt() throws Exception {
		String mobile = storedAccount();
		enableBluetooth();
		TagStandIn tag = new TagStandIn(MAC, "AtBag");
		launch();
		idleFor(2000);
		MainActivity main = next(MainActivity.class);
		startService(BaseBluetoothLeService.class);
		waitFor(() -> app.getRawCookies() != null);

		main.findViewById(R.id.iv_base_title_left).performClick();
		assertTrue(tag.advertise());
		idleFor(100);
		Dialog scanner = ShadowDialog.getLatestDialog();
		ListView list = (ListView) scanner.findViewById(R.id.iv_device_list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		assertTrue(tag.awaitFrame("80010101", 15000));
		waitFor(() -> !scanner.isShowing());
		assertEquals(mobile, tag.owner());
		assertEquals(mobile, new DeviceDBUtils(app).queryHas(MAC).getDeviceBindUserNum());
		assertEquals(MAC, PreferencesUtils.getString(app, "device_mac"));
		assertTrue(post("user.getdevice", app.getRawCookies()).contains(MAC));
	}

	@Test
	public void storedTagIsFoundConnectedLoggedInAndSynced() throws Exception {
		TagStandIn tag = connectedTag();
		assertTrue(tag.connected());
		assertEquals(MAC, app.getCurrentUserBleMacAddress());
		assertEquals("01", PreferencesUtils.getString(app, "bindStatus", "00"));
	}
}
