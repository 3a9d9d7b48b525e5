package com.talvimex.qps.utils;

import com.talvimex.common.LogHelper;

/**
 * Simple FIFO Queue Class
 */
public class CountingQueue {

	// members
	private final String[] mMapIds;
	private final long[] mTimeStamps;
	private final long mTimeTolleranceSeconds;
	private final int mQueueSize;

	// constructor
	public CountingQueue(int queueSize, String initialMapId, long timeTolleranceSeconds) {
		// Zero tolerance is accepted. Only a negative one throws.
		if (0 <= timeTolleranceSeconds) {
			mTimeTolleranceSeconds = timeTolleranceSeconds;
			mQueueSize = queueSize;

			mMapIds = new String[mQueueSize];
			mTimeStamps = new long[mQueueSize];
			for (int i = 0; i < mQueueSize; i++) {
				mMapIds[i] = initialMapId;
				mTimeStamps[i] = 0;
			}
		} else {
			throw new IndexOutOfBoundsException("time limit must be larger than zero");
		}
	}

	/**
	 * @return size of queue
	 */
	public int getQueueSize() {
		return mQueueSize;
	}

	/**
	 * how often are we located on this floor
	 * 
	 * @param currFloor
	 * @return number of occurrences
	 */
	public int getOccurencesOfFloor(String currFloor) {
		int counter = 0;
		for (String s : mMapIds) {
			// Throws if any slot holds null, for example when initialMapId was null.
			if (s.equals(currFloor)) {
				counter++;
			}
		}
		return counter;
	}

	/**
	 * return true if queue contains always the same mMapId
	 */
	public boolean queueContentsAllSameContents() {
		String checker = mMapIds[0];
		// Only slot 0 is tested for null. A null further along makes the result false.
		if (null != checker) {
			for (String s : mMapIds) {
				if (!checker.equals(s)) {
					return false;
				}
			}
			return true;
		} else {
			throw new NullPointerException();
		}
	}

	/**
	 * 
	 * return true if time desprepanza is lower than mTimeTolleranceSeconds
	 * defines dropout time of accepted fingerprints
	 */
	public boolean isWithinTimeConstraints() {
		// Index 0 holds the newest entry and the last index the oldest, so this is their span in
		// milliseconds. A tolerance of 5 allows 5000. While slots still hold the initial 0, the
		// span is the newest timestamp itself.
		if (mTimeStamps[0] - mTimeStamps[mQueueSize - 1] <= mTimeTolleranceSeconds * 1000) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * get oldest element
	 */
	public String peek() {
		return mMapIds[mQueueSize - 1];
	}

	/**
	 * insert, shifting down to last object to overwrite the oldest element
	 */
	public void enqueue(String mapId, long mUnixTimestamp) {

		// Copies run from the tail toward the head, so each slot is read before it is overwritten.
		// The oldest entry drops off.
		for (int i = 1; i < mQueueSize; i++) {
			mMapIds[mQueueSize - i] = mMapIds[mQueueSize - i - 1];
			mTimeStamps[mQueueSize - i] = mTimeStamps[mQueueSize - i - 1];
		}
		mMapIds[0] = mapId;
		mTimeStamps[0] = mUnixTimestamp;
	}

	/**
	 * for debugging purposes - writes contents of queue to the log
	 */
	public void printQueue() {

		LogHelper.d(this, "Queue Start");
		for (int i = 0; i < mQueueSize; i++) {
			LogHelper.d(this, "QueuePos: " + i + ": " + mMapIds[i]);
			LogHelper.d(this, "TimeStamp: " + i + ": " + mTimeStamps[i]);
		}
		LogHelper.d(this, "Queue End");

	}
}
