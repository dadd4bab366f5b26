/*
 * Draws a map marker for each lost-signal event that has a location, and shows its time and
 * address when tapped. The constructor reads every Signal Lost event row newest first, skips rows
 * stored as 0/0, and calls populate so the map library can pull items through size and createItem.
 * A tap records the item index, shows a cancelable progress dialog and looks up the address on a
 * worker thread. The result is posted back to the main thread and shown only if the progress
 * dialog is still open.
 */
package com.jalneren.missedcalllib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NoSignalLocationOverlay extends ItemizedOverlay<OverlayItem> {
	private List<OverlayItem> items = new ArrayList<OverlayItem>();
	private Drawable defaultMarker = null;
	private Context context;
	private String mAddress;
	private String mTitle;
	private String mSnippet;
	private ProgressDialog progressDialog;
	private Handler mHandler;
	private int overlayIndex;
	private SQLiteDatabase db;
	private Cursor c;
	private DatabaseHelper mOpenHelper;
	
  public NoSignalLocationOverlay(Drawable defaultMarker, Context context) 
    {
      super(defaultMarker);
      this.defaultMarker = defaultMarker;
	  this.context = context;
	  
	  mHandler = new Handler();
	  
	  mOpenHelper = new DatabaseHelper(context);
	  db = mOpenHelper.getReadableDatabase();
	  
	  // Rows are ordered newest first by _id, so item 0 is the latest event.
	  c = db.rawQuery("SELECT _id,event,time,lat,lon from signal WHERE event = 'Signal Lost event' order by _id DESC", null);
	  
	  if (c.moveToFirst())
		{
		  c.moveToFirst();
		  do{
			  double latValue = c.getDouble(c.getColumnIndex("lat"));
			  double lonValue = c.getDouble(c.getColumnIndex("lon"));
			  String timeValue = c.getString(c.getColumnIndex("time"));
			  // Only an exact 0/0 counts as no location; a point with just one zero coordinate is
			  // still drawn.
			  boolean locationAvailable = (latValue == 0 && lonValue == 0) ? false : true;
			  
			  if(locationAvailable) {
				  // Stored values are cast straight to int because GeoPoint takes microdegrees.
				  // getOverlayInformation divides them by 1E6 again, so 51500000 becomes 51.5.
				  items.add(new OverlayItem(new GeoPoint((int)latValue, (int)lonValue), "Dead-zone Information", timeValue));	
			  }			  
			}while(c.moveToNext());
			
		}
	  c.close();
	  db.close();
	  // populate must come after items is filled, since it reads the items through size and
	  // createItem.
	  populate();
    }
  
  /**
   * Runs on the worker thread, because reverse geocoding may block on the network. Each address
   * line is followed by a newline; with no result or an IOException, mAddress stays empty.
   */
  private void getOverlayInformation()
  {
	  OverlayItem item = items.get(overlayIndex);	  
	  Geocoder geoCoder = new Geocoder(context);	
	  double lat = items.get(overlayIndex).getPoint().getLatitudeE6() / 1E6;
	  double lon = items.get(overlayIndex).getPoint().getLongitudeE6() / 1E6;
	  
	  mAddress = "";
		
	  try {
		  List<Address> address = geoCoder.getFromLocation(lat, lon, 1);				

		  if (address.size() > 0) {
			  for (int i = 0; i <= address.get(0).getMaxAddressLineIndex(); i++)
				  mAddress += address.get(0).getAddressLine(i) + "\n";
		  }
	  }
	  catch (IOException e) {                
		  e.printStackTrace();
	  }
	  
	  mTitle = item.getTitle();
	  mSnippet = item.getSnippet();
	  
  }
  
  private void showProgressDialog()
  {
	  progressDialog = new ProgressDialog(context);
	  progressDialog.setMessage("Please wait...");		
	  progressDialog.setIndeterminate(true);
	  progressDialog.setCancelable(true);
	  progressDialog.show();
  }
      
  private void showInfoDialog()
  {
	  AlertDialog.Builder dialog = new AlertDialog.Builder(context);
	  dialog.setTitle(mTitle);
	  dialog.setMessage("Time: " + "\n" + mSnippet + "\n\n" + "Address: " + "\n" + mAddress);
	  dialog.show();
  }
  
  public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
      // The marker is centred on its point, and false is passed so no shadow layer is drawn.
      boundCenter(defaultMarker);
      super.draw(canvas, mapView, false);
    }

	@Override
	protected boolean onTap(final int i)
	{
		overlayIndex = i;
		showProgressDialog();
				
		new Thread(new Runnable() {
				@Override
				public void run(){
					getOverlayInformation();
					
					mHandler.post(new Runnable() {
							@Override
							public void run(){
								// A progress dialog that the user cancelled is no longer showing,
								// so the info dialog is skipped.
								if(progressDialog != null && progressDialog.isShowing()){
									progressDialog.dismiss();
									showInfoDialog();
								}
							}
						});
				}
			}).start();
		
		// Returning true marks the tap as handled.
		return true;
	  }
	
  protected OverlayItem createItem(int i)
    {
      return items.get(i);
    }
  
  public int size()
    {
      return items.size();
    }
}
