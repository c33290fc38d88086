/*
 * Wraps android.util.Log behind one static switch, isDebug, which starts off. While it is off,
 * every logging method returns -1 without writing, and both string helpers return an empty string.
 * Once setDebug(true) is called, each call passes straight to Log and returns Log's result.
 * Methods without the 1 suffix log under the fixed TouchStar tag, and those with it take the
 * caller's tag.
 */
package kr.co.alrotor.ts.trace;

import android.util.Log;

public class Tracer {
	// default log tag
	// member fields *******************************************
	private static final String TAG = "TouchStar";

	/**
	 * Shared by every method here, so one setDebug call turns all logging on or off at once.
	 */
	private static boolean isDebug = false;

	// methods ******************************************************

	public static void setDebug(boolean isDebug) {
		Tracer.isDebug = isDebug;
	}

	public static boolean getDebug() {
		return Tracer.isDebug;
	}

	public static int v(String msg) {
		if (!Tracer.isDebug) {
			// -1 sets a suppressed call apart from Log's own return value, which is the number of
			// bytes written.
			return -1;
		}
		return Log.v(Tracer.TAG, msg);
	}

	/**
	 * Same as v(String) but logged under the caller's tag instead of the shared one.
	 */
	public static int v1(String userTag, String msg) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.v(userTag, msg);
	}

	public static int v(String msg, Throwable tr) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.v(Tracer.TAG, msg, tr);
	}

	public static int v1(String userTag, String msg, Throwable tr) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.v(userTag, msg, tr);
	}

	public static int d(String msg) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.d(Tracer.TAG, msg);
	}

	public static int d1(String userTag, String msg) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.d(userTag, msg);
	}

	public static int d(String msg, Throwable tr) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.d(Tracer.TAG, msg, tr);
	}

	public static int d1(String userTag, String msg, Throwable tr) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.d(userTag, msg, tr);
	}

	public static int i(String msg) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.i(Tracer.TAG, msg);
	}

	public static int i1(String userTag, String msg) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.i(userTag, msg);
	}

	public static int i(String msg, Throwable tr) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.i(Tracer.TAG, msg, tr);
	}

	public static int i1(String userTag, String msg, Throwable tr) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.i(userTag, msg, tr);
	}

	public static int w(String msg) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.w(Tracer.TAG, msg);
	}

	public static int w1(String userTag, String msg) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.w(userTag, msg);
	}

	public static int w(String msg, Throwable tr) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.w(Tracer.TAG, msg, tr);
	}

	public static int w1(String userTag, String msg, Throwable tr) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.w(userTag, msg, tr);
	}

	/**
	 * Logs only the throwable's stack trace, with no message text.
	 */
	public static int w(Throwable tr) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.w(Tracer.TAG, tr);
	}

	public static int w1(String userTag, Throwable tr) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.w(userTag, tr);
	}

	public static int e(String msg) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.e(Tracer.TAG, msg);
	}

	public static int e1(String userTag, String msg) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.e(userTag, msg);
	}

	public static int e(String msg, Throwable tr) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.e(Tracer.TAG, msg, tr);
	}

	public static int e1(String userTag, String msg, Throwable tr) {
		if (!Tracer.isDebug) {
			return -1;
		}
		return Log.e(userTag, msg, tr);
	}

	public static String getStackTraceString(Throwable tr) {
		if (!Tracer.isDebug) {
			// An empty string rather than null, so callers can concatenate the result without a
			// check.
			return "";
		}
		return Log.getStackTraceString(tr);
	}

	public static String getClassMethMsgString(Object obj, String meth,
			String message) {
		if (!Tracer.isDebug) {
			return "";
		}

		// Example: an obj of class a.B, meth "run" and message "x" give "a.B:\nrun:\nx\n". With
		// debug on, obj must be non-null, while a null meth or message is appended as "null".
		return (new StringBuilder()).append(obj.getClass().getName())
				.append(":\n").append(meth).append(":\n").append(message)
				.append("\n").toString();
	}

	// constructors ********************************************

	/**
	 * constructor.
	 */
	private Tracer() {
		// The private constructor keeps the class static-only.
		super();
	}

}
