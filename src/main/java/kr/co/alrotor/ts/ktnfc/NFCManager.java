/*
 * Reads an mcode from an NFC tag and runs a chain of hub server requests for it through the NFC
 * library. tagAnalyze hands the tag's mcode to hubStart, which normalizes and saves the code,
 * loads the saved user info and starts a check-user request. If check-user succeeds, data is
 * fetched. If it fails, user info is sent and then data is fetched. Each request runs as an
 * AsyncTask stored in taskMap under its HubCallback, and every callback looks itself up there so
 * cancelled work never reaches the listener. initialize must run first, since library is null
 * until then.
 */
package kr.co.alrotor.ts.ktnfc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.kt.nfclibrary.HubCallback;
import com.kt.nfclibrary.NFCCallback;
import com.kt.nfclibrary.NFCLibrary;
import com.kt.nfclibrary.data.MCodeData;
import com.kt.nfclibrary.data.TagData;
import com.kt.nfclibrary.data.UserData;
import com.kt.nfclibrary.record.McodeRecord;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.trace.Tracer;
import kr.co.alrotor.ts.utils.Prefs;
import kr.co.alrotor.ts.utils.Utils;

public class NFCManager {

	/**
	 * A code that starts with the invalid prefix has it swapped for the valid one, e.g.
	 * "2730.6.43.1.13.5" becomes "2730.6.43.1.5".
	 */
	private static final String		RAINBOW_VALID_PREFIX		= "2730.6.43.1.";
	private static final String		RAINBOW_INVALID_PREFIX		= "2730.6.43.1.13.";

	/**
	 * Command codes that RequestTask.doInBackground switches on to pick a library call.
	 */
	private static final int		REQ_CHECK_USER				= 0;
	private static final int		REQ_SET_USER				= 1;
	private static final int		REQ_GET_DATA				= 2;

	/**
	 * Upper bound for getNewTaskSequence; the counter wraps back to 1 once it has passed this
	 * value.
	 */
	private static final int		MAX_SEQ						= 65536;
	/**
	 * Static counter shared by every task; it is changed only through getNewTaskSequence.
	 */
	private static int				taskSeq						= 0;

	/**
	 * volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile NFCManager instance				= null;

	/**
	 * Created in initialize; every hub, tag and secure-ID call goes through it.
	 */
	private NFCLibrary				library						= null;

	// app settings
	private boolean					isReal						= true;

	// get user info
	private UserData				userData					= null;
	// user info refs
	private INFCListener			checkUserNFCListener		= null;
	/**
	 * The check-user callback reads these fields when the hub answers, not when the callback is
	 * made, so a second checkUserFromHub call before the first answers makes the first callback
	 * use the second call's listener and mcode.
	 */
	private McodeRecord				checkUserMCode				= null;
	private HubCallback				checkUserCallback			= null;
	// set user info refs
	private INFCListener			setUserNFCListener			= null;
	/**
	 * Same per-stage pattern as the check-user fields; each setUserToHub call overwrites them.
	 */
	private McodeRecord				setUserMCode				= null;
	private HubCallback				setUserCallback				= null;
	// get data refs
	private INFCListener			getDataNFCListener			= null;
	/**
	 * Same per-stage pattern; each getDataFromHub call overwrites these.
	 */
	private McodeRecord				getDataMCode				= null;
	private HubCallback				getHubCallback				= null;

	/**
	 * Hashtable methods are synchronized. Each stage makes a new callback object, so keys are
	 * unique per request and entries are found by identity.
	 */
	private Map<HubCallback, RequestTask> taskMap				= new Hashtable<HubCallback, RequestTask>();

	private NFCManager() {
	}

	/**
	 * Double-checked locking: the lock is taken only while no instance exists yet.
	 */
	public static NFCManager getInstance() {
		if (instance == null) {
			synchronized (NFCManager.class) {
				if (instance == null) {
					instance = new NFCManager();
				}
			}
		}
		return instance;
	}

	/**
	 * It gets new task sequence every time.
	 */
	static int getNewTaskSequence() {
		// Starting from 0 the values run 1, 2, …, 65536, 65537, then back to 1. Since 65536 is not
		// greater than MAX_SEQ, 65537 is still returned once before the wrap.
		if (taskSeq > MAX_SEQ) {
			taskSeq = 1;
		} else {
			taskSeq++;
		}
		return taskSeq;
	}

	/**
	 * Initialize NFCLibrary.
	 */
	public void initialize(final Activity activity) {
		library = new NFCLibrary(activity);
		// A result of 0 means success. Failure is only logged, so callers are not told and later
		// library calls proceed anyway.
		long result = library.KTNFC_initNFC(activity, activity.getResources().getString(R.string.nfc_authkey));
		if (result == 0L) {
			Tracer.d("KTNFC_initNFC success : " + result + ", isReal : " + isReal);
		} else {
			Tracer.d("KTNFC_initNFC failed : " + result + ", isReal : " + isReal);
		}
	}

	/**
	 * Get secure ID from NFC library.
	 * 
	 * @return secure ID generated from NFC library.
	 */
	public String getSecureID() {
		// Stays "" when the library throws, including when initialize was never called and library
		// is null.
		String result = "";
		try {
			result = library.KTNFC_getSecureID();
			Tracer.d("KTNFC_getSecureID : " + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void tagAnalyze(final Activity activity, final INFCListener listener, final Intent intent) {
		// The mcode type comes from resources; tag results arrive later through the NFCCallback.
		library.KTNFC_setTag(activity.getString(R.string.nfc_mcodetype), intent, new NFCCallback() {

			@Override
			public void tagInfo(TagData tagData) {
				Tracer.d("KTNFC_setTag::tagInfo");
				Tracer.d("tagSize : " + tagData.tagMaxSize);
				Tracer.d("isWritable : " + tagData.isWritable());

				try {
					// A tag that holds no mcode is reported as an app error instead of starting
					// the hub chain.
					if (tagData.mcode != null) {
						Tracer.d("tagAnalyze::NFCCallback mcode : " + tagData.mcode.mcode);
						hubStart(activity, listener, tagData.mcode);
					} else {
						listener.onNFCHubError(NFCErrorCode.NFC_APP_SUPPORT_ONLY_TOUCHSTAR);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess() {
				Tracer.d("onSuccess");
			}

			@Override
			public void onFailSize(int makeTagSize, int tagMaxSize) {
				Tracer.d("onFailSize : makeTagSize = " + makeTagSize + ", tagMaxSize = " + tagMaxSize);
			}

			@Override
			public void onFail(long errorCode) {
				Tracer.d("onFail " + errorCode);
				// Library failures reach the listener with the library's own error code.
				listener.onNFCHubError(errorCode);
			}
		});
	}

	/**
	 * Validate mCode to see whether or not invalid prefix was there. If it was,
	 * then substitute it into valid prefix. And add the prefix fixed in
	 * strings.xml.
	 */
	private McodeRecord convertStringToMcode(final Activity activity, final String mCodeString) {
		McodeRecord mcodeRecord = null;

		Resources res = activity.getResources();
		String convertString = mCodeString;

		// String.replace swaps every occurrence of the invalid prefix, not only the leading one.
		if (mCodeString.startsWith(RAINBOW_INVALID_PREFIX)) {
			convertString = mCodeString.replace(RAINBOW_INVALID_PREFIX, RAINBOW_VALID_PREFIX);
		}

		// The resource prefix is prepended to the converted string to build the record sent to the
		// hub.
		mcodeRecord = new McodeRecord(res.getString(R.string.nfc_mcode_prefix) + convertString);

		return mcodeRecord;
	}

	/**
	 * For connection to HUB server.
	 * 
	 * @param mCode
	 * Mcode object
	 */
	public void hubStart(final Activity activity, final INFCListener listener, final McodeRecord mCode) {
		String mCodeString = mCode.getMcode();

		// The code is stripped of its prefix before conversion, because convertStringToMcode adds
		// the resource prefix itself.
		mCodeString = Utils.getMCodeStringExceptPrefix(mCodeString);
		McodeRecord mcode = convertStringToMcode(activity, mCodeString);

		Tracer.d("hubStart MCode : " + mcode.getMcode());

		mCodeString = Utils.getMCodeStringExceptPrefix(mCodeString);

		// Prefs stores the stripped code, not the converted one sent to the hub.
		Prefs.setMCode(activity, mCodeString);

		// get user info
		userData = Prefs.getUserInfo(activity);

		// Without saved user info the chain never starts and onNFCHubStart is not called.
		if (userData == null) {
			listener.onNFCHubError(NFCErrorCode.NFC_APP_EMPTY_USERINFO);
		} else {
			listener.onNFCHubStart();
			checkUserFromHub(listener, mcode);
		}
	}

	/**
	 * cancel(true) leaves entries in taskMap. A callback that arrives later finds its task
	 * cancelled, skips the listener and removes the entry.
	 */
	public void hubCancelAll() {
		Tracer.d("hubCancelAll");
		Iterator<Map.Entry<HubCallback, RequestTask>> iteratorTask = taskMap.entrySet().iterator();
		while (iteratorTask.hasNext()) {
			Map.Entry<HubCallback, RequestTask> task = iteratorTask.next();
			task.getValue().cancel(true);
		}
	}

	/**
	 * Cancels first, then clears, so later callbacks find no task, only log, and make no further
	 * requests.
	 */
	public void hubTaskClear() {
		Tracer.d("hubTaskClear");
		hubCancelAll();
		taskMap.clear();
	}

	/**
	 * 1. check user & set user.
	 * 
	 * @param listener
	 * NFC Hub listener
	 */
	private void checkUserFromHub(final INFCListener listener, final McodeRecord mCode) {
		Tracer.d("checkUserFromHub");

		checkUserNFCListener = listener;
		checkUserMCode = mCode;

		checkUserCallback = new HubCallback() {

			@Override
			public void hubData(MCodeData mcodeData) {
				Tracer.i("hubData Success checkUser");
				// this is the anonymous callback, the same object used as the key in taskMap.put.
				final RequestTask currentTask = taskMap.get(this);
				if (currentTask != null && !currentTask.isCancelled()) {
					getDataFromHub(checkUserNFCListener, checkUserMCode);
				} else if (currentTask != null) {
					Tracer.d("checkUserCallback hubData Canceled Task : " + currentTask.taskSeq);
				} else {
					Tracer.d("checkUserCallback hubData Canceled Task is null");
				}
				// Removed after chaining; the next stage uses its own callback key, so nothing
				// collides.
				taskMap.remove(this);
			}

			@Override
			public void hubError(long errCode) {
				Tracer.i("hubError " + errCode);
				final RequestTask currentTask = taskMap.get(this);
				// Any check-user error, whatever its code, leads to a set-user attempt.
				if (currentTask != null && !currentTask.isCancelled()) {
					// User check failed, so set user info.
					setUserToHub(checkUserNFCListener, checkUserMCode);
				} else if (currentTask != null) {
					Tracer.d("checkUserCallback hubError Canceled Task : " + currentTask.taskSeq);
				} else {
					Tracer.d("checkUserCallback hubError Canceled Task is null");
				}
				taskMap.remove(this);
			}

			@Override
			public void hubConnected() {
				// hubConnected does not check cancellation, so the listener hears it even for a
				// cancelled task.
				checkUserNFCListener.onNFCHubConnected("KTNFC_starCheckUser");
			}
		};

		final RequestTask task = new RequestTask(REQ_CHECK_USER, checkUserCallback, listener, mCode);
		// The entry is stored before execute so the callback can find its task however fast the
		// hub answers.
		taskMap.put(task.callback, task);
		try {
			task.execute();
		} catch (RejectedExecutionException e) {
			Tracer.d("checkUserFromHub RejectedExecution Task [" + task.taskSeq + "]");
			taskMap.remove(task.callback);
			// The executor refused the task; the entry is dropped so no stale task stays in the
			// map.
			listener.onNFCRejected(NFCErrorCode.NFC_APP_REJECTED_REQUEST);
		}
	}

	/**
	 * 2. check user & set user.
	 */
	private void setUserToHub(final INFCListener listener, final McodeRecord mCode) {
		Tracer.d("setUserToHub");

		setUserNFCListener = listener;
		setUserMCode = mCode;

		setUserCallback = new HubCallback() {

			@Override
			public void hubData(MCodeData mcodeData) {
				Tracer.i("hubData Success setUser");
				final RequestTask currentTask = taskMap.get(this);
				if (currentTask != null && !currentTask.isCancelled()) {
					// After a successful set-user the chain continues to the data fetch, just as
					// after a successful check-user.
					getDataFromHub(setUserNFCListener, setUserMCode);
				} else if (currentTask != null) {
					Tracer.d("setUserCallback hubData Canceled Task : " + currentTask.taskSeq);
				} else {
					Tracer.d("setUserCallback hubData Canceled Task is null");
				}
				taskMap.remove(this);
			}

			@Override
			public void hubError(long errCode) {
				Tracer.i("hubError " + errCode);
				final RequestTask currentTask = taskMap.get(this);
				if (currentTask != null && !currentTask.isCancelled()) {
					// Errors from this stage are final and go straight to the listener.
					setUserNFCListener.onNFCHubError(errCode);
				} else if (currentTask != null) {
					Tracer.d("setUserCallback hubError Canceled Task : " + currentTask.taskSeq);
				} else {
					Tracer.d("setUserCallback hubError Canceled Task is null");
				}
				taskMap.remove(this);
			}

			@Override
			public void hubConnected() {
				setUserNFCListener.onNFCHubConnected("KTNFC_starSetUserInfo");
			}
		};

		// userData is passed in here, so the task keeps the user info loaded by the most recent
		// hubStart.
		final RequestTask task = new RequestTask(REQ_SET_USER, setUserCallback, setUserNFCListener, setUserMCode, userData);
		taskMap.put(setUserCallback, task);
		try {
			task.execute();
		} catch (RejectedExecutionException e) {
			Tracer.d("setUserToHub RejectedExecution Task [" + task.taskSeq + "]");
			taskMap.remove(task.callback);
			listener.onNFCRejected(NFCErrorCode.NFC_APP_REJECTED_REQUEST);
		}
	}

	/**
	 * Get data from hub.
	 * 
	 * @param listener
	 * NFC Hub listener
	 */
	private void getDataFromHub(final INFCListener listener, final McodeRecord mCode) {
		Tracer.d("getDataFromHub mCode : " + mCode.getMcode());

		getDataNFCListener = listener;
		getDataMCode = mCode;

		getHubCallback = new HubCallback() {

			@Override
			public void hubData(MCodeData mcodeData) {
				Tracer.i("hubData Success getData");
				final RequestTask currentTask = taskMap.get(this);
				if (currentTask != null && !currentTask.isCancelled()) {
					// Last stage of the chain: the hub data goes to the listener.
					getDataNFCListener.onNFCHubData(mcodeData);
				} else if (currentTask != null) {
					Tracer.d("getHubCallback hubData Canceled Task : " + currentTask.taskSeq);
				} else {
					Tracer.d("getHubCallback hubData Canceled Task is null");
				}
				taskMap.remove(this);
			}

			@Override
			public void hubError(long errCode) {
				Tracer.i("hubError " + errCode);
				final RequestTask currentTask = taskMap.get(this);
				if (currentTask != null && !currentTask.isCancelled()) {
					getDataNFCListener.onNFCHubError(errCode);
				} else if (currentTask != null) {
					Tracer.d("getHubCallback hubError Canceled Task : " + currentTask.taskSeq);
				} else {
					Tracer.d("getHubCallback hubError Canceled Task is null");
				}
				taskMap.remove(this);
			}

			@Override
			public void hubConnected() {
				getDataNFCListener.onNFCHubConnected("KTNFC_getDataFromHub");
			}

		};

		final RequestTask task = new RequestTask(REQ_GET_DATA, getHubCallback, getDataNFCListener, getDataMCode);
		taskMap.put(getHubCallback, task);
		try {
			task.execute();
		} catch (RejectedExecutionException e) {
			Tracer.d("getDataFromHub RejectedExecution Task [" + task.taskSeq + "]");
			taskMap.remove(task.callback);
			listener.onNFCRejected(NFCErrorCode.NFC_APP_REJECTED_REQUEST);
		}
	}

	/**
	 * Runs one library hub call off the main thread. The result is null; answers come only through
	 * the HubCallback.
	 */
	private class RequestTask extends AsyncTask<Void, Void, Object> {

		private int			command					= -1;
		private HubCallback	callback				= null;
		private INFCListener listener				= null;
		private McodeRecord	mCode					= null;
		private UserData	data					= null;
		/**
		 * Used only in log lines to tell tasks apart.
		 */
		private int			taskSeq					= 0;

		public RequestTask(int _command, HubCallback _callback, INFCListener _listener, McodeRecord _mCode) {
			callback = _callback;
			listener = _listener;
			command = _command;
			mCode = _mCode;
			taskSeq = getNewTaskSequence();
		}

		/**
		 * For REQ_SET_USER command.
		 */
		public RequestTask(int _command, HubCallback _callback, INFCListener _listener, McodeRecord _mCode, UserData _data) {
			callback = _callback;
			listener = _listener;
			command = _command;
			mCode = _mCode;
			data = _data;
			taskSeq = getNewTaskSequence();
		}

		@Override
		protected Object doInBackground(Void... params) {
			Tracer.d("RequestTask [" + taskSeq + "] is doInBackground [" + command + "]");

			// An unknown command makes no library call, and its callback is never invoked.
			switch (command) {

				case REQ_CHECK_USER:
					Tracer.d("RequestTask [" + taskSeq + "] is doInBackground for REQ_CHECK_USER");
					// isReal is read from the outer NFCManager when the task runs, not when it is
					// created.
					library.KTNFC_starCheckUser(mCode, isReal, callback);
					break;

				case REQ_SET_USER:
					Tracer.d("RequestTask [" + taskSeq + "] is doInBackground for REQ_SET_USER");
					library.KTNFC_starSetUserInfo(mCode, data, isReal, callback);
					break;

				case REQ_GET_DATA:
					Tracer.d("RequestTask [" + taskSeq + "] is doInBackground for REQ_GET_DATA");
					library.KTNFC_getDataFromHub(mCode, isReal, callback);
					break;

			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (isCancelled()) {
				Tracer.d("RequestTask [" + taskSeq + "] is Cancelled");
			}
			Tracer.d("RequestTask [" + taskSeq + "] is Complete");
		}
	}

}
