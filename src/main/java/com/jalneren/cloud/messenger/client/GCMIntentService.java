package com.jalneren.cloud.messenger.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * IntentService that handles push notifications. This class receives push
 * notifications through GCM.
 * 
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		// The sender id passed here must match the one MessengerUtils.registerDevice registers
		// with.
		super(Constants.SENDER_ID);
	}

	/**
	 * Method called on error
	 **/
	@Override
	protected void onError(Context context, String errorId) {
		Log.d(Constants.TAG, "Received error: " + errorId);
	}

	/**
	 * Method called on receiving a new notification
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d(Constants.TAG, "Received message");
		// Every push payload goes through filterMessage, which drops messages not meant for this
		// package or Android version.
		MessengerUtils.filterMessage(context, intent);
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(Constants.TAG, "Device registered");
		// Reports the new GCM registration id to the push server.
		ServerUtilities.register(context, registrationId);
	}

	/**
	 * Method called on device unregistered.
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(Constants.TAG, "Device unregistered");
		// Only asks the server to forget the id if the server was told about it, so a device the
		// server never knew about causes no unregister request.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, registrationId);
		} else {
			Log.i(Constants.TAG,
					"Ignoring unregister callback");
		}
	}

	/**
	 * Method called on Receiving a deleted message
	 * */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.d(Constants.TAG,
				"Received deleted messages notification: " + total);
	}

	/**
	 * Method called on a recoverable error
	 * */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d(Constants.TAG, "Received recoverable error: " + errorId);
		// Keeps the base class decision on whether to retry; this override only adds logging.
		return super.onRecoverableError(context, errorId);
	}
}
