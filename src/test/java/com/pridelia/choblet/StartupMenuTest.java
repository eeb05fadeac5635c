/*
 * Checks what the start screen does with the session stored in the Choblet app. With nothing
 * stored it only shows its three buttons. Stored credentials, or a stored token alone, log in on
 * resume and open the collection screen with places loaded. A refused token shows a toast and
 * stays. The guest button clears the email and opens a collection screen without settings, whose
 * guest icon closes it.
 */
package com.pridelia.choblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupMenuTest {

	/**
	 * The app singleton, whose email, password and token each test sets up before the screen
	 * starts.
	 */
	Choblet choblet;

	@Before
	public void setUp() {
		TestSupport.startServer();
		choblet = Choblet.getInstance();
		// Emptying the places lets waitForCollection prove that the screen loaded them itself.
		LocationsSingleton.get(RuntimeEnvironment.getApplication()).setLocations(new ArrayList<JSONObject>());
	}

	private StartupMenu start() {
		return Robolectric.buildActivity(StartupMenu.class).setup().get();
	}

	/** Waits for the screen to open the collection screen, with places loaded. */
	private Intent waitForCollection(StartupMenu screen) throws Exception {
		final Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
		assertEquals(CollectionActivity.class.getName(), next[0].getComponent().getClassName());
		// Places must already be loaded when the collection screen is opened.
		assertFalse(LocationsSingleton.get(screen).getLocations().isEmpty());
		return next[0];
	}

	@Test
	public void startShowsLogInRegisterAndGuest() {
		StartupMenu screen = start();
		assertEquals("Log in", ((Button) screen.findViewById(R.id.btnLogin)).getText().toString());
		assertEquals("Register", ((Button) screen.findViewById(R.id.btnRegister)).getText().toString());
		assertEquals("Guest", ((Button) screen.findViewById(R.id.btnGuest)).getText().toString());
		// With these checks alone, the screen has started no activity.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void storedEmailAndPasswordLogInOnResume() throws Exception {
		choblet.setEmail("demo@example.com");
		// The screen logs in by itself with the stored pair and keeps the new token.
		choblet.setPassword("password1");
		waitForCollection(start());
		assertFalse(choblet.getToken().isEmpty());
	}

	@Test
	public void storedTokenAloneLogsInOnResume() throws Exception {
		// The token is obtained through request 255 directly, so no email or password is stored
		// and the screen must rely on the token alone.
		JSONObject login = new JSONObject().put("requestID", 255)
				.put("username", "demo@example.com").put("password", "password1").put("deviceID", "");
		choblet.setToken(services.post(choblet, login).getJSONObject("body").getString("UUID"));
		waitForCollection(start());
		TestSupport.assertTokenNotLogged();
	}

	@Test
	public void refusedStoredLogInShowsToastAndStays() throws Exception {
		// A token the server does not know gets the auto-login-failed toast, and the screen stays.
		choblet.setToken("no-such-session");
		StartupMenu screen = start();
		String failed = screen.getString(R.string.autologinFailed);
		TestSupport.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void guestOpensCollectionWithoutSettings() throws Exception {
		choblet.setEmail("demo@example.com");
		// Guest mode ignores the stored email and clears it, even with an empty password.
		choblet.setPassword("");
		StartupMenu screen = start();
		screen.findViewById(R.id.btnGuest).performClick();
		Intent next = waitForCollection(screen);
		assertEquals("", choblet.getEmail());

		CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class, next).setup().get();
		// Guests see no settings tab, and the guest icon in the action bar closes the collection
		// screen.
		assertEquals(View.GONE, collection.findViewById(R.id.radioSettings).getVisibility());
		View guestIcon = collection.getActionBar().getCustomView().findViewById(R.id.imgGuest);
		assertEquals(View.VISIBLE, guestIcon.getVisibility());
		guestIcon.performClick();
		assertEquals(true, collection.isFinishing());
	}
}
