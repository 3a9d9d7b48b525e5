/*
 * Serves two fixed positions read from string resources, alternating between them on each request
 * after an optional delay, so the positioning pipeline can run without real measurements. onCreate
 * builds both estimates and the delay once, getPosition hands them out in turn, and isLongRunning
 * keeps the service alive between requests.
 */
package com.talvimex.qps;

import android.content.res.Resources;

import com.commonsware.cwac.parcel.ParcelHelper;
import com.talvimex.estimates.ClientPositionEstimate;
import com.talvimex.geoutils.GeoCoordinates;

public class DummyPositioningService extends AbstractPositioningService {

    /**
     * A slot stays null when its resources are missing or unparsable, and getPosition then returns
     * null for that turn, which the base class reports as an unknown position.
     */
    final private ClientPositionEstimate[] locations = new ClientPositionEstimate[2];
    private long delay = 0;
    /**
     * Starts at 0 and flips between 0 and 1, so the first request returns the second position:
     * abs(0 - 1) = 1, then abs(1 - 1) = 0.
     */
    private int index = 0;

    // helper to access the resources
    private ParcelHelper mHelper;
    private Resources mRes;

    @Override
    public void onCreate() {
        super.onCreate();

        // Init resources
        mRes = getResources();
        mHelper = new ParcelHelper(this);

        // build locations array
        locations[0] = getClientPositionEstimate("dummy_lat0", "dummy_lon0", "dummy_map0");
        locations[1] = getClientPositionEstimate("dummy_lat1", "dummy_lon1", "dummy_map1");

        try {
            // A missing or non-numeric "dummy_delay" resource falls back to no delay.
            delay = Long.parseLong(mRes.getText(mHelper.getIdentifier("dummy_delay", "string")).toString());
        }catch(RuntimeException e) {
            delay = 0;
        }
    }

    @Override
    protected ClientPositionEstimate getPosition() {
        // simulate delay
        try {
            // An interrupt only ends the wait early; the position is still returned.
            Thread.sleep(delay);
        } catch (InterruptedException e) {}
        // switch position
        index = Math.abs(index - 1);
        // return position for current index
        return locations[index];
    }

    @Override
    protected boolean isLongRunning() {
        // Returning true means the handler thread does not call stopSelf after each request.
        return true;
    }

    /**
     * Resolves each resource name to an id through the helper and parses it; any runtime failure
     * along the way yields null instead of a partial estimate.
     */
    private final ClientPositionEstimate getClientPositionEstimate(String latIdentifier, String lonIdentifier, String mapIdentifier) {

        ClientPositionEstimate position = null;

        try {
            double latitude = Double.parseDouble(mRes.getText(mHelper.getIdentifier(latIdentifier, "string")).toString());
            double longitude = Double.parseDouble(mRes.getText(mHelper.getIdentifier(lonIdentifier, "string")).toString());
            String mapId = mRes.getText(mHelper.getIdentifier(mapIdentifier, "string")).toString();

            position = new ClientPositionEstimate(new GeoCoordinates(latitude, longitude), mapId);
        }catch(RuntimeException e) {
            position = null;
        }
        return position;
    }
}
