package com.talvimex.data;

/**
 * A transmitter id with its signal level. Readings of the same transmitter are averaged: avg
 * holds the sum of their levels, countUp counts each reading merged in, and calculateMean sets
 * the level to sum / count.
 */
public class Signal {

    private final long id;
    private double level;
    private double avg;
    private int count = 1;

    public Signal(long id, double level) {
        this.id = id;
        this.level = level;
        this.avg = level;
    }

    public long getId() {
        return id;
    }

    public double getLevel() {
        return level;
    }

    public double getAvg() {
        return avg;
    }

    public void setAvg(double avg) {
        this.avg = avg;
    }

    public void countUp() {
        count++;
    }

    public void calculateMean() {
        level = avg / count;
    }
}
