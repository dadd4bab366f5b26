/*
 * Shows one alert dialog with text taken from the launching intent. On OK it opens a store link or
 * an activity of this app, and on Cancel it just closes. The message and target are read in
 * onCreate and the dialog is shown on each onStart. On onStop the dialog is removed and the
 * activity finishes, so leaving the screen ends it.
 */
package com.jalneren.cloud.messenger.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class DialogNotificationActivity extends Activity implements DialogInterface.OnClickListener {
	
	/**
	 * Extra keys used by MessengerUtils when it starts this activity; CUSTOM_INTENT has the same
	 * text as Constants.PARAMETER_INTENT.
	 */
	public static final String MESSAGE = "message";
	public static final String CUSTOM_INTENT = "intent";
	private String mDialogMessage;
	/**
	 * May be null, empty, a store URL, or an activity class name within this package.
	 */
	private String mCustomIntent;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDialogMessage = getIntent().getStringExtra(MESSAGE);
		mCustomIntent = getIntent().getStringExtra(CUSTOM_INTENT);
	}
	
	@Override
	protected void onStart() {
		// Dialog id 0 is the only one; onCreateDialog ignores the id.
		showDialog(0);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		// Removing the dialog means a later showDialog(0) builds a new one instead of reusing the
		// cached one.
		removeDialog(0);
		finish();
		super.onStop();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {

		int icon;
		// API 9 and above get the light logo.
		if(Build.VERSION.SDK_INT > 8)
			icon = R.drawable.ic_logo_light;
		else
			icon = R.drawable.ic_logo;
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.app_name))
		.setIcon(icon)  
		.setMessage(mDialogMessage)
		.setPositiveButton("OK", this)
		.setNegativeButton("Cancel", this)
		.create();
		
		return dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// There is no break after the positive case, so it falls through and OK also finishes the
		// activity.
		switch(which) {
		case DialogInterface.BUTTON_POSITIVE:
			if(mCustomIntent != null && (mCustomIntent.contains(Constants.MARKET_INDICATOR) || mCustomIntent.contains(Constants.PLAY_STORE_INDICATOR))) {
				startMarketIntent();
			} else
				startNotificationIntent();
		case DialogInterface.BUTTON_NEGATIVE:
			finish();
		default:
			break;
		}
	}
	
	private void startMarketIntent() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// ACTION_VIEW on the parsed URI lets the system pick whichever app handles the link.
		Uri data = Uri.parse(mCustomIntent);
		intent.setData(data);
		startActivity(intent);
	}

	private void startNotificationIntent() {
		Intent mainIntent = new Intent();
		// With no target, the app's own launch activity opens.
		if(TextUtils.isEmpty(mCustomIntent)) {
			PackageManager pm=getPackageManager();
			mainIntent = pm.getLaunchIntentForPackage(getPackageName());
		} else {
			// The target name is resolved as a class inside this app's package.
			ComponentName mComponentName = new ComponentName(getPackageName(),mCustomIntent);
			mainIntent.setComponent(mComponentName);
		}
		// These flags reuse an existing instance of the target and clear the activities above it
		// instead of stacking a new copy.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			startActivity(mainIntent);
		} catch (ActivityNotFoundException e) {
			Log.d(Constants.TAG, e.getLocalizedMessage());
		}
	}
}
