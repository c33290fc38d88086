/*
 * Callbacks a push client implements to learn about start and stop, registration requests and
 * their results, incoming messages, unregistration, connection state and service status.
 */
package kr.co.alrotor.ts.pns;

/**
 * For receiving callbacks from PNSManager.
 */
public interface IPNSListener {
	
	public void onPNSConnectionState(int state);
	
	public void onPNSStartSuccess();
	public void onPNSStartFailed();
	public void onPNSStopped();
	
	public void onPNSRegisterRequestSuccess();
	public void onPNSRegisterRequestFailed();
	
	public void onPNSRegisterSuccess(String regId);
	public void onPNSRegisterFailed(String detail);
	
	public void onPNSMessage();
	public void onPNSUnregistered();
	
	/**
	 * @param detail An exact error message
	 */
	public void onPNSServiceStatus(int status, String detail);
}
