/*
 * Covers both steps of sign-up against the test server. Step one validates the names, email and
 * matching passwords, checks the email with the server, and passes the values on to step two as
 * intent extras. stepTwo builds that intent directly, so step two can be tested alone. Step two
 * checks the birthday, the zip and the chosen sex, then creates the account. After that the app
 * holds the session, a card code, a push registration id, the loaded places and registered
 * geofences. One test recreates step two while its date picker is open and checks that the chosen
 * date survives.
 */
package com.pridelia.choblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	/**
	 * Resetting after the match means a later wait for the same text cannot pass on this old
	 * toast.
	 */
	private static void waitForToast(int stringId) throws Exception {
		String text = RuntimeEnvironment.getApplication().getString(stringId);
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	private static Intent waitForNext(android.app.Activity screen) throws Exception {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent, so the lambda keeps it in the array for the
		// caller.
		TestSupport.waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
		return next[0];
	}

	private static void type(android.app.Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * The fields hold valid values with matching five-plus-character passwords, so only the email
	 * decides the outcome.
	 */
	private Signup1 fillStepOne(String email) {
		Signup1 screen = Robolectric.buildActivity(Signup1.class).setup().get();
		type(screen, R.id.firstName, "Ada");
		type(screen, R.id.lastName, "Lovelace");
		type(screen, R.id.emailSignUp, email);
		type(screen, R.id.passwordSignUp, "secret1");
		type(screen, R.id.passwordConfirmSignUp, "secret1");
		return screen;
	}

	@Test
	public void stepOneChecksFieldsAndEmail() throws Exception {
		Signup1 screen = fillStepOne("demo@example.com");
		// The email check cannot reach the server: sign-up stays on step one.
		TestSupport.stopServer();
		try {
			screen.findViewById(R.id.nextBtn).performClick();
			waitForToast(R.string.createUserFailed);
			assertNull(shadowOf(screen).getNextStartedActivity());
		} finally {
			TestSupport.startServer();
		}

		// A different confirmation must be refused before the email is even checked.
		type(screen, R.id.passwordConfirmSignUp, "secret2");
		screen.findViewById(R.id.nextBtn).performClick();
		waitForToast(R.string.passwordsdontmatch);

		type(screen, R.id.passwordConfirmSignUp, "secret1");
		screen.findViewById(R.id.nextBtn).performClick();
		waitForToast(R.string.emailExists);
		assertNull(shadowOf(screen).getNextStartedActivity());

		type(screen, R.id.emailSignUp, "ada@example.com");
		screen.findViewById(R.id.nextBtn).performClick();
		Intent next = waitForNext(screen);
		assertEquals(Signup2.class.getName(), next.getComponent().getClassName());
		// The values typed in step one reach step two as extras under Signup1's keys.
		assertEquals("ada@example.com", next.getStringExtra(Signup1.EMAILADDR));
		assertEquals("Ada", next.getStringExtra(Signup1.FNAME));
		assertEquals("secret1", next.getStringExtra(Signup1.PASS));
	}

	private static Intent stepTwo(String email) {
		// Gives step two the same extras that step one sends, so it can be built without going
		// through step one.
		return new Intent(RuntimeEnvironment.getApplication(), Signup2.class)
				.putExtra(Signup1.FNAME, "Grace").putExtra(Signup1.LNAME, "Hopper")
				.putExtra(Signup1.EMAILADDR, email).putExtra(Signup1.PASS, "secret1")
				.putExtra(Signup1.SCHOOL, "none");
	}

	@Test
	public void birthdayPickerOutlivesTheScreenBeingRecreated() throws Exception {
		ActivityController<Signup2> controller = Robolectric.buildActivity(Signup2.class, stepTwo("g@example.com")).setup();
		controller.get().findViewById(R.id.textBirthday).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 4, 12);

		// recreate destroys and rebuilds the activity; the picker is found again through its
		// fragment tag and still holds 1990.
		Signup2 screen = controller.recreate().get();
		DialogFragment fragment = (DialogFragment) screen.getFragmentManager().findFragmentByTag("datePicker");
		DatePickerDialog picker = (DatePickerDialog) fragment.getDialog();
		assertEquals(1990, picker.getDatePicker().getYear());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((TextView) screen.findViewById(R.id.textBirthday)).getText().toString().startsWith("5-12-1990"));
	}

	@Test
	public void stepTwoChecksThenCreatesAccount() throws Exception {
		// nanoTime keeps the address unique between runs.
		String email = "grace" + System.nanoTime() + "@example.com";
		Signup2 screen = Robolectric.buildActivity(Signup2.class, stepTwo(email)).setup().get();
		// Emptying the places first means the non-empty check at the end proves that sign-up
		// loaded them.
		LocationsSingleton.get(screen).setLocations(new ArrayList<JSONObject>());

		// With no birthday and a four-digit zip, one click shows both toasts, and exactly two
		// toasts are counted.
		type(screen, R.id.zip, "1000");
		screen.findViewById(R.id.signupBtn).performClick();
		assertTrue(ShadowToast.showedToast(screen.getString(R.string.selectbirthday)));
		assertTrue(ShadowToast.showedToast(screen.getString(R.string.incorrectzip)));
		assertEquals(2, ShadowToast.shownToastCount());
		ShadowToast.reset();

		type(screen, R.id.zip, "10002");
		screen.findViewById(R.id.textBirthday).performClick();
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1990, 4, 12);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView birthday = (TextView) screen.findViewById(R.id.textBirthday);
		TestSupport.waitFor(() -> birthday.getText().toString().startsWith("5-12-1990"));

		RadioButton female = (RadioButton) screen.findViewById(R.id.femaleRadio);
		// The sex is read from the checked radio button's hint, so an empty hint gives the
		// invalid-sex toast, and "2" is put back before the next try.
		female.setHint("");
		screen.findViewById(R.id.signupBtn).performClick();
		assertEquals(screen.getString(R.string.invalidsex), ShadowToast.getTextOfLatestToast());
		// The reset earlier and the now-valid birthday and zip leave this as the only toast shown.
		assertEquals(1, ShadowToast.shownToastCount());
		female.setHint("2");

		screen.findViewById(R.id.signupBtn).performClick();
		Intent next = waitForNext(screen);
		assertEquals(CollectionActivity.class.getName(), next.getComponent().getClassName());
		Choblet choblet = Choblet.getInstance();
		assertEquals(email, choblet.getEmail());
		assertFalse(choblet.getToken().isEmpty());
		// The formatted card code is always 19 characters long.
		assertEquals(19, choblet.getFormattedCardCode().length());
		// The push registration id is stored under "registration_id" in the
		// "com.google.android.gms.gcm" preferences.
		assertFalse(screen.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE)
				.getString("registration_id", "").isEmpty());
		assertFalse(LocationsSingleton.get(screen).getLocations().isEmpty());
		assertFalse(LocationServices.GeofencingApi.getRegisteredGeofences().isEmpty());
		TestSupport.assertTokenNotLogged();
	}
}
