/*
 * Mutable holder for a user's secure ID, registration ID, mcode and UserData. Every field starts
 * null until it is set, and App fills the two IDs at startup.
 */
package kr.co.alrotor.ts.data;

import com.kt.nfclibrary.data.UserData;

public class UserInfo {
	private String secId = null;
	private String regId = null;

	private String mcode = null;
	private UserData data = null;

	public String getSecureId() {
		return secId ;
	}
	public void setSecureId(String secId) {
		this.secId = secId;
	}
	public String getRegistrationId() {
		return regId;
	}
	public void setRegistrationId(String regId) {
		this.regId = regId;
	}

	public String getMcode() {
		return mcode;
	}
	public void setMcode(String mcode) {
		this.mcode = mcode;
	}
	public UserData getUserData() {
		return data  ;
	}
	public void setUserData(UserData data) {
		this.data = data;
	}	
}
