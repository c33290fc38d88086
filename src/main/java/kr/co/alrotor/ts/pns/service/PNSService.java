package kr.co.alrotor.ts.pns.service;

import android.content.Context;
import android.content.Intent;

import kr.co.alrotor.ts.trace.Tracer;

/**
 * Service class to process PNS message.
 */
public class PNSService extends PNSBaseService {
	
	/**
	 * Sender ID passed to the base service (empty).
	 */
	private static final String sendID = "";
	
	public PNSService() {
		super(sendID);
		
		Tracer.d(">> PNSService::");
	}

	/**
	 * Incoming PNS messages and errors are only logged here, and no notification is posted.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Tracer.d(">> PNSService::onMessage");
	}

	@Override
	public void onError(Context context, String errorId) {
		Tracer.d(">> PNSService::onError");
	}	
}
