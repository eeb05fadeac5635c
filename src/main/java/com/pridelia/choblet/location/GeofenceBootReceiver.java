package com.pridelia.choblet.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Listens for the device boot complete notification and then restores
 * all previous geofences to the device.
 */
public class GeofenceBootReceiver extends BroadcastReceiver 
{
	/**
	 * Uses the application context because the manager singleton keeps whichever context first
	 * creates it.
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		GeofenceManager.get(context.getApplicationContext()).restoreFencesFromStorage();
	}
}
