/*
 * Runs one push library operation off the main thread against the PNSManager given to execute. It
 * either sends a registration request with the CP id and package name or queries the connection
 * state, then reports the result to the listener. These callbacks fire on the background thread,
 * not the main thread.
 */
package kr.co.alrotor.ts.pns;

import android.os.AsyncTask;

/**
 * To register CP KEY to KT PNS service, need to do async.
 */
public class PNSOperator extends AsyncTask<PNSManager, Void, Void> {

    public static final int PNS_OP_REGIST = 0;
    public static final int PNS_OP_STATE = 1;

	private IPNSListener listener;
	private int operate;
	private String cpId;
	
	PNSOperator(IPNSListener listener, int operate, String cpId) {
		this.listener = listener;
		this.operate = operate;
		this.cpId = cpId;
	}

    @Override
    protected Void doInBackground(PNSManager... params) {
    	
    	// Only the first argument is used, so execute must be given at least one manager.
    	PNSManager m = params[0];

    	switch(operate) {
    		case PNS_OP_REGIST:
    			boolean result = m.getPushAPI().register(cpId, m.getPackageName());
    			
    			if (result) {
    				listener.onPNSRegisterRequestSuccess();

    			} else { // register request fail
    				listener.onPNSRegisterRequestFailed();
    			}
    			
    			break;
    			
    		case PNS_OP_STATE:
    			int state = m.getPushAPI().getConnectionState();
    			listener.onPNSConnectionState(state);
    			break;
    			
    		// Unrecognised operation codes do nothing.
    		default:
    			break;
    	}

		// Everything is reported inside doInBackground, so no result is carried to onPostExecute.
		return null;
	}
}
