/*
 * Checks the statistics tab: the carrier, connection state and network type, the count of lost
 * events, the signal text with its band, and the gauge angle. Signal strength is set through the
 * shadow TelephonyManager that the app reads. The gauge's private fields are read by reflection.
 * Export is run from both the button and the menu, each behind a confirm dialog.
 */
package com.jalneren.missedcalllib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	private final TelephonyManager phone =
			(TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
	private TabsViewPagerFragmentActivity activity;

	private void openStatistics() {
		activity = Robolectric.setupActivity(TabsViewPagerFragmentActivity.class);
		// Selecting the tab and idling lets the statistics fragment build its views before they
		// are read.
		activity.getSupportActionBar().setSelectedNavigationItem(TabsViewPagerFragmentActivity.STATS);
		Phone.idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void signal(CellSignalStrength strength) {
		shadowOf(phone).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.of(strength)).build());
	}

	private void asu(int asu) {
		// asu becomes GSM RSSI as 2 * asu - 113, e.g. 10 gives -93 dBm, which the app shows back
		// as 10 asu; 99 becomes Integer.MAX_VALUE, the platform's unavailable value.
		signal(CellSignalStrengthGsmBuilder.newBuilder().setRssi(asu == 99 ? Integer.MAX_VALUE : 2 * asu - 113).build());
	}

	private float gauge(String field) {
		// Reads a private float of the gauge view by field name.
		return ReflectionHelpers.getField(activity.findViewById(R.id.gaugeView1), field);
	}

	@Test
	public void statisticsShowPhoneSignalAndLostCountWithHintOnce() {
		shadowOf(phone).setNetworkOperatorName("Example Carrier");
		Phone.log(SignalService.mNoSignalMessage, 0, 0);
		openStatistics();
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stats hint", shadowOf(hint).getTitle());
		hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		activity.getSupportActionBar().setSelectedNavigationItem(TabsViewPagerFragmentActivity.LOGBOOK);
		activity.getSupportActionBar().setSelectedNavigationItem(TabsViewPagerFragmentActivity.STATS);
		Phone.idle();
		// Leaving the tab and coming back opens no second hint: the latest dialog is still the one
		// dismissed.
		assertEquals(hint, ShadowAlertDialog.getLatestAlertDialog());

		assertEquals("Signal statistics for carrier Example Carrier", text(R.id.bold));
		assertEquals("CONNECTED", text(R.id.state));
		assertEquals("GSM", text(R.id.type));
		// One lost event reads "1 time(s)" and leaves export enabled.
		assertEquals("1 time(s)", text(R.id.signalCount));
		assertTrue(activity.findViewById(R.id.export).isEnabled());
		asu(10);
		assertEquals("10 asu (Good)", text(R.id.signal));
		assertEquals("10 asu", text(R.id.signalCounter));
		// 10 asu puts the gauge at 30 degrees.
		assertEquals(30f, gauge("targetAngle"), 0);
	}

	@Test
	public void signalBandsAndGaugeLimits() {
		openStatistics();
		int[] asus = {4, 5, 8, 12};
		String[] bands = {"Weak", "Moderate", "Good", "Excellent"};
		for (int i = 0; i < asus.length; i++) {
			// Each sampled value falls in its band: 4 Weak, 5 Moderate, 8 Good, 12 Excellent.
			asu(asus[i]);
			assertEquals(asus[i] + " asu (" + bands[i] + ")", text(R.id.signal));
		}
		asu(31);
		// 31 asu puts the gauge at 90 degrees.
		assertEquals(90f, gauge("targetAngle"), 0);
		asu(99);
		assertEquals("99 asu (Unknown)", text(R.id.signal));
		// 99 asu shows Unknown and sets the gauge's unknown flag.
		assertTrue(ReflectionHelpers.<Boolean>getField(activity.findViewById(R.id.gaugeView1), "unknown"));

		int[] dbms = {-75, -85, -95, -100, -120};
		String[] cdmaBands = {"Excellent", "Good", "Moderate", "Weak", "Weak"};
		for (int i = 0; i < dbms.length; i++) {
			// The first argument is the CDMA dBm the band is judged by: -75 Excellent, -85 Good,
			// -95 Moderate, -100 and -120 Weak.
			signal(new CellSignalStrengthCdma(dbms[i], -10, -120, -10, 8));
			assertEquals(dbms[i] + " dBm (" + cdmaBands[i] + ")", text(R.id.signal));
		}
		// The last value, -120 dBm, puts the gauge at -90 degrees.
		assertEquals(-90f, gauge("targetAngle"), 0);
	}

	@Test
	public void exportIsDisabledWithoutLostEvents() {
		Phone.log(SignalService.mSignalMessage, 0, 0);
		openStatistics();
		assertEquals("None", text(R.id.signalCount));
		// With only a returned event, the count reads "None" and both the export button and the
		// menu item are disabled.
		assertTrue(!activity.findViewById(R.id.export).isEnabled());
		Menu menu = Phone.menu(activity);
		assertTrue(!menu.findItem(StatisticsFragment.MENU_EXPORT).isEnabled());
	}

	private void export() {
		activity.findViewById(R.id.export).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Export Logs", shadowOf(confirm).getTitle());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the export that the positive button started finish before its toast is read.
		Phone.idle();
	}

	@Test
	public void exportWritesCsvOrSaysItFailed() throws IOException {
		// Coordinates are stored as doubles, so the CSV shows Java's double text: 51500000 becomes
		// "5.15E7" and -120000 becomes "-120000.0".
		Phone.log(SignalService.mNoSignalMessage, 51500000, -120000);
		Phone.log(SignalService.mSignalMessage, 0, 0);
		// The phone's storage stays where the app first found it, as on a phone.
		File storage = new File(ReflectionHelpers.<String>getStaticField(StatisticsFragment.class, "EXPORT_FILENAME"))
				.getParentFile().getParentFile();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		openStatistics();
		export();
		assertEquals("Database exported successfuly", ShadowToast.getTextOfLatestToast());
		File csv = new File(storage, "nosignalalert/export_logs.csv");
		assertEquals(List.of("\"Event\",\"Latitude\",\"Longitude\",\"Time\"",
				"\"Signal Lost event\",\"5.15E7\",\"-120000.0\",\"Dec 1, 2026 10:00:00\"",
				"\"Signal Returned event\",\"0.0\",\"0.0\",\"Dec 1, 2026 10:00:00\""),
				Files.readAllLines(csv.toPath()));

		csv.delete();
		// A directory where the CSV goes makes the next write fail, so the export reports failure.
		csv.mkdir();
		// This run goes through the menu item and the same confirm dialog, showing that both paths
		// export.
		Phone.menu(activity).performIdentifierAction(StatisticsFragment.MENU_EXPORT, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals("Failed to export database", ShadowToast.getTextOfLatestToast());
	}
}
