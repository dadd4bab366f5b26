/*
 * Hosts the app's main screen: a three-page swipeable pager kept in step with three action-bar
 * tabs, plus an options menu for toggling monitoring, backup, restore and upgrade. Page changes go
 * through onPageSelected, which records lastTab, opens the map page when it is reached and closes
 * it when it is left, while onTabSelected drives the pager from the tab side. The synchronized
 * query helpers read and delete rows of the "signal" table through the DatabaseHelper created in
 * onCreate, so onCreate must run before any of them. Backup and restore go through ExportImport
 * using files in a fixed external-storage folder. On the first launch of the full build, a
 * one-shot receiver imports the database sent back by the free build.
 */
package com.jalneren.missedcalllib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.jalneren.cloud.messenger.client.MessengerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Implements both the pager's page listener and the action bar's tab listener so that each control
 * can drive the other, and both use the same index for each page.
 */
public class TabsViewPagerFragmentActivity extends SherlockFragmentActivity
        implements ViewPager.OnPageChangeListener, ActionBar.TabListener {
    
    /**
     *  Debug tag.
     */
    public static final String TAG = "NoSignalAlert";

    /**
     *  Request database from free version (Tap/Share).
     */
    public static final String REQUEST_DB = "com.jalneren.missedcalllib.REQUEST_DB";
    
    /**
     * Shared preferences service status.
     */
    public static final String SERVICE_STATUS = "serviceStatus";
    
    /**
     * Action for widget update.
     */
    public static final String TOGGLE_SERVICE = "toggle";

    /**
     * Store viewpager fragments.
     */
    public List<SherlockFragment> fragments;

    /**
     * Reference to ActionBar control.
     * Used in 'onTabSelected', 'onSaveInstanceState' and 
     * 'onPageSelected'.
     */
    public ActionBar mActionBar;

    /**
     * Reference to child ViewPager control.
     * Used in 'initialiseViewPager' and 'onTabSelected'.
     */
    public CustomViewPager mViewPager;

    /**
     * Reference to PagerAdapter instance.
     * Used in 'initialiseViewPager', 'initMap' and 'closeMap'.
     */
    public PagerAdapter mPagerAdapter;

    /**
     * Reference to SQLiteOpenHelper instance.
     */
    public DatabaseHelper mOpenHelper;

    /**
     * Reference to app database instance.
     */
    public SQLiteDatabase mDataBase;

    /**
     * Reference to cursor instance.
     */
    public Cursor mEventsCursor;

    /**
     * Shared preference instance.
     */
    private SharedPreferences settings;
    
    /**
     * Save shared preferences.
     */
    private SharedPreferences.Editor editor;

    /**
     * Index of ViewPagers' tabs.
     */
    public static final int LOGBOOK = 0, STATS = 1, MAPS = 2;

    /**
     * Stores last selected tab so we know what 'onStop' state to call.
     */
    private int lastTab = LOGBOOK;

    /**
     * Stores last service status. Default is false.
     */
    private boolean mServiceStatus = false;

    /**
     * Monitoring service toggle.
     */
    private MenuItem power;
    
    /**
     * Import from export directory.
     */
    private final String PATH = Environment.getExternalStorageDirectory() + 
                                                     "/nosignalalert/backups/";
    
    /**
     * Check if there are events in the log
     * @return true if we have logged events, otherwise false
     */
    public synchronized boolean hasEvents() {

        // Opens its own handle from the helper rather than reusing mDataBase, and closes it again
        // before returning, so each call stands alone.
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // Select all
        final Cursor cursor = db.query("signal", new String[] { "_id" }, 
                        null, null, null, null, null);

        // moveToFirst returns false on an empty result, so an empty table yields false without
        // reading any value; only _id is fetched because the values themselves are never used.
        final boolean events = cursor.moveToFirst();

        cursor.close();
        db.close();

        return events;
    }

    /**
     * Check if we have signal loss events
     * @return true if signal loss events are logged, otherwise false
     */
    public synchronized boolean hasNoSignalEvents() {

        // Same open-query-close pattern as hasEvents, but filtered on the event text, which must
        // equal the stored string exactly; any other spelling counts as no match.
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // Select all signal loss events.
        final Cursor cursor = db.query("signal", new String[] { "event" }, 
                        "event=?", new String[] { "Signal Lost event" }, 
                        null, null, null);

        final boolean events = cursor.moveToFirst();

        cursor.close();
        db.close();

        return events;
    }

    /** 
     * Delete all events
     */
    public synchronized void deleteAllEvents() {

        // A null where clause deletes every row of the table; the row count that delete returns is
        // discarded.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.delete("signal", null, null);
        db.close();
    }


    /** 
     * Delete individual events from database
     */    
    public synchronized void deleteEvent(int _id) {

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The id is bound as a string argument; an id with no matching row deletes nothing and
        // raises no error.
        db.delete("signal", "_id=?", new String[] {String.valueOf(_id)});
        db.close();
    }

    /**
     * Return cursor given the position of the active tab.
     * @param position
     * @return cursor
     */
    public synchronized Cursor getAdapterCursor(int position) {

        // Unlike the other helpers, this handle is kept in mDataBase and left open, because the
        // returned cursor still reads from it; onStop closes it later.
        mDataBase = mOpenHelper.getReadableDatabase();

        // Stays null for any position outside 0 to 3, and that null is returned to the caller.
        Cursor cursor = null;

        // The position selects a filter, not a pager tab: 0 returns every row, while 1, 2 and 3
        // return only rows whose event text matches the label in their case, so position 2 yields
        // just the returned-signal rows. Every case orders by _id descending, so the newest rows
        // come first.
        switch (position) {

            case 0 :
                cursor = mDataBase.query("signal", 
                                        null, 
                                        null,
                                        null, 
                                        null, 
                                        null, 
                                        "_id DESC");
                break;

            case 1:
                cursor = mDataBase.query("signal", 
                                        null, 
                                        "event=?",
                                        new String[] { "Signal Lost event" }, 
                                        null, 
                                        null, 
                                        "_id DESC");
                break;

            case 2:
                cursor = mDataBase.query("signal", 
                                        null, 
                                        "event=?",
                                        new String[] { "Signal Returned event" },
                                        null, 
                                        null, 
                                        "_id DESC");
                break;

            case 3:
                cursor = mDataBase.query("signal", 
                                        null, 
                                        "event=?",
                                        new String[] { "Emergency-only event" }, 
                                        null, 
                                        null, 
                                        "_id DESC");
                break;
        }

        return cursor;
    }    

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs_viewpager_layout);
        
        // Registers the device with the messaging client early in creation; the matching
        // unregister call runs in onDestroy.
        MessengerUtils.registerDevice(this);
                
        // The helper, preferences and editor must exist before anything below, since the import
        // check, the hints and later hasEvents all rely on them.
        mOpenHelper = new DatabaseHelper(this);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        editor = settings.edit();
    
        // Analytics - for view only.
        Intent intent = getIntent();
        // The launching intent carries data only when the activity was opened from a link; a
        // normal start leaves uri null and skips the analytics tagging.
        Uri uri = intent.getData();    
            
        // The tracker is given a context before any campaign or referrer is set on it.
        EasyTracker.getInstance().setContext(this);
            
        if (uri != null) {

            // we were invoked by a web link
            if (uri.getQueryParameter("utm_source") != null) {
                    
                // utm_source takes priority: when it is present, the campaign is set from the link
                // path and any referrer parameter is ignored.
                EasyTracker.getTracker().setCampaign(uri.getPath());
            }
                
            else if (uri.getQueryParameter("referrer") != null) {
                    
                EasyTracker.getTracker().setReferrer(
                                uri.getQueryParameter("referrer")); 
            }
        }
        
        // Sherlock action bar for navigation and tabs.
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);    
        mActionBar.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.header_background));
        mActionBar.setLogo(R.drawable.no_signal);    
        // Tab mode makes the three tabs added after the pager is built act as the page selector.
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);        
        
        // Preference hints -- only shown once.
        boolean showLogbookHint = settings.getBoolean("logbookHint2", true);
        // Each hint flag defaults to true, so a missing key means the hint has not been shown yet.
        boolean importDB = settings.getBoolean("importHint", true);        
        // Monitoring is assumed on when no status is stored; this activity only reads the key, and
        // toggling later changes just the in-memory flag and notifies the widget.
        mServiceStatus = settings.getBoolean(SERVICE_STATUS, true);
        
        // Import database from free version.
        if (importDB && isFullVersion()) {            
            
                // The request is sent only when the free package is present, but the flags below
                // are cleared either way, so the import is attempted at most once.
                if (isFreeInstalled()) {
                    
                    // Listening from free version.
                    DBReceiver myReceiver = new DBReceiver();
                    // The filter matches only ACTION_SEND with the database MIME type from
                    // resources, the same pair that DBReceiver checks again in onReceive.
                    IntentFilter intentFilter = new IntentFilter();                
                    intentFilter.addAction(Intent.ACTION_SEND);                    
                    
                    try {
                        
                        // If the MIME string is malformed, the error is only logged and the
                        // receiver is still registered, just without a data type.
                        intentFilter.addDataType(getString(R.string.db_mime));
                        
                    } catch (IntentFilter.MalformedMimeTypeException e) {
                        
                        Log.e(TAG, e.toString());
                    }
                    
                    // Registering before the request is broadcast ensures the receiver is already
                    // listening when the reply arrives; DBReceiver unregisters itself after the
                    // first broadcast it gets.
                    registerReceiver(myReceiver, intentFilter);
                    
                    // Request database tap/share from free version.
                    Intent getDB = new Intent();                
                    getDB.setAction(REQUEST_DB);
                    // Limiting the broadcast to one package means only the free build receives the
                    // request.
                    getDB.setPackage("com.jalneren.missedcall");
                    sendBroadcast(getDB);
                    
                    Log.d(TAG, "Request has been sent to free version.");
                }
                
                editor.putBoolean("importHint", false);
                editor.putBoolean("logbookHint2", false);
                // Clearing the local flag as well keeps the logbook hint from showing on this same
                // launch, not just on later ones.
                showLogbookHint = false;
                
                // commit writes synchronously, so both flags are stored before creation continues.
                editor.commit();
        } 
        
        // Logbook hint.
        if (showLogbookHint) Hints.showLogbookHint(this);
        
        // Initialise viewpager.
        initialiseViewPager();
        
        // Sherlock action bar tabs.
        ActionBar.Tab tab1 = getSupportActionBar().newTab().setText("Logbook");
        ActionBar.Tab tab2 = getSupportActionBar().newTab().setText("Statistics");
        ActionBar.Tab tab3 = getSupportActionBar().newTab().setText("Maps");

        // The tabs are added in the same order as the fragments in initialiseViewPager, so tab and
        // page indexes line up: 0 is logbook, 1 statistics and 2 maps.
        getSupportActionBar().addTab(tab1.setTabListener(this));
        getSupportActionBar().addTab(tab2.setTabListener(this));
        getSupportActionBar().addTab(tab3.setTabListener(this));

        // Restore saved instance state.
	if (savedInstanceState != null) {
	    
	    // Restores the tab index written in onSaveInstanceState; selecting it moves the pager
	    // through onTabSelected.
	    mActionBar.setSelectedNavigationItem(savedInstanceState.getInt("tab")); 
	}
    }

    @Override
    protected void onStart() {

        super.onStart();
        
        MessengerUtils.checkForQueuedMessages(this);
        
        // Paired with activityStop in onStop. The map reopen below runs only when the map was the
        // last selected page in the full build, undoing the closeMap done in onStop.
        EasyTracker.getInstance().activityStart(this);

        // Re-initialise map if activity recreated.
        if (lastTab == MAPS && isFullVersion()) initMap();
    }

    @Override
    protected void onStop() {

        super.onStop();
        // After stopping tracking, this releases the cursor from the last restore and the database
        // left open by getAdapterCursor, then stops the map listener; closeMap does nothing unless
        // the map page was last selected in the full build.
        EasyTracker.getInstance().activityStop(this);

        // Close cursor.
        if (mEventsCursor != null) mEventsCursor.close();

        // Close database.
        if (mDataBase.isOpen()) mDataBase.close();    

        // Close map listener.
        closeMap();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        
        MessengerUtils.unregisterGCMReceiver(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Save active tab position.
        outState.putInt("tab", mActionBar.getSelectedNavigationIndex());        

        try {

            // The tab index is written before super is called, so it stays in the bundle even if
            // super throws; a NullPointerException from super is logged and swallowed.
            super.onSaveInstanceState(outState);

        } catch (NullPointerException npe) {

            Log.d(TAG, "Error: " + npe.getMessage());
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Service toggle icon.
        final MenuItem powerMenu = menu.findItem(R.id.menu_power);

        // The icon follows mServiceStatus and is set again each time the menu is prepared, so it
        // reflects the latest toggle.
        if (mServiceStatus) {

            powerMenu.setIcon(getResources().getDrawable(
                            R.drawable.ic_lock_power_off));

        } else {

            powerMenu.setIcon(getResources().getDrawable(
                            R.drawable.ic_lock_power_on));    
        }
        
        // Backup icon.
        final MenuItem menuBackup = menu.findItem(R.id.menu_backup);
        // Backup is shown only when the log has rows, which runs a database query each time the
        // menu is prepared; upgrade is shown only in the free build.
        final MenuItem menuUpgrade = menu.findItem(R.id.menu_upgrade);
        
        // Show backup icon if there are events, otherwise hide.
        if (hasEvents()) {
            
            menuBackup.setVisible(true);
            
        } else {
            
            menuBackup.setVisible(false);
        }
        
        // Show upgrade icon if free version, otherwise hide.
        if (!isFullVersion()) {
            
            menuUpgrade.setVisible(true);
            
        } else {
            
            menuUpgrade.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);       
    }        

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {

        MenuInflater inflater = getSupportMenuInflater();
        // onPrepareOptionsMenu looks up the power, backup and upgrade items by id, so this menu
        // resource must contain them.
        inflater.inflate(R.menu.menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();        

        // The item is kept in power so that the OK handler in showDisableMessage can change this
        // same item's icon later.
        if (itemId == R.id.menu_power) {

            power = item;

            // Service is disabled, enable.
            if(!mServiceStatus) { 

                // Enabling takes effect at once with no confirmation; only disabling goes through
                // showDisableMessage.
                item.setIcon(getResources().getDrawable(R.drawable.ic_lock_power_off));
                mServiceStatus = true;
                
                // Broadcast to widget.
                Intent widgUpdate = new Intent(getApplicationContext(), Widget.class);
                // The widget gets an explicit broadcast carrying only the toggle action, not the
                // new state.
                widgUpdate.setAction(TOGGLE_SERVICE);
                getApplicationContext().sendBroadcast(widgUpdate);

            } else {

                showDisableMessage(this);
            }

        } else if (itemId == R.id.menu_settings) {

            startActivity(new Intent(this, SettingsActivity.class));

        } else if(itemId == R.id.menu_backup) {
            
            // Backup and restore run only in the full build; the free build shows a buy dialog
            // with a matching message instead.
            if (isFullVersion()) {
                
                showBackupDialog();          
                
            } else {
                
                RunTimeConfig.showBuyDialog(this, false, R.string.backup_upgrade_message);
            }
            
        } else if (itemId == R.id.menu_restore) {
            
            if (isFullVersion()) {
            
                showRestoreDialog();
                
            } else {                
                
                RunTimeConfig.showBuyDialog(this, false, R.string.restore_upgrade_message);
            }
            
        } else if (itemId == R.id.menu_upgrade) {
                        
            // Opens the upgrade link from RunTimeConfig in whatever app handles viewing that URI.
            Uri data = Uri.parse(RunTimeConfig.getUpgradeLink());
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW).setData(data);
            startActivity(i);            
        
        } else if (itemId == StatisticsFragment.MENU_EXPORT) {
            
            // The cast relies on the order set in initialiseViewPager: index STATS always holds a
            // StatisticsFragment.
            StatisticsFragment frag = 
                            (StatisticsFragment)fragments.get(STATS);
            frag.showExportDialog();
            
        } else if (itemId == SherlockMapFragment.MENU_MYPLACE) {
            
            // Index MAPS holds a SherlockMapFragment only in the full build; in the free build it
            // holds a BlankFragment.
            SherlockMapFragment frag = 
                            (SherlockMapFragment)fragments.get(MAPS);            
            frag.navigateToMyLocation();
        }

        // Every item, including unrecognised ones, is reported as handled.
        return true;
    }       
    
    /**
     * Initialise and hook ViewPager, adapter and listener.
     */
    private void initialiseViewPager() {

        // This order defines the page indexes LOGBOOK, STATS and MAPS used across the class; the
        // free build gets a BlankFragment at MAPS, so both builds have three pages.
        fragments = new Vector<SherlockFragment>();
        fragments.add(new LogContainerFrag());
        fragments.add(new StatisticsFragment());
        
        if (isFullVersion()) {
            fragments.add(new SherlockMapFragment());
	
        } else {
            
            fragments.add(new BlankFragment());
        }
        
        // The adapter keeps fragment tags in its tags list, which initMap and closeMap use to find
        // the map fragment by index.
        mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), 
                        fragments);

        mViewPager = (CustomViewPager)super.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        // Registering this activity routes swipes into onPageSelected.
        mViewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {

        // Runs before lastTab is updated below, so it still sees the page being left; leaving the
        // map page therefore closes the map's listeners.
        closeMap();

        // Show hints.
        if (position == STATS) {
            
            // The stats hint is shown while its flag is still at the default of true.
            boolean showStatsHint = settings.getBoolean("statsHint2", true);
            
            if (showStatsHint) Hints.showStatsHint(this);
        
        }  else if (position == MAPS) {            

            // Initialise map fragment.
            if (isFullVersion()) {
                
                initMap();

            } else {
                
                // In the free build, reaching the map page shows the buy dialog every time instead
                // of opening a map.
                RunTimeConfig.showBuyDialog(this, false, R.string.maps_upgrade_message);
            }
        }

        // Set page index.
        mActionBar.setSelectedNavigationItem(position);
        // onStart, onStop and closeMap consult lastTab to decide whether the map is active.
        lastTab = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    /** 
     * Close map and location provider listeners when viewpager is paused.
     */
    private void closeMap() {

        // Only the full build has a SherlockMapFragment at MAPS, so both checks guard the cast
        // below.
        if (lastTab == MAPS && isFullVersion()) {            

            SherlockMapFragment smf = (SherlockMapFragment)this.
                getSupportFragmentManager()
                .findFragmentByTag(mPagerAdapter.tags.get(MAPS));

            smf.close();
            Log.d(TAG, "Closing map listener");
        }
    }    

    /** 
     * Triggers maps initialisation and shows the maps hint.
     */
    private void initMap() {		

        // Initialise map orientation listener.
        SherlockMapFragment smf = (SherlockMapFragment)this.
            getSupportFragmentManager()
            .findFragmentByTag(mPagerAdapter.tags.get(MAPS));

        // open is paired with close: initMap runs on entering the map page or in onStart, and
        // closeMap runs on leaving it or in onStop.
        smf.open();

        // Show maps hint.
        boolean showMapsHint = settings.getBoolean("mapsHint2", true);            

        // Shows the maps hint while its flag is still at the default of true, on each open.
        if (showMapsHint) Hints.showMapsHint(this);

        Log.d(TAG, "Map init");
    }    
    
    /** 
     * Is the active version the paid version? 
     */
    private boolean isFullVersion() {
        
        return RunTimeConfig.isFullVersion(this);        
    }    
    
    private void showBackupDialog() {
        
        // Backup needs mounted external storage; otherwise only a toast appears.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            
            Toast.makeText(this, R.string.sdcard_not_available, Toast.LENGTH_SHORT).show();
            
        } else {
        
        View backupView = getLayoutInflater().inflate(R.layout.backup, null, false);
        final EditText mBackUp = (EditText)backupView.findViewById(R.id.input);

        new AlertDialog.Builder(this)
            .setTitle(R.string.backup_profiles)
            .setView(backupView)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    // Spaces are removed rather than kept, so "my log" becomes "mylog" and is
                    // written as mylog.bk in the backups folder.
                    String fileName = mBackUp.getText().toString().trim().replace(" ", "");

                    // Input that is empty or only spaces leaves an empty name and is refused with
                    // a toast.
                    if (TextUtils.isEmpty(fileName)) {
                        
                        Toast.makeText(TabsViewPagerFragmentActivity.this, 
                                                 R.string.filename_required, 
                                                 Toast.LENGTH_SHORT).show();
                        
                    } else {
                            
                        File input = new File(PATH, fileName + ".bk");        
                        // A null result from the export counts as failure; otherwise the returned
                        // file's path is reported.
                        File result = ExportImport.ExportDatabase(TabsViewPagerFragmentActivity.this, input);
                        
                        if (result == null) {
                            
                            Toast.makeText(TabsViewPagerFragmentActivity.this,
                                    String.format(getString(R.string.backup_error), 
                                    input.getAbsolutePath()), Toast.LENGTH_SHORT).show();
                            
                        } else {
                            
                            Toast.makeText(TabsViewPagerFragmentActivity.this,
                                    String.format(getString(R.string.backup_success), 
                                    result.getAbsolutePath()), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    
                    dialog.dismiss();
                }
            }).show();
        }
    }
    
    private void showRestoreDialog() {
        
        // Check if SD card is available.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            
            Toast.makeText(this, R.string.sdcard_not_available, Toast.LENGTH_SHORT).show();
            
        } else {
        
            // Get available backup files.
            File directory = new File(PATH);
            // listFiles returns null when the folder is missing or unreadable, and that case is
            // treated the same as an empty folder.
            final File[] contents = directory.listFiles();
            
            // No backups available.
            if ((contents == null) || (contents.length == 0)) {
                
                Toast.makeText(this, R.string.no_backups_available, Toast.LENGTH_SHORT).show();    
                
            } else {
            
		// Show list of backups.
		List<String> backupFiles = new ArrayList<String>();
                
                for(int i = 0; i < contents.length; i ++) {
                    
                    // Strips the folder prefix from each path so the list shows bare file names;
                    // the list keeps the order of contents.
                    String file = contents[i].toString().replace(PATH, "").trim();
                    backupFiles.add(file);
                }
                
                ListAdapter adapter = new ArrayAdapter<String>(this, 
                        R.layout.simple_list_item_1, backupFiles);                
		
		new AlertDialog.Builder(this)
		    .setTitle(R.string.restore_profiles)
		    .setAdapter(adapter, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			    
		            dialog.dismiss();                    
		            // contents is final so the click handler can read it, and which indexes it
		            // directly because the list was built in the same order.
		            File mRestore = new File(contents[which].toString());
                            
                            // Import backup file.
                            showOverrideDialog(mRestore);                            
		    }
		}).show();                
            }
        }
    }
    
    private void showOverrideDialog(final File file) {        
        
        // Nothing is imported unless OK is pressed; Cancel just closes the dialog.
        new AlertDialog.Builder(this)
        .setTitle(R.string.restore_profiles)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(R.string.profile_override_message)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                
                dialog.dismiss();
                
                // A false return from the import shows the error toast and leaves the list as it
                // was.
                if (ExportImport.ImportDatabase(TabsViewPagerFragmentActivity.this, file)) {
                    
                    // The logbook fragment is looked up by its layout id, so it must be in the
                    // view hierarchy when the import finishes.
                    LogbookFragment logfrag = (LogbookFragment)
                        getSupportFragmentManager().findFragmentById(R.id.logfrag);

                    Toast.makeText(TabsViewPagerFragmentActivity.this,
                        String.format(getString(R.string.import_success), file.getAbsolutePath()),
                        Toast.LENGTH_SHORT).show();

                    // The previous cursor is closed before getAdapterCursor(0) replaces it, which
                    // returns every row newest first.
                    if (mEventsCursor != null) mEventsCursor.close();
                    mEventsCursor = getAdapterCursor(0);

                    // Restore log database
                    if (mEventsCursor.moveToFirst()) {
    
                        // Binds the event and time columns to the two text views of each row, in
                        // that order.
                        logfrag.setListAdapter(new IconicAdapter(
                                        TabsViewPagerFragmentActivity.this,
                                        R.layout.main_layout,
                                        mEventsCursor,
                                        new String[] { "event", "time" }, 
                                        new int[] { R.id.eventItem, R.id.date }));

                        logfrag.getListView().setVisibility(View.VISIBLE);
                        
                    } else {
                        
                        // An empty table hides the list instead of binding an adapter.
                        logfrag.getListView().setVisibility(View.INVISIBLE);
                    }
                    
                } else {
                    
                    Toast.makeText(TabsViewPagerFragmentActivity.this, 
                        String.format(getString(R.string.import_error), file.getAbsolutePath()),
                                Toast.LENGTH_SHORT).show();
                }
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                
                dialog.dismiss();
            }
        }).show();        
    }
    
    /** 
     * Displays message when user decides to disable service.
     * @param context, context of caller.
     */
    private void showDisableMessage(Context context) {

	new AlertDialog.Builder(context)
	.setIcon(android.R.drawable.ic_dialog_alert)
	.setMessage("Do you wish to disable signal monitoring?")
	.setTitle("Disable service")
	.setPositiveButton("OK", new DialogInterface.OnClickListener() {

	    public void onClick(DialogInterface dialog, int whichButton) {                

		// Set icon indicating service monitoring has been disabled.
		power.setIcon(getResources().getDrawable(R.drawable.ic_lock_power_on));
		// power is set in onOptionsItemSelected, the only caller of this dialog, before it opens;
		// Cancel leaves both the status and the icon unchanged.
		mServiceStatus = false;	   
		
                // Broadcast to widget.
                Intent widgUpdate = new Intent(getApplicationContext(), Widget.class);
                widgUpdate.setAction(TOGGLE_SERVICE);
                // Sends the same explicit toggle broadcast to the widget as the enable branch
                // does.
                getApplicationContext().sendBroadcast(widgUpdate);
	    }
	})
	.setNegativeButton("Cancel", null)
	.show();

    }
    
    /** 
     * Is the free version installed?
     */
    public boolean isFreeInstalled() {

	boolean installed = false;

	try {

	    // getApplicationInfo throws NameNotFoundException when the package is absent, which is how
	    // absence is detected; flag 0 asks for no extra data.
	    getPackageManager().getApplicationInfo("com.jalneren.missedcall", 0);
	    installed = true;

	} catch (PackageManager.NameNotFoundException e) {

	    installed = false;  
	}

	return installed;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {		

	// Reads the index from the action bar rather than from the tab argument, so the pager follows
	// whatever tab is selected.
	mViewPager.setCurrentItem(mActionBar.getSelectedNavigationIndex());    	
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
    
    
    /**
     * This broadcast receiver listens for the database shared by 
     * the free version of the App.
     */
    private class DBReceiver extends BroadcastReceiver {        
    
	@Override
        public void onReceive(Context context, Intent intent) {

            String type = intent.getType();
            String action = intent.getAction();

            // Both the action and the MIME type are checked again; any other intent is ignored but
            // still unregisters the receiver below.
            if (Intent.ACTION_SEND.equals(action) && 
                            getString(R.string.db_mime).equals(type)) {

                // Import database received from the free version.
                final Uri dbUri = intent
                    .getParcelableExtra(Intent.EXTRA_STREAM);
                 
                if (dbUri != null) {
                    
                    // The path of the shared URI is used directly as a local file path.
                    final File importFile = new File(dbUri.getPath());
                    
                    // The import result only chooses between the success and failure hint; the
                    // temporary file is deleted in either case.
                    if (DatabaseHelper.ImportDatabase(context, importFile)) {
                    
                        // Display status.
                        Hints.showImportHint(context, true);
                        
                    } else {
                        
                        Hints.showImportHint(context, false);
                    }
                    
                    // Delete temp file.
                    deleteFile("signaltemp.db");
                    
                    Log.d(TAG, "Database has been imported into the free version " +
                                    "and the temp file has been deleted.");
                }
            }
            
            // Runs on every broadcast received, matching or not, so the receiver handles at most
            // one.
            unregisterReceiver(this);
        }
    }
}
