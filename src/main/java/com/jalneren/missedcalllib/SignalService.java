package com.jalneren.missedcalllib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.sql.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Background service that turns service-state and airplane-mode intents from SignalStateReceiver
 * into logged events and optional notifications. Its flags persist only across onStartCommand
 * calls on the same instance, so a restarted service begins as not disconnected and not in
 * emergency mode.
 */
public class SignalService extends Service
{
	
	private final String TAG = "NoSignalAlert";
	public static final String ROAMING = "roaming";
	public static final String STATE = "state";
	public static final String AIRPLANE_MODE = "airplaneMode";
	public static final String TEST_ALERT = "testAlert";
	public static final String SERVICE_STATUS = "serviceStatus";

	//gets the location manager
	private LocationManager mLocationManager = null;
	//use to store user's location
	private Location mLocation = null;
	private String mProvider;
	
	//maintains service status
	private boolean isDisconnected;
	private boolean isEmergency;
	private boolean isAirplaneMode;
	private boolean isShuttingDown;

	private boolean mRecordLocation;
	private String timeoutVal;
	private volatile boolean isTicking;
	private boolean isRoaming;

	/**
	 * Last state passed in by the receiver. The delayed timer tasks read this field when they
	 * fire, so a later start command that changes it suppresses a pending alert.
	 */
	private volatile int mState = -1;
	
	private int mSimState = -1;
	private int mPhoneType = -1;
	private int mDataState = -1;
	
	public static final String mNoSignalMessage = "Signal Lost event";
	public static final String mSignalMessage = "Signal Returned event";
	public static final String eSignalMessage = "Emergency-only event";
	
	private boolean clearAlerts;
	
	//no-signal notification settings
	private boolean enableLedNoService;
	private boolean enableSoundNoService;
	private boolean enableNotificationNoService;
	private boolean enableVibrateNoService;
	
	
	//signal back notification settings
	private boolean enableLedService;
	private boolean enableSoundService;
	private boolean enableNotificationService;
	private boolean enableVibrateService;
	
	//emergency mode notification settings
	private boolean enableLedEmergency;
	private boolean enableSoundEmergency;
	private boolean enableNotificationEmergency;
	private boolean enableVibrateEmergency;
	
	private NotificationManager mNotificationManager;
	private TelephonyManager mPhoneManager;
	private SharedPreferences settings;
	private DatabaseHelper mOpenHelper;
	private SQLiteDatabase db;

	//a temporary pad used to prevent misinterpretation of signal status 
	//after the phone's startup
	private final int START_BUFFER = 5000;
	private String mStorage = Environment.MEDIA_UNMOUNTED;
	
	@Override
	public void onCreate() 
	{	
		mOpenHelper = new DatabaseHelper(this);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		mNotificationManager = (NotificationManager) 
				getSystemService(NOTIFICATION_SERVICE);
		
		mLocationManager = (LocationManager) 
				getSystemService(Context.LOCATION_SERVICE);
		

		mPhoneManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		//get notification prefs from activity
		getNotificationPreferences();
		// Location is looked up once per start command, so events carry the last known fix at that
		// time, or none.
		mRecordLocation = settings.getBoolean("allowGps", true);
		
		//get location if in full mode and it is checked in the preference
		if(isFullVersion() && mRecordLocation)
		{
			// Retrieve best provider from criteria
			mProvider = mLocationManager.getBestProvider(getLocationCriteria(), true);
			// getBestProvider returns null when no enabled provider matches, and then mLocation
			// keeps its previous value.
			if(mProvider != null)
			{
				if (!TextUtils.isEmpty(mProvider)) 
				{
					mLocation = mLocationManager.getLastKnownLocation(mProvider);
				}
			}
		}
		
		// Stop if the service was started by Android without
		// being passed an Intent.
		if (intent == null) 
		{
			stopSelf();
		} 
		else 
		{
			//check if extra exists, this value is passed by the SignalStateReceiver
			if(intent.getExtras()!=null)
			{
				isRoaming = intent.getExtras().getBoolean(ROAMING,false);
				mState = intent.getExtras().getInt(STATE, -1);
			}
			
			//check if this service was started for the purpose of detecting airplane mode intent
			if(intent.hasExtra(AIRPLANE_MODE))
			{
				isAirplaneMode = true;
				//if mode is turned off then the service will stop
				boolean isEnabled = intent.getBooleanExtra(AIRPLANE_MODE, false);
				if(!isEnabled)
				{
					stopSelf();
				}
				
			}
			//in the case that user clicked the test alert button on menu
			if(intent.hasExtra(TEST_ALERT))
			{
				int test = intent.getIntExtra(TEST_ALERT, -1);
				
				// Codes match saveToDatabase: 1 lost, 0 back, 2 emergency. Any other value only
				// schedules the cleanup.
				switch(test)
				{
					case 1:
						//save to database
						saveToDatabase(1, System.currentTimeMillis(), mLocation);
						if (enableNotificationNoService) 
						{
							mNotificationManager.notify(0, getNoServiceNotification());
						}
						if(enableVibrateNoService)
						{
							vibrate();
						}
						break;
					case 2:
						//save to database
						saveToDatabase(0, System.currentTimeMillis(), mLocation);
						if (enableNotificationService) 
						{
							mNotificationManager.notify(0, getServiceBackNotification());
						}
						if(enableVibrateService)
						{
							vibrate();
						}
						break;
					case 3:
						//save to database
						saveToDatabase(2, System.currentTimeMillis(), mLocation);
						if (enableNotificationEmergency) 
						{
							mNotificationManager.notify(0, getEmergencyNotification());
						}
						if(enableVibrateEmergency)
						{
							vibrate();
						}
						break;
				}
				
				Timer timer = new Timer();
				TimerTask notificationCancelTask = new TimerTask()
				{
					@Override
					public void run() 
					{
						mNotificationManager.cancelAll();
						stopSelf();
						timer.cancel();
						
					}
				};
				// After 5000 ms every notification of this app is cleared and the service stops,
				// even if another alert was posted in between.
				timer.schedule(notificationCancelTask, START_BUFFER);
				
				return super.onStartCommand(intent, flags, startId);
			}
			
			mSimState = mPhoneManager.getSimState();
			
			mPhoneType = mPhoneManager.getPhoneType();
			
			mStorage = Environment.getExternalStorageState();
			mDataState = mPhoneManager.getDataState();
			
			//debug log
			Log.d(TAG, "mState : " + mState);
			Log.d(TAG, "isRoaming : " + isRoaming);
			Log.d(TAG, "isAirplaneMode : " + isAirplaneMode);
			Log.d(TAG, "mSimState : " + mSimState);
			Log.d(TAG, "mPhoneType : " + mPhoneType);
			Log.d(TAG, "mStorage : " + mStorage);
			Log.d(TAG, "getDataState() : " + mDataState);
				
			// STATE_POWER_OFF is written by the receiver when airplane mode changes. The value -1
			// means no state was stored or passed.
			switch(mState)
			{
				//-1 means no state was passed, STATE_POWER_OFF means airplane mode
				case -1:
				
				// stopSelf does not return, so the method still ends with START_STICKY.
				case ServiceState.STATE_POWER_OFF:
					Log.d(TAG, "stopping service...");
					stopSelf();
					break;
					
				case ServiceState.STATE_IN_SERVICE:
					//in-service means mobile signal is back,
					//it will send back event only if it was previously without service
					if(isDisconnected!=true)
						stopSelf();
					else
					{
						//save to database
						saveToDatabase(0, System.currentTimeMillis(), mLocation);
						//in-service means service is back
						if (enableNotificationService && !isTicking) 
						{
							//check if user wants instant notifications
							if(timeoutVal.equals("instant"))
								mNotificationManager.notify(0, getServiceBackNotification());
							else
							{
								isTicking = true;
								
								// Any timeout other than "instant" must be an integer number of
								// milliseconds. For example, "30000" delays the alert by 30 s, and
								// a non-numeric value throws here.
								int wait = Integer.parseInt(timeoutVal);
								
								Timer timer = new Timer();
								TimerTask notificationTask = new TimerTask()
								{
									@Override
									public void run() 
									{
										
										//at this point, if no change has occurred,
										//then send notification
										if(mState == ServiceState.STATE_IN_SERVICE)
										{
											mNotificationManager.notify(0, getServiceBackNotification());
										}
										// The flag is cleared whether or not the alert was posted,
										// so the next change can start a new timer.
										isTicking = false;
										timer.cancel();
										
									}
								};
								timer.schedule(notificationTask, wait);
							}
						}
						
						// Vibration is not delayed by the timeout and happens even while a timer
						// is already pending.
						if(enableVibrateService)
						{
							vibrate();
						}
						// The cancel runs 5000 ms after the event, so a delayed back-in-service
						// alert with a longer timeout fires after the cleanup.
						if(clearAlerts)
						{
							Timer timer = new Timer();
							TimerTask notificationCancelTask = new TimerTask()
							{
								@Override
								public void run() 
								{
									mNotificationManager.cancelAll();
									stopSelf();
									timer.cancel();
									
								}
							};
							timer.schedule(notificationCancelTask, START_BUFFER);
						}
						// These flags are reset even when the notification is still pending, so
						// the next loss or emergency is detected again.
						isDisconnected = false;
						isEmergency = false;
					}
					break;
				case ServiceState.STATE_OUT_OF_SERVICE:
					
					//out of service state is also called when in airplane mode,
					//so airplane mode is checked first.
					
					//When phone is shutting down then there might be loss of service;
					//the shuttingDown check here + the startup buffer are to prevent
					//false alerts
					if((!isAirplaneModeOn() && !isAirplaneMode) && 
							(!isDisconnected && !isShuttingDown) && 
							SystemClock.uptimeMillis() > START_BUFFER &&
							!mStorage.equals(Environment.MEDIA_CHECKING) &&
							((mPhoneType == TelephonyManager.PHONE_TYPE_GSM && 
								mSimState != TelephonyManager.SIM_STATE_UNKNOWN) ||
								(mPhoneType == TelephonyManager.PHONE_TYPE_CDMA)))
					{	
						//isDisconnected means no signal
						isDisconnected = true;
						//mobile signal has been lost
						//save to database
						saveToDatabase(1, System.currentTimeMillis(), mLocation);
						if (enableNotificationNoService&&!isTicking) 
						{
							//check if user wants instant notifications
							if(timeoutVal.equals("instant"))
								mNotificationManager.notify(0, getNoServiceNotification());
							else
							{
								isTicking = true;
								
								int wait = Integer.parseInt(timeoutVal);
								
								Timer timer = new Timer();
								TimerTask notificationTask = new TimerTask()
								{
									@Override
									public void run() 
									{
										
										//at this point, if no change has occurred,
										//then send notification
										if(mState == ServiceState.STATE_OUT_OF_SERVICE)
										{
											mNotificationManager.notify(0, getNoServiceNotification());
										}
										isTicking = false;
										timer.cancel();
										
									}
								};
								timer.schedule(notificationTask, wait);
							}
						}
						if(enableVibrateNoService)
						{
							vibrate();
						}
						
						//emergency mode should be forcibly turned off
						isEmergency = false;
					}
					else
						stopSelf();
					break;
				//the phone can only make emergency calls
				case ServiceState.STATE_EMERGENCY_ONLY:
					// Repeated emergency-only broadcasts produce one event until a return to
					// service resets the flag.
					if(!isEmergency)
					{
						//save to database
						saveToDatabase(2, System.currentTimeMillis(), mLocation);
						
						if (enableNotificationEmergency&&!isTicking) 
						{
							//check if user wants instant notifications
							if(timeoutVal.equals("instant"))
								mNotificationManager.notify(0, getEmergencyNotification());
							else
							{
								isTicking = true;
								
								int wait = Integer.parseInt(timeoutVal);
								
								Timer timer = new Timer();
								TimerTask notificationTask = new TimerTask()
								{
									@Override
									public void run() 
									{
										
										//at this point, if no change has occurred,
										//then send notification
										if(mState == ServiceState.STATE_EMERGENCY_ONLY)
										{
											mNotificationManager.notify(0, getEmergencyNotification());
										}
										isTicking = false;
										timer.cancel();
										
									}
								};
								timer.schedule(notificationTask, wait);
							}
						}
						if(enableVibrateEmergency)
						{
							vibrate();
						}
						
						//mobile signal is in emergency mode
						isEmergency = true;
					}
					else
						stopSelf();
					break;
			}			
			return START_STICKY;
		}

		// Reached only when the intent was null.
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onDestroy() 
	{
		
		// Removes all notifications of this app, including ones posted by pending timers before
		// the service stopped.
		mNotificationManager.cancelAll();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	private void getNotificationPreferences() 
	{

		//NO SERVICE NOTIFICATION
		this.enableLedNoService = settings.getBoolean("led", true);
		this.enableSoundNoService = settings.getBoolean("sound", true);
		this.enableVibrateNoService = settings.getBoolean("vibration", true);
		this.enableNotificationNoService = settings.getBoolean("notify", true);
		
		//SERVICE BACK NOTIFICATION
		this.enableLedService = settings.getBoolean("led2", true);
		this.enableSoundService = settings.getBoolean("sound2", true);
		this.enableVibrateService = settings.getBoolean("vibration2", true);
		this.enableNotificationService = settings.getBoolean("notify2", true);
		
		//EMERGENCY MODE NOTIFICATION
		this.enableLedEmergency = settings.getBoolean("led3", true);
		this.enableSoundEmergency= settings.getBoolean("sound3", true);
		this.enableVibrateEmergency = settings.getBoolean("vibration3", true);
		this.enableNotificationEmergency = settings.getBoolean("notify3", true);	
		
		//user wants to clear alerts after service is back
		this.clearAlerts = settings.getBoolean("clearAlert", true);
		//get timeout value
		this.timeoutVal = settings.getString("timeout", "instant");
		
		// Written by SignalStateReceiver on shutdown broadcasts and reset on boot.
		this.isShuttingDown = settings.getBoolean("Shutdown", false);
	}
	
	//NO SERVICE NOTIFICATION
	private Notification getNoServiceNotification() 
	{
		final String title = "Warning: Phone signal has been lost";
		
		Notification notification = 
				new Notification(R.drawable.red_small, title,
						System.currentTimeMillis());

		// Assigning rather than OR-ing replaces any earlier flags. The LED branch below adds its
		// flag afterwards.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		if(enableLedNoService)
		{
			String colorVal = settings.getString("ledColor", 
					"default");
			
			if(colorVal.equals("default"))
				notification.defaults |= Notification.DEFAULT_LIGHTS;
			else
			{
				// The preference must be a colour string Color.parseColor accepts, such as
				// "#FF0000", or it throws IllegalArgumentException. The LED blinks 300 ms on and
				// 1000 ms off.
				notification.ledARGB = Color.parseColor(colorVal);
				notification.ledOnMS = 300;
				notification.ledOffMS = 1000;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			}
		}
		if(enableSoundNoService)
		{
			// When the preference is absent, the system default notification sound URI is used.
			String ringtone = settings.getString("ringtone4", 
					"content://settings/system/notification_sound");
			notification.sound = Uri.parse(ringtone);
		}
		final String expandedText = "Your phone's signal has been lost.";
		final String notificationTitle = "Warning: No signal";
		
		Intent intent = new Intent(this, TabsViewPagerFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 and no flags mean all three notification kinds share one PendingIntent
		// for the same activity.
		PendingIntent launchIntent = 
				PendingIntent.getActivity(this, 0, intent, 0);
		
		notification.setLatestEventInfo(this, notificationTitle, 
				expandedText, launchIntent);

		return notification;
	}
	
	//SERVICE BACK NOTIFICATION
	private Notification getServiceBackNotification() 
	{
		final String title = "Phone signal has been restored.";
		Notification notification = 
				new Notification(R.drawable.blue_small, title,
						System.currentTimeMillis());

		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		if(enableLedService)
		{
			String colorVal2 = settings.getString("ledColor2", 
					"default");
			
			if(colorVal2.equals("default"))
				notification.defaults |= Notification.DEFAULT_LIGHTS;
			else
			{
				notification.ledARGB = Color.parseColor(colorVal2);
				notification.ledOnMS = 300;
				notification.ledOffMS = 1000;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			}
		}
		
		if(enableSoundService)
		{
			String ringtone2 = settings.getString("ringtone2_4", 
					"content://settings/system/notification_sound");
			notification.sound = Uri.parse(ringtone2);
		}
		final String notificationText = "Your phone's signal is now back.";
		
		final String notificationTitle = "Signal is back!";
		
		Intent intent = new Intent(this, TabsViewPagerFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent launchIntent = 
				PendingIntent.getActivity(this, 0, intent, 0);
		
		notification.setLatestEventInfo(this, notificationTitle, 
				notificationText, launchIntent);

		return notification;
	}
	
	//EMERGENCY MODE NOTIFICATION
		private Notification getEmergencyNotification() 
		{
			final String title = "Phone has entered Emergency-only mode.";
			Notification notification = 
					new Notification(R.drawable.yellow_small, title,
							System.currentTimeMillis());

			notification.flags = Notification.FLAG_AUTO_CANCEL;
			
			if(enableLedEmergency)
			{
				String colorVal3 = settings.getString("ledColor3", 
						"default");
				
				if(colorVal3.equals("default"))
					notification.defaults |= Notification.DEFAULT_LIGHTS;
				else
				{
					notification.ledARGB = Color.parseColor(colorVal3);
					notification.ledOnMS = 300;
					notification.ledOffMS = 1000;
					notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				}
			}
			
			if(enableSoundEmergency)
			{
				String ringtone3 = settings.getString("ringtone3_4", 
						"content://settings/system/notification_sound");
				notification.sound = Uri.parse(ringtone3);
			}
			final String notificationText = "Your phone is now in Emergency-only mode.";
			
			final String notificationTitle = "Emergency-only mode.";
			
			Intent intent = new Intent(this, TabsViewPagerFragmentActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent launchIntent = 
					PendingIntent.getActivity(this, 0, intent, 0);
			
			notification.setLatestEventInfo(this, notificationTitle, 
					notificationText, launchIntent);

			return notification;
		}
	
	private void saveToDatabase(int state, long timeStamp, Location location)
	{
    	double lat = 0;
    	double lon = 0;	 

		//if location is not null store coordinates
    	if(location != null)
    	{
    		// Coordinates are stored as microdegrees, so 37.422 becomes 37422000.0. With no fix, 0
    		// and 0 are stored.
    		lat = location.getLatitude() * 1E6;
    		lon = location.getLongitude() * 1E6;
    	}

        Date mTimeStamp = new Date(timeStamp);
        // The time is stored as locale-formatted text, so sorting rows by this column does not
        // follow time order.
        final String time = mTimeStamp.toLocaleString();
        
        //throw them all into the database
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("lat", lat);
        values.put("lon", lon);
        // Codes other than 0, 1 and 2 insert a row without an event value.
        switch(state)
        {
        	case 0:
        		values.put("event", mSignalMessage);
        		Log.d(TAG, "event : "+mSignalMessage);
        		break;
        	case 1:
        		values.put("event", mNoSignalMessage);
        		Log.d(TAG, "event : "+mNoSignalMessage);
        		break;
        	case 2:
        		values.put("event", eSignalMessage);
        		Log.d(TAG, "event : "+eSignalMessage);
        		break;
        }
        
        //save ContentValues to a new row
        db = mOpenHelper.getWritableDatabase();
        db.insert("signal", null, values);
        //close database connection
        db.close();
		
	}
	
	private Criteria getLocationCriteria()
	{
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.NO_REQUIREMENT);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		// Accuracy is not required, so the lowest-power enabled provider can win.
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return criteria;
	}

	/**
	 * Checks Settings if phone is currently in airplane mode 
	 * @return TRUE if on
	 * @return FALSE if off
	 * */ 
	private boolean isAirplaneModeOn()
	{
		return Settings.System.getInt(getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}
	
	private void vibrate()
	{
		Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		// A fixed 200 ms pulse, used for every alert type.
		vibrator.vibrate(200);
	}           
	
	private boolean isFullVersion()
	{
		return RunTimeConfig.isFullVersion(this);
	}
	
}
