package kr.co.alrotor.ts.pns;

import android.content.Context;

import com.wellevik.lib.PushApis;

import kr.co.alrotor.ts.trace.Tracer;

/**
 * Manager class for KT PNS service.
 */
public class PNSManager {

	/// variables

	// Android context
	private Context context;

	// for singleton
	private static volatile PNSManager instance;

	// The KT PNS API.
	private PushApis push;

	/**
	 * If the service already ran or not.
	 */
	private boolean isRunning = false;

	/**
	 * For receiving the PNS callbacks.
	 */
	private PNSDataHandler pnsHandler = null;


	/// methods
	private PNSManager(Context context) {
		// Keeps the application context so the singleton does not hold on to an Activity.
		this.context = context.getApplicationContext();
	}
	
	/**
	 * Double-checked locking on the volatile field. Only the first caller's context is kept, and
	 * later arguments are ignored.
	 */
	public static PNSManager getInstance(Context context) {
		if (instance == null) {
			synchronized (PNSManager.class) {
				if (instance == null) {
					instance = new PNSManager(context);
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Fetched from the library on first use and then reused.
	 */
	public PushApis getPushAPI() {

		if (push == null) {
			// KT PNS service
			push = PushApis.getSingletonObject(context);

		}

		return push;
	}
	
	public String getPackageName() {
		return context.getPackageName();
	}
	
	/**
	 * @return Returns whether the service running or not.
	 */
	public boolean isRunning() {
		return isRunning;
	}
	
	/**
	 * Starts KT PNS service.
	 * @param listener For receiving callbacks from PNSManager.
	 */
	public void start(IPNSListener listener) {
		
		Tracer.d(">> PNSManager::start");

		// initialize handler for callbacks
		pnsHandler = new PNSDataHandler(listener);

		// call push library api to start push service
		if (getPushAPI().start(pnsHandler, getPackageName())) {
			isRunning = true;
			
			listener.onPNSStartSuccess();

		} else { // push service start fail
			// On failure the handler is dropped, so start can simply be called again.
			isRunning = false;
			pnsHandler = null;
			
			listener.onPNSStartFailed();
		}
	}
	
	/**
	 * Stops KT PNS service.
	 * @param listener For receiving callbacks from PNSManager.
	 */
	public void stop(IPNSListener listener) {
		
		Tracer.d(">> PNSManager::stop");
		
		// State is cleared before the library stop call, so isRunning is already false if stop
		// throws.
		isRunning = false;
		pnsHandler = null;
		
		getPushAPI().stop();

		listener.onPNSStopped();
	}
	
	/**
	 * Registers CP KEY to KT PNS service.
	 * @param listener For receiving callbacks from PNSManager.
	 * @param cpId CP KEY.
	 */
	public void regist(IPNSListener listener, String cpId) {

		Tracer.d(">> PNSManager::regist");
		
		// Runs on an AsyncTask. The request result reaches the listener from a background thread,
		// and the registration id arrives later through PNSDataHandler.
		new PNSOperator(listener, PNSOperator.PNS_OP_REGIST, cpId).execute(this);
	}
}
