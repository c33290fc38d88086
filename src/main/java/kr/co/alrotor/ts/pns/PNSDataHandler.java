/*
 * Turns push library messages into listener calls. Each Message's data Bundle carries an int under
 * "data_type" that selects which callback to fire and which further keys to read. Being a Handler
 * built with the default constructor, it processes messages on the looper of the thread that
 * created it. The listener can be swapped with setListener, and it must be non-null whenever a
 * known type arrives.
 */
package kr.co.alrotor.ts.pns;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.wellevik.lib.PushApis;

import kr.co.alrotor.ts.trace.Tracer;

/**
 * For receiving callbacks from PNSManager. Used by PNSManager to notify to Service.
 */
public class PNSDataHandler extends Handler {
	
	private IPNSListener listener;

	public PNSDataHandler(IPNSListener listener) {
		this.listener = listener;
	}
	
	public void setListener(IPNSListener listener) {
		this.listener = listener;
	}
	
	/*
	 * For receiving callbacks from PNSManager and dispatching its stuff to IPNSListener.
	 */
	@Override
	public void handleMessage(Message msg) {
		Bundle data = msg.getData();
		
		// A Bundle with no "data_type" key yields 0 here.
		int dataType = data.getInt("data_type");
		
		Tracer.d(">> PNSDataHandler::handleMessage");
		switch (dataType) {
		case PushApis.DATA_TYPE.ON_REGISTER:
			Tracer.d(">> PNSDataHandler::handleMessage ON_REGISTER");
			
			int result = data.getInt("result");
			Tracer.d(">> result : " + result);
			
			String eval = "";
			// On success the "reg_id" string is passed on; otherwise the "detail" text is passed
			// to the failure callback.
			if (PushApis.RESULT.SUCCESS == result) {
				eval = data.getString("reg_id");
				listener.onPNSRegisterSuccess(eval);

			} else {
				eval = data.getString("detail");
				listener.onPNSRegisterFailed(eval);
			}

			Tracer.d(">> PNSDataHandler::handleMessage ON_REGISTER: " + eval);
			break;

		case PushApis.DATA_TYPE.ON_MESSAGE:
			Tracer.d(">> PNSDataHandler::handleMessage ON_MESSAGE");
			
			Tracer.d(">> msg id : " + data.getString("push_msg_id"));
			Tracer.d(">> msg data : " + data.getString("push_msg_data"));
			// The message id and payload are only logged, and the listener is called with no
			// arguments.
			listener.onPNSMessage();
			
			break;

		case PushApis.DATA_TYPE.ON_SERVICE_STATUS:
			Tracer.d(">> PNSDataHandler::handleMessage ON_SERVICE_STATUS");
			int status = data.getInt("status");
			Tracer.d(">> status : " + status);
			String detail = data.getString("detail");
			Tracer.d(">> detail : " + detail);
			// The status code and detail text are passed on as they came, and detail may be null
			// if the key is absent.
			listener.onPNSServiceStatus(status, detail);
			
			break;

		case PushApis.DATA_TYPE.ON_UNREGISTERED:
			Tracer.d(">> PNSDataHandler::handleMessage ON_UNREGISTERED");
			listener.onPNSUnregistered();
			break;
		// Unknown types are logged and dropped without any listener call.
		default:
			Tracer.d(">> PNSDataHandler::handleMessage UnknownType");
			break;
		}		
	}
}
