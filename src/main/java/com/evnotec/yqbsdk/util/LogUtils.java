/*
 * Static logging helpers that forward to android.util.Log under a tag, "YQBSdk" by default. Trace
 * helpers log the class, method and line of stack frames. Every method checks IsLogEnabled first,
 * and because it is false nothing is written.
 */
package com.evnotec.yqbsdk.util;

import android.util.Log;

public final class LogUtils {

	/**
	 * A compile-time constant, so with false the guarded calls do nothing; setting it to true
	 * turns on all logging.
	 */
	private static final boolean IsLogEnabled = false;
	private static final String ApplicationTag = "YQBSdk";

	private static final String TAG_CONTENT_PRINT = "%s.%s:%d";

	private static StackTraceElement getCurrentStackTraceElement() {
		// The fixed index counts frames from the top of the stack, so calling this from a
		// different depth changes which frame trace reports.
		return Thread.currentThread().getStackTrace()[4];
	}

	public static void trace() {
		if (IsLogEnabled) {
			d(ApplicationTag, getContent(getCurrentStackTraceElement()));
		}
	}

	/**
	 * Produces text such as "com.x.Foo.bar:42".
	 */
	private static String getContent(StackTraceElement trace) {
		return String.format(TAG_CONTENT_PRINT, trace.getClassName(),
					trace.getMethodName(), trace.getLineNumber());
	}

	public static void traceStack() {
		if (IsLogEnabled) {
			final StackTraceElement[] stack = Thread.currentThread()
					.getStackTrace();
			// The loop starts at index 3 to skip the frames closest to the stack query itself.
			for (int i = 3; i < stack.length; i++) {
				d(ApplicationTag, getContent(stack[i]));
			}
		}
	}

	public static void traceStack(String tag, int priority) {
		if (IsLogEnabled) {
			final StackTraceElement[] stack = Thread.currentThread()
					.getStackTrace();
			for (int i = 3; i < stack.length; i++) {
				Log.println(priority, tag, getContent(stack[i]));
			}
		}
	}

	public static void d(String tag, String text) {
		if (IsLogEnabled) {
			Log.d(tag, text);
		}
	}

	public static void d(String text) {
		if (IsLogEnabled) {
			Log.d(ApplicationTag, text);
		}
	}

	public static void i(String tag, String text) {
		if (IsLogEnabled) {
			Log.i(tag, text);
		}
	}

	public static void i(String text) {
		if (IsLogEnabled) {
			Log.i(ApplicationTag, text);
		}
	}

	public static void w(String tag, String text) {
		if (IsLogEnabled) {
			Log.w(tag, text);
		}
	}

	public static void w(String text) {
		if (IsLogEnabled) {
			Log.w(ApplicationTag, text);
		}
	}

	public static void e(String tag, String text) {
		if (IsLogEnabled) {
			Log.e(tag, text);
		}
	}

	public static void e(String text) {
		if (IsLogEnabled) {
			Log.e(ApplicationTag, text);
		}
	}
}
