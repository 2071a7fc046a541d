package app.bluetooth.scan;

import android.bluetooth.BluetoothDevice;

import e.a.a.a.f2.d_2;

/**
 * Failure hook for the device-name read; device and code are ignored and the same manager chain
 * runs.
 */
public final class ScanFailureListener implements d_2 {
    public final BluetoothScanner.GattTask.GattCallback owner;

    public ScanFailureListener(BluetoothScanner.GattTask.GattCallback callback) {
        this.owner = callback;

    }

    @Override
    public final void a(BluetoothDevice device, int code) {
        this.owner.getManager().b().a();
    }
}
