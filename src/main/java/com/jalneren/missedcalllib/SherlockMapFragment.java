/*
 * Shows a map tab that follows the device's location and can jump to recorded signal events.
 * onStart caches the preferences and finds the MapView through the host activity. open() then sets
 * the zoom and overlays, picks a location provider and registers the listener, and close() undoes
 * that work, so open must run before close or navigateToMyLocation. Location fixes pass through
 * updateWithNewLocation, which recentres only while overlayId is -1. moveToEvent reads an event's
 * coordinates from the signal table and pins the map there until navigateToMyLocation resets
 * overlayId.
 */
package com.jalneren.missedcalllib;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.util.List;

public class SherlockMapFragment extends SherlockFragment {
	private MyLocationOverlay myLocationOverlay;
	private MapView mapView;
	private Spinner mapType;
	private RelativeLayout mapLayout;
    private SharedPreferences.Editor editor;
    private SharedPreferences settings;
    private int selection;
	private List<Overlay> overlays;
	public static final String TOGGLE_SERVICE = "toggle";
	public static final String SERVICE_STATUS = "serviceStatus";
	public static final int MENU_MYPLACE = 300;
	private ImageButton myLocation;
	private MapController mapController;
	private Criteria criteria;
	private LocationManager locationManager;
	private String provider;
	/**
	 * Id of the event the map is pinned to, or -1 when the map follows the user; it starts at 0,
	 * so automatic recentring begins only after navigateToMyLocation sets it to -1.
	 */
	private int overlayId;
	private ArrayAdapter<CharSequence> spinnerAdapter;
	
	    /**
	     * Passes updates requested in open() to updateWithNewLocation; a disabled provider passes
	     * null, which leaves the map unchanged.
	     */
	    private final LocationListener locationListener = new LocationListener() {
	      public void onLocationChanged(Location location) {
	        updateWithNewLocation(location);
	      }

	      public void onProviderDisabled(String provider) {
	    	  updateWithNewLocation(null);
	      }

	      public void onProviderEnabled(String provider) {
	      }
	      public void onStatusChanged(String provider, int status,
	          Bundle extras) {
	      }
	    };
	    
	    @Override
	      public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	    	mapLayout = (RelativeLayout)inflater.inflate(R.layout.shermap, container, false);
	        return mapLayout;
	    }
	    
	    public void onCreateOptionsMenu(Menu menu,
	    		MenuInflater inflater) {	
			// Menu item for jumping to the current location
			MenuItem myPlaceMenu = menu.add(0, MENU_MYPLACE, 0, "My Location");
			myPlaceMenu.setIcon(R.drawable.ic_menu_myplaces);
			myPlaceMenu.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			super.onCreateOptionsMenu(menu, inflater);
			
	    }

	    
	    public void navigateToMyLocation()
	    {
	    	// The provider field is set only by open(), so this does nothing until open has found
	    	// a provider; the best enabled provider is then queried again before its last fix is
	    	// read.
	    	if(provider != null)
	    	{
	    	    overlayId = -1; //clear the selected overlay
	    		String provider = locationManager.getBestProvider(criteria, true);
	    		if(provider != null)
	    		{
	    			Location location = locationManager.getLastKnownLocation(provider);
	    			updateWithNewLocation(location);
	    		}
	    	}
	    }
	    
	    public void onStart() {
	        super.onStart();
	        // Lets the fragment receive onCreateOptionsMenu, which adds the My Location item.
	        setHasOptionsMenu(true);
			settings = PreferenceManager.getDefaultSharedPreferences (getActivity());
	        editor = settings.edit();  
			// The map is looked up through the activity, not the inflated layout, so the
			// fragment's view must already be attached when onStart runs.
			mapView = (MapView)getActivity().findViewById(R.id.mapview); 		
			mapView.setSatellite(false); //show map
			

			

	      }
	    
	    public void open() {
            mapView.setBuiltInZoomControls(true);
            mapView.setStreetView(false); //show map
            mapController = mapView.getController();
            mapController.setZoom(15); // Fixed Zoom Level		          
	        overlays = mapView.getOverlays();	
	        myLocationOverlay = new MyLocationOverlay(getActivity(), mapView);
	        //adds overlays to show where you gained signal
	        final NoSignalLocationOverlay noSignalOverlay = new NoSignalLocationOverlay(getResources()
						.getDrawable(R.drawable.marker), getActivity());
	        myLocationOverlay.enableCompass();
	        overlays.add(myLocationOverlay); //always display your location
	        // The no-signal markers are shown only when the host activity reports recorded
	        // no-signal events.
	        if(((TabsViewPagerFragmentActivity)getActivity()).hasNoSignalEvents())
	        {
	        	overlays.add(noSignalOverlay); //only display it if signal is lost	        	
	        }
	        myLocationOverlay.enableMyLocation();
            locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE); // Get the location manager
            // Define the criteria how to select the locatioin provider -> use
            // default
            criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE); //use GPS wherever possible
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setPowerRequirement(Criteria.POWER_LOW); //saves power
            // Only enabled providers are considered, so this is null when location is off, and
            // then no updates are registered.
            provider = locationManager.getBestProvider(criteria, true);
	        if(provider != null){	// If the provider is not null, continue
	        	Location location = locationManager.getLastKnownLocation(provider);	        	// Initialize the location fields	        	
	            updateWithNewLocation(location);	    
	            // Updates arrive no more often than every 60000 ms (one minute) and only after a
	            // move of at least 1000 metres.
	            locationManager.requestLocationUpdates(provider, 60000, 1000, locationListener); // Register for location updates every minute or 1000 meters
	        } 
	    }

	    public void close() {
	    	mapView.getZoomButtonsController().setVisible(false); //prevents in-borrowed zoom controls from staying on screen on next tab
		    locationManager.removeUpdates(locationListener); //removes location request updates
		    // Empties the map's own overlay list so the next open() can add the overlays again
		    // without duplicates.
		    overlays.clear();	        
	        myLocationOverlay.disableCompass();
	        myLocationOverlay.disableMyLocation();
	        mapView.removeAllViews(); //remove the child views of the map
	    }
	    
	    private void updateWithNewLocation(Location location) {
	      if (location != null) {
	    	if(overlayId == -1) //Check if overlay location isn't selected
	    	{
	          	mapView.invalidate();
	  	    	// GeoPoint takes integer microdegrees, so degrees are scaled by 1E6 and truncated;
	  	    	// for example, latitude 51.5 becomes 51500000.
	  	    	Double geoLat = location.getLatitude()*1E6;
	    		Double geoLng = location.getLongitude()*1E6;
	    		GeoPoint point = new GeoPoint(geoLat.intValue(), geoLng.intValue());
	    		mapController.animateTo(point);
	    	}
	      } 
	    }

		public void moveToEvent(int id) {
    		DatabaseHelper mOpenHelper = new DatabaseHelper(getActivity());
    		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
    		String query = "_id=?";
    		Cursor result = db.query("signal", null, query, new String[]{String.valueOf(id)}, null, null, null);
    		result.moveToFirst();
    	    Double latOverlay = result.getDouble(result.getColumnIndex("lat"));
    	    Double lonOverlay = result.getDouble(result.getColumnIndex("lon"));
    	    result.close();
    	    db.close();
          	mapView.invalidate();
          	overlayId = id; //the selected event keeps the map until My Location is tapped
    		// The stored lat and lon are used directly as GeoPoint microdegree values, and
    		// intValue truncates any fraction.
    		GeoPoint point = new GeoPoint(latOverlay.intValue(), lonOverlay.intValue());
            // Resets the zoom to 15 because the user may have zoomed since open() set it.
            mapController.setZoom(15); // Fixed Zoom Level	
    		mapController.animateTo(point);
		}  
}
