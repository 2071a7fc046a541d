/*
 * Handles any failed request raised through a HearingDevice.GattOperations.GattCallback: it
 * ignores the failure code and enqueues a disconnect on that callback's manager.
 */
package app.bluetooth.scan;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.callback.FailCallback;

public final class ScanEventListener implements FailCallback {
    public final HearingDevice.GattOperations.GattCallback owner;

    public ScanEventListener(HearingDevice.GattOperations.GattCallback callback) {
        this.owner = callback;
    }

    @Override
    public final void onRequestFailed(BluetoothDevice device, int code) {
        this.owner.getManager().disconnect().enqueue();
    }
}
