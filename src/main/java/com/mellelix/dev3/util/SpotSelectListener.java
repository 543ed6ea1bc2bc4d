/*
 * Single callback that passes a tapped spot's position as an int index.
 */
package com.mellelix.dev3.util;

/**
 * Receives the index of the spot whose label was tapped in PoiView.
 */
public interface SpotSelectListener {
    void onSpotSelected(int index);
}
