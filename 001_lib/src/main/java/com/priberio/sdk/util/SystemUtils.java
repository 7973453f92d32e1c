/*
 * Reports whether the device has an active, connected network. A missing connectivity service and
 * no active network both count as offline.
 */
package com.priberio.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SystemUtils
{
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == manager)
		{
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return null != info && info.isConnected();
	}
}
