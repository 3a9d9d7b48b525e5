package com.talvimex.qps.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.talvimex.qps.Intents;
import com.talvimex.qps.PositioningManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The example host app, run under Robolectric (mvn -Pexample test), with the location server
 * stand-in on localhost:8080 (see README). It asks every positioning service of the app for a
 * position and prints the answers. Robolectric plays the device; where it only records what
 * Android would do, this does it: it starts the services and ends the Wi-Fi scan.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    private int mAnswers;

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(Intents.Position.ACTION);
        filter.addAction(Intents.UnknwownPosition.ACTION);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mAnswers++;
                System.out.println(intent.getAction());
                for (String key : intent.getExtras().keySet()) {
                    System.out.println("  " + key + " = " + intent.getExtras().get(key));
                }
            }
        }, filter);

        int scheduled = PositioningManager.get(app).requestPosition();
        System.out.println(scheduled + " positioning services scheduled");
        Intent start;
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(start.getComponent().getClassName());
            Robolectric.buildService((Class<? extends Service>) service, start).create().startCommand(0, 1);
        }

        // the scan, which ends a moment after it was asked for, finds two access points that
        // stubs/server/sites.txt knows
        List<ScanResult> scan = new ArrayList<ScanResult>();
        for (String bssid : new String[] {"00:11:22:33:44:01", "00:11:22:33:44:03"}) {
            ScanResult result = new ScanResult();
            result.BSSID = bssid;
            result.level = -50 - 10 * scan.size();
            scan.add(result);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
        Thread.sleep(5);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        long end = System.currentTimeMillis() + 15000;
        while (mAnswers < scheduled && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
