package app.bluetooth.scan;

import android.bluetooth.BluetoothDevice;

import e.a.a.a.f2.j;

/**
 * Attached to the device-name read request, so it fires on the connect path of that read.
 */
public final class ConnectListener implements j {
    public final BluetoothScanner.GattTask.GattCallback owner;

    public ConnectListener(BluetoothScanner.GattTask.GattCallback callback) {
        this.owner = callback;
    }

    @Override
    public final void a(BluetoothDevice d) {
        this.owner.getManager().b().a();
    }
}
