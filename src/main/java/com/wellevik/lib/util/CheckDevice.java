package com.wellevik.lib.util;

import android.content.SharedPreferences;

public class CheckDevice
{
	private static final String PREF_N = "DEVICE_ONLY";
	private static final String FIELD_N = "DEVICEID";
	

	/**
	 * 전달 받은 아이디를 암호화하여 설정에 저장한다.
	 * @param id
	 */
	public static void SaveID(String id)
	{
		// Null or empty ids are ignored, so any value already stored is kept.
		if((id != null) && (id.length() > 0))
		{
			SharedPreferences prefs = Util.GetContextObject().getSharedPreferences(PREF_N, 0);
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(FIELD_N, encryptId(id));
			editor.commit();
		}		
	}
	
	/**
	 * 설정에 저장된 암호화 디바이스 ID를 획득한다.
	 * @return
	 */
	public static String GetID()
	{
		SharedPreferences prefs = Util.GetContextObject().getSharedPreferences(PREF_N, 0);
		String this_id = prefs.getString(FIELD_N, "");

		PLog.d("CheckDevice::GetID() return " + this_id);
		
		return this_id;
	}
	
	/**
	 * 설정에 저장된 암호화 ID와 전달 받은 ID를 암호화 후 비교하여 해시 계산을 할지 여부를 판단한다.
	 * @return : 해시 재계산 필요 : [true], 해시 계산 필요 없음[false]
	 */
	public static boolean IsFirst(String id)
	{
		boolean is_first = true;
		
		if((id != null) && (id.length() > 0))
		{
			String this_id = GetID();
			if((this_id.length() > 0) && (this_id.equals(encryptId(id))))
				is_first = false;
		}
		else
			is_first = false;	//입력 값이 없으면 false 반환
		
		return is_first;
	}
	
	/**
	 * Returns "" rather than null when encryption throws or yields null.
	 */
	private static String encryptId(String id)
	{
		byte[] encryptInput = id.getBytes();
		String encryptString = "";
		
		try
		{
			encryptString = NativeUtil.encryptB64FX(NativeUtil.getFixedKey(), encryptInput, encryptInput.length);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		PLog.d("CheckDevice::encryptId() return " + encryptString);
		
		return encryptString == null ? "" : encryptString;
	}
}
