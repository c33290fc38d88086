/*
 * Listener for hub connection, incoming MCodeData and numeric error codes.
 */
package com.kt.nfclibrary;

import com.kt.nfclibrary.data.MCodeData;

public interface HubCallback {
	
	public abstract void hubConnected();
	
	public abstract void hubData(MCodeData data);
	
	public abstract void hubError(long errorCode);	
}
