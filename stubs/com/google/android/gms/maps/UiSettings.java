/* Stand-in for Google Play services' UiSettings: stores the flags; nothing reads them. */
package com.google.android.gms.maps;

/**
 * Unlike the real UiSettings, there are no is-enabled getters, so these flags cannot be read back.
 */
public final class UiSettings {
    private boolean myLocationButton;
    private boolean zoomControls;
    private boolean compass;
    private boolean scrollGestures;
    private boolean zoomGestures;
    private boolean tiltGestures;
    private boolean rotateGestures;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }
}
