// Stand-in for Google VR's VrPanoramaView (not the real library): a plain, empty FrameLayout that
// renders nothing. It keeps the loaded bitmap and the display mode, reports a
// display-mode change to its listener, and reports a tap on the view as the listener's onClick.
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class VrPanoramaView extends FrameLayout {

    public static class Options {
        public static final int TYPE_MONO = 1;

        public int inputType = TYPE_MONO;
    }

    public static class DisplayMode {
        /** The mode a view starts in, inside its layout. */
        public static final int EMBEDDED = 1;
        public static final int FULLSCREEN_MONO = 2;
        public static final int FULLSCREEN_STEREO = 3;
    }

    private Bitmap bitmap;
    private int displayMode = DisplayMode.EMBEDDED;
    private VrPanoramaEventListener eventListener;

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listenForTaps();
    }

    private void listenForTaps() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onClick();
                }
            }
        });
    }

    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        // Options are ignored here, unlike Google VR, which reads inputType to lay out stereo
        // images.
        this.bitmap = bitmap;
    }

    /** For tests: the last bitmap given to loadImageFromBitmap, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setEventListener(VrPanoramaEventListener listener) {
        eventListener = listener;
    }

    public void setDisplayMode(int mode) {
        if (mode == displayMode) {
            return;
        }
        displayMode = mode;
        if (eventListener != null) {
            eventListener.onDisplayModeChanged(mode);
        }
    }

    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * Does nothing here, unlike Google VR, which pauses its renderer.
     */
    public void pauseRendering() {
    }

    public void resumeRendering() {
    }

    /**
     * Does nothing here, unlike Google VR, which releases its renderer.
     */
    public void shutdown() {
    }
}
