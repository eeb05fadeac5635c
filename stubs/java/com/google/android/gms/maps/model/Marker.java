// Stand-in for the maps Marker: a marker on a GoogleMap (id, position, title); showInfoWindow
// asks its map to open the info window.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private final LatLng position;
    private final String title;
    private final Runnable showInfoWindow;

    /** Made by GoogleMap.addMarker; showInfoWindow is the map's action that opens the window. */
    public Marker(String id, LatLng position, String title, Runnable showInfoWindow) {
        this.id = id;
        this.position = position;
        this.title = title;
        this.showInfoWindow = showInfoWindow;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        showInfoWindow.run();
    }
}
