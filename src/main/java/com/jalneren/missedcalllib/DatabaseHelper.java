/*
 * Owns the SQLite file signal.db at schema version 2, with one signal table of event text, time
 * text and latitude/longitude reals. Besides creating and upgrading the schema, its static methods
 * copy the whole file in and out with FileChannel. Import overwrites the database file and then
 * opens it through a helper so onUpgrade runs. Export copies it to a caller-chosen file and
 * returns that file, or null when copying fails.
 */
package com.jalneren.missedcalllib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

class DatabaseHelper extends SQLiteOpenHelper {
	public static final String COLUMN_ID = "_id";
	public static final String TABLE_SIGNAL = "signal";
	public static final String COLUMN_EVENT = "event";
	public static final String COLUMN_TIME = "time";
    public static final String COLUMN_LATITUDE = "lat";
    public static final String COLUMN_LONGITUDE = "lon";
    private static final String dbFileName = "signal.db";
    private Context context = null;
    
	DatabaseHelper(Context context) {
		// Version 2 is passed here, so opening a file whose stored version is 1 runs onUpgrade
		// with oldVersion 1.
		super(context, dbFileName, null, 2);
		this.context = context;
	}
	
	
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE "+TABLE_SIGNAL+" ("+COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
				COLUMN_EVENT+" TEXT,"+COLUMN_LATITUDE+" REAL,"+COLUMN_LONGITUDE+" REAL,"+
				COLUMN_TIME+" TEXT);");
		
	}
	
	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Beginning with version 2, this upgrade adds the latitude and 
		// longitude columns.
		
		
		if (oldVersion < 2) {

			if (!isFullVersion()) {
				// Reads the table's column names through a cursor so the ALTER statements run only
				// when lat is absent; adding an existing column again would make execSQL fail.
				Cursor cur = db.query(TABLE_SIGNAL, null, null, null, null, null, null);
				if(cur.getColumnIndex(COLUMN_LATITUDE) == -1) {
					db.execSQL("ALTER TABLE "+TABLE_SIGNAL+" ADD "+COLUMN_LATITUDE+" REAL;");
				    db.execSQL("ALTER TABLE "+TABLE_SIGNAL+" ADD "+COLUMN_LONGITUDE+" REAL;");				
				}
				cur.close();
			}			
		}
			
	}
	
	
	private boolean isFullVersion() {
		return RunTimeConfig.isFullVersion(context);
	}

	
	public static boolean ImportDatabase(Context context, File importFile) {
		
        if (importDatabaseFile(importFile, context)) {
        	// By instantiating an instance of the DatabaseHelper class and 
        	// closing the database in this class it will upgrade the database
        	// and close the database connection allowing the receiving App to
        	// access the database file.
        	new DatabaseHelper(context).getWritableDatabase().close();
        	return true;
        }

		return false;
	}
	
		
	private static boolean importDatabaseFile(File importFile, Context context) {
		// Overwrite the existing database with the import file
		

		try {
		    // Reference to the signal.db
		    context.openOrCreateDatabase(dbFileName, Context.MODE_PRIVATE, null).close();
		                    
		    File oldDb = getDBFile(context);
		     
		    copyFile(importFile, oldDb);
		    return true;
		}
		catch (IOException e) {
		     Log.e("NoSignalAlert", e.getMessage(), e);
		}
		
		return false;
	}
	
	
	@SuppressWarnings("resource")
	private static File exportDatabaseFile(File dbFile, File exportFile) {
	    File exportDir = exportFile.getParentFile();
	    exportDir.mkdirs();
	    
	    try {
	    	// Creates an empty target first; any IOException here or in the copy makes the method
	    	// return null instead of the file.
	    	exportFile.createNewFile();
	        copyFile(dbFile, exportFile);
	    	
	    } catch (IOException e) {
	        Log.e("NoSignalAlert", e.getMessage(), e);
	        exportFile = null;
	    }

	    return exportFile;
	    
	}
	
	
	private static void copyFile(File src, File dst) throws IOException 
	{
	    FileChannel inChannel = new FileInputStream(src).getChannel();
	    FileChannel outChannel = null;
	    try
	    {
	    	outChannel = new FileOutputStream(dst).getChannel();
	    	// Copies the source from byte 0 for its full size in one transferTo call;
	    	// FileOutputStream has already truncated the destination, so no old bytes remain past
	    	// the new end.
	    	inChannel.transferTo(0, inChannel.size(), outChannel);
	    }
	    finally
	    {
	        if (inChannel != null)
	        {
	        	inChannel.close();
	        }
	        if (outChannel != null)
	        {
	        	outChannel.close();
	        }
	    }
	}

	
	public static File ExportDatabase(Context context, File exportFile) {
		
        return exportDatabaseFile(getDBFile(context), exportFile);
                
	}
	
	public static File getDBFile(Context context) {

        return context.getDatabasePath(dbFileName);

	}
	

}
