/* Stand-in for Google Play services' Marker: a position on a GoogleMap until removed. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final List<Marker> owner;
    private boolean removed;

    /** Made by GoogleMap.addMarker; owner is the map's marker list. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.position = options.position;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        owner.remove(this);
        removed = true;
    }

    /** Not in Play services: lets tests see that remove() ran. */
    public boolean isRemoved() {
        return removed;
    }
}
