// Stand-in for Google VR's VrPanoramaEventListener (not the real library): told by the stand-in
// VrPanoramaView of a tap on the view and of a display-mode change.
package com.google.vr.sdk.widgets.pano;

public abstract class VrPanoramaEventListener {

    public void onClick() {
    }

    public void onDisplayModeChanged(int newDisplayMode) {
    }
}
