/*
 * Drives one BLE link to a tag through a firmware update. Every read, write and notification
 * enable becomes a GattOp in a FIFO queue, and only one runs at a time; the next one starts when
 * the platform callback for the current one has been posted back to the main thread. Completions
 * are dispatched by each op's purpose code in handle, which either reports to the listener or
 * queues the following step, while the public methods let the caller queue the steps the listener
 * decides on. Service discovery picks application or boot-loader mode and resets the per-session
 * key state. Key values passed to addMergedCskeyItem are kept by id and merged into the image
 * before it is streamed in chunks.
 */
package com.calterex.uenergy.ota.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.utils.DebugLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs the firmware update of the tag over GATT.
 * <p>
 * Application mode: the OTA version is read; the CS blocks (build id, then the keys at the
 * offsets of the key list) or, for OTA versions up to 4, the keys are read; optionally a
 * challenge is answered; then the tag is switched to its boot loader and reconnected.
 * Boot-loader mode: transfer control, versions, the keys, the application id, and the image
 * sent in chunks to the data transfer characteristic.
 * <p>
 * GATT operations are queued and run one at a time. The listener is called on the main thread.
 */
public class OtaUpdateManager {

	/** Optional user key configuration on the phone; it replaces the bundled one. */
	public static final String USER_KEYS_CONFIGURATION = Environment
			.getExternalStorageDirectory().getPath() + "/ota/userkey";

	/** OTA service of the tag's application. */
	public static final UUID OTA_APPLICATION_SERVICE_UUID = UUID
			.fromString("5e6d1000-8a3c-4f1b-b2d7-6c0e9a4f3b21");
	/** Read: OTA protocol version, one byte. */
	public static final UUID OTA_VERSION_UUID = UUID
			.fromString("5e6d1001-8a3c-4f1b-b2d7-6c0e9a4f3b21");
	/** Write offset and length (uint16 LE each), then read the CS block. */
	public static final UUID CS_BLOCK_UUID = UUID
			.fromString("5e6d1002-8a3c-4f1b-b2d7-6c0e9a4f3b21");
	/** Write a CS key id (one byte), then read the key. */
	public static final UUID CS_KEY_UUID = UUID
			.fromString("5e6d1003-8a3c-4f1b-b2d7-6c0e9a4f3b21");
	/** Read a 16-byte challenge; write it back encrypted (AES-128, key = identity root). */
	public static final UUID CHALLENGE_UUID = UUID
			.fromString("5e6d1004-8a3c-4f1b-b2d7-6c0e9a4f3b21");
	/** Write 1: the tag restarts in its boot loader. */
	public static final UUID OTA_MODE_UUID = UUID
			.fromString("5e6d1005-8a3c-4f1b-b2d7-6c0e9a4f3b21");

	/** Service of the tag's boot loader. */
	public static final UUID OTA_BOOTLOADER_SERVICE_UUID = UUID
			.fromString("5e6d2000-8a3c-4f1b-b2d7-6c0e9a4f3b21");
	/** Read: boot loader version, one byte. */
	public static final UUID BOOTLOADER_VERSION_UUID = UUID
			.fromString("5e6d2001-8a3c-4f1b-b2d7-6c0e9a4f3b21");
	/** Read: boot loader software version, text. */
	public static final UUID BOOTLOADER_SOFTWARE_VERSION_UUID = UUID
			.fromString("5e6d2002-8a3c-4f1b-b2d7-6c0e9a4f3b21");
	/** Write: id of the application to run, one byte. */
	public static final UUID CURRENT_APPLICATION_UUID = UUID
			.fromString("5e6d2003-8a3c-4f1b-b2d7-6c0e9a4f3b21");
	/** Read, write, notify: transfer control, uint16 LE. */
	public static final UUID TRANSFER_CONTROL_UUID = UUID
			.fromString("5e6d2004-8a3c-4f1b-b2d7-6c0e9a4f3b21");
	/** Write: image chunks. Read: the key asked for through BOOTLOADER_CS_KEY_UUID. */
	public static final UUID DATA_TRANSFER_UUID = UUID
			.fromString("5e6d2005-8a3c-4f1b-b2d7-6c0e9a4f3b21");
	/** Write: a CS key id (one byte). */
	public static final UUID BOOTLOADER_CS_KEY_UUID = UUID
			.fromString("5e6d2006-8a3c-4f1b-b2d7-6c0e9a4f3b21");

	/**
	 * Standard Client Characteristic Configuration descriptor; writing the enable value to it
	 * turns notifications on at the tag.
	 */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// transfer control values
	private static final int TRANSFER_COMPLETE = 4;
	private static final int TRANSFER_ABORTED = 6;
	private static final int TRANSFER_IN_PROGRESS = 15;

	/**
	 * A 20-byte chunk fits one write within the default 23-byte ATT MTU, after the 3-byte header.
	 */
	private static final int CHUNK_SIZE = 20;
	/**
	 * The build id block is the 2 bytes at offset 0 of the CS area; it is read before any key
	 * block.
	 */
	private static final int BUILD_ID_OFFSET = 0;
	private static final int BUILD_ID_LENGTH = 2;
	/** Up to this OTA version the manager reads the keys itself. */
	private static final int LAST_KEY_READING_OTA_VERSION = 4;
	/**
	 * Milliseconds between the disconnect that follows enableOTAMode and the reconnection attempt.
	 */
	private static final long RESTART_RECONNECT_DELAY = 1000;

	/**
	 * Codes the listener receives for the platform's bonded and bonding states.
	 */
	private static final int BONDED = 17;
	private static final int BONDING = 16;

	// request tags of the keys (readCSKeysFromBootloaderService)
	private static final int TAG_BT_ADDRESS = 21;
	/**
	 * With TAG_BT_ADDRESS these four tags are consecutive, which tagError relies on: a tag minus
	 * 21 plus 1 gives error ids 1 to 4.
	 */
	private static final int TAG_CRYSTAL_TRIM = 22;
	private static final int TAG_IDENTITY_ROOT = 23;
	private static final int TAG_ENCRYPTION_ROOT = 24;

	/**
	 * Key ids written to the tag; the same ids are used in the key list, mMergedCskeys and
	 * keyError.
	 */
	private static final int KEY_BT_ADDRESS = 1;
	private static final int KEY_CRYSTAL_TRIM = 2;
	private static final int KEY_IDENTITY_ROOT = 17;
	private static final int KEY_ENCRYPTION_ROOT = 18;

	// what a GATT operation is for
	private static final int OP_OTA_VERSION = 1;
	/**
	 * The OP_ values are GattOp.what codes; handle and fail switch on them to decide what a
	 * completion or a failure means.
	 */
	private static final int OP_CS_BLOCK_REQUEST = 2;
	private static final int OP_CS_BLOCK_DATA = 3;
	private static final int OP_KEY_REQUEST = 4;
	private static final int OP_KEY_READ = 5;
	private static final int OP_CHALLENGE = 6;
	private static final int OP_RESPONSE = 7;
	private static final int OP_SET_MODE = 8;
	private static final int OP_TRANSFER_CONTROL = 9;
	private static final int OP_NOTIFICATION = 10;
	private static final int OP_BOOTLOADER_VERSION = 11;
	private static final int OP_SOFTWARE_VERSION = 12;
	private static final int OP_SET_APPLICATION = 13;
	private static final int OP_TRANSFER_IN_PROGRESS = 14;
	private static final int OP_CHUNK = 15;
	private static final int OP_TRANSFER_COMPLETE = 16;
	private static final int OP_TRANSFER_ABORT = 17;

	/**
	 * The single instance; null until initialize is called.
	 */
	private static OtaUpdateManager sInstance;

	/**
	 * GATT events and the reconnect are posted to the main looper, so the state below is only
	 * touched from the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Context mContext;
	private IOtaMessageListener mListener;
	private BluetoothDevice mDevice;
	private BluetoothGatt mGatt;
	/** Connected or connecting. */
	private boolean mLinkUp;
	/**
	 * Set when the OTA mode write succeeds; the next disconnect then leads to a delayed reconnect
	 * instead of only a report.
	 */
	private boolean mRestartExpected;
	/**
	 * True once discovery finds the boot-loader service; it silences key-reading state reports and
	 * keeps an encryption root from starting enterBootloader.
	 */
	private boolean mBootloaderMode;
	private boolean mBootloaderSoftwareVersionSupported;
	private boolean mReadCskeyFromBootloader;
	private boolean mHostValidation;
	private boolean mIsMeshDevice;
	private boolean mBondReceiverRegistered;

	/**
	 * Operations waiting behind mCurrentOp, run in the order queued; closeGatt clears them.
	 */
	private final LinkedList<GattOp> mOps = new LinkedList<GattOp>();
	/**
	 * The operation the platform is working on; while it is non-null, runNext starts nothing.
	 */
	private GattOp mCurrentOp;
	/**
	 * Tag of the last successful key request, consumed by the next key read; 0 means none is
	 * pending, and such a read is ignored.
	 */
	private int mPendingKeyTag;

	/**
	 * Key list set by the caller; while it is null, setImageData uses the bundled list.
	 */
	private volatile ArrayList<CskeyItem> mCskeyList;
	/**
	 * Key values from addMergedCskeyItem, one per id; they win over the values passed to
	 * setImageData and supply the challenge key.
	 */
	private final ArrayList<CskeyItem> mMergedCskeys = new ArrayList<CskeyItem>();
	/**
	 * Identity root from a key read; the AES key when mMergedCskeys holds none.
	 */
	private byte[] mIdentityRoot;

	private volatile byte[] mImage;
	/**
	 * Bytes of mImage already acknowledged by the tag, which is also where the next chunk starts.
	 */
	private int mSent;
	/**
	 * When false the chain of chunk writes stops; cleared on completion, cancel, transfer failure
	 * and closeGatt.
	 */
	private boolean mSending;

	private OtaUpdateManager() {
	}

	/**
	 * A repeated call keeps the instance and only replaces the context; the application context is
	 * stored, so the singleton holds no activity.
	 */
	public static void initialize(Context context) {
		if (sInstance == null) {
			sInstance = new OtaUpdateManager();
		}
		sInstance.mContext = context.getApplicationContext();
	}

	public static OtaUpdateManager getInstance() {
		return sInstance;
	}

	public void setIsMeshDevice(boolean isMeshDevice) {
		mIsMeshDevice = isMeshDevice;
	}

	/** With host validation the tag's challenge is answered before the boot loader is entered. */
	public void setHostValidation(boolean hostValidation) {
		mHostValidation = hostValidation;
	}

	/**
	 * The listener is replaced even when the call returns early because the same device is already
	 * connected or connecting; otherwise the old link and its queue are closed before the new link
	 * opens.
	 */
	public void connect(BluetoothDevice device, IOtaMessageListener listener) {
		mListener = listener;
		if (mGatt != null && mLinkUp && device.equals(mDevice)) {
			return;
		}
		closeGatt();
		mDevice = device;
		// The bond receiver is registered once and stays until destroy.
		if (!mBondReceiverRegistered) {
			mContext.registerReceiver(mBondReceiver, new IntentFilter(
					BluetoothDevice.ACTION_BOND_STATE_CHANGED));
			mBondReceiverRegistered = true;
		}
		DebugLog.i("OTA connect " + device.getAddress());
		// Set before connectGatt, so a second call for the same device while connecting opens no
		// second link.
		mLinkUp = true;
		mGatt = device.connectGatt(mContext, false, mGattCallback);
	}

	public void destroy(Context context) {
		// Removes a pending reconnect so it cannot reopen the link after teardown.
		mHandler.removeCallbacksAndMessages(null);
		closeGatt();
		if (mBondReceiverRegistered) {
			mContext.unregisterReceiver(mBondReceiver);
			mBondReceiverRegistered = false;
		}
		// With no listener, GattEvent.run drops every late callback.
		mListener = null;
	}

	public void cancelDownload() {
		// Clearing the flag first makes the completion of a chunk already in flight end the chain
		// instead of sending the next chunk.
		mSending = false;
		// Only queued chunks are removed; other queued ops stay, and the abort write goes in
		// behind them.
		Iterator<GattOp> it = mOps.iterator();
		while (it.hasNext()) {
			if (it.next().what == OP_CHUNK) {
				it.remove();
			}
		}
		write(OTA_BOOTLOADER_SERVICE_UUID, TRANSFER_CONTROL_UUID,
				le16(TRANSFER_ABORTED), OP_TRANSFER_ABORT, 0);
	}

	/** Reads the CS block of State.getReadCsBlockState(); after the last one goes on to the boot loader. */
	public void readNextCsBlock() {
		// A null state means every block has been read.
		State.ReadCsBlockState state = State.getReadCsBlockState();
		if (state == null) {
			enterBootloader();
			return;
		}
		int offset = BUILD_ID_OFFSET;
		int length = BUILD_ID_LENGTH;
		// Any state other than the build id names a key id, whose offset and length come from
		// mCskeyList.
		if (state != State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID) {
			CskeyItem key = findKey(mCskeyList, state.valueOf());
			// A key missing from the list is reported with its error id 1-4 and nothing is queued,
			// so the block sequence stops here.
			if (key == null) {
				if (mListener != null) {
					mListener.onOtaMessageUpdate(keyError(state.valueOf()));
				}
				return;
			}
			offset = key.offset;
			length = key.length;
		}
		if (mListener != null) {
			mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_READ_CS_BLOCK);
		}
		// Request layout: offset then length, each uint16 little-endian; offset 8 and length 6
		// give 08 00 06 00.
		byte[] request = new byte[4];
		System.arraycopy(le16(offset), 0, request, 0, 2);
		System.arraycopy(le16(length), 0, request, 2, 2);
		write(OTA_APPLICATION_SERVICE_UUID, CS_BLOCK_UUID, request, OP_CS_BLOCK_REQUEST, 0);
		// The read is queued behind the write, so it returns the block just requested.
		read(OTA_APPLICATION_SERVICE_UUID, CS_BLOCK_UUID, OP_CS_BLOCK_DATA, 0);
	}

	public void setNextReadCsBlockState() {
		State.nextReadCsBlockState();
	}

	public void setCskeyList(ArrayList<CskeyItem> cskeyList) {
		mCskeyList = cskeyList;
	}

	public ArrayList<CskeyItem> getCskeyList() {
		return mCskeyList;
	}

	/** A key value read from the tag, to be merged into the image. */
	public void addMergedCskeyItem(CskeyItem item) {
		// Earlier items with the same id are removed, so a new value replaces the old one.
		Iterator<CskeyItem> it = mMergedCskeys.iterator();
		while (it.hasNext()) {
			if (it.next().id == item.id) {
				it.remove();
			}
		}
		mMergedCskeys.add(item);
	}

	/**
	 * Merges the tag's keys into the image at the offsets of the key list (without one, the bundled
	 * default list): the values read from the CS blocks, else the given ones. False when there is no
	 * key list or a key lies outside the image.
	 */
	public boolean setImageData(byte[] image, String btAddress, int crystalTrim,
			String identityRoot, String encryptionRoot) {
		// When no list was set, the bundled list is parsed again on each call.
		ArrayList<CskeyItem> keys = mCskeyList != null ? mCskeyList : defaultCskeyList();
		if (image == null || keys == null) {
			return false;
		}
		// The merge works on a copy: the caller's array stays unchanged, and a failed merge leaves
		// mImage as it was.
		byte[] merged = image.clone();
		for (CskeyItem key : keys) {
			CskeyItem read = findKey(mMergedCskeys, key.id);
			// A value from mMergedCskeys wins; otherwise the caller's value for that key id is
			// converted by givenKeyValue.
			byte[] value = read != null ? read.value : givenKeyValue(key.id,
					btAddress, crystalTrim, identityRoot, encryptionRoot);
			// A key with no value leaves its image bytes as they are.
			if (value == null) {
				continue;
			}
			// Offset 8 and length 6 need at least 14 bytes, so a 10-byte image fails the whole
			// merge.
			if (key.offset + key.length > merged.length) {
				return false;
			}
			// A longer value is cut to the key length; a shorter one overwrites only its own
			// bytes.
			System.arraycopy(value, 0, merged, key.offset,
					Math.min(value.length, key.length));
		}
		mImage = merged;
		// A new image always starts sending from its first byte.
		mSent = 0;
		return true;
	}

	/** Sends the next chunk of the image; the following ones go out as each write completes. */
	public void sendNextImageChunk() {
		byte[] image = mImage;
		// Nothing is sent until setImageData has built an image.
		if (image == null) {
			return;
		}
		mSending = true;
		// Once every byte is acknowledged, the completion write goes out instead of a chunk; a
		// 45-byte image goes as 20, 20 and 5 bytes, then completion.
		if (mSent >= image.length) {
			write(OTA_BOOTLOADER_SERVICE_UUID, TRANSFER_CONTROL_UUID,
					le16(TRANSFER_COMPLETE), OP_TRANSFER_COMPLETE, 0);
			return;
		}
		int length = Math.min(CHUNK_SIZE, image.length - mSent);
		// The chunk length rides in the op's arg, so handle advances mSent by exactly what was
		// written.
		write(OTA_BOOTLOADER_SERVICE_UUID, DATA_TRANSFER_UUID,
				Arrays.copyOfRange(image, mSent, mSent + length), OP_CHUNK, length);
	}

	public void setApplicationOnChip(int applicationId) {
		write(OTA_BOOTLOADER_SERVICE_UUID, CURRENT_APPLICATION_UUID,
				new byte[] { (byte) applicationId }, OP_SET_APPLICATION, 0);
	}

	public void setTransferControlInProgress() {
		write(OTA_BOOTLOADER_SERVICE_UUID, TRANSFER_CONTROL_UUID,
				le16(TRANSFER_IN_PROGRESS), OP_TRANSFER_IN_PROGRESS, 0);
	}

	/** Restarts the tag in its boot loader; the manager reconnects when it has gone down. */
	public void enableOTAMode() {
		// Success sets mRestartExpected; the tag's disconnect then brings a delayed reconnect,
		// after which discovery looks for the boot-loader service.
		write(OTA_APPLICATION_SERVICE_UUID, OTA_MODE_UUID, new byte[] { 1 },
				OP_SET_MODE, 0);
	}

	public boolean getBootloaderSoftwareVersionSupported() {
		return mBootloaderSoftwareVersionSupported;
	}

	public boolean getReadCskeyFromBootloader() {
		return mReadCskeyFromBootloader;
	}

	/** After a key request it holds the key. */
	public void readDataTransferCharacteristic() {
		// The key's tag comes from the preceding request, not from this op, which carries 0.
		read(OTA_BOOTLOADER_SERVICE_UUID, DATA_TRANSFER_UUID, OP_KEY_READ, 0);
	}

	public void registerBootloaderTransferControlNotifiocation() {
		// Completes through onDescriptorWrite; handle does nothing with it, but a failure reports
		// error 8.
		enqueue(new GattOp(GattOp.NOTIFY, OTA_BOOTLOADER_SERVICE_UUID,
				TRANSFER_CONTROL_UUID, null, OP_NOTIFICATION, 0));
	}

	public void readBootloadVersion() {
		read(OTA_BOOTLOADER_SERVICE_UUID, BOOTLOADER_VERSION_UUID,
				OP_BOOTLOADER_VERSION, 0);
	}

	public void readBootloaderSoftwareVersion() {
		read(OTA_BOOTLOADER_SERVICE_UUID, BOOTLOADER_SOFTWARE_VERSION_UUID,
				OP_SOFTWARE_VERSION, 0);
	}

	/** Asks the boot loader for a key; the next data transfer read returns it, reported by tag. */
	public void readCSKeysFromBootloaderService(int tag, int keyId) {
		// The tag travels in the op's arg and is stored in mPendingKeyTag when the write succeeds.
		write(OTA_BOOTLOADER_SERVICE_UUID, BOOTLOADER_CS_KEY_UUID,
				new byte[] { (byte) keyId }, OP_KEY_REQUEST, tag);
	}

	private void readKeysFromApplication() {
		// Order matters: the encryption root comes last, and in application mode its arrival
		// starts enterBootloader.
		int[][] keys = { { TAG_BT_ADDRESS, KEY_BT_ADDRESS },
				{ TAG_CRYSTAL_TRIM, KEY_CRYSTAL_TRIM },
				{ TAG_IDENTITY_ROOT, KEY_IDENTITY_ROOT },
				{ TAG_ENCRYPTION_ROOT, KEY_ENCRYPTION_ROOT } };
		for (int[] key : keys) {
			// Each key is a write of its id followed by a read of the same characteristic, queued
			// as a pair, so each read returns the key just asked for.
			write(OTA_APPLICATION_SERVICE_UUID, CS_KEY_UUID,
					new byte[] { (byte) key[1] }, OP_KEY_REQUEST, key[0]);
			read(OTA_APPLICATION_SERVICE_UUID, CS_KEY_UUID, OP_KEY_READ, 0);
		}
	}

	/** The keys are known: answer the challenge if asked to, then let the listener enable OTA. */
	private void enterBootloader() {
		// With host validation: challenge read, response write, then onOtauEnabled; without it,
		// enabled at once.
		if (mHostValidation) {
			if (mListener != null) {
				mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_CHALLENGE);
			}
			read(OTA_APPLICATION_SERVICE_UUID, CHALLENGE_UUID, OP_CHALLENGE, 0);
		} else if (mListener != null) {
			mListener.onOtauEnabled(true);
		}
	}

	private void read(UUID service, UUID characteristic, int what, int arg) {
		enqueue(new GattOp(GattOp.READ, service, characteristic, null, what, arg));
	}

	private void write(UUID service, UUID characteristic, byte[] value, int what, int arg) {
		enqueue(new GattOp(GattOp.WRITE, service, characteristic, value, what, arg));
	}

	/**
	 * The op starts at once only when nothing else is running.
	 */
	private void enqueue(GattOp op) {
		mOps.add(op);
		runNext();
	}

	private void runNext() {
		// Loops so that an op which cannot start is reported through fail and the next one is
		// tried, instead of the queue stalling.
		while (mCurrentOp == null && !mOps.isEmpty()) {
			GattOp op = mOps.poll();
			mCurrentOp = op;
			if (!start(op)) {
				mCurrentOp = null;
				fail(op);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private boolean start(GattOp op) {
		// Start fails with no link or when the tag lacks the service or characteristic, such as an
		// application characteristic in boot-loader mode.
		BluetoothGattService service = mGatt == null ? null : mGatt.getService(op.service);
		BluetoothGattCharacteristic characteristic = service == null ? null
				: service.getCharacteristic(op.characteristic);
		if (characteristic == null) {
			return false;
		}
		// The key-reading state is reported when the request starts, not when it completes.
		if (op.what == OP_KEY_REQUEST) {
			reportKeyReading(op.arg);
		}
		switch (op.type) {
		case GattOp.READ:
			return mGatt.readCharacteristic(characteristic);
		case GattOp.WRITE:
			characteristic.setValue(op.value);
			// The default write type asks for a response, so onCharacteristicWrite arrives and
			// advances the queue.
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			return mGatt.writeCharacteristic(characteristic);
		default:
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
			if (descriptor == null
					|| !mGatt.setCharacteristicNotification(characteristic, true)) {
				return false;
			}
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			return mGatt.writeDescriptor(descriptor);
		}
	}

	private void reportKeyReading(int tag) {
		if (mListener == null || mBootloaderMode) {
			return;
		}
		State.OtaState state;
		switch (tag) {
		case TAG_BT_ADDRESS:
			state = State.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS;
			break;
		case TAG_CRYSTAL_TRIM:
			state = State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM;
			break;
		case TAG_IDENTITY_ROOT:
			state = State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT;
			break;
		// Any other tag, the encryption root included, reports the encryption-root state.
		default:
			state = State.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT;
			break;
		}
		mListener.onOtaStateUpdate(state);
	}

	/** A queued operation has completed. */
	private void onOpDone(int status, byte[] value) {
		// Cleared before handling so that ops queued by handle start at once through enqueue; the
		// runNext below then finds the slot taken or the queue empty.
		GattOp op = mCurrentOp;
		mCurrentOp = null;
		if (op != null) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				handle(op, value);
			} else {
				fail(op);
			}
		}
		runNext();
	}

	private void handle(GattOp op, byte[] value) {
		switch (op.what) {
		case OP_OTA_VERSION:
			// A missing or empty value reads as version 0, which leads to reading the keys.
			int version = value != null && value.length > 0 ? value[0] & 0xFF : 0;
			mListener.onCsrOtaVersionUpdate(String.valueOf(version));
			// Versions up to 4 read the four keys here; later versions only report the version,
			// and the CS blocks are read through readNextCsBlock.
			if (version <= LAST_KEY_READING_OTA_VERSION) {
				readKeysFromApplication();
			}
			break;
		case OP_CS_BLOCK_DATA:
			// The raw block bytes go to the listener, which interprets them.
			mListener.onCsBlockData(value);
			break;
		case OP_KEY_REQUEST:
			mPendingKeyTag = op.arg;
			break;
		case OP_KEY_READ:
			int tag = mPendingKeyTag;
			mPendingKeyTag = 0;
			// A read without a preceding successful request is ignored.
			if (tag == 0) {
				break;
			}
			// An empty key is reported with the tag's error id; tag 22 gives 2.
			if (value == null || value.length == 0) {
				mListener.onOtaMessageUpdate(tagError(tag));
			} else {
				deliverKey(tag, value);
			}
			break;
		case OP_CHALLENGE:
			// A missing or wrong-sized key or challenge gives null and error 5.
			byte[] response = challengeResponse(value);
			if (response == null) {
				mListener.onOtaMessageUpdate(5);
			} else {
				write(OTA_APPLICATION_SERVICE_UUID, CHALLENGE_UUID, response,
						OP_RESPONSE, 0);
			}
			break;
		case OP_RESPONSE:
			mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_WRITE_RESPONSE);
			mListener.onOtauEnabled(true);
			break;
		case OP_SET_MODE:
			// The tag now drops the link to restart; onConnectionState reconnects.
			mRestartExpected = true;
			mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_MODE);
			break;
		case OP_TRANSFER_CONTROL:
			mListener.onOtaTransferControlStatus(toShort(value));
			break;
		case OP_BOOTLOADER_VERSION:
			mListener.onBootloaderVersionUpdate(String
					.valueOf(value != null && value.length > 0 ? value[0] & 0xFF : 0));
			break;
		case OP_SOFTWARE_VERSION:
			mListener.onSoftwareVersionUpdate(value == null ? "" : new String(
					value, StandardCharsets.US_ASCII));
			break;
		case OP_SET_APPLICATION:
			mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_CURRENT_APP);
			break;
		case OP_TRANSFER_IN_PROGRESS:
			mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
			break;
		case OP_CHUNK:
			if (!mSending) {
				break;
			}
			// 100L keeps mSent * 100 from overflowing int on large images; 50 of 1000 bytes gives
			// 5 percent.
			mSent += op.arg;
			int total = mImage.length;
			mListener.onOtaProgressUpdate((int) (mSent * 100L / total), total, mSent);
			// The next chunk is queued from this completion, so one chunk is in flight at a time.
			sendNextImageChunk();
			break;
		case OP_TRANSFER_COMPLETE:
			mSending = false;
			mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
			break;
		case OP_TRANSFER_ABORT:
			mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_ABORT_DATA_TRANSFER);
			break;
		default:
			break;
		}
	}

	/**
	 * Maps the failed op to a listener error id; 0 means nothing is reported.
	 */
	private void fail(GattOp op) {
		DebugLog.e("OTA GATT operation failed: " + op.what + " " + op.characteristic);
		int error;
		switch (op.what) {
		case OP_KEY_REQUEST:
			error = tagError(op.arg);
			break;
		case OP_KEY_READ:
			// The id comes from the pending tag; with none pending, tagError gives 0 and no
			// message is sent.
			error = tagError(mPendingKeyTag);
			mPendingKeyTag = 0;
			break;
		case OP_CS_BLOCK_REQUEST:
		case OP_CS_BLOCK_DATA:
			State.ReadCsBlockState state = State.getReadCsBlockState();
			// A failed build id block, or one with no state, reports 10; a key block reports its
			// key's id 1-4.
			error = state == null || state == State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID ? 10
					: keyError(state.valueOf());
			break;
		case OP_CHALLENGE:
		case OP_RESPONSE:
			error = 5;
			break;
		case OP_SET_MODE:
			error = 6;
			break;
		case OP_CHUNK:
		case OP_TRANSFER_IN_PROGRESS:
		case OP_TRANSFER_COMPLETE:
		case OP_TRANSFER_ABORT:
			// Any transfer failure ends the chunk chain.
			mSending = false;
			error = 7;
			break;
		case OP_NOTIFICATION:
			error = 8;
			break;
		case OP_SET_APPLICATION:
			error = 12;
			break;
		default:
			error = 10;
			break;
		}
		if (mListener != null && error != 0) {
			mListener.onOtaMessageUpdate(error);
		}
	}

	private void deliverKey(int tag, byte[] value) {
		switch (tag) {
		case TAG_BT_ADDRESS:
			StringBuilder address = new StringBuilder();
			// Bytes are printed last first: 01 02 03 04 05 06 gives "06:05:04:03:02:01".
			for (int i = value.length - 1; i >= 0; i--) {
				address.append(String.format("%02X", value[i]));
				if (i > 0) {
					address.append(':');
				}
			}
			mListener.onBtAddressUpdate(address.toString());
			break;
		case TAG_CRYSTAL_TRIM:
			// The mask gives the unsigned value: FF FF gives 65535, not -1.
			mListener.onCrystalTrimUpdate(toShort(value) & 0xFFFF);
			break;
		case TAG_IDENTITY_ROOT:
			// Kept as the challenge key unless mMergedCskeys supplies one.
			mIdentityRoot = value;
			mListener.onIdentityRootUpdate(toHex(value));
			break;
		case TAG_ENCRYPTION_ROOT:
			mListener.onEncryptionRootUpdate(toHex(value));
			// In application mode the encryption root is the last key read, so enterBootloader
			// follows it.
			if (!mBootloaderMode) {
				enterBootloader();
			}
			break;
		default:
			break;
		}
	}

	private byte[] challengeResponse(byte[] challenge) {
		byte[] key = mIdentityRoot;
		CskeyItem merged = findKey(mMergedCskeys, KEY_IDENTITY_ROOT);
		if (merged != null) {
			key = merged.value;
		}
		if (key == null || key.length != 16 || challenge == null || challenge.length != 16) {
			return null;
		}
		try {
			// One 16-byte block in ECB with no padding gives a 16-byte response.
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(challenge);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void onConnectionState(BluetoothGatt gatt, int newState) {
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			mListener.onConnectionStateUpdate(2);
			// Operations are queued only after discovery, which this starts.
			gatt.discoverServices();
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// Read before closeGatt, which clears it.
			boolean restart = mRestartExpected;
			// Closing also drops queued ops and resets the send and key state.
			closeGatt();
			mListener.onConnectionStateUpdate(3);
			if (restart) {
				mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_RECONNECT_GATT);
				// destroy removes this callback, and the check inside skips the reconnect once the
				// listener or device is gone.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mListener != null && mDevice != null) {
							connect(mDevice, mListener);
						}
					}
				}, RESTART_RECONNECT_DELAY);
			}
		}
	}

	private void onServicesDiscovered(BluetoothGatt gatt) {
		BluetoothGattService bootloader = gatt.getService(OTA_BOOTLOADER_SERVICE_UUID);
		// The boot-loader service takes priority over the application service.
		if (bootloader != null) {
			mBootloaderMode = true;
			// The optional characteristics are recorded so the caller can pick the boot-loader
			// steps.
			mBootloaderSoftwareVersionSupported = bootloader
					.getCharacteristic(BOOTLOADER_SOFTWARE_VERSION_UUID) != null;
			mReadCskeyFromBootloader = bootloader
					.getCharacteristic(BOOTLOADER_CS_KEY_UUID) != null;
			read(OTA_BOOTLOADER_SERVICE_UUID, TRANSFER_CONTROL_UUID,
					OP_TRANSFER_CONTROL, 0);
		} else if (gatt.getService(OTA_APPLICATION_SERVICE_UUID) != null) {
			mBootloaderMode = false;
			// A new application session forgets keys from earlier ones and restarts block reading
			// at the build id.
			mCskeyList = null;
			mMergedCskeys.clear();
			mIdentityRoot = null;
			State.setReadCsBlockState(State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID);
			read(OTA_APPLICATION_SERVICE_UUID, OTA_VERSION_UUID, OP_OTA_VERSION, 0);
		} else {
			mListener.onConnectionStateUpdate(-1);
		}
	}

	private void onNotification(UUID uuid, byte[] value) {
		// Only transfer-control notifications are passed on; others are dropped.
		if (TRANSFER_CONTROL_UUID.equals(uuid)) {
			mListener.onOtaTransferControlStatus(toShort(value));
		}
	}

	private void closeGatt() {
		if (mGatt != null) {
			mGatt.disconnect();
			mGatt.close();
			// With mGatt null, GattEvent.run drops late callbacks of the closed client.
			mGatt = null;
		}
		mLinkUp = false;
		mRestartExpected = false;
		mOps.clear();
		mCurrentOp = null;
		mPendingKeyTag = 0;
		mSending = false;
	}

	private ArrayList<CskeyItem> defaultCskeyList() {
		try {
			InputStream in = mContext.getResources().openRawResource(R.raw.cskey_db);
			// Build id 0 selects the default keys of the bundled database.
			List<CskeyItem> keys = new CsKeyXmlParser().parse(in, 0);
			in.close();
			// Any resource or parse failure returns null, which makes setImageData fail.
			return keys == null ? null : new ArrayList<CskeyItem>(keys);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The first item with the id, or null for a null list or no match.
	 */
	private static CskeyItem findKey(ArrayList<CskeyItem> keys, int id) {
		if (keys != null) {
			for (CskeyItem key : keys) {
				if (key.id == id) {
					return key;
				}
			}
		}
		return null;
	}

	/** A key in the tag's byte order, from the values the activity holds; null if it has none. */
	private static byte[] givenKeyValue(int id, String btAddress, int crystalTrim,
			String identityRoot, String encryptionRoot) {
		switch (id) {
		case KEY_BT_ADDRESS:
			if (btAddress == null) {
				return null;
			}
			// Reverses the address into the tag's byte order: "06:05:04:03:02:01" gives 01 02 03
			// 04 05 06, the inverse of the display in deliverKey.
			String[] parts = btAddress.split(":");
			byte[] address = new byte[parts.length];
			for (int i = 0; i < parts.length; i++) {
				address[parts.length - 1 - i] = (byte) Integer.parseInt(parts[i], 16);
			}
			return address;
		case KEY_CRYSTAL_TRIM:
			// -1 means no trim was given; otherwise uint16 little-endian, so 300 gives 2C 01.
			return crystalTrim == -1 ? null : le16(crystalTrim);
		case KEY_IDENTITY_ROOT:
			return fromHex(identityRoot);
		case KEY_ENCRYPTION_ROOT:
			return fromHex(encryptionRoot);
		default:
			return null;
		}
	}

	/**
	 * Key ids map to error ids 1-3; any other id, the encryption root included, gives 4.
	 */
	private static int keyError(int keyId) {
		switch (keyId) {
		case KEY_BT_ADDRESS:
			return 1;
		case KEY_CRYSTAL_TRIM:
			return 2;
		case KEY_IDENTITY_ROOT:
			return 3;
		default:
			return 4;
		}
	}

	private static int tagError(int tag) {
		// Tags 21-24 give error ids 1-4; tag 0 gives 0, which fail does not report.
		return tag == 0 ? 0 : tag - TAG_BT_ADDRESS + 1;
	}

	private static byte[] le16(int value) {
		// Low byte first: 300 gives 2C 01; bits above 16 are dropped.
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	/**
	 * Little-endian uint16 from the first two bytes; a single byte is the low byte, and no bytes
	 * give 0.
	 */
	private static short toShort(byte[] value) {
		if (value == null || value.length == 0) {
			return 0;
		}
		int low = value[0] & 0xFF;
		int high = value.length > 1 ? value[1] & 0xFF : 0;
		return (short) (high << 8 | low);
	}

	private static String toHex(byte[] value) {
		StringBuilder hex = new StringBuilder();
		for (byte b : value) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static byte[] fromHex(String hex) {
		if (hex == null) {
			return null;
		}
		// Two hex digits per byte: "0a1b" gives 0A 1B.
		byte[] value = new byte[hex.length() / 2];
		for (int i = 0; i < value.length; i++) {
			value[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return value;
	}

	private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Only bond changes of the current device are passed on.
			if (mListener != null && device != null && device.equals(mDevice)) {
				int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
						BluetoothDevice.BOND_NONE);
				// Other states, such as none, pass through with the platform's value.
				mListener.onBondStateUpdate(state == BluetoothDevice.BOND_BONDED ? BONDED
						: state == BluetoothDevice.BOND_BONDING ? BONDING : state);
			}
		}
	};

	/** GATT callbacks come on a binder thread; they are handled on the main thread. */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Every callback is posted, so handling and queue changes happen on the main thread.
			mHandler.post(new GattEvent(GattEvent.CONNECTION, gatt, newState, null, null));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			mHandler.post(new GattEvent(GattEvent.SERVICES, gatt, status, null, null));
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// The value is copied at callback time, so the posted event keeps this read's bytes.
			mHandler.post(new GattEvent(GattEvent.OP_DONE, gatt, status, null,
					copy(characteristic.getValue())));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, byte[] value, int status) {
			mHandler.post(new GattEvent(GattEvent.OP_DONE, gatt, status, null, copy(value)));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// A write completion carries no value; success lets handle move on.
			mHandler.post(new GattEvent(GattEvent.OP_DONE, gatt, status, null, null));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			// Completes the queued notification enable.
			mHandler.post(new GattEvent(GattEvent.OP_DONE, gatt, status, null, null));
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Notifications bypass the queue; the arg is unused.
			mHandler.post(new GattEvent(GattEvent.NOTIFICATION, gatt, 0,
					characteristic.getUuid(), copy(characteristic.getValue())));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, byte[] value) {
			mHandler.post(new GattEvent(GattEvent.NOTIFICATION, gatt, 0,
					characteristic.getUuid(), copy(value)));
		}
	};

	private static byte[] copy(byte[] value) {
		return value == null ? null : value.clone();
	}

	private class GattEvent implements Runnable {
		static final int CONNECTION = 0;
		static final int SERVICES = 1;
		static final int OP_DONE = 2;
		static final int NOTIFICATION = 3;

		private final int kind;
		private final BluetoothGatt gatt;
		/**
		 * The status for completions and discovery, the new state for connection changes.
		 */
		private final int arg;
		private final UUID uuid;
		private final byte[] value;

		GattEvent(int kind, BluetoothGatt gatt, int arg, UUID uuid, byte[] value) {
			this.kind = kind;
			this.gatt = gatt;
			this.arg = arg;
			this.uuid = uuid;
			this.value = value;
		}

		@Override
		public void run() {
			// Events from a client that is no longer current, or after destroy, are dropped.
			if (gatt != mGatt || mListener == null) {
				return;
			}
			switch (kind) {
			case CONNECTION:
				onConnectionState(gatt, arg);
				break;
			case SERVICES:
				onServicesDiscovered(gatt);
				break;
			case OP_DONE:
				onOpDone(arg, value);
				break;
			default:
				onNotification(uuid, value);
				break;
			}
		}
	}

	private static class GattOp {
		static final int READ = 0;
		static final int WRITE = 1;
		static final int NOTIFY = 2;

		final int type;
		final UUID service;
		final UUID characteristic;
		/**
		 * Bytes to write; null for reads and notification enables.
		 */
		final byte[] value;
		final int what;
		/**
		 * The key tag for key requests, the byte count for chunks, else 0.
		 */
		final int arg;

		GattOp(int type, UUID service, UUID characteristic, byte[] value, int what, int arg) {
			this.type = type;
			this.service = service;
			this.characteristic = characteristic;
			this.value = value;
			this.what = what;
			this.arg = arg;
		}
	}
}
