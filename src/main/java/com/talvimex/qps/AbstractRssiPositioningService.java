package com.talvimex.qps;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.talvimex.common.LogHelper;
import com.talvimex.data.Signal;
import com.talvimex.estimates.ClientPositionEstimate;
import com.talvimex.qps.sensors.CellSignalRetriever;
import com.talvimex.qps.sensors.SignalCollection;
import com.talvimex.qps.sensors.StillnessDetector;
import com.talvimex.qps.sensors.WifiSignal;
import com.talvimex.qps.sensors.WifiSignalRetriever;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;

/**
 * This is the frantic part of QPS. An interval Wifi scan is requested and
 * CellID recordings are made more or less constantly.
 *
 */
public abstract class AbstractRssiPositioningService extends AbstractPositioningService {

    /**
     * Version number written to the log on creation
     */
    private static final int VERSION = 9999;
    /**
     * Maximum time in msec allowed for Wifi scan to return results
     */
    private static final long WIFI_SCAN_TIMEOUT = 10000L;
    private StillnessDetector mStillnessDetector;
    private CellSignalRetriever mCellRetriever;
    private WifiSignalRetriever mWifiRetriever;
    // Debugging counters, printed by dump()
    private long mWifiTimeout;
    private SignalCollection mWifiCollection;
    private long mIgnoredTasks;

    @Override
    public void onCreate() {
        // onCreate registers the Wifi receiver, the phone state listener and the accelerometer
        // here, and onDestroy releases all three.
        super.onCreate();
        LogHelper.d(AbstractRssiPositioningService.class, "version " + VERSION);
        // Intents before listeners so we can handle events immediately
        mWifiRetriever = new WifiSignalRetriever(this);
        IntentFilter f = new IntentFilter();
        f.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        f.addAction(WifiSignalRetriever.INTENT_TURN_WIFI_ON);
        f.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(mWifiRetriever, f);
        mCellRetriever = new CellSignalRetriever(this);
        mCellRetriever.registerPhoneStateListener();
        mStillnessDetector = new StillnessDetector(this);
        mWifiCollection = new SignalCollection();
    }

    /**
     * This is the main call from the {@link AbstractPositioningService}
     * superclass.
     *
     * A Wifi scan is requested; if Wifi is off the task is skipped and an
     * UNKNOWN broadcast is sent. Otherwise a Cell ID update is requested.
     */
    @Override
    protected boolean onTaskReceived(Bundle bundle) {
        // A Wifi scan is requested only when the superclass did not already ask to skip this task.
        boolean skipScheduling = super.onTaskReceived(bundle);
        if (!skipScheduling) {
            // A false result from requestScan is taken to mean Wifi is off. The task is then
            // skipped, WIFI_OFF is flagged in the UNKNOWN broadcast, and the count printed by
            // dump() goes up.
            skipScheduling = !mWifiRetriever.requestScan();
            if (skipScheduling) {
                LogHelper.v(this, "wifi off! ignoring task bundle=" + bundle + ",sending INTENT_UNKNOWN");
                Intent i = new Intent(Intents.UnknwownPosition.ACTION)
                        .putExtra(Intents.UnknwownPosition.Extras.WIFI_OFF.name(), true);
                sendBroadcast(i);
                mIgnoredTasks++;
            }
        }
        // Cell updates are requested only for tasks that go ahead. A true return value asks the
        // caller to skip scheduling.
        if (!skipScheduling) {
            // Force a Cell ID request, so we're more likely to have a sequence
            // of fresh CellID observations. 
            // There is no guaranteed refresh of CellID in a short time, even with
            // this call.
            GsmCellLocation.requestLocationUpdate();
            CdmaCellLocation.requestLocationUpdate();
        }
        return skipScheduling;
    }

    /**
     * This undoes onCreate. It also cancels any pending Wifi enable and removes the 2G
     * notification from the status bar.
     */
    public void onDestroy() {
        unregisterReceiver(mWifiRetriever);
        mCellRetriever.unRegisterPhoneStateListener();
        mStillnessDetector.stopListening();
        mWifiRetriever.cancelEnableWifi();
        mCellRetriever.cancel2GOnly();
        super.onDestroy();
    }

    /**
     * This is where the actual magic happens. This is where all the RSSI
     * measurements are retrieved so that we may calculate our position.
     *
     * Wifi results must come back within a period of WIFI_SCAN_TIMEOUT
     * msec. If not we throw a {@link PositioningException}.
     *
     * Receipt of CellID data is more amorphous, so it cannot time out.
     *
     */
    protected final ClientPositionEstimate getPosition() throws PositioningException {
        // The neighbour list is flushed before the Wifi wait, so the neighbour cells read after
        // the scan are more recent.
        mCellRetriever.cleanBuffer();
        SignalCollection cellCollection = new SignalCollection();
        // This blocks for up to WIFI_SCAN_TIMEOUT msec. Null means no results in time: the timeout
        // counter goes up, no cell data is gathered, and the call fails.
        List<WifiSignal> wifi = mWifiRetriever.getScanResults(WIFI_SCAN_TIMEOUT);
        if (wifi == null) {
            mWifiTimeout++;
            String msg = "Timeout when getting wifi RSSI";
            LogHelper.d(this, msg);
            throw new PositioningException(msg);
        }
        // Wifi readings keep averaging across calls while the device is still, and any detected
        // movement discards them. Cell readings use a new collection on every call, so they are
        // only averaged within that call.
        if (!mStillnessDetector.isStill()) {
            LogHelper.d(this, "Movement was detected since last request, resetting wifi averaging");
            mWifiCollection = new SignalCollection();
        }
        cellCollection.addNetworkCellList(mCellRetriever.getActiveGsmCell());
        cellCollection.addNetworkCellList(mCellRetriever.getNeighborsCellInfo());
        mWifiCollection.addNetworkCellList(wifi);
        // Both lists come straight from the collections. The Wifi list is the one kept for the
        // next call.
        return getPosition(cellCollection.getNetworkCellMeanList(), mWifiCollection.getNetworkCellMeanList());
    }

    /**
     *
     * @param cellList the current active Cell and the neighbors, averaged
     * @param wifiList wifi access points, averaged
     * @return
     * @throws PositioningException
     */
    protected abstract ClientPositionEstimate getPosition(List<? extends Signal> cellList, List<? extends Signal> wifiList)
            throws PositioningException;

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);
        writer.println(AbstractRssiPositioningService.class.getSimpleName() + ":");
        writer.println(" Wifi scan results timeouts: " + mWifiTimeout);
        writer.println(" Ignored tasks because wifi was off: " + mIgnoredTasks);
        writer.println();
    }
}
