package org.altbeacon.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Stand-in for the beacon library org.altbeacon.beacon, which no registry here serves: only the
 * members this project calls, written from its callers. What binds to the BeaconManager.
 */
public interface BeaconConsumer {
    void onBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int mode);
}
