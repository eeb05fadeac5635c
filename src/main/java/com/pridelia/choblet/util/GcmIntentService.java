/*
 * Handles incoming push intents on the IntentService worker thread. For a regular message it reads
 * text fields plus vibrate and sound switches from the extras and posts one notification that
 * opens StartupMenu. Send errors, deletions and intents with empty extras show nothing. Every
 * intent ends by completing the wakeful hand-off through GcmBroadcastReceiver, so that call must
 * stay on the path for all message types.
 */
package com.pridelia.choblet.util;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pridelia.choblet.R;
import com.pridelia.choblet.StartupMenu;

public class GcmIntentService extends IntentService {
	/**
	 * A fixed id, so each new push replaces the notification already shown instead of adding
	 * another.
	 */
	public static final int NOTIFICATION_ID = 1;
	private static final String TAG = "TAG";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { 
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				extras.toString();
				String message = extras.getString("message", null);
				String title = extras.getString("title", null);
				String subtitle = extras.getString("subtitle", null);
				String ticker = extras.getString("tickerText", null);
				// Any value except the exact string "0" turns the option on, including a missing
				// key: absent gives "1" and true, "0" gives false, "no" gives true.
				boolean vibrate = !extras.getString("vibrate", "1").equals("0");
				boolean sound = !extras.getString("sound", "1").equals("0");

				showNotification(title, subtitle, message, ticker, vibrate, sound);
			}
		}
		GcmBroadcastReceiver.completeWakefulIntent(intent); 
	}

	private void showNotification(String title, String subtitle, String message, String ticker, boolean vibrate, boolean sound) {
		// Missing fields fall back to fixed texts; a subtitle becomes the first line of the body,
		// so subtitle "A" and message "B" give "A\nB".
		if (title == null)   title   = "Total Savings";
		if (message == null) message = "Total Savings";
		if (subtitle != null) {
			message = subtitle + "\n" + message;
		}
		if (ticker == null) ticker = "Total Savings Notification";
		NotificationCompat.Builder mBuilder;
		Intent notificationIntent = new Intent(this, StartupMenu.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification,
		// updating it rather than creating another.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Starts with no defaults and ORs in each enabled flag, so with both switches off the
		// notification neither vibrates nor plays a sound.
		int defaults = 0;
		if (vibrate) defaults |= Notification.DEFAULT_VIBRATE;
		if (sound)  defaults |= Notification.DEFAULT_SOUND;
		mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.status_bar_icon)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
		.setAutoCancel(true)
		.setTicker(ticker)
		.setContentTitle(title)
		.setContentText(message)
		.setContentIntent(pendingIntent)
		//Set vibrate and sound
		.setDefaults(defaults);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
