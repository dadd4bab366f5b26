/*
 * Checks the launch screen: with a lost and then a returned event logged, the main activity shows
 * three tabs, the logbook lists the newest row first, and choosing each tab moves the view pager
 * to that page.
 */
package com.jalneren.missedcalllib;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTabsAndLogbookNewestFirst() {
		Phone.log(SignalService.mNoSignalMessage, 0, 0);
		// Written after the lost event, so newest first puts this one in row 0.
		Phone.log(SignalService.mSignalMessage, 0, 0);
		TabsViewPagerFragmentActivity activity = Robolectric.setupActivity(TabsViewPagerFragmentActivity.class);
		Phone.idle();
		assertEquals(3, activity.getSupportActionBar().getTabCount());
		LogbookFragment logbook = (LogbookFragment) activity.getSupportFragmentManager().findFragmentById(R.id.logfrag);
		ListAdapter rows = logbook.getListAdapter();
		assertEquals(2, rows.getCount());
		TextView first = (TextView) rows.getView(0, null, logbook.getListView()).findViewById(R.id.eventItem);
		assertEquals(SignalService.mSignalMessage, first.getText().toString());

		// The order 1, 2, 0 makes every selection a change of page and ends back on the first tab.
		for (int tab : new int[] {1, 2, 0}) {
			activity.getSupportActionBar().setSelectedNavigationItem(tab);
			Phone.idle();
			assertEquals(tab, activity.mViewPager.getCurrentItem());
		}
	}
}
