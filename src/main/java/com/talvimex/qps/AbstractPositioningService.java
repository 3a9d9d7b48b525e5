package com.talvimex.qps;

import android.content.Intent;
import android.os.Bundle;

import com.talvimex.common.LogHelper;
import com.talvimex.estimates.ClientPositionEstimate;
import com.talvimex.qps.utils.CountingQueue;

/**
 * Base for positioning services. Each task asks the subclass for a position and broadcasts the
 * result, or an unknown-position intent, within this app's package.
 */
public abstract class AbstractPositioningService extends WakefulTaskService {
	static class PROPERTIES {
		static final String FILENAME = AbstractPositioningService.class.getSimpleName();
		static final String SITEID = "qps_site_id";
		static final String CUSTID = "qps_customer_id";
		static final String USERID = "qps_user_id";
		static final String QUEUELENGTH = "qps_switch_floor_queue_size";
		static final String QUEUETIMETOLLERANCE = "qps_switch_floor_queue_time_tollerance";
		static final String SERVER = "qps_server";
	}

	private String mMapId = null;
	private CountingQueue mFloorSwitcher;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		final int defaultFloorQueueSize = 5;
		final long defaultTolerance = 30;
		
		// Starts with a queue size of 5, an empty initial map id and a tolerance of 30. Subclasses
		// can replace the queue through createCountingQueue.
		createCountingQueue(defaultFloorQueueSize,"",defaultTolerance);
	}
	
	@Override
	protected boolean onTaskReceived(Bundle b) {
		// Returning true makes the base class drop the request, so a new position task is not
		// queued while another is queued or running.
		boolean flood = hasTasks();
		if (flood) {
			LogHelper.v(this, "request flood! ignoring task bundle="+b);
		}
		return flood;
	}

	@Override
	protected void onHandleTask(Bundle b) {
		Intent msg = null;

		LogHelper.v(this, "onHandleTask("+b+")");

		try {
			ClientPositionEstimate lastLocation = getPosition();
			if (lastLocation != null) {
				LogHelper.v(this, lastLocation.toString());
				

				// Every estimate is queued before the check below, so even the first one counts
				// toward a later floor switch.
				mFloorSwitcher.enqueue(lastLocation.getMapId(), lastLocation.getTimestamp());
				mFloorSwitcher.printQueue();
				// change level if all the locations on the queue have the same floor and if the time constrains were meet
				if ((mMapId == null) || (mFloorSwitcher.queueContentsAllSameContents() &&
								mFloorSwitcher.isWithinTimeConstraints() &&
								(!mFloorSwitcher.peek().equals(mMapId)))) { // and the head of the queue differs from the current map
					// The first estimate always sets the map, because mMapId starts as null.
					mMapId = lastLocation.getMapId();
					LogHelper.d(this, "mMapId changed to: " + mMapId);
				}

				// MAP carries the floor chosen above, which can differ from this estimate's map id
				// until the queue agrees on a switch.
				msg = new Intent(Intents.Position.ACTION);
				msg.putExtra(Intents.Position.Extras.LATITUDE.name(), lastLocation.getGeoCoordinates().getLatitude());
				msg.putExtra(Intents.Position.Extras.LONGITUDE.name(), lastLocation.getGeoCoordinates().getLongitude());
				msg.putExtra(Intents.Position.Extras.MAP.name(), mMapId);
				// TIME is when onStartCommand received the request, not the estimate's own
				// timestamp.
				msg.putExtra(Intents.Position.Extras.TIME.name(), b.getLong(EXTRA_RECEIVED));
			} else {
				LogHelper.d(this, "Unknown position");
				msg = new Intent(Intents.UnknwownPosition.ACTION);
			}
		} catch (PositioningException e) {
			String detail = e.getMessage();
			LogHelper.e(this, "Unknown position: "+detail);
			e.printStackTrace();
			msg = new Intent(Intents.UnknwownPosition.ACTION);
			msg.putExtra(Intents.UnknwownPosition.Extras.ERROR.name(), detail);
		}
		// Both Extras enums have a SOURCE constant, so the key name is the same for either action.
		msg.putExtra(Intents.Position.Extras.SOURCE.name(), this.getClass().getSimpleName());
		sendBroadcast(msg);
	}

	protected abstract ClientPositionEstimate getPosition() throws PositioningException;
	
	@Override
		public void sendBroadcast(Intent intent) {
			// Limits delivery to receivers in this app's package.
			intent.setPackage(getPackageName());
			super.sendBroadcast(intent);
		}

	protected void createCountingQueue(int queueSize,String initialMapId,long timeTolleranceSeconds)
	{
			mFloorSwitcher = new CountingQueue(queueSize,initialMapId,timeTolleranceSeconds);
	}

	
}
