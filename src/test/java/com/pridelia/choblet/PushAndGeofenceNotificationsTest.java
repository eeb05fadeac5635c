/*
 * Delivers broadcasts the way the system would, runs the intent services that the app's receivers
 * start, and inspects the results. These are the notifications that get posted, the saved
 * geofences.json file and the geofences registered with the location API. runStartedService
 * connects each broadcast to a real run of its service. The GCM test checks that a
 * deleted-messages push posts nothing, while a full message posts one notification that opens the
 * start screen. The geofence test loads fences through a log-in, simulates entering fences, then a
 * reboot, then clearing. setUp resets the geofence singleton so each test sees a newly started
 * manager.
 */
package com.pridelia.choblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.pridelia.choblet.location.GeofenceBroadcastReceiver;
import com.pridelia.choblet.location.GeofenceManager;
import com.pridelia.choblet.location.GeofenceIntentService;
import com.pridelia.choblet.util.GcmIntentService;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Push messages and geofence notifications, through the app's receivers and
 * intent services as Android starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndGeofenceNotificationsTest {

	/**
	 * The Robolectric application that every broadcast is sent through and that records started
	 * services and activities.
	 */
	private Application app;
	/**
	 * Shadow of the notification service, used to count and fetch the posted notifications.
	 */
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The manager is a process singleton; each test is a fresh process for it.
		resetGeofenceManager();
	}

	/**
	 * Nulls the private static mInstance by reflection, so the next GeofenceManager.get builds a
	 * new manager as if in a new process.
	 */
	private static void resetGeofenceManager() throws Exception {
		Field instance = GeofenceManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Hands the service intent that a wakeful receiver started to a real run of that service. */
	private <T extends IntentService> void runStartedService(Class<T> service) {
		// Idling the main looper first lets the receiver handle the broadcast and record its
		// startService call; without it the next started service could still be missing.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), started.getComponent().getClassName());
		// create() followed by handleIntent() runs the service's work synchronously on the test
		// thread, so its notifications exist when this returns.
		Robolectric.buildIntentService(service, started).create().handleIntent();
	}

	@Test
	public void gcmMessagePostsNotificationThatOpensStartScreen() throws Exception {
		// A deleted-messages push is handled by the service but must post no notification.
		Intent deleted = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app.getPackageName()).setPackage(app.getPackageName())
				.putExtra("message_type", "deleted_messages");
		app.sendOrderedBroadcast(deleted, null);
		runStartedService(GcmIntentService.class);
		assertEquals(0, notifications.size());

		// "vibrate" is "0" and "sound" is "1", so the notification's defaults must be exactly
		// DEFAULT_SOUND, with no vibrate bit.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app.getPackageName()).setPackage(app.getPackageName())
				.putExtra("title", "Lunch deal").putExtra("subtitle", "Today only")
				.putExtra("message", "Two for one").putExtra("tickerText", "New deal")
				.putExtra("vibrate", "0").putExtra("sound", "1");
		app.sendOrderedBroadcast(message, null);
		runStartedService(GcmIntentService.class);

		assertEquals(1, notifications.size());
		Notification n = notifications.getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Lunch deal", shadowOf(n).getContentTitle().toString());
		// The subtitle and the message are joined into the content text with a newline between
		// them.
		assertEquals("Today only\nTwo for one", shadowOf(n).getContentText().toString());
		assertEquals("New deal", n.tickerText.toString());
		assertEquals(Notification.DEFAULT_SOUND, n.defaults);
		// Firing the content intent as a tap would must start StartupMenu.
		n.contentIntent.send();
		assertEquals(StartupMenu.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void geofencesFromServerNotifyOnEnterAndSurviveReboot() throws Exception {
		TestSupport.startServer();
		// Logging in (demo user) loads places and fences (275), then opens the collection screen.
		Choblet.getInstance().setEmail("demo@example.com");
		Choblet.getInstance().setPassword("password1");
		Robolectric.buildActivity(StartupMenu.class).setup();
		// peek leaves the intent in the queue so that the assertion below can still take it.
		TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(CollectionActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		TestSupport.waitFor(() -> true);

		// The demo user's fences are saved in server order, so index 1 is the second fence, and
		// all three ids are registered.
		JSONArray saved = new JSONArray(readFencesFile());
		assertEquals(3, saved.length());
		assertEquals("Blue Ladder Bar", saved.getJSONObject(1).getString("title"));
		assertEquals("[1, 2, 3]", registeredIds().toString());

		// The device reports entering fence 2, then an id the app does not know.
		enter("2");
		// Entering fence 2 posts its notification under id 1002.
		Notification n = notifications.getNotification(1002);
		assertEquals("Blue Ladder Bar", shadowOf(n).getContentTitle().toString());
		assertEquals("Half-price first cocktail at Blue Ladder Bar tonight.",
				shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(CollectionActivity.class.getName(), open.getComponent().getClassName());
		// The default of -1 makes a missing extra fail the check instead of passing by chance.
		assertEquals(2, open.getIntExtra(CollectionActivity.EXTRA_GEOFENCE_ID, -1));
		// An id the app does not know adds no notification, so the count stays at one.
		enter("99");
		assertEquals(1, notifications.size());

		// A reboot: a new process, and the device has forgotten the fences.
		resetGeofenceManager();
		// Removing by an equal PendingIntent makes the shadow API forget the fences, as a device
		// does after rebooting.
		LocationServices.GeofencingApi.removeGeofences(null, receiverIntent());
		assertTrue(registeredIds().isEmpty());
		// With the manager rebuilt and nothing registered, the boot broadcast alone must bring the
		// same three ids back.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		TestSupport.waitFor(() -> !registeredIds().isEmpty());
		assertEquals("[1, 2, 3]", registeredIds().toString());

		// Clearing must leave an empty JSON array in the file and no registered fences.
		GeofenceManager.get(app).clearFences();
		TestSupport.waitFor(() -> true);
		assertEquals(0, new JSONArray(readFencesFile()).length());
		assertTrue(registeredIds().isEmpty());
	}

	/**
	 * PendingIntents with the same component and request code compare equal, so this matches a
	 * registration made with those values. FLAG_UPDATE_CURRENT replaces the extras rather than
	 * creating a second intent.
	 */
	private PendingIntent receiverIntent() {
		return PendingIntent.getBroadcast(app, 0, new Intent(app, GeofenceBroadcastReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/** What the device does on entering a fence: fires the registered intent with the event. */
	private void enter(String requestId) throws Exception {
		// The transition and the request ids are put in the extras that GeofencingEvent reads from
		// an intent.
		Intent event = new Intent()
				.putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
				.putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[] { requestId });
		// The event intent is merged into the pending intent as it is sent, so the receiver gets a
		// component-targeted broadcast carrying the event extras.
		receiverIntent().send(app, 0, event);
		runStartedService(GeofenceIntentService.class);
	}

	/**
	 * Ids come back in the order the API returns them, which the "[1, 2, 3]" checks depend on.
	 */
	private static List<String> registeredIds() {
		List<String> ids = new ArrayList<String>();
		for (Geofence fence : LocationServices.GeofencingApi.getRegisteredGeofences())
			ids.add(fence.getRequestId());
		return ids;
	}

	/**
	 * The stream is closed by try-with-resources whether or not reading succeeds.
	 */
	private String readFencesFile() throws Exception {
		try (FileInputStream in = app.openFileInput("geofences.json")) {
			// The delimiter "\A" matches only the start of input, so next() returns the whole
			// file; an empty file would throw instead of returning "".
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
