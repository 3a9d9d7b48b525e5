package com.talvimex.qps.sensors;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.commonsware.cwac.parcel.ParcelHelper;
import com.talvimex.common.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *
 * The Cell ID information is a bit more lightweight than WiFi. We don't have a
 * guaranteed rate of receipt, and while we may wait for a while we also never
 * time out. The operations are designed to be ready to access whenever the
 * precessing advances.
 *
 */
public class CellSignalRetriever {

    /**
     * Filename to identify the self-notifications (so we only notify the user
     * the first time). It's the class name.
     */
    private static final String PREFS_FILE = CellSignalRetriever.class.getSimpleName();
    /**
     * Label in the filename to track date last notified.
     */
    private static final String PREFS_NOTIFICATION = "last_gsm_notification";
    /**
     * All notification have an id. Let's use the class name.
     */
    private static final int NOTIFICATION_ID = CellSignalRetriever.class.getSimpleName().hashCode();
    /**
     * Service context
     */
    private final Context mContext;
    /**
     * To access the 2G system warning when 3G is off.
     */
    private final NotificationManager mNotificationManager;
    /**
     * To access information in the phone state.
     */
    private final TelephonyManager mTelephonyManager;
    /**
     * The phone state listener. Can be of 2 versions, any that catches
     * informatino and creates warnings back.
     */
    private myPhoneStateListener mSignalListener;
    /**
     * The resource string for the notification that the user should consider
     * enabling 3G
     */
    private CharSequence mNotificationTitle;
    /**
     * The resource string for the full content of the 3G suggestion.
     */
    private CharSequence mNotificationContent;

    /**
     * The constructor
     *
     * @param context
     */
    public CellSignalRetriever(Context context) {
        // If the string resources are missing, the title or content stays null and notify2GOnly
        // does nothing.
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Resources res = mContext.getResources();
        ParcelHelper helper = new ParcelHelper(mContext);
        try {
            mNotificationTitle = res.getText(helper.getIdentifier("qps_gsm_notification_title", "string"));
            mNotificationContent = res.getText(helper.getIdentifier("qps_gsm_notification_content", "string"));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // The notification is offered only when the network type at construction is not one of the
        // 2G types listed in is2GNetwork.
        if (!is2GNetwork(mTelephonyManager.getNetworkType())) {
            notify2GOnly();
        }
    }

    /**
     * This method converts the Neighbor Cell Info into CellSignal objects, so
     * that we can make use of the surrounding base station ID's to calculate
     * our own position.
     *
     * Only entries whose signal strength is not 99 [unknown] and cell ID is
     * not -1 [unknown] are returned.
     *
     * <b>WARNING</b> the value cid is the cell id, and it format is depending
     * of the phone model.
     *
     * @param neighbors
     * @return
     */
    private List<CellSignal> getCellInfo(List<NeighboringCellInfo> neighbors) {
        List<CellSignal> cells = new ArrayList<CellSignal>();
        for (NeighboringCellInfo currentNeighbor : neighbors) {
            // check for unknown cellid
            int id = currentNeighbor.getCid();
            int rssi = currentNeighbor.getRssi();
            // -1 (cell id) and 99 (asu) mark unknown values, and such neighbours are dropped. For
            // example, asu 12 is stored as level 24.
            if (id == NeighboringCellInfo.UNKNOWN_CID || rssi == NeighboringCellInfo.UNKNOWN_RSSI) {
                continue;
            }
            cells.add(new CellSignal(id, Converter.asuToPositiveDbm(rssi)));
        }
        return cells;
    }

    /**
     * This method is the getter for the neighbors cells.
     *
     * @return
     */
    public List<CellSignal> getNeighborsCellInfo() {
        // A null or empty neighbour list yields an empty list, never null.
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        List<NeighboringCellInfo> neighbors = telephonyManager.getNeighboringCellInfo();
        List<CellSignal> cells = new ArrayList<CellSignal>();
        if ((neighbors != null) && (neighbors.size() > 0)) {
            cells = getCellInfo(neighbors);
        }
        return cells;
    }

    /**
     * This is called at the start of WiFi processing, just prior to a Wifi
     * scan. We poke the Neighbor code twice, forcing it to clean out its
     * buffers.
     *
     */
    public void cleanBuffer() {
        // The results are thrown away. Only the side effect of the two reads is wanted.
        for (int i = 0; i < 2; i++) {
            getNeighborsCellInfo();
        }
    }

    /**
     * This registers Listener class that will observe changes in network state,
     * such as the GsmCellLocation.<br/><br/> <b>WARNING</b> the value cid is
     * the cell id, and it format is depending of the phone model.
     *
     */
    public void registerPhoneStateListener() {
        // The subclass also listens for data connection state, so is2GNet follows network type
        // changes. If anything goes wrong, the base listener is used without that flag, and
        // is2GNet keeps the value taken at construction.
        try {
            mSignalListener = new myPhoneStateListenerAPILevel7(mTelephonyManager.getNetworkType());
            int listenTo = PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTH | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;
            mTelephonyManager.listen(mSignalListener, listenTo);
        } catch (Throwable t1) {
            try {
                mSignalListener = new myPhoneStateListener(mTelephonyManager.getNetworkType());
                int listenTo = PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTH | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
                mTelephonyManager.listen(mSignalListener, listenTo);
            } catch (Throwable e) {
                //on ne peut pas l'enregistrer
            }
        }
    }

    /**
     * Stops listening to phone state changes.
     */
    public void unRegisterPhoneStateListener() {
        // Afterwards getActiveGsmCell returns a new empty list.
        mTelephonyManager.listen(mSignalListener, PhoneStateListener.LISTEN_NONE);
        mSignalListener = null;
    }

    /**
     * This method returns an List of CellSignal which represent the cell in
     * which the mobile is seen and the signal strength (cid,rssi)
     *
     * @return
     */
    public List<CellSignal> getActiveGsmCell() {
        // The list returned is a copy, so callers can iterate it while callbacks rebuild the
        // original.
        if (mSignalListener != null) {
            return mSignalListener.getActiveGsmCellsList();
        } else {
            return new ArrayList<CellSignal>();
        }
    }

    /**
     * The internal listener that is set with
     * {@link TelephonyManager#listen(android.telephony.PhoneStateListener, int)}
     *
     */
    class myPhoneStateListener extends PhoneStateListener {

        /**
         * This is the cell ID, the tracking id of a cellular base station. We
         * initialise this to -2. Signal strength is initalised to 99, meaning
         * unknown.
         */
        private int id = -2;
        /**
         * -2 means no cell seen yet and 99 means strength unknown. updateList ignores both.
         */
        private int signalStrength = 99;
        /**
         * This can change while the system is running, so we treat it as
         * volatile.
         */
        private volatile boolean is2GNet = false;
        /**
         * This is what we really care about, and is the list of
         * CellSignal objects that have been observed.
         */
        List<CellSignal> activeGsmCell;
        /**
         * callbackLock guards id and signalStrength across callbacks, and cellListLock guards the
         * list against readers. updateList is always entered holding callbackLock and then takes
         * cellListLock, so the locks are always taken in that order.
         */
        private final Object cellListLock = new Object();
        private final Object callbackLock = new Object();

        /**
         * The constructor takes the system network type, which decides if the
         * observed CellSignal is used.
         *
         * @param netType the network type as defined in TelephonyManager
         */
        public myPhoneStateListener(int netType) {
            activeGsmCell = new ArrayList<CellSignal>();
            setMobileNetworkType(netType);
        }

        /**
         * Returns the list of active GSM cells, as CellSignal objects.
         *
         * @return the CellSignal instances for the cell or cells seen.
         */
        public List<CellSignal> getActiveGsmCellsList() {
            synchronized (cellListLock) {
                List<CellSignal> activeGsmCellCopy = new ArrayList<CellSignal>();
                for (CellSignal cell : activeGsmCell) {
                    activeGsmCellCopy.add(cell);
                }
                return activeGsmCellCopy;
            }
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
            // A GSM cid of -1 is ignored. A CDMA base station id is taken as it is. Other location
            // types change nothing.
            int tempId = -2;
            if (location instanceof GsmCellLocation) {
                GsmCellLocation gsmLocation = (GsmCellLocation) location;
                int id = gsmLocation.getCid();
                if (id != -1) {
                    tempId = id;
                }
            } else if (location instanceof CdmaCellLocation) {
                CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;
                tempId = cdmaLocation.getBaseStationId();
            }
            synchronized (callbackLock) {
                if (tempId != -2) {
                    //cell changee
                    if (tempId != this.id) {
                        // A new cell resets the strength to unknown, so the old cell's strength is
                        // never stored under the new id. Until a strength arrives, updateList
                        // changes nothing.
                        this.id = tempId;
                        signalStrength = 99;
                    }
                    updateList();
                }
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signal) {
            super.onSignalStrengthsChanged(signal);
            int strength = 99;
            // A GSM asu of 99 stays unknown, and asu 20 becomes 40. CDMA dBm is shifted by 113, so
            // -85 dBm becomes 28.
            if (signal.isGsm()) {
                int rssi = signal.getGsmSignalStrength();
                if (rssi != 99) {
                    strength = (int) Converter.asuToPositiveDbm(rssi);
                }
            } else { //Array des rssi CDMA
                strength = (int) Converter.dbmToPositiveDbm(signal.getCdmaDbm());
            }
            synchronized (callbackLock) {
                // The list is rebuilt only when the converted strength actually changes.
                if (strength != signalStrength) {
                    signalStrength = strength;
                    updateList();
                }
            }
        }

        @Override
        public void onSignalStrengthChanged(int asu) {
            super.onSignalStrengthChanged(asu);
            int strength = 99;
            if (asu != 99) {
                strength = (int) Converter.asuToPositiveDbm(asu);
            }
            synchronized (callbackLock) {
                if (strength != signalStrength) {
                    signalStrength = strength;
                    updateList();
                }
            }
        }

        @Override
        public void onDataConnectionStateChanged(int state) {
            super.onDataConnectionStateChanged(state);
        }

        private void updateList() {
            // The list changes only once both a cell id and a strength are known.
            if (id != -2 && signalStrength != 99) {
                synchronized (cellListLock) {
                    if (!activeGsmCell.isEmpty()) {
                        activeGsmCell.clear();
                    }
                    // When the network is not 2G, the list is only cleared.
                    if (is2GNet) {
                        activeGsmCell.add(new CellSignal(id, signalStrength)); // permet de remettre la cell à null si le module 3G est coupé
                    }
                }
            }
        }

        /**
         * This method sets the kind of Mobile Network being used, so that data
         * being collected here has some functional validity.
         *
         * @param netType the networkType identifier
         */
        protected void setMobileNetworkType(int netType) {
            // Entering a 2G network removes the notification. Leaving 2G only empties the list at
            // the next updateList.
            is2GNet = is2GNetwork(netType);
            if (is2GNet) {
                cancel2GOnly();
            }
        }
    }

    class myPhoneStateListenerAPILevel7 extends myPhoneStateListener {

        public myPhoneStateListenerAPILevel7(int netType) {
            super(netType);
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);
            // The network type reported here keeps the 2G flag current while running.
            setMobileNetworkType(networkType);
        }
    }

    // ***** NOTIFICATIONS RELATED TO ENABLING 3G ******
    /**
     * Sends a notification to the user that positioning could be better. So
     * that we don't badger the user, each time the notification is sent, we
     * record the fact in the PREFS_FILE preferences.
     *
     */
    private void notify2GOnly() {
        LogHelper.v(this, "notify2GOnly()");
        // Without both strings there is nothing to show, and nothing is recorded.
        if (TextUtils.isEmpty(mNotificationTitle) || TextUtils.isEmpty(mNotificationContent)) {
            return;
        }
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // A non-zero stored time means the user was already notified. cancel2GOnly never clears
        // it, so the notification shows at most once while this preference exists.
        if (settings.getLong(PREFS_NOTIFICATION, 0L) != 0L) {
            // Don't keep bugging the user
            LogHelper.v(this, "already notified the user about 2G");
        } else {
            int icon = android.R.drawable.stat_sys_warning;
            long now = System.currentTimeMillis();
            // Tapping the notification opens the settings activity of com.android.phone.
            PendingIntent intent = PendingIntent.getActivity(mContext, 0, new Intent().setComponent(new ComponentName("com.android.phone", "com.android.phone.Settings")), 0);
            Notification notification = new Notification(icon, mNotificationTitle, now);
            notification.setLatestEventInfo(mContext, mNotificationTitle, mNotificationContent, intent);
            mNotificationManager.notify(NOTIFICATION_ID, notification);
            // The time is recorded so that later constructions skip the notification.
            settings.edit().putLong(PREFS_NOTIFICATION, now).commit();
        }
    }

    /**
     * This method cancels any 2G-only notifications that might have been sent
     * to the user's system bar in the past.
     */
    public void cancel2GOnly() {
        LogHelper.v(this, "cancel2GOnly()");
        mNotificationManager.cancel(NOTIFICATION_ID);
        // not clearing the shared prefs, in case we lose it, we don't re-notify
        // by accident
    }

    // ***** UTILITY METHODS ******
    private static boolean is2GNetwork(int netType) {
        // Only these four types count as 2G. Every other type, including unknown, returns false.
        switch (netType) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return true;
            default:
                return false;
        }
    }
}
