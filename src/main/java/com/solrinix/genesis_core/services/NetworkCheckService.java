/*
 * Runs a repeating reachability check as a started, unbound service. The one subscription held in
 * checks ties the polling to the service's lifetime: it is created on the first start command and
 * disposed when the service is destroyed.
 */
package com.solrinix.genesis_core.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * While started, asks every 30 seconds on a background thread whether the ERP server answers, and
 * broadcasts "network_status" with the boolean extra "server_reachable".
 */
public class NetworkCheckService extends Service {
    private Disposable checks;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands keep the first subscription, so the polling is never doubled.
        if (checks == null) {
            // The interval has zero initial delay, so the first check runs at once; a null
            // connection counts as unreachable instead of failing the map, and setPackage keeps
            // the broadcast inside this app.
            checks = Observable.interval(0, 30, TimeUnit.SECONDS, Schedulers.io())
                    .map(tick -> GLOBAL_SESSION.connection != null && GLOBAL_SESSION.connection.Ping())
                    .subscribe(reachable -> sendBroadcast(new Intent("network_status")
                            .putExtra("server_reachable", reachable).setPackage(getPackageName())));
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the interval; without this the background timer would keep pinging after the
        // service is gone.
        if (checks != null) checks.dispose();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
