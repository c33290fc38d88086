/*
 * Keeps one RegiTimer per added package name under mQueueLock. addTimer creates and starts a timer
 * that posts to mQueueHandler; when it fires, handleMessage cancels the matching timer and reports
 * the package to the listener. cancelTimer and cancelAll stop timers but leave them in the list;
 * only removeTimer and pullTimer take entries out.
 */
package com.wellevik.lib.mqtt;

import android.os.Handler;
import android.os.Message;

import com.wellevik.lib.util.PLog;

import java.util.ArrayList;
import java.util.Iterator;

public class RegiTimerQueue implements Handler.Callback
{
	private ArrayList<RegiTimer> mQueueList = null;
	private Object mQueueLock = null;
	private Handler mQueueHandler = null;
	
	private RegiTimerQListener mRegiTimerQListener;
	
	public RegiTimerQueue(RegiTimerQListener regiTimerQListener)
	{
		mQueueList = new ArrayList<RegiTimer>();
		mQueueLock = new Object();
		// Handler(Callback) binds to the constructing thread's Looper, so the queue must be built
		// on a thread that has one, and handleMessage runs there.
		mQueueHandler = new Handler(this);
		mRegiTimerQListener = regiTimerQListener;
	}
	
	public boolean addTimer(String pkgName)
	{
		PLog.d("RegiTimerQueue::" + "addTimer(" + pkgName + ")");
		
		boolean result = false;
		
		synchronized(mQueueLock)
		{
			RegiTimer regiTimer = new RegiTimer(pkgName, mQueueHandler);
			regiTimer.schedule();
			// Scheduling happens before the add; duplicate names are allowed, and cancelTimer and
			// removeTimer act only on the earliest entry for a name.
			result = mQueueList.add(regiTimer);
		}
		
		PLog.d("RegiTimerQueue::" + "addTimer() return " + result);
		
		return result;
	}
	
	public RegiTimer pullTimer()
	{
		RegiTimer timer = null;
		
		synchronized(mQueueLock)
		{
			if(!mQueueList.isEmpty())
			{
				// Takes the oldest entry, which may already be cancelled.
				timer = mQueueList.remove(0);
			}
		}
		
		PLog.d("RegiTimerQueue::" + "pullTimer() return " + timer);
		
		return timer;
	}
	
	public boolean cancelTimer(String pkgName)
	{
		PLog.d("RegiTimerQueue::" + "cancelTimer(" + pkgName + ")");
		
		boolean result = false;
		
		synchronized(mQueueLock)
		{
			for(RegiTimer timer : mQueueList)
			{
				if(timer == null || timer.mPkgName == null)
					continue;
				
				if(timer.mPkgName.equals(pkgName))
				{
					timer.cancel();
					result = true;
					break;
				}
			}
		}
		
		PLog.d("RegiTimerQueue::" + "cancelTimer() return " + result);
		
		return result;
	}
	
	public void cancelAll()
	{
		PLog.d("RegiTimerQueue::" + "cancelAll()");
		
		synchronized(mQueueLock)
		{
			for(RegiTimer timer : mQueueList)
			{
				if(timer == null)
					continue;
				
				timer.cancel();
			}
		}
	}
	
	public boolean removeTimer(String pkgName)
	{
		PLog.d("RegiTimerQueue::" + "removeTimer(" + pkgName + ")");
		
		boolean result = false;
		
		synchronized(mQueueLock)
		{			
			Iterator<RegiTimer> iter = mQueueList.iterator();
			while( iter.hasNext() )
			{
				RegiTimer timer = iter.next();
				if(timer == null || timer.mPkgName == null)
					continue;
				
				if(timer.mPkgName.equals(pkgName))
				{
					timer.cancel();					
					iter.remove();
					result = true;
					break;
				}
			} 
		}
		
		PLog.d("RegiTimerQueue::" + "removeTimer() return " + result);
		
		return result;
	}
	
	public boolean isEmpty()
	{
		boolean isEmpty = false;
		
		synchronized(mQueueLock)
		{
			isEmpty = mQueueList.isEmpty();
		}
		
		return isEmpty;
	}
	
	public int getCount()
	{
		int count = 0;
		
		synchronized(mQueueLock)
		{
			count = mQueueList.size();
		}
		
		return count;
	}

	@Override
	public boolean handleMessage(Message msg) 
	{
		PLog.d("RegiTimerQueue::" + "handleMessage(" + msg + ")");
		
		String pkgName = (String)msg.obj;
		// The fired timer stays in the list unless a caller later removes it; with duplicate names
		// the earliest entry is the one cancelled, not necessarily the one that fired.
		cancelTimer(pkgName);
		mRegiTimerQListener.onRegiTimerExpired(pkgName);
		
		return true;
	}
	
	public interface RegiTimerQListener
	{
		public void onRegiTimerExpired(String pkgName);
	}
}
