/*
 * Broadcast receiver that logs each delivery and reads the intent's action and extras without
 * acting on them.
 */
package kr.co.alrotor.ts.pns.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kr.co.alrotor.ts.trace.Tracer;

/**
 * Receiver for Noti message from PNS.
 */
public class PNSNotifyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Tracer.d(">> PNSNotifyReceiver::onReceive");
		
		String action = intent.getAction();
		Bundle data = intent.getExtras();
	}
	
}
