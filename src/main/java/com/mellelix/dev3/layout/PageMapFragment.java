/*
 * Shows all guide spots as markers on a Google map, with buttons that filter them to spots within
 * 2 km and to the nearest four; both filter states are kept in SharedPreferences. fitToMarkers
 * frames every spot and, when given a position, recalculates each spot's distance in kilometres.
 * refreshMarkers then redraws the tracked markers from those distances and the filter states.
 * Tapping a marker's info window finds its spot in visibleSpots and opens ListDataPage at that
 * index. The map is set up asynchronously in onCreateView, and the lifecycle methods forward to
 * the MapView and stop or recreate the LocationTracker.
 */
package com.mellelix.dev3.layout;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mellelix.bastei.R;
import com.mellelix.dev3.ListDataPage;
import com.mellelix.dev3.LocationTracker;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.config.Spot;
import com.mellelix.dev3.util.AppPrefs;
import com.mellelix.dev3.util.StateTabText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PageMapFragment extends Fragment implements GoogleMap.OnInfoWindowClickListener {

    private GoogleMap googleMap;
    /**
     * Only spot markers are kept here, so refreshMarkers can remove them; the location marker is
     * added to the map directly and survives redraws.
     */
    private List<com.google.android.gms.maps.model.Marker> markers = new ArrayList<>();

    private MapView mapView;
    private ToggleButton toggleView;
    private ImageView homeButton;
    private ImageView distButton;
    private ImageView max4Button;
    private ImageView locateButton;
    private ImageView fitButton;

    private StateTabText tabText;
    private LocationTracker locationTracker;
    /**
     * Beacon index taken from the fragment arguments, -1 when absent, and passed on to
     * ListDataPage.
     */
    private int selectedIndex = -1;
    /**
     * The shared GuideConfig, read for gpsRequired and for the spots list.
     */
    private GuideConfig pageData;

    private SharedPreferences prefs;

    LatLngBounds.Builder boundsBuilder;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            switch (view.getId()) {
                case R.id.homeback: getActivity().finish(); break;
                case R.id.dist_2k:
                    // Each filter button flips its selected state, saves it and redraws at once,
                    // using the distances the spots already hold.
                    boolean selected = !distButton.isSelected();
                    distButton.setSelected(selected);
                    prefs.edit().putBoolean(AppPrefs.arFilter2k, selected).apply();
                    refreshMarkers();
                    break;
                case R.id.max4:
                    selected = !max4Button.isSelected();
                    max4Button.setSelected(selected);
                    prefs.edit().putBoolean(AppPrefs.arMax4, selected).apply();
                    refreshMarkers();
                    break;
                case R.id.locate:
                    // Reframes all spots without passing a position, so distances stay as they
                    // were and the markers are not redrawn.
                    fitToMarkers(null);
                    break;
                case R.id.fit:
                    // Fit includes the current position only when the guide requires GPS and
                    // location is on. Only this path recalculates spot distances, so the filters
                    // are applied again.
                    if (pageData.gpsRequired && locationTracker.isLocationEnabled())
                        fitToMarkers(locationTracker.createMarkerOptions().getPosition());
                    else
                        fitToMarkers(null);
                    refreshMarkers();
                    break;
                default:break;
            }
        }
    };

    public PageMapFragment() {
    }

    public static PageMapFragment newInstance() {
        return new PageMapFragment();
    }

    /**
     * The spot is found by exact position equality, so spots sharing a position all open the first
     * one. A marker that matches no spot does nothing. The index refers to visibleSpots, the list
     * ListDataPage reads it from.
     */
    @Override
    public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
        LatLng latLng = marker.getPosition();
        GuideConfig pageData = GuideConfig.getInstance();
        int index = 0;
        for (index = 0; index < pageData.visibleSpots.size(); ++index) {
            if (pageData.visibleSpots.get(index).position.equals(latLng))
                break;
        }
        if (index < pageData.visibleSpots.size()) {
            Bundle extras = new Bundle();
            extras.putInt(AppPrefs.index, index);
            // Besides the spot index, the beacon index from this fragment's arguments and a
            // subPage flag go to ListDataPage.
            extras.putInt(AppPrefs.beacon, selectedIndex);
            extras.putBoolean(AppPrefs.subPage, true);
            Intent intent = new Intent();
            intent.putExtras(extras);
            intent.setClass(getActivity(), ListDataPage.class);
            startActivity(intent);
            // This activity is finished after starting ListDataPage, so the map screen does not
            // stay behind it.
            getActivity().finish();
        }
    }

    public void addMarker(Spot spot) {
        Bitmap icon = ((BitmapDrawable)getActivity().getResources().getDrawable(R.mipmap.here)).getBitmap();
        // Pins here are scaled to 67 by 120 pixels without filtering.
        icon = Bitmap.createScaledBitmap(icon,67, 120, false);

        com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
        markerOptions.position(spot.position)
                .title(spot.name)
                .snippet("")
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(icon));
        // The Marker returned by the map is stored so the next refresh can remove it.
        markers.add(googleMap.addMarker(markerOptions));
    }

    public void fitToMarkers(LatLng pos) {
        // A new builder on each call keeps earlier positions out of the bounds.
        boundsBuilder = new LatLngBounds.Builder();
        // "gps" is only the provider name for this Location, which serves as the origin for
        // distanceTo.
        Location gpsPos = new Location("gps");
        if (pos != null) {
            gpsPos.setLatitude(pos.latitude);
            gpsPos.setLongitude(pos.longitude);
        }
        GuideConfig config = GuideConfig.getInstance();
        // The bounds cover every spot in spots, whether or not its marker is currently drawn.
        for (Spot spot : config.spots) {
            boundsBuilder.include(spot.position);
            if (pos != null) {
                // distanceTo returns metres, so dividing by 1000 gives kilometres: a spot 1500 m
                // away gets distance 1.5. Without a position, distances keep their last values.
                spot.distance = gpsPos.distanceTo(spot.location) / 1000;
            }
        }
        if (pos != null)
            boundsBuilder.include(pos);
        LatLngBounds bounds = boundsBuilder.build();
        CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 200);
        // The camera jumps, with 200 pixels of padding around the bounds.
        googleMap.moveCamera(cu);
    }

    void refreshMarkers() {
        for (com.google.android.gms.maps.model.Marker marker : markers)
            marker.remove();
        markers.clear();
        // Copying the list means the sort reorders only this copy, not the shared spots list.
        List<Spot> sortedSpots = new ArrayList(pageData.spots);
        // With the four-limit on, spots are sorted nearest first so that the four drawn are the
        // closest.
        if (max4Button.isSelected())
            Collections.sort(sortedSpots, new Comparator<Spot>() {
                @Override
                public int compare(Spot p1, Spot p2) {
                    return Double.compare(p1.distance, p2.distance);
                }
            });
        for (Spot spot : sortedSpots) {
            // Spots over 2 km are skipped, and a spot at exactly 2 is kept. With both filters on
            // and distances 0.5, 3.1, 1.2, 1.8, 0.9 and 2.5, the sort gives 0.5, 0.9, 1.2, 1.8,
            // 2.5, 3.1, and the loop draws the first four and stops.
            if (distButton.isSelected() && spot.distance > 2)
                continue;
            addMarker(spot);
            // The limit counts markers actually drawn, so skipped far spots do not use up any of
            // the four.
            if (max4Button.isSelected() && markers.size() >= 4)
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // getArguments must hold a Bundle, as it is read without a null check.
        selectedIndex = bundle.getInt(AppPrefs.beacon, -1);
        // Filter states live in the private preferences file named by the optionFileName string.
        prefs = getActivity().getApplicationContext().getSharedPreferences(getString(R.string.optionFileName), Context.MODE_PRIVATE);
        pageData = GuideConfig.getInstance();
        View view = inflater.inflate(R.layout.fragment_graphic_pagec, container, false);
        locationTracker = new LocationTracker(getActivity());

        mapView = (MapView) view.findViewById(R.id.mapViewC);

        tabText = (StateTabText) getActivity().findViewById(R.id.pageC_graphic);
        tabText.setState(true);

        homeButton = (ImageView) view.findViewById(R.id.homeback);
        distButton = (ImageView) view.findViewById(R.id.dist_2k);
        max4Button = (ImageView) view.findViewById(R.id.max4);
        locateButton = (ImageView) view.findViewById(R.id.locate);
        fitButton = (ImageView) view.findViewById(R.id.fit);

        homeButton.setBackgroundResource(R.drawable.khome);
        distButton.setBackgroundResource(R.drawable.k2km);
        max4Button.setBackgroundResource(R.drawable.max4);
        locateButton.setBackgroundResource(R.drawable.kcenter);
        fitButton.setBackgroundResource(R.drawable.kreach);

        homeButton.setScaleType(ImageView.ScaleType.FIT_XY);

        locateButton.setScaleType(ImageView.ScaleType.FIT_XY);
        fitButton.setScaleType(ImageView.ScaleType.FIT_XY);

        homeButton.setOnClickListener(clickListener);
        distButton.setOnClickListener(clickListener);
        max4Button.setOnClickListener(clickListener);
        locateButton.setOnClickListener(clickListener);
        fitButton.setOnClickListener(clickListener);

        toggleView = (ToggleButton)view.findViewById(R.id.rg_views);
        toggleView.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
            }
        });

        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        try {
            com.google.android.gms.maps.MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                googleMap = mMap;

                // Marker events are handled by this fragment
                googleMap.setOnInfoWindowClickListener(PageMapFragment.this);

                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(false);

                // The current position is used only when the guide requires GPS and location is
                // on; its marker goes straight on the map, outside the markers list.
                if (pageData.gpsRequired && locationTracker.isLocationEnabled()) {
                    googleMap.addMarker(locationTracker.createMarkerOptions());
                    fitToMarkers(locationTracker.createMarkerOptions().getPosition());
                }
                else
                    fitToMarkers(null);
                // Markers are drawn after fitToMarkers has updated the distances, so this first
                // draw filters on the current position.
                refreshMarkers();
            }
        });

        // refreshMarkers reads these selected states, so they must be restored before the map
        // callback draws the markers.
        distButton.setSelected(prefs.getBoolean(AppPrefs.arFilter2k, false));
        max4Button.setSelected(prefs.getBoolean(AppPrefs.arMax4, false));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Location updates stop while paused; onResume creates a tracker only when this one was
        // dropped, so the one from onCreateView is kept on the first resume.
        if(locationTracker !=null){
            locationTracker.stopLocationUpdates();
            locationTracker = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        if(locationTracker ==null){
            locationTracker = new LocationTracker(getActivity());
        }
    }
}
