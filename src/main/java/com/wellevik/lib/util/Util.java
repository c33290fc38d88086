package com.wellevik.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LocalServerSocket;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.wellevik.lib.Common;
import com.wellevik.lib.PreSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;

public class Util {    
	/**
	 * Define Status Values.
	 */
	public enum NET { 
		///>, Network is disabled, wifi off and 3G off
		DISABLE, 
		///>, Network is disabled, wifi on but 3G off.
		DISCONNECTED, 
		///>, Network is enabled
		CONNECTED 
	}
	public static final int PKG_E_OK = 0;          // OK
	public static final int PKG_E_NOTEXIST = 1;    // package is not installed
	public static final int PKG_E_LIBRECV = 2;     // library receives the message
	public static final int PKG_E_NOTREADY = 3;    // notready
	public static final int PKG_E_OVERTIME = 4;
	
	/**
	 * Represent network info.
	 */
	public static class NET_INFO {
		/// network status. DISABLE | DISCONNECTED | CONNECTED
		public NET status;
		/// if network type is cellular, true is OLLEH, else false.
		public boolean isOlleh; 
		/// network types are defined in android.net.ConnectivityManager.
		public int netType; 
		public String extraInfo;
	};
	
	static final String PREF_NAME = "LAST_INFO";
	static final String FIELD_NAME = "INFO_STRING";
	static final String PREF_CON_NAME = "LAST_CON_INFO";
	public static final String FIELD_CON_NAME_WIFI = "INFO_CON_STRING_WIFI";
	public static final String FIELD_CON_NAME_MOBILE = "INFO_CON_STRING_MOBILE";
	
	public static int HOST_ERROR = 0; // internal network error - specefic host connection error
	public static int SOCKET_ERROR = 1; // external network error - other socket connection error
	public static int READ_ERROR = 2; // socket read error
	public static String THIS_APK_ID = "";

	/**
	 * Context Object
	 */
	static Context mContext = null;

	/**
	 * Guards the shared manufacturer and SW version values.
	 */
	private static Object mVarLock = new Object();

	/**
	 * This function must called before access internal functions. 
	 * @param ctx context object
	 */
	public static void SetContextObject(Context ctx)
	{
		// Stored statically for every helper here. Without it most methods return null, "" or
		// false, but the preference methods throw NullPointerException.
		mContext = ctx;
	}
	/**
	 * Returns Context Object reference.
	 * 
	 * @return Context object reference.
	 */
	public static Context GetContextObject() { return mContext; }

	/**
	 * Runs "getprop" and returns the rest of the first line that starts with the given key.
	 * When an error occurs during execution, returns empty string.
	 * 
	 * @param  key string to get value from properties.
	 * @return returns value converted into string. or returns empty sting("")
	 */
	public static String getProp(String key)
	{
		PLog.d("Util::getProp(" + key + ")");

		Runtime runtime = Runtime.getRuntime();

		BufferedReader br = null;
		try{
			Process p = runtime.exec("getprop");
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			while((line = br.readLine()) != null){
				// The key includes the "[name]:" prefix, so only lines starting with it match, and
				// the first match is returned. The value keeps its leading space and brackets,
				// e.g. " [abc]"; convert() strips them.
				if(line.indexOf(key) == 0){ 
					return line.replace(key, ""); 
				}
			}
		}catch(Exception ex){
			PLog.d("getProp() exception : " + ex.toString());
		}finally
		{
			try { if(br != null) br.close(); } catch (IOException e) { }
		}	
		return "";		
	}

	/**
	 * Get current networks type (cellular or wifi) or returns null.
	 * isConnected : indicates if a network is currently connected<br>
	 * isOlleh : indicates if a MOBILE Olleh or not
	 * 
	 * @return current networks type(wifi or cellular network), connection and olleh status or returns null.
	 */
	public static NET_INFO getNetworkInfo()
	{
		Context ctx = GetContextObject();
		if(ctx == null) return null;

		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		NET_INFO info = new NET_INFO();
		if(ni == null)
		{
			// With no active network, extraInfo stays null and isOlleh false; in every other case
			// extraInfo is at least "".
			info.status = NET.DISABLE;
			info.netType = -1;
		}
		else
		{
			String extra = ni.getExtraInfo();
			info.status = ni.isConnected() ? NET.CONNECTED : NET.DISCONNECTED;

			int type = ni.getType();
			PLog.d("getNetworkInfo: Network Type > " + Util.getNetworkName(type));

			info.netType = type;
			if(extra != null) info.extraInfo = extra; else info.extraInfo = "";
			if(type == ConnectivityManager.TYPE_WIFI) 
			{
				info.isOlleh = false;
			}
			else if(type == ConnectivityManager.TYPE_MOBILE)
			{
				TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
				String networkOperator = tm.getNetworkOperator();
				// Exact match of the registered operator code; any other code, or none, gives
				// false.
				boolean olleh = "45008".equals(networkOperator);
				info.isOlleh = olleh;
			}
			else
			{
				info.isOlleh = false;
			}
		}
		PLog.d("getNetworkInfo() status : " + info.status + ", isOlleh : " + info.isOlleh);
		return info;
	}

	private static String getNetworkName(int type)
	{
		// Used only for logging: every type other than mobile and WiMAX is logged as "WIFI".
		String name = "";
		switch(type)
		{
		case ConnectivityManager.TYPE_MOBILE:
			name = "MOBILE";
			break;
		case ConnectivityManager.TYPE_WIMAX:
			name = "WIBRO" ;
			break;
		default:
			name = "WIFI";
			break;
		}
		return name;
	}

	/**
	 * If wifi connection exists, connected SSID will be returned.
	 * 
	 * @return SSID of connected wifi network. If does not exist, empty string("").
	 */
	public static String getWifiSSID() 
	{
		Context ctx = GetContextObject();
		if(ctx == null) return "";
		
		WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		String name = "";
		if(wifiInfo != null) {
			name = wifiInfo.getSSID();
			if(name == null) name = "";
		}
		
		PLog.d("Util::getWifiSSID() return " + name);
		return name;
	}

	/**
	 * If wifi connection exists, IP of connected network will be returned.
	 * 
	 * @return IP of Wi-Fi connected network. If does not exist, empty string ("").
	 */
	public static String getWifiIP()
	{
		Context ctx = GetContextObject();
		if(ctx == null) {
			return ""; 
		}

		WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		String ip = "";
		if(wifiInfo != null) {
			int ipAddress = wifiInfo.getIpAddress();

			ip = String.valueOf((ipAddress & 0xff)) + "." + String.valueOf((ipAddress >> 8 & 0xff)) + "."
					+ String.valueOf((ipAddress >> 16 & 0xff)) + "." + String.valueOf((ipAddress >> 24 & 0xff));
		}

		PLog.d("Util::getWifiIP() return " + ip);
		return ip;
	}

	/**
	 * Get IP address of currently connected network AP.
	 * If does not exist, empty string(""). 
	 * 
	 * @return IP address of network AP connected now.
	 */
	public static String getMobileIP()
	{
		String ip = "";
		try
		{
			boolean brk = false;
			for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
  
					ip = inetAddress.getHostAddress();
					if(ip == null)
					{
						ip = "";
						continue;
					}

					// Only the IPv4 loopback and any-address are skipped, so an IPv6 address may
					// be returned. If nothing qualifies, the last address seen is returned, which
					// may be loopback; an exception leaves the value from before it.
					if(!ip.equals("127.0.0.1") && !ip.equals("0.0.0.0"))
					{
						brk = true;
						break;
					}
				}
				if(brk == true)
					break;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		PLog.d("Util::getMobileIP() return " + ip);
		return ip;
	}
	
	/**
	 * Exactly identical IP is exist, true. Else false. If null or "", true.	
	 * 
	 * @return if exists corresponding IP in DeviceIP, true. else false.
	 */
	public static boolean isExistIP(String compareip) {
		PLog.d("Util::isExistIP(" + compareip + ")");
		
		// A null or empty address counts as present. Otherwise the match is exact string equality
		// against each interface address.
		if( compareip == null || "".equals(compareip) ) {
			return true;
		}
		
		try {
			for(Enumeration<NetworkInterface> enIf = NetworkInterface.getNetworkInterfaces(); enIf.hasMoreElements();) {
				NetworkInterface intf = enIf.nextElement();
				for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					String ip = inetAddress.getHostAddress();
					
					if( ip != null ) {
						// 문자열 정확히 일치
						if( ip.equals(compareip) ) {
							PLog.d("isExistIP >> identical is exist.");
							return true;
						}
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		PLog.d("isExistIP >> identical is not exist.");
		return false;
	}

	/**
	 *  It's made for printing char array for hex value.
	 * @param b byte array you want to print
	 */
	public static void dump(byte[] b) {
		try {
			if (b == null)
				return;
 
			StringBuffer dbMsg = new StringBuffer(b.length * 2);
 
			String hexStr;
			for (int i = 0; i < b.length; i++) {
				// The leading "0" pads single hex digits: 0x0A gives "0A" and 0xFF gives "FF".
				// Output has 16 space-separated bytes per line.
				hexStr = "0" + Integer.toHexString(b[i] & 0xff);
				if (i != 0 && (i % 16) != 0) {
					dbMsg.append(" ");
				}
				dbMsg.append(hexStr.substring(hexStr.length() - 2).toUpperCase());
				if ((i + 1) % 16 == 0) {
					dbMsg.append("\n");
				}
			}
			PLog.d("******************** DUMP *********************");
			PLog.d(dbMsg.toString());
			PLog.d("***********************************************");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * For connection retry period increase treatement of connection error,
	 * error type should be determined. If connection error is occured in connection,
	 * it will be returned variable value of network error type, which is increase state.
	 * 
	 * @param  Exception occurred object during socket connection.
	 * @return HOST_ERROR | SOCKET_ERROR(not use) | READ_ERROR(not use) | -1(other error)
	 */
	public static int mustIncConnectPeriod(Exception e) {
		int type = -1;

		// ConnectException and NoRouteToHostException are SocketException subclasses, so they must
		// be tested before the SocketException branch. Only HOST_ERROR or -1 is ever returned.
		if (e instanceof ConnectException || e instanceof NoRouteToHostException) {
			type = HOST_ERROR;
		} else if (e instanceof SocketException) {
			String msg = e.getMessage();
			if(msg != null && msg.contains("Invalid argument")){
				type = HOST_ERROR;
			}
		} else if (e instanceof UnknownHostException) {
			type = HOST_ERROR;
		} else if (e instanceof SocketTimeoutException) {
			type = HOST_ERROR;
		}
		return type;
	}

	/**
	 * Represents DeviceInfo object.<br>
	 * <br>
	 * For Each device information, It will be sent to server.<br>
	 * In case it cann't be aquired, return empty string("").
	 */
	public static class DeviceInfo {
		/**
		 * Model name.
		 */
		public String sModel = "";
		/**
		 * Manufacturer of device.
		 */
		public String sManufac = "";
		/**
		 * Android OS Version.
		 */
		public String sOsVer = "";
		/**
		 * Device's phone number.
		 */
		public String sPhoneNum = "";
		/**
		 * Device id, IMEI or MEID.
		 * If can't receive IMEI or something else, MAC address will be sent.
		 */
		public String sDeviceid = "";
		/**
		 * Operator name. (SKT, KT, LGT)
		 */
		public String sNetOperator = "";
		/**
		 * SW version of device.
		 */
		public String sSwVer = "";
		/**
		 * Operator of SIM.
		 */
		public String sSimOperator = "";
	}

	/**
	 * Length of MEID(Mobile Equipment Identifier)
	 */
	public static final int DEVICEID_LEN_MEID = 14;
	/**
	 * Length of IMEI(International Mobile Equipment Identity) number.
	 */
	public static final int DEVICEID_LEN_IMEI = 15;

	/**
	 * Get device information. All device information is included in returned DeviceInfo object.
	 * If MEID or IMEI cann't be aquired, MAC address will be used instead.
	 * 
	 * @return When success - all device infomations included in DeviceInfo infomation.<br>
	 *         When no context is set, return null.
	 */
	public static DeviceInfo getDeviceInfo()
	{
		DeviceInfo devInfo = new DeviceInfo();
		devInfo.sModel = Build.MODEL;
		
		// Read under the lock because the background thread in getProperties writes these fields.
		synchronized(mVarLock) {
			devInfo.sManufac = Common.Variables.MANUFACTURER;
			devInfo.sSwVer = Common.Variables.SW_VERSION;
		}
		
		devInfo.sOsVer = Build.VERSION.RELEASE;
		
		Context ctx = GetContextObject();
		// Build values are filled first, but without a context the whole result is discarded and
		// null returned.
		if(ctx == null) {
			return null;
		}
		
		TelephonyManager telManager = (TelephonyManager)(ctx.getSystemService(Context.TELEPHONY_SERVICE));

		String number = telManager.getLine1Number();
		if(number == null) number = "";
		devInfo.sPhoneNum = number;

		String id = telManager.getDeviceId();
		// Falls back to the MAC address when no device id is available; a failure there leaves an
		// empty id.
		if(id == null || id.equals(""))
		{
			MacAddr macaddr = new MacAddr(ctx);
			String strMac = "";
			try {
				strMac = macaddr.getMacAddress(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (strMac == null) strMac = ""; 
			devInfo.sDeviceid = strMac;
		}else{
			devInfo.sDeviceid = id;
		}

		String netOperator = telManager.getNetworkOperatorName();
		if(netOperator == null) netOperator = "";
		devInfo.sNetOperator = netOperator;

		String simName = telManager.getSimOperator();
		if(simName == null) simName = "";
		devInfo.sSimOperator = simName;

		return devInfo;
	}

	/**
	 * In case variable have current values, returns immediately true.<br>
	 * (While Thread acquires properties, return true; when a new thread is started, return false)
	 * 
	 * @return When is variable not empty, return true. If empty string value, return false.
	 */
	public static boolean getProperties() {
		boolean success = true;
		PLog.d("Util::getProperties()");
		
		synchronized(mVarLock) {
			// Returns without starting a thread when both values are already known, or when
			// IS_THREAD_DIED is false, meaning a reader thread is still running.
			if( !"".equals(Common.Variables.MANUFACTURER) && !"".equals(Common.Variables.SW_VERSION) ) {
				PLog.i("getProperties: exists and return true.");
				return success;
			}
			
			if( !Common.Variables.IS_THREAD_DIED ) {
				PLog.i("getProperties: block and return true.");
				return success;
			}
		}
		
		// read manufacturer and SW version in the background
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String manufac = "";
				String key = "";
				
				Common.Variables.IS_THREAD_DIED = false;
				
				// The manufacturer is fetched only while empty, and SW_VERSION only while empty
				// and a key was chosen. If no manufacturer branch matches, SW_VERSION stays empty,
				// so each later call starts another thread.
				if( "".equals(Common.Variables.MANUFACTURER) ) {
					manufac = Util.getProp("[ro.product.manufacturer]:");
					synchronized(mVarLock) {
						Common.Variables.MANUFACTURER = (manufac!=null) ? convert(manufac) : ""; 
					}
				}
				else {
					// manufacturer info already exists
					manufac = Common.Variables.MANUFACTURER;
				}

				if( manufac != null && !manufac.equals("") ) {
					manufac = manufac.toUpperCase();
					String model = Build.MODEL.toUpperCase();

					// 단말 제조사 별 버전명 처리
					if(manufac.contains("KTT")) 
						key = "[ro.build.version.swversion]:";
					else if(manufac.contains("SAMSUNG"))
						key = "[ro.build.display.id]:";
					else if(manufac.contains("LG")) 
					{
						if(model.contains("F160K"))
							key = "[ro.lge.swversion]:";
						else 
							key = "[ro.build.lge.version.release]:";
					}
					else if(manufac.contains("PANTECH"))
						key = "[ro.product.baseband_ver]:";
					else if(manufac.contains("DEL"))
						key = "[ro.build.oemversion.main]:";
					else if(manufac.contains("HTC"))
						key = "[ro.product.version]:";
					else if(manufac.contains("MOTO")) 
					{
						if(model.equals("MB861"))
							key = "[ro.build.id]:";
						else 
							key = "[ro.build.version.full]:";
					}
					
					if(!key.equals("") && "".equals(Common.Variables.SW_VERSION)) {
						String swver = Util.getProp(key);
						synchronized(mVarLock) {
							Common.Variables.SW_VERSION = (swver!=null) ? convert(swver) : "";
						}
					}
				}
				
				Common.Variables.IS_THREAD_DIED = true;
			}
		});
		t.start();
		
		return false;
	}

	/**
	 * Trims the value and strips a leading '[' and a trailing ']'.
	 */
	private static String convert(String str)
	{
		String val = "";
		try {
			if(str == null || str.equals("")) return "";

			String temp = str.trim();			
			int s = 0;
			int f = temp.length();
			// Example: " [abc]" gives "abc" and "[]" gives "". A string of only spaces makes
			// charAt throw, and the catch returns the input unchanged.
			if(temp.charAt(0) == '[') s++;
			if(temp.charAt((f-1)) == ']') f--;

			val = temp.substring(s, f);
		} catch (Exception e) {
			e.printStackTrace();
			val = str;
		}
		return val;
	}
	/**
	 * Convert IP type of string "Long" to string "XX.XX.XX.XX"
	 * @param IP string by "long"
	 * @return IP string converted into "XX.XX.XX.XX" format
	 */
	public static String Long2IP(long inet_addr) {
		long ip = inet_addr;
        StringBuilder ret = new StringBuilder();
        ret.append ((ip>>24) & 0xFF).append(".")
           .append((ip>>16) & 0xFF).append(".")
           .append((ip>>8) & 0xFF).append(".")
           .append(ip & 0xFF);
        return ret.toString();
	}
	/**
	 * Check same application package is exists.
	 * @param packageName
	 * @return if exists, true. else false.
	 */
	public static boolean IsExistPackage(String packageName)
	{
		boolean exist = true;
		try{
			Context ctx = Util.GetContextObject();
			// A missing context or an unknown package both throw, and either counts as not
			// installed.
			PackageManager pm = ctx.getPackageManager();
			pm.getPackageInfo(packageName, 0);
		}catch(Exception ex){
			exist = false;
		}
		PLog.i("Util::IsExistPackage("+packageName+") return " + exist);
		return exist;
	}
	/**
	 * Check is client running - is the client's local server socket already bound.
	 * @return true | false
	 */
	public static boolean  IsClientRunning() {
		boolean bRetVal = true;
		try{
			// Binding fails when another process already holds this abstract socket name, which is
			// what signals the client is running. Any exception counts as running, and a
			// successful bind is closed at once so later checks aren't blocked.
			LocalServerSocket sock = new LocalServerSocket("com.wellevik.pa_CLIENT_RUNNING");
			sock.close();
			bRetVal = false;
		}
		catch(Exception ex) {
			bRetVal = true;
		}
		PLog.i("Util::IsClientRunning() return " + bRetVal);
		return bRetVal;
	}
	/**
	 * Check same application package is exists and permission also checked
	 * @param  clientReceived:(Is client receive data [no Network Information])<br>
	 * packageName: Package name of application
	 * @return PKG_E_OK | PKG_E_NOTEXIST | PKG_E_LIBRECV | PKG_E_NOTREADY
	 */
	public static int IsAvailablePackage(boolean bClientReceived, String packageName) {
		int bRetVal = 0;		
		PLog.d("Util::IsAvailablePackage(" + bClientReceived + ", " + packageName + ")");
		
		if (!IsExistPackage(packageName)) {
			bRetVal = PKG_E_NOTEXIST;			
		}
		else {
			if (checkPermission(packageName)) {	// permission 요청한 앱			
				if (bClientReceived) { // Client가 수신해야함
					return Util.PKG_E_OK;
				}
				else {
					// library receives the message
					return PKG_E_LIBRECV;
				}			
			}
			else {	// permission 을 요청하지 않은 앱
				// The result stays 0 (PKG_E_OK) when the package is this one or its monitor socket
				// is held. PKG_E_OVERTIME is never returned here.
				if(!THIS_APK_ID.equals(packageName) && !IsAliveMonitor(packageName))	{
					return PKG_E_NOTREADY;
				}
			}
		}
		return bRetVal;
	}
	/**
	 * Check library is alive according to application
	 * @param packageName: Package name of client
	 * @return true | false
	 */
	public static boolean IsAliveMonitor(String packageName)
	{		
		boolean exist = true;
		// Same probe as IsClientRunning, with a name per package. The one hard-coded package is
		// always reported alive without probing.
		String sName = packageName + "_PUSH_MONITOR";
		// this package is always treated as alive
		if (!"com.kt.ollehtalk".equals(packageName)) {
			try{
				LocalServerSocket sock = new LocalServerSocket(sName);
				sock.close();
				exist = false;
			}
			catch(Exception ex) {
				exist = true;
			}
		}
		PLog.i("Util::IsAliveMonitor("+packageName+") return " + exist);
		return exist;
	}
	/**
	 * Check application is requested permission.
	 * @param packageName
	 * @return True | false
	 */
	public static boolean checkPermission(String packageName) {
		boolean requested = false;
		try{
			int isHave = GetContextObject().getPackageManager().checkPermission("com.kt.pns.permission.RECEIVE",packageName);
			PLog.d("checkPermission: > " + isHave);
			if(isHave == PackageManager.PERMISSION_GRANTED){
				// This package is reported as not requesting the permission even when granted, so
				// IsAvailablePackage sends it down the other branch, where IsAliveMonitor treats
				// it as alive and the result is PKG_E_OK. A missing context is caught here and
				// gives false.
				if ("com.kt.ollehtalk".equals(packageName)) {
					requested = false;
				}
				else {
					requested = true;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}		
		PLog.d("Util::checkPermission(" + packageName + ") return " + requested);
		return requested;	
	}

	public static void SavePref(String s)
	{
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, 0);
		SharedPreferences.Editor ed = prefs.edit();
		try {
			// A null string throws inside the try, so commit() writes no change. mContext must be
			// set or this method throws.
			ed.putString(FIELD_NAME, new String(s.getBytes(), "utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ed.commit();
	}
	public static String GetPref()
	{
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, 0);
		String s = prefs.getString(FIELD_NAME, "");
		return s;
	}		
	/**
	 * Check the IMEI check digit.<br>
	 * If invalid code - return false, if valid code - return true.
	 * 
	 * @param strMeid numeric device id string.
	 * @return  IMEI check result if OK, true else false.
	 */
	public static boolean isInvalidIMEI(String strMeid) {		
		// Returns true when the 15th digit matches the Luhn check digit of the first 14, despite
		// the name. Null throws, and any all-digit string shorter than 15 throws
		// StringIndexOutOfBoundsException; digits after the 15th are ignored.
		boolean ret = false;
		String regex = "[0-9]{" + strMeid.length() + "}";
		if(strMeid.matches(regex)==false) {
			return false;
		}
		
		int imei_sum = 0;
		String imei_code = strMeid.substring(0,DEVICEID_LEN_MEID);
		// Walks the 14 digits right to left, doubling those at odd indexes and adding both digits
		// of any product over 9. Example: 49015420323751 sums to 52, giving check digit
		// (5+1)*10-52 = 8, so 490154203237518 passes.
		for (int cnt = DEVICEID_LEN_MEID-1;cnt >= 0;cnt--) {
			String iCode = imei_code.substring(cnt,cnt+1);
			byte code = Byte.parseByte(iCode);
			if ((cnt+1)%2 == 0) {
				code *= 2;
				if (code > 9) {
					code -= 10;
					imei_sum++;
				}
			}
			imei_sum += code;
		}
		byte imei_shi_sum = (byte)(imei_sum/10);//10자리 숫자
		byte imei_men_sum = (byte)(imei_sum % 10);//일자리 숫자
		String imei_check_digit = null;
		if (imei_men_sum==0) {
			imei_check_digit = Byte.toString(imei_men_sum);
		} else {
			imei_check_digit = Byte.toString((byte)((imei_shi_sum+1)*10 - imei_sum));
		}
		String temp = strMeid.substring(DEVICEID_LEN_MEID, DEVICEID_LEN_IMEI);
		PLog.d("imei check digit : input > " + temp + ", output > " + imei_check_digit);
		if(temp.equals(imei_check_digit)) {
			ret = true;
		}
		return ret;
	}

	public static void SaveConnectionPref(String name, String s)
	{
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_CON_NAME, 0);
		SharedPreferences.Editor ed = prefs.edit();
		try {
			ed.putString(name, new String(s.getBytes(), "utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
			PLog.d("SaveConnectionPref: Exception occurred.");
		}
		ed.commit();
	}
	public static String GetConnectionPref(String name)
	{
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_CON_NAME, 0);
		String s = prefs.getString(name, "");
		return s;
	}	
	/**
	 * Get generation time from notid: the last 18 characters parsed as a number.
	 * @param  notid id string
	 * @return parsed time value, or 0 if it can't be extracted
	 */
	public static long extractTimefromId(String notid)
	{
		long ltime = 0;
		if(notid != null)
		{
			int size = notid.length();
			if(size > 20)
			{
				// Takes the last 18 characters, which always fit in a long. Ids of 20 characters
				// or fewer, or with a non-digit in that tail, give 0.
				int start = size - 18;
				int end = size;
				String stime = "0";
				try{
					stime = notid.substring(start, end);
					ltime = Long.parseLong(stime);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		PLog.d("Util::extractTimefromId() return " + ltime);
		return ltime;
	}
	/**
	 * previeous id and current id includes datetime data and differce value of these value is passed or not.
	 * included to limit value
	 * @param id string1, id string2
	 * @return if allowable, true, else false
	 */
	public static boolean isDeliveryAllowable(String previd, String currid)
	{
		boolean valid = true;
		// Delivery is refused only when the current id is more than 500 ms older than the previous
		// one: a diff of -400 passes and -600 fails. With no readable previous id it always
		// passes; with no readable current id the diff is hugely negative, so it fails.
		final int limit = PreSettings.MSG_ALLOWABLE_TIME_INTERVAL; // 0.5 sec
		long prev_utc_time = getUtcTimefromId(previd);
		long curr_utc_time = getUtcTimefromId(currid);
		if( prev_utc_time != 0 )
		{
			long diff = curr_utc_time - prev_utc_time;
			PLog.d("Util::isDeliveryAllowable: allowable > " + limit + ", diff > " + diff);
			if(diff < limit) valid = false;
		}		
		return valid;
	}
	/**
	 * Convert time value which measured in server into UTC value.
	 * @param  string included NOTID by byte buffer.
	 * @return UTC time.
	 */
	public static long getUtcTimefromId(String id)
	{
		long ltime = 0;
		if(id != null)
		{
			int size = id.length();
			if(size > 20)
			{
				// The last 20 characters hold yyyyMMddHHmmss plus 3 millisecond digits; only the
				// first 17 are read. The id needs at least 21 characters, and any parse error
				// yields 0.
				int start = size - 20;
				int end = size;
				String stime = null;
				try{
					stime = id.substring(start, end);
					PLog.d("getUtcTimefromId: time string > " + stime);
					int start_field = 0;
					int end_field = start_field + 4;
					int year = Integer.parseInt(stime.substring(start_field, end_field));
					start_field = end_field;
					end_field = start_field + 2;
					int month = Integer.parseInt(stime.substring(start_field, end_field));
					start_field = end_field;
					end_field = start_field + 2;
					int day = Integer.parseInt(stime.substring(start_field, end_field));
					start_field = end_field;
					end_field = start_field + 2;
					int hour = Integer.parseInt(stime.substring(start_field, end_field));
					start_field = end_field;
					end_field = start_field + 2;
					int min = Integer.parseInt(stime.substring(start_field, end_field));
					start_field = end_field;
					end_field = start_field + 2;
					int sec = Integer.parseInt(stime.substring(start_field, end_field));			
					start_field = end_field;
					end_field = start_field + 3;
					int mills = Integer.parseInt(stime.substring(start_field, end_field));

					// Calendar months are zero-based, hence month-1. The fields are read in the
					// device's default time zone, and GregorianCalendar is lenient, so an
					// out-of-range field rolls over instead of failing.
					Calendar cal = new GregorianCalendar(year, month-1, day, hour, min, sec);			
					ltime = cal.getTime().getTime() + mills;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		PLog.d("Util::getUtcTimefromId() return " + ltime);
		return ltime;
	}	
}
