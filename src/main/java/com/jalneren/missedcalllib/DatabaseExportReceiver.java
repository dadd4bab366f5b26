/*
 * Answers a REQUEST_DB broadcast, but only in the free build. It copies the private signal.db
 * database to a private file named signaltemp.db, then broadcasts an ACTION_SEND intent carrying a
 * file Uri of the copy. The intent is limited to one target package and typed with the db_mime
 * string resource. If the copy throws, the error is logged and nothing is sent.
 */
package com.jalneren.missedcalllib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DatabaseExportReceiver extends BroadcastReceiver {
	public static final String REQUEST_DB = "com.jalneren.missedcalllib.REQUEST_DB";
	
	public static final String TAG = "NoSignalAlert";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (!RunTimeConfig.isFullVersion(context)) {
	        if (REQUEST_DB.equals(action)) {
	            handleSendDB(context, intent);
	        }			
		}

	}
	
	
	void handleSendDB(Context context, Intent intent) {
		try {
			FileInputStream source = new FileInputStream(context.getDatabasePath("signal.db"));
	        BufferedInputStream input = new BufferedInputStream(source);
	        
	        // Removes any copy left by an earlier request before writing a new one.
	        context.deleteFile("signaltemp.db");
	        FileOutputStream destination = context.openFileOutput("signaltemp.db", Context.MODE_PRIVATE);
	        
	        byte[] buffer = new byte[1024];
	        int length;
	        while ((length = input.read(buffer)) > 0) {
	        	destination.write(buffer, 0, length);
	        }

	
	        // Close the streams
	        destination.close();
	        input.close();
	        source.close();
		} catch (Exception e) {
			Log.d(TAG, "Database copy error");
			e.printStackTrace();
			// Stops here so that no broadcast points at a missing or partial copy.
			return;
		}
		
		
		Uri database = Uri.fromFile(context.getFileStreamPath("signaltemp.db"));

		Intent dbsend = new Intent();
		dbsend.setAction(Intent.ACTION_SEND);
		dbsend.putExtra(Intent.EXTRA_STREAM, database);
		dbsend.setPackage("com.jalneren.missedcallpro");
		dbsend.setType(context.getString(R.string.db_mime));
		context.sendBroadcast(dbsend);
		
		Log.d(TAG, "Free version has sent back database.");
	}

}
