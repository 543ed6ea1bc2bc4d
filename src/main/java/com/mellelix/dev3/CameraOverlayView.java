/*
 * Starts and stops a camera preview on an outside SurfaceView and keeps a projection matrix fitted
 * to that camera's view angles. The constructor registers the view as the surface's callback. The
 * preview runs only while both a camera is set and the surface exists, so whichever of setCamera
 * and surfaceCreated comes second starts it. setCamera also turns the display to the back camera's
 * mounting angle and rebuilds the projection. The projection falls back to 60 by 45 degrees when
 * there is no camera or it reports no angles.
 */
package com.mellelix.dev3;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.Matrix;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * Shows the camera preview on the given surface and gives the perspective projection that matches
 * the camera's view angles, for the AR view.
 */
public class CameraOverlayView extends View implements SurfaceHolder.Callback {

    // Used while no camera is set.
    private static final float DEFAULT_HORIZONTAL_ANGLE = 60.0f;
    private static final float DEFAULT_VERTICAL_ANGLE = 45.0f;
    private static final float Z_NEAR = 0.5f;
    private static final float Z_FAR = 10000.0f;

    private final SurfaceView surfaceView;
    private Camera camera;
    private boolean surfaceReady = false;
    private final float[] projectionMatrix = new float[16];

    public CameraOverlayView(Context context, SurfaceView surfaceView) {
        super(context);
        this.surfaceView = surfaceView;
        surfaceView.getHolder().addCallback(this);
        // Done here so the matrix holds a usable projection before any camera is set.
        updateProjection(DEFAULT_HORIZONTAL_ANGLE, DEFAULT_VERTICAL_ANGLE);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        if (camera == null) {
            updateProjection(DEFAULT_HORIZONTAL_ANGLE, DEFAULT_VERTICAL_ANGLE);
            return;
        }
        camera.setDisplayOrientation(backCameraOrientation());
        // If the surface does not exist yet, surfaceCreated starts the preview later with this
        // same camera.
        if (surfaceReady) {
            startPreview(surfaceView.getHolder());
        }
        float horizontalAngle = DEFAULT_HORIZONTAL_ANGLE;
        float verticalAngle = DEFAULT_VERTICAL_ANGLE;
        try {
            final Camera.Parameters params = camera.getParameters();
            horizontalAngle = params.getHorizontalViewAngle();
            verticalAngle = params.getVerticalViewAngle();
        } catch (RuntimeException e) {
            // A camera that reports no view angles keeps the default ones.
            horizontalAngle = DEFAULT_HORIZONTAL_ANGLE;
            verticalAngle = DEFAULT_VERTICAL_ANGLE;
        }
        updateProjection(horizontalAngle, verticalAngle);
    }

    /**
     * Returns the live array, not a copy; updateProjection writes into it in place, so a caller
     * that keeps it sees every later camera change.
     */
    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    /**
     * The screen is portrait and the camera image landscape, so the camera's horizontal angle
     * spans the device's y axis and its vertical angle the x axis. Made for PoiView, which draws
     * a point when its z comes out negative and maps x/w and y/w from -0.5 to 0.5 across the
     * view: x and y are halved, and z is turned round so that points in front of the camera
     * (more than about 2 * Z_NEAR away) come out negative and points behind it positive.
     */
    private void updateProjection(float horizontalAngle, float verticalAngle) {
        // Example with 60 and 45 degrees: tan 22.5° = 0.4142 over tan 30° = 0.5774 gives an aspect
        // of about 0.717. perspectiveM takes the horizontal camera angle as its field of view
        // along the device's y axis.
        final double aspect = Math.tan(Math.toRadians(verticalAngle / 2))
                / Math.tan(Math.toRadians(horizontalAngle / 2));
        Matrix.perspectiveM(projectionMatrix, 0, horizontalAngle, (float) aspect, Z_NEAR, Z_FAR);
        projectionMatrix[0] *= 0.5f;
        projectionMatrix[5] *= 0.5f;
        // With Z_NEAR 0.5 and Z_FAR 10000, perspectiveM gives m[10] about -1.0001 and m[14] about
        // -1.0; negated they are 1.0001 and 1.0. A point 10 units in front (z = -10) then gets
        // clip z of about -9.0 with w = 10.
        projectionMatrix[10] = -projectionMatrix[10];
        projectionMatrix[14] = -projectionMatrix[14];
    }

    /** Mounting angle of the back camera that Camera.open() opens. */
    private int backCameraOrientation() {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return info.orientation;
            }
        }
        // Used when no camera reports facing back.
        return 90;
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // A failed preview is only logged; the camera stays set, and the next surfaceChanged
            // tries again.
            Log.e(getContext().getPackageName(), "camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null) {
            camera.stopPreview();
            startPreview(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first so a later setCamera does not bind the preview to a destroyed surface.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
