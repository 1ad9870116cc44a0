/*
 * Drives the firmware update screen under Robolectric against a local backend, reached through the
 * JVM's HTTPS proxy properties, and a simulated tag. Each test opens OtaUpdateActivity, answers
 * its version request with a broadcast, clicks through its dialogs and runs the main looper with
 * await until the screen reaches the expected state. The three cases are a full download and
 * flash, a tag without the OTA service, and a server version that is not newer than the tag's.
 */
package com.calterex.uenergy.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.calterex.uenergy.ota.model.CsKeyXmlParser;
import com.calterex.uenergy.ota.model.CskeyItem;
import com.calterex.uenergy.ota.ui.OtaUpdateActivity;
import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.ui.activity.MyApplication;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendServer;
import stubs.OtaTagStandIn;

/** Firmware update from the OTA screen, on the backend and tag stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdateTest {
	private static final String MAC = "00:11:22:33:AA:BB";

	private BackendServer server;
	private OtaTagStandIn tag;
	private ActivityController<OtaUpdateActivity> controller;
	private OtaUpdateActivity activity;
	/**
	 * Filled from a Random seeded with 1, so every run serves the same 1000 bytes and the image
	 * can be compared byte for byte.
	 */
	private final byte[] firmware = new byte[1000];

	@Before
	public void setUp() {
		server = BackendServer.start(0);
		// The app's HTTPS requests go to the local server through these proxy properties, and its
		// connections use the TLS context from BackendServer.tls().
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.port()));
		HttpsURLConnection.setDefaultSSLSocketFactory(BackendServer.tls().getSocketFactory());
		System.setProperty("robolectric.bindRealServices", "true"); // DownloadServices
		new Random(1).nextBytes(firmware);
		server.setFirmware("2.0", firmware);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		((MyApplication) RuntimeEnvironment.getApplication()).setCurrentUserBleMacAddress(MAC);
		tag = new OtaTagStandIn(MAC);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		server.stop();
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		System.clearProperty("robolectric.bindRealServices");
	}

	@Test
	public void updateSendsTheDownloadedImageWithTheTagsKeysToTheBootLoader() throws Exception {
		open();
		// With no cached image, the flow goes through the download dialog first; the second test
		// writes the image itself and confirms only once.
		image().delete();
		Button button = activity.findViewById(R.id.start_download);
		assertEquals(activity.getString(R.string.ota_update_now), button.getText().toString());
		button.performClick();
		confirm(); // download
		await(() -> dialogShowing(R.string.ota_download_tips));
		confirm(); // update now
		await(() -> activity.getString(R.string.ota_update_done).equals(button.getText().toString()));

		byte[] expected = Files.readAllBytes(image().toPath());
		assertArrayEquals(firmware, expected);
		// The expected flash is the downloaded image with each key range from the raw cskey_db
		// list overwritten by the tag's own key bytes at its offset and length; assertFalse proves
		// at least one key changed bytes, so the last comparison shows that the keys were merged
		// and not just copied.
		try (InputStream in = activity.getResources().openRawResource(R.raw.cskey_db)) {
			for (CskeyItem key : new CsKeyXmlParser().parse(in, 0)) {
				System.arraycopy(tag.key(key.id), 0, expected, key.offset, key.length);
			}
		}
		assertFalse(Arrays.equals(firmware, expected));
		assertArrayEquals(expected, tag.receivedImage());
		TextView progress = activity.findViewById(R.id.progress_indicator);
		// The message argument reports the actual text when it does not start with 100%.
		assertTrue(progress.getText().toString(), progress.getText().toString().startsWith("100%"));
	}

	@Test
	public void tagWithoutOtaServiceIsReported() throws Exception {
		tag.setOtaService(false);
		open();
		File image = image();
		image.getParentFile().mkdirs();
		Files.write(image.toPath(), firmware);
		Button button = activity.findViewById(R.id.start_download);
		button.performClick();
		confirm(); // update now
		TextView log = activity.findViewById(R.id.data_value);
		String notSupported = activity.getString(R.string.ble_not_support_ota_feature);
		await(() -> log.getText().toString().contains(notSupported));
		assertFalse(button.isEnabled());
		assertFalse(tag.inBootloader());
		assertNull(tag.receivedImage());
	}

	@Test
	public void versionNotNewerThanTheTagsIsNeitherOfferedNorFlashed() throws Exception {
		server.setFirmware("2.05", firmware);
		controller = Robolectric.buildActivity(OtaUpdateActivity.class).setup();
		activity = controller.get();
		// Here await only runs the looper for two seconds of real time before the tag's version is
		// broadcast.
		long end = System.currentTimeMillis() + 2000; // the server could answer before the tag does
		await(() -> System.currentTimeMillis() > end);
		tagVersion(2.10f);
		await(() -> activity.getString(R.string.nofoundnewotaversion).equals(ShadowToast.getTextOfLatestToast()));
		// 2.05 against the tag's 2.10 is not newer, so the screen must not show it as the new
		// version.
		assertNotEquals("2.05", ((TextView) activity.findViewById(R.id.tv_new_ota_version)).getText().toString());
		activity.findViewById(R.id.start_download).performClick();
		assertTrue(dialogShowing(R.string.ota_nofind_ole_update_tips));
	}

	private void open() throws InterruptedException {
		controller = Robolectric.buildActivity(OtaUpdateActivity.class).setup();
		activity = controller.get();
		tagVersion(1.0f);
		TextView newVersion = activity.findViewById(R.id.tv_new_ota_version);
		await(() -> "2.0".equals(newVersion.getText().toString()));
	}

	// the Bluetooth LE service's answer to the screen's version request, read from the tag
	private void tagVersion(float version) {
		// The float extra carries the tag's version, for example 1.0f from open(), which is below
		// the server's 2.0, so an update is offered.
		activity.sendBroadcast(new Intent("com.dorlatix.packetloss.bluetooth.le.ACTION_GETDEVICEVERSION").putExtra("float", version));
	}

	private File image() {
		return new File(activity.getExternalCacheDir(), "ota/2.0.img");
	}

	private static boolean dialogShowing(int message) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return false;
		}
		TextView title = d.findViewById(R.id.dialog_warm2_txt_title);
		// The check compares against the title view of the dialog layout; a dialog without that
		// view counts as not showing the message.
		return title != null && d.getContext().getString(message).equals(title.getText().toString());
	}

	// the right-hand button of the dialog on top
	private static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_warm2_sure).performClick();
	}

	// runs the main looper, 100 ms of its clock at a time, while the network and AsyncTasks work on their
	// threads, until the condition holds (30 s of real time at most)
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// idleFor advances the looper's clock, so messages posted with a delay also run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
	}
}
