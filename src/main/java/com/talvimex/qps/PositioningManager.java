/*
 * Front end that finds every service in the app's own package answering the request action and
 * drives them through WakefulTaskService.schedule. Position requests schedule each service with no
 * config, which reaches it as a task; setting updates schedule it with a one-entry bundle, which
 * reaches it as a settings message. Both return how many services were found, and stopService
 * stops the same set.
 */
package com.talvimex.qps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.talvimex.common.LogHelper;

import java.util.List;

public class PositioningManager {

    public static final int VERSION_MAJOR = 9999;
    public static final int VERSION_MINOR = 9999;

    public static final String VERSION = VERSION_MAJOR + "." + VERSION_MINOR;

    static {
        // Logged once, when the class is first loaded.
        LogHelper.d(PositioningManager.class, "version " + VERSION);
    }

    public static final int POSITION_REQ_INTERVAL = 2000;

    public static final String REQUEST_ACTION = "com.talvimex.qps.REQUEST";

    private final Context mContext;

    /**
     * Each call builds a new instance; it keeps only the context, so instances are
     * interchangeable.
     */
    public static PositioningManager get(Context context) {
        return new PositioningManager(context);
    }

    private PositioningManager(Context context) {
        mContext = context;
    }

    /**
     * Returns the number of services found; 0 means no service in this package handles the request
     * action, and nothing is sent.
     */
    public int requestPosition() {
        return scheduleAllImplementations(null);
    }

    public void stopService() {
        List<ResolveInfo> apis = getImplementations();
        for (ResolveInfo info : apis) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(mContext, info.serviceInfo.name));
            mContext.stopService(intent);
        }
    }

    /**
     * Each call sends its own settings message to every service, taking one wake lock reference
     * per service.
     */
    private int updateSettings(String key, String value) {
        Bundle config = new Bundle();
        config.putString(key, value);
        return scheduleAllImplementations(config);
    }

    // publics methods to change settings
    public void updateSite(String siteId) {
        updateSettings(AbstractPositioningService.PROPERTIES.SITEID, siteId);
    }

    // multi floor settings
    public void updateMultifloorSettings(int toleranceInMsec, int queueSize) {
        // Only logs a warning; large values are still sent.
        if (toleranceInMsec > 30000)
            LogHelper.d(this, "WARNING: Queue tolerance is very high, this may have consequences in your accuracy");
        if (queueSize > 10)
            LogHelper.d(this, "WARNING: Queue length is very high, this may have consequences in your accuracy");
        // These are two separate updates, so each service gets two settings messages.
        // the services take the tolerance in seconds
        updateSettings(AbstractPositioningService.PROPERTIES.QUEUETIMETOLLERANCE, Integer.toString(toleranceInMsec / 1000));
        // Called with 2500 ms and 4, the services receive tolerance "2" and then queue length "4";
        // integer division drops the remainder, so anything under 1000 ms becomes "0".
        updateSettings(AbstractPositioningService.PROPERTIES.QUEUELENGTH, Integer.toString(queueSize));
    }


    // UTILITY METHODS
    private List<ResolveInfo> getImplementations() {
        // Limiting the query to this app's package keeps other apps' services with the same action
        // out of the list.
        Intent query = new Intent(REQUEST_ACTION);
        query.setPackage(mContext.getPackageName());
        PackageManager pm = mContext.getPackageManager();
        return pm.queryIntentServices(query, 0);
    }

    private int scheduleAllImplementations(Bundle config) {
        List<ResolveInfo> apis = getImplementations();
        for (ResolveInfo info : apis) {
            // The application context is passed so the started services do not hold on to a
            // shorter-lived caller context.
            AbstractPositioningService.schedule(mContext.getApplicationContext(), config, new ComponentName(mContext, info.serviceInfo.name));
        }
        return apis.size();
    }
}
