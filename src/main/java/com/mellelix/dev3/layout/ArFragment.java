/*
 * Shows a camera preview with a point-of-interest overlay that follows the device's orientation
 * and location. onCreateView builds the views, restores the filter toggles from shared preferences
 * and registers the rotation-vector sensor. onResume checks location and camera permission,
 * starting location updates and the preview when they are already granted, and re-attaches the
 * PoiView; onPause releases the camera and the location updates. Rotation events multiply the
 * overlay's projection matrix by the device rotation matrix and pass the product to the PoiView.
 * Location fixes go to it too, along with the coordinate text. The buttons toggle PoiView filters
 * or the info panel and save each state; selecting a spot opens ListDataPage and finishes the
 * activity.
 */
package com.mellelix.dev3.layout;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.mellelix.bastei.R;
import com.mellelix.dev3.CameraOverlayView;
import com.mellelix.dev3.ListDataPage;
import com.mellelix.dev3.PoiView;
import com.mellelix.dev3.util.AppPrefs;
import com.mellelix.dev3.util.SpotSelectListener;

public class ArFragment extends Fragment implements SensorEventListener, LocationListener, SpotSelectListener {
    private Camera camera;
    private CameraOverlayView overlayView;
    private PoiView arView;
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    // The listener registerGyroSensor registers; cleared when registration fails.
    private SensorEventListener gyroListener = this;
    private FrameLayout cameraContainer;
    private SurfaceView surfaceView;
    private TextView locationText;
    private LocationManager locationManager;

    //Preference Menu Button
    private ImageView homeButton;
    private ImageView rangeButton;
    private ImageView limitButton;
    private ImageView distanceButton;
    private ImageView displayButton;
    private SharedPreferences prefs;

    /**
     * Controls whether locationText is visible; loaded from the arPanel preference, which defaults
     * to true.
     */
    private boolean panelVisible = true;
    boolean gpsEnabled;
    boolean networkEnabled;
    /**
     * True when at least one of the network or GPS providers is enabled; only startLocationUpdates
     * writes it.
     */
    boolean locationAvailable;

    /**
     * Latest fix from getLastKnownLocation or onLocationChanged; may be null until a provider has
     * one.
     */
    public Location lastLocation;

    /**
     * Read from the arguments under AppPrefs.beacon, -1 when absent, and passed on unchanged in
     * onSpotSelected.
     */
    private int pageIndex;

    public static ArFragment newInstance() {
        return new ArFragment();
    }

    private void startCamera() {
        // The camera is opened only when the device reports at least one. A RuntimeException from
        // open or startPreview, such as when the camera is in use, ends in a toast instead of a
        // crash.
        if (Camera.getNumberOfCameras() > 0)
            try {
                camera = Camera.open();
                camera.startPreview();
                overlayView.setCamera(camera);
            } catch (RuntimeException ex) {
                Toast.makeText(getActivity(), "Camera not found", Toast.LENGTH_LONG).show();
            }
    }

    private void startLocationUpdates() {
        // Returns silently without the fine-location permission; requestLocationPermission asks
        // for it first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        try {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!networkEnabled && !gpsEnabled)
                locationAvailable = false;
            else
                locationAvailable = true;
            // The network provider is handled before GPS, so when both are enabled lastLocation
            // ends as the GPS last-known fix, which may be null. updateLocationText skips a null
            // fix. A minimum time and distance of 0 ask for updates as often as the provider sends
            // them.
            if (networkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                if (locationManager != null) {
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    updateLocationText();
                }
            }
            if (gpsEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                if (locationManager != null) {
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    updateLocationText();
                }
            }
        } catch (Exception ex) {
            Log.e(getActivity().getPackageName(), ex.getMessage());
        }
    }

    /**
     * On a missing sensor or a failed registration, gyroListener is cleared so onDestroy does not
     * unregister it, and the NO_GYRO dialog is shown.
     */
    private void registerGyroSensor() {
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationSensor != null)
            if (sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL))
                return;
        gyroListener = null;
        AppPrefs.showMessageDialog(getActivity(), getString(R.string.NO_GYRO), null);
    }

    private void stopCamera() {
        if (camera != null) {
            // The preview callback and the preview are stopped, and the overlay's reference is
            // cleared, before release. Setting camera to null makes a later stopCamera or layout
            // callback see no camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            overlayView.setCamera(null);
            camera.release();
            camera = null;
        }
    }

    private void attachSurfaceView() {
        // addView throws IllegalStateException for a view that already has a parent, so the
        // surface is detached first; this lets setUpPreview run again on every resume.
        if (surfaceView.getParent() != null)
            ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
        cameraContainer.addView(surfaceView);
    }

    private void updateLocationText() {
        if (arView != null && lastLocation != null) {
            arView.setLocation(lastLocation);
            // Example: latitude 35.0, longitude 139.5 and altitude 12.0 give "lat: 35.0 \nlon:
            // 139.5 \naltitude: 12.0 \n".
            locationText.setText(String.format("lat: %s \nlon: %s \naltitude: %s \n", lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAltitude()));
        }
    }

    /**
     * Attaches the surface, reuses one overlay and opens the camera. The overlay is added back
     * only after the first layout pass has resized the surface to the camera's preview, when
     * startCamera has opened one.
     */
    public void setUpPreview() {
        attachSurfaceView();

        if (overlayView == null) {
            overlayView = new CameraOverlayView(getActivity(), surfaceView);
        }
        // Detached here for the same reason as the surface, since onGlobalLayout adds it again.
        if (overlayView.getParent() != null) {
            ((ViewGroup) overlayView.getParent()).removeView(overlayView);
        }

        ViewTreeObserver vto = surfaceView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeGlobalOnLayoutListener is the older name for the same removal on releases
                // before Jelly Bean; removing it on the first call makes the resize run once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    cameraContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    cameraContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // Without a camera (none, in use, or released by a pause) the surface keeps its
                // size.
                if (camera != null) {
                    Camera.Size cameraSize = camera.getParameters().getPreviewSize();
                    float screenWidth = surfaceView.getWidth();
                    // The new surface height is width × previewWidth /
                    // previewHeight. Example: preview 1280×720 on a 1080 px wide surface gives
                    // height 1920.
                    float surfaceHeight = cameraSize.width * screenWidth / cameraSize.height;
                    ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
                    layoutParams.width = (int) screenWidth;
                    layoutParams.height = (int) surfaceHeight;

                    surfaceView.setLayoutParams(layoutParams);
                }
                // Added after the resize and after refreshSpots has added arView, so it comes last
                // in the container's child order.
                cameraContainer.addView(overlayView);
            }
        });
        overlayView.setKeepScreenOn(true);
        // startCamera runs before the pending layout pass, so onGlobalLayout sees the camera that
        // was just opened.
        startCamera();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = getArguments();
        // getArguments must be non-null here; a missing beacon key gives -1.
        pageIndex = b.getInt(AppPrefs.beacon, -1);
        View rootView = inflater.inflate(R.layout.fragment_ar_pagec, container, false);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        cameraContainer = (FrameLayout) rootView.findViewById(R.id.camera_container_layout);
        surfaceView = (SurfaceView) rootView.findViewById(R.id.surface_view);
        locationText = (TextView) rootView.findViewById(R.id.tv_current_location);
        arView = new PoiView(getActivity());

        homeButton = (ImageView) rootView.findViewById(R.id.homeback);
        rangeButton = (ImageView) rootView.findViewById(R.id.dist_2k);
        limitButton = (ImageView) rootView.findViewById(R.id.max4);
        distanceButton = (ImageView) rootView.findViewById(R.id.distance);
        displayButton = (ImageView) rootView.findViewById(R.id.display);

        homeButton.setBackgroundResource(R.drawable.khome);
        rangeButton.setBackgroundResource(R.drawable.k2km);
        limitButton.setBackgroundResource(R.drawable.max4);
        distanceButton.setBackgroundResource(R.drawable.distance);
        displayButton.setBackgroundResource(R.drawable.panel);

        homeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        rangeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        limitButton.setScaleType(ImageView.ScaleType.FIT_XY);
        distanceButton.setScaleType(ImageView.ScaleType.FIT_XY);
        displayButton.setScaleType(ImageView.ScaleType.FIT_XY);

        homeButton.setOnClickListener(clickListener);
        rangeButton.setOnClickListener(clickListener);
        limitButton.setOnClickListener(clickListener);
        distanceButton.setOnClickListener(clickListener);
        displayButton.setOnClickListener(clickListener);

        // Preferences come from the private file named by the optionFileName string and are shared
        // by this setup code and clickListener.
        prefs = getActivity().getApplicationContext().getSharedPreferences(getString(R.string.optionFileName), Context.MODE_PRIVATE);

        // A stored true flips PoiView's default once. The button state set before each toggle is
        // later overwritten by refreshSpots in onResume, which reads arView's current values.
        if (prefs.getBoolean(AppPrefs.arFilter2k, false)) {
            rangeButton.setSelected(arView.getRangeFilter());
            arView.toggleRangeFilter();
        }
        if (prefs.getBoolean(AppPrefs.arMax4, false)) {
            limitButton.setSelected(arView.getLimitPois());
            arView.toggleLimitPois();
        }
        // Show-distance defaults to on; only a stored false toggles it.
        if (prefs.getBoolean(AppPrefs.arDistance, true))
            distanceButton.setSelected(arView.getShowDistance());
        else
            arView.toggleShowDistance();

        panelVisible = prefs.getBoolean(AppPrefs.arPanel, true);
        displayButton.setSelected(panelVisible);
        locationText.setVisibility(panelVisible ? View.VISIBLE : View.GONE);

        // Registered once per view creation; the matching unregister is in onDestroy, not onPause.
        registerGyroSensor();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // gyroListener is null only when registration failed, so unregistering is skipped then.
        if (gyroListener != null)
            sensorManager.unregisterListener(gyroListener);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix from either provider replaces the previous one, whichever is more precise.
        lastLocation = location;
        updateLocationText();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onPause() {
        super.onPause();

        // The camera and location updates are released on every pause. onResume reopens the
        // camera through requestCameraPermission and setUpPreview, and the updates through
        // requestLocationPermission.
        stopCamera();
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Location is requested before the camera. Without permission, the request goes out with
        // code 0 or 11 and neither startLocationUpdates nor setUpPreview is called here.
        requestLocationPermission();
        requestCameraPermission();
        // Re-attaches arView on every resume and syncs all four toggle buttons to its state.
        refreshSpots();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // 16-float arrays hold 4×4 matrices, the size Matrix.multiplyMM works on;
            // getRotationMatrixFromVector fills the 4×4 form for this length.
            float[] rotationMatrix = new float[16];
            float[] zeroProjectionMatrix = new float[16];
            float[] rotatedProjectionMatrix = new float[16];

            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            // The product is projection × rotation. Without an overlay, the zero projection makes
            // the result all zeros.
            Matrix.multiplyMM(
                    rotatedProjectionMatrix,
                    0,
                    overlayView != null ? overlayView.getProjectionMatrix() : zeroProjectionMatrix,
                    0,
                    rotationMatrix,
                    0);

            arView.setRotationMatrix(rotatedProjectionMatrix);
        }
    }

    @Override
    public void onSpotSelected(int index) {
        // The bundle carries the selected index, pageIndex under the beacon key and subPage true;
        // this activity finishes after starting ListDataPage.
        Bundle bundle = new Bundle();
        bundle.putInt(AppPrefs.index, index);
        bundle.putInt(AppPrefs.beacon, pageIndex);
        bundle.putBoolean(AppPrefs.subPage, true);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(getActivity(), ListDataPage.class);
        startActivity(intent);
        getActivity().finish();
    }

    public void refreshSpots() {
        // Detached before re-adding because onResume calls this on every resume and addView
        // rejects a view that already has a parent.
        if (arView.getParent() != null)
            ((ViewGroup) arView.getParent()).removeView(arView);
        cameraContainer.addView(arView);
        arView.setSpotSelectListener(this);
        rangeButton.setSelected(arView.getRangeFilter());
        limitButton.setSelected(arView.getLimitPois());
        distanceButton.setSelected(arView.getShowDistance());
        displayButton.setSelected(panelVisible);
    }

    public void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 11);
        else
            setUpPreview();
    }

    public void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        else
            startLocationUpdates();
    }

    /**
     * Shared by all five buttons. Each toggle flips the PoiView state, reads it back, selects the
     * button to match and saves it with apply(). checked holds only the value read back by the
     * most recent click.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        boolean checked;

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.homeback:
                    getActivity().finish();
                    break;
                case R.id.dist_2k:
                    arView.toggleRangeFilter();
                    checked = arView.getRangeFilter();
                    rangeButton.setSelected(checked);
                    prefs.edit().putBoolean(AppPrefs.arFilter2k, checked).apply();
                    break;
                case R.id.max4:
                    arView.toggleLimitPois();
                    checked = arView.getLimitPois();
                    limitButton.setSelected(checked);
                    prefs.edit().putBoolean(AppPrefs.arMax4, checked).apply();
                    break;
                case R.id.distance:
                    arView.toggleShowDistance();
                    checked = arView.getShowDistance();
                    distanceButton.setSelected(checked);
                    prefs.edit().putBoolean(AppPrefs.arDistance, checked).apply();
                    break;
                case R.id.display:
                    // The panel state lives in this fragment rather than in PoiView, so it is
                    // flipped here directly and saved under arPanel.
                    panelVisible = !panelVisible;
                    displayButton.setSelected(panelVisible);
                    locationText.setVisibility(panelVisible ? View.VISIBLE : View.GONE);
                    prefs.edit().putBoolean(AppPrefs.arPanel, panelVisible).apply();
                    break;
            }
        }
    };
}
