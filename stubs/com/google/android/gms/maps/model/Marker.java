// Stand-in for Google Maps' Marker (not the real library): a marker that the stand-in GoogleMap
// keeps; remove takes it off that map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final List<Marker> owner;

    /** Made by the stand-in GoogleMap.addMarker; owner is that map's marker list. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.position = options.getPosition();
        this.title = options.title;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return position;
    }

    /** For tests: the title the marker was added with. */
    public String getTitle() {
        return title;
    }

    public void remove() {
        owner.remove(this);
    }
}
