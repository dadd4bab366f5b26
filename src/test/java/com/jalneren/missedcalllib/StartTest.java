package com.jalneren.missedcalllib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static void insert(String event, double lat, double lon) {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("event", event);
		values.put("time", "t");
		values.put("lat", lat);
		values.put("lon", lon);
		db.insert("signal", null, values);
		db.close();
	}

	@Test
	public void launcherShowsTabsAndLogbookNewestFirst() {
		insert(SignalService.mNoSignalMessage, 0, 0);
		insert(SignalService.mSignalMessage, 0, 0);
		TabsViewPagerFragmentActivity activity = Robolectric.setupActivity(TabsViewPagerFragmentActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, activity.getSupportActionBar().getTabCount());
		LogbookFragment logbook = (LogbookFragment) activity.getSupportFragmentManager().findFragmentById(R.id.logfrag);
		ListAdapter rows = logbook.getListAdapter();
		assertEquals(2, rows.getCount());
		TextView first = (TextView) rows.getView(0, null, logbook.getListView()).findViewById(R.id.eventItem);
		assertEquals(SignalService.mSignalMessage, first.getText().toString());

		for (int tab : new int[] {1, 2, 0}) {
			activity.getSupportActionBar().setSelectedNavigationItem(tab);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(tab, activity.mViewPager.getCurrentItem());
		}
	}
}
