// A stand-in for the Baidu location SDK's LocationClient, for running here: location is a device, so start()
// reports the place that the system property albetra.location names, as "city,latitude,longitude[,province]"
// (default 北京市). An empty or unreadable value reports a failed fix (TypeServerError).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            BDLocation location = read(System.getProperty("albetra.location", "北京市,39.9042,116.4074"));
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                listener.onReceiveLocation(location);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    /** The fix arrives on the main thread, as the SDK delivers it. */
    public void start() {
        handler.removeCallbacks(report);
        handler.post(report);
    }

    public void stop() {
        handler.removeCallbacks(report);
    }

    private static BDLocation read(String setting) {
        String[] parts = setting.split(",");
        try {
            String city = parts[0].trim();
            if (parts.length >= 3 && city.length() > 0) {
                String province = parts.length > 3 ? parts[3].trim() : city;
                return new BDLocation(BDLocation.TypeNetWorkLocation, Double.parseDouble(parts[1].trim()),
                        Double.parseDouble(parts[2].trim()), province, city);
            }
        } catch (NumberFormatException e) {
            // reported below as a failed fix
        }
        return new BDLocation(BDLocation.TypeServerError, 0, 0, null, null);
    }
}
