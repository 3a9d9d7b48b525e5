/*
 * Runs RemotePositioningService against a LocationServer built per test from
 * stubs/server/sites.txt, with Robolectric shadows for Wi-Fi, telephony, sensors and
 * notifications. setUp writes the server address and site settings before any request. Each test
 * then drives requests through Host and feeds in the device events the service waits for, such as
 * scan results, cell changes and sensor readings. tearDown stops the server. Positions are
 * compared to nine decimals, so they depend on the coordinates in sites.txt and on how the service
 * weights each reading.
 */
package com.talvimex.qps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import locserver.LocationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.talvimex.qps.sensors.WifiSignalRetriever;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RemotePositioningServiceTest {
    /** BSSIDs 00:11:22:33:44:0N as numbers; stubs/server/sites.txt places them. */
    private static final String AP = "00:11:22:33:44:0";

    private LocationServer mServer;
    private Host mHost;
    private WifiManager mWifiManager;
    private ShadowWifiManager mWifi;
    private ShadowTelephonyManager mPhone;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        // Built with port 0; the port the server then reports goes into qps_server and is reused
        // when a test restarts the server.
        mServer = new LocationServer(0, Paths.get("stubs/server/sites.txt"));
        mHost = new Host(RemotePositioningService.class);
        mWifiManager = (WifiManager) mHost.app.getSystemService(Context.WIFI_SERVICE);
        mWifi = shadowOf(mWifiManager);
        mPhone = shadowOf((TelephonyManager) mHost.app.getSystemService(Context.TELEPHONY_SERVICE));
        // EDGE is a 2G type, so by default the serving cell is sent with the Wi-Fi readings.
        mPhone.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        mPrefs = mHost.app.getSharedPreferences("AbstractPositioningService", Context.MODE_PRIVATE);
        // commit writes at once, so the settings are in place before any service reads them; queue
        // size 1 lets a single estimate move the floor, which is why broadcast maps follow each
        // estimate here.
        mPrefs.edit().putString("qps_server", "localhost:" + mServer.getPort()).putString("qps_customer_id", "123")
                .putString("qps_site_id", "0").putString("qps_switch_floor_queue_size", "1")
                .putString("qps_switch_floor_queue_time_tollerance", "30").commit();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Requests a position; the device's scan then finds access points AP+n at dBm levels. */
    private Intent locate(int... apAndDbm) throws InterruptedException {
        // Counted before the request, so the wait is for this request's broadcast and not an
        // earlier one.
        int n = mHost.received.size() + 1;
        mHost.manager().requestPosition();
        mHost.deliver();
        // The scan comes after deliver, because the service must be started before it can receive
        // the results broadcast.
        scan(apAndDbm);
        return mHost.await(n);
    }

    /**
     * The scan ends later than it was asked for, as on a device; its results are then taken
     * away, so that a later request waits for a scan of its own.
     */
    private void scan(int... apAndDbm) throws InterruptedException {
        List<ScanResult> scan = new ArrayList<ScanResult>();
        for (int i = 0; i < apAndDbm.length; i += 2) {
            ScanResult result = new ScanResult();
            result.BSSID = AP + apAndDbm[i];
            result.level = apAndDbm[i + 1];
            scan.add(result);
        }
        mWifi.setScanResults(scan);
        Thread.sleep(5);
        mHost.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The broadcast must reach the service before the results are cleared below, or it would
        // read an empty scan.
        shadowOf(Looper.getMainLooper()).idle();
        mWifi.setScanResults(new ArrayList<ScanResult>());
    }

    /** Waits until the service has stored the setting sent to it. */
    private void awaitSetting(String key, String value) throws InterruptedException {
        // Polls for up to 5 seconds (500 passes of 10 ms), since the service stores the setting
        // after deliver returns.
        for (int i = 0; i < 500 && !value.equals(mPrefs.getString(key, null)); i++) {
            Thread.sleep(10);
        }
        // Checked again so that a timeout fails showing the expected and actual values.
        assertEquals(value, mPrefs.getString(key, null));
    }

    private String dump() {
        StringWriter out = new StringWriter();
        // Works only while the service is live, since Host.service returns null once a stop has
        // been delivered.
        mHost.service(RemotePositioningService.class).dump(null, new PrintWriter(out), new String[0]);
        return out.toString();
    }

    private static void assertPosition(Intent intent, double latitude, double longitude, String map) {
        assertEquals(intent.getStringExtra("ERROR"), Intents.Position.ACTION, intent.getAction());
        assertEquals(latitude, intent.getDoubleExtra("LATITUDE", 0), 1e-9);
        assertEquals(longitude, intent.getDoubleExtra("LONGITUDE", 0), 1e-9);
        assertEquals(map, intent.getStringExtra("MAP"));
        assertEquals("RemotePositioningService", intent.getStringExtra("SOURCE"));
    }

    /** Wi-Fi and the 2G serving cell go to the server; its position comes back. */
    @Test
    public void positionsFromWifiAndCellReadings() throws Exception {
        // This Host declares only RemotePositioningService, so one service is scheduled.
        assertEquals(1, mHost.manager().requestPosition());
        mHost.deliver();
        // the service waits for its scan, so the cell is seen before it is read
        PhoneStateListener cell = mPhone.getListener();
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(1, 5001);
        cell.onCellLocationChanged(location);
        cell.onSignalStrengthChanged(15);
        scan(1, -80, 3, -60);
        // weights 33, 53 and 30 (asu 15); the map of AP 3, the strongest
        assertPosition(mHost.await(1), 60.16978706896551, 24.938608620689656, "2");
        // The first request has made the service obtain a user id and store it.
        assertNotNull(mPrefs.getString("qps_user_id", null));
    }

    /** Wi-Fi levels are averaged across requests while the device is still; movement resets them. */
    @Test
    public void averagesWifiWhileStillAndResetsOnMovement() throws Exception {
        SensorManager sensors = (SensorManager) mHost.app.getSystemService(Context.SENSOR_SERVICE);
        // With an accelerometer present the service registers for motion, which the event below
        // uses.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        assertPosition(locate(1, -80, 2, -80), 60.1701, 24.9382, "1");
        // AP 1 at 53 averages with 33 to 43
        assertPosition(locate(1, -60, 2, -80), 60.17008684210526, 24.93817368421053, "1");
        // An acceleration of 15 on z counts as movement and drops the averaged levels.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0, 0, 15}).build());
        // After the reset AP 1 counts at 53 alone instead of the averaged 43, so the latitude
        // moves further from the first answer than the second did.
        assertPosition(locate(1, -60, 2, -80), 60.170076744186055, 24.938153488372095, "1");
    }

    /** An unknown position is no error; a failing server and a scan that never ends are. */
    @Test
    public void reportsUnknownPositionsAndErrors() throws Exception {
        // The server answers 404 for AP 9, so the service reports an unknown position without an
        // error.
        Intent unknown = locate(9, -50);
        assertEquals(Intents.UnknwownPosition.ACTION, unknown.getAction());
        assertFalse(unknown.hasExtra("ERROR"));

        // No scan follows this request, so the service gives up waiting for results.
        mHost.manager().requestPosition();
        mHost.deliver();
        Intent timeout = mHost.await(2);
        assertEquals(Intents.UnknwownPosition.ACTION, timeout.getAction());
        assertEquals("Timeout when getting wifi RSSI", timeout.getStringExtra("ERROR"));

        // With the server gone the POST throws an IOException, which LocationClient turns into the
        // Server not reachable failure.
        mServer.stop();
        Intent failed = locate(1, -50);
        assertEquals(Intents.UnknwownPosition.ACTION, failed.getAction());
        assertTrue(failed.getStringExtra("ERROR").startsWith("Server not reachable"));
        String dump = dump();
        // The 404 of the first request counts as neither a timeout nor a connection error.
        assertTrue(dump, dump.contains(" Wifi scan results timeouts: 1\n"));
        assertTrue(dump, dump.contains(" Server connection error(s): 1\n"));
    }

    /** The user id is kept; a token the server no longer knows is renewed. */
    @Test
    public void keepsUserIdAndRenewsRejectedToken() throws Exception {
        assertPosition(locate(1, -50), 60.17, 24.938, "1");
        String userId = mPrefs.getString("qps_user_id", null);
        mServer.stop();
        // The new server on the same port does not know the old token, so the service must sign in
        // again; the stored user id is kept.
        mServer = new LocationServer(mServer.getPort(), Paths.get("stubs/server/sites.txt"));
        assertPosition(locate(1, -50), 60.17, 24.938, "1");
        assertEquals(userId, mPrefs.getString("qps_user_id", null));
    }

    /** With Wi-Fi off no server is asked; the notification turns Wi-Fi on. */
    @Test
    public void asksToTurnWifiOn() throws Exception {
        // With the server stopped any query would end in an ERROR extra, so its absence shows that
        // none was made.
        mServer.stop();
        mWifiManager.setWifiEnabled(false);
        mHost.manager().requestPosition();
        mHost.deliver();
        Intent off = mHost.await(1);
        assertEquals(Intents.UnknwownPosition.ACTION, off.getAction());
        assertTrue(off.getBooleanExtra("WIFI_OFF", false));
        assertFalse(off.hasExtra("ERROR"));

        ShadowNotificationManager notifications = notifications();
        int id = "WifiSignalRetriever".hashCode();
        // wifiState broadcasts the state change the service listens for; DISABLED is what posts
        // the notification.
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        Notification notification = notifications.getNotification(id);
        assertEquals("Wi-Fi is off", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The content intent's work runs on the main looper, hence the idle before Wi-Fi is
        // checked.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mWifiManager.isWifiEnabled());
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertNull(notifications.getNotification(id));
        // Turning Wi-Fi on starts no new request, so the only broadcast is still the first.
        assertEquals(1, mHost.received.size());
    }

    private void wifiState(int state) {
        mHost.app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) mHost.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Off 2G the advice is posted once; the serving cell is only sent on 2G. */
    @Test
    public void advises2GAndSendsTheCellOnlyOn2G() throws Exception {
        // UMTS is not 2G, so the cell is read but not sent, and the advice is posted.
        mPhone.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        int id = "CellSignalRetriever".hashCode();
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(1, 5001);

        mHost.manager().requestPosition();
        mHost.deliver();
        PhoneStateListener cell = mPhone.getListener();
        cell.onCellLocationChanged(location);
        cell.onSignalStrengthChanged(15);
        scan(9, -50);
        assertEquals(Intents.UnknwownPosition.ACTION, mHost.await(1).getAction());
        Notification advice = notifications().getNotification(id);
        assertEquals(new ComponentName("com.android.phone", "com.android.phone.Settings"),
                shadowOf(advice.contentIntent).getSavedIntent().getComponent());

        // Only the listener hears of EDGE, while the shadow still reports UMTS; this withdraws the
        // advice and lets the cell be sent.
        cell.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_EDGE);
        assertNull(notifications().getNotification(id));
        mHost.manager().requestPosition();
        mHost.deliver();
        cell.onCellLocationChanged(location);
        scan(9, -50);
        // AP 9 is still unknown, so this position comes from the cell alone.
        assertPosition(mHost.await(2), 60.169, 24.94, "1");

        // a later start off 2G does not post it again
        mHost.manager().stopService();
        mHost.deliver();
        assertPosition(locate(1, -50), 60.17, 24.938, "1");
        assertNull(notifications().getNotification(id));
    }

    /** The site reaches the service, is kept, and is the one queried. */
    @Test
    public void queriesTheSiteSet() throws Exception {
        assertPosition(locate(1, -60, 4, -50), 60.17, 24.938, "1");
        // The site reaches the service through a start, so it needs deliver and then a wait for
        // the stored value.
        mHost.manager().updateSite("1");
        mHost.deliver();
        awaitSetting("qps_site_id", "1");
        // The same readings give a different position and map on site 1.
        assertPosition(locate(1, -60, 4, -50), 60.2, 24.8, "7");
    }

    /** The floor changes when the last queueSize estimates agree within the tolerance. */
    @Test
    public void switchesFloorOnAgreeingTimelyEstimates() throws Exception {
        // Queue size 2 with tolerance 2000; once stored, two agreeing estimates are needed to
        // switch.
        mHost.manager().updateMultifloorSettings(2000, 2);
        mHost.deliver();
        awaitSetting("qps_switch_floor_queue_size", "2");
        locate(1, -80);
        // the broadcast keeps the current floor, not the estimate's map 2
        assertEquals("1", locate(3, -60).getStringExtra("MAP"));
        assertEquals(List.of("1"), floors());
        locate(3, -60);
        // A second map-2 estimate agrees with the first, so the floor switches to 2.
        assertEquals(List.of("1", "2"), floors());
        locate(5, -30);
        // The 2100 ms pause exceeds the 2000 tolerance, so the map-3 estimate before it no longer
        // agrees with the next.
        Thread.sleep(2100);
        locate(5, -30);
        assertEquals(List.of("1", "2"), floors());
        locate(5, -30);
        // This map-3 estimate is within tolerance of the previous one, so the floor moves to 3.
        assertEquals(List.of("1", "2", "3"), floors());
    }

    private static List<String> floors() {
        List<String> floors = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RemotePositioningService")) {
            // The floor history is read back from the service's log lines, in the order they were
            // written.
            if (item.msg.startsWith("mMapId changed to: ")) {
                floors.add(item.msg.substring("mMapId changed to: ".length()));
            }
        }
        return floors;
    }

    /** Stopping releases the receiver, the phone listener, the accelerometer, notifications, threads and the wake lock. */
    @Test
    public void stopReleasesEverything() throws Exception {
        // Threads alive before the test are left out of the join check at the end.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // A second Host enables both services, and its receiver collects the broadcasts counted
        // below.
        mHost = new Host(DummyPositioningService.class, RemotePositioningService.class);
        mPhone.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        SensorManager sensors = (SensorManager) mHost.app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        assertEquals(2, mHost.manager().requestPosition());
        mHost.deliver();
        scan(1, -50);
        mHost.await(2);
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        // The one notification is the 2G advice, since the network is UMTS.
        assertEquals(1, notifications().size());

        mHost.manager().stopService();
        mHost.deliver();
        assertNull(mHost.service(DummyPositioningService.class));
        assertNull(mHost.service(RemotePositioningService.class));
        for (ShadowApplication.Wrapper wrapper : shadowOf(mHost.app).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver() instanceof WifiSignalRetriever);
        }
        assertEquals(PhoneStateListener.LISTEN_NONE, mPhone.getEventFlags());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals(0, notifications().size());

        // a service stopped while its request runs leaves the shared wake lock to be released
        assertEquals(2, mHost.manager().requestPosition());
        mHost.deliver();
        // Only the dummy is stopped while both requests run; the four broadcasts awaited below
        // show its request still answered.
        mHost.app.stopService(new Intent(mHost.app, DummyPositioningService.class));
        mHost.deliver();
        scan(1, -50);
        mHost.await(4);
        mHost.manager().stopService();
        mHost.deliver();
        // the services' threads end
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only handler threads started during this test are joined, each given 2 seconds to
            // end.
            if (!before.contains(thread) && thread.getName().endsWith("PositioningServiceHandler")) {
                thread.join(2000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** The dump prints the settings and the figures. */
    @Test
    public void dumpsSettingsAndFigures() throws Exception {
        locate(1, -50);
        String dump = dump();
        // One request means one task received and processed and no failures.
        for (String line : new String[] {"qps_site_id: 0", " Tasks received: 1", " Tasks processed: 1",
                " Wifi scan results timeouts: 0", " Ignored tasks because wifi was off: 0",
                " Server connection error(s): 0", " mCustomerId=123", " mUserId=" + mPrefs.getString("qps_user_id", null)}) {
            assertTrue(dump, dump.contains(line + "\n"));
        }
        // Latencies vary from run to run, so only their layout is matched.
        assertTrue(dump, dump.matches("(?s).* Best latency: \\d+ ms\n Worst latency: \\d+ ms\n.*"));
        assertTrue(dump, dump.matches("(?s).* Average request network latency: \\d+ms \\(1 successful requests\\)\n.*"));
        // The token is whatever the server issued, so only its shape is checked.
        assertTrue(dump, dump.matches("(?s).* mToken=[-0-9a-f]{36}\n.*"));
    }
}
