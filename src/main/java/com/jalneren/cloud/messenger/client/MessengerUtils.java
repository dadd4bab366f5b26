/*
 * Runs the push client's device setup and message handling. registerDevice either starts GCM
 * registration or, when GCM already has an id, retries server registration in the background.
 * filterMessage receives each GCM message, checks its extras, recipient package and SDK version,
 * and then shows a notification, opens the dialog activity, or stores the message.
 * checkForQueuedMessages later shows a stored message once. These methods share state through
 * default SharedPreferences keys from Constants and the static mRegisterTask.
 */
package com.jalneren.cloud.messenger.client;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class MessengerUtils {

	/**
	 * Holds the background server registration while it runs; onPostExecute sets it back to null
	 * and unregisterGCMReceiver cancels it.
	 */
	static AsyncTask<Void, Void, Void> mRegisterTask;

	public static void registerDevice(final Context context) {
		// Both checks throw if the device or manifest cannot use GCM, so nothing below runs in
		// that case.
		GCMRegistrar.checkDevice(context);

		GCMRegistrar.checkManifest(context);

		final String regId = GCMRegistrar.getRegistrationId(context);

		// Check if already registered
		if (regId.equals("")) {
			registerPackage(context);
			Log.d(Constants.TAG, "Registering app client");
			GCMRegistrar.register(context, Constants.SENDER_ID);
		} else {
			Log.d(Constants.TAG, "Already registered on GCM");
			if (GCMRegistrar.isRegisteredOnServer(context)) {
				Log.d(Constants.TAG, "Device already registered on server");
			} else {

				// GCM has an id but the server does not; the server call runs off the main thread.
				mRegisterTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						boolean registered = ServerUtilities.register(context,
								regId);
						// A failed server registration also drops the GCM registration instead of
						// keeping an id the server never received.
						if (!registered) {
							GCMRegistrar.unregister(context);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						mRegisterTask = null;
					}
				};
				mRegisterTask.execute(null, null, null);
			}
		}
	}

	public static void unregisterGCMReceiver(Context context) {

		// cancel(true) may interrupt a server call that is still running.
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}

		// Unregister GCM; an IllegalArgumentException here is ignored.
		try {
			// An IllegalArgumentException is ignored, so this can be called even when no GCM
			// receiver was registered.
			GCMRegistrar.onDestroy(context);
		} catch (IllegalArgumentException e){}
	}

	private static void registerPackage(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Written only when empty, so the first stored name is kept.
		String mPackageName = sp.getString(Constants.PACKAGE_NAME, "");
		if (TextUtils.isEmpty(mPackageName)) {
			SharedPreferences.Editor spe = sp.edit();
			spe.putString(Constants.PACKAGE_NAME, context.getPackageName());
			spe.commit();
			Log.d(Constants.TAG, "Package name added: " + context.getPackageName());
		}
	}

	/**
	 * True for a null or empty name or a store link; otherwise true only if the name matches,
	 * ignoring case, an activity declared by this package.
	 */
	private static boolean isIntentValid(Context context, String customIntent) {
		// Starts as true, so null, empty and store-link targets pass without any lookup.
		boolean isValid = true;
		if(!TextUtils.isEmpty(customIntent) && !customIntent.contains(Constants.MARKET_INDICATOR)
				&& !customIntent.contains(Constants.PLAY_STORE_INDICATOR)) {
			isValid = false;
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = null;
			try {
				// A NameNotFoundException here leaves isValid false.
				packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
				ActivityInfo[] mActivities = packageInfo.activities;
				for(ActivityInfo info:mActivities) {
					// Compares with the fully qualified class name, ignoring case; for example,
					// "com.example.mainactivity" matches "com.example.MainActivity".
					if(info.name.equalsIgnoreCase(customIntent)) {
						Log.d(Constants.TAG, "Found intent name: " + customIntent);
						isValid = true;
						break;
					}

				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.d(Constants.TAG, e.getLocalizedMessage());
			}
		}
		return isValid;

	}

	public static void filterMessage(Context context, Intent intent) {

		String packageName = intent.getStringExtra(Constants.PARAMETER_APP_NAME);
		String message = intent.getStringExtra(Constants.PARAMETER_CONTENT);
		String androidVersion = intent.getStringExtra(Constants.PARAMETER_ANDROID_VERSION);
		String messageType = intent.getStringExtra(Constants.PARAMETER_MESSAGE_TYPE);
		String customIntent = intent.getStringExtra(Constants.PARAMETER_INTENT);

		// The four extras are required; the target extra is optional.
		if (packageName == null || message == null || androidVersion == null || messageType == null) {
			Log.d(Constants.TAG, "Missing extras, bailaing out");
			return;
		} else if(!isIntentValid(context, customIntent)) {
			Log.d(Constants.TAG, "No intent found for name: " + customIntent);
			return;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// If registerPackage never ran, this is empty and only messages addressed to PACKAGE_ALL
		// match.
		String mPackageName = sp.getString(Constants.PACKAGE_NAME, "");

		Log.d(Constants.TAG, "Recipient: " + packageName);
		Log.d(Constants.TAG, "Content: " + message);
		Log.d(Constants.TAG, "Android version: " + androidVersion);
		Log.d(Constants.TAG, "Message type: " + messageType);
		if(!TextUtils.isEmpty(customIntent))
			Log.d(Constants.TAG, "Custom intent: " + customIntent);

		// The recipient is compared ignoring case, while the message type below is compared
		// exactly.
		if (packageName.equalsIgnoreCase(mPackageName) || packageName.equalsIgnoreCase(Constants.PACKAGE_ALL)) {

			// Version 0 targets every Android version
			int sdkVersion = Integer.parseInt(androidVersion);
			// For example, "0" is shown on every device, while "16" is shown only where SDK_INT is
			// 16.
			if(sdkVersion == Build.VERSION.SDK_INT || sdkVersion == 0) {
				Log.d(Constants.TAG, "Generating message: " + messageType);
				if(messageType.equals(Constants.TYPE_NOTIFICATION)) {
					generateNotification(context, message, customIntent);
				} else if(messageType.equals(Constants.TYPE_DIALOG)) {
					Intent dialogIntent = new Intent(context, DialogNotificationActivity.class);
					dialogIntent.putExtra(DialogNotificationActivity.MESSAGE, message);
					dialogIntent.putExtra(DialogNotificationActivity.CUSTOM_INTENT, customIntent);
					// NEW_TASK lets the activity start from a non-activity context such as the GCM
					// service.
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					context.startActivity(dialogIntent);
				} else if(messageType.equals(Constants.TYPE_QUEUED)) {
					// There is one slot, so a newer queued message overwrites an older one that
					// was never shown.
					SharedPreferences.Editor spe = sp.edit();
					spe.putBoolean(Constants.PENDING_MESSAGE, true);
					spe.putString(Constants.QUEUED_MESSAGE, message);
					spe.putString(Constants.QUEUED_INTENT, customIntent);
					spe.commit();
				}
			}
		}
	}

	/**
	 * Issue a notification to inform the user that server has sent a message.
	 */
	@SuppressLint("NewApi")
	private static void generateNotification(Context context, String message, String customIntent) {

		int icon;
		if(Build.VERSION.SDK_INT > 8)
			icon = R.drawable.ic_logo_light;
		else
			icon = R.drawable.ic_logo;

		long when = System.currentTimeMillis();

		// Tapping the notification opens the same dialog with the same message and target.
		Intent mainIntent = new Intent(context, DialogNotificationActivity.class);
		mainIntent.putExtra(DialogNotificationActivity.MESSAGE, message);
		mainIntent.putExtra(DialogNotificationActivity.CUSTOM_INTENT, customIntent);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		Notification notification;

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = context.getString(R.string.app_name);

		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
		// extras are always the newest ones.
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// API 16 and above use BigTextStyle so long text can expand; older versions use the compat
		// builder.
		if(Build.VERSION.SDK_INT > 15) {
			Notification.Builder builder = new Notification.Builder(context)
			.setDefaults(Notification.DEFAULT_ALL)
			.setWhen(when)
			.setAutoCancel(true)
			.setOnlyAlertOnce(true)
			.setContentTitle(title)
			.setContentText(message)
			.setContentIntent(intent)
			.setSmallIcon(icon)
			.setTicker(message);

			notification = new Notification.BigTextStyle(builder)
			.bigText(message).build();
		} else {
			notification = new NotificationCompat.Builder(context)
			.setDefaults(Notification.DEFAULT_ALL)
			.setWhen(when)
			.setOnlyAlertOnce(true)
			.setAutoCancel(true)
			.setContentTitle(title)
			.setContentText(message)
			.setContentIntent(intent)
			.setSmallIcon(icon)
			.setTicker(message).getNotification();
		}

		// The fixed id 0 makes each new notification replace the previous one.
		notificationManager.notify(0, notification);
	}

	public static void checkForQueuedMessages(Context context) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor spe = sp.edit();
		boolean isMessageQueued = sp.getBoolean(Constants.PENDING_MESSAGE, false);
		// The flag is cleared before the activity starts, so a start that fails still won't show
		// the message again.
		if(isMessageQueued) {
			
			// Defaults to empty strings; an empty target makes the dialog's OK open the app's
			// launch activity.
			String mMessage = sp.getString(Constants.QUEUED_MESSAGE, "");
			String mIntent = sp.getString(Constants.QUEUED_INTENT, "");
			
			Intent queuedIntent = new Intent(context, DialogNotificationActivity.class);
			queuedIntent.putExtra(DialogNotificationActivity.MESSAGE, mMessage);
			queuedIntent.putExtra(DialogNotificationActivity.CUSTOM_INTENT, mIntent);
			queuedIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			spe.putBoolean(Constants.PENDING_MESSAGE, false);
			spe.commit();
	
			try {
				context.startActivity(queuedIntent);
			} catch (ActivityNotFoundException e) {
				Log.d(Constants.TAG, e.getLocalizedMessage());
			}
		}
	}

}
