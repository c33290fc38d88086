/*
 * Exposes the push client's API to an app as a lazily created singleton, checking inputs before
 * handing off to the inherited Start, RegisterID, GetStatus and Stop. start must succeed first:
 * the one-argument register and getConnectionState both check isStartSuccessful before they act.
 * Results reach the app either as return values or as Bundles posted to the caller's Handler,
 * keyed by KEY_NAME and carrying DATA_TYPE, STATUS and DETAIL values. Connection state is built
 * from the network status and the status string and mapped to PUSH_CONNECTED, PUSH_CONNECTING or
 * PUSH_DISCONNECTED.
 */
package com.wellevik.lib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.wellevik.lib.util.PLog;
import com.wellevik.lib.util.Util;

public class PushApis extends pushManager{

	
	/**
	 * RESULT VALUE QUEUE KEY 
	 *
	 */
	public final class KEY_NAME{
		
		/** RESULT KEY */
		public final static String RESULT = "result";
		
		/** PUSH_MSG_ID KEY*/
		public final static String PUSH_MSG_ID = "push_msg_id";
		
		public final static String PUSH_MSG_DATA = "push_msg_data";
		
		/** REG_ID KEY*/
		public final static String REG_ID = "reg_id";
		
		/** DETAIL KEY */
		public final static String DETAIL = "detail";
		
		/** DATA_TYPE KEY*/
		public final static String DATA_TYPE = "data_type";
		
		/** SERVICE STATUS < FULL STOP SETTING >*/
		public final static String STATUS = "status";
	}
	
	/**
	 * RESULT_VALUE:: ON_REGISTER, ON_SERVICE_STATUS
	 *
	 */
	public final class RESULT{
		public final static int SUCCESS = 1;
		public final static int FAIL = 0;
	}
	
	/**
	 * SETTING PARAM ( SERVICE STATUS )
	 *
	 */
	public final class STATUS{
		/**
		 * start puts STATUS.DISABLE into the Bundle it sends when the device ID is rejected.
		 */
		public final static int ENABLE = 1;
		public final static int DISABLE = 0;
	}
	
	
	/**
	 * DATA_TYPE:: ON 
	 *
	 */
	public final class DATA_TYPE{
		/**
		 * These are sent under KEY_NAME.DATA_TYPE, and start uses ON_SERVICE_STATUS for a rejected
		 * device ID.
		 */
		public final static int ON_REGISTER = 0;
		public final static int ON_MESSAGE = 1;
		public final static int ON_SERVICE_STATUS = 2;
		public final static int ON_UNREGISTERED = 3; 
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Connection State Setting    
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public final static int PUSH_CONNECTED = 0; 
	/**
	 * getConnectionState returns one of these three values, or -1 when start has not succeeded.
	 */
	public final static int PUSH_CONNECTING = 1; 
	public final static int PUSH_DISCONNECTED = 2; 
	
	public final static int CPID_LENGTH_MAX = 20; 
	/**
	 * start rejects package names longer than this, so a name of exactly 50 characters still
	 * passes.
	 */
	public final static int PACKAGENAME_LENGTH_MAX = 50; 
	
	/**
	 * Readable text sent under KEY_NAME.DETAIL; start sends NOT_SUPPORTED_CONDITION when the
	 * device check fails.
	 */
	public final class DETAIL{
		
		/** STATUS DETAIL */
		public final static String SERVICE_DISABLED_SETTING = "service is disabled by user";
		public final static String SERVICE_ENABLED_SETTING = "service is enabled by user";
		
		/** CHECK DETAIL */
		public final static String NOT_SUPPORTED_CONDITION = "not supported device condition";
		
		/** SERVER CONNECT DETAIL */
		public final static String CONNECTING_TO_SERVER = "connecting to server";
		public final static String SERVER_CONNECTED = "connected with server";
		public final static String NETWORK_NOT_CONNECTED = "network is not connected";
		public final static String INVALID_PARAMETER_PASSED = "invalid parameter passed";
		public final static String SERVICE_PAUSE_FROM_SERVER = "service paused by server";
		public final static String INTERNAL_SERVER_ERROR = "server internal error occurred";
		public final static String BLOCKED_APP_BY_SERVER = "blocked application by server";
		public final static String BLOCKED_CP_BY_SERVER = "blocked CP by server";
		
		public final static String SERVER_DISCONNECTED = "disconnected with server";
	
		
		/** CP ID DETAIL */
		public final static String CP_ID_TOO_LONG = "CP ID is too long";
		public final static String PACKAGE_NAME_TOO_LONG = "package name is too long";
		
		public final static String CP_ID_NOT_EXIST = "CP ID is not exist"; 
		public final static String PACKAGE_NAME_NOT_EXIST = "package name is not exist"; 
	}
	
	
	/**
	 * Built on the first getSingletonObject call; the constructor is public, so other instances
	 * can still be created.
	 */
	static private PushApis ref = null;
	
	/**
	 * Synchronized so that concurrent first calls create one instance; the context passed on any
	 * later call is ignored.
	 */
	static public synchronized PushApis getSingletonObject(Context context){
		if(ref == null){
			ref = new PushApis(context);
		}
		
		return ref;
	}
	
	
	public PushApis(Context context){
		super(context);
	}
	
	
	/**
	 * START MANAGER
	 * @param handler > APK에서 작성한 CallBack을 사용하기 위한 Handler
	 * @param strPackgeName > APK의 PackageName
	 * @return 성공시 SUCCESS 실패시 FAIL
	 */
	public boolean start(Handler handler, String strPackgeName){
		
		// Stays false unless Start runs, so a rejected input and the invalid-device path both
		// return false.
		boolean bErrorOccurrence = false; 
		PLog.d("PushApis::start(" + strPackgeName + ")");
		// A null handler, a null package name or an empty name skips everything and returns false
		// without notifying the Handler.
		if(handler != null && strPackgeName != null && strPackgeName.length() > 0){
			// PACKAGE NAME LENGTH CHECK!!
			if(strPackgeName.length() > PACKAGENAME_LENGTH_MAX){
				PLog.i("package name is too long");
			}else{
				// If the properties were not ready, this waits half a second once and then goes on
				// either way; getDeviceInfo is read in both cases.
				if (!Util.getProperties()) {
					try{
						PLog.d("sleep...for get properties.");
						Thread.sleep(500); // Device Info를 받아오기 위해 시간 확보..
					}catch(InterruptedException e){
						e.printStackTrace();
					}
				}
				
				final Util.DeviceInfo devInfo = Util.getDeviceInfo();
				PLog.i("########## DEVICE INFO LOG ##########");
				PLog.i("Model Name       : " + devInfo.sModel);
				PLog.i("Manufacturer     : " + devInfo.sManufac);
				PLog.i("OS Version       : " + devInfo.sOsVer);
				PLog.i("Phone Number     : " + devInfo.sPhoneNum);
				PLog.i("Device ID        : " + devInfo.sDeviceid);
				PLog.i("Network Operator : " + devInfo.sNetOperator);
				PLog.i("Terminal Version : " + devInfo.sSwVer);
				PLog.i("SIM Operator     : " + devInfo.sSimOperator);
				PLog.i("#####################################");
				
				// 데이터 Validation 체크
				if (!checkDeviceId(devInfo.sDeviceid)){
					// Device ID INVALID SETTING
					Bundle b = new Bundle();
	        		// The rejection reaches the app's Handler as an ON_SERVICE_STATUS message with
	        		// STATUS.DISABLE, and the package name goes under "ID".
	        		b.putString("ID", strPackgeName);
	        		b.putInt(KEY_NAME.DATA_TYPE, DATA_TYPE.ON_SERVICE_STATUS); 
	        		b.putInt(KEY_NAME.STATUS, STATUS.DISABLE); 
	        		b.putString(KEY_NAME.DETAIL, DETAIL.NOT_SUPPORTED_CONDITION);
	        		
	        		// Only the data Bundle is set, so the receiver has to tell messages apart by
	        		// their DATA_TYPE entry.
	        		Message installMsg = Message.obtain(); 
	        		installMsg.setData(b); 
	        		handler.sendMessage(installMsg); 
	        		bErrorOccurrence = false; 
				}else{
					// REAL START
					bErrorOccurrence = Start(handler, strPackgeName);
				}
			}
		}
		return bErrorOccurrence;
	}
	
	/**
     * 
     * [IMEI Check] 
     * 1. NULL 체크
     * 2. IMEI가 가질 수 있는 길이 체크
     * 3. 정규 표현식 이용 16진수 체크 
     * 
     * @param sIMEI
     * @return
     */
    private boolean checkDeviceId(String sIMEI){
    	boolean bRet = false; 
    	PLog.d("PushApis::checkDeviceId(" + sIMEI + ")");
    	
    	// Null and empty IDs fail, and lengths other than 14 and 15 pass unchecked, so a
    	// 16-character ID returns true.
    	if (sIMEI != null && !"".equals(sIMEI)) {
    		
    		int nLen = sIMEI.length(); 
    		PLog.d("device id length > " + nLen);
    		
    		switch (nLen) {
			case 14:
				// For length 14 this builds [a-fA-F0-9]{14}, so every character must be a hex
				// digit: 35A1B2C3D4E5F6 passes, and the same ID with a G in it fails.
				String szerRegularExpr = "[a-fA-F0-9]{" + nLen + "}"; 
				bRet  = sIMEI.matches(szerRegularExpr);
				break;
			case 15:
				// A 15-character ID returns whatever Util.isInvalidIMEI returns, used directly as
				// the result.
				bRet = Util.isInvalidIMEI(sIMEI);  
				break;
			default:
				bRet = true;
				break;
			}
    	}
        return bRet;
    }
    
    /**
     * REGISTRATION
     * @param strCPID > SERVER에 등록할 CPID
     */
    public boolean register(String strCPID){
    	boolean bRet = false; 
    	PLog.d("PushApis::register(" + strCPID + ")");
    	
    	if(strCPID != null){
    		int nStrCPID = strCPID.length(); 
    		if(nStrCPID > 0){
	    		// Returns true once start has succeeded, even when a check stops RegisterID; it
	    		// returns false only for a null or empty CPID or when start has not succeeded.
	    		if(isStartSuccessful()){
	    			// RegisterID runs only when both checks return false, and because of
	    			// short-circuiting the disconnection check is skipped when the length check
	    			// returns true.
	    			if (!SendErrorOnCpidLength(nStrCPID) && !SendErrorOnDisconnected()) {
	    				RegisterID(strCPID, null);
	    			}

	    			bRet = true; 
	    		}
    		}
    	}
    	
    	return bRet; 
    	
    }
    
    /**
     * REGISTRATION
     * @param strCPID > SERVER에 등록할 CPID
     * @param strPackageName REGISTER를 호출한 APK의 PackageName
     */
    public boolean register(String strCPID, String strPackageName) {
    	// Unlike the one-argument form, this passes both values straight to RegisterID with no
    	// null, length or start checks, and it always returns true.
    	PLog.d("PushApis::register(" + strCPID + "," + strPackageName + ")");
    	RegisterID(strCPID, strPackageName);
    	return true; 
    }
    
    /**
     * 현재 Connection Status를 확인하여 해당하는 값을 return한다 
     */
    public int getConnectionState(){
    	PLog.d("PushApis::getConnectionState()");
    	// -1 is returned only when start has not succeeded.
    	int nPushConnStatus = -1; 
    	
    	if (!isStartSuccessful()) {
			return nPushConnStatus;
		}
        Util.NET_INFO netInfo = Util.getNetworkInfo(); 
        // A disabled or disconnected network reports PUSH_DISCONNECTED without asking GetStatus.
        if (netInfo.status == Util.NET.DISABLE || netInfo.status == Util.NET.DISCONNECTED) {
        	nPushConnStatus = PUSH_DISCONNECTED;
        } else {
        	String szPushConnStatus = GetStatus(); 
        	// Only exact string matches count; any other status, null included, maps to
        	// PUSH_DISCONNECTED.
        	if("CONNECT".equals(szPushConnStatus)){
        		nPushConnStatus = PUSH_CONNECTED; 
        	}else if("CONECTING".equals(szPushConnStatus)){
        		nPushConnStatus = PUSH_CONNECTING; 
        	}else{
        		nPushConnStatus = PUSH_DISCONNECTED; 
        	}
        	PLog.d("PushApis::getConnectionState() return " + nPushConnStatus);
        }

    	return nPushConnStatus; 
    }
    
    /**
     * SERVER 와 연결 해제하는 함수, 서비스 중지 함수
     */
    public void stop(){
    	PLog.d("PushApis::stop()");
    	Stop();
    }

}
