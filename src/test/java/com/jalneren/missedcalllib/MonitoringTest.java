/*
 * Drives the app's signal monitoring under Robolectric by sending the phone's system broadcasts
 * and checking what the app leaves behind: rows in the signal table, the posted notification,
 * vibration, widget icons, toasts and preferences. Every broadcast the tests make goes through
 * broadcast, which delivers the intent on the main looper and then runs any service start the
 * receiver asked for on one SignalService controller kept in the service field. Setup sends a
 * lost-signal state while uptime is still under five seconds, checks that nothing was logged, and
 * then moves the clock ten seconds on so that later states count. Setting service back to null
 * makes the next started service build a fresh instance.
 */
package com.jalneren.missedcalllib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

	/**
	 * The code under test reads these default preferences too, so tests change its behaviour by
	 * writing keys here and read back what it stored, such as "state" and "serviceStatus".
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Null until broadcast builds it from the first started intent; tests reset it to null to get
	 * a new SignalService after a shutdown or a SIM change.
	 */
	private ServiceController<SignalService> service;

	/** A loss within five seconds of the phone's start is no event; the tests run past that. */
	@Before
	public void pastStartUpBuffer() {
		settings.edit().putBoolean("clearAlert", false).commit();
		// This guards the premise: if uptime were already past five seconds, the empty event list
		// below would not show that the start-up window suppresses the loss.
		assertTrue(SystemClock.uptimeMillis() < 5000);
		serviceState(1);
		assertEquals(List.of(), events());
		// Uptime goes from under 5000 ms to over 10000 ms, so every state a test sends falls
		// outside the start-up window.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		// Drops the controller built during setup, so each test starts with a new service
		// instance.
		service = null;
	}

	/** The phone's broadcast; the service runs what the receiver starts, one instance throughout. */
	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// sendBroadcast only queues delivery; idling runs the receivers, so their startService
		// calls are recorded before the check below.
		Phone.idle();
		// Takes the oldest recorded start, so each one is run once; null means the receiver
		// started nothing.
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null) {
			if (service == null) {
				// create runs only for the first start; later starts reuse the controller, so the
				// service keeps its in-memory state from one broadcast to the next.
				service = Robolectric.buildService(SignalService.class, started).create();
			}
			service.withIntent(started).startCommand(0, 1);
		}
	}

	private void serviceState(int state) {
		// States follow the platform's ServiceState values: 0 in service, 1 out of service, 2
		// emergency only.
		broadcast(new Intent("android.intent.action.SERVICE_STATE").putExtra("state", state).putExtra("roaming", false));
	}

	private List<String> events() {
		// Ordering by _id gives the insertion order, so lists compare in the order the service
		// logged the events.
		Cursor cursor = new DatabaseHelper(app).getReadableDatabase().query("signal", new String[] {"event"}, null, null, null, null, "_id");
		List<String> events = new ArrayList<String>();
		while (cursor.moveToNext()) {
			events.add(cursor.getString(0));
		}
		cursor.close();
		return events;
	}

	private Notification notification() {
		// Looks up notification id 0; it is null when nothing was posted, which tests use to
		// assert that no alert was shown.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	@Test
	public void lostAndReturnedSignalAreLoggedAndNotified() {
		// The same out-of-service state that setup sent inside the start-up window now logs one
		// lost event and alerts.
		serviceState(1);
		assertEquals(List.of(SignalService.mNoSignalMessage), events());
		assertEquals("Warning: No signal", notification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.red_small, notification().icon);
		assertEquals(TabsViewPagerFragmentActivity.class.getName(),
				shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		assertEquals("content://settings/system/notification_sound", notification().sound.toString());

		// These keys shape the return alert checked below: "#00FF00" comes back as 0xFF00FF00 with
		// full alpha, and sound2 false leaves the notification with no sound.
		settings.edit().putString("ledColor2", "#00FF00").putBoolean("sound2", false).commit();
		serviceState(0);
		assertEquals(List.of(SignalService.mNoSignalMessage, SignalService.mSignalMessage), events());
		assertEquals("Signal is back!", notification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals(0xFF00FF00, notification().ledARGB);
		assertNull(notification().sound);
		// The service stores the last state it handled, here 0, under "state".
		assertEquals(0, settings.getInt("state", -1));
	}

	@Test
	public void noEventInAirplaneModeAtShutdownOrWithUnknownSim() {
		// Airplane mode is set in global settings and announced by broadcast; a loss during it
		// logs nothing, and the setting is reset so the rest of the test runs outside it.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		broadcast(new Intent("android.intent.action.AIRPLANE_MODE").putExtra("state", true));
		serviceState(1);
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		assertEquals(List.of(), events());

		service = null;
		// After a shutdown broadcast, neither a return nor a loss is logged.
		broadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
		serviceState(0);
		serviceState(1);
		assertEquals(List.of(), events());
		broadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
		// Boot completed leaves "Shutdown" false, so losses count again after start.
		assertTrue(!settings.getBoolean("Shutdown", true));

		service = null;
		// With the SIM state unknown, neither change logs an event or posts a notification.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_UNKNOWN);
		serviceState(0);
		serviceState(1);
		assertEquals(List.of(), events());
		assertNull(notification());
	}

	@Test
	public void emergencyIsLoggedOnceUntilServiceReturns() {
		serviceState(2);
		// A second emergency state adds no row; only one emergency event is logged.
		serviceState(2);
		assertEquals(List.of(SignalService.eSignalMessage), events());
		assertEquals("Emergency-only mode.", notification().extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void delayedAlertOnlyWhenTheStateStillHolds() throws InterruptedException {
		// A timeout of "300" delays the alert; the waits below are 800 ms each, well past it.
		settings.edit().putString("timeout", "300").commit();
		serviceState(1);
		serviceState(0);
		Thread.sleep(800);
		// Both events are logged at once, but no alert appears because the state changed back
		// before the delay ran out.
		assertEquals(2, events().size());
		assertNull(notification());

		serviceState(1);
		// Right after the loss no alert is shown yet; it appears only once the delay has passed
		// with the state unchanged.
		assertNull(notification());
		Thread.sleep(800);
		assertEquals("Warning: No signal", notification().extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void disabledMonitoringStartsNoService() {
		settings.edit().putBoolean("serviceStatus", false).commit();
		// Sent directly instead of through broadcast, because the check is that no start was
		// recorded at all.
		app.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE").putExtra("state", 1));
		Phone.idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** The phone's home screen: shows what the app sends for its widgets. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Forwards the provider-name overload to the id-array one, so widgets made with
			// createWidget show the views the app pushes by provider name.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private ImageView widget(int widgetId) {
		return (ImageView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.servicestat);
	}

	private int widgetIcon(int widgetId) {
		// Gives the resource id the icon's drawable was built from.
		return shadowOf(widget(widgetId).getDrawable()).getCreatedFromResId();
	}

	private void tap(int widgetId) {
		widget(widgetId).performClick();
		// Idling runs what the click queued before the icon and preferences are checked.
		Phone.idle();
	}

	@Test
	@Config(shadows = HomeScreen.class)
	public void widgetIconFollowsStateAndTapTogglesMonitoring() {
		int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget.class, R.layout.widget1x1);
		serviceState(0);
		// Icons follow the state: 0 blue, 1 red, 2 yellow, then airplane mode white.
		assertEquals(R.drawable.blue_large, widgetIcon(widgetId));
		serviceState(1);
		assertEquals(R.drawable.red_large, widgetIcon(widgetId));
		serviceState(2);
		assertEquals(R.drawable.yellow_large, widgetIcon(widgetId));
		broadcast(new Intent("android.intent.action.AIRPLANE_MODE").putExtra("state", true));
		assertEquals(R.drawable.white_large, widgetIcon(widgetId));

		// A tap while monitoring is on turns it off, shows gray and a toast; a second tap turns it
		// back on and restores the airplane-mode icon.
		tap(widgetId);
		assertEquals(R.drawable.gray_large, widgetIcon(widgetId));
		assertEquals("Monitoring disabled.", ShadowToast.getTextOfLatestToast());
		assertTrue(!settings.getBoolean("serviceStatus", true));

		tap(widgetId);
		assertEquals(R.drawable.white_large, widgetIcon(widgetId));
		assertTrue(settings.getBoolean("serviceStatus", false));
	}

	@Test
	@Config(shadows = HomeScreen.class)
	public void widgetWithNoStoredStateShowsTheLastBroadcastOne() {
		settings.edit().remove("state").commit();
		int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget.class, R.layout.widget1x1);
		// With no "state" stored and no broadcast yet, the widget shows black.
		assertEquals(R.drawable.black_large, widgetIcon(widgetId));
		// The broadcast is sticky, so it stays available after sending; creating a second widget
		// triggers an update that redraws the first one blue from it.
		app.sendStickyBroadcast(new Intent("android.intent.action.SERVICE_STATE").putExtra("state", 0));
		shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget.class, R.layout.widget1x1);
		assertEquals(R.drawable.blue_large, widgetIcon(widgetId));
	}

	@Test
	public void powerItemAsksBeforeDisablingMonitoring() {
		TabsViewPagerFragmentActivity activity = Robolectric.setupActivity(TabsViewPagerFragmentActivity.class);
		shadowOf(activity).clickMenuItem(R.id.menu_power);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Disable service", shadowOf(confirm).getTitle());
		// Opening the dialog alone leaves monitoring on; only the positive button turns it off.
		assertTrue(settings.getBoolean("serviceStatus", true));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertTrue(!settings.getBoolean("serviceStatus", true));
	}
}
