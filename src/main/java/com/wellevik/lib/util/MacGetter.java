/*
 * Gets the Wi-Fi MAC address with the colons removed. attribute() returns SUCCESS with the value
 * in getAddress(), returns FAIL if Wi-Fi is on but reports no address, or returns WOULDBLOCK after
 * turning Wi-Fi on and starting a Timer. Every PERIOD ms that Timer posts run() to a Handler on
 * the calling thread's Looper. run() reports SUCCESS, FAIL or TIMEOUT through
 * Listener.OnAttributed and then turns Wi-Fi off. abort() stops the polling.
 */
package com.wellevik.lib.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class MacGetter implements Runnable
{
	public static final int SUCCESS = 0;
	public static final int FAIL = -1;
	/**
	 * WOULDBLOCK comes only from attribute(), and TIMEOUT reaches callers only through the
	 * listener.
	 */
	public static final int WOULDBLOCK = -2;
	public static final int TIMEOUT = -3;

	private final int PERIOD = 100;		// 100msec

	private WifiManager mWifiManager;
	private Timer mTimer;
	private Handler mHandler;
	private Listener mListener;
	private int mTimerCount;
	private int MAX_COUNT = 100;	// 100 * 100msec = 10sec

	private String mMacAddr;

	/**
	 * Holds the Wi-Fi state seen at the last attribute() call, so abort() can tell whether this
	 * object turned Wi-Fi on.
	 */
	private boolean mWifiEnabled;
	private boolean mRetryFlag = false;
	/**
	 * Each attribute() call increments this from -1, so the first call leaves it at 0.
	 */
	private int mRetryCount = -1;

	public interface Listener
	{
		void OnAttributed(int status, String macAddr);
	}

	public MacGetter(Context context, Listener listener)
	{
		mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		mListener = listener;
	}

	public int attribute()
	{
		PLog.d("MacGetter::attribute()");

		mRetryCount++;
		int ret = SUCCESS;

		mWifiEnabled = mWifiManager.isWifiEnabled();

		WifiInfo wi = mWifiManager.getConnectionInfo();
		String mac = wi.getMacAddress();

		if (mac != null)
			mMacAddr = convertAddress(mac);
		else
		{
			if (mWifiEnabled) ret = FAIL;
			else
			{
				// new Handler() binds to the calling thread's Looper, so on this path attribute()
				// must run on a thread that has one; run() then executes there rather than on the
				// Timer thread.
				mHandler = new Handler();
				mWifiManager.setWifiEnabled(true);

				mTimerCount = 0;
				mTimer = new Timer();
				// A delay of 0 makes the first check immediate, with later checks every PERIOD ms.
				mTimer.schedule(new GetterTimerTask(), 0, PERIOD);

				ret = WOULDBLOCK;
			}
		}
		return ret;
	}

	public void setRetry(boolean retry)
	{
		mRetryFlag = retry;
	}

	public boolean getRetry()
	{
		return mRetryFlag;
	}

	public int getRetryCount()
	{
		return mRetryCount;
	}

	public void abort()
	{
		PLog.d("MacGetter::abort()");

		// Wi-Fi is turned off only if it was off when attribute() ran and is on now.
		if (!mWifiEnabled)
			if (mWifiManager.isWifiEnabled())
				mWifiManager.setWifiEnabled(false);

		cancel();
	}

	public void setTimeout(long millisec)
	{
		// For example, 5000 ms gives 50 ticks. Any value under 100 ms gives 0, so the first tick
		// already reports TIMEOUT.
		MAX_COUNT = (int)(millisec / PERIOD);
	}

	private void cancel()
	{
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
	}

	public String getAddress()
	{
		return mMacAddr;
	}

	private String convertAddress(String address)
	{
		return address.replace(":", "");
	}

	@Override
	public void run()
	{
		PLog.d("MacGetter::run() count > " + mTimerCount);
		mTimerCount++;

		// With MAX_COUNT 100, the 101st tick gives 101 > 100, which is about 10 s of polling
		// before TIMEOUT.
		boolean overcount = mTimerCount > MAX_COUNT;

		if (overcount || mWifiManager.isWifiEnabled())
		{
			cancel();
			if (overcount)
				mListener.OnAttributed(TIMEOUT, null);
			else
			{
				WifiInfo wi = mWifiManager.getConnectionInfo();
				String mac = wi.getMacAddress();
				if (mac != null)
					mListener.OnAttributed(SUCCESS, convertAddress(mac));
				else
					mListener.OnAttributed(FAIL, null);
			}
			// This point is reached only after attribute() has turned Wi-Fi on, so Wi-Fi is turned
			// back off after every outcome.
			mWifiManager.setWifiEnabled(false);
		}
	}

	private class GetterTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			PLog.d("GetterTimerTask::run()");
			// The Timer thread only posts; the check itself runs on the Handler's thread.
			mHandler.post(MacGetter.this);
		}
	}
}
