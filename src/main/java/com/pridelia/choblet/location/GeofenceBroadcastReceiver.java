package com.pridelia.choblet.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives geofence transitions and hands them to GeofenceIntentService, holding a wake lock
 * meanwhile.
 */
public class GeofenceBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName service = new ComponentName(context.getPackageName(),
				GeofenceIntentService.class.getName());
		startWakefulService(context, intent.setComponent(service));
	}
}
