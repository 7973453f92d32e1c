/*
 * Builds a URL-encoded form from a parameter map and POSTs it to Constants.serverUrl plus a path,
 * on ThreadManager's single worker thread. The trimmed UTF-8 body then goes to the callback's
 * onResult, or any exception to onError, still on that worker thread. Requests therefore run one
 * at a time and queue behind whatever else the executor holds. Callers must switch threads before
 * touching Android views from the callback.
 */
package com.priberio.sdk.network;

import android.os.Bundle;

import com.ixletra.lib.thread.ThreadManager;
import com.priberio.sdk.common.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Requests to the vendor server (Constants.serverUrl), made off the main thread. The callback is
 * called on that thread too.
 */
public class HttpDataAsynHelper
{
	/**
	 * Applied to both connecting and reading, so a stalled server fails the request after about
	 * ten seconds in either phase, and the failure reaches onError.
	 */
	private static final int TIMEOUT_MS = 10000;

	public interface Callback
	{
		void onResult(String datas);

		void onSuccess(Bundle bundle);

		void onError(Exception e);
	}

	/**
	 * Asks whether this device model is known to be incompatible: the answer "1" says it is.
	 */
	public static void checkModelCompatibility(String brand, String model, String ostype, Callback callback)
	{
		Map<String, String> params = new LinkedHashMap<>();
		params.put("brand", brand);
		params.put("model", model);
		params.put("ostype", ostype);
		post("/model/check", params, callback);
	}

	/**
	 * Posts the form to the path; the answer's body goes to onResult, a failure to onError.
	 * Parameters without a value are left out.
	 */
	public static void post(final String path, final Map<String, String> params, final Callback callback)
	{
		ThreadManager.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				String answer;
				try {
					answer = request(path, params);
				} catch (Exception e) {
					callback.onError(e);
					return;
				}
				callback.onResult(answer);
			}
		});
	}

	private static String request(String path, Map<String, String> params) throws IOException
	{
		StringBuilder form = new StringBuilder();
		// The form keeps the map's iteration order. For example {a="x y", b=null, c="1"} becomes
		// a=x+y&c=1: b is skipped, the space becomes '+', and no '&' leads.
		for (Map.Entry<String, String> param : params.entrySet())
		{
			if (null == param.getValue())
			{
				continue;
			}
			if (form.length() > 0)
			{
				form.append('&');
			}
			form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(Constants.serverUrl + path).openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// Only 200 counts as success; any other status, 201 or 304 included, becomes an
			// IOException.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + code + " from " + path);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; )
			{
				body.write(buffer, 0, n);
			}
			in.close();
			// Trimmed, so a trailing newline from the server does not end up in the text passed to
			// listeners.
			return body.toString("UTF-8").trim();
		} finally
		{
			connection.disconnect();
		}
	}
}
