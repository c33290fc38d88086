/*
 * Listener for NFC results: success, an error code, a size overflow with both sizes, and tag data.
 */
package com.kt.nfclibrary;

import com.kt.nfclibrary.data.TagData;

public interface NFCCallback {
		
	public abstract void onSuccess();
	
	public abstract void onFail(long errorCode);	
	
	public abstract void onFailSize(int maxSize, int curSize);
	
	public abstract void tagInfo(TagData des);
}
