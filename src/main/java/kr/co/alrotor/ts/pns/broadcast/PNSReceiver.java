/*
 * Broadcast receiver that forwards every received intent to PNSBaseService.runIntentInService,
 * then sets an OK result.
 */
package kr.co.alrotor.ts.pns.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.alrotor.ts.pns.service.PNSBaseService;
import kr.co.alrotor.ts.trace.Tracer;

/**
 * Receiver as a kind of proxy.
 */
public class PNSReceiver extends BroadcastReceiver {
 
	@Override
	public void onReceive(Context context, Intent data) {
		Tracer.d(">> PNSReceiver::onReceive");
		
		PNSBaseService.runIntentInService(context, data);
		
		// Sets result code OK with no data or extras, which is only reported back when the
		// broadcast is ordered.
		setResult(Activity.RESULT_OK, null, null);
	}
}
