package app.bluetooth.scan;

import android.bluetooth.BluetoothDevice;

import e.a.a.a.f2.d_2;

/**
 * Scan-event callback that ignores the device and code it receives and always triggers the owner's
 * manager chain.
 */
public final class ScanEventListener implements d_2 {
    public final HearingDevice.DeviceManager.ManagerCallback owner;

    public ScanEventListener(HearingDevice.DeviceManager.ManagerCallback callback) {
        this.owner = callback;
    }

    @Override
    public final void a(BluetoothDevice device, int code) {
        this.owner.getManager().b().a();
    }
}
