/*
 * One-shot TimerTask that, after PreSettings.REGISTER_RESPONSE_TIMEOUT milliseconds, posts a
 * message carrying its package name to the given Handler; cancel stops its private Timer.
 */
package com.wellevik.lib.mqtt;

import android.os.Handler;
import android.os.Message;

import com.wellevik.lib.PreSettings;
import com.wellevik.lib.util.PLog;

import java.util.Timer;
import java.util.TimerTask;

public class RegiTimer extends TimerTask
{
	public String mPkgName;
	private Handler mHandler;
	private Timer mTimer;
	private Object mTimerLock = new Object();
	
	public RegiTimer(String pkgName, Handler handler)
	{
		PLog.d("RegiTimer::" + "RegiTimer(" + pkgName + ")");
		
		mPkgName = (pkgName == null ? "":pkgName);
		mHandler = handler;
	}
	
	public void schedule()
	{
		PLog.d("RegiTimer::" + "schedule(" + mPkgName + ")");
		
		synchronized(mTimerLock)
		{
			// Each RegiTimer owns its own Timer thread, and a TimerTask can be scheduled only
			// once, so calling schedule a second time throws IllegalStateException.
			mTimer = new Timer();
			int time = PreSettings.REGISTER_RESPONSE_TIMEOUT;
			mTimer.schedule(this, time);
			PLog.d("schedule register response timer : "+ time);
		}
	}
	
	@Override
	public boolean cancel()
	{
		PLog.d("RegiTimer::" + "cancel(" + mPkgName + ")");
		
		synchronized(mTimerLock)
		{
			if(mTimer != null)
			{
				// Stops the whole Timer, which drops this task; true comes back even when no timer
				// was set.
				mTimer.cancel();			
				mTimer = null;
			}
		}
		
		return true;
	}
	
	@Override
	public void run()
	{
		PLog.d("RegiTimer::" + "run(" + mPkgName + ")");
		
		Message msg = Message.obtain();
		msg.obj = mPkgName;
		mHandler.sendMessage(msg);
	}
}
