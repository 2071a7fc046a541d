/*
 * Handles a failed device-name read in BluetoothScanner.GattTask by enqueueing a disconnect
 * whatever the code, so onServicesInvalidated frees the address for a later retry.
 */
package app.bluetooth.scan;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.callback.FailCallback;

public final class ScanFailureListener implements FailCallback {
    public final BluetoothScanner.GattTask.GattCallback owner;

    public ScanFailureListener(BluetoothScanner.GattTask.GattCallback callback) {
        this.owner = callback;

    }

    @Override
    public final void onRequestFailed(BluetoothDevice device, int code) {
        this.owner.getManager().disconnect().enqueue();
    }
}
