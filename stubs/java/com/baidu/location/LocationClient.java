// Stand-in for the Baidu location SDK (com.baidu.location, not served here), a device: each start()
// reports ONE place to the registered listeners on the main thread, unless stop() comes first.
// The place is the setting friends.location = "province,city,district,street" (a system property;
// default "广东省,深圳市,南山区,科技园路"); empty parts are reported as null.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {

    private static final String DEFAULT_PLACE = "广东省,深圳市,南山区,科技园路";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayList<BDLocationListener> listeners = new ArrayList<>();
    private final Runnable report = this::report;
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
    }

    public void registerNotifyLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        started = true;
        main.removeCallbacks(report);
        main.post(report);
    }

    public void stop() {
        started = false;
        main.removeCallbacks(report);
    }

    private void report() {
        if (!started) return;
        String[] p = System.getProperty("friends.location", DEFAULT_PLACE).split(",", -1);
        BDLocation place = new BDLocation(part(p, 0), part(p, 1), part(p, 2), part(p, 3));
        for (BDLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(place);
    }

    private static String part(String[] parts, int i) {
        return i < parts.length && !parts[i].trim().isEmpty() ? parts[i].trim() : null;
    }
}
