/*
 * Thin wrappers over android.util.Log, one pair per level (verbose, debug, info, error, warning),
 * with and without a Throwable. Each wrapper forwards its arguments unchanged to the
 * android.util.Log method of the same name, but only when LOG is true.
 */
package com.alrevel;

public class Log {
	
	//set to false to suppress logs
	static final boolean LOG = false;
	
	public static void v(String tag, String msg)  {	
		// LOG is a final constant set to false, so as shown every wrapper returns without writing
		// anything; set it to true to enable output.
		if (LOG)
			android.util.Log.v(tag, msg);
	}
	
	public static void v(String tag, String msg, Throwable tr) {	
		if (LOG)
			android.util.Log.v(tag, msg, tr);
	}
	
	public static void d(String tag, String msg) {	
		if (LOG)
			android.util.Log.d(tag, msg);
	}
	
	public static void d(String tag, String msg, Throwable tr) {
		if (LOG)
			android.util.Log.d(tag, msg, tr);
	}
	
	public static void i(String tag, String msg) {	
		if (LOG)
			android.util.Log.i(tag, msg);
	}
	
	public static void i(String tag, String msg, Throwable tr) {	
		if (LOG)
			android.util.Log.i(tag, msg, tr);
	}
	
	public static void e(String tag, String msg) {	
		if (LOG)
			android.util.Log.e(tag, msg);
	}
	
	public static void e(String tag, String msg, Throwable tr) {	
		if (LOG)
			android.util.Log.e(tag, msg, tr);
	}
	
	public static void w(String tag, String msg) {	
		if (LOG)
			android.util.Log.w(tag, msg);
	}
	
	public static void w(String tag, String msg, Throwable tr) {	
		if (LOG)
			android.util.Log.w(tag, msg, tr);
	}

}
