/*
 * Sends messages to the Android log under one fixed tag, with the caller's tag put in front of
 * each message and the log level chosen from a severity.
 */
package com.cisco.anyconnect.vpn.android.util;

import android.util.Log;

public class AppLog {

	public static enum Severity {

		DBG_ERROR, DBG_WARN, DBG_INFO, DBG_TRACE,
	};

	private AppLog() {
    }

	/**
	 * Chooses the level from the severity: error uses Log.e, warn uses Log.w, info uses Log.i and
	 * trace uses Log.d. The throwable's stack trace is added after the message.
	 */
	public static void logDebugMessage(Severity severity, String tag,
			String msg, Throwable tr) {

		String LOG = "vpnandroid";
		
		String logString = tag + ": " + msg;

		switch (severity) {

		case DBG_ERROR:
			Log.e(LOG, logString, tr);
			break;

		case DBG_WARN:
			Log.w(LOG, logString, tr);
			break;

		case DBG_INFO:
			Log.i(LOG, logString, tr);
			break;

		case DBG_TRACE:
			Log.d(LOG, logString, tr);
			break;
		}
	}

	public static void logDebugMessage(Severity severity, String tag,
			String msg)  {

		String LOG = "vpnandroid";
		
		String logString = tag + ": " + msg;

		switch (severity) {

		case DBG_ERROR:
			Log.e(LOG, logString);	
			break;

		case DBG_WARN:
			Log.w(LOG, logString);
			break;

		case DBG_INFO:
			Log.i(LOG, logString);
			break;

		case DBG_TRACE:
			Log.d(LOG, logString);
			break;
		}
	}

	/**
	 * Always logs at debug level. For example, tag "X" and name "run" give "X::run entry".
	 */
	public static void logDebugBuildFunctionEntry(String tag, String functionName)
	{
		String LOG = "vpnandroid";
		Log.d(LOG, tag + "::" + functionName + " entry");
	}
}
