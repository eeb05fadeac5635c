package com.pridelia.choblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginControllerTest {

	LoginController screen;

	@Before
	public void setUp() {
		TestSupport.startServer();
		screen = Robolectric.buildActivity(LoginController.class).setup().get();
	}

	private void logIn(String email, String password) {
		((EditText) screen.findViewById(R.id.emailInput)).setText(email);
		((EditText) screen.findViewById(R.id.passwordInput)).setText(password);
		screen.findViewById(R.id.btnLogin).performClick();
	}

	private void waitForToast(int stringId) throws Exception {
		String text = screen.getString(stringId);
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void logInChecksInputThenOpensCollection() throws Exception {
		logIn("not-an-email", "password1");
		waitForToast(R.string.invalidemail);
		logIn("demo@example.com", "short");
		waitForToast(R.string.badLoginData);
		assertNull(ShadowAlertDialog.getLatestDialog());

		ShadowToast.reset();
		logIn("demo@example.com", "wrong-password");
		waitForToast(R.string.badLoginData);
		assertNull(shadowOf(screen).getNextStartedActivity());

		logIn("demo@example.com", "password1");
		final Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
		assertEquals(CollectionActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals("demo@example.com", Choblet.getInstance().getEmail());
	}

	private void forgotPassword(String email) {
		((EditText) screen.findViewById(R.id.emailInput)).setText(email);
		screen.findViewById(R.id.forgotPasswordBtn).performClick();
	}

	@Test
	public void forgotPasswordConfirmsForKnownEmailOnly() throws Exception {
		forgotPassword("");
		waitForToast(R.string.forgotpasswordneeddata);
		forgotPassword("demo@");
		waitForToast(R.string.invalidemail);

		forgotPassword("demo@example.com");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.resetPasswordConfirmation);

		forgotPassword("nobody@example.com");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.resetPasswordFailed);
	}
}
