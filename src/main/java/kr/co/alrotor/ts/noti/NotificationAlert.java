/*
 * Plays a short alert that follows the device's ringer mode and then wakes the screen briefly.
 * Silent mode gives no sound or vibration, vibrate mode gives vibration only, and normal mode
 * gives both the notification sound and vibration, each started on its own new thread. One shared
 * instance keeps the context most recently passed to getInstance, and the worker threads read that
 * field only when they run. The vibrator and ringtone are looked up once and then cached in
 * fields, while the start methods lock on the instance.
 */
package kr.co.alrotor.ts.noti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;

/**
 * 알림 소리/진동 발생시키는 유틸.
 */
public class NotificationAlert {

	public static NotificationAlert mInstance;

	private Context context;

	private Vibrator vibrator;

	private Ringtone ringtone;

	private Uri ringUri;

	/**
	 * Creates the instance lazily, then overwrites its context with the caller's on every call,
	 * even when the instance already exists.
	 */
	public synchronized static NotificationAlert getInstance(Context context) {
		if(mInstance == null) {
			mInstance = new NotificationAlert();
		}
		mInstance.setContext(context);
		return mInstance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void startAlert() {

		// Without a context nothing happens, including the screen wake.
		if (context != null) {

			AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int mode = mAudioManager.getRingerMode();
			// Any ringer mode other than these three matches no case, so neither sound nor
			// vibration starts, though the screen wake still runs.
			switch(mode) {
				case AudioManager.RINGER_MODE_SILENT:
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					new Thread(new NotificationVibrator(0)).start();
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					new Thread(new NotificationSoundPlayer(0)).start();
					new Thread(new NotificationVibrator(0)).start();
					break;
			}

			boolean isPowerOn = true;
			if (isPowerOn) {

				// 잠시 화면을 켠다
				Thread light = new Thread(
						new Runnable() {

					@SuppressLint("Wakelock") //WAKE_LOCK 사용 경고 회피용
					public void run() {
						PowerManager mPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
						// ACQUIRE_CAUSES_WAKEUP turns the screen on at once, and ON_AFTER_RELEASE
						// keeps it lit a little longer after release.
						WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.ON_AFTER_RELEASE
								| PowerManager.SCREEN_BRIGHT_WAKE_LOCK
								, "PNS");
						mWakeLock.acquire(); //파라메터-ms동안만 화면켜지며 파라메터가 없으면 해제할 때까지 계속 켜짐
						// Holds the screen on for about 2000 ms. An interrupt or other exception
						// during the sleep is swallowed, so release still runs.
						try {Thread.sleep(2000);} catch (Exception ignore) {}
						mWakeLock.release();
					}
				}
				);
				light.start();
			}
		}
	}

	class NotificationVibrator implements Runnable {
		private int patten;

		public NotificationVibrator(int patten) {
			this.patten = patten;
		}

		@Override
		public void run() {
			try {
				startVibrator(context, patten);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class NotificationSoundPlayer implements Runnable {
		private int sound;

		public NotificationSoundPlayer(int sound) {
			this.sound = sound;
		}

		@Override
		public void run() {
			try {
				startRingtone(context, sound);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * If a previous alert's cached tone is still sounding, it is stopped and restarted from the
	 * beginning rather than layered.
	 */
	private synchronized void startRingtone(Context context, int sound) throws Exception {
		Ringtone tone = getRingtone(context, sound);

		if (tone != null) {
			if (tone.isPlaying()) {
				tone.stop();
			}

			tone.play();
		}
	}

	// 사운드타입별 ringtone을 얻는다.
	private Ringtone getRingtone(Context context, int sound) throws Exception {
		if (sound == 0) {
			ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); //시스템 알림음
		}

		// The ringtone is built from ringUri only on the first call. Later calls reuse that cached
		// object whatever ringUri holds by then.
		if(ringtone == null) {
			ringtone = RingtoneManager.getRingtone(context, ringUri);
		}

		return ringtone;
	}

	private Vibrator getVibrator(Context contextn) throws Exception {
		if (vibrator == null) {
			// The lookup uses the instance's context field, not the argument.
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}

		return vibrator;
	}

	private synchronized void startVibrator(Context context, int patten) throws Exception {

		Vibrator v = getVibrator(context);

		// Vibrates for a fixed 1000 ms.
		v.vibrate(1000);
	}
}
