/*
 * Captures this library's own logcat output into a private file and can hand each captured line to
 * a Handler. start() runs `logcat` filtered to the "kt_push" tag and blocks the calling thread
 * while it reads. It appends each non-empty line with AppendLog and forwards the line when a
 * Handler is set. The loop ends when stop() clears mRunning, when the stream ends or when a read
 * fails. The finally block then destroys the process and closes the reader. PLog.StartMonitor runs
 * start() on its own thread.
 */
package com.wellevik.lib.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

public class LogcatManager
{
	/**
	 * Written by stop() and read by the loop in start() on another thread; volatile makes the
	 * write visible there.
	 */
	private volatile boolean mRunning = false;
	private BufferedReader mReader = null;
	private Process logcatProc;
	private Handler mHandler = null;

	public void start()
	{
		mRunning = true;
		
		try
		{
			// "-v time" adds a timestamp to each line, and "-s kt_push" silences every tag except
			// kt_push, which is the tag PLog logs under.
			logcatProc = Runtime.getRuntime().exec(new String[] {"logcat", "-v", "time", "-s", "kt_push"});
			
			mReader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()));
			String line;
			// The flag is checked only between lines, so a stop() made while readLine() blocks
			// takes effect only after the next line arrives or the stream ends.
			while(mRunning && (mRunning))
			{
				line = mReader.readLine();
				// A null line means logcat's output stream has ended.
				if (line == null)
					break;
				if (line.length() == 0)
					continue;
				
				AppendLog(line);
			}
		}
		catch(IOException e)
		{
			if (logcatProc != null)
			{
				logcatProc.destroy();
				logcatProc = null;
			}
			if (mReader != null)
			{
				try {
					mReader.close();
					mReader = null;
				}
				catch(IOException e2)
				{}
			}
		}
		finally
		{
			// This also runs after the catch, whose nulling of both fields makes the cleanup below
			// do nothing on that path.
			mRunning = false;
			if (logcatProc != null)
			{
				logcatProc.destroy();
				logcatProc = null;
			}
			if (mReader != null)
			{
				try {
					mReader.close();
					mReader = null;
				}
				catch(IOException e2)
				{}
			}			
		}
	}
	
	static public String getFileName()
	{
		File myDir = Util.GetContextObject().getDir("log", 0);
		String path = myDir.getAbsolutePath();
		
		// AppendLog and ReadLogFromFile both build the path here, so they always address the same
		// file.
		return path + "/log.txt";
	}
	
	private void AppendLog(String s)
	{
		File f = new File(getFileName());

		int MAX_SIZE = 600*1024;
		
		long nSize = f.length();
		// The size check happens before writing, so the file can pass the limit by one line. For
		// example, a 614401-byte file (over 600*1024 = 614400) is deleted and the next line starts
		// a new file at offset 0, while a file of exactly 614400 bytes is still appended to.
		if (nSize > MAX_SIZE)
		{
			f.delete();
			nSize = 0;
		}
		
		try
		{
			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			// Seeking to the old length appends the line; after a deletion, mode "rw" creates the
			// file again.
			raf.seek(nSize);
			
			// The CRLF is added before forwarding, so the Handler also receives the line with its
			// terminator.
			s += "\r\n";
			byte[] writebuf = s.getBytes("utf-8");
			raf.write(writebuf);
			raf.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		if (mHandler != null)
			sendToAPK(s);
	}
	
	public void stop()
	{
		mRunning = false;
	}
	
	public boolean isRunning()
	{
		return mRunning;
	}

	public byte[] ReadLogFromFile()
	{
		File f = new File(getFileName());
		long nSize = f.length();
		byte[] pData = new byte[(int)nSize];
		
		try
		{
			FileInputStream fis = new FileInputStream(f);
			try
			{
				fis.read(pData);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try { fis.close(); } catch (IOException e) { }
			}
		}
		catch (FileNotFoundException e)
		{
			// A missing file has length 0, and the caller gets the bytes of this text instead of
			// an empty array.
			pData = "FileNotFoundException".getBytes();
		}
		
		return pData;
	}
	
	public void SetHandler(Handler h)
	{
		mHandler = h;
	}
	
	private boolean sendToAPK(String s)
	{
		Bundle d = new Bundle();
		// The receiving Handler must read the line with the key "kt_push". This method is reached
		// only when mHandler is non-null.
		d.putString("kt_push", s);
		
		Message installMsg = Message.obtain();
		installMsg.setData(d);
		
		return mHandler.sendMessage(installMsg);
	}
}
