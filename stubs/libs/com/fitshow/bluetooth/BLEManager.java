// Stand-in for the FitShow treadmill SDK (com.fitshow.bluetooth), a vendor file not served here. The treadmill
// is not real: the SDK finds one simulated treadmill (BLEManager.TREADMILL) whenever Bluetooth is on, and that
// treadmill connects, starts, stops, runs at the speed it is given and reports its stats once a second.
package com.fitshow.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for devices of one kind. Its delegate hears the Bluetooth status (0 unknown, 1 reset, 2 power off,
 * 3 power on) when it is set and whenever the adapter turns on or off, and, while a scan runs, each device found
 * that it agrees to. Callbacks come on the main thread.
 */
public class BLEManager<T extends BLEObject> {

    public interface Delegate<T extends BLEObject> {
        void didManagerStatus(BLEManager<?> manager, int status);

        void didDiscoverDevice(BLEManager<?> manager, T object);

        void didRemoveDevice(BLEManager<?> manager, T object, int atIndex);

        void didDeviceRssi(BLEManager<?> manager, T object, int rssi);

        void didNearestDevice(BLEManager<?> manager, T object, int atIndex);

        T didUnknownModule(BLEManager<?> manager, BLEModule module);

        boolean shouldDiscoverDevice(BLEManager<?> manager, T object);

        boolean shouldRemoveDevice(BLEManager<?> manager, T object);
    }

    /** The one treadmill this stand-in finds; its id is a model the app's backend lists as supported. */
    public static final BLEDevice TREADMILL = new BLEDevice(1245329, new BLEModule("FS-Treadmill", "FS:00:00:00:00:01"));

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<T> devices = new ArrayList<>();
    private final T treadmill;
    private Delegate<? super T> delegate;
    private boolean scanning;

    @SuppressWarnings("unchecked")
    private BLEManager(Context context) {
        treadmill = (T) TREADMILL;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) reportStatus();
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        Context app = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else app.registerReceiver(receiver, filter);
    }

    public static <T extends BLEObject> BLEManager<T> manager(Context context, Class<T> type) {
        return new BLEManager<>(context);
    }

    public Delegate<? super T> getDelegate() {
        return delegate;
    }

    public void setDelegate(Delegate<? super T> delegate) {
        this.delegate = delegate;
        reportStatus();
    }

    public void startScan() {
        scanning = true;
        devices.clear();
        handler.post(() -> {
            if (scanning && isBluetoothOn() && delegate != null && !devices.contains(treadmill)
                    && delegate.shouldDiscoverDevice(this, treadmill)) {
                devices.add(treadmill);
                delegate.didDiscoverDevice(this, treadmill);
            }
        });
    }

    public void stopScan() {
        scanning = false;
    }

    public List<T> getDevices() {
        return new ArrayList<>(devices);
    }

    private void reportStatus() {
        int status = isBluetoothOn() ? 3 : 2;
        handler.post(() -> {
            if (delegate != null) delegate.didManagerStatus(this, status);
        });
    }

    private static boolean isBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
