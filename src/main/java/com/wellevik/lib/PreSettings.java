package com.wellevik.lib;

import android.os.Environment;

public final class PreSettings {
    /***************************************
     * Variables.
     ***************************************/

    // INTERNAL TEST SETTING !!
    public static final boolean BUILD_INTERNAL_TEST = false; // if internal else external..
    public static final String LB_INTERNAL_TEST = "192.168.1.120";
    public static String LB_SERVER_HOSTNAME = ""; // if you want to use static lb server host then uses..
    public static boolean USE_FILELOG_DEBUG = false; // file log
    public static boolean USE_LOGCAT_MANAGER = false; // logcat

    public static final byte LIB_VER_MAJOR = 1;
    public static final byte LIB_VER_MINOR = 5;
    public static final byte AGENT_VER_MAJOR = 1; 
    public static final byte AGENT_VER_MINOR = 5;
    
    /**
	 * select currently connected server by network environment
	 */
    public static final boolean DIRECTLY_CONNECT_TO_PUSH = false; 
	
	public static final long INIT_LOG_FILTER = 2; 
    
    /***************************************
	 * Constants.
	 ***************************************/
	/** Log파일 설정 */
	public static final String LOG_FILE_NAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/kt_push.log"; 
	public static final int MSG_ALLOWABLE_TIME_INTERVAL = -500; 
    public static final String LB_HOSTNAME_KT = "ilb.push-lb.example"; // LB host (operator network)
    public static final String LB_HOSTNAME_NOT_KT = "olb.push-lb.example"; // LB host (other networks)
    public static final int LB_SERVER_PORT = 15000; 
    
    /***************************************
     * Timeout Constant variables.
     ***************************************/
    public static final int SOCKET_CONN_TIMEOUT = 10000; // 10 sec
    public static final int SOCKET_READ_TIMEOUT = 30000; // 30 sec
    public static final int MQTT_BASETHREAD_JOIN_TIMEOUT = 30000; // 30 sec
    public static final int KEEPALIVE_RESPONSE_TIMEOUT = 20000; // 20 sec
    public static final int REGISTER_RESPONSE_TIMEOUT = 30000; // 30 sec

	public static final int CLIENT_WAKEUP_ALARM_INTERVAL = (60 * 1000) * 5; // 5 min
}
