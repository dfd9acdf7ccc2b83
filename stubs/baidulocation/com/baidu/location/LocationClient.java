// Stand-in for the Baidu location SDK (com.baidu.location): no positioning here. start() hands the
// registered listeners, on the main thread, the device's location that the caller set with setLocation
// (none set: no fix arrives).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static BDLocation deviceLocation;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private boolean started;

    public LocationClient(Context context) {
    }

    /** The location the device reports from now on; null: none. */
    public static synchronized void setLocation(BDLocation location) {
        deviceLocation = location;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        final BDLocation location;
        synchronized (LocationClient.class) {
            location = deviceLocation;
        }
        if (location != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (BDLocationListener listener : new ArrayList<>(listeners)) {
                        if (started) {
                            listener.onReceiveLocation(location);
                        }
                    }
                }
            });
        }
    }

    public void stop() {
        started = false;
    }
}
