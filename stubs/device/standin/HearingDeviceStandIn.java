package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.bluetooth.scan.GattUuid;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A plain stand-in for a Bluetooth LE hearing device, used under Robolectric (the tests and the
 * app's start). It is a peripheral on Robolectric's Bluetooth shadows: every GATT connection the
 * app opens to its address gets the GATT table the app uses (GAP Device Name; IndigoSerivce with
 * each characteristic the app reads, writes or subscribes to; LoggingSerivce; OtaUpdateSerivce).
 * It holds one value per characteristic: a read returns it, a write replaces it, and an empty
 * write is a request whose answer is the held value, notified back where notifications are on.
 * It advertises to the app's scan callbacks, its link can drop, and out of range it answers no
 * connect.
 * There is no Authorization characteristic unless asked for: the app's authorization key is
 * blanked, so a device that offers it stays unauthorized.
 */
public final class HearingDeviceStandIn {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** false: out of range, a connect to it waits without an answer. */
    public boolean inRange = true;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Map<UUID, byte[]> values = new HashMap<>();
    private final List<Link> links = new ArrayList<>();

    public HearingDeviceStandIn(String address, String name) {
        this(address, name, false);
    }

    /**
     * Puts a device in range at the given address; its GAP Device Name holds the name. Every
     * other value starts as zeros, as long as the app decodes it (text ones empty).
     */
    public HearingDeviceStandIn(String address, String name, boolean withAuthorization) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

        BluetoothGattService gap = addService(GattUuid.GapService);
        addCharacteristic(gap, GattUuid.DeviceName, name.getBytes(StandardCharsets.UTF_8));

        BluetoothGattService main = addService(GattUuid.IndigoSerivce);
        if (withAuthorization) {
            addCharacteristic(main, GattUuid.Authorization, new byte[16]);
        }
        addCharacteristic(main, GattUuid.Volume, new byte[1]);
        addCharacteristic(main, GattUuid.Equalizer, new byte[3]);
        addCharacteristic(main, GattUuid.VcNominal, new byte[3]);
        addCharacteristic(main, GattUuid.Program, new byte[3]);
        addCharacteristic(main, GattUuid.Profile, new byte[3]);
        addCharacteristic(main, GattUuid.Audiometer, new byte[6]);
        addCharacteristic(main, GattUuid.Save, new byte[1]);
        addCharacteristic(main, GattUuid.Reset, new byte[1]);
        addCharacteristic(main, GattUuid.Ident, new byte[1]);
        addCharacteristic(main, GattUuid.Language, new byte[1]);
        addCharacteristic(main, GattUuid.AppBeeps, new byte[2]);
        addCharacteristic(main, GattUuid.Flags, new byte[1]);
        addCharacteristic(main, GattUuid.Versions, new byte[4]);
        addCharacteristic(main, GattUuid.SerialNumber, new byte[0]);
        addCharacteristic(main, GattUuid.BatteryLevel, new byte[3]);
        addCharacteristic(main, GattUuid.Audiogram, new byte[64]);
        addCharacteristic(main, GattUuid.NoiseInBands, new byte[6]);
        addCharacteristic(main, GattUuid.GainMargin, new byte[16]);
        addCharacteristic(main, GattUuid.Antisqueal, new byte[13]);
        addCharacteristic(main, GattUuid.FactoryData, new byte[0]);
        addCharacteristic(main, GattUuid.Side, new byte[1]);
        addCharacteristic(main, GattUuid.MaxOutput, new byte[3]);
        addCharacteristic(main, GattUuid.NoiseThreshold, new byte[16]);
        addCharacteristic(main, GattUuid.KneePoint, new byte[16]);
        addCharacteristic(main, GattUuid.MaxGain, new byte[16]);
        addCharacteristic(main, GattUuid.MaxNoiseAttenuation, new byte[16]);
        addCharacteristic(main, GattUuid.CodecSettings, new byte[6]);
        addCharacteristic(main, GattUuid.MicMode, new byte[1]);

        BluetoothGattService logging = addService(GattUuid.LoggingSerivce);
        addCharacteristic(logging, GattUuid.LoggingOperation, new byte[1]);
        addCharacteristic(logging, GattUuid.LoggingData, new byte[1]);

        BluetoothGattService ota = addService(GattUuid.OtaUpdateSerivce);
        addCharacteristic(ota, GattUuid.OtaStatus, new byte[2]);

        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /**
     * Turns the Bluetooth adapter on (Robolectric starts with it off).
     */
    public static void turnAdapterOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public byte[] getValue(GattUuid uuid) {
        return values.get(uuid.uuid);
    }

    /**
     * Replaces a held value, as the device itself would, and notifies it where notifications are on.
     */
    public void setValue(GattUuid uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid.uuid);
        values.put(uuid.uuid, value);
        characteristic.setValue(value);
        notifyValue(characteristic);
    }

    /**
     * Sends one advertisement to every scan the app has running: manufacturer data starting
     * with 1 and the IndigoSerivce UUID.
     */
    public void advertise() {
        UUID service = GattUuid.IndigoSerivce.uuid;
        ByteBuffer bytes = ByteBuffer.allocate(26).order(ByteOrder.LITTLE_ENDIAN);
        // flags: LE general discoverable, no BR/EDR
        bytes.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        // complete list of 128-bit service UUIDs
        bytes.put((byte) 17).put((byte) 0x07)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        // manufacturer specific data: company 0xFFFF (reserved for tests), data { 1 }
        bytes.put((byte) 4).put((byte) 0xFF).putShort((short) 0xFFFF).put((byte) 1);

        ScanRecord record = ScanRecord.parseFromBytes(bytes.array());
        ScanResult result = new ScanResult(device, record, -60, SystemClock.elapsedRealtimeNanos());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            handler.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
    }

    /**
     * Drops the link: every connection the app has open to this device is lost.
     */
    public void drop() {
        for (Link link : links) {
            ShadowBluetoothGatt gatt = shadowOf(link.gatt);
            if (gatt.isConnected()) {
                gatt.notifyDisconnection(device.getAddress());
            }
        }
    }

    private BluetoothGattService addService(GattUuid uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private void addCharacteristic(BluetoothGattService service, GattUuid uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid.uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        characteristics.put(uuid.uuid, characteristic);
        values.put(uuid.uuid, value);
    }

    /**
     * Given each BluetoothGatt the app opens to this device: offers the GATT table and connects.
     */
    private void onNewGattConnection(BluetoothGatt gatt) {
        if (!inRange) return;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link link = new Link(gatt, shadow.getGattCallback());
        links.add(link);
        shadow.setGattCallback(link);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(characteristic);
            }
        }
        shadow.notifyConnection(device.getAddress());
    }

    private void notifyValue(BluetoothGattCharacteristic characteristic) {
        byte[] value = values.get(characteristic.getUuid());
        for (Link link : links) {
            if (link.notifying.contains(characteristic) && shadowOf(link.gatt).isConnected()) {
                handler.post(() -> link.app.onCharacteristicChanged(link.gatt, characteristic, value));
            }
        }
    }

    /**
     * One connection the app opened. The shadow makes its callbacks synchronously; they reach the
     * app's callback through the main looper, as they would from the Bluetooth stack.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifying.clear();
            }
            handler.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            handler.post(() -> app.onCharacteristicRead(g, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = characteristic.getValue();
            boolean request = written == null || written.length == 0;
            if (request) {
                characteristic.setValue(values.get(characteristic.getUuid()));
            } else {
                values.put(characteristic.getUuid(), written);
            }
            handler.post(() -> app.onCharacteristicWrite(g, characteristic, status));
            if (request) {
                notifyValue(characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            if (CLIENT_CONFIG.equals(descriptor.getUuid())) {
                // bit 0: notifications, bit 1: indications
                if (value != null && value.length > 0 && (value[0] & 3) != 0) {
                    notifying.add(descriptor.getCharacteristic());
                } else {
                    notifying.remove(descriptor.getCharacteristic());
                }
            }
            handler.post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) {
            handler.post(() -> app.onConnectionUpdated(g, interval, latency, timeout, status));
        }
    }
}
