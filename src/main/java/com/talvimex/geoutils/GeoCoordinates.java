/*
 * Immutable pair of latitude and longitude in degrees, set once by the constructor.
 */
package com.talvimex.geoutils;

/**
 * A latitude and longitude in degrees.
 */
public class GeoCoordinates {

    private final double mLatitude;
    private final double mLongitude;

    public GeoCoordinates(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public String toString() {
        // Printed as latitude,longitude with no space, the form ClientPositionEstimate embeds in
        // its own text.
        return mLatitude + "," + mLongitude;
    }
}
