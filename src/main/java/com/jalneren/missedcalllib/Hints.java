/*
 * Shows one-off hint dialogs for the logbook, map, stats and import screens. Pressing Dismiss in
 * each commits false under that dialog's own key in the default shared preferences. Every call
 * replaces the static prefs and editor fields. The button listener reads the editor field when
 * clicked, so it writes through whichever editor the latest call stored.
 */
package com.jalneren.missedcalllib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Hints {
	/**
	 * Shared by all four methods; both fields refer to the default preferences of the context last
	 * passed in.
	 */
	static SharedPreferences prefs;
	static SharedPreferences.Editor editor;
	
	public static void showLogbookHint(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		editor = prefs.edit();
		
		new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage("Tap on a signal event for more options. Signal lost events will be shown on map " + 
							"if location data was present when event was captured.\n\n" + 
							"Note: If Roaming is turned on, signal loss detection will not be accurate. " +
							"Please make sure to exclude this application from your Task Manager kill list.")
					.setTitle("Logbook hint")
						.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Only the Dismiss button stores the flag; cancelling the dialog,
								// such as with the back key, leaves the logbookHint2 value
								// unchanged.
								editor.putBoolean("logbookHint2", false);
								// commit saves the change synchronously on the calling thread.
								editor.commit();
							}
						}).show();		
	}
	
	
	public static void showMapsHint(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		editor = prefs.edit();
		
		new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage("Tap on an overlay icon for more information. If your GPS is off at the time the event " + 
							"is captured, no location data will be available on the map. \n\n" + 
							"The accuracy of the dead-zone will depend on how good the GPS signal was when the event " +
							"was captured.")
					.setTitle("Maps hint")
						.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								editor.putBoolean("mapsHint2", false);
								editor.commit();
							}
						}).show();		
	}
	
	
	public static void showStatsHint(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		editor = prefs.edit();
		
		new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage("When connected to a wireless network, the Service State field will show " + 
							"disconnected.\n\n" + 
							"Press your Menu key for more additional options.")
					.setTitle("Stats hint")
						.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								editor.putBoolean("statsHint2", false);
								editor.commit();
							}
						}).show();		
	}	
	
	
	/**
	 * The success flag only picks the title and message; the stored key is importHint either way.
	 */
	public static void showImportHint(Context context, boolean success) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		editor = prefs.edit();
		
		String title;
		String message;
		
		if (success) {
			title = "Import Successful";
			message = "Your logbook has been imported from the free version. You can uninstall it now.";
		}
		else {
			title = "Import Unsuccessful";
			message = "An attempt to retreive your logbook from the free version was unsuccessful.";
		}
		
		// Uses an app drawable as its icon, unlike the other three hints, which use the platform
		// info icon.
		new AlertDialog.Builder(context)
			.setIcon(R.drawable.ic_menu_alert)
				.setMessage(message)
					.setTitle(title)
						.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								editor.putBoolean("importHint", false);
								editor.commit();
							}
						}).show();		
	}	
	
}
