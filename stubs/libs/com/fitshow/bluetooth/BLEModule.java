// Stand-in for the FitShow treadmill SDK (com.fitshow.bluetooth), a vendor file not served here. The treadmill
// is not real: the SDK finds one simulated treadmill (BLEManager.TREADMILL) whenever Bluetooth is on, and that
// treadmill connects, starts, stops, runs at the speed it is given and reports its stats once a second.
package com.fitshow.bluetooth;

/** The radio module of a found device: its advertised name and its address. */
public class BLEModule {
    private final String name;
    private final String addr;

    BLEModule(String name, String addr) {
        this.name = name;
        this.addr = addr;
    }

    public String getName() {
        return name;
    }

    public String getAddr() {
        return addr;
    }
}
