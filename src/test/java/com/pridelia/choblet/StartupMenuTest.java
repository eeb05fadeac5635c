package com.pridelia.choblet;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupMenuTest {

	@Test
	public void startShowsLogInRegisterAndGuest() {
		StartupMenu screen = Robolectric.buildActivity(StartupMenu.class).setup().get();
		assertEquals("Log in", ((Button) screen.findViewById(R.id.btnLogin)).getText().toString());
		assertEquals("Register", ((Button) screen.findViewById(R.id.btnRegister)).getText().toString());
		assertEquals("Guest", ((Button) screen.findViewById(R.id.btnGuest)).getText().toString());
	}
}
