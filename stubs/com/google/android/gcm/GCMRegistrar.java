/*
 * Stand-in for the GCM client library's GCMRegistrar, which no registry here serves. It keeps the
 * registration id and the registered-on-server mark in the app's preferences and sends the
 * register and unregister requests to the phone's GCM service, whose answer starts the app's
 * GCMBaseIntentService with a registration intent.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class GCMRegistrar {

	public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	public static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	public static final String GSF_PACKAGE = "com.google.android.gsf";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** The phone's GCM service is this stand-in's own, so every device passes. */
	public static void checkDevice(Context context) {
	}

	/** Throws if the app does not declare the permission its pushed messages are sent with. */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = request(context, ACTION_REGISTER);
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}

	public static void unregister(Context context) {
		context.startService(request(context, ACTION_UNREGISTER));
	}

	/** Nothing to release: the stand-in registers no receiver of its own. */
	public static void onDestroy(Context context) {
	}

	public static String getRegistrationId(Context context) {
		// Returns the stored id even after an app update, unlike the GCM library, which gives ""
		// once the app version changed.
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	private static Intent request(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		return intent;
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
