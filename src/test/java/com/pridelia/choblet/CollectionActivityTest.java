package com.pridelia.choblet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pridelia.choblet.location.CurrentLocationManager;
import com.pridelia.choblet.service.GetLocationsServiceTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The collection screen's places and deals pages against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {

	/**
	 * rows() puts this value in place of an ad row's text.
	 */
	private static final String AD = "ad";
	private final Application app = RuntimeEnvironment.getApplication();
	private Choblet choblet;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		choblet = Choblet.getInstance();
		// Cleared before each test so that the singleton binds to this test's application rather
		// than to one left from an earlier test.
		resetLocationManager();
	}

	@After
	public void tearDown() throws Exception {
		// AdInterval is static. Restoring 10 keeps a test that changed it from moving the ad rows
		// in later tests.
		LocationListFragment.AdInterval = 10;
		resetLocationManager();
	}

	@Test
	public void placesNearestFirstWithAdRowPullToRefreshAndTap() throws Exception {
		demo();
		CollectionActivity a = open().get();
		LocationListFragment places = page(a, LocationListFragment.class);
		// With an interval of 10, the ten nearest places come before the ad row at index 10, and
		// the two remaining places follow it.
		assertEquals(Arrays.asList("LANTERN NOODLE HOUSE", "PAPER CRANE TEA ROOM", "COPPER KETTLE DINER",
				"BLUE LADDER BAR", "VELVET FIG LOUNGE", "SAFFRON TABLE", "HARBOR LIGHT OYSTER ROOM",
				"MORNING FINCH CAFE", "GREENWAY BAKERY", "RIVERSIDE SMOKEHOUSE", AD, "PIER NINE COFFEE",
				"NIGHT OWL TAPROOM"), rows(places, R.id.location_name));
		View row = row(places, 0);
		// The fields are joined with | so that a single assert shows every field of the row when
		// one of them differs.
		assertEquals("Restaurant|0.1 mi, New York|$|$$$$|Hand-pulled daily", text(row, R.id.place_type) + "|"
				+ text(row, R.id.deal_list_exp) + "|" + text(row, R.id.priceOn) + "|" + text(row, R.id.priceOff)
				+ "|" + text(row, R.id.location_banner));
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgModeWireless).getVisibility());
		row = row(places, 4);
		assertEquals(View.GONE, row.findViewById(R.id.location_banner).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgModeQRCode).getVisibility());
		row = row(places, 10);
		assertEquals("This is a test ad.|Test advertiser", text(row, R.id.ad_desc) + "|" + text(row, R.id.ad_advert));

		// The user moves to Jersey City and pulls the list down; Robolectric draws no frames,
		// which end a pull, so the pull is handed to the layout's listener.
		moveTo(40.7178, -74.034);
		SwipeRefreshLayout swipe = places.getView().findViewById(R.id.layoutSwipeRefresh);
		// The listener is read by reflection because SwipeRefreshLayout has no getter for its
		// refresh listener.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		settle();
		// Once settle returns, the refresh request has finished, so the spinner must be off and
		// the list must be re-sorted from the new fix, with PIER NINE COFFEE now first.
		assertFalse(swipe.isRefreshing());
		assertEquals("PIER NINE COFFEE", rows(places, R.id.location_name).get(0));

		ListView list = places.getListView();
		// Tapping the first row opens the detail screen with that place as JSON, and locationID
		// 112 ties it to the new first row.
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		assertEquals("112", opened(a, LocationDetailController.class, "choblet.LOCATION").getString("locationID"));
	}

	@Test
	public void anAdFollowsEveryIntervalOfEntriesAdsNotCounted() throws Exception {
		// With an interval of 5, the ads land at indexes 5 and 11: five places, an ad, five
		// places, an ad, then two places. The ad does not count towards the next five. The deals
		// page has nine deals, so five deals, an ad and four deals make 10 rows.
		LocationListFragment.AdInterval = 5;
		demo();
		CollectionActivity a = open().get();
		List<String> places = rows(page(a, LocationListFragment.class), R.id.location_name);
		assertEquals(AD, places.get(5));
		assertEquals(AD, places.get(11));
		List<String> deals = rows(page(a, DealListFragment.class), R.id.textDealName);
		assertEquals(10, deals.size());
		assertEquals(AD, deals.get(5));
	}

	@Test
	public void typeTabsAreaAndSearchFilterBothPages() throws Exception {
		demo();
		CollectionActivity a = open().get();
		LocationListFragment places = page(a, LocationListFragment.class);
		DealListFragment deals = page(a, DealListFragment.class);
		ViewGroup tabs = a.findViewById(R.id.placeTabStrip);
		List<String> types = new ArrayList<>();
		for (int i = 0; i < tabs.getChildCount(); i++)
			types.add(((TextView) tabs.getChildAt(i)).getText().toString());
		assertEquals(Arrays.asList("All", "Bakery", "Bar", "Cafe", "Restaurant"), types);

		// Tab index 2 is Bar, so both pages narrow to the bar places and their one deal.
		tabs.getChildAt(2).performClick();
		assertEquals(Arrays.asList("BLUE LADDER BAR", "VELVET FIG LOUNGE", "NIGHT OWL TAPROOM"),
				rows(places, R.id.location_name));
		assertEquals(Arrays.asList("HALF-PRICE FIRST COCKTAIL"), rows(deals, R.id.textDealName));

		// The region filter combines with the Bar tab, so only the Williamsburg bar remains.
		// Switching back to All then leaves just Williamsburg's deals.
		a.getActionBar().getCustomView().findViewById(R.id.imgRegions).performClick();
		Spinner areas = a.findViewById(R.id.region_area);
		for (int i = 0; i < areas.getCount(); i++)
			if (areas.getItemAtPosition(i).equals("Williamsburg"))
				areas.setSelection(i);
		a.findViewById(R.id.regions_go).performClick();
		assertEquals(Arrays.asList("NIGHT OWL TAPROOM"), rows(places, R.id.location_name));
		tabs.getChildAt(0).performClick();
		assertEquals(Arrays.asList("KIDS EAT FREE ON SUNDAYS", "FREE DESSERT WITH A PLATTER"),
				rows(deals, R.id.textDealName));

		// Search filters as the text changes, with no submit step, and "Smoke" matches one place
		// name.
		a.getActionBar().getCustomView().findViewById(R.id.imgSearch).performClick();
		((TextView) a.findViewById(R.id.editSearchText)).setText("Smoke");
		assertEquals(Arrays.asList("RIVERSIDE SMOKEHOUSE"), rows(places, R.id.location_name));
	}

	@Test
	public void mapMarkerPerEntryWindowOpensPlaceOrOffersDeal() throws Exception {
		demo();
		CollectionActivity a = open().get();
		a.findViewById(R.id.toggleMap).performClick();
		ViewGroup map = a.findViewById(R.id.mapViewLocations);
		// The map holds one TextView child per marker, and 12 matches the twelve places, ad rows
		// not counted.
		assertEquals(12, map.getChildCount());
		View window = tapMarker(map, "Saffron Table");
		assertEquals("Saffron Table", text(window, R.id.textName));
		window.performClick();
		assertEquals("111", opened(a, LocationDetailController.class, "choblet.LOCATION").getString("locationID"));
		((ViewGroup) a.findViewById(R.id.placeTabStrip)).getChildAt(2).performClick();
		// After the Bar tab, the places map keeps only the three bar markers.
		assertEquals(3, map.getChildCount());

		// The deals map shows markers only for places with a deal, so with the Bar filter still
		// on, one marker remains.
		ViewGroup dealMap = dealsMap(a);
		assertEquals(1, dealMap.getChildCount());
		window = tapMarker(dealMap, "Blue Ladder Bar");
		assertEquals("Blue Ladder Bar", text(window, R.id.textName));
		window.performClick();
		// On the deals map the info window offers to redeem the deal instead of opening the place.
		assertEquals(app.getString(R.string.redeemDealTitle),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void dealsByPlaceAndEndDateEmptyStatesAndTap() throws Exception {
		demo();
		CollectionActivity a = open().get();
		DealListFragment deals = page(a, DealListFragment.class);
		assertEquals(Arrays.asList("FREE SOUP WITH ANY NOODLE BOWL", "FREE BUN WITH ANY TEA POT",
				"TWO-FOR-ONE PANCAKES", "20% OFF WEEKNIGHT DINNER", "HALF-PRICE FIRST COCKTAIL",
				"FREE CHOWDER WITH ANY ENTREE", "KIDS EAT FREE ON SUNDAYS", "FREE DESSERT WITH A PLATTER",
				"FREE REFILL ALL DAY"), rows(deals, R.id.textDealName));
		// Deal rows show the distance and city of their place.
		assertEquals("0.1 mi, New York", text(row(deals, 0), R.id.deal_location));

		// An active search with no match shows vwEmptyMessage, which is kept apart from vwNoDeals,
		// the view used when there are no deals at all.
		a.findViewById(R.id.radioDeals).performClick();
		((TextView) a.findViewById(R.id.editSearchText)).setText("zzz");
		assertEquals(View.VISIBLE, deals.getView().findViewById(R.id.vwEmptyMessage).getVisibility());
		assertEquals(View.GONE, deals.getView().findViewById(R.id.vwNoDeals).getVisibility());
		((TextView) a.findViewById(R.id.editSearchText)).setText("");
		ListView list = deals.getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("503", opened(a, DealDetailActivity.class, "choblet.DEAL").getString("dealID"));

		// A fresh screen opened from this fix loads no places and therefore no deals, so the
		// no-deals view shows instead of the search-empty one.
		moveTo(51.5074, -0.1278);  // London: no place near
		deals = page(open().get(), DealListFragment.class);
		assertEquals(View.VISIBLE, deals.getView().findViewById(R.id.vwNoDeals).getVisibility());
		assertEquals(View.GONE, deals.getView().findViewById(R.id.vwEmptyMessage).getVisibility());
	}

	@Test
	public void redeemFromDealsMapQrWirelessRefusalAndGuest() throws Exception {
		// Redeeming changes server state, so this test uses a fresh account whose deals are still
		// unredeemed.
		newUser();
		CollectionActivity a = open().get();
		ViewGroup map = dealsMap(a);
		// A QR-mode place answers the redeem with a dialog showing the code and the card number in
		// groups of four. A wireless place redeems through the server, and a second try gets the
		// server's refusal as a toast.
		redeem(map, "Paper Crane Tea Room");
		Dialog qr = ShadowDialog.getLatestDialog();
		assertTrue(qr.isShowing());
		assertNotNull(((ImageView) qr.findViewById(R.id.QRCode)).getDrawable());
		assertEquals(choblet.getFormattedCardCode(), text(qr.findViewById(R.id.textAccountNumber), 0));
		qr.findViewById(R.id.btnClose).performClick();
		assertFalse(qr.isShowing());
		redeem(map, "Lantern Noodle House");
		assertEquals(app.getString(R.string.wirelessDealRedemptionSuccess), ShadowToast.getTextOfLatestToast());
		redeem(map, "Lantern Noodle House");
		assertEquals("Deal already redeemed", ShadowToast.getTextOfLatestToast());

		// With no stored email the user counts as a guest, so a marker tap sends them to
		// StartupMenu and finishes the collection screen.
		choblet.signOut();  // a guest
		CollectionActivity guest = open().get();
		tapMarker(dealsMap(guest), "Lantern Noodle House").performClick();
		opened(guest, StartupMenu.class, null);
		assertTrue(guest.isFinishing());
	}

	@Test
	public void overlayWhenLastTransactionOldOrNoneNotRecentTapRemoves() throws Exception {
		demo();  // last transaction 2026-09-14
		CollectionActivity a = open().get();
		// The touch goes to the overlay's parent. After a second of looper time, the overlay view
		// must be gone from the layout.
		View overlay = (View) a.findViewById(R.id.vwOverlay).getParent();
		long now = SystemClock.uptimeMillis();
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(a.findViewById(R.id.vwOverlay));

		// A fresh user has no transaction, so the overlay shows. Request 252 for deal 510 then
		// gives them a recent transaction, and the next screen opened shows no overlay.
		newUser();
		assertNotNull(open().get().findViewById(R.id.vwOverlay));
		services.post(app, new JSONObject().put("requestID", 252).put("username", choblet.getEmail())
				.put("token", choblet.getToken()).put("dealID", "510"));
		assertNull(open().get().findViewById(R.id.vwOverlay));
	}

	@Test
	public void locationServicesOffOffersSettings() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		try {
			demo();
			ActivityController<CollectionActivity> screen = open();
			CollectionActivity a = screen.get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.locationServicesNotAvailableTitle), shadowOf(dialog).getTitle().toString());
			// The positive button must open the system location settings.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

			// A closed screen checks location services no more.
			screen.pause().stop().destroy();
			// Both fake looper time and real time pass after destroy, covering a timer on either
			// clock, and the latest dialog must still be the first one.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			Thread.sleep(2500);
			shadowOf(Looper.getMainLooper()).idle();
			assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			// The screen's timer outlives the test and checks this LocationManager.
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		}
	}

	@Test
	public void backFromBackgroundFirstPageAndTransactionsFetched() throws Exception {
		demo();
		ActivityController<CollectionActivity> screen = open();
		CollectionActivity a = screen.get();
		// The deals radio button moves the pager to page 1.
		a.findViewById(R.id.radioDeals).performClick();
		ViewPager pager = a.findViewById(R.id.collectionPager);
		assertEquals(1, pager.getCurrentItem());

		ShadowLog.clear();
		screen.pause().stop();
		// UI_HIDDEN marks the move to the background. On return the screen goes back to the first
		// page, titles it Places and fetches the transactions again.
		a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		screen.restart().start().resume();
		settle();
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Places", text(a.getActionBar().getCustomView(), R.id.textTitle));
		// FetchTransactionsTask logs its request under this tag
		assertTrue(ShadowLog.getLogsForTag("AutoLoginTask").stream().anyMatch(l -> l.msg.contains("requestID 254")));
		// The same captured logs must not contain the session token.
		TestSupport.assertTokenNotLogged();
	}

	// ---- helpers

	private void demo() throws Exception {
		logIn("demo@example.com", "password1");
	}

	private void logIn(String email, String password) throws Exception {
		// Request 255 logs in. The profile's UUID is stored as the session token, and cardCode
		// feeds the account number in the QR dialog.
		JSONObject profile = services.post(app, new JSONObject().put("requestID", 255).put("username", email)
				.put("password", password).put("deviceID", "test")).getJSONObject("body");
		choblet.setEmail(email);
		choblet.setToken(profile.getString("UUID"));
		choblet.setCardCode(profile.getString("cardCode"));
	}

	/** Server state changes go to a user of the test's own. */
	private void newUser() throws Exception {
		// A random address means each run registers an account that no earlier run has touched.
		String email = "collection-" + UUID.randomUUID() + "@example.com";
		services.post(app, new JSONObject().put("requestID", 246).put("email", email).put("password", "secret1")
				.put("firstName", "Col").put("lastName", "Tester").put("zip", "10002").put("deviceID", "test"));
		logIn(email, "secret1");
	}

	/** Loads the places as the log-in does, then opens the collection screen. */
	private ActivityController<CollectionActivity> open() throws Exception {
		AtomicBoolean loaded = new AtomicBoolean();
		// The callback only flags completion, and waitFor polls until the background task has
		// reported.
		new GetLocationsServiceTask(app, status -> loaded.set(true), choblet.getEmail(), false).execute();
		TestSupport.waitFor(loaded::get);
		// setup takes the activity through create, start and resume, so the screen's own first
		// requests start here, and settle waits for them.
		ActivityController<CollectionActivity> screen = Robolectric.buildActivity(CollectionActivity.class).setup();
		settle();
		return screen;
	}

	/** Waits for the AsyncTasks started so far (run one at a time) and their results. */
	private static void settle() throws Exception {
		// Two rounds are needed because a result delivered on the main looper can start one more
		// task. The first round finishes the queued tasks and delivers their results, and the
		// second covers any task those results started.
		for (int i = 0; i < 2; i++) {
			AtomicBoolean done = new AtomicBoolean();
			// The no-op is queued behind the tasks already on the serial executor, so it runs only
			// after they finish.
			AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
			TestSupport.waitFor(done::get);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The device's fix, handed over once Play services connects. */
	private void moveTo(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// CurrentLocationManager takes this shadow's last known fix when start connects, and
		// idling the looper delivers it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		CurrentLocationManager.get(app).start();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** CurrentLocationManager is a static singleton: let it start afresh on this test's app. */
	private static void resetLocationManager() throws Exception {
		// Clearing the static instance field makes the next get build a new manager.
		Field instance = CurrentLocationManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static ViewGroup dealsMap(CollectionActivity a) {
		a.findViewById(R.id.radioDeals).performClick();
		a.findViewById(R.id.toggleMap).performClick();
		return a.findViewById(R.id.mapViewDeals);
	}

	private void redeem(ViewGroup map, String place) throws Exception {
		tapMarker(map, place).performClick();
		// The positive button confirms the redemption, and settle waits for the request and the
		// toast or dialog that answers it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Taps the marker with that title and returns the info window it opened. */
	private static View tapMarker(ViewGroup map, String title) {
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i) instanceof TextView && title.equals(text(map.getChildAt(i), 0))) {
				map.getChildAt(i).performClick();
				// Tapping a marker adds its info window as the map's last child.
				return map.getChildAt(map.getChildCount() - 1);
			}
		throw new AssertionError("no marker " + title);
	}

	private static JSONObject opened(CollectionActivity a, Class<?> screen, String extra) throws Exception {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call checks the
		// next screen that was started.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The extra holds a JSON string. Passing null for extra checks only which screen was
		// started.
		return extra == null ? null : new JSONObject(intent.getStringExtra(extra));
	}

	private static <T> T page(CollectionActivity a, Class<T> type) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		throw new AssertionError("no page " + type);
	}

	private static View row(ListFragment page, int position) {
		ListView list = page.getListView();
		// Each row is built fresh through the adapter, so rows outside the visible part of the
		// list can be read too.
		return list.getAdapter().getView(position, null, list);
	}

	/** The text of that view in each row of the page's list, AD for an ad row. */
	private static List<String> rows(ListFragment page, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < page.getListView().getAdapter().getCount(); i++) {
			View row = row(page, i);
			// An ad row is recognised by its ad_ad view.
			texts.add(row.findViewById(R.id.ad_ad) != null ? AD : text(row, id));
		}
		return texts;
	}

	/** The text of the view with that id inside view (0: view itself). */
	private static String text(View view, int id) {
		return ((TextView) (id == 0 ? view : view.findViewById(id))).getText().toString();
	}
}
