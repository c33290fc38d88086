/*
 * Callbacks that report NFC hub connection, data, errors, start and rejection.
 */
package kr.co.alrotor.ts.ktnfc;

import com.kt.nfclibrary.data.MCodeData;

public interface INFCListener {
	void onNFCHubConnected(String msg);
	void onNFCHubData(final MCodeData data);
	void onNFCHubError(long code);
	void onNFCHubStart();
	void onNFCRejected(int reason);
}
