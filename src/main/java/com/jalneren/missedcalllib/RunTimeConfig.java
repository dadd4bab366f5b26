/*
 * Decides at run time whether the app is the full version by checking its package name, and shows
 * the dialog that offers the upgrade. The Buy button opens the upgrade link with a view intent.
 * When kill is set, either button also finishes the calling activity.
 */
package com.jalneren.missedcalllib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class RunTimeConfig 
{
	private static final String proPackage = "com.jalneren.missedcallpro";
	private static String upgradeLink = "https://play.google.com/store/apps/details?id=com.jalneren.missedcallpro&referrer=utm_source%3Dnosignalalert%26utm_medium%3Dupgrade";

	
	/**
	 * Only the package name is checked to tell the full version from the free one.
	 */
	public static boolean isFullVersion(Context context)
	{
		return context.getPackageName().equals(proPackage);		
	}
	
	public static String getUpgradeLink()
	{
		return upgradeLink;
	}
	
	public static AlertDialog showBuyDialog(final Activity activity, final boolean kill, final int stringId)
	{
		// Closing the dialog with the back key calls neither listener, so kill has no effect in
		// that case.
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setIcon(R.drawable.market_ico)
			.setTitle("Upgrade To Full Version")
			.setMessage(stringId)				  					  				
			.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Uri data = Uri.parse(getUpgradeLink());

						if (data == null){
							if(kill){
								activity.finish();			
							}
							return;
						}
						Intent i = new Intent();
						i.setAction("android.intent.action.VIEW")
							.setData(data);
						activity.startActivity(i);
						
						if(kill){
							activity.finish();			
						}							
					}
				})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						if(kill){
							activity.finish();
						}
					}
				}).show();
		// Returns the dialog already shown, so callers can dismiss it.
		return dialog;
	}
}
