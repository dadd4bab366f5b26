/*
 * Hosts the logbook screen's top bar: a sort spinner, a test button and a clear button above the
 * list that LogbookFragment holds. onStart binds the spinner to the sort array and restores the
 * saved choice from default shared preferences. On each selection it asks the activity for a fresh
 * cursor in that order, rebuilds the list adapter, and stores the index both in the preferences
 * and in the static sortBySelection, which LogbookFragment reads after deletions. The buttons open
 * dialogs that either delete every event or start SignalService with a test alert; both then
 * refresh the list and the statistics count. settings and editor are set in onActivityCreated, so
 * onStart depends on it having run first.
 */
package com.jalneren.missedcalllib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;

public class LogContainerFrag extends SherlockFragment
{
	/**
	 * Labels for the test dialog. Each label's position plus one is the testAlert value sent to
	 * SignalService.
	 */
	private String[] testItems = new String[]{"Test No Signal Alert", "Test Signal Returned Alert", "Test Emergency-Only"};
	private Spinner sortBy;
	private ArrayAdapter<CharSequence> spinnerAdapter;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * Static so LogbookFragment can re-query in the same order after a delete. It holds the
	 * spinner index chosen last.
	 */
	public static int sortBySelection;
	private RelativeLayout logcont;
	@Override
		public View onCreateView(LayoutInflater inflater,
								 ViewGroup container, 
								 Bundle savedInstanceState)
		{
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		logcont = (RelativeLayout) inflater.inflate(R.layout.log_frag_wspin, container, false);
		return logcont;
	}
	@Override
		public void onActivityCreated(Bundle bundle)
		{
		super.onActivityCreated(bundle);
		settings = PreferenceManager.
			getDefaultSharedPreferences(getActivity());
		// The editor is kept for the fragment's lifetime and reused by the spinner listener for
		// each commit.
		editor = settings.edit();
	}
	@Override
	    public void onStart()
	    {
		super.onStart();
		spinnerAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.sort,
														 android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// These views are looked up through the activity rather than the fragment's own root, so
		// they must already be in the activity's window, which they are by onStart.
		sortBy = (Spinner) getActivity().findViewById(R.id.spinner1);
		sortBy.setAdapter(spinnerAdapter);
		
		ImageButton testbtn = (ImageButton) getActivity().findViewById(R.id.imageButton2);
		ImageButton clearbtn = (ImageButton) getActivity().findViewById(R.id.imageButton1);
		testbtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showTestDialog();
				};
			});

		clearbtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showDeleteMessage();
				};
			});	
		
		// Index 0 is used when no choice has been stored yet.
		sortBySelection = settings.getInt("selection", 0);
		sortBy.setSelection(sortBySelection);
		
		// On each pick the spinner position is passed to getAdapterCursor as the sort choice. For
		// example, picking the second entry queries with 1 and stores 1 under selection.
		sortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				    public void onItemSelected(AdapterView<?> parent, View view, int position,
											   long id) {
					((TabsViewPagerFragmentActivity)getActivity()).mDataBase = ((TabsViewPagerFragmentActivity)getActivity()).mOpenHelper
						.getReadableDatabase();
					
					((TabsViewPagerFragmentActivity)getActivity()).mEventsCursor = ((TabsViewPagerFragmentActivity)getActivity()).getAdapterCursor(position);
					LogbookFragment logfrag = (LogbookFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.logfrag);
					// An empty cursor leaves the old adapter in place but hides the list, so no
					// stale rows show.
					if(((TabsViewPagerFragmentActivity)getActivity()).mEventsCursor.moveToFirst()){
						logfrag.setListAdapter(new IconicAdapter(getActivity(),  R.layout.main_layout, 
																 ((TabsViewPagerFragmentActivity)getActivity()).mEventsCursor, new String[] { "event", "time" },
																 new int[] { R.id.eventItem, R.id.date})   );
						logfrag.getListView().setVisibility(View.VISIBLE);
					}else{
						logfrag.getListView().setVisibility(View.INVISIBLE);
					}
					
					sortBySelection = position;
					editor.putInt("selection", sortBySelection);
					// commit writes synchronously, so the choice is stored before the next onStart
					// reads it.
					editor.commit();
				}
				@Override
				    public void onNothingSelected(AdapterView<?> parent) {
				}
			});
	}
	/**
	 * Asks for confirmation, then deletes every event through the activity, hides the now empty
	 * list and updates the statistics tab's count. Cancel only closes the dialog.
	 */
	public void showDeleteMessage(){
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle("Clear all events")
			.setMessage("Are you sure you wish to clear all events?")          				  	
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						((TabsViewPagerFragmentActivity)getActivity()).deleteAllEvents();
						LogbookFragment logfrag = (LogbookFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.logfrag);
						logfrag.getListView().setVisibility(View.INVISIBLE);
						// Index STATS of the activity's fragment list is assumed to be the
						// StatisticsFragment; the cast fails if that order changes.
						StatisticsFragment frag = (StatisticsFragment)((TabsViewPagerFragmentActivity)getActivity()).fragments.get(TabsViewPagerFragmentActivity.STATS);
						frag.updateUiCount();
					}
				})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel */
					}
				})
			.show();  	

	}

	/**
	 * Offers three test alerts and starts the chosen one as a SignalService command. The list is
	 * refreshed half a second later.
	 */
	private void showTestDialog(){
		new AlertDialog.Builder(getActivity())
			.setTitle("Test Alerts")
			.setItems(testItems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						//invoke SignalService service here
						Intent service = new Intent(getActivity(), SignalService.class);
						// which maps to testAlert as which + 1, so Test Emergency-Only at index 2
						// sends 3. Any other index starts nothing.
						switch(which) {
						case 0:
							service.putExtra("testAlert", 1);
							getActivity().startService(service);
							break;
						case 1:
							service.putExtra("testAlert", 2);
							getActivity().startService(service);
							break;
						case 2:
							service.putExtra("testAlert", 3);
							getActivity().startService(service);
							break;
						default:
							break;								
						};

						//delay sqlite update
						Handler mHandler = new Handler();
						// The Handler is created in the click callback on the main thread, so this
						// runnable later runs on that same thread, where views may be changed.
						mHandler.postDelayed(new Runnable() {
								public void run() {
									// A fragment detached within the delay has no list to refresh.
									if(getActivity() == null) return;
									//make the just created test event appear in the list view...									
									((TabsViewPagerFragmentActivity)getActivity()).mDataBase = ((TabsViewPagerFragmentActivity)getActivity()).mOpenHelper
										.getReadableDatabase(); 
									
									((TabsViewPagerFragmentActivity)getActivity()).mEventsCursor = ((TabsViewPagerFragmentActivity)getActivity()).
										getAdapterCursor(0);
									// The cursor was just loaded with sort 0, so the spinner is
									// set to match it.
									sortBy.setSelection(0);
									LogbookFragment logfrag = (LogbookFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.logfrag);
									if(((TabsViewPagerFragmentActivity)getActivity()).mEventsCursor.moveToFirst()){
										logfrag.setListAdapter(new IconicAdapter(getActivity(),  R.layout.main_layout, 
																				 ((TabsViewPagerFragmentActivity)getActivity()).mEventsCursor, new String[] { "event", "time" },
																				 new int[] { R.id.eventItem, R.id.date})   );   			
										logfrag.getListView().setVisibility(View.VISIBLE);                                                                                                                                                                                                                           
									}else{
										logfrag.getListView().setVisibility(View.INVISIBLE);
									}	
									
									// The statistics tab's count is refreshed after the list, as
									// in the delete path.
									StatisticsFragment frag = (StatisticsFragment)((TabsViewPagerFragmentActivity)getActivity()).fragments.get(TabsViewPagerFragmentActivity.STATS);
									frag.updateUiCount();
									
								}}, 500);	 
					}
				}).show();
	}       
}
