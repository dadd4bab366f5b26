/*
 * Binds signal rows through SimpleCursorAdapter and then, for each row, sets an event icon and
 * shows a GPS marker only when the row has location values.
 */
package com.jalneren.missedcalllib;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

public class IconicAdapter extends SimpleCursorAdapter{
	
	private Context context;
	ImageView leftBar, gps;
	private Cursor cur;
	
	
	public IconicAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		cur = c;
		this.context = context;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View signal_row_layout = super.getView(position, convertView, parent);
		// The cursor is moved to the row's position because the icon checks below read it
		// directly.
		cur.moveToPosition(position);
		leftBar = (ImageView) signal_row_layout.findViewById(R.id.bar);
		gps = (ImageView) signal_row_layout.findViewById(R.id.gps);
		if (cur.getString(cur.getColumnIndex("event")).equals("Signal Returned event")) {
			leftBar.setImageDrawable(context.getResources().getDrawable(R.drawable.signal_list_icon));
		}
		else if (cur.getString(cur.getColumnIndex("event")).equals("Signal Lost event")) {
			leftBar.setImageDrawable(context.getResources().getDrawable(R.drawable.no_signal_list_icon));
		}
		else {
			// Any event text other than the two exact strings above, including different
			// capitalisation, gets the emergency icon.
			leftBar.setImageDrawable(context.getResources().getDrawable(R.drawable.emergency_list_icon));
		}
		
		if (hasGpsInformation(cur)) {
			gps.setVisibility(ImageView.VISIBLE);
		}
		else {
			gps.setVisibility(ImageView.GONE);
		}
		
		return(signal_row_layout);
	}

	
    private boolean hasGpsInformation(Cursor cursor) {
        double latValue = cursor.getDouble(cursor.getColumnIndex("lat"));
        double lonValue = cursor.getDouble(cursor.getColumnIndex("lon"));
        // A zero in either coordinate counts as no location, so a row with lat 51.5 and lon 0
        // hides the GPS marker.
        return !(latValue == 0 || lonValue == 0);
    }
}
