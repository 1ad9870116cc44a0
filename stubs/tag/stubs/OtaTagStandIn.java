// Stand-in for the OTA side of the Bluetooth LE anti-loss tag: its application's OTA service and its boot
// loader, as GATT services on Robolectric's Bluetooth shadows, with the UUIDs of OtaUpdateManager.
// Application mode: OTA version, CS blocks (offset/length requests on its CS store), CS keys by id, the
// challenge, and the switch that restarts the tag in its boot loader. Boot-loader mode: versions, transfer
// control (with notifications), CS keys by id, the application id, and the image chunks, which it keeps when
// the transfer completes; then it restarts in application mode. Its CS store holds build id 7 at offset 0
// and the keys at the offsets of res/raw/cskey_db. Made after a TagStandIn for the same address, it adds the
// OTA service to that stand-in's application side. Test scope; callbacks reach the app on the main looper.
package stubs;

import static com.calterex.uenergy.ota.model.OtaUpdateManager.BOOTLOADER_CS_KEY_UUID;
import static com.calterex.uenergy.ota.model.OtaUpdateManager.BOOTLOADER_SOFTWARE_VERSION_UUID;
import static com.calterex.uenergy.ota.model.OtaUpdateManager.BOOTLOADER_VERSION_UUID;
import static com.calterex.uenergy.ota.model.OtaUpdateManager.CHALLENGE_UUID;
import static com.calterex.uenergy.ota.model.OtaUpdateManager.CLIENT_CHARACTERISTIC_CONFIG_UUID;
import static com.calterex.uenergy.ota.model.OtaUpdateManager.CS_BLOCK_UUID;
import static com.calterex.uenergy.ota.model.OtaUpdateManager.CS_KEY_UUID;
import static com.calterex.uenergy.ota.model.OtaUpdateManager.CURRENT_APPLICATION_UUID;
import static com.calterex.uenergy.ota.model.OtaUpdateManager.DATA_TRANSFER_UUID;
import static com.calterex.uenergy.ota.model.OtaUpdateManager.OTA_APPLICATION_SERVICE_UUID;
import static com.calterex.uenergy.ota.model.OtaUpdateManager.OTA_BOOTLOADER_SERVICE_UUID;
import static com.calterex.uenergy.ota.model.OtaUpdateManager.OTA_MODE_UUID;
import static com.calterex.uenergy.ota.model.OtaUpdateManager.OTA_VERSION_UUID;
import static com.calterex.uenergy.ota.model.OtaUpdateManager.TRANSFER_CONTROL_UUID;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

public class OtaTagStandIn {

	public static final int BUILD_ID = 7;
	public static final int KEY_BT_ADDRESS = 1, KEY_CRYSTAL_TRIM = 2, KEY_IDENTITY_ROOT = 17,
			KEY_ENCRYPTION_ROOT = 18;
	// transfer control values
	private static final int READY = 1, COMPLETE = 4, ABORTED = 6, IN_PROGRESS = 15;
	private static final UUID SERVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
			CHAR_FIRMWARE = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

	private final String mac;
	private final BluetoothDevice device;
	private final ShadowBluetoothDevice.BluetoothGattConnectionInterceptor applicationSide;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final byte[] store = new byte[48];
	// key id -> offset, length in the CS store
	private final int[][] keys = {{KEY_BT_ADDRESS, 8, 6}, {KEY_CRYSTAL_TRIM, 14, 2}, {KEY_IDENTITY_ROOT, 16, 16},
			{KEY_ENCRYPTION_ROOT, 32, 16}};
	private boolean otaService = true, bootloader;
	private int otaVersion = 6, application;
	private byte[] challenge;
	private ByteArrayOutputStream receiving;
	private byte[] received;

	public OtaTagStandIn(String mac) {
		this.mac = mac;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		ShadowBluetoothDevice shadow = shadowOf(device);
		applicationSide = ReflectionHelpers.getField(shadow, "bluetoothGattConnectionInterceptor");
		shadow.setGattConnectionInterceptor(this::onConnectGatt);
		store[0] = BUILD_ID;
		String[] parts = mac.split(":");
		for (int i = 0; i < 6; i++) {
			store[8 + i] = (byte) Integer.parseInt(parts[5 - i], 16);
		}
		store[14] = 0x23; // crystal trim 0x0123
		store[15] = 0x01;
		for (int i = 0; i < 16; i++) {
			store[16 + i] = (byte) (0xA0 + i);
			store[32 + i] = (byte) (0xC0 + i);
		}
	}

	/** False: the application offers no OTA service. */
	public void setOtaService(boolean offered) {
		otaService = offered;
	}

	/** OTA version read in application mode; up to 4 the phone reads the keys by id instead of CS blocks. */
	public void setOtaVersion(int version) {
		otaVersion = version;
	}

	public boolean inBootloader() {
		return bootloader;
	}

	/** A key's value as it lies in the CS store; empty for an unknown id. */
	public byte[] key(int id) {
		for (int[] k : keys) {
			if (k[0] == id) {
				return Arrays.copyOfRange(store, k[1], k[1] + k[2]);
			}
		}
		return new byte[0];
	}

	/** The image the boot loader received in the last completed transfer, or null. */
	public byte[] receivedImage() {
		return received;
	}

	/** The application id the phone set in the boot loader, 0 if none. */
	public int application() {
		return application;
	}

	private void onConnectGatt(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattCallback app = shadow.getGattCallback();
		if (bootloader) {
			BluetoothGattService bl = new BluetoothGattService(OTA_BOOTLOADER_SERVICE_UUID,
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			bl.addCharacteristic(characteristic(shadow, BOOTLOADER_VERSION_UUID, new byte[] {2}));
			bl.addCharacteristic(characteristic(shadow, BOOTLOADER_SOFTWARE_VERSION_UUID,
					"1.0".getBytes(StandardCharsets.US_ASCII)));
			bl.addCharacteristic(characteristic(shadow, CURRENT_APPLICATION_UUID, null));
			bl.addCharacteristic(characteristic(shadow, TRANSFER_CONTROL_UUID, le16(READY)));
			bl.addCharacteristic(characteristic(shadow, DATA_TRANSFER_UUID, null));
			bl.addCharacteristic(characteristic(shadow, BOOTLOADER_CS_KEY_UUID, null));
			shadow.addDiscoverableService(bl);
			shadow.setGattCallback(new Link(gatt, app, app));
			shadow.notifyConnection(mac);
			return;
		}
		if (applicationSide != null) {
			applicationSide.onNewGattConnection(gatt); // the tag's own services; it reports the connection
		} else {
			BluetoothGattService info = new BluetoothGattService(SERVICE_INFO,
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			info.addCharacteristic(characteristic(shadow, CHAR_FIRMWARE, "1.00".getBytes(StandardCharsets.US_ASCII)));
			shadow.addDiscoverableService(info);
		}
		if (otaService) {
			BluetoothGattService ota = new BluetoothGattService(OTA_APPLICATION_SERVICE_UUID,
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			ota.addCharacteristic(characteristic(shadow, OTA_VERSION_UUID, new byte[] {(byte) otaVersion}));
			ota.addCharacteristic(characteristic(shadow, CS_BLOCK_UUID, null));
			ota.addCharacteristic(characteristic(shadow, CS_KEY_UUID, null));
			challenge = new byte[16];
			new Random().nextBytes(challenge);
			ota.addCharacteristic(characteristic(shadow, CHALLENGE_UUID, challenge.clone()));
			ota.addCharacteristic(characteristic(shadow, OTA_MODE_UUID, null));
			shadow.addDiscoverableService(ota);
		}
		shadow.setGattCallback(new Link(gatt, app, shadow.getGattCallback()));
		if (applicationSide == null) {
			shadow.notifyConnection(mac);
		}
	}

	private static BluetoothGattCharacteristic characteristic(ShadowBluetoothGatt shadow, UUID uuid, byte[] value) {
		int properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
		if (TRANSFER_CONTROL_UUID.equals(uuid)) {
			properties |= BluetoothGattCharacteristic.PROPERTY_NOTIFY;
		}
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		c.setValue(value != null ? value : new byte[0]);
		if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
			c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			shadow.allowCharacteristicNotification(c);
		}
		return c;
	}

	private static boolean ours(UUID service) {
		return OTA_APPLICATION_SERVICE_UUID.equals(service) || OTA_BOOTLOADER_SERVICE_UUID.equals(service);
	}

	// a write to one of the OTA characteristics: what the tag does with it; false refuses it
	private boolean written(Link l, BluetoothGattCharacteristic c, byte[] v) {
		UUID uuid = c.getUuid();
		BluetoothGattService service = c.getService();
		if (CS_BLOCK_UUID.equals(uuid)) { // offset, length: uint16 LE each
			int offset = (v[0] & 0xFF) | (v[1] & 0xFF) << 8;
			int length = (v[2] & 0xFF) | (v[3] & 0xFF) << 8;
			c.setValue(Arrays.copyOfRange(store, Math.min(offset, store.length),
					Math.min(offset + length, store.length)));
		} else if (CS_KEY_UUID.equals(uuid)) {
			c.setValue(key(v[0]));
		} else if (BOOTLOADER_CS_KEY_UUID.equals(uuid)) {
			service.getCharacteristic(DATA_TRANSFER_UUID).setValue(key(v[0]));
		} else if (CHALLENGE_UUID.equals(uuid)) {
			byte[] expected = encrypt(key(KEY_IDENTITY_ROOT), challenge);
			c.setValue(challenge.clone());
			return Arrays.equals(expected, v);
		} else if (OTA_MODE_UUID.equals(uuid)) {
			if (v[0] == 1) {
				bootloader = true;
				restart(l);
			}
		} else if (CURRENT_APPLICATION_UUID.equals(uuid)) {
			application = v[0];
		} else if (TRANSFER_CONTROL_UUID.equals(uuid)) {
			int state = (v[0] & 0xFF) | (v.length > 1 ? (v[1] & 0xFF) << 8 : 0);
			if (state == IN_PROGRESS) {
				receiving = new ByteArrayOutputStream();
			} else if (state == COMPLETE && receiving != null) {
				received = receiving.toByteArray();
				receiving = null;
			} else if (state == ABORTED) {
				receiving = null;
			}
			notify(l, c, le16(state));
			if (state == COMPLETE) {
				bootloader = false; // runs the new application
				restart(l);
			}
		} else if (DATA_TRANSFER_UUID.equals(uuid)) {
			if (receiving == null) {
				return false;
			}
			receiving.write(v, 0, v.length);
		}
		return true;
	}

	// the tag restarts: the link drops after what is already on its way
	private void restart(Link l) {
		main.post(() -> shadowOf(l.gatt).notifyDisconnection(mac));
	}

	private void notify(Link l, BluetoothGattCharacteristic c, byte[] value) {
		if (l.notifying) {
			main.post(() -> {
				c.setValue(value);
				l.app.onCharacteristicChanged(l.gatt, c, value);
			});
		}
	}

	private static byte[] encrypt(byte[] key, byte[] block) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(block);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] le16(int value) {
		return new byte[] {(byte) value, (byte) (value >> 8)};
	}

	// sits between the phone's BluetoothGatt and the callbacks: the OTA characteristics are answered here and
	// go to the app; everything else goes on to the next callback (the tag's application side, or the app)
	private class Link extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		final BluetoothGattCallback next;
		volatile boolean notifying;

		Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCallback next) {
			this.gatt = gatt;
			this.app = app;
			this.next = next;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			main.post(() -> next.onConnectionStateChange(g, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			main.post(() -> next.onServicesDiscovered(g, status));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			if (!ours(d.getCharacteristic().getService().getUuid())) {
				main.post(() -> next.onDescriptorWrite(g, d, status));
				return;
			}
			notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			main.post(() -> app.onDescriptorWrite(g, d, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			if (!ours(c.getService().getUuid())) {
				main.post(() -> next.onCharacteristicWrite(g, c, status));
				return;
			}
			boolean accepted = written(this, c, c.getValue().clone());
			main.post(() -> app.onCharacteristicWrite(g, c, accepted ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_WRITE_NOT_PERMITTED));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
			BluetoothGattCallback to = ours(c.getService().getUuid()) ? app : next;
			main.post(() -> to.onCharacteristicRead(g, c, value, status));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			BluetoothGattCallback to = ours(c.getService().getUuid()) ? app : next;
			main.post(() -> to.onCharacteristicRead(g, c, status));
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			main.post(() -> next.onReadRemoteRssi(g, rssi, status));
		}
	}
}
