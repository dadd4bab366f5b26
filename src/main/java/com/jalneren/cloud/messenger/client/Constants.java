/*
 * Holds the shared string values for the push client: the GCM sender id, the substrings that mark
 * store links, the default-preference keys for the stored package name and the queued message, the
 * names of the extras read from incoming messages, the accepted message types, and a package value
 * that addresses every client.
 */
package com.jalneren.cloud.messenger.client;

public class Constants {
	
	// Replace the SERVER_URL with your implemented server URL
	public static final String SERVER_URL = "http://push-server.example";
	/**
	 * Passed both to the GCM service's base constructor and to GCMRegistrar.register, so both must
	 * see the same id.
	 */
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	
	/**
	 * Matched as plain substrings, so any target text containing either host counts as a store
	 * link.
	 */
	public static final String MARKET_INDICATOR = "market.android.com";
	public static final String PLAY_STORE_INDICATOR = "play.google.com";

	/**
	 * These three keys form the single queued-message slot that filterMessage writes and
	 * checkForQueuedMessages reads and clears.
	 */
	public static final String PENDING_MESSAGE = "pendingMessage";
	public static final String QUEUED_MESSAGE = "queuedMessage";
	public static final String QUEUED_INTENT = "queuedIntent";
	public static final String TAG = "CloudMessenger";
	
	// SharedPreference keys
	public static final String PACKAGE_NAME = "packageName";
	public static final String APPLICATION_NAME = "appName";
	
	/**
	 * Holds the same text as PACKAGE_NAME, but it names an extra on the incoming message; its
	 * value is compared with the stored package name.
	 */
	public static final String PARAMETER_APP_NAME = "packageName";
	public static final String PARAMETER_CONTENT = "content";
	public static final String PARAMETER_ANDROID_VERSION = "android_version";
	public static final String PARAMETER_MESSAGE_TYPE = "type";
	public static final String PARAMETER_INTENT = "intent";
	
	/**
	 * Compared with equals, so case matters; any other type value is dropped without a log entry.
	 */
	public static final String TYPE_DIALOG = "dialog";
	public static final String TYPE_NOTIFICATION = "notification";
	public static final String TYPE_QUEUED = "queued";
	
	public static final String PACKAGE_ALL = "com.jalneren.ALL_APPS";
	
	public static final String PACKAGE_AM_FREE = "com.jalneren.audiowidget";
	public static final String PACKAGE_AM_PRO = "com.jalneren.audiowidgetpro";
	public static final String PACKAGE_NSA_FREE = "com.jalneren.missedcall";
	public static final String PACKAGE_NSA_PRO = "com.jalneren.missedcallpro";
	public static final String PACKAGE_CLIPIT = "com.jalneren.clipper";
	public static final String PACKAGE_EQUALIZER = "com.jalneren.equalizer";
	
}
