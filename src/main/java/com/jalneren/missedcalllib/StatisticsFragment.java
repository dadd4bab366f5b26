/*
 * Shows the current mobile signal, carrier and network state, and how many "Signal Lost event"
 * rows are logged, and exports the signal log table to a CSV file. onStart looks up the views and
 * phone services, fills in the fixed fields, and registers a PhoneStateListener. Each callback
 * stores the latest SignalStrength and redraws the text and gauge; onStop unregisters the
 * listener. updateUiCount and onCreateOptionsMenu run the same query to enable or disable export.
 * The export button leads to showExportDialog, which creates the folder, then exportDatabase
 * writes a header plus the rows from fetchAllRows.
 */
package com.jalneren.missedcalllib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StatisticsFragment extends SherlockFragment {
	
	private TelephonyManager tm;
	private ConnectivityManager cm;

	private TextView state;
	private TextView type;
	private TextView signal;
	private TextView timestamp;
	private TextView signalCount;
	private Button export;

	/**
	 * Built once when the class loads; showExportDialog creates this same folder before
	 * exportDatabase opens the file.
	 */
	private static final String EXPORT_FILENAME = Environment.getExternalStorageDirectory() + "/nosignalalert/" + "export_logs.csv";
	
	public static final int MENU_EXPORT = 200;
	/**
	 * Stays null until onCreateOptionsMenu runs, so updateUiCount checks for null before touching
	 * it.
	 */
	private MenuItem exportMenu;
	
	private GaugeView gaugeView;

	public static final String SERVICE_STATUS = "serviceStatus";
	public static final String TOGGLE_SERVICE = "toggle";
	
	private RelativeLayout statlay;
	private TextView message;
	private PhoneStateListener listener;
	private TextView mSignalCounter;

	private SignalStrength mSignalStrength;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        statlay = (RelativeLayout) inflater.inflate(R.layout.stats_frag_layout, container, false);
        	
        return statlay;
    }

	@Override
	public void onStart() {
		super.onStart();
		
		setHasOptionsMenu(true);

		// Looked up through the activity's window, not the fragment's own view, unlike the text
		// views below.
		gaugeView = (GaugeView) getActivity().findViewById(R.id.gaugeView1);

		tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// getView() is non-null here because onCreateView has already returned statlay before
		// onStart.
		state = (TextView)getView().findViewById(R.id.state);
		type = (TextView)getView().findViewById(R.id.type);
		signal = (TextView)getView().findViewById(R.id.signal);
		timestamp = (TextView)getView().findViewById(R.id.timestamp);
		signalCount = (TextView)getView().findViewById(R.id.signalCount);
		export = (Button)getView().findViewById(R.id.export);
		
		mSignalCounter = (TextView) getView().findViewById(R.id.signalCounter);
        Typeface digit = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital.ttf");
        mSignalCounter.setTypeface(digit);
        
		message = (TextView) getView().findViewById(R.id.bold);
		message.setText("Signal statistics for carrier " + tm.getNetworkOperatorName());
		
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        long time = System.currentTimeMillis();
        Date currentDate = new Date(time);
        String date = "As of " + currentDate.toLocaleString();
        timestamp.setText(date);
        // Shows the enum name of the mobile connection state, such as CONNECTED.
        state.setText(info.getState().name());
        type.setText(getNetworkType());
        
        // The callback saves the reading in mSignalStrength, which both isCdma and
        // updateSignalStrength read.
        listener = new PhoneStateListener() {
			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				mSignalStrength = signalStrength;
				updateSignalStrength();
			};
		};

        // A new listener is registered on every start; onStop must pass this same reference to
        // unregister it.
        tm.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		updateUiCount();
		updateResources(getActivity());
	}
	
	public void updateUiCount() {
		// The cast requires the host activity to be TabsViewPagerFragmentActivity; its shared
		// helper is reused.
		DatabaseHelper mOpenHelper = ((TabsViewPagerFragmentActivity)getActivity()).mOpenHelper;
		
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// Only the number of matching rows is used. For example, three logged losses give "3
		// time(s)", and zero rows disable both export controls.
		Cursor cursor = db.query("signal", new String[]{"event"}, "event=?", new String[]{"Signal Lost event"}, null, null, null);    
	    if (cursor.moveToFirst()) {  
	        signalCount.setText(cursor.getCount() + " time(s)");
	        export.setEnabled(true);
	        if (exportMenu != null) {
		        exportMenu.setEnabled(true);
		        exportMenu.setIcon(R.drawable.ic_menu_archive);
	        }
	    } else {
	        signalCount.setText("None");
	        export.setEnabled(false);
	        if (exportMenu != null) {
		        exportMenu.setEnabled(false);
		        exportMenu.setIcon(R.drawable.ic_menu_archive_off);
	        }
	    }	
	    
        // The click listener is attached again on each call, replacing the previous one.
        export.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showExportDialog();
            }
        });
        
	    cursor.close();
	    db.close();
	}
	
	private void updateResources(Activity context) {
		DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Only extra-high density screens force the button visible; on other densities it keeps
		// the layout's visibility.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_XHIGH:
			// ======================= Button Settings =======================		
			export.setVisibility(View.VISIBLE);
			break;
		}
	}
	
    public void showExportDialog() {    	
    	new AlertDialog.Builder(getActivity())
    	.setIcon(android.R.drawable.ic_dialog_info)
    	.setMessage("An Excel supported CSV file called export_logs.csv will be created on your SD Card. Would you like to export your logs?")
    	.setTitle("Export Logs")
    	.setPositiveButton("OK", 
    	new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int which) {
    			final String myPath = Environment.getExternalStorageDirectory() + "/nosignalalert/";
    	        File mPath = new File(myPath);
    	        // The folder must exist before FileWriter can create the file in it; mkdirs
    	        // returning false for an existing folder is ignored.
    	        mPath.mkdirs();
    	    	exportDatabase();
    		}
    	})
    	.setNegativeButton("Cancel", null)
    	.show();

	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops signal callbacks so the views are not updated while the fragment is stopped.
		tm.listen(listener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The item is always shown as an action; its enabled state and icon are then set from the
		// same query as updateUiCount.
		exportMenu = menu.add(0, MENU_EXPORT, 0, "Export Logs");
		exportMenu.setIcon(R.drawable.ic_menu_archive);
		exportMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Selecting if we should enable the exportAction menu item
		DatabaseHelper mOpenHelper = ((TabsViewPagerFragmentActivity)getActivity()).mOpenHelper;
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = db.query("signal", new String[]{"event"}, "event=?", new String[]{"Signal Lost event"}, null, null, null);    
	    if (cursor.moveToFirst()) {  
	        exportMenu.setEnabled(true);
	        exportMenu.setIcon(R.drawable.ic_menu_archive);
	    } else {
	        exportMenu.setEnabled(false);
	        exportMenu.setIcon(R.drawable.ic_menu_archive_off);
	    }	
	    cursor.close();
	    db.close();
		super.onCreateOptionsMenu(menu, inflater);
	}

	public String getNetworkType() {
		// Reports the device's phone radio type rather than the current data network; any other
		// type, such as SIP, maps to "Unknown".
		int type = tm.getPhoneType();
		switch (type) {
		case TelephonyManager.PHONE_TYPE_CDMA:
			return "CDMA";
		case TelephonyManager.PHONE_TYPE_GSM:
			return "GSM";
		case TelephonyManager.PHONE_TYPE_NONE:
			return "None";
		default:
			return "Unknown";
		}
	}

	// Exports database to CSV format 
	public boolean exportDatabase() { 
	    try 
	    { 
	        // FileWriter is opened without append, so each export overwrites the previous file.
	        CSVWriter cw = new CSVWriter(new FileWriter(EXPORT_FILENAME), ',');
	        String[] firstColumn = {"Event", "Latitude", "Longitude", "Time"};
	        cw.writeNext(firstColumn);
	        List<LogEntry> rows = fetchAllRows();
	        for (LogEntry row : rows) {
	        	String events = row.event;
	        	String lats = String.valueOf(row.lat);
	        	String lons = String.valueOf(row.lon);
	        	String times = row.time;
		        String[] remainingColumns = {events, lats, lons, times};
		        cw.writeNext(remainingColumns);
			}
	        cw.close(); 
	    } 
	    catch (IOException e) 
	    { 
	        // On any I/O failure the user sees a short toast and false is returned; the success
	        // toast is reached only after close succeeds.
	        e.printStackTrace();
	        Toast.makeText(getActivity(), "Failed to export database", Toast.LENGTH_SHORT).show();
	        return false; 
	    } 
        Toast.makeText(getActivity(), "Database exported successfuly", Toast.LENGTH_LONG).show();
	    return true;
	    
	} 

	// Reads all rows of DB and returns a List<LogEntry>
	public List<LogEntry> fetchAllRows() {
		List<LogEntry> ret = new ArrayList<LogEntry>();

		// Opens its own DatabaseHelper rather than the activity's shared one, and closes the
		// database when done.
		DatabaseHelper mOpenHelper = new DatabaseHelper(getActivity());
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = db.query("signal", null, null, null, null, null, null);
		// The loop runs exactly count times, advancing the cursor each time. An empty table yields
		// an empty list, so the CSV holds only the header.
		int numRows = cursor.getCount();
		cursor.moveToFirst();
		for (int i = 0; i < numRows; ++i) {
			LogEntry row = new LogEntry();
			row.event = cursor.getString(cursor.getColumnIndex("event"));
			row.lat = cursor.getDouble(cursor.getColumnIndex("lat"));
			row.lon = cursor.getDouble(cursor.getColumnIndex("lon"));
			row.time = cursor.getString(cursor.getColumnIndex("time"));
			ret.add(row);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return ret;
	}

	private void updateSignalStrength() {
		// The GSM branch runs whenever the reading is not CDMA, which includes the case where no
		// reading is stored.
		if (!isCdma()) {
			int asu = mSignalStrength.getGsmSignalStrength();

			String mAsuStrength = "Unknown";

			// In the GSM signal report, 99 means not known. The other values fall into buckets:
			// 0-4 Weak, 5-7 Moderate, 8-11 Good, 12 and above Excellent. The check for 12 and
			// above must come before the check for 8 and above.
			if (asu == 99) {
				mAsuStrength = "Unknown";
			} else if (asu <= 4) {
				mAsuStrength = "Weak";
			} else if (asu >= 12) {
				mAsuStrength = "Excellent";
			} else if (asu >= 8){
				mAsuStrength = "Good";
			} else if (asu >= 5) {
				mAsuStrength = "Moderate";
			}	
			
			signal.setText(asu + " asu (" + mAsuStrength + ")");
			mSignalCounter.setText(asu + " asu");
			
			if (asu != 99) {
				// The gauge gets 12 degrees per asu, offset by -90. For example, asu 0 gives -90,
				// asu 7 gives -6, and asu 15 gives 90. An unknown reading passes a fixed 999
				// instead.
				gaugeView.setAngle((12*asu)-90);
			} else {
				gaugeView.setAngle(999f);
			}
			
		} else {
			int cdmaDbm = mSignalStrength.getCdmaDbm();

			String mDbmStrength;

			// Thresholds are checked from strongest down. For example, -80 dBm is Good and -97 dBm
			// is Weak; anything below -95 is Weak.
			if (cdmaDbm >= -75) {
				mDbmStrength = "Excellent";
			} else if (cdmaDbm >= -85){
				mDbmStrength = "Good";
			} else if (cdmaDbm >= -95) {
				mDbmStrength = "Moderate";
			} else if (cdmaDbm >= -100) {
				mDbmStrength = "Weak";
			} else {
				mDbmStrength = "Weak";
			}	

			signal.setText(cdmaDbm + " dBm (" + mDbmStrength + ")");
			mSignalCounter.setText(cdmaDbm + " dBm");

			// The gauge gets 8 degrees per dBm above -110, offset by -90. For example, -110 gives
			// -90, -100 gives -10, and -75 gives 190.
			gaugeView.setAngle((8*(cdmaDbm+110)-90));
		}
	}

	private boolean isCdma() {
		// A null reading counts as not CDMA, so callers take the GSM path.
		return (mSignalStrength != null) && !mSignalStrength.isGsm();
	}
}
