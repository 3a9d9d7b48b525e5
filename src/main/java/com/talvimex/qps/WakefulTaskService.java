/*
 * Base for started services that run each request on their own background thread while a partial
 * wake lock keeps the device awake. schedule takes a reference on one process-wide
 * reference-counted lock and starts the service; onStartCommand then either drops a task that
 * onTaskReceived rejects, releasing that reference at once, or queues it to the handler thread,
 * which applies settings or calls onHandleTask and releases the reference when done. A start that
 * arrives with no held lock is refused, so requests are expected to come through schedule.
 * Settings land in mSettings and reach onSettingsChanged only when a value actually changes.
 */
package com.talvimex.qps;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.PrintWriterPrinter;

import com.talvimex.common.LogHelper;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

abstract class WakefulTaskService extends Service {

    /**
     * Intents with this action carry settings; any other action, including none, is treated as a
     * task.
     */
    static final String ACTION_UPDATE_SETTINGS = "com.talvimex.qps.UPDATE_SETTINGS";
    /**
     * Bundle key stamped with the arrival time; it is skipped when copying settings and is the
     * base for the latency figures.
     */
    static final String EXTRA_RECEIVED = "received";

    /**
     * Written only on the handler thread; dump reads it from the caller's thread.
     */
    protected final HashMap<String, String> mSettings = new HashMap<String, String>();

    /**
     * Static, so every subclass in the process shares one lock and one reference count.
     */
    private static PowerManager.WakeLock sWakeLock = null;
    private TaskHandler mHandler;

    final class TaskHandler extends Handler {

        public static final int TASK = 0;
        public static final int SETTINGS = 1;

        /**
         * Volatile because hasTasks reads it on the main thread while the handler thread writes
         * it.
         */
        volatile boolean isHandlingTask = false; // true while processing a task

        public TaskHandler(Looper looper) {
            super(looper);
        }

        /**
         * arg1 carries the start id and arg2 the message type, both set in onStartCommand.
         */
        public void handleMessage(final Message msg) {
            final Bundle b = (Bundle)msg.obj;
            final int startId = msg.arg1;
            final int type = msg.arg2;

            try {
                if (type == SETTINGS) {
                    for (String key : b.keySet()) {
                        if (!EXTRA_RECEIVED.equals(key)) {
                            String newVal = b.getString(key);
                            // put returns the previous value, and TextUtils.equals treats two
                            // nulls as equal, so sending queue size "5" twice triggers
                            // onSettingsChanged only the first time.
                            String oldVal = mSettings.put(key, newVal);
                            if (!TextUtils.equals(newVal, oldVal)) {
                                onSettingsChanged(key, newVal);
                            }
                        }
                    }
                } else if (type == TASK) {
                    isHandlingTask = true;
                    onHandleTask(b);
                }
            } finally {
                // This finally runs even if onHandleTask throws, so each queued request releases
                // exactly the one reference schedule acquired for it.
                isHandlingTask = false;
                PowerManager.WakeLock lock = getLock(null);
                if (lock != null) {
                    lock.release();
                }
                LogHelper.v(WakefulTaskService.this, "released lock=" + lock + " after processing bundle=" + b + " outside main thread");
                if (!isLongRunning()) {
                    // stopSelf with a start id only stops the service if no newer start has
                    // arrived since.
                    stopSelf(startId);
                }
                // A bundle stamped at 1000 and finished at 1350 gives 350 ms; mBestTime and
                // mWorstTime track the extremes across all messages.
                long latency = System.currentTimeMillis() - b.getLong(EXTRA_RECEIVED);
                mBestTime = Math.min(mBestTime, latency);
                mWorstTime = Math.max(mWorstTime, latency);
            }
        }
    }

    // iface: Service


    @Override
    public IBinder onBind(final Intent intent) {
        // Requests must come through startService, which schedule uses.
        throw new IllegalStateException("this service is not meant to be bound, use startService() instead");
    }

    @Override
    public void onCreate() {
        LogHelper.v(this, "onCreate()");
        super.onCreate();

        // Drops the static lock reference only if nothing holds it, so the next schedule call
        // creates a fresh lock.
        resetLock(true);

        // All requests for this service run in order on this one thread.
        HandlerThread thread = new HandlerThread(this.getClass().getSimpleName() + "Handler");
        thread.start();
        Looper looper = thread.getLooper();

        mHandler = new TaskHandler(looper);
    }

    @Override
    public void onDestroy() {
        LogHelper.v(this, "onDestroy()");
        super.onDestroy();
        // The thread ends once the requests already queued have run and released their lock.
        mHandler.post(new Runnable() {
            public void run() {
                Looper.myLooper().quit();
            }
        });

        // A lock that is still held is kept, so other services' requests still release it.
        resetLock(true);
    }

    @Override
    public void onLowMemory() {
        LogHelper.v(this, "onLowMemory()");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        LogHelper.v(this, "onStartCommand(" + (intent != null ? intent.toString() : null) + ", " + flags + ")");

        // Passing null never creates a lock; it only returns the one schedule made.
        PowerManager.WakeLock lock = getLock(null);
        // A held lock shows a schedule call took a reference for this start; otherwise there is
        // nothing to release and the start is refused.
        if ((lock != null) && lock.isHeld()) {
            mTasks++;
            boolean updateSettings = ACTION_UPDATE_SETTINGS.equals(intent.getAction());

            final Bundle b = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            boolean lockReleased = false;
            try {
                // Settings are always queued; only tasks can be dropped by onTaskReceived.
                if (!updateSettings && onTaskReceived(b)) {
                    // short circuit if task is to be ignored
                } else {
                    mScheduled++;
                    b.putLong(EXTRA_RECEIVED, System.currentTimeMillis());
                    int type = updateSettings ? TaskHandler.SETTINGS : TaskHandler.TASK;
                    Message msg = mHandler.obtainMessage(type, b);
                    msg.arg1 = startId;
                    msg.arg2 = type;
                    mHandler.sendMessage(msg);
                    // Ownership of the lock reference passes to the handler, which releases it in
                    // its finally block.
                    lockReleased = true;
                }
            } finally {
                if (!lockReleased) {
                    // task was not scheduled, release the wake lock here
                    lock.release();
                    LogHelper.v(this, "released lock=" + lock + " after processing bundle=" + b + " in main thread");
                    // for short-lived task services, stop service immediately.
                    if (!isLongRunning()) {
                        stopSelf(startId);
                    }
                }
            }
        } else {
            LogHelper.e(this, "no wake lock initialized or held, stopping service");
            stopSelf(startId);
        }
        // The system will not restart the service on its own, since a restart would arrive without
        // a held lock.
        return Service.START_NOT_STICKY;
    }

    // iface: WakefulTaskService


    private static synchronized PowerManager.WakeLock getLock(Context ctx) {
        if ((sWakeLock == null) && (ctx != null)) {
            PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
            sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakefulTaskService.class.getSimpleName());
            // Reference counting means each acquire needs its own release: two schedule calls keep
            // the device awake until both requests are handled.
            sWakeLock.setReferenceCounted(true);
        }
        return sWakeLock;
    }

    /**
     * With checkHeld false the reference would be dropped even while held; both callers shown pass
     * true.
     */
    private static synchronized void resetLock(final boolean checkHeld) {
        LogHelper.v(WakefulTaskService.class, "resetLock(" + checkHeld + ") lock=" + sWakeLock);
        if (sWakeLock != null) {
            if (!checkHeld || !sWakeLock.isHeld()) {
                LogHelper.d(WakefulTaskService.class, "dropping reference to lock=" + sWakeLock);
                sWakeLock = null; // leak the wake lock if it hasn't been released
            }
        }
    }

    /**
     * The lock is acquired before startService so the device stays awake until the handler thread
     * finishes; a null config sends a plain task intent, anything else a settings intent.
     */
    static void schedule(Context ctx, Bundle config, ComponentName service) {
        Intent intent;

        PowerManager.WakeLock lock = getLock(ctx);
        lock.acquire();
        // all schedule() calls share the same lock

        LogHelper.v(WakefulTaskService.class, "acquired lock=" + lock + " before processing bundle=" + config);

        if (config != null) {
            intent = new Intent(ACTION_UPDATE_SETTINGS);
            intent.putExtras(config);
        } else {
            intent = new Intent();
        }
        intent.setComponent(service);

        ctx.startService(intent);
    }

    // taskhandler's methods

    protected boolean hasTasks() {
        // check if the handler has posted tasks
        return mHandler.hasMessages(TaskHandler.TASK) || mHandler.isHandlingTask;
    }

    // abstract and callback methods

    protected abstract boolean onTaskReceived(final Bundle b);
    /**
     * Called on the handler thread with the bundle already stamped with its arrival time.
     */
    protected abstract void onHandleTask(final Bundle b);
    /**
     * Returning false stops the service after each request once no newer start is pending.
     */
    protected abstract boolean isLongRunning();

    /**
     * Runs on the handler thread after mSettings already holds the new value.
     */
    protected void onSettingsChanged(final String key, final String newVal) {
        // ignore
    }

    // performance accounting

    private long mBestTime = Long.MAX_VALUE;
    /**
     * mBestTime starts at Long.MAX_VALUE and mWorstTime at 0, so both read as such until a message
     * completes.
     */
    private long mWorstTime = 0;

    /**
     * mTasks counts starts that found a held lock; mScheduled counts those actually queued.
     */
    private int mTasks;
    private int mScheduled;

    /**
     * Prints the current settings, the counters, the latency extremes and the handler's pending
     * messages.
     */
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println(WakefulTaskService.class.getSimpleName() + ":");
        
    	for (Iterator<String> i = mSettings.keySet().iterator(); i.hasNext();) {
    		String key = i.next().toString();
			String val = String.valueOf(mSettings.get(key));
			writer.println(key + ": " + val);
    	}

        // performance accounting

        writer.println(" Tasks received: " + mTasks);
        writer.println(" Tasks processed: " + mScheduled);
        writer.println(" Best latency: " + mBestTime + " ms");
        writer.println(" Worst latency: " + mWorstTime + " ms");
        mHandler.dump(new PrintWriterPrinter(writer), " ");

        writer.println();
    }
}
