/*
 * Discovers Bluetooth LE devices: every scan result is announced as live, then filtered by
 * manufacturer data and by address lists, and each new device gets a short GATT connection that
 * reads its name and disconnects. The scan callback and the GATT invalidation handler both post to
 * the main looper, so their list updates run on one thread. An address stays in seenAddresses
 * while its connection runs. Afterwards it moves to newAddresses with a broadcast if an alias is
 * stored, or becomes unseen so a later scan retries it. adapter, context and the collections must
 * be assigned before scanning starts.
 */
package app.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.ReadRequest;

import java.util.List;
import java.util.Map;

public final class BluetoothScanner {

    /**
     * getInstance creates this on its first call, but its fields start null or false, so
     * getInstance alone does not make the scanner ready.
     */
    public static BluetoothScanner instance;

    public BluetoothAdapter adapter;
    public Context context;
    public List<String> knownAddresses;
    /**
     * Addresses already announced by broadcastNewDevice; isKnown skips them on later scans.
     */
    public List<String> newAddresses;
    /**
     * Addresses with a GATT connection in progress: connectNewDevice adds them and
     * onServicesInvalidated removes them, which lets a device without a name be tried again.
     */
    public List<String> seenAddresses;
    public Map<String, HearingDevice> devices;
    public Map<String, String> aliases;

    public final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Each result is handled on the main looper, so the address lists are read and changed
            // on the same thread as the invalidation handler.
            new Handler(context.getMainLooper()).post(() -> {
                BluetoothDevice device = result.getDevice();
                // This is sent before any filter, so ACTION_LIVE_DEVICE fires for every result,
                // including known, seen and rejected devices.
                liveNotifier.notifyLive(device.getAddress());
                // Because && binds tighter than ||, a record passes when scanAll is set, when the
                // record is null, or when its first manufacturer entry starts with byte 1. For
                // example, data [1, 7] passes and [2, 7] is dropped.
                if (!isAcceptableRecord(result.getScanRecord())) {
                    return;
                }
                if (isKnown(device)) {
                    return;
                }
                // A device that is still connecting stays in seenAddresses, so repeat results
                // during its connection stop here and do not open a second GATT task.
                if (isSeen(device)) {
                    return;
                }
                // Defaults.useAddressOnly is Boolean.FALSE, so the unboxed test takes the
                // connectNewDevice branch.
                if (Defaults.useAddressOnly) {
                    broadcastNewDevice(device.getAddress());
                } else {
                    connectNewDevice(device);
                }
            });
        }

        // Batch results and scan failures only reach the superclass, so they change no list and
        // send no broadcast.
        @Override
        public void onBatchScanResults(List<ScanResult> list) {
            super.onBatchScanResults(list);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    public final LiveNotifier liveNotifier = new LiveNotifier();
    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // The -1 default stands for a missing extra and matches neither state, so such an
                // intent sends nothing.
                int state =
                        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Only the adapter's on and off states count; turning states are left out.
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    liveNotifier.notifyBluetoothStateChanged();
                }
            }
        }
    };

    public boolean scanAll;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public static BluetoothScanner getInstance() {
        if (instance == null) {
            instance = new BluetoothScanner();
        }
        return instance;
    }

    /**
     * Accepts every record when scanning all devices, records without data,
     * and records whose manufacturer data starts with 1.
     *
     * @param record advertised scan record, may be null
     */
    private boolean isAcceptableRecord(ScanRecord record) {
        // Reads only the first manufacturer entry and its first byte; a record with no
        // manufacturer data is rejected.
        return scanAll || record == null || record.getManufacturerSpecificData().size() > 0 &&
                record.getManufacturerSpecificData().valueAt(0)[0] == 1;
    }

    /**
     * Checks if a device has already been announced or is otherwise known.
     *
     * @param device scanned device
     */
    private boolean isKnown(BluetoothDevice device) {
        return newAddresses.contains(device.getAddress()) ||
                knownAddresses.contains(device.getAddress());
    }

    /**
     * Checks whether a device has already been seen.
     *
     * @param device scanned device
     */
    private boolean isSeen(BluetoothDevice device) {
        return seenAddresses.contains(device.getAddress());
    }

    /**
     * Connects to a new device.
     *
     * @param device scanned device
     */
    private void connectNewDevice(BluetoothDevice device) {
        // The address is marked seen before the connect is queued, so a result that arrives before
        // the connection completes is already filtered by isSeen.
        seenAddresses.add(device.getAddress());
        // Each new device gets its own GattTask, and enqueue starts its connect request.
        new GattTask(context, handler).connect(device).enqueue();
    }

    /**
     * Records a newly discovered device and broadcasts it.
     *
     * @param address device address
     */
    private void broadcastNewDevice(String address) {
        newAddresses.add(address);
        liveNotifier.broadcastNewDevice(address);
    }

    /**
     * Sends the scanner's broadcasts.
     */
    public class LiveNotifier {
        /**
         * Broadcasts that a device was seen in a scan.
         *
         * @param address device address
         */
        public void notifyLive(String address) {
            Intent intent = new Intent("ACTION_LIVE_DEVICE");
            intent.putExtra("EXTRA_ADDRESS", address);
            context.sendBroadcast(intent);
        }

        /**
         * Broadcasts that the Bluetooth adapter was turned on or off.
         */
        public void notifyBluetoothStateChanged() {
            Intent intent = new Intent("ACTION_BLUETOOTH_STATE_CHANGED");
            context.sendBroadcast(intent);
        }

        /**
         * Broadcasts a new device has been discovered.
         *
         * @param address device address
         */
        public void broadcastNewDevice(String address) {
            Intent intent = new Intent("ACTION_NEW_DEVICE");
            intent.putExtra("EXTRA_ADDRESS", address);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Each instance is a BleManager for one connection attempt. After discovery,
     * isRequiredServiceSupported stores the GAP service and onDeviceReady queues readDeviceName.
     * The read's done or fail listener then disconnects, which leads to onServicesInvalidated
     * settling the address.
     */
    public class GattTask extends BleManager {

        /**
         * Set in onDeviceReady from the connected device; it is null before that point.
         */
        public String deviceAddress;

        public GattCallback callback;
        /**
         * isRequiredServiceSupported stores the GAP service here, readDeviceName reads it, and
         * onServicesInvalidated clears it.
         */
        public BluetoothGattService service;

        public GattTask(Context context, Handler handler) {
            super(context, handler);
        }

        @Override
        public BleManager.BleManagerGattCallback getGattCallback() {
            if (this.callback == null) {
                this.callback = new GattCallback();
            }
            return this.callback;
        }

        @Override
        public int getServiceDiscoveryDelay(boolean bonded) {
            return 0;
        }

        public class GattCallback extends BleManager.BleManagerGattCallback {

            @Override
            public void onServicesInvalidated() {
                handler.post(() -> {
                    service = null;
                    // The alias is read before the address leaves seenAddresses. For example, if a
                    // name was stored, the address is announced and added to newAddresses; with no
                    // alias it only becomes unseen, and the next scan result opens a new
                    // connection.
                    String name = getScanner().aliases.get(deviceAddress);
                    getScanner().seenAddresses.remove(deviceAddress);
                    if (name != null) {
                        getScanner().broadcastNewDevice(deviceAddress);
                    }
                });
            }

            public void readDeviceName() {
                BluetoothGattCharacteristic deviceName =
                        service.getCharacteristic(GattUuid.DeviceName.uuid);
                // The read is queued on this task: with stores the name, and done or fail each
                // enqueue a disconnect, so either outcome ends the connection.
                GattTask.this.createReadRequest(deviceName)
                        .with((device, data) -> {
                            // getStringValue(0) decodes the characteristic bytes from offset 0 as
                            // a string, and that string becomes this address's alias.
                            aliases.put(device.getAddress(), data.getStringValue(0));
                        })
                        .done(new ConnectListener(this))
                        .fail(new ScanFailureListener(this))
                        .enqueue();
            }

            @Override
            public void onDeviceReady() {
                deviceAddress = getBluetoothDevice().getAddress();
                // The call is posted rather than run inline, so the read is queued through the
                // shared handler after onDeviceReady returns.
                handler.post(this::readDeviceName);
            }

            @Override
            public boolean isRequiredServiceSupported(BluetoothGatt gatt) {
                // Every check runs even after one fails, so the GAP service is stored even when
                // another service is missing. Returning false tells BleManager the device is
                // unsupported.
                boolean result = true;
                service = gatt.getService(GattUuid.GapService.uuid);
                if (service == null) {
                    result = false;
                }
                if (gatt.getService(GattUuid.IndigoSerivce.uuid) == null) {
                    result = false;
                }
                if (gatt.getService(GattUuid.LoggingSerivce.uuid) == null) {
                    result = false;
                }
                if (gatt.getService(GattUuid.OtaUpdateSerivce.uuid) == null) {
                    result = false;
                }
                return result;
            }

            public GattTask getManager() {
                return GattTask.this;
            }
        }

        private ReadRequest createReadRequest(BluetoothGattCharacteristic ch) {
            return this.readCharacteristic(ch);
        }

        private BluetoothScanner getScanner() {
            return BluetoothScanner.this;
        }
    }

    /**
     * Returns a device or creates one for the given address.
     *
     * @param deviceAddress device address
     */
    public HearingDevice getDevice(String deviceAddress) {
        // Devices are cached per address, so later calls return the same HearingDevice.
        HearingDevice device = this.devices.get(deviceAddress);
        if (device == null) {
            BluetoothDevice bluetoothDevice = this.adapter.getRemoteDevice(deviceAddress);
            device = new HearingDevice(this.context, bluetoothDevice);
            this.devices.put(deviceAddress, device);
        }
        return device;
    }

    public final SharedPreferences getPrefs() {
        String prefsName = context.getString(AppResources.stored_devices_filename);
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Whether bluetooth is enabled or not.
     */
    public boolean isBluetoothEnabled() {
        return this.adapter.isEnabled();
    }

    /**
     * Gets an alias name from a mac address.
     *
     * @param deviceAddress device address
     */
    public String getAlias(String deviceAddress) {
        String s = this.aliases.get(deviceAddress);
        // Falls back to the address itself, so a device whose name was never read shows as its MAC
        // string.
        return s != null ? s : deviceAddress;
    }

    /**
     * Disconnects all connected devices except those in the given list.
     *
     * @param whiteList addresses to keep connected, may be null
     */
    public void disconnectAllExcept(List<String> whiteList) {
        for (Map.Entry<String, HearingDevice> entry : devices.entrySet()) {
            // A null list disconnects every tracked device; otherwise only addresses absent from
            // the list are touched.
            if (whiteList == null || !whiteList.contains(entry.getKey())) {
                HearingDevice device = entry.getValue();
                // Devices already Disconnected are skipped, and the rest get a disconnect request
                // queued on their gatt.
                if (device.connectionState != HearingDevice.ConnectionState.Disconnected) {
                    device.gatt.disconnect().enqueue();
                }
            }
        }
    }
}
