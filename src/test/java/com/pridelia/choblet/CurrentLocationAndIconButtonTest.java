/*
 * Checks two behaviours under Robolectric. The first is how CurrentLocationManager picks a
 * location: a fix it has received, else one saved by an earlier process, else a fixed default
 * point. The second is that the start screen's guest button draws one icon, sized and spaced as
 * its layout sets. The location test clears the manager's static mInstance field by reflection to
 * act as a new process, so it depends on that field's name. The button test records bitmap draws
 * through a Canvas subclass.
 */
package com.pridelia.choblet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;

import com.pridelia.choblet.location.CurrentLocationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The current location's fallbacks and the start screen's IconButton.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentLocationAndIconButtonTest {

	@Test
	public void currentLocationIsFusedFixElseStoredElseNewYork() throws Exception {
		// The manager is a process singleton; this test is a fresh process for it.
		Field instance = CurrentLocationManager.class.getDeclaredField("mInstance");
		// Reflection lifts the access check so the static field can be written. Null is passed as
		// the target because the field is static.
		instance.setAccessible(true);
		instance.set(null, null);
		Application app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With mInstance cleared, get builds a new manager for the application.
		CurrentLocationManager current = CurrentLocationManager.get(app);

		// No fix and nothing stored yet: the default New York point.
		Location loc = current.getLastLocation();
		assertEquals(40.716114, loc.getLatitude(), 1e-6);
		assertEquals(-73.99613, loc.getLongitude(), 1e-6);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.7209);
		fix.setLongitude(-73.9877);
		// The shadowed LocationManager now reports this GPS fix. start() and then idling the main
		// looper run any posted callbacks before the latitude is read.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		current.start();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(40.7209, current.getLastLocation().getLatitude(), 1e-6);

		// The fix is gone: the one already received stays.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		// The provider stays GPS after the last known location is cleared, so the manager keeps
		// the fix it already received instead of reading it again.
		assertEquals(LocationManager.GPS_PROVIDER, current.getLastLocation().getProvider());

		// A new process with no fix: the one stored from it.
		instance.set(null, null);
		// A second reset with no fix falls back to the coordinates saved from the earlier fix,
		// reported under the provider "prefs".
		loc = CurrentLocationManager.get(app).getLastLocation();
		assertEquals("prefs", loc.getProvider());
		assertEquals(40.7209, loc.getLatitude(), 1e-4);
		assertEquals(-73.9877, loc.getLongitude(), 1e-4);
	}

	@Test
	public void guestButtonDrawsItsIconLeftOfItsText() {
		// setup() takes the activity through its lifecycle. The button must have a nonzero size by
		// the time createBitmap is called, because createBitmap rejects zero dimensions.
		StartupMenu screen = Robolectric.buildActivity(StartupMenu.class).setup().get();
		Button guest = (Button) screen.findViewById(R.id.btnGuest);
		final List<Rect> icons = new ArrayList<Rect>();
		Canvas canvas = new Canvas(Bitmap.createBitmap(guest.getWidth(), guest.getHeight(),
				Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				// A copy is stored so that later changes to the Rect passed in cannot alter what
				// was recorded.
				icons.add(new Rect(dst));
				super.drawBitmap(bitmap, src, dst, paint);
			}
		};
		guest.draw(canvas);

		// Layout: iconSrc ic_guest (square), iconWidth 20dp, iconPadding 8dp, iconOnLeft.
		float dp = screen.getResources().getDisplayMetrics().density;
		assertEquals(1, icons.size());
		Rect icon = icons.get(0);
		// The icon is 20dp square in pixels; at density 1.5 that is Math.round(30.0) = 30.
		assertEquals(Math.round(20 * dp), icon.width());
		assertEquals(Math.round(20 * dp), icon.height());
		// Any transformation, such as all caps, is applied so the measured width matches the text
		// as drawn.
		String text = guest.getTransformationMethod() == null ? "Guest"
				: guest.getTransformationMethod().getTransformation("Guest", guest).toString();
		// The text is taken as centred, so its left edge is half the button width minus half the
		// text width: a 200px button with 60px text gives 70.
		float textLeft = guest.getWidth() / 2f - guest.getPaint().measureText(text) / 2;
		// The icon's right edge plus 8dp padding (12px at density 1.5) should reach the text's
		// left edge, within 1px to allow for rounding.
		assertEquals(textLeft, icon.right + Math.round(8 * dp), 1f);
	}
}
