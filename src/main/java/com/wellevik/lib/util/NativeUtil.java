/*
 * Gives Java access to a native library for key generation, raw and Base64 encryption and
 * decryption, and a file log kept on the native side. The static initializer loads the library
 * when the class is first initialized, before any wrapper runs. getFixedKey derives a key from a
 * fixed seed for the encrypt calls, and FLog sets up and writes the native log that PLog.writeLog
 * feeds.
 */
package com.wellevik.lib.util;

/**
 * Java wrappers over native crypto and file-log functions in "wellevik-util". Each public wrapper
 * logs, then delegates. length is the byte count to process, and CheckDevice passes the whole
 * array length.
 */
public final class NativeUtil
{
    public  static final byte ENCRYPT_ID_1 = 0x3c;
    public  static final byte ENCRYPT_ID_2 = 0x5e;
    public  static final byte ENCRYPT_ID_3 = 0x5f;
    public  static final byte ENCRYPT_ID_4 = 0x5d;
    public  static final int ENCRYPT_HDR_SIZE = 6;
    public  static final int ENCRYPT_ID_SIZE = 2;
   
    /**
     * Passes its arguments through unchanged; length is the number of seed bytes to use.
     */
    public static byte[] genKey(byte[] seeds, int length, int count) throws Exception
    {
    	PLog.d("NativeUtil::genKey() len = " + length + ", count = " + count);
    	
    	return GenKey(seeds, length, count);
    }
    
    /**
     * Uses the fixed two-byte seed with count 0. A null or empty native result becomes an
     * Exception, so a caller such as CheckDevice.encryptId gets either a non-empty key or a throw.
     */
    public static byte[] getFixedKey() throws Exception
    {
		PLog.d("NativeUtil::getFixedKey()");
		
	    byte[] seedList = {'0', '0'};	// placeholder seed
		byte[] key = GenKey(seedList, seedList.length, 0);
		if (key == null || key.length <= 0) throw new Exception("native generate key function.");
		PLog.w("getFixedKey: length > " + key.length);
		
		return key;
    }
    
    public static byte[] encrypt(byte[] key, byte[] input, int length) throws Exception
    {
    	PLog.d("NativeUtil::encrypt() len = " + length);
    	
    	return Encrypt(key, input, length);
    }
    
    public static byte[] decrypt(byte[] key, byte[] input, int length) throws Exception
    {
    	PLog.d("NativeUtil::decrypt() len = " + length);
    	
    	return Decrypt(key, input, length);
    }
    
    /**
     * encryptB64 and encryptB64FX call separate natives; CheckDevice uses the FX form.
     */
    public static String encryptB64(byte[] key, byte[] input, int length) throws Exception
    {
    	PLog.d("NativeUtil::encryptB64() len = " + length);
    	
    	return EncryptB64(key, input, length);
    }
    
    public static String encryptB64FX(byte[] key, byte[] input, int length) throws Exception
    {
    	PLog.d("NativeUtil::encryptB64FX() len = " + length);
    	
    	return EncryptB64FX(key, input, length);
    }
    
    public static byte[] decryptB64(byte[] key, byte[] input, int length) throws Exception
    {
    	PLog.d("NativeUtil::decryptB64() len = " + length);
    	
    	return DecryptB64(key, input, length);
    }

    private static native byte[] GenKey(byte[] seeds, int length, int count);
    private static native byte[] Encrypt(byte[] key, byte[] input, int length);
    /**
     * In both decrypt natives the parameter named output receives the input bytes passed by the
     * public wrappers.
     */
    private static native byte[] Decrypt(byte[] key, byte[] output, int length);
    private static native String EncryptB64FX(byte[] key, byte[] input, int length);
    private static native String EncryptB64(byte[] key, byte[] input, int length);
    private static native byte[] DecryptB64(byte[] key, byte[] output, int length);
    private static native void Log(String s);
    private static native void SetName(String s);
    private static native void SetNative(boolean b);
    private static native void Clear();
    
    public static class FLog
    {
	    public static void setName(String filename)
	    {
	    	PLog.d("NativeUtil::FLog::setName(" + filename + ")");
	    	
	    	SetName(filename);
	    }
	    
	    public static void setNative(boolean active)
	    {
	    	PLog.d("NativeUtil::FLog::setNative(" + active + ")");
	    	
	    	SetNative(active);
	    }
	    
	    /**
	     * Unlike the other wrappers, this one logs nothing through PLog. PLog.writeLog calls it,
	     * so a PLog.d here would re-enter writeLog on every message.
	     */
	    public static void log(String msg) throws Exception
	    {
	    	Log(msg);
	    }
	    
	    public static void clear() throws Exception
	    {
	    	PLog.d("NativeUtil::FLog::clear()");
	    	
	    	Clear();
	    }
    }

    /**
     * A failed load raises an Error, which the catch (Exception) blocks in callers do not catch.
     */
    static
    {
    	System.loadLibrary("wellevik-util");
    }
}
