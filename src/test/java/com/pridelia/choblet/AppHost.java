package com.pridelia.choblet;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's host (not part of the test run): starts the API server stand-in, launches
 * StartupMenu through the Choblet application in Robolectric and prints the texts it shows.
 * Run it with: mvn -B -ntp test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		StartupMenu screen = Robolectric.buildActivity(StartupMenu.class).setup().get();
		TestSupport.waitFor(() -> true);
		System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("[" + ((TextView) view).getText() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
