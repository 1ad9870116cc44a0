/*
 * Plays a reminder by vibrating and/or looping the default alarm ringtone, as chosen in init,
 * which must be called before startRemide. Errors while starting or stopping are swallowed.
 */
package com.dorlatix.packetloss.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;

public class RemiderUtils {
	private Vibrator vibrator;
	private MediaPlayer player;
	private Context context;

	private boolean isRing;
	private boolean isVibrator;

	public RemiderUtils init(Context context, boolean isVibrator, boolean isRing) {
		this.context = context;
		this.isRing = isRing;
		this.isVibrator = isVibrator;

		if (isVibrator && vibrator == null) {
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}

		if (isRing && player == null) {
			player = new MediaPlayer();
			player.setLooping(true);
		}

		return this;
	}

	public RemiderUtils startRemide() {
		try {
			// Stopping first means a second startRemide restarts the reminder instead of layering
			// a new one on top.
			stopRemide();
			if (isVibrator && vibrator != null)
				vibrator.vibrate(new long[] { 1000, 500 }, 0);
			if (isRing) {
				start();
			}
		} catch (Exception e) {
		}
		return this;
	}

	public RemiderUtils stopRemide() {
		try {
			stopRing();
			stopVibrator();
		} catch (Exception e) {
		}
		return this;
	}

	public void stopVibrator() {
		if (isVibrator && vibrator != null && vibrator.hasVibrator()) {
			vibrator.cancel();
		}
	}

	public void stopRing() {
		if (isRing && player != null && player.isPlaying()) {
			player.stop();
		}
	}

	private void start() {
		try {
			// Resetting lets the same player take a new data source after an earlier start or
			// stop.
			player.reset();
			player.setDataSource(context, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
			player.setLooping(true);
			player.prepare();
			player.start();
		} catch (Exception e) {
		}
	}

	public void release() {
		if (isRing && player != null) {
			player.release();
		}
	}

}
