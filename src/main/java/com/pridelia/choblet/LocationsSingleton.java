/*
 * Holds the app's one shared list of location JSON objects and answers lookups and edits on it.
 * setLocations stores the list sorted nearest first. The lookup and edit methods scan it in order
 * and change the matching object in place, so every holder of that object sees the change.
 * getDeals flattens each location's deals into one list and copies location fields onto each deal.
 * The first call to get creates the instance with its Context, and later calls ignore their
 * argument.
 */
package com.pridelia.choblet;

import android.content.Context;
import android.util.Log;

import com.pridelia.choblet.util.AndroidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationsSingleton {

	//Private members
	private static final String TAG = "Locations Singleton";
	private Context mAppContext;
	private static LocationsSingleton singleton;
	private ArrayList<JSONObject> locations;
	/**
	 * True at the first location whose "deals" array has at least one entry. A location with no
	 * "deals" key throws, is logged and skipped, so an empty list gives false.
	 */
	public boolean isDealsExist(){
		boolean hasDeals = false;
		for(JSONObject location: locations){
			try {
				JSONArray preDeals = location.getJSONArray("deals");
				int len = preDeals.length();
				if(len > 0){
					hasDeals = true;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return hasDeals;
	}
	private LocationsSingleton(Context appContext) {
		mAppContext = appContext;
		locations = new ArrayList<JSONObject>();

	}

	/**
	 * Lazily creates the instance on first call. The Context passed then is the one kept, and
	 * later arguments are ignored.
	 */
	public static LocationsSingleton get(Context c) {
		if (singleton == null) {
			singleton = new LocationsSingleton(c);
		}

		return singleton;
	}

	/**
	 * Returns the live list, not a copy, so a caller's changes reach every other user.
	 */
	public ArrayList<JSONObject> getLocations() {
		return locations;
	}

	public void setLocations(ArrayList<JSONObject> locations) {
		// Sorts the caller's list in place and keeps that same list, so the caller's reference
		// shares the singleton's ordering and later edits.
		Collections.sort(locations, new LocationComparator());
		this.locations = locations;
	}

	/**
	 * Orders deals by "endDate", earliest first. A deal without one counts as ending now, and a
	 * JSONException makes the pair compare equal.
	 */
	public class DealComparator implements Comparator<JSONObject> {
	    @Override public int compare(JSONObject lhs, JSONObject rhs) {
	        int result = 0;
	 
	        try {
                String d1 = null, d2 = null;
                if (lhs.has("endDate"))
                	d1 = lhs.getString("endDate");
                if (rhs.has("endDate"))
                	d2 = rhs.getString("endDate");
                Date date1 = d1 == null ? new Date() : AndroidUtils.parseDate(d1);
                Date date2 = d2 == null ? new Date() : AndroidUtils.parseDate(d2);
                result = date1.compareTo(date2);
	        } catch (JSONException e) {
	            // Exception Thrown. Return default value 0.
	        }
	 
	        return result;
	    }
	}
	public class LocationComparator implements Comparator<JSONObject> {
	    @Override public int compare(JSONObject lhs, JSONObject rhs) {
	        int result = 0;
	 
	        try {
                // A missing "distance" counts as 0, so such locations sort first. For example,
                // distances 2.5 and 0.8 give 1, which puts 0.8 ahead.
                double d1 = 0, d2 = 0;
                if (lhs.has("distance"))
                	d1 = lhs.getDouble("distance");
                if (rhs.has("distance"))
                	d2 = rhs.getDouble("distance");

	            if (d1 != d2) 
	                result = d1 < d2 ? -1 : 1;
	        } catch (JSONException e) {
	            // Exception Thrown. Return default value 0.
	        }
	 
	        return result;
	    }
	}
	public JSONObject getLocation(String id) {
		// A location without "locationID" throws in getString, is logged and skipped, and the scan
		// goes on. No match gives null.
		for (JSONObject location : locations) {
			try {
				String locationID = location.getString("locationID");
				if (locationID == null)
					continue;
				if (locationID.equals(id)) {					
					return location;
				}
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
		}
		return null;
	}
	public JSONObject favoriteLocation(String id) {
		for (JSONObject location : locations) {
			try {
				// Matches only when the stored value equals id as a String. A missing key throws
				// and that location is skipped. "isFavorite" is stored as the string "1", and
				// unfavoriteLocation writes "0".
				if (location.get("locationID").equals(id)) {
					location.put("isFavorite", "1");
					return location;
				}
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
		}
		return null;
	}

	public JSONObject updatePoints(String id, Integer points) {
		for (JSONObject location : locations) {
			try {
				if (location.get("locationID").equals(id)) {
					// Overwrites "pointsEarned" on the shared object and returns it, or returns
					// null when no location matches.
					location.put("pointsEarned", points);
					return location;
				}
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
		}
		return null;
	}

	public JSONObject unfavoriteLocation(String id) {
		for (JSONObject location : locations) {
			try {
				if (location.get("locationID").equals(id)) {
					location.put("isFavorite", "0");
					return location;
				}
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
		}
		return null;
	}


	/**
	 * The result is grouped by location in list order, and each group is sorted by end date.
	 */
	public ArrayList<JSONObject> getDeals(){
		ArrayList<JSONObject> deals = new ArrayList<JSONObject>();
		ArrayList<JSONObject> dealThisLocation = new ArrayList<JSONObject>();
		for(JSONObject location: locations){
			try {
				JSONArray preDeals = location.getJSONArray("deals");
				int len = preDeals.length();
				if(len > 0){
					// If any of these four fields is missing, get throws and the whole location is
					// skipped.
					String imgURL = location.get("appHeaderImg").toString();
					String dist = location.get("distance").toString();
					String locationID = location.get("locationID").toString();
					String placeName = location.get("placeName").toString();
					// The scratch list is reused for each location. addAll below copies its
					// references before the next clear, so earlier groups survive.
					dealThisLocation.clear();
					for(int i =0; i < len;i++){
						try {
							JSONObject deal = preDeals.getJSONObject(i);
							// Writes into the deal objects held by the location's own array, so
							// the location's deals carry these fields too.
							deal.put("logo", imgURL);
							deal.put("distance", dist);
							deal.put("locationID", locationID);
							deal.put("placeName", placeName);
							Log.d(TAG, deal.toString());
							dealThisLocation.add(deal);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Collections.sort(dealThisLocation, new DealComparator());
					deals.addAll(dealThisLocation);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		return deals;
	}

}
