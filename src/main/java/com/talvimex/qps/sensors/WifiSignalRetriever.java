/*
 * Drives Wi-Fi scanning and turns scan broadcasts into a list of WifiSignal values for a caller
 * waiting on this object's monitor. A caller first calls requestScan, which takes a Wi-Fi lock,
 * starts a scan and stamps the request time. It then calls getScanResults, which blocks until
 * onReceive handles a scan-results broadcast stamped later than that request, or until the timeout
 * runs out, and then releases the lock. The same receiver shows an ongoing warning notification
 * while Wi-Fi is disabling or disabled, cancels it while Wi-Fi is enabling or enabled, and
 * switches Wi-Fi on when the notification's own broadcast arrives.
 */
package com.talvimex.qps.sensors;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.commonsware.cwac.parcel.ParcelHelper;
import com.talvimex.common.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles all interaction with the WIFI scanner and results
 */
public class WifiSignalRetriever extends BroadcastReceiver {
	public static final String INTENT_TURN_WIFI_ON = "com.talvimex.qps.WIFI_ON";
	/**
	 * Derived from the class's simple name, so notify and cancel always address the same
	 * notification.
	 */
	private static final int NOTIFICATION_ID = WifiSignalRetriever.class.getSimpleName().hashCode();

	private final Context mContext;
	private final WifiManager mWifiManager;
	private final NotificationManager mNotificationManager;
	private CharSequence mNotificationTitle;
	private CharSequence mNotificationContent;
	private final WifiManager.WifiLock mWifiLock;

	private long mLastScanRequest;	/* Time of last scan request */
	private long mLastScanResult;	/* Time of last scanner result */
	private List<WifiSignal> mScanResult;

	public WifiSignalRetriever(Context context) {
		mContext = context;

		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getSimpleName());
		// Without reference counting, the single release in getScanResults undoes any number of
		// acquires from repeated requestScan calls.
		mWifiLock.setReferenceCounted(false);

        Resources res = mContext.getResources();
        ParcelHelper parcelHelper = new ParcelHelper(mContext);
        
        // If a lookup throws, title or content stays null, and notifyEnableWifi then shows
        // nothing.
        try {
			mNotificationTitle = res.getText(parcelHelper.getIdentifier("qps_wifi_notification_title", "string"));
	        mNotificationContent = res.getText(parcelHelper.getIdentifier("qps_wifi_notification_content", "string"));
		} catch (RuntimeException e) {
			e.printStackTrace();
        }
	}

	/**
	 * Requests for WIFI scan result
	 *
	 * @return - true if success, false if wifi is disabled.
	 */
	public synchronized boolean requestScan() {
		if (!mWifiManager.isWifiEnabled())
			return false;

		// Held until getScanResults releases it.
		mWifiLock.acquire();
		mWifiManager.startScan();
		// Stamped after startScan; getScanResults accepts only results stamped later than this.
		mLastScanRequest = System.currentTimeMillis();
		LogHelper.d(this, "Requesting scan... mWifiLock=" + mWifiLock);
		return true;
	}


	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();

		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			onStateChanged(wifiState);
		} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
			onScanReady();
		} else if (INTENT_TURN_WIFI_ON.equals(action)) {
			onEnableWifi();
		}
	}

	private void onStateChanged(int state) {
		switch (state) {
			case WifiManager.WIFI_STATE_DISABLING:
			case WifiManager.WIFI_STATE_DISABLED:
				notifyEnableWifi();
				break;
			case WifiManager.WIFI_STATE_ENABLING:
			case WifiManager.WIFI_STATE_ENABLED:
				cancelEnableWifi();
				break;
			default:
				LogHelper.v(this, "unknown wifi state=" + state);
				break;
		}
	}

	private void onScanReady() {
		// A null list triggers a retry through requestScan, which also moves mLastScanRequest
		// forward, so a waiting caller keeps waiting for the retried scan.
		List<ScanResult> wifiInfo = mWifiManager.getScanResults();

		if (wifiInfo != null) {
			// Success!
			mScanResult = new ArrayList<WifiSignal>();

			// Convert scan results
			for (ScanResult scan : wifiInfo) {
				// Each entry's BSSID and level pass through Converter before being stored.
				long macAddress = Converter.macAdressTolong(scan.BSSID);
				double signalLevel = Converter.dbmToPositiveDbm(scan.level);
				mScanResult.add(new WifiSignal(macAddress, signalLevel));
			}

			LogHelper.d(this, "Results received and saved!");
			mLastScanResult = System.currentTimeMillis();
			// Wakes callers blocked in getScanResults; this runs inside the synchronized
			// onReceive, which notifyAll requires.
			notifyAll();
		} else {
			// Retry
			LogHelper.e(this, "getScanResults() == null");
			requestScan();
		}
	}

	private void onEnableWifi() {
		boolean ok = mWifiManager.setWifiEnabled(true);
		LogHelper.v(this, "turning on wifi... success=" + ok);
	}

	/**
	 * Tell user to enable wifi
	 */
	private void notifyEnableWifi() {
		LogHelper.v(this, "notifyEnableWifi()");

		if (TextUtils.isEmpty(mNotificationTitle) || TextUtils.isEmpty(mNotificationContent)) {
			// If title or text is empty, don't display an icon
			return;
		}

		int icon = android.R.drawable.stat_sys_warning;

		PendingIntent contentIntent;
		long when = System.currentTimeMillis();

		Intent turnOnWifi = new Intent(INTENT_TURN_WIFI_ON);
		contentIntent = PendingIntent.getBroadcast(mContext, 0, turnOnWifi, 0);

		Notification notification = new Notification(icon, mNotificationTitle, when);
		notification.setLatestEventInfo(mContext, mNotificationTitle, mNotificationContent, contentIntent);
		// Ongoing plus auto-cancel keeps the warning up until it is tapped or cancelEnableWifi
		// runs on an enabling or enabled state.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Cancels the notification to enable wifi
	 */
	public void cancelEnableWifi() {
		LogHelper.v(this, "cancelEnableWifi()");
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * @param timeout - How long to wait for a result
	 * @return List of {@link WifiSignal} the wifi signals retrieved.
	 */
	public synchronized List<WifiSignal> getScanResults(long timeout) {

		LogHelper.d(this, "getScanResults(" + timeout + ")");
		// Fixed deadline for the loop below; for example, a timeout of 5000 at time 1000 gives
		// endTime 6000, and a wake-up at 3500 leaves 2500 to wait.
		long endTime = System.currentTimeMillis() + timeout;

		// Wait until a result newer than the last request arrives or the timeout runs out
		while (mLastScanResult <= mLastScanRequest && timeout > 0) {
			try {
				// wait releases the monitor so onReceive can store results; interrupts and early
				// wake-ups just loop again with the recomputed remaining time.
				wait(timeout);
			} catch (InterruptedException e) {
				// Do nothing
			}
			timeout = endTime - System.currentTimeMillis();
		}

		// Cheking if the timeout caused us to quit
		if (mLastScanResult <= mLastScanRequest) {
			LogHelper.d(this, "No new results during the timeout, resetting results");
			mScanResult = null;
		}
		// Notice that the function might return null
		mWifiLock.release();
		return mScanResult;
	}
}
