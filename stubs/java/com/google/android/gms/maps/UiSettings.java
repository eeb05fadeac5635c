// Stand-in for the maps UiSettings: a plain holder of the map's control and gesture switches
// (this map draws no controls and takes no gestures besides taps).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControls = true, compass = true;
    private boolean scroll = true, zoom = true, rotate = true, tilt = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotate = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tilt = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scroll = zoom = rotate = tilt = enabled;
    }

    @Override
    public String toString() {
        return "UiSettings{zoomControls=" + zoomControls + ", compass=" + compass + ", scroll=" + scroll
                + ", zoom=" + zoom + ", rotate=" + rotate + ", tilt=" + tilt + "}";
    }
}
