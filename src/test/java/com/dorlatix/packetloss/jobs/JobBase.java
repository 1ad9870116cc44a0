package com.dorlatix.packetloss.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.dorlatix.packetloss.R;

import com.dorlatix.packetloss.entity.Device;
import com.dorlatix.packetloss.service.BaseBluetoothLeService;
import com.dorlatix.packetloss.ui.activity.MainActivity;
import com.dorlatix.packetloss.ui.activity.MyApplication;
import com.dorlatix.packetloss.ui.activity.WelcomeActivity;
import com.dorlatix.packetloss.utils.DeviceDBUtils;
import com.dorlatix.packetloss.utils.PreferencesUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendServer;
import stubs.TagStandIn;

/**
 * The host's part for the job tests: the backend stand-in behind the JVM's proxy setting, the app started from its
 * launcher, the activities it starts brought up in turn, and the main looper run while answers come in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobBase {
	protected static BackendServer server;
	private static final AtomicInteger phones = new AtomicInteger(10000000);
	protected static final String MAC = "C0:11:22:33:44:55";
	protected MyApplication app;
	protected MainActivity main;
	protected BaseBluetoothLeService bleService;

	@Before
	public void setUpHost() {
		if (server == null) {
			server = BackendServer.start(0);
		}
		// set for every test: a test in another sandbox (e.g. native graphics) has a backend of its own
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.port()));
		HttpsURLConnection.setDefaultSSLSocketFactory(BackendServer.tls().getSocketFactory());
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** A phone number no other test has used: the backend stand-in keeps its users for the whole run. */
	protected static String newPhone() {
		return "139" + phones.incrementAndGet();
	}

	/** Runs the main looper, while background answers arrive, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected WelcomeActivity launch() {
		return Robolectric.buildActivity(WelcomeActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	/** Brings up the activity that the app started last, as the host would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Class<T> expected) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		lastStarted = Robolectric.buildActivity(expected, intent).setup();
		return (T) lastStarted.get();
	}

	/** The controller of the activity that next() brought up last, for the host's later lifecycle steps. */
	protected ActivityController<? extends Activity> lastStarted;

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String text(int res) {
		return app.getString(res);
	}

	/** Posts a form to the backend by the app's own URL, through the proxy setting; returns the body. */
	protected static String post(String service, String cookie, String... pairs) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://203.0.113.10:9527?service=" + service).openConnection();
		c.setDoOutput(true);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** Registers an account on the backend the way RegistActivity does. */
	protected static void register(String mobile, String password) throws Exception {
		post("user.sendverifycode", null, "mobile", mobile);
		post("user.register", null, "mobile", mobile, "verifycode", server.verifyCode(mobile), "password", password, "username", "u" + mobile);
	}

	/** A registered account whose credentials are stored, so the launcher logs in by itself. */
	protected String storedAccount() throws Exception {
		String mobile = newPhone();
		register(mobile, "123456");
		PreferencesUtils.putString(app, "user_id", mobile);
		PreferencesUtils.putString(app, "user_psw", "123456");
		return mobile;
	}

	/** The phone's side of Bluetooth LE: the feature and the adapter switched on. */
	protected void enableBluetooth() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** Brings up the service the app started last of that class, as the host would (Robolectric only records it). */
	protected <T extends Service> T startService(Class<T> service) {
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
			assertNotNull(service.getSimpleName() + " not started", started);
		} while (!service.getName().equals(started.getComponent().getClassName()));
		return Robolectric.buildService(service, started).create().startCommand(0, 1).get();
	}

	/**
	 * A stored account with its tag bound before: the launcher opens Main, which finds the tag in a scan, connects,
	 * logs in to it and runs the settings sync. Leaves `main` and `bleService` set.
	 */
	protected TagStandIn connectedTag() throws Exception {
		return connectedTag(MAC);
	}

	/** connectedTag() with a tag of its own address (the backend stand-in keeps each tag's owner for the whole run). */
	protected TagStandIn connectedTag(String mac) throws Exception {
		String mobile = storedAccount();
		enableBluetooth();
		TagStandIn tag = new TagStandIn(mac, "AtBag");
		tag.bindTo(mobile);
		new DeviceDBUtils(app).insert(new Device(mac, "AtBag", mobile, true));
		PreferencesUtils.putString(app, "device_mac", mac);
		PreferencesUtils.putBoolean(app, "hasBind", true);
		launch();
		idleFor(2000);
		main = next(MainActivity.class);
		bleService = startService(BaseBluetoothLeService.class);
		waitFor(() -> app.getRawCookies() != null);
		waitFor(() -> {
			idleFor(200);
			return tag.advertise();
		});
		assertTrue(tag.awaitFrame("80010102", 15000));
		assertTrue(tag.awaitFrame("80010404", 15000));
		idleFor(3000);
		return tag;
	}

	/** A stored account on Main, by the launcher, with the Bluetooth LE service up. Leaves `main` and `bleService` set. */
	protected String mainWithService() throws Exception {
		String mobile = storedAccount();
		enableBluetooth();
		launch();
		idleFor(2000);
		main = next(MainActivity.class);
		bleService = startService(BaseBluetoothLeService.class);
		waitFor(() -> app.getRawCookies() != null);
		return mobile;
	}

	/** Main's title-left button opens the scanner, the tag advertises and its row is tapped; returns the scanner. */
	protected Dialog scanAndTap(TagStandIn tag) {
		main.findViewById(R.id.iv_base_title_left).performClick();
		Dialog scanner = ShadowDialog.getLatestDialog();
		assertTrue(tag.advertise());
		idleFor(100);
		ListView list = (ListView) scanner.findViewById(R.id.iv_device_list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return scanner;
	}

	/** Whether a progress dialog ("logging in", "connecting"...) is still showing. */
	protected static boolean progressShowing() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.tv_message) != null) {
				return true;
			}
		}
		return false;
	}
}
