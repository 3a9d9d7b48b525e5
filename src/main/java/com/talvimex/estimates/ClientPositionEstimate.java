package com.talvimex.estimates;

import com.talvimex.geoutils.GeoCoordinates;

/**
 * A position on a map, stamped with the time in msec at which it was made.
 */
public class ClientPositionEstimate {

    private final GeoCoordinates mCoordinates;
    private final String mMapId;
    private final long mTimestamp;

    public ClientPositionEstimate(GeoCoordinates coordinates, String mapId) {
        mCoordinates = coordinates;
        mMapId = mapId;
        mTimestamp = System.currentTimeMillis();
    }

    public GeoCoordinates getGeoCoordinates() {
        return mCoordinates;
    }

    public String getMapId() {
        return mMapId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public String toString() {
        return "ClientPositionEstimate [" + mCoordinates + ", map=" + mMapId + ", time=" + mTimestamp + "]";
    }
}
