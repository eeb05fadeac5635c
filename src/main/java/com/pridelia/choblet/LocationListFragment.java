/*
 * Shows the cached locations from LocationsSingleton as a scrollable list with native ad rows
 * mixed in, and as pins on a map that sits in the second page of a ViewFlipper. updateLocations is
 * the single rebuild path: it filters the cached list by place type, area and search text, fills
 * the adapter and the visible list, then redraws the markers and the empty message. Refreshes and
 * item taps both start a GetLocationsServiceTask and show a progress dialog; the task reports back
 * through onGetLocationsService, which rebuilds the list. The map is filled only after it first
 * finishes loading, so marker and camera work before then does nothing.
 */
package com.pridelia.choblet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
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
import com.pridelia.choblet.location.CurrentLocationManager;
import com.pridelia.choblet.service.GetLocationsServiceTask;
import com.pridelia.choblet.service.GetLocationsServiceTaskListener;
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
 * Lists locations, optionally filtered by place type, area and search text, with native ads
 * inserted at a fixed interval and an alternate map view showing the visible locations.
 */
public class LocationListFragment extends ListFragment implements IPageFragment,
        GetLocationsServiceTaskListener {
    private final static String TAG = "Location List Fragment";
    /**
     * Number of place rows between ad placeholders; updateLocations and the modulo test there both
     * depend on it, and a value of 0 would make the modulo divide by 1 and never match.
     */
    public static int AdInterval = 10;

    LocationAdapter m_adapter;
    /**
     * Non-null only while a locations request is in flight; refresh and onListItemClick check it
     * so a second request cannot start until onGetLocationsService clears it.
     */
    ProgressDialog m_dialogProgress;
    ViewFlipper m_viewFlipper;
    View m_vwEmptyMessage, m_vwRoot;
    String m_strFilter;
    private AdmobFetcher m_adFetcher;

    Choblet choblet = Choblet.getInstance();

    private static final String PICASSO_TAG = "locimg";
    Picasso m_picasso;
    SwipeRefreshLayout m_layoutSwipeRefresh;

    private GoogleMap m_map;
    private MapView	m_mapView;
    private boolean m_bMapLoaded = false;
    /**
     * Keyed by locationID so addPlaceToMap adds at most one marker per location during a rebuild.
     */
    private final Map<Integer, Marker> m_mapLocationIdToMarker = new TreeMap<Integer, Marker>();
    /**
     * Keyed by the map's marker ID so the info window and its click handler can find the location
     * JSON behind a tapped marker; both maps are cleared together in updateMapMarkers.
     */
    private final Map<String, JSONObject> m_mapMarkerIdToLocation = new TreeMap<String, JSONObject>();
    /**
     * m_listLocations is the full cached list; m_listVisibleLocations is the filtered list in
     * adapter order, including ad placeholder objects.
     */
    private ArrayList<JSONObject> m_listLocations, m_listVisibleLocations;
    /**
     * Set by a list tap and consumed by onGetLocationsService, which opens the detail screen for
     * it after the reload finishes.
     */
    String m_clickedLocationID = null;
    String m_currentPlaceType = null;
    String m_currentPlaceArea = null;
    private LatLngBounds m_bounds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        m_vwRoot = inflater.inflate(R.layout.fragment_location_list, container, false);
        m_viewFlipper = (ViewFlipper)m_vwRoot.findViewById(R.id.viewFlipper);

        m_mapView = (MapView)m_vwRoot.findViewById(R.id.mapViewLocations);
        // MapView needs its lifecycle forwarded by the host; onCreate must run before getMapAsync,
        // and the later onResume, onPause, onDestroy and onLowMemory overrides forward the rest.
        m_mapView.onCreate(savedInstanceState);
        setUpMap();

        m_picasso = Picasso.with(m_vwRoot.getContext());
        m_vwEmptyMessage = m_vwRoot.findViewById(R.id.vwEmptyMessage);
        m_adapter = new LocationAdapter();
        setListAdapter(m_adapter);
        // Fills the list from whatever is already cached; onStart fetches from the server only
        // when that cache is empty.
        updateLocations();
        m_layoutSwipeRefresh = (SwipeRefreshLayout)m_vwRoot.findViewById(R.id.layoutSwipeRefresh);
        m_layoutSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                LocationListFragment.this.refresh(true);
            }
        });
        return m_vwRoot;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Avoids a network fetch on every start; an empty cache triggers a fetch without fence
        // updates.
        if (LocationsSingleton.get(getActivity()).getLocations().size() == 0) {
            refresh(false);
        }


    }

    /**
     * Starts a background fetch of locations plus a location fix, and shows a non-cancellable
     * dialog until onGetLocationsService dismisses it. The null dialog check makes a second call
     * while a fetch is running do nothing, so a swipe during a load starts no duplicate task.
     */
    private void refresh(boolean updateFences) {
        if (null == m_dialogProgress) {
            m_layoutSwipeRefresh.setRefreshing(true);
            CurrentLocationManager.get(getActivity()).requestHighAccuracyLocation();
            new GetLocationsServiceTask(m_vwRoot.getContext(), this, choblet.getEmail(), updateFences).execute();
            m_dialogProgress = new ProgressDialog(m_vwRoot.getContext());
            m_dialogProgress.setMessage(getString(R.string.pleaseWait));
            m_dialogProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.spinning_wheel));
            m_dialogProgress.setCancelable(false);
            m_dialogProgress.show();
        }
    }

    private void setUpMap() {
        if(m_mapView != null) {
            m_mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    m_map = googleMap;
                    UiSettings settings = m_map.getUiSettings();
                    settings.setZoomControlsEnabled(false);
                    settings.setCompassEnabled(false);
                    settings.setRotateGesturesEnabled(false);
                    settings.setTiltGesturesEnabled(false);

                    // getInfoWindow builds a custom view from the location's name; returning null
                    // from both methods, as when the marker has no location or no name, lets the
                    // map use its default window.
                    m_map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        @Override
                        public View getInfoWindow(Marker marker) {
                            PlaceInfoView view = null;

                            JSONObject place = m_mapMarkerIdToLocation.get(marker.getId());
                            if (place != null) {
                                String placeName = null;
                                try {
                                    placeName = place.getString("placeName");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (placeName != null) {
                                    view = new PlaceInfoView(m_vwRoot.getContext(), placeName);
                                }
                            }
                            return view;
                        }

                        @Override
                        public View getInfoContents(Marker marker) {
                            return null;
                        }
                    });
                    m_map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                        }
                    });
                    // Returning true consumes the click, so the map skips its default behaviour
                    // and the info window is shown here explicitly.
                    m_map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            marker.showInfoWindow();
                            return true;
                        }
                    });
                    // Opening details passes the whole location JSON as a string extra; any
                    // failure, such as a marker with no stored location, is only logged.
                    m_map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            JSONObject place = m_mapMarkerIdToLocation.get(marker.getId());

                            Intent i = new Intent(getActivity(), LocationDetailController.class);

                            try {
                                i.putExtra("choblet.LOCATION", place.toString());
                                startActivity(i);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // The flag makes this run once; setting it before updateMapMarkers is what
                    // lets that method and centerMapOnPlaces act, since both return early while it
                    // is false.
                    m_map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            if (!m_bMapLoaded) {
                                m_bMapLoaded = true;
                                updateMapMarkers();
                                centerMapOnPlaces();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onGetLocationsService(Integer status) {
        m_layoutSwipeRefresh.setRefreshing(false);
        updateLocations();
        if (m_dialogProgress != null && m_dialogProgress.isShowing()) {
            m_dialogProgress.dismiss();
        }
        m_dialogProgress = null;

        // A pending list tap is resolved against the freshly loaded cache; the ID is cleared
        // before the lookup result is used, so a missing location just opens nothing.
        if (m_clickedLocationID != null) {
            try {
                JSONObject place = LocationsSingleton.get(getActivity()).getLocation(m_clickedLocationID);
                m_clickedLocationID = null;
                if(place != null) {
                    Intent i = new Intent(getActivity(), LocationDetailController.class);
                    i.putExtra("choblet.LOCATION", place.toString());
                    startActivity(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate(Bundle) called");

        // Applies a permit-all thread policy to the current thread before ads are prefetched.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        m_adFetcher = new AdmobFetcher();
        m_adFetcher.prefetchAds(getActivity());

    }

    @Override
    public void onResume() {
        super.onResume();
        if(m_mapView != null ){
            m_mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(m_mapView != null ){
            m_mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(m_mapView != null ){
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

    /**
     * Rebuilds the adapter and visible list from the cached locations, applying the type, area and
     * search filters. A null or empty type or area means no restriction on that field; a null or
     * empty search text matches every place. Change notifications are held off while rows are
     * added and sent once at the end.
     */
    private void updateLocations() {
        if (m_adapter != null && LocationsSingleton.get(getActivity()).getLocations() != null) {
            m_listLocations = LocationsSingleton.get(getActivity()).getLocations();
            m_listVisibleLocations = new ArrayList<JSONObject>();
            m_adapter.setNotifyOnChange(false);
            m_adapter.clear();

            for (JSONObject place : m_listLocations) {
                String name = getField(place, "placeName");
                String neighborhood = getField(place, "neighborhood");
                String bottomText = getField(place, "bottomText");
                String description = getField(place, "description");
                String city = getField(place, "city");
                String placeType = getField(place, "placeType");

                // A place is kept only if it matches the type filter, the area filter (compared
                // against neighborhood), and the search text appears in any of six fields.
                // Example: type "bar" and empty filter keeps only places whose lowercased
                // placeType equals "bar".
                if (!(m_currentPlaceType != null && m_currentPlaceType.length() > 0 && !placeType.equals(m_currentPlaceType)) &&
                    !(m_currentPlaceArea != null && m_currentPlaceArea.length() > 0 && !neighborhood.equals(m_currentPlaceArea)) &&
                        (NullSafeUtils.isEmpty(m_strFilter) ||
                        (   name.contains(m_strFilter) ||
                            description.contains(m_strFilter) ||
                            city.contains(m_strFilter) ||
                            placeType.contains(m_strFilter) ||
                            neighborhood.contains(m_strFilter) ||
                            bottomText.contains(m_strFilter)))) {
                    // The visible list also holds the earlier ad placeholders, one per AdInterval
                    // places: with AdInterval 10 an ad follows the 10th, 20th, ... place.
                    m_listVisibleLocations.add(place);
                    m_adapter.add(place);

                    // insert an ad placeholder after every AdInterval entries
                    if ((m_listVisibleLocations.size()%(AdInterval + 1)) == AdInterval) {
                        // Ad rows are plain JSON objects carrying only an "ad" key;
                        // getItemViewType uses that key to tell them apart from places.
                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("ad", 1);
                        }
                        catch (JSONException e){
                            e.printStackTrace();
                        }
                        m_listVisibleLocations.add(jo);
                        m_adapter.add(jo);
                    }
                }
            }
            m_adapter.notifyDataSetChanged();

            // Markers and the empty message are refreshed from the new visible list; the marker
            // update is a no-op until the map has loaded.
            updateMapMarkers();
            updateEmptyMessage();
        }
    }

    /**
     * Returns the named field lowercased, or an empty string when it is missing or unreadable, so
     * the filter code can call equals and contains without null checks. Values come back
     * lowercased, so the type, area and search comparisons run against lowercase text.
     */
    private String getField(JSONObject obj, String name) {
        String result = "";
        try {
            if (obj.has(name)) {
                result = obj.getString(name).toLowerCase();
            }
        }
        catch(JSONException e ){
        }
        return result;
    }

    private void updateEmptyMessage() {
        // Child 1 of the flipper is the map; the empty message is shown only on the list page when
        // nothing passed the filters.
        boolean showingMap = (m_viewFlipper.getDisplayedChild() == 1);
        m_vwEmptyMessage.setVisibility(m_listVisibleLocations.isEmpty() && !showingMap ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears and redraws every marker from the visible list and recomputes the bounds used for
     * centering. Entries that yield no marker, such as ad placeholders with no locationID, throw
     * inside the per-entry try and are skipped, so they add no point to the bounds.
     */
    private void updateMapMarkers() {
        if (m_bMapLoaded) {
            m_map.clear();
            m_mapLocationIdToMarker.clear();
            m_mapMarkerIdToLocation.clear();
            m_bounds = null;
            if (m_listVisibleLocations != null && !m_listVisibleLocations.isEmpty()) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (JSONObject place : m_listVisibleLocations) {
                    try {
                        Marker marker = addPlaceToMap(place);
                        builder.include(marker.getPosition());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // LatLngBounds.Builder.build throws when no point was included, so m_bounds stays
                // null and centerMapOnPlaces then leaves the camera alone.
                try {
                    m_bounds = builder.build();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds one pin for a location and records it in both lookup maps; returns null when the place
     * is null, already has a marker, or lacks locationID, placeName, lat or lon.
     */
    private Marker addPlaceToMap(JSONObject place) {
        Marker result = null;
        if (place != null) {
            try {
                int locationID = place.getInt("locationID");
                if (!m_mapLocationIdToMarker.containsKey(locationID)) {
                    String placeName = place.getString("placeName");
                    double lat = place.getDouble("lat");
                    double lon = place.getDouble("lon");
                    Bitmap	bmpPin	= BitmapFactory.decodeResource(getResources(), R.drawable.pin_red);
                    MarkerOptions options = new MarkerOptions();
                    options.anchor(0.5f, 0.81f);
                    options.infoWindowAnchor(0.5f, 0.0f);
                    options.position(new LatLng(lat, lon));
                    options.icon(BitmapDescriptorFactory.fromBitmap(bmpPin));
                    options.title(placeName);
                    Marker marker = m_map.addMarker(options);
                    m_mapMarkerIdToLocation.put(marker.getId(), place);
                    m_mapLocationIdToMarker.put(locationID, marker);
                    result = marker;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Moves the camera to fit the visible markers; it runs on first map load and each time the map
     * page is shown, not after every filter change.
     */
    private void centerMapOnPlaces() {
        if (m_bMapLoaded && m_bounds != null) {
            m_bounds = Choblet.ensureMinimumBounds(m_bounds, 0.04);
            // The 50 is the padding in pixels between the bounds and the map edges.
            final CameraUpdate	cu = CameraUpdateFactory.newLatLngBounds(m_bounds, 50);

            m_map.moveCamera(cu);
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
    }

    /**
     * Taps do not open details directly: they refetch locations and store the tapped ID, and
     * onGetLocationsService opens the detail screen from the refreshed data. Ad rows have no
     * locationID, so getString throws, the exception is logged and no request starts.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        JSONObject place = ((LocationAdapter)getListAdapter()).getItem(position);
        try {
            if (null == m_dialogProgress) {
                m_clickedLocationID = place.getString("locationID");
                new GetLocationsServiceTask(m_vwRoot.getContext(), this, choblet.getEmail(), false).execute();
                m_dialogProgress = new ProgressDialog(m_vwRoot.getContext());
                m_dialogProgress.setMessage(getString(R.string.pleaseWait));
                m_dialogProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.spinning_wheel));
                m_dialogProgress.setCancelable(false);
                m_dialogProgress.show();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((LocationAdapter)getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Both setters store their values and rebuild immediately, so the list and map reflect the new
     * criteria at once.
     */
    @Override
    public void setFilter(String strFilter) {
        m_strFilter = strFilter;
        updateLocations();
    }

    @Override
    public void setPlaceTypeAndArea(String area, String type) {
        m_currentPlaceArea = area;
        m_currentPlaceType = type;
        updateLocations();
    }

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

    /**
     * Flips between the list (child 0) and the map (child 1) only when the requested page is not
     * already shown, with slide directions matching the move; the action bar and empty message are
     * refreshed either way.
     */
    @Override
    public void showMap(boolean showMap) {
        if (showMap && m_viewFlipper.getDisplayedChild() == 0) {
            m_viewFlipper.setInAnimation(m_vwRoot.getContext(), R.anim.slide_in_from_right);
            m_viewFlipper.setOutAnimation(m_vwRoot.getContext(), R.anim.slide_out_to_left);
            m_viewFlipper.showNext();
            centerMapOnPlaces();
        } else if (!showMap && m_viewFlipper.getDisplayedChild() == 1) {
            m_viewFlipper.setInAnimation(m_vwRoot.getContext(), R.anim.slide_in_from_left);
            m_viewFlipper.setOutAnimation(m_vwRoot.getContext(), R.anim.slide_out_to_right);
            m_viewFlipper.showPrevious();
        }
        choblet.updateActionBarButtons();
        updateEmptyMessage();
    }

    /**
     * Fills an ad row, inflating the ad layout only when no recycled view is given. The list
     * position is passed to the fetcher as the ad index; when it yields no ad the row is returned
     * unfilled.
     */
    public static View getAdView(Activity thisActivity, AdmobFetcher admobFetcher, int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = thisActivity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.item_ad, parent, false);
        }
        NativeContentAdView adView = (NativeContentAdView) convertView.findViewById(R.id.ad_ad);
        NativeContentAd nad = (NativeContentAd) admobFetcher.getAdForIndex(position);
        if (nad != null) {
            TextView title = (TextView) convertView.findViewById(R.id.ad_title);
            TextView desc = (TextView)convertView.findViewById(R.id.ad_desc);
            TextView cta = (TextView)convertView.findViewById(R.id.ad_link);
            TextView advert = (TextView)convertView.findViewById(R.id.ad_advert);
            ImageView imageView = (ImageView)convertView.findViewById(R.id.ad_image);
            ImageView logoView = (ImageView)convertView.findViewById(R.id.ad_logo);

            title.setText(nad.getHeadline());
            desc.setText(nad.getBody());
            cta.setText(nad.getCallToAction());
            advert.setText(nad.getAdvertiser());
            Uri imageUri = null;
            // Uses the first image of the ad; with no image or no logo the view is cleared so a
            // recycled row does not keep an earlier ad's picture.
            if (nad.getImages() != null && nad.getImages().size() > 0) {
                imageUri = nad.getImages().get(0).getUri();
            }
            if (imageUri == null) {
                imageView.setImageDrawable(null);
            }
            else {
                Picasso.with(convertView.getContext()).load(imageUri).into(imageView);
            }
            imageUri = null;
            if (nad.getLogo()!= null) {
                imageUri = nad.getLogo().getUri();
            }
            if (imageUri == null) {
                logoView.setImageDrawable(null);
            }
            else {
                Picasso.with(convertView.getContext()).load(imageUri).into(logoView);
            }

            // Register the view used for each individual asset.
            adView.setHeadlineView(title);
            adView.setBodyView(desc);
            adView.setImageView(imageView);
            adView.setLogoView(logoView);
            adView.setAdvertiserView(advert);
            adView.setCallToActionView(cta);
            adView.setNativeAd(nad);
        }
        return convertView;
    }

    /**
     * Caches a place row's child views in the row's tag so rebinding skips repeated lookups.
     */
    static class ViewHolder {
        TextView titleTextView;
        TextView placeType;
        TextView distance;
        TextView priceOn;
        TextView priceOff;
        TextView bannerTextView;
        ImageView image;
        int position;
    }

    private class LocationAdapter extends ArrayAdapter<JSONObject> {

        public LocationAdapter() {
            super(getActivity(), android.R.layout.simple_list_item_1);
        }

        /**
         * Two view types keep recycled ad rows and place rows apart, so getView always receives a
         * convertView of the matching layout.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject jo = this.getItem(position);
            return jo.has("ad") ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;
            switch (getItemViewType(position)) {
                case 1:
                    result = getAdView(getActivity(), m_adFetcher, position, convertView, parent);
                    break;
                case 0:
                default:
                    result = getItemView(position, convertView, parent);
                    break;
            }
            return result;
        }

        /**
         * Binds one place row. Fields are set in order inside one try block, so a missing or
         * malformed field stops the remaining fields from being set and the row keeps what was
         * already bound.
         */
        private View getItemView(int position, View convertView, ViewGroup parent){
            if(convertView == null){
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.list_item_location, null);
                ViewHolder holder = new ViewHolder();

                holder.titleTextView = (TextView)convertView.findViewById(R.id.location_name);
                holder.placeType = (TextView)convertView.findViewById(R.id.place_type);
                holder.distance = (TextView)convertView.findViewById(R.id.deal_list_exp);
                holder.priceOn = (TextView)convertView.findViewById(R.id.priceOn);
                holder.priceOff = (TextView)convertView.findViewById(R.id.priceOff);
                holder.bannerTextView = (TextView)convertView.findViewById(R.id.location_banner);
                holder.image = (ImageView)convertView.findViewById(R.id.deal_list_image);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder)convertView.getTag();
            LocationListFragment.this.getListView().setDivider(null);
            // Installs the fling listener that pauses and resumes the tagged image loads started
            // below.
            LocationListFragment.this.getListView().setOnScrollListener(new PauseImagesOnFlingListener());

            JSONObject place = getItem(position);
            ImageView imgModeWireless = (ImageView)convertView.findViewById(R.id.imgModeWireless);
            ImageView imgModeQRCode =  (ImageView)convertView.findViewById(R.id.imgModeQRCode);
            // Both mode icons are hidden first because rows are recycled; exactly one is shown
            // again below when sitDown is read.
            imgModeWireless.setVisibility(View.INVISIBLE);
            imgModeQRCode.setVisibility(View.INVISIBLE);

            holder.titleTextView.setTypeface(Fonts.getHelveticaCondensedBold(getContext()));
            holder.priceOn.setTypeface(Fonts.getHelveticaCondensedBold(getContext()));
            holder.priceOff.setTypeface(Fonts.getHelveticaCondensedBold(getContext()));
            convertView.setTag(holder);

            try {
                String placeName = place.getString("placeName").toUpperCase();
                holder.titleTextView.setText(placeName);

                holder.placeType.setText(place.get("placeType").toString());

                double distance = Double.parseDouble(place.get("distance").toString());
                // Truncates to one decimal rather than rounding: 2.37 gives (int)23.7 = 23, shown
                // as 2.3.
                double rounded = (int) (distance * 10) / 10.0;
                String city = place.getString("city");
                holder.distance.setText(String.valueOf(rounded) + " mi, " + city);

                int priceRating = place.getInt("priceRating");
                String dollars = "$$$$$";
                // Splits five dollar signs into filled and unfilled parts: a rating of 3 gives
                // "$$$" on and "$$" off. A rating outside 0 to 5 makes substring throw and the
                // rest of the row stays unbound.
                holder.priceOn.setText(dollars.substring(0, priceRating));
                holder.priceOff.setText(dollars.substring(0, 5-priceRating));

                String banner = place.getString("bannerText");
                if(banner != null && banner.length() != 0){
                    holder.bannerTextView.setVisibility(View.VISIBLE);
                    holder.bannerTextView.setText(banner);
                } else {
                    holder.bannerTextView.setVisibility(View.GONE);
                }
                int sitDown = place.getInt("sitDown");
                if(sitDown == 1) {
                    imgModeWireless.setVisibility(View.VISIBLE);
                } else {
                    imgModeQRCode.setVisibility(View.VISIBLE);
                }
                String logoURL = place.get("appHeaderImg").toString();
                // Loads carry PICASSO_TAG so the scroll listener can pause and resume them as a
                // group; the placeholder fills the image until the download completes.
                m_picasso.load(logoURL).tag(PICASSO_TAG).placeholder(R.drawable.blank_image).into(holder.image);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }
    /**
     * Pauses image loading during a fling and resumes it when the list is idle or being dragged by
     * touch, reducing work while rows fly past.
     */
    public class PauseImagesOnFlingListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                    || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                m_picasso.resumeTag(PICASSO_TAG);
            }
            else {
                m_picasso.pauseTag(PICASSO_TAG);
            }
        }
    }

}
