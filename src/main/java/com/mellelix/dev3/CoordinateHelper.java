/*
 * Converts GPS locations to metre positions for the AR view in two steps. toWorldPosition turns
 * latitude, longitude and altitude into earth-centred x, y, z on the WGS84 ellipsoid.
 * toRelativePosition then rotates the difference of two such positions into east, north and up at
 * the first one.
 */
package com.mellelix.dev3;

import android.location.Location;

/**
 * Positions for the AR view: earth-centred (WGS84 ECEF) coordinates of a location, and the
 * east-north-up offset of one position seen from another, in metres.
 */
public class CoordinateHelper {

    private static final double WGS84_A = 6378137.0;
    private static final double WGS84_F = 1.0 / 298.257223563;
    /**
     * First eccentricity squared, about 0.00669, derived from the flattening.
     */
    private static final double WGS84_E2 = WGS84_F * (2.0 - WGS84_F);

    /** Earth-centred x, y, z of the location. */
    public static float[] toWorldPosition(Location location) {
        final double lat = Math.toRadians(location.getLatitude());
        final double lon = Math.toRadians(location.getLongitude());
        final double alt = location.getAltitude();
        final double sinLat = Math.sin(lat);
        final double cosLat = Math.cos(lat);
        // Prime vertical radius of curvature.
        final double n = WGS84_A / Math.sqrt(1.0 - WGS84_E2 * sinLat * sinLat);

        // Example: latitude 0, longitude 0, altitude 0 gives n = WGS84_A and the point (6378137,
        // 0, 0). Floats near 6.4e6 are spaced 0.5 apart, so each axis is held to about half a
        // metre.
        final float x = (float) ((n + alt) * cosLat * Math.cos(lon));
        final float y = (float) ((n + alt) * cosLat * Math.sin(lon));
        final float z = (float) ((n * (1.0 - WGS84_E2) + alt) * sinLat);
        return new float[]{x, y, z};
    }

    /**
     * East, north and up of targetPos seen from originPos (both from toWorldPosition; origin is
     * the location of originPos), with w = 1 for Matrix.multiplyMV.
     */
    public static float[] toRelativePosition(Location origin, float[] originPos, float[] targetPos) {
        final double lat = Math.toRadians(origin.getLatitude());
        final double lon = Math.toRadians(origin.getLongitude());
        final double sinLat = Math.sin(lat);
        final double cosLat = Math.cos(lat);
        final double sinLon = Math.sin(lon);
        final double cosLon = Math.cos(lon);

        // Differences are taken in double, but from float inputs, so they keep the half-metre
        // steps of toWorldPosition.
        final double dx = targetPos[0] - originPos[0];
        final double dy = targetPos[1] - originPos[1];
        final double dz = targetPos[2] - originPos[2];

        // Rows of the rotation from earth-centred axes to east, north and up at the origin. At
        // latitude 0, longitude 0, a dx of 10 gives up 10 with east and north 0.
        final float east = (float) (-sinLon * dx + cosLon * dy);
        final float north = (float) (-sinLat * cosLon * dx - sinLat * sinLon * dy + cosLat * dz);
        final float up = (float) (cosLat * cosLon * dx + cosLat * sinLon * dy + sinLat * dz);
        return new float[]{east, north, up, 1.0f};
    }
}
