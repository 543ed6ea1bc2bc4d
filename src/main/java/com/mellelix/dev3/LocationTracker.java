/*
 * Tracks the device position by registering the tracker as a GPS listener at construction and
 * reading a last known fix. Each update callback reads that fix again, so latitude and longitude
 * hold the latest fix read or keep their earlier values. distanceKm and createMarkerOptions both
 * work from those two fields, and stopLocationUpdates ends the tracking. Although it extends
 * AppCompatActivity, it is built with a Context and gets its system service from that Context.
 */
package com.mellelix.dev3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.mellelix.bastei.R;

public class LocationTracker extends AppCompatActivity implements LocationListener {
    private Context context;
    /**
     * These stay 0, 0 until a last known position is found.
     */
    public double latitude = 0, longitude = 0;
    private LocationManager locationManager;

    public LocationTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager)context.getSystemService(LOCATION_SERVICE);
        if(locationManager == null) return;
        // Registers for GPS updates every 1000 ms or every 1 m of movement. The platform delivers
        // these on the calling thread's Looper, so the constructor must run on a thread that has
        // one.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
        try {
            // Any exception here is swallowed, leaving the coordinates as they were.
            updateLastLocation();
        } catch (Exception e) {}
    }

    // haversine distance from the last known position, in km rounded down to whole meters
    public double distanceKm(double newLng, double newLat) {
        // The arguments come longitude first, then latitude.
        double rad = Math.PI/180.0;
        double latRad = latitude*rad;
        double deltaLat = (newLat-latitude)*rad;
        double deltaLng = (newLng-longitude)*rad;
        double x=Math.sin(deltaLat/2.0); x*=x;
        double y=Math.sin(deltaLng/2.0); y*=y;
        // h_pow2 is the haversine of the central angle, and h is that angle in radians.
        double h_pow2 = x+Math.cos(newLat*rad)*Math.cos(latRad)*y;
        double h = Math.asin(Math.sqrt(h_pow2))*2;
        // 6378137 m is the equatorial Earth radius. The product is rounded in tenths of
        // millimetres, then integer division drops to whole metres: 1234.56789 m gives 12345679,
        // then 1234, then 1.234 km.
        long rounded = Math.round(h*6378137*10000);
        return rounded/10000L/1000.0;
    }

    /**
     * GPS is tried first, and network only when GPS has no fix. If both are null, the old
     * coordinates are kept.
     */
    public void updateLastLocation() {
        if(locationManager == null) return;
        Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc != null) {
            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
        } else {
            loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (loc != null) {
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();
            }
        }
    }

    /**
     * True if either provider is switched on, whether or not a fix exists yet.
     */
    public boolean isLocationEnabled() {
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gpsEnabled || networkEnabled;
    }

    public com.google.android.gms.maps.model.MarkerOptions createMarkerOptions() {
        // The icon is scaled to 67 by 120 px. The cast requires a bitmap-backed drawable.
        BitmapDrawable iconDrawable = (BitmapDrawable)context.getResources().getDrawable(R.mipmap.iamhere);
        Bitmap smallMarker = Bitmap.createScaledBitmap(iconDrawable.getBitmap(), 67, 120, false);
        LatLng point = new LatLng(latitude, longitude);
        com.google.android.gms.maps.model.MarkerOptions marker = new com.google.android.gms.maps.model.MarkerOptions();
        marker.position(point)
                .title(context.getResources().getString(R.string.MY_CURR_LOCATION))
                .snippet("")
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(smallMarker));
        return marker;
    }

    public void stopLocationUpdates() {
        if(locationManager != null) {
            locationManager.removeUpdates(this);
            // Nulling the manager turns later calls to updateLastLocation and stopLocationUpdates
            // into no-ops.
            locationManager = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The location passed in is ignored, and the last known one is read again from the
        // providers.
        updateLastLocation();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }
}
