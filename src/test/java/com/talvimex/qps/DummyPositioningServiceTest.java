package com.talvimex.qps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DummyPositioningServiceTest {

    /** Alternating dummy positions; a request while one is running is dropped. */
    @Test
    public void alternatesPositionsAndDropsRequestsWhileBusy() {
        Host host = new Host(DummyPositioningService.class);
        assertEquals(1, host.manager().requestPosition());
        host.deliver();
        // the first request sleeps dummy_delay ms on the handler thread; this one is dropped
        host.manager().requestPosition();
        host.deliver();
        Intent first = host.await(1);
        Intent second = host.request();
        assertEquals(2, host.received.size());

        assertPosition(first, 60.1702, 24.9391, "2");
        // the floor stays on map 2 while the estimates' maps alternate
        assertPosition(second, 60.1699, 24.9384, "2");
        assertFalse(first.getLongExtra("TIME", 0) == 0);
    }

    private static void assertPosition(Intent intent, double latitude, double longitude, String map) {
        assertEquals(Intents.Position.ACTION, intent.getAction());
        assertEquals(latitude, intent.getDoubleExtra("LATITUDE", 0), 1e-9);
        assertEquals(longitude, intent.getDoubleExtra("LONGITUDE", 0), 1e-9);
        assertEquals(map, intent.getStringExtra("MAP"));
        assertEquals("DummyPositioningService", intent.getStringExtra("SOURCE"));
    }
}
