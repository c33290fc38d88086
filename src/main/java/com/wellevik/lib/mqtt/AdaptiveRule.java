/*
 * Holds reconnection timing for one connection: a keep-alive interval stepped up or down with
 * separate Wi-Fi and mobile limits, a load-balance connect delay that climbs a fixed table after
 * two undelayed attempts, and a three-hour window timed from the first check. Callers read each
 * value back through the getters; nothing here schedules work.
 */
package com.wellevik.lib.mqtt;

import com.wellevik.lib.util.PLog;

public class AdaptiveRule 
{ 
	public static final short KEEPALIVE_TIME_MOBILE_INC = 60;
	public static final short KEEPALIVE_TIME_MOBILE_DEC = 300;
	public static final short KEEPALIVE_TIME_MOBILE_MAX = 2940;
	public static final short KEEPALIVE_TIME_MOBILE_MIN = 300;
	public static final short KEEPALIVE_TIME_WIFI_INC	= 60;
	public static final short KEEPALIVE_TIME_WIFI_MAX	= 3600;
	public static final short KEEPALIVE_TIME_WIFI_MIN	= 300;

	long mLBConnectDelayTime = 0;   //LoadBalance Delay 2분 → 64분까지
	short mKeepAliveTime = 0;
	boolean mMobileTimeIncreased = false;
	private int mNoDelayConnectCnt = 0;

	long ConnectStartTime = 0;
	short mKeepMax = KEEPALIVE_TIME_MOBILE_MAX;
	waitSync   mWaitObj = new waitSync();
	
	
	/**
	 * Values below 300 are raised to 300, the same floor MakingPingTimeDecrease falls back to.
	 */
	public void SetKeepAliveMax(short max)
	{
		if(max >= KEEPALIVE_TIME_MOBILE_MIN)
			mKeepMax = max;
		else
			mKeepMax = KEEPALIVE_TIME_MOBILE_MIN;
	}
	
	public short GetKeepAliveMax()
	{
		return mKeepMax;
	}
	
	public void SetKeepAlive(short n)
	{
		mKeepAliveTime = n;
	}

	public short GetKeepAlive()
	{
		return mKeepAliveTime;
	}

	public short GetPingTime()
	{
		return mKeepAliveTime;
	}

	public void initMobileTimeIncreased()
    {
    	mMobileTimeIncreased = false;
    }

    //WIFI, MOBILE 각각 따로 관리하기 위해 parameter 사용 (true : MOBILE)
    public void MakingPingTimeIncrease(boolean isMobileNet)
    {
       	if(!isMobileNet)
		{
			if(mKeepAliveTime < KEEPALIVE_TIME_WIFI_MAX)
				mKeepAliveTime += KEEPALIVE_TIME_WIFI_INC;
		}
   		else 
    	{
    		// At the ceiling the value stays put; above it, as after a lowered ceiling, it is cut
    		// back to the ceiling without setting the flag.
    		if(mKeepAliveTime < mKeepMax)
    		{
				mKeepAliveTime += KEEPALIVE_TIME_MOBILE_INC;
				mMobileTimeIncreased = true;
    		}
			else if(mKeepAliveTime > mKeepMax) 
			{
				mKeepAliveTime = mKeepMax;
			}
   		}

    }

    public void MakingPingTimeDecrease()
    {
    	// The flag stays set until initMobileTimeIncreased, so each decrease after a mobile
    	// increase takes back 60 first: 900 becomes 840, then 540.
    	if(mMobileTimeIncreased)
    		mKeepAliveTime -= KEEPALIVE_TIME_MOBILE_INC;
		
		if(mKeepAliveTime > 600)
			mKeepAliveTime -= KEEPALIVE_TIME_MOBILE_DEC;
		else
			mKeepAliveTime = KEEPALIVE_TIME_MOBILE_MIN;

    } 
   
    private void NewRule(int state)
    {
		//120000 : 2분
		//240000 : 4분
		//480000 : 8분
		//960000 : 16분
		//1920000 : 32분
		//3840000 : 1시간4분
		
    	int[] LimitedTime = {120000, 240000, 480000, 960000, 1920000, 3840000};

    	for(int i = 0; i < LimitedTime.length; i++)
    	{
     		// Takes the first entry above the current delay, so 0 becomes 120000 and 120000
     		// becomes 240000; from 3840000 on the delay stays put.
     		if(mLBConnectDelayTime < LimitedTime[i])
    		{
    			mLBConnectDelayTime = LimitedTime[i];
    			break;
    		}
    	}
    }
    
	//처음 두 번은 지연 없이 접속하고, 그 다음부터 2,4,8,16,32,64분으로 지연 증가
    public void MakingLoadBalanceTime(int state)
    {
     	PLog.d("MakingLoadBalanceTime("+state+") current delay > " + mLBConnectDelayTime + ", no delay count > "+ mNoDelayConnectCnt);
    	// The counter only grows, so the first two calls keep the delay at 0 and each later call
    	// moves it one step up the table.
    	if(mNoDelayConnectCnt < 2)
    	{
    		mNoDelayConnectCnt++;
     	}
    	else
    	{
    		  NewRule(state);
	          PLog.d("MakingLoadBalanceTime: made delay time > " + mLBConnectDelayTime);
	     }
     }
   
    public long getLoadBalanceDelayTime()
    {
    	return mLBConnectDelayTime;
    }
    
    public void initConnectingTime()
    {
    	ConnectStartTime = 0;
    }
    
	//첫 호출 시점부터 3시간이 지났는지 확인
	public boolean IsOverConnectingTime()
	{
		// The clock starts at the first check after construction or initConnectingTime, so that
		// call returns false.
		if(ConnectStartTime == 0)
    		ConnectStartTime = System.currentTimeMillis();
    	
    	long curTime = System.currentTimeMillis();
    	
    	return (curTime - ConnectStartTime) > 10800000L;
	}
	

	/**
	 * IsInterruted is true before EnterCriticalSection and again after LeaveCriticalSection.
	 */
	class waitSync
    {
    	 boolean isGo = false;
    	
    	 public void EnterCriticalSection()
    	 {
    		 isGo = true;
    	 }
    	
    	 public void LeaveCriticalSection()
    	 {
    		 isGo = false;
    	 }
    	
    	 public boolean IsInterruted()
    	 {
    		 return !isGo;
    	 }
    }
}
