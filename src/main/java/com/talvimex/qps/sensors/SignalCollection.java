/*
 * Accumulates readings by id across calls: a repeated id has its level added to the stored one and
 * its count raised, and getNetworkCellMeanList asks each stored Signal to calculate its mean.
 * SignalWrapper pairs a signal list with a date.
 */
package com.talvimex.qps.sensors;

import com.talvimex.data.Signal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Simple collection of signals with their relative signal strengths. Used for
 * averaging signal levels by id.
 *
 *
 */
public class SignalCollection {

    /**
     * We store a collection of signals together with their signal strength
     */
    List<Signal> meanList = new ArrayList<Signal>();

    public void addNetworkCellList(List<? extends Signal> listAll) {

        for (Signal cell : listAll) {
            boolean found = false;
            // Linear search, so adding n signals to m stored entries costs about n times m
            // comparisons.
            for (int j = 0; j < meanList.size(); j++) {
                if (meanList.get(j).getId() == cell.getId()) {
                    // The stored entry keeps a running total; for example, a stored level of 60
                    // plus a new 70 gives 130, and the count goes up by one.
                    double level = meanList.get(j).getAvg() + cell.getAvg();
                    meanList.get(j).setAvg(level);
                    meanList.get(j).countUp();
                    found = true;
                    break;
                }
            }

            if (!found) {
                // The first Signal seen for an id is stored itself, not copied, so later sums
                // change the caller's object.
                meanList.add(cell);
            }
        }
    }

    /**
     * calculateMean runs on every call, and the live internal list is returned rather than a copy.
     */
    public List<? extends Signal> getNetworkCellMeanList() {
        for (Signal networkCell : meanList) {
            networkCell.calculateMean();
        }
        return meanList;
    }

    public static class SignalWrapper {

        List<? extends Signal> list;
        Date date;

        public SignalWrapper(List<? extends Signal> list) {
            this.list = list;
            this.date = new Date();
        }

        public SignalWrapper(List<? extends Signal> list, Date date) {
            this.list = list;
            this.date = date;
        }

        public List<? extends Signal> getList() {
            return this.list;
        }

        public Date getDate() {
            return this.date;
        }

        public void updateList(List<? extends Signal> list) {
            this.list = list;
        }
    }
}
