/*
 * Gives callers outside the package access to the package-private DatabaseHelper's export and
 * import.
 */
package com.jalneren.missedcalllib;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteException;

import java.io.File;

public class ExportImport {

	
	public static File ExportDatabase(Context context, File exportFile) {
		
		return DatabaseHelper.ExportDatabase(context, exportFile);
		
	}
	
	
	public static boolean ImportDatabase(Context context, File importFile) {
		
		return DatabaseHelper.ImportDatabase(context, importFile);
		
	}
	
	
	/**
	 * Returns true only when the database can be opened for writing, which also creates or
	 * upgrades it; an SQLiteException yields false.
	 */
	public static boolean CheckSharedUserPermissions(Activity activity) {
		boolean success = false;
		
		try {
			DatabaseHelper dbh = new DatabaseHelper(activity);
			dbh.getWritableDatabase().close();
			success = true;
		}
		catch (SQLiteException e) {}
		
		return success;
	}
	
}
