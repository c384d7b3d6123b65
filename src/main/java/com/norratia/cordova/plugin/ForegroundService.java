/*
 * Runs as a foreground service holding a partial wake lock, with its own HandlerThread whose
 * looper receives location callbacks. Creation starts the foreground notification, wake lock and
 * thread. Binding starts the device and GPS helpers, and unbinding stops them. Destruction
 * releases the wake lock and quits the thread, so the handler created in onCreate must exist by
 * then.
 */
package com.norratia.cordova.plugin;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.norratia.cordova.plugin.eld.EldDeviceHelper;
import com.norratia.cordova.plugin.shared.NotificationHelper;

import org.slf4j.Logger;

public class ForegroundService extends Service {

    private static final String TAG = ForegroundService.class.getSimpleName();

    private static final Logger log = AppLogger.getLogger(TAG);

    private Handler mServiceHandler;

    private final IBinder mBinder = new ForegroundBinder();

    /**
     * Lets a client in the same process get the running service instance from the binder returned
     * by onBind.
     */
    class ForegroundBinder extends Binder {
        ForegroundService getService() {
            log.debug("getService");
            return ForegroundService.this;
        }
    }

    private boolean mIsServiceStarted;

    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        log.info("onCreate");

        super.onCreate();

        keepAwake();

        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mServiceHandler = new Handler(thread.getLooper());
    }

    @Override
    public void onDestroy() {
        log.info("onDestroy");

        stopBackgroundMode();

        // Queued callbacks are removed and the HandlerThread is quit.
        mServiceHandler.removeCallbacksAndMessages(null);
        // Callbacks are cleared first, so quitSafely has nothing pending and the background thread
        // ends.
        mServiceHandler.getLooper().quitSafely();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        log.info("onBind");

        //When the service starts.
        mIsServiceStarted = true;

        EldDeviceHelper.getEldDeviceHelper().start(this);
        // This is the service's own getLooper, so location callbacks run on the HandlerThread, not
        // on the main thread.
        GpsHelper.getGpsHelper().start(this.getLooper());

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        log.info("onUnbind");

        mIsServiceStarted = false;

        // Exceptions from stopping the helpers are logged, so super.onUnbind is still reached.
        try {
            EldDeviceHelper.getEldDeviceHelper().stop();
            GpsHelper.getGpsHelper().stop();
        } catch(Throwable t) {
            log.error("onUnbind | " + t.getMessage(), t);
        }

        return super.onUnbind(intent);
    }

    /**
     * Only valid after onCreate, since the handler is created there.
     */
    Looper getLooper() {
        return mServiceHandler.getLooper();
    }

    @SuppressLint("InvalidWakeLockTag")
    private void keepAwake() {

        // Going foreground with the helper's notification is what lets the system keep the service
        // running in the background.
        startForeground(NotificationHelper.getNotificationHelper().getForegroundServiceNotificationId(), NotificationHelper.getNotificationHelper().makeForegroundServiceNotification());


        // Hold a partial wake lock while the service runs.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // If there is no PowerManager, the service stays in the foreground without a wake lock.
        if(powerManager == null) {
            log.error("keepAwake | unable to acquire new wake lock, could not get PowerManager system service", new RuntimeException());
            return;
        }
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hos:HOS247CordovaPlugin");
        // Acquired with no timeout, it is held until stopBackgroundMode releases it.
        wakeLock.acquire();
    }

    private void stopBackgroundMode() {
        // Passing true also removes the foreground notification.
        stopForeground(true);
        // The lock may be null if keepAwake returned early; clearing the field after release keeps
        // a second call from releasing it again.
        if(this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }
    }
}
