package com.talvimex.qps;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The host's part that Robolectric lacks: its WifiLock has no binder, which the framework's
 * toString needs, and WifiSignalRetriever logs the lock.
 */
@Implements(WifiManager.WifiLock.class)
public class ShadowWifiLock extends ShadowWifiManager.ShadowWifiLock {
    @Implementation
    @Override
    public String toString() {
        return "WifiLock{held=" + isHeld() + "}";
    }
}
