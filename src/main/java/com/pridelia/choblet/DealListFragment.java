/*
 * Shows the deals held by LocationsSingleton in two forms, a filtered list with ad rows mixed in
 * and a map with one marker per deal, and a ViewFlipper switches between them. updateDeals is the
 * central step. It runs when the view is created, after a swipe-to-refresh fetch finishes, and
 * whenever the filter text, place type or area changes. It rebuilds m_listVisibleDeals and the
 * adapter, then the markers and the empty-state views. Markers and camera moves wait until the map
 * reports it has loaded. Tapping a row opens the deal's details, and tapping a marker's info
 * window offers to redeem the deal; the result comes back through the listener callbacks.
 */
package com.pridelia.choblet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.pridelia.choblet.service.GetLocationsServiceTask;
import com.pridelia.choblet.service.GetLocationsServiceTaskListener;
import com.pridelia.choblet.service.RedeemDealTask;
import com.pridelia.choblet.service.RedeemDealTaskListener;
import com.pridelia.choblet.service.RedeemWirelessDealTask;
import com.pridelia.choblet.service.RedeemWirelessDealTaskListener;
import com.pridelia.choblet.util.AdmobFetcher;
import com.pridelia.choblet.util.Fonts;
import com.pridelia.choblet.util.NullSafeUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing the three task listener interfaces lets the location refresh and both redemption
 * tasks report their results back to this fragment.
 */
public class DealListFragment extends ListFragment implements
        IPageFragment,
        GetLocationsServiceTaskListener,
        RedeemDealTaskListener,
        RedeemWirelessDealTaskListener {
    private static final String TAG = "Deal List Fragment";
    /**
     * The app singleton, cached here for the user's email, the formatted card code and action bar
     * updates.
     */
    Choblet choblet = Choblet.getInstance();

    // Main view
    View m_vwRoot;
    /**
     * Child 0 holds the list and child 1 the map; showMap and updateDealsEmptyView depend on these
     * two indexes.
     */
    ViewFlipper m_viewFlipper;

    // Empty message
    View m_vwEmptyMessage;
    /**
     * Shown only when there are no deals at all, while m_vwEmptyMessage covers the case where
     * deals exist but the filters hide every one.
     */
    View m_vwNoDeals;

    // Contents
    DealAdapter m_adapter;
    SwipeRefreshLayout m_layoutSwipeRefresh;

    // Map
    private MapView m_mapView;
    private GoogleMap m_map;
    private LatLngBounds m_bounds;
    /**
     * Set once in onMapLoaded; until then updateMapMarkers and centerMapOnPlaces return without
     * doing anything.
     */
    private boolean m_bMapLoaded = false;
    /**
     * Keyed by dealID so that addDealToMap places at most one marker per deal; cleared on every
     * marker rebuild.
     */
    private final Map<Integer, Marker> m_mapDealIdToMarker = new TreeMap<Integer, Marker>();
    /**
     * Keyed by the map's marker id so the info window callbacks can find the deal behind a tapped
     * marker.
     */
    private final Map<String, JSONObject> m_mapMarkerIdToDeal = new TreeMap<String, JSONObject>();

    /**
     * Every deal from LocationsSingleton, before filtering; its emptiness decides which empty view
     * is shown.
     */
    private ArrayList<JSONObject> m_listDeals;
    /**
     * The deals that passed the filters plus the ad placeholder objects, in the same order as the
     * adapter's items.
     */
    private ArrayList<JSONObject> m_listVisibleDeals;
    /**
     * These three start out null; a null or empty value means that filter is not applied.
     */
    String m_strFilter;
    String m_currentPlaceType = null;
    String m_currentPlaceArea = null;

    private AdmobFetcher m_adFetcher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vgRoot, Bundle savedInstanceState) {
        m_vwRoot = inflater.inflate(R.layout.fragment_deal_list, vgRoot, false);
        m_viewFlipper = (ViewFlipper) m_vwRoot.findViewById(R.id.viewFlipper);

        // Map
        m_mapView = (MapView) m_vwRoot
                .findViewById(R.id.mapViewDeals);
        // A MapView must receive onCreate before getMapAsync is used, which is why this call comes
        // before setUpMap.
        m_mapView.onCreate(savedInstanceState);
        setUpMap();

        // Empty view
        m_vwEmptyMessage = m_vwRoot.findViewById(R.id.vwEmptyMessage);
        m_vwNoDeals = m_vwRoot.findViewById(R.id.vwNoDeals);

        // Contents
        m_adapter = new DealAdapter();
        this.setListAdapter(m_adapter);
        // This has to run after the flipper and both empty views are looked up, because
        // updateDeals ends in updateDealsEmptyView, which reads them.
        updateDeals();

        // Swipe to refresh
        m_layoutSwipeRefresh = (SwipeRefreshLayout) m_vwRoot.findViewById(R.id.layoutSwipeRefresh);
        m_layoutSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Start fetching data
                new GetLocationsServiceTask(m_vwRoot.getContext(), DealListFragment.this, choblet.getEmail(), true).execute();
                m_layoutSwipeRefresh.setRefreshing(true);
            }
        });

        return m_vwRoot;
    }

    private void setUpMap() {
        if (m_mapView != null) {
            m_mapView.getMapAsync(
                    new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            // Stored so that later marker and camera updates can reach the map;
                            // they still wait for the load callback below.
                            m_map = googleMap;

                            // Disable map controls and gestures
                            UiSettings uiSettings = m_map.getUiSettings();
                            uiSettings.setZoomControlsEnabled(false);
                            uiSettings.setCompassEnabled(false);
                            uiSettings.setRotateGesturesEnabled(false);
                            uiSettings.setTiltGesturesEnabled(false);

                            m_map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                @Override
                                public View getInfoWindow(Marker marker) {
                                    // Returning null here lets the map fall back to
                                    // getInfoContents, and then to its default window, as happens
                                    // for a deal with no placeName.
                                    PlaceInfoView view = null;

                                    JSONObject deal = m_mapMarkerIdToDeal.get(marker.getId());
                                    if (deal != null) {
                                        String strPlaceName = null;
                                        try {
                                            strPlaceName = deal.getString("placeName");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        if (strPlaceName != null)
                                            view = new PlaceInfoView(m_vwRoot.getContext(), strPlaceName);
                                    }

                                    return view;
                                }

                                @Override
                                public View getInfoContents(Marker marker) {
                                    return null;
                                }
                            });
                            m_map.setOnMapClickListener(
                                    new GoogleMap.OnMapClickListener() {
                                        @Override
                                        public void onMapClick(LatLng latLng) {
                                        }
                                    }
                            );

                            // Prevent camera from moving when a marker is clicked on
                            m_map.setOnMarkerClickListener(
                                    new GoogleMap.OnMarkerClickListener() {
                                        @Override
                                        public boolean onMarkerClick(Marker marker) {
                                            // Returning true consumes the click, so the map's
                                            // default handling, which moves the camera to the
                                            // marker, is skipped; the info window is opened here
                                            // instead.
                                            marker.showInfoWindow();
                                            return true;
                                        }
                                    }
                            );

                            m_map.setOnInfoWindowClickListener(
                                    new GoogleMap.OnInfoWindowClickListener() {
                                        @Override
                                        public void onInfoWindowClick(Marker marker) {
                                            // Redeem the deal here
                                            final JSONObject deal = m_mapMarkerIdToDeal.get(marker.getId());
                                            if (deal != null) {
                                                // Guest users are sent back to startup instead of
                                                // being offered redemption.
                                                if (Choblet.getInstance().isGuestUser()) {
                                                    Choblet.getInstance().returnToStartup(getActivity());
                                                } else {
                                                    new AlertDialog.Builder(getActivity())
                                                            .setTitle(R.string.redeemDealTitle)
                                                            .setMessage(R.string.redeemDealMessage)
                                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    try {
                                                                        // Redeem the deal
                                                                        String strDealID = deal.getString("dealID");
                                                                        // A sitDown value of 1 selects the wireless
                                                                        // redemption; any other value goes through
                                                                        // RedeemDealTask, whose success opens the QR dialog.
                                                                        if (deal.getInt("sitDown") == 1) {
                                                                            new RedeemWirelessDealTask(DealListFragment.this, getActivity(), strDealID).execute();
                                                                        } else {
                                                                            new RedeemDealTask(DealListFragment.this, getActivity(), strDealID).execute();
                                                                        }
                                                                    } catch (Exception ex) {
                                                                        ex.printStackTrace();
                                                                    }
                                                                }
                                                            })
                                                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // do nothing
                                                                }
                                                            })
                                                            .setIcon(R.drawable.choblet_small_logo)
                                                            .show();
                                                }
                                            }
                                        }
                                    }
                            );
                            m_map.setOnMapLoadedCallback(
                                    new GoogleMap.OnMapLoadedCallback() {
                                        @Override
                                        public void onMapLoaded() {
                                            // The flag makes the first load the only one that
                                            // builds markers and centers the camera; later reloads
                                            // of map tiles leave the view alone.
                                            if (!m_bMapLoaded) {
                                                m_bMapLoaded = true;
                                                updateMapMarkers();
                                                centerMapOnPlaces();
                                            }
                                        }
                                    }
                            );
                        }
                    }
            );
        }
    }


    @Override
    public void onGetLocationsService(Integer result) {
        // Called when a swipe refresh finishes; the result code is not checked, so the list is
        // rebuilt whether or not the fetch succeeded.
        m_layoutSwipeRefresh.setRefreshing(false);

        updateDeals();
    }

    // Returns a location object associated with a deal
    JSONObject getLocationFromDeal(JSONObject deal) {
        JSONObject location = null;

        try {
            // Ad placeholders and deals without a locationID throw here; the exception is caught
            // and null is returned, and callers treat null as no location.
            location = LocationsSingleton.get(getActivity()).getLocation(deal.getString("locationID"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return location;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate(Bundle) called");

        // Allows every operation on the current thread under StrictMode, so thread policy
        // violations are not reported for it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        m_adFetcher = new AdmobFetcher();
        // Ads are fetched ahead of time so that ad rows built by LocationListFragment.getAdView
        // have content to show.
        m_adFetcher.prefetchAds(this.getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // MapView needs each lifecycle call passed on by hand; these overrides forward resume,
        // pause, destroy and low memory.
        if (m_mapView != null) {
            m_mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (m_mapView != null) {
            m_mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (m_mapView != null) {
            m_mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (m_mapView != null) {
            m_mapView.onLowMemory();
        }
    }

    // Adapter for deals
    private class DealAdapter extends ArrayAdapter<JSONObject> {
        public DealAdapter() {
            super(getActivity(), android.R.layout.simple_list_item_1);
        }

        @Override
        public int getViewTypeCount() {
            // There are two row layouts, deals as type 0 and ads as type 1, so the ListView
            // recycles each kind only into its own layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject obj = getItem(position);
            // Only the placeholders made in updateDeals carry an "ad" key; any other object is a
            // deal row.
            if (obj.has("ad")) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vw;

            // Every type other than 1 falls through to the default branch and is drawn as a deal.
            switch (getItemViewType(position)) {
                default:
                    vw = getItemView(position, convertView, parent);
                    break;
                case 1:
                    vw = LocationListFragment.getAdView(getActivity(), m_adFetcher, position, convertView, parent);
                    break;
            }

            return vw;
        }

        private View getItemView(int position, View convertView, ViewGroup parent) {
            // If we weren't given a view inflate one
            if (convertView == null) {
                // Inflated without a parent, so the list item's root layout parameters come from
                // the ListView when it is attached.
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.list_item_deal, null);
            }
            // The divider is cleared each time a deal row is built, so the list shows no
            // separators once any deal row has been drawn.
            getListView().setDivider(null);

            JSONObject deal = getItem(position);
            JSONObject location = getLocationFromDeal(deal);

            try {
                // Name
                TextView locName = (TextView) convertView.findViewById(R.id.location_name);
                TextView priceOn = (TextView) convertView.findViewById(R.id.priceOn);
                TextView priceOff = (TextView) convertView.findViewById(R.id.priceOff);
                locName.setTypeface(Fonts.getHelveticaCondensedBold(getContext()));
                priceOn.setTypeface(Fonts.getHelveticaCondensedBold(getContext()));
                priceOff.setTypeface(Fonts.getHelveticaCondensedBold(getContext()));
                String strName = deal.getString("placeName");
                strName = strName.toUpperCase();
                locName.setText(strName);

                // Deal title
                TextView DealName = (TextView) convertView.findViewById(R.id.textDealName);
                String strDealTitle = deal.getString("dealTitle");
                strDealTitle = strDealTitle.toUpperCase();
                DealName.setText(strDealTitle);

                // Distance
                TextView txtLocation = (TextView) convertView.findViewById(R.id.deal_location);
                // The distance is truncated to one decimal place, not rounded: 2.37 becomes
                // (int)23.7 = 23, which gives 2.3 mi.
                double dist = Double.parseDouble(deal.get("distance").toString());
                double roundedDist = (int)(dist*10)/10.0;
                txtLocation.setText(String.valueOf(roundedDist) + " mi");

                // Redemption mode icon
                ImageView imgModeWireless = (ImageView) convertView.findViewById(R.id.imgModeWireless);
                ImageView imgModeQRCode = (ImageView) convertView.findViewById(R.id.imgModeQRCode);

                // Both icons are hidden first because a recycled row may still show the icon of
                // the deal it held before.
                imgModeWireless.setVisibility(View.INVISIBLE);
                imgModeQRCode.setVisibility(View.INVISIBLE);

                if (deal.getInt("sitDown") == 1) {
                    imgModeWireless.setVisibility(View.VISIBLE);
                } else {
                    imgModeQRCode.setVisibility(View.VISIBLE);
                }

                // Location info
                if (location != null) {
                    String city = location.getString("city");
                    // When a location is found, this replaces the distance-only text set above,
                    // for example "2.3 mi, Austin".
                    txtLocation.setText(String.valueOf(roundedDist) + " mi, " + city);

                    // Price
                    String dollars = "$$$$$";
                    // The rating splits five dollar signs into highlighted and dimmed parts: a
                    // rating of 2 gives "$$" on and "$$$" off. A value outside 0 to 5 throws in
                    // substring and lands in the catch below.
                    int priceRating = location.getInt("priceRating");
                    priceOn.setText(dollars.substring(0, priceRating));
                    priceOff.setText(dollars.substring(0, 5 - priceRating));
                }

                // Deal image
                String logoUrl = deal.get("logo").toString();
                ImageView imgDeal = (ImageView) convertView.findViewById(R.id.deal_list_image);
                Picasso.with(getContext()).load(logoUrl)
                        .placeholder(R.drawable.blank_image)
                        .into(imgDeal);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return convertView;
        }
    }

    private void updateDeals() {
        // updateDeals can be reached through setFilter or the refresh callback; before
        // onCreateView has created the adapter there is nothing to fill.
        if (m_adapter == null) return;

        // Update the list
        m_listDeals = LocationsSingleton.get(getActivity()).getDeals();
        m_listVisibleDeals = new ArrayList<JSONObject>();
        // Change notifications are turned off during the rebuild and sent once by
        // notifyDataSetChanged at the end, so the list is not redrawn for each item.
        m_adapter.setNotifyOnChange(false);
        m_adapter.clear();

        for (JSONObject deal : m_listDeals) {
            // Filter based on any entered filter text
            try {
                // getField already lowercases its result and returns "" for a missing field, so
                // the matches below compare lowercase text.
                String strPlaceName = getField(deal, "placeName").toLowerCase();
                getField(deal, "dealTitle").toLowerCase();
                String strDealDesc = getField(deal, "dealDescLong").toLowerCase();
                String strCityName = "";
                String strPlaceType = "";
                String strNeighborhoodName = "";
                String strBottomText = "";
                JSONObject location = getLocationFromDeal(deal);
                if (location != null) {
                    strCityName = getField(location, "city").toLowerCase();
                    strPlaceType = getField(location, "placeType").toLowerCase();
                    strNeighborhoodName = getField(location, "neighborhood");
                    strBottomText = getField(location, "bottomText");
                }

                // If a place type has been selected, then filter on that place type
                if (((m_currentPlaceType != null && m_currentPlaceType.length() > 0) && !strPlaceType.equals(m_currentPlaceType)) ||

                // If a specific neighborhood / area has been selected, then filter by that area
                        ((m_currentPlaceArea != null && m_currentPlaceArea.length() > 0) && !strNeighborhoodName.equals(m_currentPlaceArea)) ||

                        // If filter text has been entered, then apply the filter
                        (!NullSafeUtils.isEmpty(m_strFilter) && !strPlaceName.contains(m_strFilter) && !strDealDesc.contains(m_strFilter) && !strCityName.contains(m_strFilter) && !strPlaceType.contains(m_strFilter) && !strNeighborhoodName.contains(m_strFilter) && !strBottomText.contains(m_strFilter))) {
                    continue;
                }

                m_listVisibleDeals.add(deal);
                m_adapter.add(deal);

                // Place an ad every AdInterval entries
                if (m_listVisibleDeals.size() % (LocationListFragment.AdInterval + 1) == LocationListFragment.AdInterval) {
                    JSONObject ad = new JSONObject();
                    try {
                        ad.put("ad", 1);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    m_listVisibleDeals.add(ad);
                    m_adapter.add(ad);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The map markers and empty views are rebuilt from the same new m_listVisibleDeals so that
        // list and map show the same deals.
        m_adapter.notifyDataSetChanged();
        updateMapMarkers();
        updateDealsEmptyView();
    }

    /**
     * Returns the field converted to lowercase text, or "" if the key is missing or getString
     * fails; it never returns null.
     */
    private String getField(JSONObject obj, String fieldName) {
        String val = "";

        if (!obj.has(fieldName)) return val;
        try {
            val = obj.getString(fieldName).toLowerCase();
        } catch (JSONException ex) {
        }

        return val;
    }

    private void updateDealsEmptyView() {
        // Index 1 is the map; both empty messages stay hidden while the map is showing.
        boolean bMapVisible = (m_viewFlipper.getDisplayedChild() == 1);

        // With no deals at all, only the no-deals view appears. With deals that were all filtered
        // out, only the empty message appears.
        if (m_listDeals.isEmpty() && !bMapVisible) {
            m_vwNoDeals.setVisibility(View.VISIBLE);
            m_vwEmptyMessage.setVisibility(View.GONE);
        } else {
            m_vwNoDeals.setVisibility(View.GONE);
            m_vwEmptyMessage.setVisibility(m_listVisibleDeals.isEmpty() && !bMapVisible ? View.VISIBLE : View.GONE);
        }
    }

    // Add markers for all visible deals
    private void updateMapMarkers() {
        // Runs before the map has loaded are skipped; onMapLoaded calls this again once it is
        // ready.
        if (!m_bMapLoaded) return;

        m_map.clear();
        m_mapDealIdToMarker.clear();
        m_bounds = null;

        // The map stays cleared and m_bounds stays null, so centerMapOnPlaces leaves the camera
        // where it is.
        if (m_listVisibleDeals == null || m_listVisibleDeals.isEmpty()) return;

        // Build a marker for every visible deal
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (JSONObject deal : m_listVisibleDeals) {
            try {
                Marker m = addDealToMap(deal);
                // Ad placeholders, deals without a location and duplicate dealIDs give a null
                // marker; getPosition then throws, the catch skips the entry, and the bounds stay
                // unaffected.
                builder.include(m.getPosition());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        try {
            // When no position was included, build throws, and m_bounds stays null.
            m_bounds = builder.build();
        } catch (Exception ex) {
            // This will throw an exception if no markers were added
            ex.printStackTrace();
        }
    }

    // Add a deal to the map
    private Marker addDealToMap(JSONObject deal) {
        if (deal == null) return null;
        JSONObject location = getLocationFromDeal(deal);
        // Without a location there are no coordinates to place, so no marker is made.
        if (location == null) return null;

        Marker marker = null;
        try {
            int dealID = deal.getInt("dealID");

            // Only add one marker per deal
            if (m_mapDealIdToMarker.containsKey(dealID)) {
                return null;
            }

            String placeName = location.getString("placeName");
            double lat = location.getDouble("lat");
            double lon = location.getDouble("lon");
            Bitmap pin = BitmapFactory.decodeResource(getResources(), R.drawable.pin_deal);

            // Create a marker on the map using simple lat & long
            MarkerOptions mo = new MarkerOptions();
            // Puts the marker's anchor at 76% of the pin image's height and the info window above
            // the image's top edge.
            mo.anchor(0.5f, 0.76f);
            mo.infoWindowAnchor(0.5f, 0.0f);
            mo.position(new LatLng(lat, lon));
            mo.icon(BitmapDescriptorFactory.fromBitmap(pin));
            mo.title(placeName);

            // Add the marker, and save it for later
            marker = m_map.addMarker(mo);
            // Both maps are written together so a marker can be traced back to its deal and a
            // dealID to its marker.
            m_mapMarkerIdToDeal.put(marker.getId(), deal);
            m_mapDealIdToMarker.put(dealID, marker);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return marker;
    }

    private void centerMapOnPlaces() {
        if (!m_bMapLoaded) return;
        // A null m_bounds means no marker was placed in the last rebuild.
        if (m_bounds == null) return;

        // Enforce a minimum size for the bounds
        m_bounds = Choblet.ensureMinimumBounds(m_bounds, 0.04);

        // Move the Camera to fit all the markers
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(m_bounds, 200);
        // Fits the widened bounds into the map view with 200 pixels of padding on each side.
        m_map.moveCamera(cu);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The adapter's item at this position is sent, as a JSON string, to the detail screen.
        JSONObject deal = ((DealAdapter) getListAdapter()).getItem(position);
        Intent intent = new Intent(getActivity(), DealDetailActivity.class);
        try {
            intent.putExtra("choblet.DEAL", deal.toString());
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebinds the visible rows when a launched activity returns, whatever the request or result
     * code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((DealAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void setFilter(String filter) {
        // Rebuilds at once; if the view has not been created yet, updateDeals returns early and
        // the value applies at the next rebuild.
        m_strFilter = filter;
        updateDeals();
    }

    @Override
    public void setPlaceTypeAndArea(String area, String placeType) {
        // Filter on the type or the area
        m_currentPlaceArea = area;
        // The parameter order is area first, then type, the reverse of the field names used here.
        m_currentPlaceType = placeType;
        updateDeals();
    }

    /**
     * This page always asks for the regions, search and map buttons and the places tab.
     */
    @Override
    public boolean showRegionsButton() {
        return true;
    }

    @Override
    public boolean showSearchButton() {
        return true;
    }

    @Override
    public boolean showMapButton() {
        return true;
    }

    @Override
    public boolean showPlacesTab() {
        return true;
    }

    @Override
    public void showMap(boolean bShowMap) {
        // The view only flips when the requested view is not already shown, so repeated calls with
        // the same value do not animate again.
        if (bShowMap && m_viewFlipper.getDisplayedChild() == 0) {
            // View the map
            m_viewFlipper.setInAnimation(m_vwRoot.getContext(), R.anim.slide_in_from_right);
            m_viewFlipper.setOutAnimation(m_vwRoot.getContext(), R.anim.slide_out_to_left);
            m_viewFlipper.showNext();

            // The markers are rebuilt and the camera re-centered each time the map is shown, so it
            // reflects the current filters.
            updateMapMarkers();
            centerMapOnPlaces();
        } else if (!bShowMap && m_viewFlipper.getDisplayedChild() == 1) {
            // Back to the list
            m_viewFlipper.setInAnimation(m_vwRoot.getContext(), R.anim.slide_in_from_left);
            m_viewFlipper.setOutAnimation(m_vwRoot.getContext(), R.anim.slide_out_to_right);
            m_viewFlipper.showPrevious();
        }

        // Runs on every call, even when no flip happened, so the empty views and action bar
        // buttons follow the current child.
        updateDealsEmptyView();
        choblet.updateActionBarButtons();
    }

    //
    // Redeem a deal
    //
    @Override
    public void onRedeemDeal(String status) {
        // The task reports "1" or "true" on success; any other status is shown to the user as
        // text.
        if (status.equals("1") || status.equals("true")) {
            // Show the QR view
            showQR();
        } else {
            Toast.makeText(getActivity(), status, Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onRedeemWirelessDeal(String status) {
        if (status.equals("1") || status.equals("true")) {
            // Success for a wireless deal is only announced with a toast; no QR code is involved.
            Toast.makeText(getActivity(), getString(R.string.wirelessDealRedemptionSuccess), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), status, Toast.LENGTH_SHORT).show();
        }
    }

    public void showQR() {
        // A dialog without a title shows the user's formatted card code and a QR code, and the
        // close button dismisses it.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_use_choblet_qr);

        TextView lblAccountNumber = (TextView) dialog.findViewById(R.id.textAccountNumber);
        lblAccountNumber.setText(choblet.getFormattedCardCode());
        dialog.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The QR code holds the user's email as plain text and is drawn 800 pixels square.
        String qrCodeData = choblet.getEmail();
        String qrCodeType = "TEXT_TYPE";
        int qrCodeDimension = 800;
        ImageView imageView = (ImageView) dialog.findViewById(R.id.QRCode);
        QRCodeEncoder qrCodeEncoder = null;
        try {
            // If encoding fails, the exception is printed and the dialog still opens without a
            // code image.
            qrCodeEncoder = new QRCodeEncoder(qrCodeData, null, qrCodeType, BarcodeFormat.QR_CODE.toString(), qrCodeDimension);
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            imageView.setImageBitmap(bitmap);
        } catch (WriterException ex) {
            ex.printStackTrace();
        }

        dialog.show();
    }
}
