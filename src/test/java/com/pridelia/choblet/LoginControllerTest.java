/*
 * Drives the log-in screen under Robolectric against the test server and checks its toasts,
 * dialogs and started activities. Each test types into the email and password fields and clicks
 * the screen's buttons through small helpers. The first test goes from malformed input, to a
 * refused password, to a successful log-in by a freshly created user whose device is far from
 * every place. The second checks the forgot-password validation toasts and the answers for a known
 * and an unknown email.
 */
package com.pridelia.choblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.pridelia.choblet.location.CurrentLocationManager;

import java.lang.reflect.Field;
import java.util.UUID;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginControllerTest {

	/**
	 * Rebuilt in setUp before every test, so each test starts from a newly created screen.
	 */
	LoginController screen;

	@Before
	public void setUp() {
		// The server is started before the screen is built, so the requests made by any test have
		// something to reach.
		TestSupport.startServer();
		screen = Robolectric.buildActivity(LoginController.class).setup().get();
	}

	/**
	 * Only fills the fields and clicks, so callers must then wait for the toast or started
	 * activity the click produces.
	 */
	private void logIn(String email, String password) {
		((EditText) screen.findViewById(R.id.emailInput)).setText(email);
		((EditText) screen.findViewById(R.id.passwordInput)).setText(password);
		screen.findViewById(R.id.btnLogin).performClick();
	}

	/**
	 * The resource is resolved to text first because ShadowToast reports text, and only the latest
	 * toast is compared.
	 */
	private void waitForToast(int stringId) throws Exception {
		String text = screen.getString(stringId);
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void logInChecksInputThenOpensCollectionAtTheDevicesFix() throws Exception {
		// A string without a valid address shape gives the invalid-email toast.
		logIn("not-an-email", "password1");
		waitForToast(R.string.invalidemail);
		// "four" has four characters, one short of the five that sign-up accepts, so it gets the
		// bad-log-in toast with no dialog shown.
		logIn("demo@example.com", "four");
		waitForToast(R.string.badLoginData);
		assertNull(ShadowAlertDialog.getLatestDialog());

		// The next expected toast has the same text as the last one, so without this reset the
		// wait below would pass at once on the stale toast.
		ShadowToast.reset();
		logIn("demo@example.com", "wrong-password");
		waitForToast(R.string.badLoginData);
		// A refused password must not leave the log-in screen.
		assertNull(shadowOf(screen).getNextStartedActivity());

		// A device in Reykjavik, far from every place. The location manager is a process
		// singleton, so it is dropped and the app starts as in a fresh process.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(64.1466);
		fix.setLongitude(-21.9426);
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// The Reykjavik fix is set before the singleton is cleared and the app's onCreate runs
		// again, so the rebuilt manager starts after the fix is in place.
		Field instance = CurrentLocationManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Choblet.getInstance().onCreate();

		// Sign-up takes 5-character passwords, so log-in does too.
		String email = "finch-" + UUID.randomUUID() + "@example.com";
		// Request 246 creates the user; the random email stays unique across runs, and "finch" is
		// exactly five characters, the shortest allowed.
		services.post(screen, new JSONObject().put("requestID", 246).put("email", email).put("password", "finch")
				.put("firstName", "Fin").put("lastName", "Ch").put("zip", "10002"));
		logIn(email, "finch");
		// A one-element array lets the lambda keep the intent, since getNextStartedActivity
		// removes it from the queue and cannot be called again for the assertion.
		final Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
		assertEquals(CollectionActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(email, Choblet.getInstance().getEmail());
		// Because the fix is far from every place, the collection screen shows this alert after
		// log-in.
		assertEquals(screen.getString(R.string.noWobletAtYourLocation),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		TestSupport.assertTokenNotLogged();
	}

	/**
	 * Only the email field is filled before the forgot-password button is clicked.
	 */
	private void forgotPassword(String email) {
		((EditText) screen.findViewById(R.id.emailInput)).setText(email);
		screen.findViewById(R.id.forgotPasswordBtn).performClick();
	}

	@Test
	public void forgotPasswordConfirmsForKnownEmailOnly() throws Exception {
		// An empty email gets the need-data toast, and a partial address gets the invalid-email
		// toast instead.
		forgotPassword("");
		waitForToast(R.string.forgotpasswordneeddata);
		forgotPassword("demo@");
		waitForToast(R.string.invalidemail);

		// A valid address opens a confirmation dialog, and the request goes out only after its
		// positive button is clicked.
		forgotPassword("demo@example.com");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.resetPasswordConfirmation);

		// An address the server does not know gets the failure toast rather than the confirmation.
		forgotPassword("nobody@example.com");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.resetPasswordFailed);
	}
}
