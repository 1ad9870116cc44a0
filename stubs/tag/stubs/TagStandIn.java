// Stand-in for the Bluetooth LE anti-loss tag (a device), played on Robolectric's Bluetooth shadows. It shows
// up in the phone's legacy LE scans (its name, and a scan record whose bytes 22 and 23 are the SOS and bind
// flags), offers service 0x1892 (0x2A93 commands, 0x2A92 alarms and events), 0x180F/0x2A19 battery and
// 0x180A/0x2A28 firmware version, answers the frames the app writes, keeps what the app sets, and sends its
// own events when a test asks. Answers and events go only to characteristics whose notifications the app
// has switched on. Test scope; every callback reaches the app on the main looper, as the radio would.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class TagStandIn {

	public static final UUID SERVICE_BAG = uuid(0x1892), CHAR_BIND = uuid(0x2A93), CHAR_ZZ = uuid(0x2A92),
			SERVICE_BATTERY = uuid(0x180F), CHAR_BATTERY = uuid(0x2A19), SERVICE_INFO = uuid(0x180A),
			CHAR_FIRMWARE = uuid(0x2A28), CCCD = uuid(0x2902);

	private final String mac;
	private final BluetoothDevice device;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<String> frames = new CopyOnWriteArrayList<>();
	private Link link;
	private boolean reachable = true, sos, moving;
	private int rssi = -50, refuse = -1;
	private String owner, firmware = "1.00";
	// what the app sets, with the values a new tag starts with
	private int summit = 1, userMode = 0x1F, zipper = 0xFF, ring1 = 1, ring2 = 1;
	private int[] durations = {1, 1, 1};
	private boolean outdoor = true;
	private byte[] date;

	public TagStandIn(String mac, String name) {
		this.mac = mac;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
	}

	/** One advertising packet to every LE scan running now (none while connected); brings a dropped tag back in reach. */
	public boolean advertise() {
		reachable = true;
		if (connected()) {
			return false;
		}
		List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>(
				shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
		for (BluetoothAdapter.LeScanCallback scan : scans) {
			scan.onLeScan(device, rssi, scanRecord());
		}
		return !scans.isEmpty();
	}

	/** Binds the tag to this phone number, as if done earlier; null leaves it unbound. */
	public void bindTo(String phone) {
		owner = phone;
	}

	public String owner() {
		return owner;
	}

	/** Settings kept from before (e.g. set from another phone): zipper delay (0xFF off) and the two ring levels. */
	public void keep(int zipper, int ring1, int ring2) {
		this.zipper = zipper;
		this.ring1 = ring1;
		this.ring2 = ring2;
	}

	public boolean connected() {
		return link != null && link.up;
	}

	/** The link is lost (out of range): the app sees a disconnection, and reconnects fail until advertise(). */
	public void drop() {
		reachable = false;
		final Link l = link;
		if (l == null || !l.up) {
			return;
		}
		l.up = false;
		// status 8: connection timeout, what a phone reports when the link is lost
		main.post(() -> l.app.onConnectionStateChange(l.gatt, 8, BluetoothProfile.STATE_DISCONNECTED));
	}

	/** Signal strength in dBm, for scans and for the phone's readRemoteRssi. */
	public void setRssi(int rssi) {
		this.rssi = rssi;
		if (link != null) {
			shadowOf(link.gatt).setRssi(rssi);
		}
	}

	/** Firmware version read from 0x2A28 (at least 4 characters: the app reads the last 4 bytes). */
	public void setFirmware(String version) {
		firmware = version;
		if (link != null) {
			link.version.setValue(version.getBytes(StandardCharsets.US_ASCII));
		}
	}

	/** The answer to the app's motion query 80010407. */
	public void setMoving(boolean moving) {
		this.moving = moving;
	}

	/** The next bind, login, unbind or setting answer carries this error code (e.g. 0xFA) and changes nothing. */
	public void refuseNext(int code) {
		refuse = code;
	}

	// the tag's own events, on 0x2A92; false when the app would not get it (no link, or notifications off)

	public boolean sendFindPhone() {
		return send("80010502");
	}

	public boolean sendSlash() {
		return send("80010302");
	}

	public boolean sendSnatch() {
		return send("80010304");
	}

	/** SOS button: the event, and the SOS flag in the advertising until the track stops. */
	public boolean sendSos() {
		sos = true;
		return send("80010305");
	}

	/** Zipper state: 1 opened, 2 opened abnormally, 3 closed. */
	public boolean sendZipper(int state) {
		return send(String.format("8001030301%02X", state));
	}

	public boolean sendTrack(boolean start) {
		if (!start) {
			sos = false;
		}
		return send(start ? "800103070101" : "800103070100");
	}

	/** The tag asks for outdoor (true) or indoor mode. */
	public boolean sendModeRequest(boolean outdoor) {
		return send(outdoor ? "800102050101" : "800102050100");
	}

	/** Battery level byte on 0x2A19 (the app knows 1, 2 and 3). */
	public boolean sendBattery(int level) {
		return notify(link, SERVICE_BATTERY, CHAR_BATTERY, new byte[] {(byte) level});
	}

	/** Any frame, given in hex, on 0x2A92. */
	public boolean send(String hex) {
		return notify(link, SERVICE_BAG, CHAR_ZZ, bytes(hex));
	}

	/** Every frame the app wrote while connected, in hex ("80010501"), oldest first. */
	public List<String> frames() {
		return Collections.unmodifiableList(frames);
	}

	public String lastFrame() {
		return frames.isEmpty() ? null : frames.get(frames.size() - 1);
	}

	public int count(String hex) {
		return Collections.frequency(frames, hex.toUpperCase());
	}

	/**
	 * Runs the main looper (100 ms of its clock at a time) until the app has written a frame starting with
	 * hexPrefix, or timeoutMs of real time have passed. The app writes its command queue from a thread of
	 * its own, 500 ms apart.
	 */
	public boolean awaitFrame(String hexPrefix, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			for (String f : frames) {
				if (f.startsWith(hexPrefix.toUpperCase())) {
					return true;
				}
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	// what the app set

	public int userMode() {
		return userMode;
	}

	public int zipper() {
		return zipper;
	}

	/** Ring level 1 (weak signal) or 2 (anti-steal). */
	public int ring(int which) {
		return which == 1 ? ring1 : ring2;
	}

	public int[] durations() {
		return durations.clone();
	}

	public boolean outdoor() {
		return outdoor;
	}

	public byte[] date() {
		return date;
	}

	private void onConnectGatt(BluetoothGatt gatt) {
		if (link != null) {
			link.up = false;
		}
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		Link l = new Link(gatt, shadow.getGattCallback());
		shadow.setGattCallback(l);
		BluetoothGattService bag = new BluetoothGattService(SERVICE_BAG, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		bag.addCharacteristic(characteristic(shadow, CHAR_BIND, BluetoothGattCharacteristic.PROPERTY_READ
				| BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
		bag.addCharacteristic(characteristic(shadow, CHAR_ZZ,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
		BluetoothGattService battery = new BluetoothGattService(SERVICE_BATTERY,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		battery.addCharacteristic(characteristic(shadow, CHAR_BATTERY,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
		BluetoothGattService info = new BluetoothGattService(SERVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		l.version = characteristic(shadow, CHAR_FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ);
		l.version.setValue(firmware.getBytes(StandardCharsets.US_ASCII));
		info.addCharacteristic(l.version);
		shadow.addDiscoverableService(bag);
		shadow.addDiscoverableService(battery);
		shadow.addDiscoverableService(info);
		shadow.setRssi(rssi);
		link = l;
		if (reachable) {
			shadow.notifyConnection(mac);
		}
	}

	private static BluetoothGattCharacteristic characteristic(ShadowBluetoothGatt shadow, UUID uuid,
			int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
			c.addDescriptor(new BluetoothGattDescriptor(CCCD,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			shadow.allowCharacteristicNotification(c);
		}
		return c;
	}

	// flags, service 0x1892, manufacturer data (company 0xFFFF, 5 zero bytes, MAC, SOS, bind) ending at
	// byte 23, then the name
	private byte[] scanRecord() {
		byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
		byte[] r = new byte[Math.max(62, 26 + name.length)];
		byte[] head = {2, 0x01, 0x06, 3, 0x03, (byte) 0x92, 0x18, 16, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
		System.arraycopy(head, 0, r, 0, head.length);
		String[] parts = mac.split(":");
		for (int i = 0; i < 6; i++) {
			r[16 + i] = (byte) Integer.parseInt(parts[i], 16);
		}
		r[22] = (byte) (sos ? 1 : 0);
		r[23] = (byte) (owner != null ? 1 : 0);
		r[24] = (byte) (name.length + 1);
		r[25] = 0x09;
		System.arraycopy(name, 0, r, 26, name.length);
		return r;
	}

	// answers a frame written to 0x2A93 or 0x2A92: 80 01 <command> <sub> [<length> <data>]
	private void answer(Link l, UUID ch, byte[] v) {
		if (v.length < 4 || v[0] != (byte) 0x80 || v[1] != 1) {
			return;
		}
		String phone = v.length > 5 ? new String(v, 5, v.length - 5, StandardCharsets.US_ASCII) : "";
		int c;
		switch (v[2] << 8 | v[3]) {
		case 0x0101: // bind
			c = code(owner == null || owner.equals(phone) ? 0 : 2);
			if (c == 0) {
				owner = phone;
			}
			notify(l, SERVICE_BAG, ch, new byte[] {(byte) 0x80, 1, 1, 1, 1, (byte) c});
			break;
		case 0x0102: // login
			c = code(owner == null ? 3 : owner.equals(phone) ? 0 : 2);
			notify(l, SERVICE_BAG, ch, new byte[] {(byte) 0x80, 1, 1, 2, 1, (byte) c});
			break;
		case 0x0103: // unbind
			c = code(owner == null ? 3 : owner.equals(phone) ? 0 : 2);
			if (c == 0) {
				owner = null;
			}
			notify(l, SERVICE_BAG, ch, new byte[] {(byte) 0x80, 1, 1, 3, 1, (byte) c});
			break;
		case 0x0201: // date
			date = Arrays.copyOfRange(v, 5, v.length);
			break;
		case 0x0202: // user mode: 02 <summit> <mask>
			echoSetting(l, ch, v, () -> {
				summit = v[5];
				userMode = v[6] & 0xFF;
			});
			break;
		case 0x0204: // alarm durations: 03 <a> <b> <c>
			echoSetting(l, ch, v, () -> durations = new int[] {v[5], v[6], v[7]});
			break;
		case 0x0205: // indoor/outdoor: 01 <00|01>; not answered, the app would take an echo for a request
			outdoor = v[5] == 1;
			break;
		case 0x0206: // ring: 02 <1 weak signal|2 anti-steal> <level>
			echoSetting(l, ch, v, () -> {
				if (v[5] == 1) {
					ring1 = v[6];
				} else {
					ring2 = v[6];
				}
			});
			break;
		case 0x0207: // zipper delay: 01 <minutes|FF off>
			echoSetting(l, ch, v, () -> zipper = v[5] & 0xFF);
			break;
		case 0x0307: // track: 01 <00 stop>
			if (v.length > 5 && v[5] == 0) {
				sos = false;
			}
			break;
		case 0x0401:
			notify(l, SERVICE_BAG, ch, new byte[] {(byte) 0x80, 1, 4, 1, 2, (byte) summit, (byte) userMode});
			break;
		case 0x0403: // rest time; the app only moves on
			notify(l, SERVICE_BAG, ch, new byte[] {(byte) 0x80, 1, 4, 3, 0});
			break;
		case 0x0404:
			notify(l, SERVICE_BAG, ch, new byte[] {(byte) 0x80, 1, 4, 4, 3, (byte) durations[0],
					(byte) durations[1], (byte) durations[2]});
			break;
		case 0x0405:
			notify(l, SERVICE_BAG, ch, new byte[] {(byte) 0x80, 1, 4, 5, 4, 1, (byte) ring1, 2, (byte) ring2});
			break;
		case 0x0406:
			notify(l, SERVICE_BAG, ch, new byte[] {(byte) 0x80, 1, 4, 6, 1, (byte) zipper});
			break;
		case 0x0407:
			notify(l, SERVICE_BAG, ch, new byte[] {(byte) 0x80, 1, 4, 7, 1, (byte) (moving ? 1 : 0)});
			break;
		default: // find (80010501), distance alarm (80010301), release (80010306), event echoes: recorded only
			break;
		}
	}

	// a setting is echoed back; refused, its last byte is the error code and nothing is kept
	private void echoSetting(Link l, UUID ch, byte[] v, Runnable keep) {
		byte[] r = v.clone();
		int c = code(0);
		if (c == 0) {
			keep.run();
		} else {
			r[r.length - 1] = (byte) c;
		}
		notify(l, SERVICE_BAG, ch, r);
	}

	private int code(int c) {
		if (refuse != -1) {
			c = refuse;
			refuse = -1;
		}
		return c;
	}

	private boolean notify(final Link l, UUID service, UUID ch, final byte[] value) {
		if (l == null || !l.up || !l.notifying.contains(ch)) {
			return false;
		}
		final BluetoothGattCharacteristic c = l.gatt.getService(service).getCharacteristic(ch);
		main.post(() -> {
			if (l.up) {
				c.setValue(value);
				l.app.onCharacteristicChanged(l.gatt, c, value);
			}
		});
		return true;
	}

	// sits between the phone's BluetoothGatt and the app's callback: sees writes and notification switches,
	// and hands every callback on through the main looper
	private class Link extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		final Set<UUID> notifying = Collections.synchronizedSet(new HashSet<>());
		volatile boolean up;
		BluetoothGattCharacteristic version;

		Link(BluetoothGatt gatt, BluetoothGattCallback app) {
			this.gatt = gatt;
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				up = true;
			} else if (up) {
				up = false;
			} else {
				return; // already down
			}
			main.post(() -> app.onConnectionStateChange(g, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			main.post(() -> app.onServicesDiscovered(g, status));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			if (CCCD.equals(d.getUuid())) {
				if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
					notifying.add(d.getCharacteristic().getUuid());
				} else {
					notifying.remove(d.getCharacteristic().getUuid());
				}
			}
			main.post(() -> app.onDescriptorWrite(g, d, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			final byte[] value = c.getValue().clone();
			final UUID uuid = c.getUuid();
			if (up) {
				frames.add(hex(value));
			}
			main.post(() -> {
				app.onCharacteristicWrite(g, c, status);
				if (up) {
					answer(this, uuid, value);
				}
			});
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
			main.post(() -> app.onCharacteristicRead(g, c, value, status));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			main.post(() -> app.onCharacteristicRead(g, c, status));
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			main.post(() -> app.onReadRemoteRssi(g, rssi, status));
		}
	}

	private static UUID uuid(int shortUuid) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}

	private static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
