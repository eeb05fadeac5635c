/*
 * Handles geofence transition intents on a worker thread and posts one notification for each
 * entered fence. Each triggering geofence's request id is read back as the integer fence id that
 * GeofenceManager registered. The fence details come from GeofenceManager, which loads its stored
 * file if the process has no fences in memory. Tapping a notification opens CollectionActivity
 * with the fence id as an extra.
 */
package com.pridelia.choblet.location;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.pridelia.choblet.CollectionActivity;
import com.pridelia.choblet.R;

import java.util.List;

public class GeofenceIntentService extends IntentService 
{
    private static final String TAG = GeofenceIntentService.class.getName();

    public GeofenceIntentService()
    {
        super("GeofenceIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Log.i(TAG, "Received intent : " + intent.getAction());

        GeofencingEvent fenceEvent = GeofencingEvent.fromIntent(intent);
        
        // Error events are logged and nothing else is done with them.
        if (fenceEvent.hasError()) {
            Log.e(TAG, "Geofence intent error: " + fenceEvent.getErrorCode());
        } else {
        	
            int transitionType = fenceEvent.getGeofenceTransition();

            // Fences are registered for entry only, so any other transition is logged and dropped.
            if (transitionType != Geofence.GEOFENCE_TRANSITION_ENTER) {
                Log.e(TAG, "Unexpected fence transition type");
                return;
            }
            
            List<Geofence> triggered = fenceEvent.getTriggeringGeofences();

            for (Geofence geoFence : triggered) {

            	// GeofenceManager sets request ids with String.valueOf(fence.Id), which is why
            	// they parse back to an int.
            	int id = Integer.parseInt(geoFence.getRequestId());
            	
            	Fence fence = GeofenceManager.get(getApplicationContext()).getFence(id);
            	
            	// A fence id that is not in the stored list is skipped; the other triggering
            	// fences still get notifications.
            	if (fence == null) {
            		Log.e(TAG, "Fence not found: " + id);
            		continue;
            	}
            	
            	showNotification(fence);
            }
            
            // Releases the wake lock held for this intent by the wakeful receiver that started the
            // service.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
    
    private void showNotification(Fence fence)
    {
	   	Log.i(TAG, "Processing enter notification for " + fence.Id);

	   	Intent resultIntent = new Intent(getApplicationContext(), CollectionActivity.class);
	    resultIntent.putExtra(CollectionActivity.EXTRA_GEOFENCE_ID, fence.Id);
	    
	    // The same value, fence.Id + 1000, is both the request code and the notification id. For
	    // example, fence 7 uses 1007, so a repeat entry replaces that fence's notification, and
	    // FLAG_UPDATE_CURRENT refreshes the pending intent's extras.
	    PendingIntent resultPendingIntent =
	        PendingIntent.getActivity(
	            getApplicationContext(),
	            fence.Id + 1000,
	            resultIntent,
	            PendingIntent.FLAG_UPDATE_CURRENT
	        );
	    
	    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
	            .setSmallIcon(R.drawable.status_bar_icon)
	            .setLargeIcon(BitmapFactory.decodeResource(getResources(), 
	                    R.drawable.ic_launcher))
	            .setContentTitle(fence.Title)
	            .setAutoCancel(true)
	            .setContentText(fence.Message)
	            .setContentIntent(resultPendingIntent)
	            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
	                    | Notification.DEFAULT_LIGHTS);
	    
	    mBuilder.setContentIntent(resultPendingIntent);
	    NotificationManager mNotificationManager =
	    	(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

	    mNotificationManager.notify(fence.Id + 1000, mBuilder.build());	    
    }
}
