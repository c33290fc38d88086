/*
 * Holds shared mutable static values: the manufacturer and software version strings, and a
 * thread-state flag that starts true.
 */
package com.wellevik.lib;

public class Common {

	public static class Constants {

	}

	public static class Variables {
		public static String MANUFACTURER = ""; 
    	public static String SW_VERSION = ""; 
    	
    	/** Thread상태를 체크하기 위한 플래그 */ 
    	public static boolean IS_THREAD_DIED = true; 
    	
	}
}
