package com.wellevik.lib.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class MacAddr implements Runnable
{
	private Handler mHandler;
	private Timer mTimer;
	private volatile boolean mQuit = false;
	
	private Context mContext;
	
	public MacAddr(Context context)
	{
		PLog.d("MacAddr::MacAddr()");
		
		mContext = context;
	}
	
	/**
	 * If no MAC is reported and Wi-Fi is off, this turns Wi-Fi on, polls every 100 ms for up to 10
	 * s, then turns it off again. It throws if Wi-Fi is on but reports no MAC, or on timeout.
	 */
	public String getMacAddress(boolean delcomma) throws Exception
	{
		PLog.d("MacAddr::getMacAddress()");
		
		WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);

		WifiInfo wi = wm.getConnectionInfo();
		String wm_mac = wi.getMacAddress();
		
		if ((wm_mac == null) || (wm_mac.length() <= 0))
		{
			if (wm.isWifiEnabled())
			{
				throw new Exception("wifi is enabled, but mac address is null");
			}
			
			PLog.d("getMacAddress : enable Wifi...");
			
			wm.setWifiEnabled(true);
			
			// Handler() binds to the calling thread's Looper, so this must run on a thread that
			// has one. The timer calls run() on its own thread to set mQuit: the loop below keeps
			// this thread, so nothing posted to its Looper would run.
			mHandler = new Handler();
			
			// Give up waiting for Wi-Fi after 10 seconds
			mTimer = new Timer();
			mTimer.schedule(new MacTimerTask(), 10000);
			
			while (true)
			{
				if (mQuit)
					break;
				
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					break;
				}
				
				if (wm.isWifiEnabled())
				{
					wi = wm.getConnectionInfo();
					wm_mac = wi.getMacAddress();
					break;
				}
			}
			
			try
			{
				mTimer.cancel();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			wm.setWifiEnabled(false);
			
			// mQuit set here means the timeout fired before Wi-Fi came up.
			if (mQuit || (wm_mac == null) || (wm_mac.length() <= 0))
				throw new Exception("can not get mac address...");
		}
		
		// Strips colons, e.g. "00:11:22:33:44:55" becomes "001122334455".
		if (delcomma)
			wm_mac = convertAddress(wm_mac);
		
		return wm_mac;
	}
	
	private String convertAddress(String address)
	{
		return address.replace(":", "");
	}

	@Override
	public void run()
	{
		mQuit = true;
	}
	
	private class MacTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			PLog.d("MacTimerTask::run()");
			MacAddr.this.run();
		}
	}
}
