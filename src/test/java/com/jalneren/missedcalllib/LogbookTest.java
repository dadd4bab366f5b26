/*
 * Checks the logbook page. Each test starts with three logged events (one lost with a location,
 * one regained, one emergency) and the main activity shown. Rows are read by asking the list's
 * adapter for fresh views, so the checks see the adapter's data rather than what has been laid out
 * on screen. The tests cover row icons and the sort spinner, test alerts, clearing the log, and
 * the per-row options.
 */
package com.jalneren.missedcalllib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogbookTest {

	private TabsViewPagerFragmentActivity activity;

	@Before
	public void logThreeEvents() {
		// Logged oldest to newest, so the list, newest first, shows emergency, regained and lost
		// at positions 0, 1 and 2.
		Phone.log(SignalService.mNoSignalMessage, 51500000, -120000);
		Phone.log(SignalService.mSignalMessage, 0, 0);
		Phone.log(SignalService.eSignalMessage, 0, 0);
		activity = Robolectric.setupActivity(TabsViewPagerFragmentActivity.class);
		Phone.idle();
	}

	private ListView list() {
		return ((LogbookFragment) activity.getSupportFragmentManager().findFragmentById(R.id.logfrag)).getListView();
	}

	private View row(int position) {
		// Builds a new row view for the position without a recycled view, so a check never depends
		// on which rows the list has laid out.
		return list().getAdapter().getView(position, null, list());
	}

	private String event(int position) {
		return ((TextView) row(position).findViewById(R.id.eventItem)).getText().toString();
	}

	private int bar(int position) {
		// Returns the drawable resource id that the row's bar icon was created from.
		return shadowOf(((ImageView) row(position).findViewById(R.id.bar)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void rowsShowNewestFirstWithBarAndGpsMarkAndSortIsKept() {
		assertEquals(SignalService.eSignalMessage, event(0));
		assertEquals(R.drawable.emergency_list_icon, bar(0));
		assertEquals(R.drawable.signal_list_icon, bar(1));
		assertEquals(R.drawable.no_signal_list_icon, bar(2));
		// Only the row with a location shows the GPS mark.
		assertEquals(View.GONE, row(1).findViewById(R.id.gps).getVisibility());
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.gps).getVisibility());

		Spinner sort = (Spinner) activity.findViewById(R.id.spinner1);
		assertEquals("All events", sort.getItemAtPosition(0));
		String[] only = {null, SignalService.mNoSignalMessage, SignalService.mSignalMessage, SignalService.eSignalMessage};
		// Selects each single-type filter from 3 down to 1, so the last selection is 1, the lost
		// events, which the restart below must restore.
		for (int position = 3; position > 0; position--) {
			sort.setSelection(position);
			Phone.idle();
			assertEquals(1, list().getAdapter().getCount());
			assertEquals(only[position], event(0));
		}
		// A new activity must come back with filter 1 selected and show only the lost event.
		activity = Robolectric.setupActivity(TabsViewPagerFragmentActivity.class);
		Phone.idle();
		assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner1)).getSelectedItemPosition());
		assertEquals(SignalService.mNoSignalMessage, event(0));
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
	}

	private TextView stats(int id) {
		return (TextView) activity.findViewById(id);
	}

	@Test
	public void testAlertIsLoggedNotifiedAndListed() {
		// imageButton2 opens the test-alert chooser with three choices; the first is expected to
		// start SignalService with testAlert 1.
		activity.findViewById(R.id.imageButton2).performClick();
		assertEquals("Test Alerts", shadowOf(dialog()).getTitle());
		assertEquals(3, shadowOf(dialog()).getItems().length);
		shadowOf(dialog()).clickOnItem(0);
		Intent test = Phone.started(SignalService.class);
		assertEquals(1, test.getIntExtra("testAlert", 0));
		// Runs the service by hand and lets 500 ms of main-looper time pass. Its work then adds a
		// fourth row, a lost event on top, and raises the lost count to 2.
		Robolectric.buildService(SignalService.class, test).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(4, list().getAdapter().getCount());
		assertEquals(SignalService.mNoSignalMessage, event(0));
		assertEquals("2 time(s)", stats(R.id.signalCount).getText().toString());

		activity.findViewById(R.id.imageButton2).performClick();
		shadowOf(dialog()).clickOnItem(1);
		// The second choice followed by recreating the activity has no assertion; it only has to
		// run without throwing.
		activity.recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void clearAllEmptiesListAndCount() {
		// imageButton1 asks to clear everything. OK is expected to empty the table, hide the list,
		// show None and disable export.
		activity.findViewById(R.id.imageButton1).performClick();
		assertEquals("Clear all events", shadowOf(dialog()).getTitle());
		ok();
		assertEquals(View.INVISIBLE, list().getVisibility());
		assertTrue(!activity.hasEvents());
		assertEquals("None", stats(R.id.signalCount).getText().toString());
		assertTrue(!activity.findViewById(R.id.export).isEnabled());
	}

	@Test
	public void rowOptionsDeleteThatRowOrOfferTheFullVersionMap() {
		// Row 2 is the lost event with a location. Its first option is the map, which in this
		// build opens the upgrade offer and deletes nothing.
		list().performItemClick(row(2), 2, list().getAdapter().getItemId(2));
		assertEquals("More options", shadowOf(dialog()).getTitle());
		shadowOf(dialog()).clickOnItem(0);
		Phone.idle();
		assertEquals("Upgrade To Full Version", shadowOf(dialog()).getTitle());
		assertEquals(3, list().getAdapter().getCount());

		list().performItemClick(row(1), 1, list().getAdapter().getItemId(1));
		// The regained row has a single option, delete, which removes only that row.
		assertEquals(1, shadowOf(dialog()).getItems().length);
		shadowOf(dialog()).clickOnItem(0);
		Phone.idle();
		assertEquals("Event deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list().getAdapter().getCount());
		assertEquals(SignalService.eSignalMessage, event(0));
		assertEquals(SignalService.mNoSignalMessage, event(1));
	}
}
