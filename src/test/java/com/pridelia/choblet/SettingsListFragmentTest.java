/*
 * Exercises each entry of the settings tab on the collection screen against the test server. These
 * are total saved, history, leaving a comment, adding a business, rating the app, changing email
 * or password, and signing out. newUser creates an account through request 246 and stores its
 * email, password and token on the app, as sign-up would. logIn runs the app's LoginTask and
 * returns the status its callback reports. openSettings builds the collection screen and switches
 * to the settings tab, and send clicks the action bar's right-hand button that submits each form.
 * Several tests prove a change by logging in again with the new value.
 */
package com.pridelia.choblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.pridelia.choblet.location.GeofenceManager;
import com.pridelia.choblet.service.LoginTask;

import java.time.Duration;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsListFragmentTest {

	/**
	 * The app singleton, where the session's email, password and token are stored and later
	 * checked.
	 */
	private Choblet app;

	@Before
	public void setUp() {
		// Every test may reach the server, so it is started before each one.
		TestSupport.startServer();
		app = Choblet.getInstance();
	}

	/** Creates a fresh user through request 246 and stores the session as sign-up does. */
	private String newUser() throws Exception {
		// A random UUID keeps the address unique, so repeated runs never hit an email that already
		// exists.
		String email = "settings-" + UUID.randomUUID() + "@example.com";
		JSONObject answer = services.post(app, new JSONObject().put("requestID", 246).put("email", email)
				.put("password", "secret1").put("firstName", "Sam").put("lastName", "Lee").put("zip", "10002"));
		app.setEmail(email);
		app.setPassword("secret1");
		// The token is taken from the UUID in the answer's body, so later requests made by the
		// screens act as this user.
		app.setToken(answer.getJSONObject("body").getString("UUID"));
		return email;
	}

	/** Logs in through the app's LoginTask and returns its status. */
	private int logIn(String email, String password) throws Exception {
		// -1 marks "no answer yet"; the callback overwrites it, and the tests expect 1 for
		// accepted credentials.
		int[] status = { -1 };
		new LoginTask(app, email, password, (s, errorID, message) -> status[0] = s).execute();
		TestSupport.waitFor(() -> status[0] != -1);
		return status[0];
	}

	/** The collection screen with its settings tab chosen. */
	private Activity openSettings() {
		// The collection screen is built fresh and its settings radio button is clicked to switch
		// tabs.
		Activity screen = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		screen.findViewById(R.id.radioSettings).performClick();
		// Idling lets the tab switch finish before callers look up the settings views.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static void send(Activity screen) {
		// Each form screen puts its submit action on the right-hand text of the custom action bar
		// view.
		screen.getActionBar().getCustomView().findViewById(R.id.textRightButton).performClick();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void totalSavedAndHistoryShowTheStoredProfileAndTransactions() throws Exception {
		// The demo account's stored savings are shown formatted as dollars with two decimals.
		assertEquals(1, logIn("demo@example.com", "password1"));
		Activity screen = openSettings();
		assertEquals("$12.50", ((TextView) screen.findViewById(R.id.textTotalSaved)).getText().toString());

		screen.findViewById(R.id.itemHistory).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(TransactionHistoryActivity.class.getName(), next.getComponent().getClassName());
		TransactionHistoryActivity history = Robolectric.buildActivity(TransactionHistoryActivity.class, next)
				.setup().get();
		// The adapter is set only after the history has loaded, so the test waits for it before
		// reading rows.
		TestSupport.waitFor(() -> history.getListAdapter() != null);
		ListView list = history.getListView();
		// getCount() - 1 is the last row, and a null convertView makes the adapter inflate a new
		// row view.
		View row = list.getAdapter().getView(list.getCount() - 1, null, list);
		assertEquals("Copper Kettle Diner", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("2026-09-14 19:42:10", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
	}

	@Test
	public void leaveACommentPostsItAndOpensTheCollection() throws Exception {
		newUser();
		Activity settings = openSettings();
		settings.findViewById(R.id.itemLeaveComment).performClick();
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(ReportIssue.class.getName(), next.getComponent().getClassName());

		ReportIssue screen = Robolectric.buildActivity(ReportIssue.class, next).setup().get();
		// The server refuses an empty comment: the screen stays and says so.
		send(screen);
		String failed = screen.getString(R.string.changeFailed);
		TestSupport.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(screen).getNextStartedActivity());

		type(screen, R.id.comment, "The map is great");
		send(screen);
		TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(CollectionActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// After a successful send, the screen's status field holds 1.
		assertEquals(1, screen.status);
	}

	@Test
	public void addYourBusinessNamesMissingFieldsThenSends() throws Exception {
		// No user is created here, since adding a business is reached and submitted without a
		// session.
		Activity settings = openSettings();
		settings.findViewById(R.id.itemAddBusiness).performClick();
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(AddBusiness.class.getName(), next.getComponent().getClassName());

		AddBusiness screen = Robolectric.buildActivity(AddBusiness.class, next).setup().get();
		// Every missing field gets its own line ending in a newline, in the order first name, last
		// name, phone, business name.
		send(screen);
		assertEquals("Please fill in the first name.\nPlease fill in the last name.\n"
				+ "Please fill in the phone number.\nPlease fill in the business name.\n",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		type(screen, R.id.businessFirst, "Ana");
		type(screen, R.id.businessLast, "Ruiz");
		type(screen, R.id.businessPhone, "2125550199");
		type(screen, R.id.businessName, "Ruiz Bakery");
		// The server cannot be reached: no success is shown.
		TestSupport.stopServer();
		try {
			send(screen);
			String failed = screen.getString(R.string.changeFailed);
			TestSupport.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
			// The progress dialog is still the latest alert dialog, which shows no success dialog
			// replaced it.
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		} finally {
			TestSupport.startServer();
		}
		send(screen);
		String submitted = screen.getString(R.string.business_info_submitted);
		// The null check comes first because no dialog may exist yet, and && stops before
		// getMessage would fail.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& submitted.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// Confirming the success dialog finishes the screen, after the looper has run the click.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void rateTheAppOpensTheStorePage() {
		Activity screen = openSettings();
		screen.findViewById(R.id.itemRateTheApp).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		// The store link is built from the app's package name.
		assertEquals("market://details?id=com.pridelia.choblet", next.getDataString());
	}

	@Test
	public void changeEmailChecksTheAddressAndLogInWorksWithTheNewOne() throws Exception {
		newUser();
		Activity settings = openSettings();
		settings.findViewById(R.id.itemChangeEmail).performClick();
		ChangeEmail screen = Robolectric.buildActivity(ChangeEmail.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();

		type(screen, R.id.newEmailInput, "not an email");
		send(screen);
		// The invalid-address check runs before any request, so the toast is read at once without
		// waiting.
		assertEquals(screen.getString(R.string.invalidemail), ShadowToast.getTextOfLatestToast());

		// An address already taken by the demo user is refused by the server.
		type(screen, R.id.newEmailInput, "demo@example.com");
		send(screen);
		String failed = screen.getString(R.string.changeFailed);
		TestSupport.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

		String newEmail = "moved-" + UUID.randomUUID() + "@example.com";
		type(screen, R.id.newEmailInput, newEmail);
		send(screen);
		String changed = screen.getString(R.string.changeEmailSuccess);
		TestSupport.waitFor(() -> changed.equals(ShadowToast.getTextOfLatestToast()));
		// On success the app keeps the new address, and logging in with it and the unchanged
		// password "secret1" works.
		assertEquals(newEmail, app.getEmail());
		assertTrue(screen.isFinishing());
		assertEquals(1, logIn(newEmail, "secret1"));
	}

	@Test
	public void changePasswordChecksTheFieldsAndLogInWorksWithTheNewOne() throws Exception {
		String email = newUser();
		Activity settings = openSettings();
		settings.findViewById(R.id.itemChangePassword).performClick();
		ChangePassword screen = Robolectric.buildActivity(ChangePassword.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();

		type(screen, R.id.newPasswordInput, "newpass9");
		type(screen, R.id.confirmPasswordInput, "newpass8");
		send(screen);
		// The mismatch and the three-character "abc" are both rejected without a request, so each
		// toast is read at once.
		assertEquals(screen.getString(R.string.passwordsdontmatch), ShadowToast.getTextOfLatestToast());

		type(screen, R.id.newPasswordInput, "abc");
		type(screen, R.id.confirmPasswordInput, "abc");
		send(screen);
		assertEquals(screen.getString(R.string.passwordatleast), ShadowToast.getTextOfLatestToast());

		type(screen, R.id.newPasswordInput, "newpass9");
		type(screen, R.id.confirmPasswordInput, "newpass9");
		send(screen);
		String changed = screen.getString(R.string.changePasswordSuccess);
		TestSupport.waitFor(() -> changed.equals(ShadowToast.getTextOfLatestToast()));
		// Logging in with the new password proves the server stored it.
		assertEquals(1, logIn(email, "newpass9"));
	}

	@Test
	public void signOutClearsTheSessionAndGeofencesAndReturnsToTheStart() throws Exception {
		newUser();
		// Request 275 with the session token returns the fence list under "body", which is then
		// registered so that sign-out has something to clear.
		JSONObject fences = services.post(app, new JSONObject().put("requestID", 275).put("token", app.getToken()));
		GeofenceManager.get(app).setGeofences(fences.getJSONArray("body"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(LocationServices.GeofencingApi.getRegisteredGeofences().isEmpty());

		Activity settings = openSettings();
		settings.findViewById(R.id.itemSignOut).performClick();
		// Signing out asks for confirmation first, and nothing happens until its positive button
		// is clicked and the looper runs.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// All three session values are reset to empty strings, not null.
		assertEquals("", app.getEmail());
		assertEquals("", app.getPassword());
		assertEquals("", app.getToken());
		assertTrue(LocationServices.GeofencingApi.getRegisteredGeofences().isEmpty());
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(StartupMenu.class.getName(), next.getComponent().getClassName());
		// The start screen is opened with FLAG_ACTIVITY_CLEAR_TOP set in its flags.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		StartupMenu start = Robolectric.buildActivity(StartupMenu.class, next).setup().get();
		// After half a second with no session stored, the start screen has shown no progress
		// dialog and opened nothing, so it does not log in by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals(null, shadowOf(start).getNextStartedActivity());
	}
}
