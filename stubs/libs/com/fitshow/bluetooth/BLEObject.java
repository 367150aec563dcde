// Stand-in for the FitShow treadmill SDK (com.fitshow.bluetooth), a vendor file not served here. The treadmill
// is not real: the SDK finds one simulated treadmill (BLEManager.TREADMILL) whenever Bluetooth is on, and that
// treadmill connects, starts, stops, runs at the speed it is given and reports its stats once a second.
package com.fitshow.bluetooth;

/** Something a BLEManager finds, behind its module. */
public class BLEObject {
    private final BLEModule module;

    BLEObject(BLEModule module) {
        this.module = module;
    }

    public BLEModule getModule() {
        return module;
    }
}
