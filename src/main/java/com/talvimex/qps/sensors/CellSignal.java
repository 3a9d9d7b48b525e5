/*
 * A Signal for a cell tower, built from its cell ID and level.
 */
package com.talvimex.qps.sensors;

import com.talvimex.data.Signal;

public class CellSignal extends Signal {

    public CellSignal(long id, double level) {
        super(id, level);
    }

    @Override
    public String toString() {
        return "CellSignal [getCid()=" + getId() + ", getRssi()=" + getLevel() + "]";
    }
}
