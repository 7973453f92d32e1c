/*
 * Thin wrapper that forwards error messages to Android's log.
 */
package com.priberio.sdk.util.log;

import android.util.Log;

public class Mylog
{
	public static void e(String tag, String msg)
	{
		Log.e(tag, msg);
	}
}
