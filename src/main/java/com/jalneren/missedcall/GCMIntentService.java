/*
 * Receives Google Cloud Messaging callbacks on a background intent service and hands them on:
 * incoming messages go to MessengerUtils.filterMessage, a new registration ID goes to
 * ServerUtilities.register, and an unregistration reaches ServerUtilities.unregister only when
 * GCMRegistrar records the device as registered on the server. Errors and deleted-message counts
 * are only logged.
 */
package com.jalneren.missedcall;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.jalneren.cloud.messenger.client.MessengerUtils;
import com.jalneren.cloud.messenger.client.ServerUtilities;

public class GCMIntentService extends GCMBaseIntentService {
        public GCMIntentService() {
         
            // The sender ID passed here goes to the base class.
            super("YOUR_GCM_SENDER_ID");
            
        }
             
        @Override

        protected void onError(Context context, String errorId) {

                 

                 Log.d("CloudMessenger", "Received error: " + errorId);  

                 

        }    
             
            @Override
             
            protected void onMessage(Context context, Intent intent) {
             
                 Log.d("CloudMessenger", "Received message");
                 MessengerUtils.filterMessage(context, intent);
            }
         
            @Override
             
            protected void onRegistered(Context context, String regId) {
             
                 Log.d("CloudMessenger", "Device registered: regId = " + regId);
             
                 ServerUtilities.register(context, regId);
             
            }
         
            @Override
             
            protected void onUnregistered(Context context, String regId) {
             
                 Log.d("CloudMessenger", "Device unregistered");
             
                 // Skips the server call when GCMRegistrar has no record of a server registration,
                 // so a device that never reached the server is not unregistered there.
                 if (GCMRegistrar.isRegisteredOnServer(context)) {
             
                      ServerUtilities.unregister(context, regId);
             
                 } else {
             
                      Log.i("CloudMessenger", "Ignoring unregister callback");
             
                 }
             
            }
             
            @Override
             
            protected void onDeletedMessages(Context context, int total) {
             
                 Log.d("CloudMessenger", "Received deleted messages notification: " + total);
             
            }
             
            @Override
             
            protected boolean onRecoverableError(Context context, String errorId) {
             
                 Log.d("CloudMessenger", "Received recoverable error: " + errorId);
             
                 // Returning the base result keeps the library's default choice of whether to
                 // retry after this error.
                 return super.onRecoverableError(context, errorId);
             
            }
    	}
