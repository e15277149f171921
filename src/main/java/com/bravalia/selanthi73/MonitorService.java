/*
 * onStartCommand schedules syncCheck on a main-thread handler SYNC_INTERVAL later. Each run starts
 * Installationservice when online and no sync is running, then reschedules itself, until onDestroy
 * removes it.
 */
package com.bravalia.selanthi73;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Runs the shop sync again at an interval while offline billing is in use.
 */
public class MonitorService extends Service {

    /**
     * 15 * 60 * 1000 = 900000 ms, fifteen minutes.
     */
    public static final long SYNC_INTERVAL = 15 * 60 * 1000L;

    private Handler handler;

    private final Runnable syncCheck = new Runnable() {
        public void run() {
            if (MarketStringImageList.isConnectedTointernet(MonitorService.this)
                    && !MarketStringImageList.installation_service_inprogress) {
                // Set before starting, so a later tick cannot start a second sync before
                // Installationservice clears the flag.
                MarketStringImageList.installation_service_inprogress = true;
                startService(new Intent(Intent.ACTION_SYNC, null, getApplicationContext(), Installationservice.class));
            }
            // Rescheduled whether or not a sync was started.
            handler.postDelayed(this, SYNC_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MarketStringImageList.background_sync_init = 1;
        // Removing first keeps repeated starts from stacking several loops, and each start
        // restarts the countdown.
        handler.removeCallbacks(syncCheck);
        handler.postDelayed(syncCheck, SYNC_INTERVAL);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(syncCheck);
        MarketStringImageList.background_sync_init = 0;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
