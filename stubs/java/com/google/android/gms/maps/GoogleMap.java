// Stand-in for the maps GoogleMap: keeps the markers of one MapView and shows each as a small
// child view (icon above its title) placed by a Web Mercator projection of the camera; opens
// info windows through the InfoWindowAdapter as child views, and routes taps on a marker, an info
// window or the map to the matching listener. OnMapLoadedCallback is posted once set.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();
    }

    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    private static final class Placed {
        final Marker marker;
        final MarkerOptions options;
        final View view;

        Placed(Marker marker, MarkerOptions options, View view) {
            this.marker = marker;
            this.options = options;
            this.view = view;
        }
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Placed> markers = new ArrayList<Placed>();
    private int nextMarkerId;
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private LatLngBounds fitBounds;   // a box to fit once the view has a size
    private int fitPadding;
    private Placed infoFor;
    private View infoView;
    private float lastTouchX = Float.NaN, lastTouchY = Float.NaN;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClick;
    private OnMarkerClickListener onMarkerClick;
    private OnInfoWindowClickListener onInfoWindowClick;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                return false;
            }
        });
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng point = Float.isNaN(lastTouchX) ? target : fromScreen(lastTouchX, lastTouchY);
                lastTouchX = lastTouchY = Float.NaN;
                hideInfoWindow();
                if (onMapClick != null) onMapClick.onMapClick(point);
            }
        });
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClick = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClick = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClick = listener;
    }

    /**
     * Posts the callback at once, whereas the real map calls it only after it has finished
     * rendering.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) throw new IllegalArgumentException("no position in marker options");
        final Placed[] self = new Placed[1];
        Marker marker = new Marker("m" + nextMarkerId++, options.getPosition(), options.getTitle(), new Runnable() {
            @Override
            public void run() {
                showInfoWindow(self[0]);
            }
        });
        // The title is drawn under the icon here, whereas a real marker shows its title only in
        // its info window.
        TextView view = new TextView(mapView.getContext());
        view.setText(options.getTitle());
        view.setContentDescription(options.getTitle());
        view.setTextSize(10);
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        if (options.getIcon() != null) {
            Drawable icon = options.getIcon().toDrawable(mapView.getContext());
            view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }
        self[0] = new Placed(marker, options, view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMarkerTapped(self[0]);
            }
        });
        markers.add(self[0]);
        mapView.addView(view, wrap());
        placeViews();
        return marker;
    }

    public void clear() {
        hideInfoWindow();
        for (Placed p : markers) mapView.removeView(p.view);
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        // A box is kept and fitted in placeViews once the view has a size, whereas the real map
        // throws IllegalStateException for this update before the map has been laid out.
        if (update.bounds != null) {
            fitBounds = update.bounds;
            fitPadding = update.padding;
        } else {
            fitBounds = null;
            if (update.target != null) target = update.target;
            if (!Float.isNaN(update.zoom)) zoom = clampZoom(update.zoom);
        }
        placeViews();
    }

    // There is no animation here: the camera moves at once, then the callback hears it finished.
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    private void onMarkerTapped(Placed p) {
        // When the listener is unset or returns false, only the info window opens here, whereas
        // the real map also moves the camera to the marker.
        if (onMarkerClick == null || !onMarkerClick.onMarkerClick(p.marker)) showInfoWindow(p);
    }

    private void showInfoWindow(final Placed p) {
        if (p == null || !markers.contains(p)) return;
        hideInfoWindow();
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(p.marker);
            // A getInfoContents view is shown bare here, whereas the real map puts it inside its
            // default info window frame.
            if (view == null) view = infoWindowAdapter.getInfoContents(p.marker);
        }
        if (view == null) {
            if (p.marker.getTitle() == null) return;
            TextView title = new TextView(mapView.getContext());
            title.setText(p.marker.getTitle());
            title.setTextColor(Color.BLACK);
            title.setBackgroundColor(Color.WHITE);
            title.setPadding(12, 8, 12, 8);
            view = title;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInfoWindowClick != null) onInfoWindowClick.onInfoWindowClick(p.marker);
            }
        });
        infoFor = p;
        infoView = view;
        mapView.addView(view, wrap());
        placeViews();
    }

    private void hideInfoWindow() {
        if (infoView != null) mapView.removeView(infoView);
        infoView = null;
        infoFor = null;
    }

    private static FrameLayout.LayoutParams wrap() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // Called on every layout of the map view and after each change: fits a pending box to the
    // view's size, then moves each child to its projected place.
    void placeViews() {
        int w = mapView.getWidth(), h = mapView.getHeight();
        if (w == 0 || h == 0) return;
        if (fitBounds != null) fit(fitBounds, fitPadding, w, h);
        for (Placed p : markers) {
            float[] xy = toScreen(p.options.getPosition(), w, h);
            p.view.setTranslationX(xy[0] - p.options.getAnchorU() * p.view.getWidth());
            p.view.setTranslationY(xy[1] - p.options.getAnchorV() * p.view.getHeight());
        }
        if (infoView != null) {
            View m = infoFor.view;
            float x = m.getTranslationX() + infoFor.options.getInfoWindowAnchorU() * m.getWidth();
            float y = m.getTranslationY() + infoFor.options.getInfoWindowAnchorV() * m.getHeight();
            infoView.setTranslationX(x - infoView.getWidth() / 2f);
            infoView.setTranslationY(y - infoView.getHeight());
        }
    }

    private void fit(LatLngBounds b, int padding, int w, int h) {
        double dx = worldX(b.northeast.longitude, 0) - worldX(b.southwest.longitude, 0);
        double dy = worldY(b.southwest.latitude, 0) - worldY(b.northeast.latitude, 0);
        double zx = dx > 0 ? log2(Math.max(1, w - 2 * padding) / dx) : MAX_ZOOM;
        double zy = dy > 0 ? log2(Math.max(1, h - 2 * padding) / dy) : MAX_ZOOM;
        zoom = clampZoom((float) Math.min(zx, zy));
        target = b.getCenter();
    }

    private float[] toScreen(LatLng p, int w, int h) {
        return new float[] {
                (float) (worldX(p.longitude, zoom) - worldX(target.longitude, zoom) + w / 2.0),
                (float) (worldY(p.latitude, zoom) - worldY(target.latitude, zoom) + h / 2.0) };
    }

    private LatLng fromScreen(float x, float y) {
        double size = 256 * Math.pow(2, zoom);
        double wx = x - mapView.getWidth() / 2.0 + worldX(target.longitude, zoom);
        double wy = y - mapView.getHeight() / 2.0 + worldY(target.latitude, zoom);
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new LatLng(lat, wx / size * 360 - 180);
    }

    // Web Mercator world pixel coordinates of 256-pixel tiles at the given zoom.
    private static double worldX(double longitude, float zoom) {
        return (longitude + 180) / 360 * 256 * Math.pow(2, zoom);
    }

    private static double worldY(double latitude, float zoom) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * 256 * Math.pow(2, zoom);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    private static float clampZoom(float z) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }
}
