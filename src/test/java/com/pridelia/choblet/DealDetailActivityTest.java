/*
 * Robolectric tests for DealDetailActivity that reuse LocationDetailControllerTest's helpers for
 * logging in, fetching places, reading text and waiting for dialogs. Each test starts the test
 * server, loads the user's places into LocationsSingleton to find a deal, and opens the screen
 * with that deal as JSON in the "choblet.DEAL" extra. The tests then check the shown text and
 * photo label, the redemption dialogs and the repeat-use toast, and the share link. logIn must run
 * before deal, because the place list is fetched for the email stored on Choblet.
 */
package com.pridelia.choblet;

import static com.pridelia.choblet.LocationDetailControllerTest.dialogTitled;
import static com.pridelia.choblet.LocationDetailControllerTest.logIn;
import static com.pridelia.choblet.LocationDetailControllerTest.places;
import static com.pridelia.choblet.LocationDetailControllerTest.qrText;
import static com.pridelia.choblet.LocationDetailControllerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DealDetailActivityTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, because the helpers post to this server.
		TestSupport.startServer();
	}

	/** Loads the stored user's places as log-in does and returns the deal as the deal list has it. */
	static JSONObject deal(String dealID) throws Exception {
		// The places are copied into an ArrayList because that is what setLocations takes. The
		// deal is then matched by its dealID string among getDeals. If nothing matches, an
		// AssertionError naming the id fails the test.
		JSONArray all = places();
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++)
			list.add(all.getJSONObject(i));
		LocationsSingleton.get(RuntimeEnvironment.getApplication()).setLocations(list);
		for (JSONObject deal : LocationsSingleton.get(RuntimeEnvironment.getApplication()).getDeals())
			if (deal.getString("dealID").equals(dealID))
				return deal;
		throw new AssertionError("no deal " + dealID);
	}

	static DealDetailActivity open(JSONObject deal) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DealDetailActivity.class)
				.putExtra("choblet.DEAL", deal.toString());
		// The deal travels as a JSON string, and setup() drives the activity through its lifecycle
		// so its views are filled before they are read.
		return Robolectric.buildActivity(DealDetailActivity.class, intent).setup().get();
	}

	/** Taps the use button and confirms. */
	static void redeem(DealDetailActivity screen) {
		screen.findViewById(R.id.useWoblet).performClick();
		// Relies on the confirmation being the most recent AlertDialog; its positive button
		// confirms the use.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void dealDetailShowsTheDealAndItsPlace() throws Exception {
		logIn(false);
		// The demo user is only read here, so this test leaves the server's data unchanged.
		JSONObject deal = deal("501");
		DealDetailActivity screen = open(deal);
		assertEquals("Two-for-one pancakes", text(screen, R.id.textDealName));
		assertEquals("Order any pancake stack and get a second one free, weekdays before 11am.",
				text(screen, R.id.textLongDesc));
		assertEquals("Expires on 6/30/30", text(screen, R.id.dealExpiration));
		assertEquals("1 / 1", text(screen, R.id.additionalPhotosLabel));
		assertEquals("Dine-in only.", text(screen, R.id.businessInfoText));
		assertEquals("Copper Kettle Diner|148 Orchard Street|0.3 mi, New York|(212) 555-0101",
				text(screen, R.id.location_name) + "|" + text(screen, R.id.address1) + "|"
						+ text(screen, R.id.location_distance) + "|" + text(screen, R.id.phone));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.imgModeWireless).getVisibility());

		// put changes the deal object itself and returns it. An end date that is not a date hides
		// the expiry line, and the change carries into the steps below.
		screen = open(deal.put("endDate", "end of June"));
		assertEquals(View.GONE, screen.findViewById(R.id.dealExpiration).getVisibility());

		// No end date: no expiry line, and the place's phone still shows.
		deal.remove("endDate");
		// The deal still has the end date removed, so the steps below also run without one.
		screen = open(deal);
		assertEquals(View.GONE, screen.findViewById(R.id.dealExpiration).getVisibility());
		assertEquals("(212) 555-0101", text(screen, R.id.phone));

		// A place that is not cached: the deal and its photos still show.
		LocationsSingleton.get(screen).setLocations(new ArrayList<JSONObject>());
		// With an empty place cache, the photo label still reads "1 / 1", so the photos come from
		// the deal itself.
		screen = open(deal);
		assertEquals("1 / 1", text(screen, R.id.additionalPhotosLabel));
	}

	@Test
	public void useDealRedeemsByQrCodeOrWirelessOrShowsTheReason() throws Exception {
		// A fresh user means these redemptions cannot clash with any made in earlier runs.
		logIn(true);
		DealDetailActivity screen = open(deal("504")); // a counter place
		redeem(screen);
		// At a counter place, redeeming shows a dialog whose QR code decodes to a JSON object
		// carrying the user's email, alongside the formatted card code.
		Dialog qr = dialogTitled("Deal redeemed");
		assertNotNull(qr.findViewById(R.id.QRCode));
		assertEquals(Choblet.getInstance().getFormattedCardCode(), text(qr, R.id.textAccountNumber));
		assertEquals(new JSONObject().put("UserEmail", Choblet.getInstance().getEmail()).toString(), qrText(qr));

		// Using the same deal again brings the "already redeemed" toast in place of the dialog.
		redeem(screen);
		LocationDetailControllerTest.waitForToast("Deal already redeemed");
		TestSupport.assertTokenNotLogged();

		screen = open(deal("501")); // a sit-down place
		redeem(screen);
		// At a sit-down place, the redemption dialog has no QR view but still shows the card code.
		assertNull(dialogTitled("Deal redeemed").findViewById(R.id.QRCode));
		assertEquals(Choblet.getInstance().getFormattedCardCode(),
				text(dialogTitled("Deal redeemed"), R.id.textAccountNumber));
	}

	@Test
	public void shareOffersFourChoicesAndSharesThePlace() throws Exception {
		logIn(false);
		// LINK names location 103, so sharing from deal 504 shares its place's page rather than a
		// page for the deal.
		Intent facebook = LocationDetailControllerTest.share(open(deal("504")), 0);
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(LocationDetailControllerTest.LINK),
				facebook.getDataString());
	}
}
