package com.calterex.uenergy.ota.model;

/**
 * What the OtaUpdateManager reports; every call arrives on the main thread.
 */
public interface IOtaMessageListener {

	void onBtAddressUpdate(String address);

	void onCrystalTrimUpdate(int value);

	void onIdentityRootUpdate(String value);

	void onEncryptionRootUpdate(String value);

	void onBootloaderVersionUpdate(String version);

	void onCsrOtaVersionUpdate(String version);

	void onSoftwareVersionUpdate(String version);

	void onApplicationVersionUpdate(String version);

	/** Error ids: 1-4 key reads, 5 challenge, 6 OTA mode, 7 image write, 8 notification, 10 service, 12 application id. */
	void onOtaMessageUpdate(int errorMessageId);

	/** 2 connected, 3 disconnected, -1 the device has no OTA service. */
	void onConnectionStateUpdate(int state);

	void onOtaStateUpdate(State.OtaState state);

	/** progress in percent, total and sentNumber in bytes. */
	void onOtaProgressUpdate(int progress, int total, int sentNumber);

	/** 17 bonded, 16 bonding, other values not bonded. */
	void onBondStateUpdate(int state);

	void onOtaTransferControlStatus(short state);

	void onCsBlockData(byte[] buff);

	void onOtauEnabled(boolean enabled);

	void onOtauStarted();
}
