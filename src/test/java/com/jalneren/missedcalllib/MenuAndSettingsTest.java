/*
 * Checks the main activity's options menu and the settings screen. The menu hides backup until an
 * event exists, opens settings and the upgrade link, and answers backup and restore with upgrade
 * messages. The settings are expected to hold every listed key, to lock the full-version options,
 * and to open the store search, the licences page and a mail to the developer.
 */
package com.jalneren.missedcalllib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuAndSettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Returns the message text of the latest AlertDialog, which is where the upgrade offers
	 * appear.
	 */
	private String buyMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void menuOpensSettingsAndStoreAndOffersBackupOnlyWithEvents() {
		TabsViewPagerFragmentActivity activity = Robolectric.setupActivity(TabsViewPagerFragmentActivity.class);
		Menu menu = Phone.menu(activity);
		assertTrue(!menu.findItem(R.id.menu_backup).isVisible());
		assertTrue(menu.findItem(R.id.menu_upgrade).isVisible());
		// Backup becomes visible only after an event is logged and the menu is rebuilt.
		Phone.log(SignalService.mSignalMessage, 0, 0);
		activity.supportInvalidateOptionsMenu();
		Phone.idle();
		assertTrue(menu.findItem(R.id.menu_backup).isVisible());

		menu.performIdentifierAction(R.id.menu_settings, 0);
		assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		menu.performIdentifierAction(R.id.menu_upgrade, 0);
		assertEquals(RunTimeConfig.getUpgradeLink(), shadowOf(app).getNextStartedActivity().getDataString());
		menu.performIdentifierAction(R.id.menu_backup, 0);
		assertEquals(app.getString(R.string.backup_upgrade_message), buyMessage());
		menu.performIdentifierAction(R.id.menu_restore, 0);
		assertEquals(app.getString(R.string.restore_upgrade_message), buyMessage());
	}

	@Test
	public void settingsHoldEveryKeyAndKeepFullVersionOptionsOff() {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		// The keys come in three matching groups of six, then the general options; a missing key
		// fails with that key as the message.
		for (String key : new String[] {"notify", "led", "vibration", "sound", "ledColor", "ringtone4",
				"notify2", "led2", "vibration2", "sound2", "ledColor2", "ringtone2_4",
				"notify3", "led3", "vibration3", "sound3", "ledColor3", "ringtone3_4",
				"onboot", "clearAlert", "timeout", "allowGps"}) {
			assertNotNull(key, settings.findPreference(key));
		}
		Preference timeout = settings.findPreference("timeout");
		CheckBoxPreference gps = (CheckBoxPreference) settings.findPreference("allowGps");
		// Timeout and GPS are disabled in this build and say so at the end of their summary; GPS
		// also stays unchecked.
		assertTrue(!timeout.isEnabled() && timeout.getSummary().toString().endsWith("(Full version only)"));
		assertTrue(!gps.isEnabled() && !gps.isChecked() && gps.getSummary().toString().endsWith("(Full version only)"));

		Preference more = settings.findPreference("moreApplications");
		more.getOnPreferenceClickListener().onPreferenceClick(more);
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/search"));
		Preference licences = settings.findPreference("opensource");
		licences.getOnPreferenceClickListener().onPreferenceClick(licences);
		// The licences click starts WebViewer. Running it with that intent shows a WebView as the
		// content's first child, which loads the licences page.
		Intent web = shadowOf(app).getNextStartedActivity();
		WebViewer viewer = Robolectric.buildActivity(WebViewer.class, web).setup().get();
		WebView page = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://www.appmaker.example/open-source-licenses/", shadowOf(page).getLastLoadedUrl());
		// The contact intent's subject carries the app name and version, the SDK level and the
		// device model.
		assertEquals("mailto:info@publisher.example?subject=No Signal Alert 1.0 " + Build.VERSION.SDK_INT + " " + Build.MODEL,
				settings.findPreference("contactDev").getIntent().getDataString());
	}
}
