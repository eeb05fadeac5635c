package com.pridelia.choblet;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.pridelia.choblet.location.CurrentLocationManager;

/**
 * The application. It keeps the log-in and the profile in the default SharedPreferences, so a
 * stored log-in survives a restart, and hands calls on to the collection screen. It sets the
 * location client going at start, so the first places request already carries the device's fix.
 */
public class Choblet extends Application {

	private static Choblet s_instance;

	private static final String KEY_EMAIL = "email";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_TOTAL_SAVINGS = "totalSavings";
	private static final String KEY_CARD_CODE = "cardCode";
	private static final String[] SESSION_KEYS = { KEY_EMAIL, KEY_PASSWORD, KEY_TOKEN,
			KEY_TOTAL_SAVINGS, KEY_CARD_CODE, "totalDonations", "loginCount", "defaultTipPercent",
			"userType", "hasPhoto", "zipCode", "schoolID", "regionID", "firstName", "lastName" };

	private CollectionActivity m_collectionActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		s_instance = this;
		CurrentLocationManager.get(this).start();
	}

	public static Choblet getInstance() {
		return s_instance;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	private String get(String key) {
		return prefs().getString(key, "");
	}

	private void set(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	public String getEmail() { return get(KEY_EMAIL); }
	public void setEmail(String email) { set(KEY_EMAIL, email); }
	public String getPassword() { return get(KEY_PASSWORD); }
	public void setPassword(String password) { set(KEY_PASSWORD, password); }
	/** Never null: "" when no token is stored. */
	public String getToken() { return get(KEY_TOKEN); }
	public void setToken(String token) { set(KEY_TOKEN, token); }
	public String getTotalSavings() { return get(KEY_TOTAL_SAVINGS); }
	public void setTotalSavings(String value) { set(KEY_TOTAL_SAVINGS, value); }
	public void setTotalDonations(String value) { set("totalDonations", value); }
	public void setLoginCount(String value) { set("loginCount", value); }
	public void setDefaultTipPercent(String value) { set("defaultTipPercent", value); }
	public void setUserType(String value) { set("userType", value); }
	public void setHasPhoto(String value) { set("hasPhoto", value); }
	public void setZipCode(String value) { set("zipCode", value); }
	public void setSchoolID(String value) { set("schoolID", value); }
	public void setRegionID(String value) { set("regionID", value); }
	public void setCardCode(String value) { set(KEY_CARD_CODE, value); }
	public void setFirstName(String value) { set("firstName", value); }
	public void setLastName(String value) { set("lastName", value); }

	/** A guest has no stored email; the guest button clears it. */
	public boolean isGuestUser() {
		return getEmail().isEmpty();
	}

	/** Clears the session and the profile. */
	public void signOut() {
		SharedPreferences.Editor editor = prefs().edit();
		for (String key : SESSION_KEYS)
			editor.remove(key);
		editor.apply();
	}

	/** The card code in groups of four, e.g. "1234 5678 9012 3456". */
	public String getFormattedCardCode() {
		String code = get(KEY_CARD_CODE);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < code.length(); i += 4) {
			if (i > 0)
				sb.append(' ');
			sb.append(code, i, Math.min(i + 4, code.length()));
		}
		return sb.toString();
	}

	public void setCollectionActivity(CollectionActivity activity) {
		m_collectionActivity = activity;
	}

	public void updateActionBarButtons() {
		if (m_collectionActivity != null)
			m_collectionActivity.updateActionBarButtons();
	}

	/** Brings StartupMenu to the front and finishes the caller. */
	public void returnToStartup(Activity activity) {
		Intent intent = new Intent(activity, StartupMenu.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	/** True when the GPS or the network location provider is on. */
	public static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/** Widens the bounds about their centre to at least minSpan degrees each way. */
	public static LatLngBounds ensureMinimumBounds(LatLngBounds bounds, double minSpan) {
		double halfLatSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, minSpan) / 2;
		double halfLonSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, minSpan) / 2;
		LatLng center = bounds.getCenter();
		return new LatLngBounds(new LatLng(center.latitude - halfLatSpan, center.longitude - halfLonSpan),
				new LatLng(center.latitude + halfLatSpan, center.longitude + halfLonSpan));
	}
}
