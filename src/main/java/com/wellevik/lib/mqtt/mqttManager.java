/*
 * Keeps one push connection alive on a worker thread: it asks a load-balancer for a push server
 * (or reuses saved server details), connects an MQTT client to it, keeps it alive with
 * alarm-driven pings, and passes registration results and pushed messages to the
 * IMQTTEventReciever. The worker loop runs the handler for mClientState, waits on mClntStateLock
 * for up to 4 s, then delivers one queued item. MQTT callbacks, the broadcast receiver for ping
 * alarms and connectivity changes, the ping-response Handler and registration timeouts run on
 * other threads. They take mClntStateLock, then either queue data and notify the worker or end the
 * loop through stopMqttThread. Start launches the thread and Stop ends and joins it. When the loop
 * ends, the worker fails pending registrations, releases alarms, receivers, timers and the client,
 * and reports OnSetState(false, bUseTimeRange).
 */
package com.wellevik.lib.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LocalServerSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.wellevik.lib.PreSettings;
import com.wellevik.lib.ipc.IMQTTEventReciever;
import com.wellevik.lib.ipc.IMQTTManager;
import com.wellevik.lib.ipc.RequestData;
import com.wellevik.lib.lb.SPLBData;
import com.wellevik.lib.lb.SPLBRequest;
import com.wellevik.lib.util.Base64Coder;
import com.wellevik.lib.util.CheckDevice;
import com.wellevik.lib.util.NativeUtil;
import com.wellevik.lib.util.PLog;
import com.wellevik.lib.util.Util;
import com.torroro.mqtt.IMqttClient;
import com.torroro.mqtt.MqttClient;
import com.torroro.mqtt.MqttPuback;
import com.torroro.mqtt.MqttSimpleCallback;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Acts at once as the manager called through IMQTTManager, the MQTT client's callback, the Handler
 * callback for ping timeouts, and the listener for registration timeouts, so all of them share the
 * fields below.
 */
public class mqttManager implements IMQTTManager, MqttSimpleCallback, Handler.Callback, RegiTimerQueue.RegiTimerQListener {
	/**
	 * Action of the alarm broadcast set by scheduleKeepalivePing; mMqttReceiver answers it by
	 * sending one ping.
	 */
	public static final String ACTION_MQTTPING = "com.wellevik.lib_MQTTPING";
	
	// Request message types
	public static final String REGISTER_ACTION   = "MQTT_REGISTER";
	public static final String UNREGISTER_ACTION = "MQTT_UNREGISTER";

	/**
	 * Boolean extra read by the receiver; when it is false or absent, the ping interval is grown
	 * before pinging. The intent built in scheduleKeepalivePing carries no such extra, so alarm
	 * pings read false.
	 */
	public static final String EXTRA_CLIENT_SENT = "client_sent";
	
	// State I/F
	IMQTTEventReciever m_iEvent = null;
		
	// Flag
	boolean bRun  = false;
	/**
	 * bRun keeps the worker loop going and is what isMqttProcessWorkable reports. Once
	 * stopMqttThread sets bStop, run() no longer sets bRun true, so a worker started afterwards on
	 * this instance skips its loop and goes straight to cleanup.
	 */
	boolean bStop = false;
	
	// Connection I/F for push server
	IMqttClient mMqttClient = null;
	/**
	 * Device id, used as the MQTT client id, as the load-balancer request id, as the seed for the
	 * registration-id key, and for the CheckDevice first-connection check.
	 */
	String mDeviceId = null;
	/**
	 * Device description sent in PushCData on connect; it is filled by setDeviceInfoVariables.
	 */
	String mDeviceInfo = null;
	/**
	 * The worker's states. Only PUSH_DISCONNECTED, PUSH_CONNECTING and PUSH_CONNECTED have loop
	 * handlers; LB_CONNECTING is held only inside On_MQTTDisconnect while the load-balancer step
	 * runs.
	 */
	public class STATE {
		public static final int LB_CONNECTING = 0;
		public static final int PUSH_CONNECTING = 1;
		public static final int PUSH_CONNECTED = 2;
		public static final int PUSH_DISCONNECTED = 3;
	}
	
	/**
	 * Text reported to the listener by getMQTTInfo; both connecting states report the same
	 * CONECTING value.
	 */
	public final class STATE_STRING {
		public static final String CONECTING = "CONECTING";
		public static final String CONNECT = "CONNECT";
		public static final String DISCONNECT = "DISCONNECT";
	}

	/**
	 * Separator between the fields of mDeviceInfo.
	 */
	final String DELIMITER = "|*|"; 
	
	/**
	 * Set only while requestPushInfo is talking to the load-balancer, so that cancelPushInfo on
	 * another thread can shut the request down.
	 */
	SPLBRequest mSPLB = null;
	/**
	 * Push server address and port, taken from a load-balancer reply or from saved preferences;
	 * connectToPush builds its connection spec from them.
	 */
	String mPushServerIP = "";
	int mPushServerPort = 0;
	/**
	 * Snapshot of the network taken when a connection attempt starts; the connectivity branch of
	 * the receiver compares later network state against it.
	 */
	private ConnectedInfo mConnectedInfo = new ConnectedInfo();
	
	/**
	 * Time range from the server. It defaults to 3, InitMqttConnectionInfo resets the saved value
	 * to 3, and a zero value is never accepted from a reply or from saved info.
	 */
	int mTimeRange = 3;
	/**
	 * Set only when connectionLost reports an end of stream, cleared on each successful connect,
	 * and passed to OnSetState when the loop ends.
	 */
	boolean bUseTimeRange = false;
	/**
	 * Last message id passed in by the constructor; it is used on connect when this is not the
	 * client package.
	 */
	String mMSGLastID = "";
	
	/**
	 * True while an alarm ping cycle is active. The receiver re-arms the next alarm only while
	 * this is true, and On_MQTTConnecting starts a cycle only when it is false.
	 */
	boolean mIsPingScheduled = false;	
	/**
	 * Waits for a ping reply. If pingReplied does not cancel it in time, it posts to mHandler and
	 * the connection is treated as dead. Always guarded by mTimerLock.
	 */
	Timer mPingRespTimer = null;
	Object mTimerLock = new Object();
	
	/**
	 * Built with the thread that constructs the manager, so handleMessage runs on that thread's
	 * Looper.
	 */
	Handler mHandler = new Handler(this);
	
	/**
	 * One timer per package with a registration in flight; when a reply does not come in time,
	 * onRegiTimerExpired is called.
	 */
	RegiTimerQueue mRegiTimerQ = new RegiTimerQueue(this);
	
	/**
	 * mClntStateLock guards state checks in callbacks and is also the monitor the worker waits on;
	 * notify on it wakes the worker early.
	 */
	int mClientState = STATE.PUSH_DISCONNECTED;
	Object mClntStateLock = new Object();
	
	// Data Queue
	MqttQueue mQueue = new MqttQueue();
	
	/**
	 * Holds the adaptive keep-alive values and the connect and back-off timing used throughout.
	 */
	AdaptiveRule adapt = new AdaptiveRule();
	
	/**
	 * Created only for the client package and null otherwise, so every use sits behind
	 * mIsClientPackage.
	 */
	MsgIdStore mMsgIdStore = null;
	boolean mIsClientPackage = false;
	
	/**
	 * Formats a major and minor version, for example 1 and 5 become "1.5".
	 */
	final String VERSION_FORMAT = "%s.%s";
	
	/**
	 * Runs on the main thread, because it is registered without a Handler, and drives both the
	 * alarm ping cycle and the reactions to network changes.
	 */
	private BroadcastReceiver mMqttReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent gives a null action, which matches neither branch and is ignored.
			String action = (intent != null) ? intent.getAction() : null;
			PLog.d("mMqttReceiver() action = " + action);
			if (ACTION_MQTTPING.equals(action)) {
				boolean isClientSent = intent.getBooleanExtra(EXTRA_CLIENT_SENT, false);
				PLog.d("mMqttReceiver: client sent > " + isClientSent);
				// Pings only while the worker loop is running; a stopped manager ignores a late
				// alarm.
				if (isMqttProcessWorkable()) {
					if (mMqttClient != null) {
						try {
							long startTime = System.currentTimeMillis();

							if (!isClientSent) {
								adapt.MakingPingTimeIncrease(mConnectedInfo.isMobileNet());
							}
							
							PLog.d("send ping...");
							// The ping carries the current adaptive keep-alive, which may just
							// have grown above.
							mMqttClient.ping(adapt.GetKeepAlive());
							PLog.d("send ping success >> " + adapt.GetKeepAlive());
														
							// If this fires, handleMessage gets message 0 and treats the ping as
							// unanswered.
							TimerTask mTimerTask = new TimerTask() {
								@Override
								public void run() {
									mHandler.sendEmptyMessage(0);
								}
							};							
							
							synchronized (mTimerLock) {
								// a ping still waiting for its reply gives way to this one
								if (mPingRespTimer != null) {
									mPingRespTimer.cancel();
								}
								mPingRespTimer = new Timer();
								// How long to wait for the ping reply before the connection is
								// dropped.
								long delay = PreSettings.KEEPALIVE_RESPONSE_TIMEOUT;
								mPingRespTimer.schedule(mTimerTask, delay);
								PLog.d("schedule ping response timer : " + delay);
							}
							
							// Re-arms the next alarm minus the time spent sending this ping. For
							// example, with a 300 s keep-alive and a ping that took 120 ms, the
							// next alarm is set 299 880 ms ahead.
							if (mIsPingScheduled) {
								long elapsedTime = System.currentTimeMillis() - startTime;								
								scheduleKeepalivePing(true, (int)elapsedTime);
							}
							
						} catch (Exception e) {
							// A failed ping tears the connection down only when it was fully
							// connected; in other states the failure is only logged.
							e.printStackTrace();
							PLog.d("send ping : exception occurred!!!");
							synchronized (mClntStateLock) {
								PLog.d("mMqttReceiver: client state > " + getStateName(mClientState));
								if (mClientState == STATE.PUSH_CONNECTED) {
									cancelAllMqttTimer(false);
									stopMqttThread(false);
								}
							}
						}
					} else {
						// Running but with no client object, the loop is stopped so the next
						// worker start reconnects from scratch.
						synchronized (mClntStateLock) {
							stopMqttThread(false);
						}
					}
				}
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				// Network changes are ignored while disconnected, because On_MQTTDisconnect takes
				// a fresh snapshot anyway.
				synchronized (mClntStateLock) {
					PLog.d("mMqttReceiver: client state > " + getStateName(mClientState));
					if (mClientState != STATE.PUSH_DISCONNECTED) {
						Util.NET_INFO netInfo = Util.getNetworkInfo();
						PLog.i("mMqttReceiver: network status > " + netInfo.status + 
								", type > " + netInfo.netType + 
								", extra info > " + netInfo.extraInfo);
						
						PLog.i("########## ConnectedInfo Object ##########");
						PLog.i("Type       : " + mConnectedInfo.mNetType   );
						PLog.i("IP         : " + mConnectedInfo.mIP        );
						PLog.i("SSID       : " + mConnectedInfo.mSSID      );
						PLog.i("Extra Info : " + mConnectedInfo.mExtraInfo );
						PLog.i("##########################################");

						// On a change of network type, the server details are saved under the old
						// network's key with the changed flag set. A later lookup on that network
						// type can then reuse them without a load-balancer request, as long as no
						// back-off delay is pending.
						if (netInfo.netType != mConnectedInfo.mNetType) {
							SaveMqttConnectionInfo(mConnectedInfo.isMobileNet(), true);
							stopMqttThread(false);
						} else if (netInfo.status != Util.NET.CONNECTED) {
							if (mClientState == STATE.PUSH_CONNECTED) {
								stopMqttThread(false);
							}
						} else {
							boolean hasToStop = false;
														
							// Mobile is checked by extra info and IP. Any other type is checked by
							// SSID and IP. A match keeps the connection.
							switch (netInfo.netType) {
							case ConnectivityManager.TYPE_MOBILE:
								hasToStop = !(mConnectedInfo.getExtraInfo().equals(netInfo.extraInfo) &&
										Util.isExistIP(mConnectedInfo.getIP()));
								break;
							default:
								hasToStop = !(mConnectedInfo.getSSID().equals(Util.getWifiSSID()) &&
										Util.isExistIP(mConnectedInfo.getIP()));
								break;
							}
							
							PLog.i("mMqttReceiver: hasToStop >> " + hasToStop);
							
							// The same network type but a different carrier info or SSID, or an IP
							// no longer present, counts as a new network; it is saved as changed
							// and the loop stops.
							if (hasToStop) {
								SaveMqttConnectionInfo(mConnectedInfo.isMobileNet(), true);
								stopMqttThread(false);
							}
						}
					}
				}
			}
		}
	};

	/**
	 * sLastKeepAliveTime must parse as a short; null or non-numeric text makes Short.valueOf
	 * throw, and construction fails.
	 */
	public mqttManager(IMQTTEventReciever Event, String sLastID, String sLastKeepAliveTime) {
		PLog.d("mqttManager::mqttManager() sLastKeepAliveTime = " + sLastKeepAliveTime);
		mMSGLastID = sLastID;
		m_iEvent = Event;
		
		// Only the package whose id equals this value counts as the client package; that switches
		// on the message-id store, agent version numbers and the application agent type.
		if ("com.wellevik.pa".equals(Util.THIS_APK_ID)) {
			mIsClientPackage = true;
			mMsgIdStore = new MsgIdStore(Util.GetContextObject());
		}
		
		adapt.SetKeepAlive(Short.valueOf(sLastKeepAliveTime));
		setDeviceInfoVariables();
	}
	
	private void setDeviceInfoVariables() {
		Util.DeviceInfo devInfo = Util.getDeviceInfo();
		
		// String.valueOf and StringBuilder.append turn a null field into the text "null" rather
		// than failing.
		mDeviceId = devInfo.sDeviceid;
		// Fields are joined with "|*|" and the version is appended last, e.g. "model|*|…|*|1.5".
		mDeviceInfo = new StringBuilder(String.valueOf(devInfo.sModel))
			.append(DELIMITER).append(devInfo.sPhoneNum)
			.append(DELIMITER).append(devInfo.sOsVer)
			.append(DELIMITER).append(devInfo.sManufac)
			.append(DELIMITER).append(devInfo.sNetOperator)
			.append(DELIMITER).append(devInfo.sSwVer)
			.append(DELIMITER).append(devInfo.sSimOperator)
			.toString();
		
		String version;
		
		// The client package reports the agent version; any other package reports the library
		// version.
		if (mIsClientPackage) {
			version = String.format(VERSION_FORMAT, PreSettings.AGENT_VER_MAJOR, PreSettings.AGENT_VER_MINOR);
		} else {
			version = String.format(VERSION_FORMAT, PreSettings.LIB_VER_MAJOR, PreSettings.LIB_VER_MINOR);
		}

		mDeviceInfo += (DELIMITER + version);
	}
	
	/**
	 * One queued item is delivered per call, so at most one per worker loop pass. data.result 0 maps to
	 * result 1. A success without an id gets the default detail text.
	 */
	public void AnswerToPushManager() {
		// The empty check and the null check together make a call with nothing queued deliver
		// nothing.
		if (!mQueue.isQueueEmpty()) {	
			MqttData data = mQueue.pullObject();
			if (data != null) {
				int type = data.type;
				PLog.d("AnswerToPushManager: MqttData type > " + type);
				Bundle bundle = new Bundle();
				switch (type) {
				case MqttData.TYPE_REGISTRATION:
					bundle.putInt("data_type", 0);
					// In the bundle, 1 means success. Any nonzero server result, whatever the
					// code, is reported as 0.
					bundle.putInt("result", (data.result != 0) ? 0 : 1);					
					if (data.result == 0 && data.id != null) {
						bundle.putString("reg_id", data.id);
					} else {
						String detail = "";
						// Server codes 4 to 8 get specific text. For example, result 6 gives
						// "blocked CP by server", while an unlisted code such as 2 gives the
						// internal-error text.
						switch (data.result) {
						case 4:
							detail = "CP ID is not exist";
							break;
						case 5:
							detail = "package name is not exist";
							break;
						case 6:
							detail = "blocked CP by server";
							break;
						case 7:
							detail = "blocked application by server";
							break;
						case 8:
							detail = "not supported device condition";
							break;
						default:
							detail = "server internal error occurred";
							break;
						}
						bundle.putString("detail", detail);
					}
					break;
				case MqttData.TYPE_MESSAGE:
					bundle.putInt("data_type", 1);
					// The message id is always sent; payload bytes are added only when
					// publishArrived copied a non-empty payload.
					bundle.putString("push_msg_id", data.id);
					if (data.payload != null) {
						bundle.putByteArray("push_msg_data", data.payload);
					}
					break;								
				// An unknown type still reaches OnMessage, with an empty bundle.
				default:
					break;
				}
				m_iEvent.OnMessage(data.pkgname, bundle);
			}
		}	
	}

	/**
	 * Sleeps only when nothing is queued, and only in the disconnected or connected state, for up
	 * to 4 s. A notify from a callback or stopMqttThread ends the wait early. In PUSH_CONNECTING
	 * the loop runs on without pausing.
	 */
	private void WaitForRequest() {
		if (mQueue.isQueueEmpty()) {
			synchronized (mClntStateLock) {
				try {
					switch (mClientState) {
					case STATE.PUSH_DISCONNECTED:
						mClntStateLock.wait(4000);
						break;
					case STATE.PUSH_CONNECTED:
						mClntStateLock.wait(4000);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}		
	}

	/**
	 * Worker thread; only one can run at a time across the process, because of the local socket
	 * bound in run.
	 */
	class mqttProcess extends Thread {
		/**
		 * Base state handler with a no-op default, overridden per state in AddHandler.
		 */
		class FSM {
			void DoWork() {}
		}
		
		Map<Integer, FSM> m_mapProcess = null;
		public mqttProcess() {
			AddHandler();			
		}
		
		/**
		 * LB_CONNECTING has no entry, so the loop's lookup for it returns null and nothing runs.
		 */
		public void AddHandler() {
			m_mapProcess = new HashMap<Integer, FSM>();
			m_mapProcess.put(STATE.PUSH_DISCONNECTED, new FSM() {void DoWork() {On_MQTTDisconnect();}});
			m_mapProcess.put(STATE.PUSH_CONNECTED,    new FSM() {void DoWork() {On_MQTTConnect();}});
			m_mapProcess.put(STATE.PUSH_CONNECTING,   new FSM() {void DoWork() {On_MQTTConnecting();}});
		}
		
		/**
		 * With no network connected, the state stays PUSH_DISCONNECTED and the loop retries after
		 * its wait. Otherwise it records the network snapshot and picks the load-balancer host.
		 * Each path after entering LB_CONNECTING sets PUSH_CONNECTING or PUSH_DISCONNECTED before
		 * returning.
		 */
		void On_MQTTDisconnect() {
			Util.NET_INFO netInfo = Util.getNetworkInfo();
			
			if (netInfo.status == Util.NET.CONNECTED) {
				mConnectedInfo.setNetType(netInfo.netType);
				
				if (mConnectedInfo.isMobileNet()) {
					mConnectedInfo.setExtraInfo(netInfo.extraInfo);
					mConnectedInfo.setIP(Util.getMobileIP());					
				} else {
					mConnectedInfo.setSSID(Util.getWifiSSID());
					mConnectedInfo.setIP(Util.getWifiIP());					
				}
				
				// The network-info flag chooses which of two preset load-balancer hostnames
				// requestPushInfo will reach.
				if (netInfo.isOlleh) {
					PreSettings.LB_SERVER_HOSTNAME = PreSettings.LB_HOSTNAME_KT;
				} else {
					PreSettings.LB_SERVER_HOSTNAME = PreSettings.LB_HOSTNAME_NOT_KT;
				}
				
				PLog.d("connect to L/B [" + PreSettings.LB_SERVER_HOSTNAME + ":" + PreSettings.LB_SERVER_PORT + "]");

				setClientState(STATE.LB_CONNECTING);

				// A positive back-off delay means a recent failure: saved server details are
				// dropped and requestPushInfo first waits for that delay. With zero delay, saved
				// details are tried before asking the load-balancer.
				long delayTime = adapt.getLoadBalanceDelayTime();
				if (delayTime > 0) {
					InitMqttConnectionInfo(); // if error occurs in LB connection, then the history data will be deleted.
				} else {
					// Saved details are used only when they were flagged as changed and have a
					// non-empty IP, a nonzero port and a nonzero time range.
					if (LoadMqttConnectionInfo(mConnectedInfo.isMobileNet()) &&
							mPushServerIP != null && !"".equals(mPushServerIP) && 
							mPushServerPort != 0 && 
							mTimeRange != 0) {
						setClientState(STATE.PUSH_CONNECTING);
						return;
					}
				}

				if (requestPushInfo(delayTime)) {
					setClientState(STATE.PUSH_CONNECTING);
				} else {
					setClientState(STATE.PUSH_DISCONNECTED);
				}
			}
		}
		
		/**
		 * Nothing to do while connected; the loop only waits and delivers queued data.
		 */
		void On_MQTTConnect() {
		}
		
		void On_MQTTConnecting() {			
			try {
				// After the connecting time limit, this returns from inside the try, so
				// terminateMqttClient at the end is skipped on this path.
				if (adapt.IsOverConnectingTime()) {
					setClientState(STATE.PUSH_DISCONNECTED);
					return;
				} else {
					// On Wi-Fi the keep-alive restarts at its Wi-Fi minimum on each attempt, while
					// mobile keeps its adapted value.
					if (!mConnectedInfo.isMobileNet()) {
						adapt.SetKeepAlive(AdaptiveRule.KEEPALIVE_TIME_WIFI_MIN); // default keep alive time(300sec) in wifi
					}
					
					long startTime = System.currentTimeMillis();

					// connectToPush returns true or throws, so a failed connect reaches the catch
					// below.
					if (connectToPush()) {
						bUseTimeRange = false;
						adapt.initConnectingTime();
						
						setClientState(STATE.PUSH_CONNECTED);
						
						// Starts the alarm cycle only once per run; the elapsed connect time is
						// taken off the first interval.
						if (!mIsPingScheduled) {
							long elapsedTime = System.currentTimeMillis() - startTime;							
							scheduleKeepalivePing(true, (int)elapsedTime);
						}
						
						// On the first successful connect for this device id, the id is stored and
						// the listener is told.
						if (CheckDevice.IsFirst(mDeviceId)) {
							CheckDevice.SaveID(mDeviceId);
							m_iEvent.OnSaveDeviceId();
						}
						
						// Saved with the changed flag false, so the next reconnect goes to the
						// load-balancer unless a network change sets the flag.
						SaveMqttConnectionInfo(mConnectedInfo.isMobileNet(), false);
						return;
					} else {
						setClientState(STATE.PUSH_DISCONNECTED);
						InitMqttConnectionInfo();
					}
				}
			} catch (Exception e) {
				// A connect exception clears saved details on both networks and feeds a host error
				// into the back-off, so the next round waits before its load-balancer request.
				setClientState(STATE.PUSH_DISCONNECTED);
				InitMqttConnectionInfo(); // error action
				adapt.MakingLoadBalanceTime(Util.HOST_ERROR);
			}
			terminateMqttClient(); // client도 초기화해준다.
		}
		
		/**
		 * The receiver is registered before the loop so that pings and network changes are handled
		 * from the first pass. Each pass runs the state handler, waits, and delivers one queued
		 * item. After the loop, pending registrations are failed before resources are released.
		 */
		void process() throws Exception {
			registerMqttReceiver();
			
			while(bRun)
			{
				FSM fsm = m_mapProcess.get(mClientState);
				if(fsm != null) {
					fsm.DoWork();
				}
				
				// After a stop the wait is skipped, so shutdown is not held up by up to 4 s.
				if (bRun) {
					WaitForRequest(); // Or Automatic Sleep
				}
									
				AnswerToPushManager();
			}
			sendRegisterErrorToAll();
			terminateAllResources();
			m_iEvent.OnSetState(false, bUseTimeRange);
		}
		
		@Override
		public void run() {
			PLog.d("Start MQQT Thread:");
			
			LocalServerSocket serverSocket;
			
			try {
				// Binding a named local socket works as a process-wide lock: a second worker fails
				// to bind while the first holds it, and returns without touching any state.
				serverSocket = new LocalServerSocket("ONLY.ONE.THREAD.MQQT");
			} catch (java.io.IOException e) {
				PLog.d("Already Exist MQQT Thread:");
				return;
			}		
			
			// bRun is set under the lock together with the bStop check, so a Stop that ran earlier
			// leaves bRun false and the loop never starts.
			synchronized (mClntStateLock) {
				if (!bStop) {
					bRun = true;
					m_iEvent.OnSetState(bRun, false);
				}
			}

			// Exceptions from process are swallowed, so the socket below is still closed and
			// another worker can start.
			try {
				process();
			} catch(Exception e) {
				
			}
			
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	
	private mqttProcess mqttMain = null;
	/**
	 * Starts a new worker thread on each call and always returns 0; duplicates exit at the socket
	 * check in run.
	 */
	@Override
	public int Start() {
		PLog.d("mqttManager::Start()");
		mqttMain = new mqttProcess();
		mqttMain.start();
		return 0;
	}
	
	/**
	 * Stops the loop with close set, which also aborts any load-balancer request and disconnects
	 * the client. It then waits for the worker outside the lock, so the worker can take the lock
	 * while it finishes.
	 */
	@Override
	public int Stop() {
		PLog.d("mqttManager::Stop()");
		synchronized (mClntStateLock) {
			stopMqttThread(true);
		}
		
		if (mqttMain != null) {
			try {
				mqttMain.join();
			} catch(Exception e) {
				e.printStackTrace();
			}
			mqttMain = null;
		}
		return 0;
	}

	/**
	 * Every caller in this class holds mClntStateLock, which the notify needs in order to wake a
	 * waiting worker. Only Stop passes close=true; the others leave teardown to the loop's exit
	 * path.
	 */
	private void stopMqttThread(boolean close) {
		PLog.d("stopMqttThread(" + close + ")");
		bRun = false;
		bStop = true;
		if (close) {
			cancelPushInfo();
			disconnectMqttClient();
		}
		try {
			mClntStateLock.notify();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only REGISTER_ACTION is acted on; the request id is used as the package name and CP_ID as
	 * the content-provider id. Any other message is ignored, and the return value is always 0.
	 */
	@Override
	public int OnMessage(RequestData d)
	{
		String sID  = d.GetID();
		String sMSG = d.GetMessage();
		
		PLog.d("mqttManager::OnMessage() " + sID + ":" + sMSG);
		
		if (REGISTER_ACTION.equals(sMSG)) {
			try {
				String sCPID  = (String) d.get("CP_ID");
				
				requestRegister(sCPID, sID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/**
	 * Cancels the alarm and unregisters the receiver first, so no new ping starts while timers,
	 * the load-balancer request and the client are shut down. Items still queued are dropped
	 * without being delivered.
	 */
	public void terminateAllResources() {
		PLog.d("terminateAllResources()");
		scheduleKeepalivePing(false, 0);
		unregisterMqttReceiver();
		cancelAllMqttTimer(false);
		cancelPushInfo();
		terminateMqttClient();
		mQueue.clear();
	}
	
	/**
	 * Each state change is also pushed to the listener as STATE_INFO text.
	 */
	private void setClientState(int state) {
		PLog.d("setClientState(" + getStateName(state) + ")");
		this.mClientState = state;
		this.m_iEvent.OnSetInfo("STATE_INFO", getMQTTInfo());
	}

	/**
	 * * MQTT Connection Status를 String으로 표시
	 * 
	 * @return mClientState에 해당하는 String
	 */	
	private String getMQTTInfo() {
		// The map is rebuilt on each call, and a state with no entry yields null.
		Map<Integer, String> mapState = new HashMap<Integer, String>();
		mapState.put(STATE.LB_CONNECTING, STATE_STRING.CONECTING);
		mapState.put(STATE.PUSH_CONNECTING, STATE_STRING.CONECTING);
		mapState.put(STATE.PUSH_CONNECTED, STATE_STRING.CONNECT);
		mapState.put(STATE.PUSH_DISCONNECTED, STATE_STRING.DISCONNECT);
		String sInfo = mapState.get(this.mClientState);
		return sInfo;
	}

	/**
	 * Used only for logging; unknown values give a fixed text instead of failing.
	 */
	private String getStateName(int state) {
		String name = null;
		switch (state) {
		case STATE.LB_CONNECTING:
			name = "LB_CONNECTING";
			break;
		case STATE.PUSH_CONNECTING:
			name = "PUSH_CONNECTING";
			break;
		case STATE.PUSH_CONNECTED:
			name = "PUSH_CONNECTED";
			break;
		case STATE.PUSH_DISCONNECTED:
			name = "PUSH_DISCONNECTED";
			break;
		default:
			name = "Unknown Client State";
			break;
		}
		return name;
	}
	
	/**
	 * Returns true only when a valid reply has set the server IP, port and time range. A positive
	 * waitTime means waiting first under the lock, and only while still in LB_CONNECTING; Stop's
	 * notify ends the wait early, and the bRun check then abandons the request.
	 */
	public boolean requestPushInfo(long waitTime) {
		PLog.d("requestPushInfo()");
		boolean ok = false;

		if (waitTime > 0) {
			synchronized (mClntStateLock) {
				if (mClientState == STATE.LB_CONNECTING) {
					try {
						PLog.d("load balance connection wait... >> " + waitTime);
						mClntStateLock.wait(waitTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			if (!bRun) {
				return ok;
			}
		}

		// The agent type tells the load-balancer whether the requester is the client package or a
		// library user.
		byte type = mIsClientPackage ? SPLBData.AGENT_TYPE_APPLICATION : SPLBData.AGENT_TYPE_LIBRARY;

		try {
			mSPLB = new SPLBRequest(mDeviceId, type);
		} catch (Exception e) {
			onError(e, false);
			adapt.MakingLoadBalanceTime(Util.HOST_ERROR);
			return ok;
		}

		SPLBRequest.Response resp;

		// The request can fail after the connection is opened, so onError is told to close it.
		try {
			resp = mSPLB.request();
		} catch (Exception e) {
			onError(e, true);
			adapt.MakingLoadBalanceTime(Util.HOST_ERROR);
			return ok;
		}

		// A failure to close returns false without adding to the back-off and leaves mSPLB set.
		try {
			mSPLB.close();
		} catch (Exception e) {
			e.printStackTrace();
			return ok;
		}

		mSPLB = null;

		// Every field is checked: packet length and type, a success result, and a nonzero IP, port
		// and time range. Any mismatch counts as a host error for back-off.
		if (resp.mPacketLength == SPLBData.RESPKT_LENGTH && resp.mPacketType == SPLBData.PKT_TYPE_RES_PUSH_INFO
				&& resp.mResult == SPLBData.RESULT_TYPE_SUCCESS
				&& resp.mServerIp != 0 && resp.mServerPort != 0 && resp.mTimeRange != 0) {
			mPushServerIP = Util.Long2IP(resp.mServerIp);
			mPushServerPort = resp.mServerPort;
			mTimeRange = resp.mTimeRange;

			PLog.d("received: time range = " + mTimeRange);
			PLog.d("received: latest client  version = "
					+ String.format(VERSION_FORMAT, resp.mLatestAntVerMajor, resp.mLatestAntVerMinor));
			PLog.d("received: latest library version = "
					+ String.format(VERSION_FORMAT, resp.mLatestLibVerMajor, resp.mLatestLibVerMinor));

			// The listener receives the new time range as soon as it is accepted.
			m_iEvent.OnWantCloseTimeSendMessage(mTimeRange);
			ok = true;
		} else {
			adapt.MakingLoadBalanceTime(Util.HOST_ERROR);
		}

		return ok;
	}
	
	/**
	 * close is true only once a request object exists whose connection may be open.
	 */
	private void onError(Exception e, boolean close) {
		PLog.d("onError() close=" + close);
		e.printStackTrace();
		if (close && mSPLB != null) {
			try {
				mSPLB.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			mSPLB = null;
		}
	}

	/**
	 * Called from Stop's thread while the worker may be inside request(); shutdown comes before
	 * close, and each is attempted even if the other fails.
	 */
	public void cancelPushInfo() {
		PLog.d("cancelPushInfo() mSPLB > " + mSPLB);
		if (mSPLB != null) {
			try {
				mSPLB.shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				mSPLB.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mSPLB = null;
		}
		PLog.d("cancelPushInfo() return...");
	}
	
	public int getTimeRange() {
		return mTimeRange;
	}
	
	public boolean connectToPush() throws Exception {
		PLog.d("Mqtt Client : " + ((mMqttClient != null) ? mMqttClient.hashCode() : null));
		
		String mqttConnSpec = "tcp://" + mPushServerIP + "@" + mPushServerPort;
		PLog.d("mqttConnSpec >> " + mqttConnSpec + ", keepAlive >> " + adapt.GetKeepAlive());

		if (mMqttClient != null && mMqttClient.isConnected()) {
			PLog.d("Mqtt client was aleady connected");
		} else {
			mMqttClient = MqttClient.createMqttClient(mqttConnSpec, null);
			mMqttClient.registerSimpleHandler(this);
			
			PushCData pushCData = new PushCData();
			
			String lastMsgId = "";
			// The client package takes the last message id from its store; library users send the
			// id given to the constructor.
			if (mIsClientPackage) {
				lastMsgId = mMsgIdStore.getLastMessageId();
			} else {
				// a missing or "-1" last message id is sent as empty
				if (mMSGLastID == null || "-1".equals(mMSGLastID)) { 
					mMSGLastID = "";
				}
				
				lastMsgId = mMSGLastID;
			}
			
			PLog.d("device info : " + mDeviceInfo + ", last msg id : " + lastMsgId);
			
			pushCData.setIsFirstId(CheckDevice.IsFirst(mDeviceId));
            pushCData.setDeviceInfo(mDeviceInfo);
            pushCData.setLastestMsgId(lastMsgId);
            pushCData.setIsKAMSupported(false);
            pushCData.setPAType(mIsClientPackage); 
            
            // Mobile and WiMAX map to their own codes; every other network type is reported as
            // Wi-Fi.
            int netType = Util.getNetworkInfo().netType;
            switch (netType) {
            case ConnectivityManager.TYPE_MOBILE:	netType = PushCData.NET_TYPE_MOBILE; break;
            case ConnectivityManager.TYPE_WIMAX:	netType = PushCData.NET_TYPE_WIBRO; break;
            default:	netType = PushCData.NET_TYPE_WIFI; break;
            }
            pushCData.setNetType((byte) netType);
            
            // The id type is chosen from the id's length alone: the IMEI length, the MEID length,
            // or anything else as a Wi-Fi MAC.
            int len = mDeviceId.length();            
            byte devIdType;
            switch (len) {
            case Util.DEVICEID_LEN_IMEI:
            	devIdType = PushCData.DEVID_TYPE_IMEI; break;
            case Util.DEVICEID_LEN_MEID:
            	devIdType = PushCData.DEVID_TYPE_MEID; break;
            default:
            	devIdType = PushCData.DEVID_TYPE_WiFiMAC; break;
            }
            
            pushCData.setDeviceIdType(devIdType);
            
			// The connect uses the current adaptive keep-alive, which On_MQTTConnecting may just
			// have reset for Wi-Fi.
			mMqttClient.connect(mDeviceId, true, adapt.GetKeepAlive(), mDeviceId, pushCData);
		}
		
		return true;
	}
	
	/**
	 * Terminates the client and drops the reference, so the next connectToPush builds a new one.
	 */
	private void terminateMqttClient() {
		PLog.d("terminateMqttClient() mMqttClient > " + mMqttClient);
		try {
			if (mMqttClient != null) {
				mMqttClient.terminate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}			
		if (mMqttClient != null) {
			mMqttClient = null;
		}
		PLog.d("terminateMqttClient() return...");
	}
	
	/**
	 * Unlike terminateMqttClient, this keeps the reference; the loop's cleanup terminates the
	 * client later.
	 */
	private void disconnectMqttClient() {
		PLog.d("disconnectMqttClient() mMqttClient > " + mMqttClient);
		try {
			if (mMqttClient != null) {
				mMqttClient.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		PLog.d("disconnectMqttClient() return...");
	}
	
	/**
	 * Registration is sent only when connected and running. A timer is then armed per package, and
	 * a missing reply drops the connection through onRegiTimerExpired. Otherwise the caller gets
	 * result 0, a failure in this bundle convention, with the detail showing whether the client is
	 * disconnected or still connecting.
	 */
	public void requestRegister(String cpId, String packagename) {
		PLog.d("requestRegister(" + cpId + "," + packagename + ")");
		synchronized (mClntStateLock) {
			PLog.d("requestRegister: client state > " + getStateName(mClientState));
			if (mClientState == STATE.PUSH_CONNECTED && isMqttProcessWorkable() && mMqttClient != null) {
				try {
					mMqttClient.register(cpId, packagename);
					mRegiTimerQ.addTimer(packagename);
				} catch (Exception e) {
					e.printStackTrace();
					// A send failure fails every pending registration, not only this one.
					sendRegisterErrorToAll();
				}
			} else {
				Bundle bundle = new Bundle();
				bundle.putInt("data_type", 0);
				bundle.putInt("result", 0);
				String detail = "";
				if (mClientState == STATE.PUSH_DISCONNECTED) {
					detail = "disconnected with server";
				} else {
					detail = "connecting to server";
				}
				bundle.putString("detail", detail);
				m_iEvent.OnMessage(packagename, bundle);
			}
		}
	}
	
	/**
	 * Timers are cancelled before draining, so none fires while each pending package is told it
	 * failed. The queue is emptied as it goes.
	 */
	private void sendRegisterErrorToAll() {
		PLog.d("sendRegisterErrorToAll() Q >> " + mRegiTimerQ.getCount());
		if (!mRegiTimerQ.isEmpty()) {
			mRegiTimerQ.cancelAll();
			
			RegiTimer timer = null;
			do {
				timer = mRegiTimerQ.pullTimer();
				if (timer != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("data_type", 0);
					bundle.putInt("result", 0);
					bundle.putString("detail", "disconnected with server");
					m_iEvent.OnMessage(timer.mPkgName, bundle);
				}
			} while (timer != null);
		}
	}

	/**
	 * The interval is the keep-alive in milliseconds minus reduced; for example, a keep-alive of
	 * 300 with reduced 50 gives 299 950 ms. The intent and request code are built the same way for
	 * set and cancel, so the cancel matches the alarm that was set. RTC_WAKEUP fires even while
	 * the device sleeps.
	 */
	private void scheduleKeepalivePing(boolean isSet, int reduced) {
		PLog.d("scheduleKeepalivePing(" + isSet + "," + reduced + ")");
		mIsPingScheduled = isSet;
		int interval = adapt.GetKeepAlive() * 1000 - reduced;
		
		if (isSet)
			PLog.d("scheduleKeepalivePing: interval > " + interval);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.MILLISECOND, interval);
		Intent i = new Intent(ACTION_MQTTPING);
		i.setPackage(Util.THIS_APK_ID);
		
		AlarmManager am = (AlarmManager) Util.GetContextObject().getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(Util.GetContextObject(), 0, i, PendingIntent.FLAG_ONE_SHOT);
		
		if (isSet) {
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		} else {
			am.cancel(pendingIntent);
		}
	}
	
	/**
	 * Registered on the worker thread; ping alarms and connectivity broadcasts then reach
	 * mMqttReceiver.
	 */
	private void registerMqttReceiver() {
		PLog.d("registerMqttReceiver()");
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_MQTTPING);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		Util.GetContextObject().registerReceiver(mMqttReceiver, filter);
	}
	
	/**
	 * Unregistering a receiver that is not registered throws; the catch lets cleanup continue.
	 */
	private void unregisterMqttReceiver() {
		PLog.d("unregisterMqttReceiver()");
		try {
			Util.GetContextObject().unregisterReceiver(mMqttReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The details are kept as the text form of a RequestData, under a key for the mobile or Wi-Fi
	 * network.
	 */
	private void SaveMqttConnectionInfo(boolean isMobileNet, boolean isNetChanged) {
		PLog.d("SaveMqttConnectionInfo() isMobileNet=" + isMobileNet + ",isNetChanged=" + isNetChanged);
		RequestData d = new RequestData();
		
		try {
			d.put("IS_CHANGED_NET", isNetChanged);
			d.put("PUSH_IP", mPushServerIP);
			d.put("PUSH_PORT", mPushServerPort);
			d.put("TIMERANGE", mTimeRange);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Util.SaveConnectionPref(
			(isMobileNet) ? "INFO_CON_STRING_MOBILE" :
				"INFO_CON_STRING_WIFI", 
			d.toString());
	}
	
	/**
	 * Returns true only when the changed flag is present and true; server details are read only
	 * then. Parse and cast errors are swallowed, so On_MQTTDisconnect re-checks each loaded field.
	 */
	private boolean LoadMqttConnectionInfo(boolean isMobileNet) {
		PLog.d("LoadMqttConnectionInfo() isMobileNet=" + isMobileNet);
		boolean loaded = false;
		
		String sInfo = Util.GetConnectionPref(
			(isMobileNet) ? "INFO_CON_STRING_MOBILE" :
				"INFO_CON_STRING_WIFI");
						
		try {
			RequestData d = new RequestData(sInfo);
			if (! d.isNull("IS_CHANGED_NET")) {
				loaded = (Boolean) d.get("IS_CHANGED_NET");
				
				if (loaded) {
					mPushServerIP   = (String ) d.get("PUSH_IP");
					mPushServerPort = (Integer) d.get("PUSH_PORT");
					mTimeRange      = (Integer) d.get("TIMERANGE");
				}
			} else {
				return loaded;
			}
		} catch (Exception e) {}
		
		PLog.d("LoadMqttConnectionInfo() return " + loaded);
		return loaded;
	}

	/**
	 * The reset values are written under both keys, so neither network reuses a saved server until
	 * a new one is saved.
	 */
	private void InitMqttConnectionInfo() {
		PLog.d("InitMqttConnectionInfo()");
		RequestData d = new RequestData();

		try {
			d.put("IS_CHANGED_NET", false);
			d.put("PUSH_IP", "");
			d.put("PUSH_PORT", 0);
			d.put("TIMERANGE", 3);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Util.SaveConnectionPref("INFO_CON_STRING_MOBILE", d.toString());
		Util.SaveConnectionPref("INFO_CON_STRING_WIFI", d.toString());
	}
	
	/**
	 * pingOnly true cancels just the ping-response timer and leaves registration timers running.
	 */
	private void cancelAllMqttTimer(boolean pingOnly) {
		PLog.d("cancelAllMqttTimer() pingOnly > " + pingOnly);
		synchronized (mTimerLock) {
			if (mPingRespTimer != null) {
				mPingRespTimer.cancel();
				mPingRespTimer = null;
			}
		}
		if (!pingOnly && ! mRegiTimerQ.isEmpty()) {
			mRegiTimerQ.cancelAll();
		}
	}

	private boolean isMqttProcessWorkable() {
		return bRun;
	}

	/**
	 * Acts only when fully connected and running. An end-of-stream reason sets bUseTimeRange and
	 * clears saved details, an invalid-protocol reason only clears them, and any other reason
	 * keeps them for reuse.
	 */
	@Override
	public void connectionLost(String reason) throws Exception {
		PLog.d("connectionLost(" + reason + ")");
		synchronized (mClntStateLock) {
			PLog.d("connectionLost: client state > " + getStateName(mClientState));
			if (mClientState == STATE.PUSH_CONNECTED && isMqttProcessWorkable()) {
				if (reason != null) {
					if (reason.equals("DataInputStream.read returned -1")) {
						bUseTimeRange = true;
						InitMqttConnectionInfo();
					}
					if (reason.equals("invalid protocol exception")) {
						InitMqttConnectionInfo();
					}
				}
				
				cancelAllMqttTimer(false);
				stopMqttThread(false);
			}
		}
	}
	
	/**
	 * Clamps the keep-alive to the server maximum. For example, with keep 600 and max 420 it sets
	 * 420 and reports "420". The alarm is re-armed at the new interval only on the ping-reply path
	 * and only while a cycle is active.
	 */
	private void checkKeepAliveAndReschedule(boolean isPingResp) {
		PLog.d("checkKeepAliveAndReschedule(" + isPingResp + ")");
		
		short keep = adapt.GetKeepAlive();
		short keepMax = adapt.GetKeepAliveMax();
		
		if (keep > keepMax) {
			adapt.SetKeepAlive(keepMax);
			m_iEvent.OnSetInfo("KEEP_ALIVE_TIME", Short.toString(adapt.GetKeepAlive()));
			if (isPingResp && mIsPingScheduled) {
				scheduleKeepalivePing(false, 0); 
				scheduleKeepalivePing(true, 0);
			}
		}
	}
	
	@Override
	public void connectionReplied(int result, short keepAliveMax, String ip) {
		PLog.d("connectionReplied(" + result + ", " + keepAliveMax + ", " + ip);
		// A server-reported IP replaces the snapshot's IP, which the connectivity check later
		// tests with isExistIP.
		if (ip != null) {
			mConnectedInfo.setIP(ip);
		}
		
		// On success the maximum is stored. On mobile, the keep-alive is clamped without
		// re-arming, since the first alarm is set afterwards in On_MQTTConnecting.
		if (result == 0) {
			adapt.SetKeepAliveMax(keepAliveMax);
			
			if (mConnectedInfo.isMobileNet()) {
				checkKeepAliveAndReschedule(false);
			}
		}
	}

	/**
	 * An empty or null byte array is ignored, and that package's timer keeps running. For success,
	 * the decrypted id gives the package name, while the raw encrypted bytes are queued as the
	 * registration id. For failure, the bytes are read as the package name. A decrypt failure
	 * stops the loop.
	 */
	@Override
	public void registrationReplied(int result, byte[] bytes) throws Exception {
		PLog.d("registrationReplied(" + result + ", " + ((bytes != null) ? bytes.length : 0) + ")");
		synchronized (mClntStateLock) {
			PLog.d("registrationReplied: client state > " + getStateName(mClientState));
			if (mClientState == STATE.PUSH_CONNECTED && isMqttProcessWorkable()) {
				MqttData data = new MqttData();
				if (bytes != null && bytes.length > 0) {
					if (result == 0) {
						String id = null;
						try {
							id = decryptRegId(bytes);
						} catch (Exception e) {
							e.printStackTrace();
							stopMqttThread(false);
							return;
						}
						data.pkgname = extractPackageName(id);
						data.id = new String(bytes);
					} else {
						data.pkgname = new String(bytes);
					}
					data.type = MqttData.TYPE_REGISTRATION;
					data.result = result;
					mQueue.addObject(data);
					mRegiTimerQ.removeTimer(data.pkgname);
					try {
						mClntStateLock.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * A reply cancels only the response timer and resets the mobile growth state. On mobile, the
	 * current keep-alive is reported, and a positive maximum may clamp it and re-arm the alarm.
	 */
	@Override
	public void pingReplied(short keepAliveMax) {
		PLog.d("pingReplied(" + keepAliveMax + ")");
		cancelAllMqttTimer(true);
		adapt.initMobileTimeIncreased();
		
		boolean isMobile = mConnectedInfo.isMobileNet();
		if (isMobile) {
			m_iEvent.OnSetInfo("KEEP_ALIVE_TIME", Integer.toString(adapt.GetKeepAlive()));
		}
		
		if (keepAliveMax > 0) {
			adapt.SetKeepAliveMax(keepAliveMax);
			
			if (isMobile) {
				checkKeepAliveAndReschedule(true);
			}
		}
	}

	/**
	 * A server-requested disconnect clears saved details, so the next connect goes through the
	 * load-balancer.
	 */
	@Override
	public void disconnectRequested() {
		PLog.d("disconnectRequested()");
		synchronized (mClntStateLock) {
			PLog.d("disconnectRequested: client state > " + getStateName(mClientState));
			if (mClientState == STATE.PUSH_CONNECTED && isMqttProcessWorkable()) {
				cancelAllMqttTimer(false);
				InitMqttConnectionInfo();
				stopMqttThread(false);
			}
		}
	}

	/**
	 * Outside the connected, running state, this throws to the caller and queues nothing. A
	 * nonzero availability result becomes the ack status and the message is not queued. For the
	 * client package, a message the store does not allow gets status 4.
	 */
	@Override
	public void publishArrived(byte[] encryptedRegId, String msgId, byte[] payload, MqttPuback pubAck) throws Exception {
		PLog.d("publishArrived(" + ((encryptedRegId != null) ? encryptedRegId.length : 0)
				+ ", " + msgId + ", " + ((payload != null) ? payload.length : 0) + ")");
		
		synchronized (mClntStateLock) {
			PLog.d("publishArrived: client state > " + getStateName(mClientState));
			if (mClientState != STATE.PUSH_CONNECTED || !isMqttProcessWorkable()) {
				throw new Exception("client state is not 'PUSH_CONNECTED'");
			}
			
			MqttData data = new MqttData();
			data.pkgname = extractPackageName(decryptRegId(encryptedRegId));
			data.type = MqttData.TYPE_MESSAGE;
			data.id = msgId;
			if (payload != null && payload.length > 0) {
				data.payload = new byte[payload.length];
				System.arraycopy(payload, 0, data.payload, 0, data.payload.length);
			}
			PLog.d("publishArrived: client received ? " + mIsClientPackage);
			
			int ret_value = Util.IsAvailablePackage(mIsClientPackage, data.pkgname);
	        if (ret_value != 0) {
	        	pubAck.setStatus((byte) ret_value);
	  		} else {
	  			if (mIsClientPackage) {
	  				try {
	  					String prev_id = mMsgIdStore.getMessageId(data.pkgname);
	  					if (!Util.isDeliveryAllowable(prev_id, data.id)) {
	  						PLog.d("do not delivery push message to push manager.");
	  						pubAck.setStatus((byte) 4);
	  						return;
	  					}
	  				} catch (Exception e) {
	  					e.printStackTrace();
	  					PLog.i("publishArrived: db query exception.");
	  					
	  					// When the store query fails, the database file is recreated and the
	  					// message is still recorded and delivered.
	  					if (mMsgIdStore.deleteDatabaseFile()) {
	  						mMsgIdStore.createDatabase(Util.GetContextObject());
	  					}
	  				}
	  				
	  				// The id is recorded before queuing, so the next message for this package is
	  				// checked against it.
	  				mMsgIdStore.setMessageId(data.pkgname, data.id);
	  			}
	  			
	  			// Send PUBACK
	  			pubAck.setStatus((byte) 0);
	  			
	  			// Store Queue
	  			mQueue.addObject(data);
	  			
	  			try {
					mClntStateLock.notify();
				} catch (Exception e) {
					e.printStackTrace();
				}
	  		}
		}
	}

	@Override
	public void publishAckException() {
		PLog.d("publishAckException()");
		synchronized (mClntStateLock) {
			PLog.d("publishAckException: client state > " + getStateName(mClientState));
			if (mClientState == STATE.PUSH_CONNECTED && isMqttProcessWorkable()) {
				cancelAllMqttTimer(false);
				stopMqttThread(false);
			}
		}
	}
	
	/**
	 * Returns the text after the last colon; for example "abc:com.example.app" gives
	 * "com.example.app". An id ending in a colon gives an empty name, and an id with no colon
	 * throws.
	 */
	private String extractPackageName(String regId) throws Exception {
		PLog.d("extractPackageName(" + regId + ")");
		String pkgName;
		
		int len = regId.length();
		int lastPos = regId.lastIndexOf(":", len);
		if (lastPos > -1) {
			++lastPos;
			pkgName = regId.substring(lastPos, len);
		} else {
			throw new Exception("invalid registration id");
		}

		return pkgName;
	}
	
	/**
	 * Each byte becomes one char for Base64Coder.decode. The key comes from the device id bytes,
	 * so only a matching device id gives a readable result. An empty decode, an empty key or an
	 * empty decrypt result throws.
	 */
	private String decryptRegId(byte[] encrypted) throws Exception {
		PLog.d("decryptRegId(" + ((encrypted != null) ? encrypted.length : 0) + ")");
		
		char[] buffer = new char[encrypted.length];
		for (int i = 0; i < encrypted.length; ++i) {
			buffer[i] = (char) encrypted[i];
		}
		
		byte[] b64dec = Base64Coder.decode(buffer);
		
		if (b64dec == null || b64dec.length <= 0) {
			throw new Exception("decryption fail.");
		}
		PLog.d("base64 decoded array len >> " + b64dec.length);
		
		byte[] seed = mDeviceId.getBytes();
		byte[] key = NativeUtil.genKey(seed, seed.length, 3);
		if (key != null && key.length > 0) {
			byte[] decrypted = NativeUtil.decrypt(key, b64dec, b64dec.length);
			if (decrypted == null || decrypted.length <= 0) {
				throw new Exception("decryption fail.");
			}
			
			String regId = new String(decrypted);
			PLog.d("decryptRegId() return " + regId);
			
			return regId;
		}
		throw new Exception("genKey fail.");
	}

	/**
	 * Runs when the ping-response timer fires and acts only when connected and running. On mobile,
	 * the keep-alive is lowered and reported, and after timers are cancelled the handler's thread
	 * pauses 3 s before the stop; on other networks the stop is immediate.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		PLog.d("mqttManager::handleMessage() msg = " + msg + ", client state = " + getStateName(mClientState));
		
		if (mClientState == STATE.PUSH_CONNECTED && isMqttProcessWorkable()) {
			boolean saved = false;
			
			if (mConnectedInfo.isMobileNet()) {
				adapt.MakingPingTimeDecrease();            	
				saved = true;
				m_iEvent.OnSetInfo("KEEP_ALIVE_TIME", Short.toString(adapt.GetKeepAlive()));
			}
			
			cancelAllMqttTimer(false);
						
			if (saved) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			synchronized (mClntStateLock) {
				stopMqttThread(false);				
			}
		}
		return true;
	}

	/**
	 * A registration that got no reply in time drops the whole connection; the loop's exit path
	 * then reports failure to any registrations still queued.
	 */
	@Override
	public void onRegiTimerExpired(String pkgName) {
		PLog.d("mqttManager::onRegiTimerExpired(" + pkgName + ")");
		synchronized (mClntStateLock) {
			PLog.d("onRegiTimerExpired: client state > " + getStateName(mClientState));
			if (mClientState == STATE.PUSH_CONNECTED && isMqttProcessWorkable()) {
				cancelAllMqttTimer(false);
				stopMqttThread(false);
			}
		}
	}
}
