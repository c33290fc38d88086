package com.wellevik.lib.mqtt;

/**
 * 메시지 아이디 정렬 목적으로 사용되는 클래스.
 */
class MsgOrders implements Comparable<MsgOrders>
{
	public String mId;
	public long mTime;

	/**
	 * 생성자.
	 * 
	 * @param id 메시지 아이디
	 * @param time long 타입의 시간
	 */
	public MsgOrders(String id, long time) 
	{
		mId = id;
		mTime = time;
	}
        
	@Override
	public int compareTo(MsgOrders paramT) 
	{
		// Arguments are swapped so sorting is descending by time, newest first.
		return Long.compare(paramT.mTime, mTime);
	}

}
