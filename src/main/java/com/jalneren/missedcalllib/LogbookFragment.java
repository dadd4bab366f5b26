/*
 * Shows the logged signal events as a list and offers actions for each row. On creation it loads
 * the activity's event cursor in sort 0 and hides the list when there are no rows. Tapping a row
 * reads that row's event, lat and lon through its own database connection. Signal Lost event rows
 * offer a map view and a delete, while any other row offers only a delete. After a delete the list
 * is rebuilt with the sort index that LogContainerFrag saved, and full-version checks go through
 * RunTimeConfig.
 */
package com.jalneren.missedcalllib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;

public class LogbookFragment extends SherlockListFragment
{
	/**
	 * The order matters: the click handler treats index 0 as map and index 1 as delete.
	 */
	private String[] items = {"Show on map", "Delete event"};
	private String[] deleteOnlyItems = {"Delete event"};

	@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
		super.onActivityCreated(savedInstanceState);

		((TabsViewPagerFragmentActivity)getActivity()).mDataBase = ((TabsViewPagerFragmentActivity)getActivity()).mOpenHelper
			.getReadableDatabase(); 

		((TabsViewPagerFragmentActivity)getActivity()).mEventsCursor = ((TabsViewPagerFragmentActivity)getActivity()).
			getAdapterCursor(0);   

		// The cursor starts in sort 0 whatever the saved spinner choice is; LogContainerFrag
		// re-queries when a selection is made.
		IconicAdapter adapter = new IconicAdapter(getActivity(),  R.layout.main_layout, 
												  ((TabsViewPagerFragmentActivity)getActivity()).mEventsCursor, new String[] { "event", "time" },
												  new int[] { R.id.eventItem, R.id.date});	
		setListAdapter(adapter);
		// moveToFirst returns false on an empty cursor, which hides the list view.
		if(((TabsViewPagerFragmentActivity)getActivity()).mEventsCursor.moveToFirst()){
			getListView().setVisibility(View.VISIBLE);
		}else{
			getListView().setVisibility(View.INVISIBLE);
		}
		
		
	}

	@Override
		public void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);

		// The adapter's item id is used as the row's _id in the signal table. It is narrowed to
		// int for the query and for the later delete.
		final int _id = (int)getListAdapter().getItemId(position);

		// A separate helper and connection are used, so closing them below leaves the activity's
		// mDataBase untouched.
		DatabaseHelper mOpenHelper = new DatabaseHelper(getActivity());
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		
		Cursor mLocationCursor = db.query(
										  "signal",
										  null,
										  "_id=?",
										  new String[] {String.valueOf(_id)},
										  null,
										  null,
										  null
										  );  
		mLocationCursor.moveToFirst();

		// lat, lon and event are copied out of the matching row before the cursor and database are
		// closed.
		final Double lat = mLocationCursor.getDouble(mLocationCursor.getColumnIndex("lat"));
		final Double lon = mLocationCursor.getDouble(mLocationCursor.getColumnIndex("lon"));
		final String event = mLocationCursor.getString(mLocationCursor.getColumnIndex("event"));
		mLocationCursor.close();
		db.close();

		// Only lost-signal rows get the map option; every other event text gets the delete-only
		// menu.
		if(event.equals("Signal Lost event")){
			new AlertDialog.Builder(getActivity())
				.setTitle("More options")
				.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch(which) {
							case 0:
								// Free builds get the upgrade dialog instead of the map. kill is
								// false, so the activity stays open.
								if(isFullVersion()){
									// As in the overlay, only 0/0 marks a missing location.
									if(lat != 0 || lon!= 0){
										TabsViewPagerFragmentActivity tvpfa = ((TabsViewPagerFragmentActivity)getActivity());
										// The pager page and the navigation item must both
										// point to the map tab; they are kept in step by hand.
										tvpfa.mViewPager.setCurrentItem(TabsViewPagerFragmentActivity.MAPS);
										
										tvpfa.mActionBar.setSelectedNavigationItem(TabsViewPagerFragmentActivity.MAPS);
										
										
										// The map fragment is found by the tag that the pager
										// adapter recorded for the MAPS page, then centred on this
										// event's id.
										SherlockMapFragment smf = (SherlockMapFragment)tvpfa.getSupportFragmentManager().findFragmentByTag(tvpfa.mPagerAdapter.tags.get(TabsViewPagerFragmentActivity.MAPS));
										smf.moveToEvent(_id);
									}else{
										Toast.makeText(getActivity(),"Location information not available.",Toast.LENGTH_LONG).show();
									}
								}else{
									RunTimeConfig.showBuyDialog(getActivity(), false, R.string.maps_upgrade_message);
								}
								break;
							// After the row is removed, the cursor is rebuilt with
							// LogContainerFrag.sortBySelection so the user's sort order is kept.
							case 1:
								((TabsViewPagerFragmentActivity)getActivity()).deleteEvent(_id);
								//refresh list for the case user deleted all list items..
								((TabsViewPagerFragmentActivity)getActivity()).mDataBase = ((TabsViewPagerFragmentActivity)getActivity()).mOpenHelper
									.getReadableDatabase(); 
								
								((TabsViewPagerFragmentActivity)getActivity()).mEventsCursor = ((TabsViewPagerFragmentActivity)getActivity())
									.getAdapterCursor(LogContainerFrag.sortBySelection);   
								
								// If the last row was deleted, the old adapter stays but the list
								// is hidden.
								if(((TabsViewPagerFragmentActivity)getActivity()).mEventsCursor.moveToFirst()){
									setListAdapter(new IconicAdapter(getActivity(),  R.layout.main_layout, 
																	 ((TabsViewPagerFragmentActivity)getActivity()).mEventsCursor, new String[] { "event", "time" },
																	 new int[] { R.id.eventItem, R.id.date})   );   			
									getListView().setVisibility(View.VISIBLE);                                                                                                                                                                                                                           
								}else{
									getListView().setVisibility(View.INVISIBLE);
								}
								
								
								Toast.makeText(getActivity(),"Event deleted.",Toast.LENGTH_SHORT).show();
								break;								
							default:
								break;								
							};
						}
					}).show();
			
		}else{
			new AlertDialog.Builder(getActivity())
				.setTitle("More options")
				.setItems(deleteOnlyItems, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The menu has a single item, so which is not checked and any choice
							// deletes.
							dialog.dismiss();
							((TabsViewPagerFragmentActivity)getActivity()).deleteEvent(_id);
							//refresh list for the case user deleted all list items..
							((TabsViewPagerFragmentActivity)getActivity()).mDataBase = ((TabsViewPagerFragmentActivity)getActivity()).mOpenHelper
								.getReadableDatabase(); 
							
							((TabsViewPagerFragmentActivity)getActivity()).mEventsCursor = ((TabsViewPagerFragmentActivity)getActivity())
								.getAdapterCursor(LogContainerFrag.sortBySelection);   
							
							if(((TabsViewPagerFragmentActivity)getActivity()).mEventsCursor.moveToFirst()){
								setListAdapter(new IconicAdapter(getActivity(),  R.layout.main_layout, 
																 ((TabsViewPagerFragmentActivity)getActivity()).mEventsCursor, new String[] { "event", "time" },
																 new int[] { R.id.eventItem, R.id.date})   );   			
								getListView().setVisibility(View.VISIBLE);                                                                                                                                                                                                                           
							}else{
								getListView().setVisibility(View.INVISIBLE);
							}
							
							Toast.makeText(getActivity(),"Event deleted.",Toast.LENGTH_SHORT).show();
						}
					}).show();
		}			
	}
	/**
	 * True only when the app runs under the full-version package name.
	 */
	private boolean isFullVersion()
	{
		return RunTimeConfig.isFullVersion(getActivity());		
	}   
}
