package com.talvimex.qps.sensors;

import com.talvimex.data.Signal;

/**
 * Models a WiFi network, and holds the relative signal strength at the time the
 * measurement was made.
 *
 *
 *
 */
public class WifiSignal extends Signal {

    /**
     * The level is stored as given. SignalCollection averages Wifi signals by id across scans.
     */
    public WifiSignal(long id, double level) {
        super(id, level);
    }

    @Override
    public String toString() {
        return "WifiSignal [getId()=" + getId() + ", getLevel()=" + getLevel() + "]";
    }
}
