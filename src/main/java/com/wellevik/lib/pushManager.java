/*
 * Bridges a host app and a separately installed console push agent. A broadcast receiver turns
 * push, close, connect and device-id broadcasts into Handler messages for the app, and
 * local-socket calls ping, register with, acknowledge and ask to shut down a request manager. The
 * constructor loads saved prefs into mCurrentRequestManagerInfo and starts the Monitor thread.
 * Start must come next: it registers the receiver, runs ReStartServer and, for clients, binds a
 * monitor socket and arms a wakeup alarm; Stop undoes these. Most branches split on whether
 * Util.THIS_APK_ID equals SUPER_AGENT, the console package, or a client package.
 */
package com.wellevik.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.wellevik.lib.ipc.Packet;
import com.wellevik.lib.ipc.RequestData;
import com.wellevik.lib.ipc.RequestManager;
import com.wellevik.lib.util.NativeUtil;
import com.wellevik.lib.util.PLog;
import com.wellevik.lib.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

//------------------------------------------------------------------------
public class pushManager 
//------------------------------------------------------------------------
{
	// service -> console app
	public final static String LIB_VERSION   = "1";								// psw push library version
	/**
	 * Compared against Util.THIS_APK_ID and mPackageName throughout to choose between the console
	 * path and the client path.
	 */
	public final static String SUPER_AGENT   = "com.wellevik.pa";					// conole application package name
	public static final String AGENT_CLASS_NAME = "com.wellevik.pa.PushService";	// conole service class name
	/**
	 * invokePushClient starts the console service with this action when the console package is
	 * installed but its client is not running.
	 */
	public static final String ACTION_PUSH_CLIENT_START = "com.wellevik.pa.send.CLIENT_START";// conole service start action
	
	public static final String OLLEHTALK_PACKAGE 				 = "com.kt.ollehtalk";// olleh talk package name
	public static final String CLIENT_LOCALSOCKET_NAME  		 = "com.wellevik.pa_CLIENT_RUNNING"; // console running local socket name
	/**
	 * setPushLocalSocket appends this to Util.THIS_APK_ID, so a client package "a.b" binds the
	 * socket name "a.b_PUSH_MONITOR".
	 */
	public static final String MONITOR_LOCALSOCKET_NAME_SUFFIX = "_PUSH_MONITOR";// monitoring local socket name

	// service -> client
	public static final String MESSAGE_ACTION_OLD			= "IPC.PUSH.PSW.BROADCAST.REC"; 
	/**
	 * BuildReceiver listens for this prefix plus the app's own package, so each app gets a
	 * per-package action alongside the shared MESSAGE_ACTION_OLD.
	 */
	public static final String MESSAGE_ACTION_PREFIX		= "IPC.PUSH.BR.REC_";
	
	/**
	 * Carries an "nTime" extra that is stored in nDelayTime and read by DelayRandom as minutes.
	 */
	public static final String CLOSE_TIME_ACTION      		= "IPC.PUSH.PSW.BROADCAST.CLOSETIME";
    /**
     * Carries EXTRA_ID (the closing package) and EXTRA_USE_TR (whether the close message should be
     * randomly delayed).
     */
    public static final String CLOSED_ACTION  				= "IPC.PUSH.PSW.BROADCAST.CLOSED";
    public static final String CONNECT_ACTION  				= "IPC.PUSH.PSW.BROADCAST.CONNECT";
    public static final String SAVE_DEVICEID_ACTION 		= "IPC.PUSH.PSW.BROADCAST.SAVE_DEVICEID";

    /**
     * Extra keys read from CLOSED_ACTION intents.
     */
    public static final String EXTRA_ID = "ID";
    public static final String EXTRA_USE_TR = "use_tr";
    
    public static final String MSG_CLOSED = "SOCKET_CLOSED_CLIENT";// socket closed message
    
    //---------------------------
	RequestManager  m_Server = null;// request server instance
	/**
	 * Runs m_Server; created only when ReStartServer finds the single-server socket name free.
	 */
	Thread 	        serverThread;	// request server thread
	Handler         m_handler = null; // client mssage handler
	String		    mPackageName = null; // client package name
	/**
	 * Registered by BuildReceiver and unregistered and nulled by Stop; the non-null check stops
	 * BuildReceiver from registering twice.
	 */
	BroadcastReceiver mReciver = null; // broadcast receiver for push agent actions
	
	Monitor 		mMonitor = null;  // thread checking client's connection
	/**
	 * Shared state read and written by the receiver, PingToRQManager, GetStatus and the
	 * constructor: STATE_INFO, LAST_MSGID, SERVER_PKG_NAME, KEEP_ALIVE_TIME and LIB_VERSION;
	 * PingToRQManager persists it with Util.SavePref.
	 */
	RequestData		mCurrentRequestManagerInfo = null;
	
	/**
	 * Upper bound of the random close delay in minutes; the default 3 gives delays below 3 * 60000
	 * = 180000 ms.
	 */
	int nDelayTime = 3;
	/**
	 * Non-null while a delayed close message is pending; DelayRandom schedules no second one until
	 * the task clears it.
	 */
	Timer mRandomDelayTimer = null;
	/**
	 * Non-null while the delayed Monitor start is pending, so repeated ReStartServer calls
	 * schedule it once.
	 */
	Timer mStartTimer = null;
	
	/**
	 * Held open by clients between Start and Stop so the name stays bound; closing it releases the
	 * name.
	 */
	LocalServerSocket mPushLocalSocket = null; // local socket object

	//------------------------------
	protected void Stop()
	//------------------------------
	{
		// close local server socket
		// not include if super agent run (super agent have to remove local socket)
		if (!SUPER_AGENT.equals(Util.THIS_APK_ID)) { // client run
			// Only clients bound this socket in Start, so only clients release it here.
			setPushLocalSocket(false);// delete local socket when released from Memory
		}
		
		
		if (mReciver != null) 
		{
			try 
			{
				// Unregistering can throw if the receiver is no longer registered; the exception
				// is logged and the field is still cleared.
				Util.GetContextObject().unregisterReceiver(mReciver);
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}
			mReciver = null;
		}
		
		try {
			// Cancelling both timers keeps a pending delayed close message or Monitor start from
			// firing after Stop.
			if (mRandomDelayTimer != null) {
				mRandomDelayTimer.cancel();
				mRandomDelayTimer = null;
			}
		}
		catch(Exception e) {}
		
		try {
			if (mStartTimer != null) {
				mStartTimer.cancel();
				mStartTimer = null;
			}
		}
		catch(Exception e) {}

		// The Monitor thread keeps looping; this only pauses its pings.
		if (mMonitor != null) 
			mMonitor.SetRunState(false);
		
		if(m_Server != null) 
		{
			m_Server.StopServer();
		}
		
		if (!SUPER_AGENT.equals(Util.THIS_APK_ID)) {
			// Cancels the repeating wakeup alarm and unregisters its receiver, mirroring the setup
			// at the end of Start.
			BuildClientWakeupReceiver(Util.GetContextObject(), false);
		}
	}

	/**
	 * One key/value length pair read from the header of a packed push payload.
	 */
	private class ValSizes {
		int keyLen;
		int valLen;
		
		ValSizes(int aKeyLen, int aValLen) {
			this.keyLen = aKeyLen;
			this.valLen = aValLen;
		}
	}
	
	/**
	 * Client push messages (data_type 1) are unpacked from push_msg_data into string extras; every
	 * other bundle is attached unchanged. A missing payload or a buffer shorter than its header
	 * promises throws, which sendToAPK turns into a false return.
	 */
	private void SendFormattedMessage(Message installMsg, Bundle d) throws Exception {
		PLog.d("pushManager::SendFormattedMessage()");
		String id = d.getString("ID");
		int type = d.getInt("data_type");
		PLog.d("id > " + id + ", type > " + type);
		if (!SUPER_AGENT.equals(Util.THIS_APK_ID) && type == 1) {
			Bundle bundle = new Bundle();
			ArrayList<ValSizes> valList = new ArrayList<ValSizes>();
			bundle.putString("ID", id); // set ID
			bundle.putInt("data_type", type); // set data_type
			bundle.putString("push_msg_id", d.getString("push_msg_id"));
			
			byte[] data = d.getByteArray("push_msg_data");

			if(data == null) {
				throw new Exception("message is not exits");
			}
			else {
				Util.dump(data);
				int len = data.length;
				
				PLog.d("message data length > " + len);
				
				// Little-endian layout: a count, then count pairs of key and value lengths, then
				// the bytes. For example 11 bytes holding count 1, lengths 2 and 3, a 2-byte key
				// and a 3-byte value give one extra.
				ByteBuffer buffer = ByteBuffer.allocate(len);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.put(data); // copy incomming data 
				buffer.position(0);

				// layout: count, then (key length, value length) pairs, then keys and values
				int count = buffer.getShort();
				PLog.d("msg count > " + count);
				
				// All length pairs are read first, leaving the position at 2 + 4 * count, where
				// the first key starts.
				for(int i=0; i<count; i++) {
					ValSizes sizes = new ValSizes(buffer.getShort(), buffer.getShort());
					valList.add(sizes);
				}
				
				for(int j=0; j<count; j++) {
					// Removing from the front consumes pairs in header order, so the j-th pair
					// sizes the j-th key and value.
					ValSizes sizes = valList.remove(0);
					byte[] key = new byte[sizes.keyLen];
					buffer.get(key);
					byte[] value = new byte[sizes.valLen];
					buffer.get(value);
					
					// Bytes are decoded with the platform default charset.
					String strKey = new String(key);
					String strValue = new String(value);
					PLog.d("strKey = " + strKey + ", strValue = " + strValue);
					
					// A repeated key overwrites the value stored for it earlier.
					bundle.putString(strKey, strValue); // set push message
				}
				
				installMsg.setData(bundle); // make message 
			}
		}
		else {
			// Non-push bundles and all bundles in the console reach the handler as received.
			installMsg.setData(d); // make message 
		}
	}

	//------------------------------
	protected boolean sendToAPK(Bundle d)
	//------------------------------
	{
		PLog.d("pushManager::sendToAPK() " + d);
		
		// Message.obtain takes a message from the shared pool instead of allocating one.
		Message installMsg = Message.obtain(); // get empty message
		
		// 1.fill a super agent message to client message format
		try {
			SendFormattedMessage(installMsg, d); // set data to message
		} 
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// 2.send to client
		boolean b = m_handler.sendMessage(installMsg);
		
		// sendMessage returns false when the handler's looper is exiting, so the result tells
		// whether the app will see the message.
		PLog.d("sendToAPK: send message to handler >> " + b);
		return b;
	}
	
	// single thread:: proc turning on..
	// return true: proc is running
	// return false: proc is not running
	private boolean IsMqttRun() {
		// singe thread:: proc turning on..
		boolean b = true;
		try {
			// Binding to a fixed name fails while another holder owns it. Success means no server
			// is running, so the socket is closed at once and false is returned; any exception
			// leaves true.
			LocalServerSocket monitorSock = new LocalServerSocket("ONLY.ONE.THREAD.MQQT");
			monitorSock.close();
			b = false;
			monitorSock = null;
		}
		catch (Exception e) {
		}
		
		PLog.d("pushManager::IsMqttRun() return " + b);
		return b;
	}

	//------------------------------
	protected boolean Start(Handler h, String packagename)
	//------------------------------
	{
		// Expects the constructor to have set the shared context, since BuildReceiver and the
		// wakeup setup use Util.GetContextObject().
		PLog.d("pushManager::Start() package = " + packagename);

		mPackageName = packagename; // save current application's package name
		m_handler    = h; // save handler
		// Must be set before BuildReceiver, which builds its per-package action from
		// Util.THIS_APK_ID.
		Util.THIS_APK_ID = packagename;

		// build message reciver
		BuildReceiver();
		
		if (!SUPER_AGENT.equals(Util.THIS_APK_ID)) {
			setPushLocalSocket(true); // make local server	
		}
		
		PLog.StartMonitor();
	
		// If a client is already running, a client app waits 2.6 s; the console asks it to shut
		// down and waits 2 s before starting its own server.
		if(Util.IsClientRunning() == true)
		{
			if (!SUPER_AGENT.equals(packagename))
			{
				// wait..
				Wait(2600);
			}
			else
			{
				PleaseShutDown();// if successfly send, client application is shutdowned
				Wait(2000);// wait sometime for shutdown
			}
		}
		
		// Starts the request server if needed and schedules the Monitor's first pings.
		ReStartServer(); // run server
		
		if (!SUPER_AGENT.equals(Util.THIS_APK_ID)) {
			BuildClientWakeupReceiver(Util.GetContextObject(), true);
		}
		
		// Always reports success; isStartSuccessful checks the saved handler and package instead.
		return true;
	}
	
	protected int ReStartServer()
	{
			// turn on server thread
			if( !IsMqttRun() ) { // if server thread not running
				// The server is seeded with the current state as a JSON string.
				m_Server = new RequestManager(mCurrentRequestManagerInfo.toString());
				m_Server.StartServer();
				serverThread = new Thread(m_Server);
				serverThread.start(); // make a server thread
			}
			
			if (mMonitor != null) {
				// Clears any close state left by DelayRandom so later disconnects again produce
				// close messages.
				mMonitor.ExitOnCloseState();
				
				// start connection monitoring after a short delay
				final TimerTask mTask = new TimerTask() {
					@Override
					public void run() {
						PLog.d("Start Timer: mTask::run()");
						try {
							if (mStartTimer != null) {
								mStartTimer.cancel();
								mStartTimer = null;
							}
						} catch (Exception e) {
						}
						
						mMonitor.SetRunState(true);
					}
				};
				try {
					// A timer already pending means an earlier call scheduled the start; the task
					// nulls the field when it runs.
					if (mStartTimer == null) {
						mStartTimer = new Timer();
						mStartTimer.schedule(mTask, 4000L);
					}
				} 
				catch (Exception e) {
				}
			}
		// Always returns 0.
		return 0;
	}
	
	//------------------------------
	protected String GetStatus()
	//------------------------------
	{
		String str = "";

		// check request manager
		
		if(PingToRQManager() == -1) {
			str = "DISCONNECT";
		}
		else {
			try {
				// Before any reply sets it, the constructor leaves "-1" here; a JSONException
				// leaves the empty string.
				str = (String)mCurrentRequestManagerInfo.get("STATE_INFO");
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		PLog.d("pushManager::GetStatus() return " + str);
		return str;
	}

	private void Wait( int nTime)
	{
		try {
			// Blocks the calling thread; in Start that is the thread that called Start.
			Thread.sleep(nTime);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	//------------------------------
	private void BuildReceiver()
	//------------------------------
	{
		PLog.d("pushManager::BuildReceiver()");
		
		if (mReciver != null) {// if receiver is existed
			
			PLog.d("BuildReceiver: mReceiver is not null");			
		} 
		else {// if receiver is not exsited

			mReciver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String strAction = intent.getAction();
					PLog.d("pushManager::mReciver() action > " + strAction);
					
					// Push broadcasts are handled on the per-package action and on the shared old
					// action alike.
					if ( (MESSAGE_ACTION_PREFIX+Util.THIS_APK_ID).equals(strAction)
						|| MESSAGE_ACTION_OLD.equals(strAction)) {

						// recived data + send data + save status
						String sID = intent.getStringExtra("ID");

						// IMPORTANT PART
						// set id message (super angent)
						if (SUPER_AGENT.equals(mPackageName) || sID.equals(mPackageName)) {
							
							boolean deliver = true;
							Bundle d = intent.getExtras(); // get message
							
							// For client push messages, Util.isDeliveryAllowable compares the new
							// id with LAST_MSGID; an accepted id is stored, a rejected one drops
							// the message.
							if (d.getInt("data_type") == 1
								&& !SUPER_AGENT.equals(Util.THIS_APK_ID)) {
								
								String sLastId = "";
								
								try {
									sLastId = (String) mCurrentRequestManagerInfo.get("LAST_MSGID");
								} 
								catch (Exception e) {
									e.printStackTrace();
								}
								String sMsgId = d.getString("push_msg_id");
								
								PLog.d("mReciver: last id > " + sLastId);
								PLog.d("mReciver: curr id > " + sMsgId);
								
								if (Util.isDeliveryAllowable(sLastId, sMsgId)) {
									try {
										PLog.d("mReciver: save current message id.");
										// Stored only in memory here; it is written to prefs on
										// the next successful PingToRQManager.
										mCurrentRequestManagerInfo.put("LAST_MSGID", sMsgId);
									}
									catch(Exception e) {
										e.printStackTrace();
									}
								}
								else {
									PLog.d("do not delivery push message to application.");
									deliver = false;
								}
							}
							
							if (deliver) {
								// Sets ID to the sender's ID before handing the bundle on.
								d.putString("ID", sID); // overwrite
								// send message	
								sendToAPK(d);		
								// The acknowledgement is sent whether or not sendToAPK succeeded.
								ReplyToRQManager();	
							}
						}

					}
					if (CLOSE_TIME_ACTION.equals(strAction)) {
						// Falls back to 3 minutes when the extra is absent.
						nDelayTime = intent.getIntExtra("nTime", 3);
					}
					if (CLOSED_ACTION.equals(strAction)) {
						String pkgName = intent.getStringExtra(EXTRA_ID);
						PLog.d("mReciver: CLOSED_ACTION from > " + pkgName);
						
						// The console ignores close broadcasts from other packages and handles
						// only its own.
						if (SUPER_AGENT.equals(mPackageName) && !SUPER_AGENT.equals(pkgName)) {
						}
						else {
							// EXTRA_USE_TR chooses a randomly delayed close message over an
							// immediate one.
							OnClientClose(intent.getBooleanExtra(EXTRA_USE_TR, false));
						}
					}
					if (CONNECT_ACTION.equals(strAction)) {// if packet send complete result
						OnConnected();
					}
					if (SAVE_DEVICEID_ACTION.equals(strAction)) {
						OnSaveDeviceId();
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction(MESSAGE_ACTION_PREFIX + Util.THIS_APK_ID);
			filter.addAction(MESSAGE_ACTION_OLD);
			filter.addAction(CLOSE_TIME_ACTION);
			filter.addAction(CLOSED_ACTION);
			filter.addAction(CONNECT_ACTION);
			filter.addAction(SAVE_DEVICEID_ACTION);
			
			// Registered on the shared context; Stop unregisters it from the same context.
			Util.GetContextObject().registerReceiver(mReciver, filter);
		}
	}

	//------------------------------
	private int ReplyToRQManager() {
	//------------------------------
		int nRet = -1;

		// Sends a _IPC_RECEIVE_OK_ packet naming this package and waits for a reply; the socket
		// has no timeout, and the receiver ignores the 0 or -1 result.
		LocalSocket sender = new LocalSocket();

		try {
			BufferedInputStream m_InputStream = new BufferedInputStream(sender.getInputStream());
			BufferedOutputStream m_OutputStream = new BufferedOutputStream(sender.getOutputStream());

			sender.connect(new LocalSocketAddress("psw.local.ipc.desc"));

			Packet mSendPKT = new Packet();
			RequestData d = new RequestData();

			d.SetID(mPackageName);
			d.SetMessage("ok");

			mSendPKT.m_data = d.toString();
			mSendPKT.m_keyword = "_IPC_RECEIVE_OK_";
			mSendPKT.Send(m_OutputStream);
			mSendPKT.Receive(m_InputStream);

			m_OutputStream.close();
			m_InputStream.close();
			sender.close();

			nRet = 0;
		} catch (IOException e) {
			e.printStackTrace();
			nRet = -1;
		}

		return nRet;
	}
	
	//------------------------------
	private int PingToRQManager()
	//------------------------------
	{
	 int nRet = -1;

	 LocalSocket sender = new LocalSocket();

	 try
	 {
	   BufferedInputStream m_InputStream     = new BufferedInputStream(sender.getInputStream());
	   BufferedOutputStream m_OutputStream   = new BufferedOutputStream(sender.getOutputStream());

	   // The 4 s read timeout keeps a stalled request manager from hanging the Monitor; the
	   // timeout surfaces as an IOException and a -1 result.
	   sender.setSoTimeout(4000);
	   sender.connect(new LocalSocketAddress("psw.local.ipc.desc"));
	   
	   Packet mSendPKT = new Packet();
	   RequestData d = new RequestData();

	   d.SetID(mPackageName);
	   d.SetMessage("ok");
	   mSendPKT.m_data = d.toString();
	   mSendPKT.m_keyword = "_IPC_PING_REQ_";
	   mSendPKT.Send(m_OutputStream);
	   mSendPKT.Receive(m_InputStream);
	   
	   // Process receive packet
	   
	   try {
		// A reply that fails to parse is ignored and the ping still returns 0; each of the four
		// keys is copied only when present.
		RequestData d1 = new RequestData(mSendPKT.m_data);
		
		if(d1.isNull("STATE_INFO") == false)
			mCurrentRequestManagerInfo.put("STATE_INFO", d1.get("STATE_INFO"));
		
		if(d1.isNull("SERVER_PKG_NAME") == false)
			mCurrentRequestManagerInfo.put("SERVER_PKG_NAME", d1.get("SERVER_PKG_NAME"));
		
		if(d1.isNull("KEEP_ALIVE_TIME") == false)
			mCurrentRequestManagerInfo.put("KEEP_ALIVE_TIME", d1.get("KEEP_ALIVE_TIME"));
		
		if(d1.isNull("LIB_VERSION") == false)
			mCurrentRequestManagerInfo.put("LIB_VERSION", d1.get("LIB_VERSION"));
		
		// Persisting here also saves any LAST_MSGID the receiver stored since the last ping.
		Util.SavePref(mCurrentRequestManagerInfo.toString()); // save pref
	   } 
	   catch(Exception e) {
	   }
	   
	   m_OutputStream.close();
	   m_InputStream.close();

	   sender.close();

	   nRet = 0;
	 }
	 catch (IOException e) {
	   nRet = -1;
	 }

	 return nRet;
	}

	//------------------------------
	protected int RegisterID(String sID, String sPackage) {
	//------------------------------
		int nRet = -1;

		LocalSocket sender = new LocalSocket();

		try {

			BufferedInputStream m_InputStream = new BufferedInputStream(sender.getInputStream());
			BufferedOutputStream m_OutputStream = new BufferedOutputStream(sender.getOutputStream());

			sender.connect(new LocalSocketAddress("psw.local.ipc.desc"));

			Packet mSendPKT = new Packet();
			RequestData d = new RequestData();

			// console part
			String sRequest = "MQTT_REGISTER";

			try {
				// Only the console may register on behalf of another package; everyone else
				// registers under its own package.
				if (sPackage != null && SUPER_AGENT.equals(mPackageName))
					d.SetID(sPackage);
				else
					d.SetID(mPackageName);
				d.SetMessage(sRequest);
				// JSON and device-info failures are swallowed, so the packet is still sent with
				// whatever fields were set before the failure.
				d.put("CP_ID", sID);
				// device information
				Util.DeviceInfo devInfo = Util.getDeviceInfo();
				d.put("MODELNAME", devInfo.sModel);
				d.put("MANUFACT", devInfo.sManufac);
				d.put("OSVERSION", devInfo.sOsVer);
				d.put("PHONENUMBER", devInfo.sPhoneNum);
				d.put("DEVICE_ID", devInfo.sDeviceid);

			} catch (JSONException e) {
			} catch (Exception e) {
			}

			mSendPKT.m_data = d.toString();
			mSendPKT.m_keyword = "_IPC_CMD_REQ_";
			mSendPKT.Send(m_OutputStream);
			mSendPKT.Receive(m_InputStream);

			m_OutputStream.close();
			m_InputStream.close();

			sender.close();

			nRet = 0;
		} catch (IOException e) {
			e.printStackTrace();
			nRet = -1;
		}

		return nRet;
	}
	
	//------------------------------
	protected boolean isStartSuccessful()
	//------------------------------
	{
		// True once Start has saved both a handler and a package name.
		return (m_handler != null && mPackageName != null);
	}
	
	//------------------------------
	protected boolean SendErrorOnCpidLength(int len)
	//------------------------------
	{
		boolean b = false;
		PLog.d("SendErrorOnCpidLength(" + len + ")");
		// Lengths over 20 report a "CP ID is too long" error to the handler and return true; 21
		// gives true, 20 gives false.
		if(len > 20) {// if cpid length is too long
			Bundle b_obj = new Bundle();
			b_obj.putString("ID", mPackageName);
			b_obj.putInt("data_type", 0);
			b_obj.putInt("result", 0);
			b_obj.putString("detail", "CP ID is too long");
			
			Message msg = Message.obtain();
			msg.setData(b_obj);
			
			m_handler.sendMessage(msg);
			b = true;
		}
		
		return b;
	}

	//------------------------------
	protected boolean SendErrorOnDisconnected()
	//------------------------------
	{
		boolean b = false;
		PLog.d("SendErrorOnDisconnected()");
		
		String details = "";
		Util.NET_INFO info = Util.getNetworkInfo();

		// With the network down the server state is not asked for; otherwise GetStatus pings the
		// request manager.
		if (info.status == Util.NET.DISABLE
			|| info.status == Util.NET.DISCONNECTED) {
			// network disabled
			details = "network is not connected";
		}
		else { 
			// get connection status
			String strStatus = GetStatus();
			
			if(!"CONNECT".equals(strStatus)) {// if disciconnected with push server
				// Matches the state string exactly as spelled here.
				if("CONECTING".equals(strStatus)) {
					details = "connecting to server";
				}
				else {
					details = "disconnected with server";
				}
			}
			else {// return false..
				// A connected state sends nothing and returns false.
				return b;
			}
		}
	
		Bundle b_obj = new Bundle();
		b_obj.putString("ID", mPackageName);
		b_obj.putInt("data_type", 0);
		b_obj.putInt("result", 0);
		b_obj.putString("detail", details);
		
		Message msg = Message.obtain();
		msg.setData(b_obj);
			
		m_handler.sendMessage(msg);
		b = true;
		
		return b;
	}

	//------------------------------
	private int PleaseShutDown()
	//------------------------------
	{
	 int nRet = -1;
	 
	PLog.d("pushManager::PleaseShutDown()");
	
	 LocalSocket sender = new LocalSocket();

	 try
	 {
	   BufferedInputStream m_InputStream     = new BufferedInputStream(sender.getInputStream());
	   BufferedOutputStream m_OutputStream   = new BufferedOutputStream(sender.getOutputStream());

	   sender.connect(new LocalSocketAddress("psw.local.ipc.desc"));

	   Packet mSendPKT = new Packet();
	   RequestData d = new RequestData();

	   // console part
	   String sRequest = "";

	   try
	   {
		   d.SetID(mPackageName);
		   d.SetMessage(sRequest); 
		   // Sends a terminate request without reading a reply, then closes the socket.
		   d.put("terminate", true);
	   } 
	   catch (JSONException e) {
		   e.printStackTrace();
	   }
	   catch (Exception e) {
		   e.printStackTrace();
	   }

	   mSendPKT.m_data    = d.toString();
	   mSendPKT.m_keyword = "_IPC_CMD_REQ_";
	   mSendPKT.Send(m_OutputStream);

	   m_OutputStream.close();
	   m_InputStream.close();

	   sender.close();

	   nRet = 0;
	 }
	 catch (IOException e) {
		 e.printStackTrace();
	   	nRet = -1;
	 }

	 return nRet;
	}
	
	/**
	 * Started once by the constructor and never exits. m_IsRun gates pinging every WAIT_TIME ms;
	 * mbOnclose suppresses the immediate close message while DelayRandom's delayed one is pending.
	 */
	class Monitor extends Thread
	{
		volatile boolean m_IsRun 		 = false;
		volatile boolean mbOnclose 		 = false;
		int WAIT_TIME 			 = 2500;
		
		public void EnterOnCloseState()
		{
			PLog.d("Monitor::EnterOnCloseState()");
			
			mbOnclose = true;
		}
		
		public void ExitOnCloseState()
		{
			PLog.d("Monitor::ExitOnCloseState()");
			
			mbOnclose = false;
		}
		
		public synchronized void SetRunState(boolean b)
		{
			PLog.d("Monitor::SetRunState(" + b + ")");
			m_IsRun = b;
		}
		
		private void OnDisconnect()
		{
			// Stopping the pings means one disconnect yields one close message until ReStartServer
			// turns them back on.
			SetRunState(false);// stop checking
			
			if (mbOnclose == false)
				SendCloseMessageToAPK();
		}
		
		@Override
		public void run()
		{
			// Initial 3 s pause before the loop starts checking m_IsRun.
			Wait(3000);

			while(true) {
				if(!m_IsRun) { // if not running
					Wait(WAIT_TIME);
					continue;
				}

				try {
					if(PingToRQManager() == -1) {
						OnDisconnect();
					}
					// An exception from ping or sleep is handled like a failed ping.
					Thread.sleep(WAIT_TIME);
				} 
				catch (Exception e) {
					e.printStackTrace();
					OnDisconnect();
				}
			}
		}
	}
	
	private void SendCloseMessageToAPK()
	{
		// data_type 2 is a connection status; status 0 is the disconnected form of OnConnected's
		// status 1.
		Bundle b = new Bundle();
		b.putString("ID", mPackageName);
		b.putInt("data_type", 2);
		b.putInt("status", 0);
		b.putString("detail", "disconnected with server");
		
		sendToAPK(b);
	}
	
	private void DelayRandom()
	{
		// Setting close state first keeps the Monitor from sending its own immediate close message
		// before the delayed one.
		mMonitor.EnterOnCloseState();
		
		Random random = new Random(System.currentTimeMillis());
		// a close time of zero or less means no delay
		int interval = nDelayTime > 0 ? random.nextInt(nDelayTime * 60000) : 0;

		PLog.d("pushManager::DelayRandom() interval > " + interval);

		final TimerTask mTask = new TimerTask() {
			@Override
			public void run() {
				PLog.d("DelayRandom: mTask::run()");
				try {
					if (mRandomDelayTimer != null) {
						mRandomDelayTimer.cancel();
						mRandomDelayTimer = null;
					}
				} 
				catch (Exception e) {
				}
				
				SendCloseMessageToAPK();
			}
		};
		
		try {
			// Only one delayed close message is pending at a time; the task clears the field when
			// it runs.
			if (mRandomDelayTimer == null) {
				mRandomDelayTimer = new Timer();
				mRandomDelayTimer.schedule(mTask, (interval) );
			}
		} 
		catch (Exception e) {
			PLog.d("DelayRandom: " + e.getMessage());
		}
	}
	
	//------------------------------
	protected void OnClientClose(boolean bWait)
	//------------------------------
	{
		PLog.d("pushManager::OnClientClose(" + bWait + ")");
		
		// bWait true defers the close message by a random delay; false sends it at once.
		if (bWait) 
			DelayRandom();
		else
			SendCloseMessageToAPK();
	}
	
	//------------------------------
	protected void OnConnected()
	//------------------------------
	{
		PLog.d("pushManager::OnConnected()");
		Bundle b = new Bundle();
		b.putString("ID", mPackageName);
		b.putInt("data_type", 2);
		b.putInt("status", 1);
		b.putString("detail", "connected with server");
		
		sendToAPK(b);
	}
	
	//------------------------------
	protected void OnSaveDeviceId()
	//------------------------------
	{
		PLog.d("pushManager::OnSaveDeviceId()");
		Bundle b = new Bundle();
		b.putString("ID", mPackageName);
		// data_type 3 tells the app to save its device id.
		b.putInt("data_type", 3);
		
		sendToAPK(b);
	}
	
//---------------------------------------------------------------
//					Client Wakeup Section
//---------------------------------------------------------------
	private BroadcastReceiver mWakeupClientReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PLog.d("mWakeupClientReceiver::onReceive()");
			// Each alarm tick restarts the console service if it is installed and not running.
			invokePushClient(context); // invoke console
		}
	};

	private void BuildClientWakeupReceiver(Context context, boolean bOn) {
		PLog.d("pushManager::BuildClientWakeupReceiver(" + bOn + ")");		
		
		if (null != context && null != Util.THIS_APK_ID) {
			// The same action, package and request code 0 yield a matching PendingIntent, so the
			// off call cancels the alarm set by the on call.
			Intent i = new Intent(ACTION_CLIENT_WAKEUP);
			i.setPackage(Util.THIS_APK_ID);// set client package name
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, 0);
			
			long firstTime = SystemClock.elapsedRealtime();
			// The first alarm fires one interval from now, then repeats at that interval.
			firstTime = firstTime + PreSettings.CLIENT_WAKEUP_ALARM_INTERVAL; // client wakeup time
			
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			
			if (bOn) {
				am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, PreSettings.CLIENT_WAKEUP_ALARM_INTERVAL, sender); // repeat alarm
				// The receiver is registered in code, so alarms are only handled while this
				// process keeps it registered.
				context.registerReceiver(mWakeupClientReceiver, new IntentFilter(ACTION_CLIENT_WAKEUP));
			}
			else {
				am.cancel(sender);// cancel alarm
				
				try {
					context.unregisterReceiver(mWakeupClientReceiver);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		else {
			PLog.d("BuildClientWakeupReceiver: context or package is null.");
		}
	}
	
	private void invokePushClient(Context context) {// client restart
		PLog.d("pushManager::invokePushClient()");
		
		// Nothing happens when the console package is not installed or its client is already
		// running.
		if (Util.IsExistPackage(SUPER_AGENT)) {
			if (!Util.IsClientRunning()) {
				Intent i = new Intent(ACTION_PUSH_CLIENT_START);
				context.startService(i);
			}
		}
	}
//---------------------------------------------------------------
//					Client Wakeup Section END
//---------------------------------------------------------------
	
	
	
	//---------------------------
	protected static final 	int  msg_recive          	=  0;
	
	//---------------------------
	final String ACTION_CLIENT_WAKEUP = "com.wellevik.pa.CLIENT_WAKEUP";
	//---------------------------
	
	private void setPushLocalSocket(boolean on) {
		PLog.d("pushManager::setPushLocalSocket(" + on + ")");
		
		if (on) {
			if (mPushLocalSocket == null) {
				// Clients bind "<package>_PUSH_MONITOR"; a bind failure is only logged and leaves
				// the field null.
				String sName = Util.THIS_APK_ID + MONITOR_LOCALSOCKET_NAME_SUFFIX;
				try {
					mPushLocalSocket = new LocalServerSocket(sName);
				}
				catch(Exception e) {
					PLog.i("setPushLocalSocket: new LocalServerSocket() exception.");
				}				
			}
		}
		else {
			// Closing releases the name; the field is nulled even if close throws.
			if (mPushLocalSocket != null) {
				try {
					mPushLocalSocket.close();
				}
				catch(Exception e) {
					PLog.i("setPushLocalSocket: LocalServerSocket::close() exception.");
				}				
				mPushLocalSocket = null;
			}
		}
	}
	
	//----------------------
	protected pushManager(Context context)
	//----------------------
	{	
		// Must come first: every Util call below and later ones depend on the shared context.
		Util.SetContextObject(context);
		if (PreSettings.USE_FILELOG_DEBUG)
			NativeUtil.FLog.setName(PreSettings.LOG_FILE_NAME);
		
		try {
			RequestData obj1;

			// An empty pref string starts from blank state instead of parsing.
			if (Util.GetPref().length() == 0) // if pref is null
				obj1 = new RequestData();
			else
				obj1 = new RequestData(Util.GetPref());
			
			mCurrentRequestManagerInfo = new RequestData();
			// "-1" marks the state unknown until a ping reply supplies one.
			mCurrentRequestManagerInfo.put("STATE_INFO", "-1");
			
			// Carrying LAST_MSGID over from prefs keeps duplicate suppression working across
			// restarts.
			if (obj1.isNull("LAST_MSGID") == false)
				mCurrentRequestManagerInfo.put("LAST_MSGID", obj1.get("LAST_MSGID"));
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The Monitor starts idle; ReStartServer enables pinging 4 s after it runs.
		mMonitor = new Monitor();
		mMonitor.start();
		
		// 콘솔이 죽어 있다면 서비스 start!!
		if (!SUPER_AGENT.equals(context.getPackageName())) {
			// Client apps try to start the console service as soon as they are constructed.
			invokePushClient(context);
		}
	}
	
}
