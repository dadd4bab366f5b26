/*
 * Shows the phone's service state as a colored icon on a home-screen widget and turns monitoring
 * on or off when the icon is tapped. Both callbacks call initialize first, which refills the
 * shared fields (views, preferences, editor, manager) that updateIcon and updateWidget then use,
 * so that order is required. A tap sends the toggle action back to this class, which flips the
 * stored monitoring flag. A toggle or update action redraws the icon from the stored flag and
 * state, but only when at least one widget is placed.
 */
package com.jalneren.missedcalllib;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

public class Widget extends AppWidgetProvider {

	/**
	 * A tap on the icon sends TOGGLE_SERVICE; it and UPDATE_WIDGET are the only actions that make
	 * onReceive redraw.
	 */
	public static final String TOGGLE_SERVICE = "toggle";
	public static final String UPDATE_WIDGET = "update";

	/**
	 * Preference keys: STATE holds the last ServiceState code (read with default -1), and
	 * SERVICE_STATUS holds whether monitoring is on (read with default true).
	 */
	public static final String STATE = "state";
	public static final String SERVICE_STATUS = "serviceStatus";

	/**
	 * Filled again by initialize on every callback and only valid after it runs.
	 */
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	AppWidgetManager appWidgetManager;
	RemoteViews rv;
	ComponentName widg;
	Context context;
	PendingIntent pendingIntent;
	Intent intentBtn;

	private final String TAG = "NoSignalAlert";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		initialize(context);
		updateIcon(settings.getBoolean(SERVICE_STATUS, true),
				settings.getInt(STATE, -1));
		updateWidget(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		// The toggle below runs even with no widget placed; hasWidget only controls the redraw.
		boolean hasWidget = initialize(context);

		if (intent.getAction().equals(TOGGLE_SERVICE)) {
			// An unset flag reads as true, so the first tap turns monitoring off.
			if (settings.getBoolean(SERVICE_STATUS, true)) {
				editor.putBoolean(SERVICE_STATUS, false);
				editor.commit();
				Toast.makeText(context, "Monitoring disabled.",
						Toast.LENGTH_SHORT).show();

			} else {
				editor.putBoolean(SERVICE_STATUS, true);
				editor.commit();
				Toast.makeText(context, "Monitoring enabled.",
						Toast.LENGTH_SHORT).show();
			}
		}

		if (hasWidget) {
			if (intent.getAction().equals(TOGGLE_SERVICE)
					|| intent.getAction().equals(UPDATE_WIDGET)) {
				updateIcon(settings.getBoolean(SERVICE_STATUS, true),
						settings.getInt(STATE, -1));
				updateWidget(context);
			}
		}
	}

	/**
	 * Builds new RemoteViews each time, so only what updateIcon sets is pushed. Returns whether
	 * this provider has any placed widgets.
	 */
	private boolean initialize(Context context) {
		this.context = context;
		appWidgetManager = AppWidgetManager.getInstance(context);
		rv = new RemoteViews(context.getPackageName(), R.layout.widget1x1);
		widg = new ComponentName(context, getClass());

		settings = PreferenceManager.getDefaultSharedPreferences(context);
		editor = settings.edit();

		int[] widgets = appWidgetManager.getAppWidgetIds(widg);
		if (widgets.length > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gray when monitoring is off; otherwise the state picks the color, e.g. STATE_OUT_OF_SERVICE
	 * gives red.
	 */
	private void updateIcon(boolean serviceEnabled, int state) {
		if (serviceEnabled) {
			switch (state) {
			default:
				// Unknown state: read a fresh service state, store it and retry
				rv.setImageViewResource(R.id.servicestat, R.drawable.black_large);
				Log.d(TAG, "Unknown icon");
				// The phone's service-state broadcast is sticky, so the last one is a live reading;
				// with none yet, -1 is stored and the icon stays black.
				Intent ss = context.registerReceiver(null, new IntentFilter("android.intent.action.SERVICE_STATE"));
				state = ss != null ? ss.getIntExtra("state", -1) : -1;
				editor.putInt(STATE, state);
				editor.commit();
				// Recursing only for the four known codes makes the retry end after one step.
				if (state == ServiceState.STATE_IN_SERVICE || state == ServiceState.STATE_OUT_OF_SERVICE
						|| state == ServiceState.STATE_EMERGENCY_ONLY || state == ServiceState.STATE_POWER_OFF) {
					updateIcon(serviceEnabled, state);
				}
				break;
			case ServiceState.STATE_IN_SERVICE:
				rv.setImageViewResource(R.id.servicestat, R.drawable.blue_large);
				Log.d(TAG, "In service icon");
				break;
			case ServiceState.STATE_OUT_OF_SERVICE:
				rv.setImageViewResource(R.id.servicestat, R.drawable.red_large);
				Log.d(TAG, "Out of service icon");
				break;
			case ServiceState.STATE_EMERGENCY_ONLY:
				rv.setImageViewResource(R.id.servicestat, R.drawable.yellow_large);
				Log.d(TAG, "Emergency icon");
				break;
			case ServiceState.STATE_POWER_OFF:
				rv.setImageViewResource(R.id.servicestat, R.drawable.white_large);
				Log.d(TAG, "Radio inactive icon");
				break;
			}
		} else {
			rv.setImageViewResource(R.id.servicestat, R.drawable.gray_large);
			Log.d(TAG, "Service disabled icon");
		}
	}

	private void updateWidget(Context context) {
		intentBtn = new Intent(context, getClass());
		intentBtn.setAction(TOGGLE_SERVICE);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the tap
		// sends the intent built here.
		pendingIntent = PendingIntent.getBroadcast(context, 0, intentBtn,
				PendingIntent.FLAG_CANCEL_CURRENT);
		rv.setOnClickPendingIntent(R.id.servicestat, pendingIntent);
		// Passing the ComponentName sends the same views to every placed widget of this provider.
		appWidgetManager.updateAppWidget(widg, rv);
		Log.d(TAG, "Widget updated");
	}	
}
