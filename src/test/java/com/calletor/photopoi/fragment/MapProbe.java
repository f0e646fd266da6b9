package com.calletor.photopoi.fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

/**
 * Reads the map fragments' markers and child map for tests in other packages.
 */
public class MapProbe {
    public static Marker marker(MapFragment f) {
        return f.marker;
    }

    public static Marker marker(EditMapFragment f) {
        return f.currentMarker;
    }

    public static SupportMapFragment map(MapFragment f) {
        return f.findMapFragment();
    }

    public static SupportMapFragment map(EditMapFragment f) {
        return f.findMapFragment();
    }
}
