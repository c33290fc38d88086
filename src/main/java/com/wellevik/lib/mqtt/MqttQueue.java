/*
 * FIFO of MqttData shared across threads: each method holds mQueueLock, addObject appends at the
 * tail and pullObject removes from the head.
 */
package com.wellevik.lib.mqtt;

import java.util.ArrayList;

public class MqttQueue 
{
	ArrayList<MqttData> mQueueList;
	Object              mQueueLock;
	
	public MqttQueue()
	{
		mQueueList = new ArrayList<MqttData>();
		mQueueLock = new Object();
	}
	
	public void addObject(MqttData data)
	{
		synchronized(mQueueLock)
		{
			mQueueList.add(data);
		}
	}
	
	public MqttData pullObject()
	{
		MqttData data = null;
		
		synchronized(mQueueLock)
		{
			if(!mQueueList.isEmpty())
			{
				// Returns null when empty instead of waiting, so callers poll.
				data = mQueueList.remove(0);
			}
		}
		
		return data;
	}
	
	public boolean isQueueEmpty()
	{
		boolean isEmpty = false;
		
		synchronized(mQueueLock)
		{
			isEmpty = mQueueList.isEmpty();
		}
		
		return isEmpty;
	}
	
	public void clear()
	{
		synchronized(mQueueLock)
		{
			if(!mQueueList.isEmpty())
				mQueueList.clear();
		}
	}

}
