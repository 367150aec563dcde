// Stand-in for the FitShow treadmill SDK (com.fitshow.bluetooth), a vendor file not served here. The treadmill
// is not real: the SDK finds one simulated treadmill (BLEManager.TREADMILL) whenever Bluetooth is on, and that
// treadmill connects, starts, stops, runs at the speed it is given and reports its stats once a second.
package com.fitshow.bluetooth;

import android.os.Handler;
import android.os.Looper;

/**
 * A treadmill. connect() and disconnect() report through the callback; once connected, start() runs the belt at
 * the last speed given (setSpeed, km/h) and stop() halts it. While connected it reports its status every second:
 * whether the belt runs, its speed and the distance run since connecting, in metres. Callbacks come on the main
 * thread.
 */
public class BLEDevice extends BLEObject {

    public interface Callback {
        void didConnectionChange(BLEDevice device, boolean connected);

        void didStatus(BLEDevice device, boolean running, float speedKmh, int distanceMeters);
    }

    private static final long STATUS_INTERVAL_MS = 1000;

    private final int id;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;
    private boolean connected;
    private boolean running;
    private float speedKmh;
    private double distanceMeters;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!connected) return;
            if (running) distanceMeters += speedKmh / 3.6 * STATUS_INTERVAL_MS / 1000;
            if (callback != null) callback.didStatus(BLEDevice.this, running, running ? speedKmh : 0f, (int) distanceMeters);
            handler.postDelayed(this, STATUS_INTERVAL_MS);
        }
    };

    BLEDevice(int id, BLEModule module) {
        super(module);
        this.id = id;
    }

    /** The treadmill's model id, as the app's list of supported devices holds it. */
    public int getId() {
        return id;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        if (connected) return;
        connected = true;
        distanceMeters = 0;
        handler.post(() -> {
            if (callback != null) callback.didConnectionChange(this, true);
        });
        handler.postDelayed(tick, STATUS_INTERVAL_MS);
    }

    public void disconnect() {
        if (!connected) return;
        connected = false;
        running = false;
        handler.removeCallbacks(tick);
        handler.post(() -> {
            if (callback != null) callback.didConnectionChange(this, false);
        });
    }

    public void start() {
        if (connected) running = true;
    }

    public void stop() {
        running = false;
    }

    public void setSpeed(float speedKmh) {
        this.speedKmh = speedKmh;
    }
}
