package com.jalneren.missedcalllib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.util.Log;

public class SignalStateReceiver extends BroadcastReceiver 
{
	
	public static final String UPDATE_WIDGET = "update";
	
	private final String ACTION_SERVICE_STATE = "android.intent.action.SERVICE_STATE";
	private final String ACTION_AIRPLANE_MODE = "android.intent.action.AIRPLANE_MODE";
	private final String ACTION_BOOT_COMPLETED 
		= "android.intent.action.BOOT_COMPLETED";
	
	//ACTION_SHUTDOWN = power-off in other android phones
	private final String ACTION_SHUTDOWN 
		= "android.intent.action.ACTION_SHUTDOWN";
	
	//android.intent.action.QUICKBOOT_POWEROFF = quick_boot power-off in some android phones
	private final String ACTION_QUICK_SHUTDOWN 
		= "android.intent.action.QUICKBOOT_POWEROFF";
	
	private final String TAG = "NoSignalAlert";
	
	/** Received intent from system
	 * @param context, intent
	 * @return nothing
	 * */ 
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Every registered action is logged, and the action must be non-null for the comparisons
		// below.
		Log.d(TAG, intent.getAction());
		
		SharedPreferences settings 
			= PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		
        //if service is on
		boolean startOnBoot = settings.getBoolean("onboot", true);
		// Defaults to true, so alerts run until the status is explicitly saved as false.
		boolean resume = settings.getBoolean(SignalService.SERVICE_STATUS, true);
			
		//set if service will be alive per last service status
		if(intent.getAction().equals(ACTION_BOOT_COMPLETED))
		{
			//reset shutdown status
			editor.putBoolean("Shutdown", false);
			
			if(startOnBoot)
				resume = true;
			else
				resume = false;
			editor.putBoolean(SignalService.SERVICE_STATUS, resume);
			editor.commit();
		}
		else if(intent.getAction().equals(ACTION_SHUTDOWN) ||
				intent.getAction().equals(ACTION_QUICK_SHUTDOWN))
		{
			//remember that the phone is shutting down
			editor.putBoolean("Shutdown", true);
			editor.commit();
		}
		
		if(resume)
		{
			Intent mService = new Intent(context, SignalService.class);
			
			//listens to signal changes
			if(intent.getAction().equals(ACTION_SERVICE_STATE))
			{
				//get new state from intent
				final int newState = intent.getIntExtra("state", -1);	

				final boolean isRoaming = intent.getBooleanExtra("roaming", false);
				final int lastState = settings.getInt(SignalService.STATE, -1);
				//check if there is a real change in service state
				if( newState != lastState)
				{
					//set new state
					editor.putInt(SignalService.STATE, newState);

					editor.commit();
					//tell the widget to refresh
					Intent mIntent = new Intent(context, Widget.class);
					mIntent.setAction(UPDATE_WIDGET);
					context.sendBroadcast(mIntent);
				}
				
				//pass extras to the service
				mService.putExtra(SignalService.STATE, newState);
				mService.putExtra(SignalService.ROAMING, isRoaming);
				//let the SignalService handle all decisions 
				context.startService(mService);
				
			}
			//listens to airplane mode
			else if(intent.getAction().equals(ACTION_AIRPLANE_MODE))
			{
				//get new state from intent
				final boolean isEnabled = intent.getBooleanExtra(SignalService.AIRPLANE_MODE, false);

				
				// The stored state is replaced by STATE_POWER_OFF only after some state was saved.
				// The service reads it as airplane mode and stops when it gets it.
				final int mState = settings.getInt(SignalService.STATE, -1);
				//check if a state has been stored before
				if(mState != -1)
				{
					//set value for airplane state 
					editor.putInt(SignalService.STATE, ServiceState.STATE_POWER_OFF);
					//commit value
					editor.commit();
					
					//tell the widget to refresh
					Intent mIntent = new Intent(context, Widget.class);
					mIntent.setAction(UPDATE_WIDGET);
					context.sendBroadcast(mIntent);
				}
				
				//pass extras to the service
				mService.putExtra(SignalService.AIRPLANE_MODE, isEnabled);
				//let the SignalService handle all decisions 
				context.startService(mService);
			}
		}
		
		
	}
	

}
