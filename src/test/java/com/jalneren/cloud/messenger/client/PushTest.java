/*
 * Drives the app's push messaging on Robolectric. Setup starts a local PushServer and points
 * Java's HTTP proxy settings at it, so the app's requests to Constants.SERVER_URL reach it, and
 * makes AsyncTask work run inline. Each test feeds intents to GCMIntentService through gcm(), as
 * the device's GCM service would. It then checks the registration state kept by GCMRegistrar, what
 * the server recorded, the notifications posted, the activities started and the preferences
 * stored. Robolectric keeps started activities in a queue that getNextStartedActivity takes from
 * in start order, so tests read them in the order the app started them.
 */
package com.jalneren.cloud.messenger.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.jalneren.missedcalllib.SettingsActivity;
import com.jalneren.missedcalllib.TabsViewPagerFragmentActivity;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PushServer server;

	/** Constants.SERVER_URL reaches the push server stand-in through Java's proxy settings. */
	@Before
	public void pushServerOnThisMachine() throws IOException {
		// The port the server actually listens on is read back through getPort for the proxy
		// property below.
		server = new PushServer(0);
		// Plain HTTP requests now go through a proxy on this machine, so requests for the server
		// URL's host reach PushServer without any change to Constants.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// Any AsyncTask the app starts runs on the calling thread, so its server call has finished
		// before the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		// Each test gets its own server, so one test's registrations never show up in the next.
		server.stop();
	}

	/** The phone's GCM service starts the app's GCMIntentService with this intent. */
	private void gcm(Intent intent) {
		// startCommand(0, 1) only queues the intent; GCMBaseIntentService does its handling on its
		// own worker looper, which therefore has to be idled.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
		// The worker looper is a private IntentService field, so it is read by reflection; idling
		// it runs the message handling before gcm returns.
		shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
	}

	/**
	 * Builds the registration reply from GCM: the extra "registration_id" carries a new id, and
	 * "unregistered" reports that the id was dropped.
	 */
	private void registration(String extra, String value) {
		gcm(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra(extra, value));
	}

	/**
	 * Returns the most recent service start, such as the register or unregister request
	 * GCMRegistrar sends to the GCM service; it throws if no service was started.
	 */
	private Intent lastRequest() {
		List<Intent> started = shadowOf(app).getAllStartedServices();
		return started.get(started.size() - 1);
	}

	/**
	 * The content is always "Hello". A null argument is stored as a null extra, which reads back
	 * as missing, so the filter sees that field as absent.
	 */
	private Intent message(String recipient, String version, String type, String intent) {
		return new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("packageName", recipient)
				.putExtra("content", "Hello").putExtra("android_version", version).putExtra("type", type)
				.putExtra("intent", intent);
	}

	@Test
	public void firstStartRegistersWithGcmAndThePushServer() {
		// Starting the main activity triggers the GCM register request with the app's sender id
		// and stores the package name preference.
		Robolectric.setupActivity(TabsViewPagerFragmentActivity.class);
		assertEquals(GCMRegistrar.ACTION_REGISTER, lastRequest().getAction());
		assertEquals(Constants.SENDER_ID, lastRequest().getStringExtra("sender"));
		assertEquals(app.getPackageName(), PreferenceManager.getDefaultSharedPreferences(app).getString(Constants.PACKAGE_NAME, ""));

		// A registration_id reply saves the id locally and makes the app POST it to /register; the
		// server's set shows that it arrived and the device is marked registered.
		registration("registration_id", "reg-1");
		assertEquals("reg-1", GCMRegistrar.getRegistrationId(app));
		assertEquals(Set.of("reg-1"), server.getRegistered());
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		// The unregistered reply leads to a POST to /unregister and clears the
		// registered-on-server mark.
		registration("unregistered", "true");
		assertEquals(List.of("reg-1"), server.getUnregistered());
		assertTrue(!GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void refusedServerRegistrationDropsTheGcmOne() {
		// With the server stopped, the POST throws an IOException and register returns false, so
		// the device stays unmarked; the next activity start then asks GCM to unregister the id.
		server.stop();
		registration("registration_id", "reg-2");
		assertTrue(!GCMRegistrar.isRegisteredOnServer(app));
		Robolectric.setupActivity(TabsViewPagerFragmentActivity.class);
		assertEquals(GCMRegistrar.ACTION_UNREGISTER, lastRequest().getAction());
		registration("unregistered", "true");
		// Once GCM confirms, the stored id is empty again.
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void notificationMessageIsPosted() {
		// PACKAGE_ALL with version "0" passes the filter; the assertions expect this message type
		// to post its notification under id 0.
		gcm(message(Constants.PACKAGE_ALL, "0", Constants.TYPE_NOTIFICATION, null));
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification opens DialogNotificationActivity with the same text as its
		// MESSAGE extra.
		assertEquals("Hello", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(DialogNotificationActivity.MESSAGE));
	}

	/**
	 * Starts the dialog activity with the given intent and checks that its AlertDialog shows the
	 * text. It returns the activity as the dialog's click listener, so a test can press the
	 * buttons directly.
	 */
	private DialogInterface.OnClickListener dialogOf(Intent intent) {
		Activity activity = Robolectric.buildActivity(DialogNotificationActivity.class, intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hello", shadowOf(dialog).getMessage().toString());
		return (DialogInterface.OnClickListener) activity;
	}

	@Test
	public void dialogMessageOkOpensTheNamedActivityOrStoreLink() {
		// A dialog message whose intent extra names an activity class, sent with the running SDK
		// level as its version.
		gcm(message(Constants.PACKAGE_ALL, String.valueOf(android.os.Build.VERSION.SDK_INT), Constants.TYPE_DIALOG,
				SettingsActivity.class.getName()));
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogNotificationActivity.class.getName(), shown.getComponent().getClassName());
		dialogOf(shown).onClick(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// The second message's intent is a web link, so OK has to start an activity whose data is
		// that link rather than a named class.
		String link = "https://play.google.com/store/apps/details?id=com.jalneren.missedcallpro";
		gcm(message(Constants.PACKAGE_ALL, "0", Constants.TYPE_DIALOG, link));
		dialogOf(shadowOf(app).getNextStartedActivity()).onClick(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals(link, shadowOf(app).getNextStartedActivity().getDataString());
		// Cancel on the first dialog starts nothing.
		dialogOf(shown).onClick(null, DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void queuedMessageShowsOnceAtTheNextStart() {
		// A queued message is not shown when it arrives; the assertions expect it at the next
		// start of the main activity.
		gcm(message(Constants.PACKAGE_ALL, "0", Constants.TYPE_QUEUED, ""));
		Robolectric.setupActivity(TabsViewPagerFragmentActivity.class);
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogNotificationActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals("Hello", shown.getStringExtra(DialogNotificationActivity.MESSAGE));
		// The pending message has been used up, so a second start shows nothing.
		Robolectric.setupActivity(TabsViewPagerFragmentActivity.class);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void filterDropsIncompleteForeignAndUnknownMessages() {
		// Stores the app's own package name first, as the main activity's start does in the first
		// test.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Constants.PACKAGE_NAME, app.getPackageName()).commit();
		// Each of these differs from the accepted message below in one way: no version, another
		// app's package, version "3", or an intent naming a class that doesn't exist.
		Intent[] dropped = {
				message(app.getPackageName(), null, Constants.TYPE_QUEUED, null),
				message(Constants.PACKAGE_NSA_PRO, "0", Constants.TYPE_QUEUED, null),
				message(app.getPackageName(), "3", Constants.TYPE_QUEUED, null),
				message(app.getPackageName(), "0", Constants.TYPE_QUEUED, "com.jalneren.missedcalllib.NoSuchActivity")};
		for (Intent intent : dropped) {
			MessengerUtils.filterMessage(app, intent);
		}
		// None of the rejected messages may create PENDING_MESSAGE; only the complete queued
		// message afterwards sets it to true.
		assertTrue(!PreferenceManager.getDefaultSharedPreferences(app).contains(Constants.PENDING_MESSAGE));
		MessengerUtils.filterMessage(app, message(app.getPackageName(), "0", Constants.TYPE_QUEUED, null));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Constants.PENDING_MESSAGE, false));
	}
}
