/*
 * Writes library messages to the Android log under the tag "kt_push", each prefixed with the app
 * id. When PreSettings.USE_FILELOG_DEBUG is set, each message is also copied with a timestamp to
 * the native file log. Each level method writes only if its bit is set in mFilter. The class also
 * owns one LogcatManager, started on a background thread by StartMonitor to capture those tagged
 * lines into a file. ReadLogData reads that file and SetUIHandler forwards its lines to a Handler.
 * Until the monitor exists, ReadLogData returns an empty array and SetUIHandler returns false.
 */
package com.wellevik.lib.util;

import android.os.Handler;
import android.util.Log;

import com.wellevik.lib.PreSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class PLog
{
	public static final String TAG = "kt_push";

	/**
	 * These bits combine with OR: set(FILTER_D | FILTER_E) gives 0x05 and enables d() and e().
	 * FILTER_A covers all five bits, and FILTER_N disables every level.
	 */
	public static final long FILTER_N = 0;
	public static final long FILTER_D = 0x01;
	public static final long FILTER_I = 0x02;
	public static final long FILTER_E = 0x04;
	public static final long FILTER_W = 0x08;
	public static final long FILTER_P = 0x10;
	public static final long FILTER_A = 0xffff;

	public static long mFilter = FILTER_I;		// 기본 필터는 INFO 로만 로그를 구성한다..

	static LogcatManager mLogManager = null;
	
	public static void set(long filter)
	{
		mFilter = filter;
	}

	public static void d(String msg)
	{
		// For example, with mFilter 0x05: 0x05 & 0x01 = 0x01 passes here, while in i() 0x05 & 0x02
		// = 0 drops the message.
		if (FILTER_D == (mFilter & FILTER_D))
		{
			String log = addPrefix(msg);
			Log.d(TAG, log);
			
			if (PreSettings.USE_FILELOG_DEBUG)
				writeLog(log);
		}
	}
	
	public static void i(String msg)
	{
		if (FILTER_I == (mFilter & FILTER_I))
		{
			String log = addPrefix(msg);
			Log.i(TAG, log);
			
			if (PreSettings.USE_FILELOG_DEBUG)
				writeLog(log);
		}
	}
	
	public static void e(String msg)
	{
		if (FILTER_E == (mFilter & FILTER_E))
		{
			String log = addPrefix(msg);
			Log.e(TAG, log);
			
			if (PreSettings.USE_FILELOG_DEBUG)
				writeLog(log);
		}
	}
	
	public static void w(String msg)
	{
		if (FILTER_W == (mFilter & FILTER_W))
		{
			String log = addPrefix(msg);
			Log.w(TAG, log);
			
			if (PreSettings.USE_FILELOG_DEBUG)
				writeLog(log);
		}
	}
	
	public static void p(String msg)
	{
		if (FILTER_P == (mFilter & FILTER_P))
		{
			String log = addPrefix(msg);
			// p() writes at debug priority but is gated by its own FILTER_P bit, so it can be
			// enabled without d().
			Log.d(TAG, log);
			
			if (PreSettings.USE_FILELOG_DEBUG)
				writeLog(log);
		}
	}
	
	private static void writeLog(String msg)
	{
		try
		{
			// A new SimpleDateFormat is built on each call, so no instance is shared between the
			// threads that log; the class is not thread-safe.
			SimpleDateFormat datefmt = new SimpleDateFormat("[yyyy-MM-dd-HH:mm:ss:SSS] ");
			NativeUtil.FLog.log(datefmt.format(new Date()) + msg);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static String addPrefix(String msg)
	{
		return "[" + Util.THIS_APK_ID + "] " + msg;
	}

	public static void printCurrentThread(String called_func)
	{
		d(called_func + " current thread > " + Thread.currentThread());
	}

	public static void StartMonitor()
	{
		if (!PreSettings.USE_LOGCAT_MANAGER)
			return;
		
		// mLogManager is assigned inside the new thread, so until that thread runs, this check and
		// the other two methods still see null.
		if (mLogManager != null)
			return;
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				mLogManager = new LogcatManager();
				// start() blocks this thread while logcat runs; mLogManager stays set after it
				// returns, so StartMonitor will not start another one.
				mLogManager.start();
			}
		}).start();
	}
	
	public static byte[] ReadLogData()
	{
		if (!PreSettings.USE_LOGCAT_MANAGER)
			return null;
		
		byte[] pData;
		
		if (mLogManager != null)
		{
			pData = mLogManager.ReadLogFromFile();
		}
		else
		{
			// An empty array means the monitor has not started, while null means the feature is
			// switched off.
			pData = "".getBytes();
		}
		
		return pData;
	}
	
	public static boolean SetUIHandler(Handler h)
	{
		if (!PreSettings.USE_LOGCAT_MANAGER)
			return false;
		
		boolean ret = false;
		
		// The handler is attached only once the monitor exists; otherwise false is returned and no
		// handler is kept.
		if ((h != null) && (mLogManager != null))
		{
			try
			{
				mLogManager.SetHandler(h);
				ret = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return ret;
	}
}
