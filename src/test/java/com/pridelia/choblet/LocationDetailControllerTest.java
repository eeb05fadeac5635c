/*
 * Robolectric tests for the place detail screen, LocationDetailController, plus static helpers
 * that DealDetailActivityTest also uses. The helpers log in through the test server, fetch places,
 * and open screens with a place in EXTRA_LOCATION. They also read text from activities, dialogs or
 * views, wait for titled dialogs and toasts, decode QR bitmaps with ZXing, and drive the share
 * dialog. The tests cover the shown details, visits, spending points on rewards, favourite
 * toggling and each share target. place and places look up the email stored on Choblet, so each
 * test calls logIn before them.
 */
package com.pridelia.choblet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationDetailControllerTest {

	@Before
	public void setUp() {
		// Runs before every test, because every helper call posts to this server.
		TestSupport.startServer();
	}

	static JSONObject post(JSONObject body) {
		// Every request goes through services.post with the application context and returns the
		// server's JSON answer.
		return services.post(RuntimeEnvironment.getApplication(), body);
	}

	/** Logs in as the demo user (reads only) or as a freshly created user, storing the session. */
	static void logIn(boolean fresh) throws Exception {
		// System.nanoTime makes each fresh email unique, so repeated runs never try to create an
		// account that already exists.
		String email = fresh ? "detail" + System.nanoTime() + "@example.com" : "demo@example.com";
		String password = fresh ? "secret1" : "password1";
		// A fresh user is sent as request 246 with names and zip, and the demo user as request 255
		// with username and password. Either answer's body carries a UUID and a cardCode.
		JSONObject answer = fresh ? post(new JSONObject().put("requestID", 246).put("email", email)
				.put("password", password).put("firstName", "Pat").put("lastName", "Lee").put("zip", "10002"))
				: post(new JSONObject().put("requestID", 255).put("username", email).put("password", password));
		Choblet choblet = Choblet.getInstance();
		// Storing the credentials, the UUID as the token, and the card code on the Choblet
		// singleton makes every screen opened afterwards act as this user.
		choblet.setEmail(email);
		choblet.setPassword(password);
		choblet.setToken(answer.getJSONObject("body").getString("UUID"));
		choblet.setCardCode(answer.getJSONObject("body").getString("cardCode"));
	}

	/** The places as the server lists them for the stored user at the default New York point. */
	static JSONArray places() throws Exception {
		// Asks for places around the same default point CurrentLocationAndIconButtonTest expects,
		// for the email stored on Choblet.
		return post(new JSONObject().put("requestID", 249).put("username", Choblet.getInstance().getEmail())
				.put("lat", 40.716114).put("lon", -73.99613)).getJSONArray("body");
	}

	static JSONObject place(String id) throws Exception {
		// Fetches the whole list again on each call, so later calls see server changes such as
		// pointsEarned after a visit. An id that is not found fails with an AssertionError.
		JSONArray all = places();
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("locationID").equals(id))
				return all.getJSONObject(i);
		throw new AssertionError("no place " + id);
	}

	static LocationDetailController open(JSONObject place) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationDetailController.class)
				.putExtra(LocationDetailController.EXTRA_LOCATION, place.toString());
		return Robolectric.buildActivity(LocationDetailController.class, intent).setup().get();
	}

	static String text(Object screen, int id) {
		// Any object that is neither an Activity nor a Dialog is cast to View, and the found view
		// must be a TextView.
		View v = screen instanceof Activity ? ((Activity) screen).findViewById(id)
				: screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((View) screen).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** Waits for the full-screen dialog with that title (R.id.lblTitle) and returns it. */
	static Dialog dialogTitled(String title) throws Exception {
		// Polls until the latest dialog exists, has a lblTitle view and shows this title. The null
		// checks come first because no dialog, or one without a title view, may be the latest
		// while work is still running.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.lblTitle) != null
				&& title.equals(text(ShadowDialog.getLatestDialog(), R.id.lblTitle)));
		return ShadowDialog.getLatestDialog();
	}

	static void waitForToast(String message) throws Exception {
		TestSupport.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
	}

	static String qrText(Dialog dialog) throws Exception {
		// The ImageView's bitmap pixels go as ARGB ints through ZXing's RGBLuminanceSource and
		// HybridBinarizer to QRCodeReader. decode throws if it finds no code.
		Bitmap bmp = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.QRCode)).getDrawable()).getBitmap();
		int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels)))).getText();
	}

	static View reward(Activity screen, int row) {
		// Each reward is one child row of layoutRewards, counted from 0.
		return ((ViewGroup) screen.findViewById(R.id.layoutRewards)).getChildAt(row);
	}

	static String rewardText(Activity screen, int row) {
		// The points text and the name are joined, so "25 pts - " and "Free coffee" read as one
		// line.
		return text(reward(screen, row), R.id.textRewardPoints) + text(reward(screen, row), R.id.textRewardName);
	}

	@Test
	public void placeDetailShowsThePlace() throws Exception {
		logIn(false);
		LocationDetailController screen = open(place("101"));
		assertEquals("Copper Kettle Diner|148 Orchard Street|New York, NY|0.3 mi, New York|$$|$$$",
				text(screen, R.id.location_name) + "|" + text(screen, R.id.address1) + "|" + text(screen, R.id.address2)
						+ "|" + text(screen, R.id.location_distance) + "|" + text(screen, R.id.priceOn) + "|"
						+ text(screen, R.id.priceOff));
		// The QR mark is INVISIBLE rather than GONE, so it keeps its space in the layout.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.imgModeWireless).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.imgModeQRCode).getVisibility());
		assertEquals("Open daily 7am to 11pm. Booths for groups of six.", text(screen, R.id.businessInfoText));
		// Rewards by cost; the demo user has 60 points here, the dearest reward costs 150.
		assertEquals("25 pts - Free coffee", rewardText(screen, 0));
		assertEquals("50 pts - Free slice of pie", rewardText(screen, 1));
		assertEquals("150 pts - Dinner for two", rewardText(screen, 2));
		assertEquals("60", text(screen, R.id.userPoints));
		// 150 for the dearest reward minus the user's 60 gives the 90 in the message.
		assertEquals("90 more points to your next reward", text(screen, R.id.textPointsMsg));
		assertEquals(60, screen.pointsCircle.m_pointsEarned);
		assertEquals(150, screen.pointsCircle.m_pointsHighestRequired);

		// Tapping the phone starts ACTION_DIAL with a tel: URI built from the number as shown.
		screen.findViewById(R.id.phone).performClick();
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:(212) 555-0101", dial.getData().toString());

		assertEquals("1 / 3", text(screen, R.id.additionalPhotosLabel));
		ViewGroup pager = (ViewGroup) screen.findViewById(R.id.additionalPhotoPager);
		// The first photo arrives from the server: a coloured picture in place of the grey placeholder.
		ImageView page = (ImageView) pager.getChildAt(0).findViewById(R.id.location_photo_page);
		// Polls until the first page shows the loaded photo. A grey placeholder has equal red and
		// blue, a difference of 0, so a red-minus-blue value above 60 at the centre pixel means
		// the coloured photo has arrived.
		TestSupport.waitFor(() -> {
			Bitmap bmp = ((BitmapDrawable) page.getDrawable()).getBitmap();
			int pixel = bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
			return Color.red(pixel) - Color.blue(pixel) > 60;
		});
		// Tapping the page opens ImageViewer with the first photo's URL on the local test server.
		// The viewer's title is then the place's name.
		page.performClick();
		Intent photo = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImageViewer.class.getName(), photo.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8089/photos/101-1.jpg", photo.getStringExtra("image_url"));
		ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, photo).setup().get();
		assertEquals("Copper Kettle Diner", text(viewer, R.id.textTitle));
	}

	@Test
	public void visitSendsSitDownVisitOrShowsQrCodeAndGuestGoesToStart() throws Exception {
		// A fresh user starts with no points, so the 10 below counts only this visit.
		logIn(true);
		Choblet choblet = Choblet.getInstance();
		// A visit at sit-down place 102 shows the "All set" dialog with the card code, and the
		// server then reports 10 points there.
		open(place("102")).findViewById(R.id.useWoblet).performClick();
		assertEquals(choblet.getFormattedCardCode(), text(dialogTitled("All set"), R.id.textAccountNumber));
		assertEquals(10, place("102").getInt("pointsEarned"));

		// At place 103 the visit shows a QR code instead, and it decodes to a JSON object carrying
		// the user's email.
		open(place("103")).findViewById(R.id.useWoblet).performClick();
		Dialog qr = dialogTitled("Show your code");
		assertEquals(choblet.getFormattedCardCode(), text(qr, R.id.textAccountNumber));
		assertEquals(new JSONObject().put("UserEmail", choblet.getEmail()).toString(), qrText(qr));

		// The place is fetched before the email is cleared, because places() looks it up by the
		// stored email.
		JSONObject place = place("103");
		// With an empty email the visit button starts StartupMenu instead of visiting.
		choblet.setEmail("");
		LocationDetailController screen = open(place);
		screen.findViewById(R.id.useWoblet).performClick();
		assertEquals(StartupMenu.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void redeemRewardSpendsPointsOrSaysWhyNot() throws Exception {
		logIn(true);
		// Request 259 is posted twice for place 102, so the fresh user reaches the 20 points noted
		// below.
		for (int i = 0; i < 2; i++)
			post(new JSONObject().put("requestID", 259).put("token", Choblet.getInstance().getToken()).put("locationID", "102"));
		JSONObject place = place("102"); // 20 points; rewards cost 20 and 60
		final LocationDetailController screen = open(place);
		// Row 1 costs 60, more than the 20 held, so the screen refuses with a toast.
		reward(screen, 1).performClick();
		assertEquals("You do not have enough points for this reward yet.", ShadowToast.getTextOfLatestToast());

		// Row 0 costs 20. After confirming, the screen's total drops to 20 - 20 = 0, the "All set"
		// dialog appears, and the server agrees with 0.
		reward(screen, 0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> "0".equals(text(screen, R.id.userPoints)));
		assertEquals(0, screen.pointsCircle.m_pointsEarned);
		dialogTitled("All set");
		assertEquals(0, place("102").getInt("pointsEarned"));

		// The same screen again: those points are spent.
		ShadowToast.reset();
		// The toasts were reset, so only a new toast can pass the check below. The screen's own
		// total is now 0, so it refuses without a server answer, and idling runs the posted work.
		reward(screen, 0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("You do not have enough points for this reward yet.", ShadowToast.getTextOfLatestToast());
		assertEquals("0", text(screen, R.id.userPoints));

		// A screen still showing the old total: the server refuses.
		reward(open(place), 0).performClick();
		// A new screen built from the old place JSON still shows 20 points and passes its own
		// check. The server then refuses, and the screen shows the failure toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("Sorry, the reward could not be redeemed.");
	}

	@Test
	public void favouriteButtonTogglesTheFavourite() throws Exception {
		logIn(true);
		LocationDetailController screen = open(place("103"));
		ImageView favorite = (ImageView) screen.findViewById(R.id.favorite);
		// getCreatedFromResId tells which drawable is shown: grey for a place that is not a
		// favourite.
		assertEquals(R.drawable.favorite_grey, shadowOf(favorite.getDrawable()).getCreatedFromResId());
		favorite.performClick();
		// Waits until the latest dialog, the one shown while the request runs, has closed before
		// reading the server's state.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("1", place("103").getString("isFavorite"));

		// A screen reopened from the fetched place shows the filled icon. Tapping it clears the
		// favourite on the server and turns this screen's icon grey again.
		screen = open(place("103"));
		favorite = (ImageView) screen.findViewById(R.id.favorite);
		assertEquals(R.drawable.favorite, shadowOf(favorite.getDrawable()).getCreatedFromResId());
		favorite.performClick();
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("0", place("103").getString("isFavorite"));
		assertEquals(R.drawable.favorite_grey, shadowOf(favorite.getDrawable()).getCreatedFromResId());
	}

	/**
	 * The page link shared for place 103, used by both test classes.
	 */
	static final String LINK = "http://share.example/location.html?locationID=103";

	/** Taps share in the screen's action bar, then the dialog's item; returns what was started. */
	static Intent share(Activity screen, int item) {
		// The share action is the view with id imgSearch in the action bar's custom view. Tapping
		// it opens a list dialog that must have exactly four items.
		screen.getActionBar().getCustomView().findViewById(R.id.imgSearch).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(item);
		// Returns the next started activity, or null when the chosen item started nothing.
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void shareReachesFacebookTwitterAndWeChat() throws Exception {
		logIn(false);
		LocationDetailController screen = open(place("103"));
		Intent facebook = share(screen, 0);
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		// The Facebook item opens the sharer URL with LINK encoded as its u parameter.
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(LINK), facebook.getDataString());

		// With no app resolving a plain-text ACTION_SEND, item 1 starts nothing and shows a toast.
		assertNull(share(screen, 1));
		assertEquals("App is not installed", ShadowToast.getTextOfLatestToast());
		// Registering this ResolveInfo lets the package manager resolve the send intent to that
		// component. Item 1 then targets it and sends LINK as the text.
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.android.Composer";
		shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
		Intent tweet = share(screen, 1);
		assertEquals(new ComponentName("com.twitter.android", "com.twitter.android.Composer"), tweet.getComponent());
		assertEquals(LINK, tweet.getStringExtra(Intent.EXTRA_TEXT));

		// Once a package with this name is installed, items 2 and 3 send to it: the place name, a
		// newline, then LINK. The scene extra is timeline for item 2 and session for item 3, and
		// -1 means the extra is missing.
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(screen.getPackageManager()).installPackage(weChat);
		for (int item = 2; item <= 3; item++) {
			Intent send = share(screen, item);
			assertEquals("com.tencent.mm", send.getPackage());
			assertEquals("Blue Ladder Bar\n" + LINK, send.getStringExtra(Intent.EXTRA_TEXT));
			assertEquals(item == 2 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession,
					send.getIntExtra("scene", -1));
		}
	}
}
