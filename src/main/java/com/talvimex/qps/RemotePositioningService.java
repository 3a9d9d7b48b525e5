/*
 * Android positioning service that sends collected GSM and Wi-Fi signal readings to a remote
 * location server over HTTPS and returns the server's position estimate. On creation it loads
 * server, customer, site and floor-switch queue settings from shared preferences, falling back to
 * app resources when any is missing or unparsable, then builds the counting queue and the location
 * client. getPosition obtains a user id (cached in preferences) and a session token before each
 * query, replacing a rejected cached token once. onSettingsChanged applies site and queue changes
 * at runtime, and dump prints latency and error counters.
 */
package com.talvimex.qps;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.commonsware.cwac.parcel.ParcelHelper;
import com.talvimex.common.LogHelper;
import com.talvimex.data.Signal;
import com.talvimex.estimates.ClientPositionEstimate;
import com.talvimex.locserver.client.ClientFactory;
import com.talvimex.locserver.client.LocationClient;
import com.talvimex.locserver.client.NoLocationFoundException;
import com.talvimex.locserver.client.RequestFailedException;
import com.talvimex.locserver.client.protocol.LocationQuery;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class RemotePositioningService extends AbstractRssiPositioningService {
	private static final int VERSION = 4;
	private static final String PROTOCOL = "https://";
	private static final String QLOC_URL = "/location-rest-server/qloc";
	private static final String QAUTH_URL = "/authentication-rest-server/qauth";
	
	// server settings and credentials
	private String mServer;
	/**
	 * This initial value is replaced in onCreate, because getSettingsFromSharedPreferences assigns
	 * the field before anything else reads it.
	 */
	private String mCustomerId = "123";
	private String mUserId;
	private String mToken;
	private String mSiteId = "0";

	// floor switching queue settings
	private int mQueueLength = 1;
	private int mQueueTimeTollerance = 30;
	// internal counters for statistics
	private int mErrors = 0;
	/**
	 * Sum of wall-clock milliseconds spent in successful findLocation calls; together with
	 * mRequestLatencyCount it gives the average printed by dump.
	 */
	private long mRequestLatencySum = 0;
	private int mRequestLatencyCount = 0;
	
	// web service client stub
	private LocationClient mLocationClient;

	@Override
	public void onCreate() {
		super.onCreate();
		
		LogHelper.d(RemotePositioningService.class, "version "+VERSION);
		
		// When preferences are incomplete, the resource values are loaded and written back so the
		// next start can read them from preferences.
		if (!getSettingsFromSharedPreferences()) {
			getSettingsFromResources();	
			setSettingsToSharedPreferences();
		}

		// The queue is built from the resolved length and tolerance, so it must follow the
		// settings lookup.
		super.createCountingQueue(mQueueLength,"", mQueueTimeTollerance);
		createLocationClient();
		// Called again so the in-memory mSettings map is filled even on the path where preferences
		// were complete and the earlier write was skipped.
		setSettingsToSharedPreferences();
	}

	private boolean getSettingsFromSharedPreferences() {
		SharedPreferences settings = 
		getSharedPreferences(AbstractPositioningService.PROPERTIES.FILENAME,
				Context.MODE_PRIVATE);
		mServer = settings.getString(AbstractPositioningService.PROPERTIES.SERVER, null);
		mCustomerId = settings.getString(AbstractPositioningService.PROPERTIES.CUSTID, null);
		mSiteId = settings.getString(AbstractPositioningService.PROPERTIES.SITEID, null);

		try {
			// getString returns null for a missing key and Integer.parseInt(null) throws
			// NumberFormatException, so absent queue keys also make this method return false.
			mQueueLength = Integer.parseInt(settings.getString(AbstractPositioningService.PROPERTIES.QUEUELENGTH, null));
	    	mQueueTimeTollerance = Integer.parseInt(settings.getString(AbstractPositioningService.PROPERTIES.QUEUETIMETOLLERANCE, null));
		} catch(NumberFormatException exc) {
			return false;
		}

		// A stored value of -1 is treated the same as a missing one, sending onCreate to the
		// resource fallback.
		if (mCustomerId != null && mSiteId != null && mServer != null && 
			mQueueLength != -1 && mQueueTimeTollerance != -1)
			return true;
		
		return false;
	}

	private void getSettingsFromResources() {
		Resources res = getResources();
		ParcelHelper helper = new ParcelHelper(this);
		// Resource ids are looked up by name with type "string" rather than through generated
		// constants.
		mServer = res.getText(helper.getIdentifier("qps_server","string")).toString();
		mCustomerId = res.getText(helper.getIdentifier("qps_customer_id","string")).toString();
		mSiteId = res.getText(helper.getIdentifier("qps_site_id","string")).toString();
    	// A non-numeric resource value throws NumberFormatException here, which is not caught and
    	// aborts onCreate.
    	mQueueLength = Integer.parseInt(res.getText(helper.getIdentifier("qps_switch_floor_queue_size","string")).toString());
    	mQueueTimeTollerance = Integer.parseInt(res.getText(helper.getIdentifier("qps_switch_floor_queue_time_tollerance","string")).toString());	
	}

	// create client to the server
	private void createLocationClient() {
		// Both endpoints share the same host and differ only in their fixed paths, so changing
		// mServer requires calling this again to take effect.
		String locationUrl = PROTOCOL + mServer + QLOC_URL;
		String authenticationUrl = PROTOCOL + mServer + QAUTH_URL;
		HttpClient httpClient = new DefaultHttpClient();
		mLocationClient = new ClientFactory(httpClient,locationUrl,authenticationUrl).create();
	}

	// store in preferences and in the internal hash map
	private void setSettingsToSharedPreferences() {	
		SharedPreferences settings = getSharedPreferences(AbstractPositioningService.PROPERTIES.FILENAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(AbstractPositioningService.PROPERTIES.SERVER,mServer);
		editor.putString(AbstractPositioningService.PROPERTIES.CUSTID,mCustomerId);
		editor.putString(AbstractPositioningService.PROPERTIES.SITEID,mSiteId);
		// Integers are stored as strings to match the getString and parseInt reads in
		// getSettingsFromSharedPreferences.
		editor.putString(AbstractPositioningService.PROPERTIES.QUEUELENGTH,new Integer(mQueueLength).toString());
		editor.putString(AbstractPositioningService.PROPERTIES.QUEUETIMETOLLERANCE,new Integer(mQueueTimeTollerance).toString());
		editor.commit();

		mSettings.put(AbstractPositioningService.PROPERTIES.SERVER,mServer);
		mSettings.put(AbstractPositioningService.PROPERTIES.CUSTID,mCustomerId);
		mSettings.put(AbstractPositioningService.PROPERTIES.SITEID,mSiteId);
		mSettings.put(AbstractPositioningService.PROPERTIES.QUEUELENGTH,new Integer(mQueueLength).toString());
		mSettings.put(AbstractPositioningService.PROPERTIES.QUEUETIMETOLLERANCE,new Integer(mQueueTimeTollerance).toString());
	}

	// get position estimate for the given signals data
	protected ClientPositionEstimate getPosition(
		List<? extends Signal> gsmData,
		List<? extends Signal> wifiData) throws PositioningException {
		// Stays null when the server reports no location, so callers receive null rather than an
		// exception in that case.
		ClientPositionEstimate estimatedPosition = null;
		boolean freshToken = false;
		// The user id is resolved from memory, then preferences, then the server; it is persisted
		// once generated, so the server is asked only when none is stored.
		if (mUserId == null) {
			SharedPreferences settings = 
			getSharedPreferences(AbstractPositioningService.PROPERTIES.FILENAME, 
					Context.MODE_PRIVATE);
			mUserId = settings.getString(AbstractPositioningService.PROPERTIES.USERID, null);
			if (mUserId == null) {
				// no user id in preferences - obtain from the server
				try {
					mUserId = mLocationClient.generateUserId(mCustomerId);
				} catch (RequestFailedException e) {
					throw new PositioningException(e.getMessage());
				}

				if (mUserId == null) {
					throw new PositioningException("Could not get a user id from the server");
				}
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(AbstractPositioningService.PROPERTIES.USERID, mUserId);
				editor.commit();
				mSettings.put(AbstractPositioningService.PROPERTIES.USERID, mUserId);
			}
			LogHelper.v(this, "mUserId="+mUserId);
		}
		// find location with an already obtained token or obtain a new one;
		// retried once with a new token if the old one was rejected
		do {
			// The token lives only in memory and is reused across calls. Trace: a rejected cached
			// token sets mToken to null with freshToken false, so the loop repeats; that pass
			// signs in, sets freshToken, and the loop ends after it whatever the outcome. A
			// success or NoLocationFoundException with a cached token leaves mToken set and also
			// ends the loop.
			if (mToken == null) {
				// no token - obtain one from the server
				try {
					mToken = mLocationClient.signIn(mCustomerId, mUserId);
				} catch (RequestFailedException e) {
					throw new PositioningException(e.getMessage());
				}
		        if (mToken == null) {
		        	throw new PositioningException("Could not get a token from the server");
		        }
		        LogHelper.v(this, "Obtained a new token");
		        freshToken = true;
			}
			
			// add all known Wifi and GSM cells.
			LocationQuery query = mLocationClient.newQuery(mToken);
			for (Signal signal : gsmData) {
				query.addGsmCell(signal.getId(), signal.getLevel());
			}
			for (Signal signal : wifiData) {
				query.addWifiCell(signal.getId(), signal.getLevel());
			}
	
			try {
				long timeStamp = System.currentTimeMillis();
				estimatedPosition = mLocationClient.findLocation(query, mSiteId);
				// Only successful requests are timed; no-location results and failures leave both
				// counters unchanged.
				mRequestLatencySum += System.currentTimeMillis()-timeStamp;
				mRequestLatencyCount++;
			} catch (NoLocationFoundException e) {
				// that is not an error - could happen at any time
			} catch (RequestFailedException e) {
				// A rejection of a token obtained in this same call is final, since retrying would
				// just sign in again.
				if (e.unauthorized()) {
					if (freshToken)
						throw new PositioningException("Unauthorized token");
					else {
						// the token was found to be invalid - retry with a new one
						mToken = null;
					}
				} else {
					// Only non-authorization failures are counted as server connection errors.
					mErrors++;
					throw new PositioningException(e.getMessage());
				}
			}
		} while (mToken == null && !freshToken);

		return estimatedPosition;
	}

	protected boolean isLongRunning() {
		return true;
	}
	
	/**
	 * Unrecognized keys just commit an empty edit. Queue changes rebuild the counting queue with
	 * both current values, and a non-numeric value throws NumberFormatException from the Integer
	 * constructor.
	 */
	protected void onSettingsChanged(String key, String value) {
		SharedPreferences settings = getSharedPreferences(AbstractPositioningService.PROPERTIES.FILENAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if (AbstractPositioningService.PROPERTIES.SITEID.equals(key)) {
			mSiteId = value;
			editor.putString(AbstractPositioningService.PROPERTIES.SITEID, mSiteId);
		}
		else if (AbstractPositioningService.PROPERTIES.QUEUELENGTH.equals(key)) {
			mQueueLength = new Integer(value);
			editor.putString(AbstractPositioningService.PROPERTIES.QUEUELENGTH,new Integer(mQueueLength).toString());
			super.createCountingQueue(mQueueLength, "", mQueueTimeTollerance);
		}
		else if (AbstractPositioningService.PROPERTIES.QUEUETIMETOLLERANCE.equals(key)) {
			mQueueTimeTollerance = new Integer(value);
			editor.putString(AbstractPositioningService.PROPERTIES.QUEUETIMETOLLERANCE,new Integer(mQueueTimeTollerance).toString());
			super.createCountingQueue(mQueueLength, "", mQueueTimeTollerance);
		}
		editor.commit();
	}
	
	@Override
	protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		super.dump(fd, writer, args);
		
		writer.println(RemotePositioningService.class.getSimpleName()+":");
		// The guard avoids dividing by zero before any successful request; integer division
		// truncates, e.g. 903 ms over 4 requests prints 225ms.
		if (mRequestLatencyCount != 0)
			writer.println(" Average request network latency: "+((int)(mRequestLatencySum/mRequestLatencyCount))+"ms ("+mRequestLatencyCount+" successful requests)");
		writer.println(" Server connection error(s): "+mErrors);
		writer.println(" mCustomerId="+mCustomerId);
		writer.println(" mUserId="+mUserId);
		writer.println(" mToken="+mToken);
		writer.println();
	}
}
