package com.mellelix.dev3;

/**
 * Follows a PageItem's zoom and drag, so that markers drawn over it can keep their places.
 */
public interface MapEventListener {
    /** Called while the map is zoomed or dragged. */
    void onMapUpdated(PageItem m);

    /** Called when the touch on the map ends. */
    void onMapReleased(PageItem m);

    /** Called after the map has been drawn. */
    void onMapRedrawn(PageItem m);
}
