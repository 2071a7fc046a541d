/*
 * Ends a scan connection after the device-name read in BluetoothScanner.GattTask succeeds: the
 * completed callback ignores the device and enqueues a disconnect on the owning task.
 */
package app.bluetooth.scan;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.callback.SuccessCallback;

public final class ConnectListener implements SuccessCallback {
    public final BluetoothScanner.GattTask.GattCallback owner;

    public ConnectListener(BluetoothScanner.GattTask.GattCallback callback) {
        this.owner = callback;
    }

    @Override
    public final void onRequestCompleted(BluetoothDevice d) {
        this.owner.getManager().disconnect().enqueue();
    }
}
