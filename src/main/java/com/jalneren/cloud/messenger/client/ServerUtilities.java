package com.jalneren.cloud.messenger.client;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the push server at Constants.SERVER_URL about this device's GCM registration id.
 */
public final class ServerUtilities {

	/**
	 * Registers the id on the server; on success the device is marked registered on it.
	 * @return whether the server took the registration id
	 */
	public static boolean register(Context context, String regId) {
		Log.d(Constants.TAG, "Registering device on the server");
		// Only an HTTP 200 counts as accepted. Any other status or an I/O error returns false and
		// leaves the registered-on-server mark as it was.
		boolean registered = post(Constants.SERVER_URL + "/register", regId);
		if (registered) {
			GCMRegistrar.setRegisteredOnServer(context, true);
		}
		return registered;
	}

	/**
	 * Tells the server to forget the id and clears the registered mark.
	 */
	public static void unregister(Context context, String regId) {
		Log.d(Constants.TAG, "Unregistering device from the server");
		// The result is ignored, so the mark is cleared on the next line even when the server
		// never got the request.
		post(Constants.SERVER_URL + "/unregister", regId);
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	private static boolean post(String endpoint, String regId) {
		HttpURLConnection conn = null;
		try {
			// The body is built before the connection opens so its exact byte count is known. For
			// example, regId "a b" becomes "regId=a+b".
			byte[] body = ("regId=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(endpoint).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// Sends body.length as Content-Length without buffering. The bytes written below must
			// match this count exactly, or the stream throws an IOException.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			Log.e(Constants.TAG, "Push server request failed: " + endpoint, e);
			return false;
		} finally {
			// Runs on both the success and the failure path, so no connection stays open.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
