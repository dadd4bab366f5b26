/*
 * Exercises the full build's features on Robolectric: handing the free build's logbook to the full
 * build, importing an old-version database, backup and restore, export failure, and the map of
 * signal-lost events. Events are put into the signal table through Phone.log and read back through
 * DatabaseHelper; clearLog empties the table between steps. Three nested shadows supply phone
 * behaviour that a test needs: file modes that reach the host file system, a geocoder whose answer
 * the test switches, and a location manager that rejects a null provider. A test uses only the
 * shadows named in its own Config.
 */
package com.jalneren.missedcalllib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.FileUtils;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowFileUtils;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/** The full build's paths, entered past RunTimeConfig.isFullVersion, which stays in force. */
@RunWith(RobolectricTestRunner.class)
public class FullBuildTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Counts every row of the signal table and closes the cursor before returning the count.
	 */
	private int rows() {
		Cursor cursor = new DatabaseHelper(app).getReadableDatabase().query("signal", null, null, null, null, null, null);
		int rows = cursor.getCount();
		cursor.close();
		return rows;
	}

	private void clearLog() {
		// Deletes every row but keeps the table, so a later import or restore has to bring the
		// rows back.
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		db.delete("signal", null, null);
		db.close();
	}

	/** The phone's file system, which applies the modes that the app gives its files. */
	@Implements(FileUtils.class)
	public static class PhoneFiles extends ShadowFileUtils {
		/**
		 * Maps the low nine mode bits to POSIX permissions in the order PosixFilePermission
		 * declares them, owner read first. For example, mode 0640 sets 0400, 0200 and 040, giving
		 * owner read, owner write and group read.
		 */
		@Implementation
		protected static int setPermissions(String path, int mode, int uid, int gid) throws IOException {
			Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
			for (int bit = 0; bit < 9; bit++) {
				if ((mode & (0400 >> bit)) != 0) {
					permissions.add(PosixFilePermission.values()[bit]);
				}
			}
			Files.setPosixFilePermissions(new File(path).toPath(), permissions);
			// Returns 0 as success; the modes are now set on the host file itself.
			return 0;
		}
	}

	@Test
	@Config(shadows = PhoneFiles.class)
	public void freeBuildHandsItsLogToTheFullBuild() throws IOException {
		// One lost and one regained event, so the import below has to bring back exactly two rows.
		Phone.log(SignalService.mNoSignalMessage, 0, 0);
		Phone.log(SignalService.mSignalMessage, 0, 0);
		// The list of sent broadcasts holds this request at index 0, so the app's reply is read at
		// index 1.
		app.sendBroadcast(new Intent(TabsViewPagerFragmentActivity.REQUEST_DB).setPackage(app.getPackageName()));
		Phone.idle();
		Intent sent = shadowOf(app).getBroadcastIntents().get(1);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.jalneren.missedcallpro", sent.getPackage());
		assertEquals(app.getString(R.string.db_mime), sent.getType());
		File copy = new File(sent.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
		// The copy handed over must not be readable by others, which the PhoneFiles shadow makes
		// visible on the host file.
		assertFalse(Files.getPosixFilePermissions(copy.toPath()).contains(PosixFilePermission.OTHERS_READ));

		clearLog();
		// Importing the copy after clearing the log shows that the copy holds both events.
		assertTrue(DatabaseHelper.ImportDatabase(app, copy));
		assertEquals(2, rows());
	}

	@Test
	public void importedVersionOneDatabaseGainsLatAndLon() {
		// A version 1 database has a signal table without the lat and lon columns.
		File old = new File(app.getCacheDir(), "v1.db");
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(old, null);
		v1.execSQL("CREATE TABLE signal (_id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT, time TEXT)");
		v1.execSQL("INSERT INTO signal (event, time) VALUES ('Signal Lost event', 'then')");
		v1.setVersion(1);
		v1.close();
		// The import has to upgrade the table; the old row is expected to read 0 for both new
		// columns.
		assertTrue(ExportImport.ImportDatabase(app, old));
		Cursor cursor = new DatabaseHelper(app).getReadableDatabase().query("signal", null, null, null, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals(0, cursor.getDouble(cursor.getColumnIndexOrThrow("lat")), 0);
		assertEquals(0, cursor.getDouble(cursor.getColumnIndexOrThrow("lon")), 0);
		cursor.close();
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void backupThenRestoreBringsTheLogBack() {
		Phone.log(SignalService.mNoSignalMessage, 0, 0);
		// Backups go to external storage, which has to be reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TabsViewPagerFragmentActivity activity = Robolectric.setupActivity(TabsViewPagerFragmentActivity.class);
		// The dialog methods are called by reflection, because in this build the menu entries show
		// the upgrade message instead.
		ReflectionHelpers.callInstanceMethod(activity, "showBackupDialog");
		((EditText) dialog().findViewById(R.id.input)).setText("my log");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		// The typed name "my log" is expected to be saved without its space and with a .bk ending.
		assertTrue(ShadowToast.getTextOfLatestToast().matches("Logbook backed up to .*/nosignalalert/backups/mylog\\.bk"));

		clearLog();
		ReflectionHelpers.callInstanceMethod(activity, "showRestoreDialog");
		// After clearing, the restore list offers only that one backup file.
		assertEquals(List.of("mylog.bk"), List.of(shadowOf(dialog()).getItems()));
		shadowOf(dialog()).clickOnItem(0);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Logbook restored from"));
		// The activity's cursor for page 0 and the logbook list must both see the restored row, so
		// the restore has to refresh the screen as well as the table.
		assertEquals(1, activity.getAdapterCursor(0).getCount());
		assertEquals(1, ((LogbookFragment) activity.getSupportFragmentManager().findFragmentById(R.id.logfrag)).getListAdapter().getCount());
	}

	@Test
	public void exportToAnUnwritablePlaceGivesNull() {
		// Creates the database file first, so the target below is a path inside an existing
		// regular file.
		new DatabaseHelper(app).getWritableDatabase().close();
		// A directory can't be created under a regular file, so the export is expected to report
		// failure with null.
		assertNull(ExportImport.ExportDatabase(app, new File(DatabaseHelper.getDBFile(app), "inside-a-file.bk")));
	}

	/** The phone's geocoding: an address for a point, or none. */
	@Implements(Geocoder.class)
	public static class PhoneGeocoder {
		/**
		 * The test sets this to choose between one address and none. It is static because
		 * Robolectric creates the shadow instances itself.
		 */
		static boolean known;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.UK);
			// The address line is just the coordinates; for example, 51.5 and -0.12 give "51.5,
			// -0.12", which the tap test checks.
			address.setAddressLine(0, latitude + ", " + longitude);
			return known ? List.of(address) : List.of();
		}
	}

	/** The phone's location service, which refuses a null provider. */
	@Implements(LocationManager.class)
	public static class PhoneLocations extends ShadowLocationManager {
		@Implementation
		protected Location getLastKnownLocation(String provider) {
			// Rejects a null provider as a phone does, so the map code is run against that rule.
			if (provider == null) {
				throw new IllegalArgumentException("invalid null provider");
			}
			return super.getLastKnownLocation(provider);
		}
	}

	/**
	 * Taps the first marker and waits up to 250 × 20 ms = 5 s for the progress dialog to be
	 * replaced. The sleep leaves time for work on other threads, and the idle delivers what they
	 * post. Returns the new dialog's text.
	 */
	private String tap(NoSignalLocationOverlay markers) throws InterruptedException {
		markers.onTap(0);
		AlertDialog progress = dialog();
		for (int wait = 0; wait < 250 && dialog() == progress; wait++) {
			Thread.sleep(20);
			Phone.idle();
		}
		return shadowOf(dialog()).getMessage().toString();
	}

	@Test
	@Config(shadows = {PhoneGeocoder.class, PhoneLocations.class})
	public void mapMarksLostEventsWithLocationMovesToThemAndTellsTheirPlace() throws InterruptedException {
		// Coordinates are in millionths of a degree, so 51500000 and -120000 stand for 51.5 and
		// -0.12. Only this lost event has a location, and the test expects it to be the only
		// marker.
		Phone.log(SignalService.mNoSignalMessage, 51500000, -120000);
		Phone.log(SignalService.mNoSignalMessage, 0, 0);
		Phone.log(SignalService.mSignalMessage, 40000000, 1000000);
		TabsViewPagerFragmentActivity activity = Robolectric.setupActivity(TabsViewPagerFragmentActivity.class);
		SherlockMapFragment map = new SherlockMapFragment();
		// Adds the map fragment to the activity's content, so its views can be found through the
		// activity.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.85);
		here.setLongitude(2.35);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Gives GPS a known fix at 48.85, 2.35 for navigateToMyLocation to move to.
		shadowOf(locations).simulateLocation(here);

		map.open();
		MapView view = (MapView) activity.findViewById(R.id.mapview);
		assertEquals(15, view.getZoomLevel());
		// There are two overlays: the own-location overlay first, then the event markers.
		assertEquals(2, view.getOverlays().size());
		MyLocationOverlay me = (MyLocationOverlay) view.getOverlays().get(0);
		assertTrue(me.isMyLocationEnabled() && me.isCompassEnabled());
		NoSignalLocationOverlay markers = (NoSignalLocationOverlay) view.getOverlays().get(1);
		assertEquals(1, markers.size());
		assertEquals(-120000, markers.createItem(0).getPoint().getLongitudeE6());

		// Moving to an event centres the map on its stored point.
		map.moveToEvent(1);
		assertEquals(51500000, view.getMapCenter().getLatitudeE6());
		map.navigateToMyLocation();
		assertEquals(48850000, view.getMapCenter().getLatitudeE6());
		// With every provider turned off, navigating again must keep the last centre and not fail.
		for (String provider : locations.getAllProviders()) {
			shadowOf(locations).setProviderEnabled(provider, false);
		}
		map.navigateToMyLocation();
		assertEquals(48850000, view.getMapCenter().getLatitudeE6());

		// With an address known, it is added after the time; with none, the address part stays
		// empty.
		PhoneGeocoder.known = true;
		assertEquals("Time: \nDec 1, 2026 10:00:00\n\nAddress: \n51.5, -0.12\n", tap(markers));
		PhoneGeocoder.known = false;
		assertEquals("Time: \nDec 1, 2026 10:00:00\n\nAddress: \n", tap(markers));

		// Closing removes every overlay and turns off location and compass. Reopening with an
		// empty log adds only the own-location overlay.
		map.close();
		assertEquals(0, view.getOverlays().size());
		assertTrue(!me.isMyLocationEnabled() && !me.isCompassEnabled());
		clearLog();
		map.open();
		assertEquals(1, view.getOverlays().size());
	}
}
