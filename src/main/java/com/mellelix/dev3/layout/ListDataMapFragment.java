/*
 * Shows one spot at a time on a Google map, with prev and next buttons stepping through
 * GuideConfig.visibleSpots and the current index shared with ListDataPage.itemIndex. onCreateView
 * reads that index, wires the buttons and the map-type toggle, and asks for the map
 * asynchronously. When the map is ready, the spot marker and, if location is on, the user's marker
 * are added to boundsBuilder and the camera is fitted. showPage repeats that drawing after each
 * step, and googleMap stays null until the map callback has run. Pause and resume forward to the
 * MapView and drop or recreate the LocationTracker.
 */
package com.mellelix.dev3.layout;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mellelix.bastei.R;
import com.mellelix.dev3.ListDataPage;
import com.mellelix.dev3.LocationTracker;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.config.Spot;

public class ListDataMapFragment extends Fragment {
    private GoogleMap googleMap;
    private MapView mapView;
    private ToggleButton toggleView;
    private ImageView homeButton;
    private ImageView prevButton;
    private ImageView nextButton;
    private ImageView locateButton;
    private ImageView fitButton;
    private TextView titleView;

    /**
     * Index into visibleSpots; prev and next change it first and leave showPage to pull it back
     * into range.
     */
    int pageIndex = 0;
    private LocationTracker locationTracker;
    private Spot currentPage;

    private CameraPosition cameraPosition;
    /**
     * Collects every point shown for the current page; it is rebuilt on each draw so old points do
     * not widen the view.
     */
    LatLngBounds.Builder boundsBuilder;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            switch (view.getId()) {
                case R.id.homeback: getActivity().finish(); break;
                case R.id.prev: -- pageIndex; showPage(); break;
                case R.id.next: ++pageIndex; showPage(); break;
                case R.id.locate: moveToCurrentPage(); break;
                case R.id.fit: fitToMarkers(); break;
                default:break;
            }
        }
    };

    public ListDataMapFragment() {
    }

    public static ListDataMapFragment newInstance() {
        return new ListDataMapFragment();
    }

    /**
     * Takes longitude before latitude, the reverse of LatLng; the title comes from currentPage, so
     * that must already point at the spot being drawn.
     */
    public void addMarker(double lng, double lat) {
        Bitmap icon = ((BitmapDrawable)getActivity().getResources().getDrawable(R.mipmap.here)).getBitmap();
        // The pin bitmap is scaled to 45 by 80 pixels without filtering.
        icon = Bitmap.createScaledBitmap(icon, 45, 80, false);

        LatLng latLng = new LatLng(lat, lng);
        com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
        markerOptions.position(latLng)
                .title(currentPage.name)
                .snippet("")
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(icon));
        googleMap.addMarker(markerOptions);
        boundsBuilder.include(latLng);
    }

    public void fitToMarkers() {
        // With location off, the bounds hold only the spot's own point, so the camera zooms onto
        // the spot instead.
        if (!locationTracker.isLocationEnabled()){
            moveToCurrentPage();
            return;
        }
        LatLngBounds bounds = boundsBuilder.build();
        // 200 is the padding in pixels kept between the bounds and the map edges.
        CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 200);
        googleMap.moveCamera(cameraUpdate);
    }

    public void moveToCurrentPage() {
        // Zoom 17 centres close on the spot, and the camera animates rather than jumping.
        cameraPosition = new CameraPosition.Builder().target(currentPage.position).zoom(17).build();
        googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    public void showPage() {
        GuideConfig config = GuideConfig.getInstance();
        // An out-of-range index is stepped back by one with a toast: with five visible spots, next
        // from index 4 gives 5, which goes back to 4 and shows NO_NEXT; prev from 0 gives -1,
        // which goes back to 0 and shows NO_PREV.
        if (pageIndex < 0) {
            ++ pageIndex;
            Toast.makeText(getActivity(), getString(R.string.NO_PREV), Toast.LENGTH_SHORT).show();
        }
        else if (pageIndex >= config.visibleSpots.size()) {
            -- pageIndex;
            Toast.makeText(getActivity(), getString(R.string.NO_NEXT), Toast.LENGTH_SHORT).show();
        }
        currentPage = config.visibleSpots.get(pageIndex);
        if (pageIndex >= 0 && pageIndex < config.visibleSpots.size()) {
            // Clearing removes every marker, the location marker too, and the fresh builder drops
            // the previous spot from the bounds.
            googleMap.clear();
            boundsBuilder = new LatLngBounds.Builder();
            // Writes the clamped index back so ListDataPage stays on the same spot.
            ListDataPage.itemIndex = pageIndex;
            titleView.setText(currentPage.name);
            LatLng pos = currentPage.position;
            addMarker(pos.longitude, pos.latitude);
            if (locationTracker.isLocationEnabled()) {
                // The user's position joins the bounds so that fitToMarkers frames both it and the
                // spot.
                googleMap.addMarker(locationTracker.createMarkerOptions());
                boundsBuilder.include(locationTracker.createMarkerOptions().getPosition());
            }
            fitToMarkers();
        }
        ListDataPage.hasPanoFile(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_graphic_listdata,
                container, false);

        locationTracker = new LocationTracker(getActivity());
        // The starting spot comes from ListDataPage's shared index, so that index must be valid
        // for visibleSpots before this fragment is created.
        pageIndex = ListDataPage.itemIndex;
        currentPage = GuideConfig.getInstance().visibleSpots.get(pageIndex);
        // The title view is looked up in the host activity's layout, not in this fragment's view.
        titleView = (TextView) getActivity().findViewById(R.id.lidata_title);

        mapView = (MapView) view.findViewById(R.id.mapView);

        homeButton = (ImageView) view.findViewById(R.id.homeback);
        prevButton = (ImageView) view.findViewById(R.id.prev);
        nextButton = (ImageView) view.findViewById(R.id.next);
        locateButton = (ImageView) view.findViewById(R.id.locate);
        fitButton = (ImageView) view.findViewById(R.id.fit);

        homeButton.setBackgroundResource(R.drawable.khome);
        prevButton.setBackgroundResource(R.drawable.kprev);
        nextButton.setBackgroundResource(R.drawable.knext);
        locateButton.setBackgroundResource(R.drawable.kcenter);
        fitButton.setBackgroundResource(R.drawable.kreach);

        homeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        prevButton.setScaleType(ImageView.ScaleType.FIT_XY);
        nextButton.setScaleType(ImageView.ScaleType.FIT_XY);

        locateButton.setScaleType(ImageView.ScaleType.FIT_XY);
        fitButton.setScaleType(ImageView.ScaleType.FIT_XY);

        homeButton.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        locateButton.setOnClickListener(clickListener);
        fitButton.setOnClickListener(clickListener);

        toggleView = (ToggleButton)view.findViewById(R.id.rg_views);
        toggleView.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the normal map and unchecked the hybrid map; googleMap must
                // already be set by the map callback.
                if (isChecked) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
            }
        });

        // MapView needs the fragment's lifecycle forwarded by hand; onResume is called here as
        // well so the map starts drawing.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        try {
            // Initialization failures are only printed, and setup carries on.
            com.google.android.gms.maps.MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The callback runs later, so all drawing waits until googleMap is assigned.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;

                // For dropping a marker at a point on the Map
                boundsBuilder = new LatLngBounds.Builder();
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(false);

                addMarker(currentPage.position.longitude, currentPage.position.latitude);
                if (locationTracker.isLocationEnabled()) {
                    googleMap.addMarker(locationTracker.createMarkerOptions());
                    boundsBuilder.include(locationTracker.createMarkerOptions().getPosition());
                }
                fitToMarkers();
            }
        });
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
        // Location updates stop while paused; onResume creates a new tracker only when this one
        // was dropped, so the tracker made in onCreateView is not duplicated on the first resume.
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
