/*
 * Builds the settings screen from the preferences resource, styles the action bar, and wires up
 * three link entries: a publisher search page opened by a view intent, the in-app WebViewer, and
 * an email whose subject carries the app name, version, SDK level and device model. The public key
 * constants name the stored values for the no-service, service and emergency alert groups, plus
 * the boot, clear-alert, timeout and ringtone options. The timeout and GPS entries are enabled
 * only when RunTimeConfig reports the full version, and onStart and onStop bracket the activity
 * for EasyTracker analytics.
 */
package com.jalneren.missedcalllib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.google.analytics.tracking.android.EasyTracker;

public class SettingsActivity extends SherlockPreferenceActivity {
	/**
	 * Unsuffixed keys belong to the no-service group, keys ending in 2 to the service group and
	 * keys ending in 3 to the emergency group.
	 */
	public static final String PREF_ENABLE_NO_SERVICE_NOTIFY = "notify";
	public static final String PREF_ENABLE_NO_SERVICE_LED = "led";
	public static final String PREF_ENABLE_NO_SERVICE_VIBRATE = "vibration";
	public static final String PREF_ENABLE_NO_SERVICE_SOUND = "sound";
	public static final String PREF_LED_COLOR_NO_SERVICE = "ledColor";
	public static final String PREF_ENABLE_SERVICE_LED = "led2";
	public static final String PREF_ENABLE_SERVICE_NOTIFY = "notify2";
	public static final String PREF_ENABLE_SERVICE_VIBRATE = "vibration2";
	public static final String PREF_ENABLE_SERVICE_SOUND = "sound2";
	public static final String PREF_LED_COLOR_SERVICE = "ledColor2";
	public static final String PREF_ENABLE_EMERGENCY_LED = "led3";
	public static final String PREF_ENABLE_EMERGENCY_NOTIFY = "notify3";
	public static final String PREF_ENABLE_EMERGENCY_VIBRATE = "vibration3";
	public static final String PREF_ENABLE_EMERGENCY_SOUND = "sound3";
	public static final String PREF_LED_COLOR_EMERGENCY = "ledColor3";
	public static final String PREF_START_ON_BOOT = "onboot";
	public static final String PREF_CLEAR_ALERT = "clearAlert";
	public static final String PREF_TIMEOUT = "timeout";
	public static final String PREF_RINGTONE_NO_SERVICE = "ringtone4";	
	public static final String PREF_RINGTONE_SERVICE = "ringtone2_4";
	public static final String PREF_RINGTONE_EMERGENCY = "ringtone3_4";
	private static String publisherLink = "https://play.google.com/store/search?q=%22Example+Publisher%22&so=1&c=apps";
	private static String mailToAddress = "info@publisher.example";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The preferences must be inflated before the findPreference lookups below, or those
		// lookups return null and the listener setup calls fail.
		addPreferencesFromResource(R.xml.preferences);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
       
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_background));
        mActionBar.setLogo(R.drawable.no_signal);

			PreferenceScreen moreApplications = (PreferenceScreen) findPreference("moreApplications");
			moreApplications.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					Uri data = Uri.parse(publisherLink);
					intent.setData(data);
					startActivity(intent);
					// Returning false reports the click as unhandled, so the preference may still
					// run its default handling after the view intent has started.
					return false;
				}
			});

			PreferenceScreen openSource = (PreferenceScreen) findPreference("opensource");
			openSource.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(SettingsActivity.this,
							WebViewer.class);
					startActivity(intent);
					return true;
				}
			});

			PreferenceScreen contactDev = (PreferenceScreen) findPreference("contactDev");

			final String appName = getString(R.string.app_name);
			// Stays empty if the package lookup fails, which leaves a blank version slot in the
			// subject.
			String version = "";
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String phoneInfo = Build.VERSION.SDK_INT + " " + Build.MODEL;
			// For an app named Foo at version 1.2 on SDK 17 with model Nexus 4, the subject
			// becomes "Foo 1.2 17 Nexus 4", joined with single spaces.
			Uri mailTo = Uri.parse("mailto:" + mailToAddress + "?subject=" + appName + " " + version + " " + phoneInfo);

			Intent emailSupport = new Intent(Intent.ACTION_VIEW, mailTo);
			// Attaching the intent makes the preference launch the mail app on click without
			// needing a listener.
			contactDev.setIntent(emailSupport);

			ListPreference timeoutPreference = (ListPreference) findPreference(SettingsActivity.PREF_TIMEOUT);
			CheckBoxPreference gpsPreference = (CheckBoxPreference) findPreference("allowGps");
			// In the free version the GPS box is also unchecked, and that false value is stored,
			// replacing any earlier choice.
			if (!isFullVersion()) {
				timeoutPreference.setEnabled(false);				
				timeoutPreference.setSummary("When signal changes, select the time to wait before alerting. (Full version only)");				
				gpsPreference.setEnabled(false);
				gpsPreference.setSummary("Records your location when signal event changes. (Full version only)");
				gpsPreference.setChecked(false);
			} else {
				timeoutPreference.setEnabled(true);				
				timeoutPreference.setSummary("When signal changes, select the time to wait before alerting.");				
				gpsPreference.setEnabled(true);
				gpsPreference.setSummary("Records your location when signal event changes.");
			}


    }


	
    private boolean isFullVersion() {
		return RunTimeConfig.isFullVersion(this);
	}

	@Override
	protected void onStop() {
		// Ends analytics tracking for this activity, pairing with activityStart in onStart.
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		EasyTracker.getInstance().activityStart(this);
		super.onStart();
	}


}
