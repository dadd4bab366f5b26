/*
 * Static helpers with which tests act as the phone and its user: running the main looper, writing
 * a signal row straight into the app's database, finding the last service start for a class, and
 * reaching the options menu the action bar shows.
 */
package com.jalneren.missedcalllib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What the tests do as the phone and its user. */
final class Phone {

	static void idle() {
		// Runs every task already queued on the main looper, such as broadcast delivery and dialog
		// clicks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void log(String event, double lat, double lon) {
		// Goes through the app's own DatabaseHelper, so the table it writes has the app's schema.
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("event", event);
		// Every row gets this same fixed time, so exports compare against one known string.
		values.put("time", "Dec 1, 2026 10:00:00");
		values.put("lat", lat);
		values.put("lon", lon);
		db.insert("signal", null, values);
		db.close();
	}

	/** The last service start the app asked the phone for, for this class. */
	static Intent started(Class<?> service) {
		Intent last = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			// Starts without a component are skipped; the loop keeps the last match, and the
			// result is null if none matched.
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
				last = intent;
			}
		}
		return last;
	}

	/** The options menu the action bar shows. */
	static Menu menu(Activity activity) {
		// Reflection on the window's getPanelState with the options-panel feature and true returns
		// the panel state whose private menu field holds the menu.
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, true));
		return ReflectionHelpers.getField(panel, "menu");
	}
}
