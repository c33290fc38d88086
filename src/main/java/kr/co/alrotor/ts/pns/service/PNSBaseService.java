package kr.co.alrotor.ts.pns.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import kr.co.alrotor.ts.trace.Tracer;

/**
 * Runs the PNS intents that PNSReceiver hands on, one at a time on the service's worker thread:
 * an intent with an "error" extra goes to onError, any other to onMessage.
 */
public abstract class PNSBaseService extends IntentService {

	public static final String EXTRA_ERROR = "error";

	protected PNSBaseService(String senderId) {
		super("PNSService-" + senderId);
	}

	/**
	 * Starts {@link PNSService} with a copy of the intent.
	 */
	public static void runIntentInService(Context context, Intent intent) {
		Tracer.d(">> PNSBaseService::runIntentInService " + intent.getAction());
		context.startService(new Intent(intent).setClass(context, PNSService.class));
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String error = intent.getStringExtra(EXTRA_ERROR);
		if (error != null) {
			onError(getApplicationContext(), error);
		} else {
			onMessage(getApplicationContext(), intent);
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);
}
