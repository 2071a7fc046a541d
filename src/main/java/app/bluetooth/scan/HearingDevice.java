/*
 * Keeps a local, decoded copy of a Bluetooth LE hearing device's GATT characteristics and drives
 * its connection through a BleManager subclass. A connection moves from Disconnected to
 * Connecting, then optionally Authorizing, then Seeding and finally Connected. connect() enqueues
 * the link, and the GATT callback requires three services. startAuthorization then either runs the
 * authorization exchange or goes straight to startSeeding, which queues subscriptions and reads
 * and finally marks the device Connected. Every notification or read is routed by UUID string
 * through characteristicsByUuid to a ByteTransport whose writeBytes decodes the bytes into this
 * object's fields; writeCharacteristic(GattUuid) goes the other way through readBytes. Observers
 * are told about connects, disconnects, new values and finished log reads by broadcast intents
 * that carry the device address.
 */
package app.bluetooth.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import no.nordicsemi.android.ble.ValueChangedCallback;
import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.ConnectRequest;
import no.nordicsemi.android.ble.ReadRequest;
import no.nordicsemi.android.ble.Request;
import no.nordicsemi.android.ble.SleepRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each instance owns one GattOperations manager bound to the main looper, and every characteristic
 * transport is an inner object that writes straight into this instance's public fields.
 */
public final class HearingDevice {

    /**
     * The remote peer: connect() targets it, and its address is the EXTRA_ADDRESS of every
     * broadcast and of each state-change log line.
     */
    public final BluetoothDevice device;
    /**
     * Created once in the constructor and passed as the self argument to the static GattOperations
     * helpers.
     */
    public GattOperations gatt;
    /**
     * Keyed by the UUID's toString form; dispatchValue and writeCharacteristic(GattUuid) both look
     * up by that same key, so a UUID missing here is silently dropped on receive.
     */
    public final Map<String, ByteTransport> characteristicsByUuid;

    // characteristics
    public int volume;

    public class Version
    {
        public Version(int major, int minor, int patch)
        {

        }
    }

    /**
     * Filled from bits 0 to 3 of the single Flags byte; bit 4 of that byte goes to the outer muted
     * field instead.
     */
    public class FlagSet
    {
        public boolean inputCompressor;
        public boolean outputCompressor;
        public boolean noiseReduction;
        public boolean feedbackCancellation;
    }

    /**
     * Holds the three little-endian signed 16-bit values of the codec characteristic, in wire
     * order.
     */
    public class CodecSettings
    {
        public int first;
        public int second;
        public int third;
    }

    /**
     * The order of these constants is the wire encoding: sideCharacteristic decodes a byte as an
     * index into an array in this order, and readBytes sends the ordinal, so reordering changes
     * what is sent.
     */
    public enum Side
    {
        Left,
        Right,
        Bone,
        Both,
        None
    }

    /**
     * Wire order as for Side: byte 0 is Primary, 1 Secondary, 2 Dual, both when decoding and when
     * encoding by ordinal.
     */
    public enum MicMode
    {
        Primary,
        Secondary,
        Dual
    }

    /**
     * levels holds twelve negated attenuation bytes; level 127 with valid false is the reset state
     * written by resetAntisqueal and by a received 127 marker.
     */
    public class AntisqueakState
    {
        public final int[] levels = new int[12];
        public int level;
        public boolean highGain;
        public boolean valid;
    }

    /**
     * Each array is wrapped by an ArrayCharacteristic, so its length caps how many received bytes
     * are kept: 16 per band table and 3 for maxOutputs.
     */
    public class EqualizerBands
    {
        public final int[] maxGains = new int[16];
        public final int[] kneePoints = new int[16];
        public final int[] noiseThresholds = new int[16];
        public final int[] maxNoiseAttenuations = new int[16];
        public final int[] maxOutputs = new int[3];
    }

    /**
     * Uses the outer context and device, so every intent carries the address of the device it is
     * about.
     */
    public class Notifier
    {
        public void sendConnect()
        {
            final Intent intent = new Intent(ACTION_CONNECT);
            intent.putExtra(EXTRA_ADDRESS, device.getAddress());
            context.sendBroadcast(intent);
        }

        public void sendDisconnect()
        {
            final Intent intent = new Intent(ACTION_DISCONNECT);
            intent.putExtra(EXTRA_ADDRESS, device.getAddress());
            context.sendBroadcast(intent);
        }

        /**
         * Only the characteristic UUID is sent, not its bytes; receivers read the decoded value
         * from this object's fields.
         */
        public void sendNewValue(BluetoothGattCharacteristic characteristic)
        {
            final Intent intent = new Intent(ACTION_NEW_VALUE);
            intent.putExtra(EXTRA_ADDRESS, device.getAddress());
            intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
            context.sendBroadcast(intent);
        }

        /**
         * The extra is the LogCommand ordinal, so the order of LogCommand constants is part of
         * what receivers see.
         */
        public void sendLogRetrieved(LogCommand command)
        {
            final Intent intent = new Intent(ACTION_LOG_RETRIEVED);
            intent.putExtra(EXTRA_ADDRESS, device.getAddress());
            intent.putExtra(EXTRA_VALUE, command.ordinal());
            context.sendBroadcast(intent);
        }
    }

    /**
     * isBusy counts Connecting, Authorizing and Seeding as busy; the GattOperations helpers use
     * this state to decide whether a request is queued at all.
     */
    public enum ConnectionState {
        Disconnected,
        Connecting,
        Authorizing,
        Seeding,
        Connected
    }

    public enum ControlMode {
        App,
        Factory
    }

    /**
     * Wire order for the third profile byte: 0 is Factory, 1 App, 2 Buttons.
     */
    public enum ProfileType {
        Factory,
        App,
        Buttons
    }

    /**
     * Binds a characteristic to an existing int array by reference, so decoded bytes land directly
     * in the array the outer field holds, for example equalizerLevels.
     */
    public static class ArrayCharacteristic implements ByteTransport {

        public int[] values;

        public ArrayCharacteristic(int[] values) {
            this.values = values;
        }

        @Override
        public void writeBytes(byte[] bytes) {
            // Copies only as many bytes as both sides hold: a 5-byte value into a 3-element array
            // keeps the first 3, and a 2-byte value leaves element 2 unchanged.
            int count = Math.min(bytes.length, values.length);
            // Each byte is sign-extended, so 0xF0 is stored as -16.
            for (int i = 0; i < count; i++)
                values[i] = bytes[i];
        }

        @Override
        public byte[] readBytes() {
            byte[] bytes = new byte[values.length];
            // The cast keeps only the low 8 bits, so an element of 300 is sent as 44 and -16 as
            // 0xF0.
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = (byte) values[i];
            return bytes;
        }
    }

    /**
     * Filled by programCharacteristic; name is null after a non-extended value.
     */
    public static class ProgramInfo
    {
        public String name;
        public final int[] levels = new int[10];
        public boolean active = false;
    }

    public class NoiseSample
    {
        /**
         * One float per entry of bandFrequencies, so six bands.
         */
        public float[] levels = new float[bandFrequencies.length];

    }

    /**
     * Static, so one setting is shared by every instance; it picks the branch used for noiseDeltas
     * in noiseInBandsCharacteristic.
     */
    public static boolean useSecondaryNoise = Defaults.verbose;

    /**
     * Static and shared by all instances; every GattOperations returns it as its service discovery
     * delay.
     */
    public static int attemptCount = 0;

    public ControlMode controlMode;
    public final int[] equalizerLevels = new int[3];
    public final int[] vcNominalLevels = new int[3];
    /**
     * Gate for the GattOperations helpers: writes need Connected or Authorizing, while reads,
     * subscriptions and MTU requests need Connected or Seeding.
     */
    public ConnectionState connectionState = ConnectionState.Disconnected;
    public ProfileType profileSlot;
    public int environment;
    public int profileValue;
    public MicMode micMode;
    public Side sideSelection;
    public int language;
    public final FlagSet flags = new FlagSet();
    public String versionString = "";
    public Version versionInfo;
    public int versionCode;
    public String serialNumber = "";
    public final BatteryState battery = new BatteryState();
    public final NoiseSample noiseLevels = new NoiseSample();
    public final NoiseSample noiseDeltas = new NoiseSample();
    public boolean muted;
    public final CodecSettings codecSettings = new CodecSettings();

    /**
     * Decoded by audiogramCharacteristic; entries past the length fixed by the first received
     * value are kept at zero.
     */
    public final int[] audiogramValues = new int[64];

    /**
     * Six bands; the noise loop and the NoiseSample arrays are both sized from this length.
     */
    public final static int[] bandFrequencies = new int[] { 250, 500, 1000, 2000, 4000, 6000 };
    public final EqualizerBands gainTables = new EqualizerBands();

    //band gain margins
    public final int[] gainMargins = new int[16];

    public final AntisqueakState antisqueal = new AntisqueakState();

    public boolean otaActive;

    public String factoryData;

    /**
     * Filled by the uptime parser while logCommand is ReadUptime; records of a newer block are
     * inserted in front of older ones.
     */
    public final List<Short> uptimeValues = new LinkedList<>();
    /**
     * One inner list per log block; the newest block sits at index 0, because reset inserts there
     * and events are appended to get(0).
     */
    public final List<List<EventRecord>> eventRecords = new LinkedList<>();
    public final List<LogEntry> fittingRecords = new LinkedList<>();
    /**
     * Set by isRequiredServiceSupported and cleared when services are invalidated;
     * findCharacteristic dereferences all three, so it may only run while they are set.
     */
    public BluetoothGattService mainService;
    /**
     * Selects the parser for loggingData values and is sent by loggingOperationCharacteristic;
     * startSeeding and the 0xCA end marker reset it to None.
     */
    public LogCommand logCommand;
    public BluetoothGattService loggingService;
    public BluetoothGattService otaService;
    public Context context;
    /**
     * Bound to the main looper; the GATT callback posts authorization and service resets onto it.
     */
    public Handler handler;

    /**
     * Stamped on every disconnect except a timeout; connect() refuses to start a new link within
     * 2000 ms of it.
     */
    public long lastConnectAttempt = 0;

    public final Notifier broadcaster = new Notifier();

    public class LogEntry
    {
        /**
         * Holds the first ten bytes of a 15-byte fitting record; the remaining five are skipped by
         * the fitting parser.
         */
        public final byte[] data = new byte[10];
    }

    public class EventRecord
    {

    }

    /**
     * Event bytes are decoded as indexes in this order; an index outside it gives a null type.
     */
    public enum EventType
    {
        volume_up,
        volume_down,
        volume_change,
        eq_change,
        preset_change,
        environment_change,
        app_connect,
        aoo_disconnect,
        ota_update_started,
        ota_update_ended,
        low_battery,
        audiometer_mode,
        fitting,
        reset,
        enable_discovery,
        error,
        fb_limit,
        battery_voltage,
        device_exposure
    }

    /**
     * Index order for an event's source byte; an out-of-range index falls back to na.
     */
    public enum ActionSource
    {
        na,
        buttons,
        app
    }

    /**
     * Only ReadUptime, ReadEvents and ReadFitting select a parser in loggingDataCharacteristic.
     */
    public enum LogCommand
    {
        None,
        ReadEvents,
        ReadUptime,
        ReadFitting,
        ReadButtons,
        DeleteEvents,
        DeleteUptime,
        DeleteFitting
    }

    /**
     * Sends two bytes: the enable flag and a constant 1, so enabling sends {1, 1} and disabling
     * {0, 1}.
     */
    public void setBeeps(boolean enabled)
    {
        int value = 0;

        final ByteBuffer b = ByteBuffer.allocate(2);
        if (enabled) {
            value = 1;
        }
        b.put((byte)value);
        b.put((byte)1);

        // Dropped unless the state is Connected or Authorizing.
        GattOperations.writeCharacteristic(gatt, GattUuid.AppBeeps, b.array());
    }

    /**
     * The transport fields are declared with initializers later in the class, but instance
     * initializers run before this body, so they already exist when the map below is filled.
     */
    public HearingDevice(Context context, BluetoothDevice device)
    {
        this.device = device;
        this.context = context;

        this.handler = new Handler(Looper.getMainLooper());

        this.gatt = new GattOperations(context, handler);

        // Double-brace initialization: an anonymous HashMap subclass whose initializer block
        // registers one transport per characteristic UUID string.
        characteristicsByUuid = new HashMap<String, ByteTransport>()
        {{
                put(GattUuid.Authorization.getUuid().toString(), authorizationCharacteristic);
                put(GattUuid.Volume.getUuid().toString(), volumeCharacteristic);
                put(GattUuid.Equalizer.getUuid().toString(), equalizerCharacteristic);
                put(GattUuid.VcNominal.getUuid().toString(), vcNominalCharacteristic);
                put(GattUuid.Profile.getUuid().toString(), profileCharacteristic);
                put(GattUuid.MicMode.getUuid().toString(), micModeCharacteristic);
                put(GattUuid.Side.getUuid().toString(), sideCharacteristic);
                put(GattUuid.Language.getUuid().toString(), languageCharacteristic);
                put(GattUuid.Flags.getUuid().toString(), flagsCharacteristic);
                put(GattUuid.Versions.getUuid().toString(), versionsCharacteristic);
                put(GattUuid.SerialNumber.getUuid().toString(), serialNumberCharacteristic);
                put(GattUuid.BatteryLevel.getUuid().toString(), batteryCharacteristic);
                put(GattUuid.CodecSettings.getUuid().toString(), codecCharacteristic);
                put(GattUuid.NoiseInBands.getUuid().toString(), noiseInBandsCharacteristic);
                put(GattUuid.Program.getUuid().toString(), programCharacteristic);
                put(GattUuid.Audiogram.getUuid().toString(), audiogramCharacteristic);
                put(GattUuid.MaxGain.getUuid().toString(), maxGainCharacteristic);
                put(GattUuid.KneePoint.getUuid().toString(), kneePointCharacteristic);
                put(GattUuid.NoiseThreshold.getUuid().toString(), noiseThresholdCharacteristic);
                put(GattUuid.MaxNoiseAttenuation.getUuid().toString(), maxNoiseAttenuationCharacteristic);
                put(GattUuid.MaxOutput.getUuid().toString(), maxOutputCharacteristic);
                put(GattUuid.GainMargin.getUuid().toString(), gainMarginCharacteristic);
                put(GattUuid.Antisqueal.getUuid().toString(), antisqueakCharacteristic);
                put(GattUuid.OtaStatus.getUuid().toString(), otaStatusCharacteristic);
                put(GattUuid.FactoryData.getUuid().toString(), factoryDataCharacteristic);
                put(GattUuid.LoggingOperation.getUuid().toString(), loggingOperationCharacteristic);
                put(GattUuid.LoggingData.getUuid().toString(), loggingDataCharacteristic);
        }};
    }

    /**
     * Static wrapper so the nested GattOperations classes can change the state of a given device.
     */
    public static void changeState(HearingDevice self, ConnectionState state) {
        self.setConnectionState(state);
    }

    /**
     * Routes received bytes to the transport registered for the characteristic's UUID; a UUID with
     * no transport is ignored.
     */
    public static void dispatchValue(HearingDevice self, BluetoothGattCharacteristic characteristic, byte[] data) {
        ByteTransport transport = self.characteristicsByUuid.get(characteristic.getUuid().toString());
        if (transport != null) {
            transport.writeBytes(data);
        }
    }

    /**
     * An inner class, so callbacks reach the owning HearingDevice through outerHearing() and
     * HearingDevice.this.
     */
    public class GattOperations extends BleManager {

        public GattCallback callback;
        public ConnectRequest connectTask;

        public GattOperations(Context context, Handler handler) {
            super(context, handler);
            // Disconnects and failed connects reach handleDisconnect through this observer.
            this.setConnectionObserver(new ConnectionListener());
        }

        public static ValueChangedCallback getCharacteristicRequest(GattOperations self, BluetoothGattCharacteristic characteristic) {
            return self.setNotificationCallback(characteristic);
        }

        /**
         * Enqueued without a failure handler: HIGH while authorizing and seeding, BALANCED once
         * seeding has finished.
         */
        public static void requestConnectionPriority(GattOperations self, boolean high) {
            final GattOperations gatt = self.outerHearing().gatt;
            Request request = gatt.requestConnectionPriority(high ? BluetoothGatt.CONNECTION_PRIORITY_HIGH
                    : BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            request.enqueue();
        }

        public static WriteRequest enableNotifications(GattOperations self, BluetoothGattCharacteristic ch) {
            return self.enableNotifications(ch);
        }

        /**
         * Any write failure enqueues a disconnect, which reaches handleDisconnect through the
         * connection observer.
         */
        public static void writeCharacteristic(GattOperations self, GattUuid uuid, byte[] bytes) {
            ConnectionState state = self.outerHearing().connectionState;
            if (state == ConnectionState.Connected || state == ConnectionState.Authorizing) {
                BluetoothGattCharacteristic characteristic = self.outerHearing().findCharacteristic(uuid);
                // A null payload is written with length 0; if the characteristic is missing, the
                // default write type is used.
                WriteRequest operation = self.writeCharacteristic(characteristic, bytes, 0,
                        bytes != null ? bytes.length : 0,
                        characteristic != null ? characteristic.getWriteType() : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                operation.fail((device, status) -> self.disconnect().enqueue());
                operation.enqueue();

            }
        }

        /**
         * The value callback is registered before the enable request is queued, so each
         * notification is routed to onNotification; a failure disconnects.
         */
        public static void subscribeNotifications(GattOperations self, GattUuid uuid) {
            ConnectionState state = self.outerHearing().connectionState;
            if (state == ConnectionState.Connected || state == ConnectionState.Seeding) {
                BluetoothGattCharacteristic ch = self.outerHearing().findCharacteristic(uuid);
                ValueChangedCallback operation2 = self.setNotificationCallback(ch);

                operation2.with((device, data) -> self.onNotification(ch, device, data));

                WriteRequest operation = enableNotifications(self, ch);

                operation.fail((device, status) -> self.disconnect().enqueue());

                operation.enqueue();

            }
        }

        /**
         * The read result goes to onRead, which decodes it and broadcasts it only once the state
         * is Connected.
         */
        public static void readValue(GattOperations self, GattUuid uuid) {
            ConnectionState state = self.outerHearing().connectionState;
            if (state == ConnectionState.Connected || state == ConnectionState.Seeding) {
                BluetoothGattCharacteristic ch = self.outerHearing().findCharacteristic(uuid);
                ReadRequest request = self.readCharacteristic(ch);

                request.with((device, data) -> self.onRead(ch, device, data));

                request.fail((device, status) -> self.disconnect().enqueue());

                request.enqueue();
            }
        }

        /**
         * Only queued while Seeding or Connected; a refused MTU disconnects the link.
         */
        public static void requestMtu(GattOperations self, int mtu) {
            ConnectionState state = self.outerHearing().connectionState;
            if (state == ConnectionState.Seeding || state == ConnectionState.Connected) {
                Request request = self.requestMtu(mtu);

                request.fail((device, status) -> self.disconnect().enqueue());
                request.enqueue();
            }
        }

        /**
         * A zero delay still occupies a slot in the request queue, so its done callback runs only
         * after the requests queued before it.
         */
        public static SleepRequest sleep(GattOperations self, long delay) {
            return self.sleep(delay);
        }

        /**
         * Runs the runnable at once on the calling thread; the device argument is not used.
         */
        public static void runOnConnect(Runnable runnable, BluetoothDevice device)
        {
            runnable.run();
        }

        /**
         * Always decodes the value, but broadcasts it only when Connected, so values arriving
         * during seeding are announced only by the sendConnect that ends it.
         */
        public void onNotification(BluetoothGattCharacteristic characteristic, BluetoothDevice device, no.nordicsemi.android.ble.data.Data data)
        {
            final HearingDevice hearing = HearingDevice.this;
            dispatchValue(hearing, characteristic, data.getValue());

            if (hearing.connectionState == ConnectionState.Connected) {
                hearing.broadcaster.sendNewValue(characteristic);
            }
        }

        /**
         * Same decode-then-broadcast rule as onNotification, for read responses.
         */
        public void onRead(BluetoothGattCharacteristic characteristic, BluetoothDevice device, no.nordicsemi.android.ble.data.Data data)
        {
            final HearingDevice hearing = HearingDevice.this;
            dispatchValue(hearing, characteristic, data.getValue());

            if (hearing.connectionState == ConnectionState.Connected) {
                hearing.broadcaster.sendNewValue(characteristic);
            }
        }

        public class GattCallback extends BleManager.BleManagerGattCallback {


            @Override
            public void onDeviceReady()
            {
                // Posted to the main handler, so authorization starts on the main looper after the
                // library reports the device ready.
                handler.post(() -> {
                    startAuthorization();
                });
            }

            @Override
            public void onServicesInvalidated() {
                // Clearing the three services on the handler makes findCharacteristic unusable
                // until discovery runs again.
                handler.post(() -> {
                    mainService = null;
                    loggingService = null;
                    otaService = null;
                });
            }

            /**
             * Looks up all three services; returning false when any is absent makes the library
             * treat the device as unsupported. overrideMtu(23) resets the library's MTU record
             * before seeding later asks for 164.
             */
            @Override
            public boolean isRequiredServiceSupported(BluetoothGatt gatt) {
                mainService = gatt.getService(GattUuid.IndigoSerivce.getUuid());
                loggingService = gatt.getService(GattUuid.LoggingSerivce.getUuid());
                otaService = gatt.getService(GattUuid.OtaUpdateSerivce.getUuid());
                GattOperations.this.overrideMtu(23);

                HearingDevice h = outerHearing();
                return h.mainService != null && h.loggingService != null && h.otaService != null;

            }

            /**
             * Once authorization notifications are enabled, an empty payload is written to start
             * the exchange; the state is Authorizing, so writeCharacteristic lets it through.
             */
            public void onAuthorizationRead(BluetoothDevice device) {
                ControlMode newControlMode = ControlMode.App;
                HearingDevice hearing = outerHearing();
                writeCharacteristic(hearing.gatt, GattUuid.Authorization, new byte[0]);

                hearing.controlMode = newControlMode;
            }

            /**
             * Decodes without broadcasting; the authorization reply reaches
             * authorizationCharacteristic.writeBytes this way.
             */
            public void onValueChanged(BluetoothGattCharacteristic characteristic, BluetoothDevice device, no.nordicsemi.android.ble.data.Data data) {
                dispatchValue(outerHearing(), characteristic, data.getValue());
            }

            /**
             * Raises connection priority, then takes the authorization path if the device has that
             * characteristic, or goes straight to seeding if it does not.
             */
            public void startAuthorization()
            {
                final HearingDevice hearing = outerHearing();

                requestConnectionPriority(hearing.gatt, true);

                final BluetoothGattCharacteristic characteristic = hearing.findCharacteristic(GattUuid.Authorization);

                if (characteristic != null) {
                    changeState(hearing, ConnectionState.Authorizing);

                    // The value callback is set before notifications are enabled, so the device's
                    // reply to the write in onAuthorizationRead is routed to onValueChanged.
                    getCharacteristicRequest(GattOperations.this, characteristic).with(
                            (device, data) -> onValueChanged(characteristic, device, data));

                    WriteRequest request = enableNotifications(GattOperations.this, characteristic);
                    request.done(device -> onAuthorizationRead(device));
                    // A failure to enable the notification is handled by a ScanEventListener built
                    // with this callback.
                    request.fail(new ScanEventListener(this));
                    request.enqueue();
                } else {
                    changeState(hearing, ConnectionState.Seeding);

                    startSeeding(hearing);
                }
            }

            /**
             * Gives code that holds only the callback access to its manager.
             */
            public GattOperations getManager() {
                return GattOperations.this;
            }
        }

        public class ConnectionListener implements no.nordicsemi.android.ble.observer.ConnectionObserver {


            public void onDeviceDisconnected(BluetoothDevice device, int status) {
                // REASON_TIMEOUT does not stamp lastConnectAttempt, so a timed-out attempt can be
                // retried at once, while any other disconnect starts connect()'s 2000 ms hold-off.
                if (status != REASON_TIMEOUT) {
                    lastConnectAttempt = System.currentTimeMillis();
                }

                handleDisconnect(outerHearing());
            }

            public void onDeviceFailedToConnect(BluetoothDevice device, int reason) {
                // A failed connect is handled like a disconnect, with the failure reason passed in
                // as the status.
                onDeviceDisconnected(device, reason);
            }

            public void onDeviceConnecting(BluetoothDevice device) {
            }

            public void onDeviceConnected(BluetoothDevice device) {
            }

            public void onDeviceReady(BluetoothDevice device) {
            }

            public void onDeviceDisconnecting(BluetoothDevice device) {
            }
        }

        @Override
        public BleManager.BleManagerGattCallback getGattCallback() {

            // Created lazily and kept, so the library gets the same callback instance on every
            // call.
            if (callback == null) {
                callback = new GattCallback();
            }

            return callback;
        }

        @Override
        public void log(int level, String text) {
            // Every library log line goes to the Android log at the given level with an empty tag.
            Log.println(level, "", text);
        }

        @Override
        public int getServiceDiscoveryDelay(boolean bonded) {
            // The delay comes from the shared static attemptCount, so it is the same for every
            // device.
            return HearingDevice.attemptCount;
        }

        private HearingDevice outerHearing()
        {
            return HearingDevice.this;
        }
    }

    /**
     * Searches the main service, then the OTA service, then the logging service, and the first
     * match wins; returns null when none has the UUID. The three services must be set.
     */
    public final BluetoothGattCharacteristic findCharacteristic(GattUuid uuid)
    {
        BluetoothGattCharacteristic characteristic = mainService.getCharacteristic(uuid.getUuid());
        if (characteristic == null)
            characteristic = otaService.getCharacteristic(uuid.getUuid());
        if (characteristic == null)
            characteristic = loggingService.getCharacteristic(uuid.getUuid());

        return characteristic;
    }

    /**
     * Sets Disconnected before broadcasting, so receivers that query the device see
     * isDisconnected() as true.
     */
    public static void handleDisconnect(HearingDevice h) {

        changeState(h, ConnectionState.Disconnected);

        h.broadcaster.sendDisconnect();
    }

    /**
     * Decodes the device's authorization challenge and answers it by writing the processed bytes
     * back to the same characteristic.
     */
    public final ByteTransport authorizationCharacteristic = new ByteTransport() {

        private byte[] key = new byte[0];

        // Builds a 16-byte block by taking value[order[i]] for i from 0 to 15, then runs it
        // through AES in ECB mode with no padding five times, re-initializing the cipher before
        // each pass; order must hold 16 valid indexes into value.
        byte[] encrypt(byte[] value, byte[] order) {
            byte[] reordered = new byte[0x10];
            for (int i = 0; i < 0x10; i++) {
                reordered[i] = value[order[i]];
            }
            try {
                SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                for (int i = 0; i < 5; i++) {
                    cipher.init(Cipher.ENCRYPT_MODE, keyspec);
                    reordered = cipher.doFinal(reordered);
                }
            } catch (Exception e) {
            }

            return reordered;
        }

        @Override
        public void writeBytes(byte[] bytes) {

            byte[] authBytes = controlMode == ControlMode.App  ?
                    encrypt(bytes, new byte[0]) : encrypt(bytes, new byte[0]);
            // The answer goes out while the state is still Authorizing, which writeCharacteristic
            // accepts.
            GattOperations.writeCharacteristic(gatt, GattUuid.Authorization, authBytes);

            // Only the reply that arrives while Authorizing advances the state and starts seeding;
            // a later authorization notification only triggers another write.
            if (connectionState == ConnectionState.Authorizing) {
                setConnectionState(ConnectionState.Seeding);
                startSeeding(HearingDevice.this);
            }
        }

        @Override
        public byte[] readBytes() {
            throw new UnsupportedOperationException("Can not encode characteristic");
        }
    };

    /**
     * Sets the local reset state, level 127 with highGain and valid false, to match the 127 marker
     * that antisqueakCharacteristic treats as a reset, and sends an empty payload.
     */
    public void resetAntisqueal() {
        byte[] out = new byte[0];
        antisqueal.level = 127;
        antisqueal.highGain = false;
        antisqueal.valid = false;
        GattOperations.writeCharacteristic(gatt, GattUuid.Antisqueal, out);
    }

    /**
     * Six big-endian bytes: a flags byte with bit 0 for enabled and bit 1 for masked, a 16-bit
     * frequency, a level byte and a 16-bit schedule. For example, enabled and unmasked at 1000
     * with level 40 and schedule 0 gives 01 03 E8 28 00 00.
     */
    public void writeAudiometer(boolean enabled, boolean masked, int frequency, int level, int schedule) {
        ByteBuffer b = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN);
        b.put((byte) ((enabled ? 1 : 0) + (masked ? 2 : 0)))
                .putShort((short) frequency)
                .put((byte) level)
                .putShort((short) schedule);
        GattOperations.writeCharacteristic(gatt, GattUuid.Audiometer, b.array());
    }

    /**
     * Same as writeAudiometer with schedule 0.
     */
    public void startAudiometer(boolean enabled, boolean masked, int frequency, int level) {
        writeAudiometer(enabled, masked, frequency, level, 0);
    }

    /**
     * The wire value is twice volume: a received 20 gives volume 10, and an odd 21 also gives 10
     * because integer division truncates, so odd wire values do not survive a round trip.
     */
    public final ByteTransport volumeCharacteristic = new ByteTransport() {
        @Override
        public void writeBytes(byte[] bytes) {
            volume = bytes[0]/2;
        }

        @Override
        public byte[] readBytes() {
            return new byte[]{ (byte)(volume*2) };
        }
    };

    /**
     * Both transports write straight into their three-element arrays.
     */
    public final ByteTransport equalizerCharacteristic = new ArrayCharacteristic(equalizerLevels);
    public final ByteTransport vcNominalCharacteristic = new ArrayCharacteristic(vcNominalLevels);

    /**
     * The value is three bytes: profile value, environment and a slot index into profileTypes; an
     * out-of-range slot leaves profileSlot unchanged. A value shorter than three bytes makes
     * ByteBuffer.get throw BufferUnderflowException.
     */
    public final ByteTransport profileCharacteristic = new ByteTransport() {

        private final ProfileType[] profileTypes = new ProfileType[] {
                ProfileType.Factory,
                ProfileType.App,
                ProfileType.Buttons
        };

        @Override
        public void writeBytes(byte[] bytes) {

            ByteBuffer buffer = ByteBuffer.wrap(bytes);


            profileValue = buffer.get();
            environment = buffer.get();
            int slot = buffer.get();
            if (slot >= 0 && slot < profileTypes.length) {
                profileSlot = profileTypes[slot];
            }
        }

        @Override
        public byte[] readBytes() {
            // Sends the same three-byte layout it decodes, with the slot encoded as its ordinal.
            byte[] b = new byte[3];
            b[0] = (byte)profileValue;
            b[1] = (byte)environment;
            b[2] = (byte)profileSlot.ordinal();
            return b;
        }
    };

    public final ByteTransport micModeCharacteristic = new ByteTransport() {

        private final MicMode[] micModes = new MicMode[] {
                MicMode.Primary,
                MicMode.Secondary,
                MicMode.Dual
        };

        @Override
        public void writeBytes(byte[] bytes) {

            // An empty value or an index outside 0 to 2 is ignored and keeps the previous micMode.
            if (bytes.length > 0 && bytes[0] >= 0 && bytes[0] < micModes.length) {
                micMode = micModes[bytes[0]];
            }
        }

        @Override
        public byte[] readBytes() {
            byte[] b = new byte[1];
            b[0] = (byte)micMode.ordinal();
            return b;
        }
    };

    public final ByteTransport sideCharacteristic = new ByteTransport() {

        private final Side[] sides = new Side[] {
                Side.Left,
                Side.Right,
                Side.Bone,
                Side.Both,
                Side.None
        };

        @Override
        public void writeBytes(byte[] bytes) {

            // An empty value or an index outside 0 to 4 keeps the previous sideSelection.
            if (bytes.length > 0 && bytes[0] >= 0 && bytes[0] < sides.length) {
                sideSelection = sides[bytes[0]];
            }
        }

        @Override
        public byte[] readBytes() {
            byte[] b = new byte[1];
            b[0] = (byte)sideSelection.ordinal();
            return b;
        }
    };

    public final ByteTransport languageCharacteristic = new ByteTransport() {
        @Override
        public void writeBytes(byte[] bytes) {

            // Stored as a signed byte, so 0x80 becomes -128; readBytes casts it back to the same
            // byte.
            language = bytes[0];
        }

        @Override
        public byte[] readBytes() {
            byte[] b = new byte[1];
            b[0] = (byte)language;
            return b;
        }

    };

    /**
     * One byte with bits 0x01 to 0x10. For example, 0x15 (1 + 4 + 16) sets inputCompressor,
     * noiseReduction and muted, and clears the other two flags.
     */
    public final ByteTransport flagsCharacteristic = new ByteTransport() {
        @Override
        public void writeBytes(byte[] bytes) {

            flags.inputCompressor = (bytes[0] & 0x01) == 0x01;
            flags.outputCompressor = (bytes[0] & 0x02) == 0x02;
            flags.noiseReduction = (bytes[0] & 0x04) == 0x04;
            flags.feedbackCancellation = (bytes[0] & 0x08) == 0x08;
            muted = (bytes[0] & 0x10) == 0x10;
        }

        @Override
        public byte[] readBytes() {
            // Rebuilds the byte by adding each set bit's value, so the flags in the example above
            // encode back to 21, which is 0x15.
            byte[] b = new byte[1];
            b[0] += (flags.inputCompressor ? 1 : 0);
            b[0] += (flags.outputCompressor ? 2 : 0);
            b[0] += (flags.noiseReduction ? 4 : 0);
            b[0] += (flags.feedbackCancellation ? 8 : 0);
            b[0] += (muted ? 16 : 0);
            return b;
        }
    };

    public final ByteTransport serialNumberCharacteristic = new ByteTransport() {

        @Override
        public void writeBytes(byte[] bytes) {

            // Decoded with the platform default charset.
            serialNumber = new String(bytes);
        }

        @Override
        public byte[] readBytes() {
            throw new UnsupportedOperationException("Can not encode characteristic");
        }

    };

    public final ByteTransport versionsCharacteristic = new ByteTransport() {
        @Override
        public void writeBytes(byte[] bytes) {

            // Bytes 0 to 2 are passed to Version as major, minor and patch; byte 3 becomes
            // versionCode.
            versionString = String.format("", bytes[0], bytes[1], bytes[2]);
            versionInfo = new Version(bytes[0], bytes[1], bytes[2]);
            versionCode = bytes[3];
        }

        @Override
        public byte[] readBytes() {
            throw new UnsupportedOperationException("Can not encode characteristic");
        }
    };

    public final ByteTransport batteryCharacteristic = new ByteTransport() {

        @Override
        public void writeBytes(byte[] bytes) {

            // Little-endian: a level byte followed by a signed 16-bit raw reading.
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            battery.level = buffer.get();

            short voltageRaw = buffer.getShort();
            // Linear scaling: a raw value of 16384 gives 16384 × 0.0002442 − 0.02 ≈ 3.98; raw
            // values of 0x8000 and above read as negative shorts.
            battery.voltage = voltageRaw * 0.0002442F - 0.02F;
        }

        @Override
        public byte[] readBytes() {
            throw new UnsupportedOperationException("Can not encode characteristic");
        }
    };

    public final ByteTransport codecCharacteristic = new ByteTransport() {
        @Override
        public void writeBytes(byte[] bytes) {

            // Three little-endian signed shorts; for example, bytes 10 00 FF FF give first = 16
            // and second = -1.
            ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            codecSettings.first = b.getShort();
            codecSettings.second = b.getShort();
            codecSettings.third = b.getShort();
        }

        @Override
        public byte[] readBytes() {
            ByteBuffer buffer = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
            buffer.putShort((short)codecSettings.first);
            buffer.putShort((short)codecSettings.second);
            buffer.putShort((short)codecSettings.third);
            return buffer.array();
        }
    };

    public final ByteTransport noiseInBandsCharacteristic = new ByteTransport() {
        @Override
        public void writeBytes(byte[] bytes) {

            ByteBuffer buffer = ByteBuffer.wrap(bytes);

            final int[] intArray = { };
            final int[] intArrayB = { };

            // running average of the previous and the new level per band
            for (int i = 0; i < bandFrequencies.length; i++) {
                // Each band byte is signed and averaged with the stored level: from the initial 0,
                // a byte of 60 gives 30, and a second 60 gives 45.
                float level = (noiseLevels.levels[i] + buffer.get()) / 2.0F;
                noiseLevels.levels[i] = level;

                if (useSecondaryNoise) {
                    noiseDeltas.levels[i] = level - intArrayB[i];
                } else {
                    noiseDeltas.levels[i] = level - intArray[i];
                }
            }
        }

        @Override
        public byte[] readBytes() {
            throw new UnsupportedOperationException("Can not encode characteristic");
        }
    };

    public final ProgramInfo programInfo = new ProgramInfo();

    /**
     * The value has two ignored bytes, then an extended flag. If the flag is set, ten level bytes,
     * an active byte and then the remaining bytes as the name, one char per byte, follow;
     * otherwise only the name is cleared and levels and active keep their old values.
     */
    public final ByteTransport programCharacteristic = new ByteTransport() {

        @Override
        public void writeBytes(byte[] bytes) {

            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            buffer.get();
            buffer.get();

            boolean extended = buffer.get() != 0;
            if (extended) {
                for (int i = 0; i < programInfo.levels.length; i++)
                    programInfo.levels[i] = buffer.get();
                programInfo.active = buffer.get() != 0;

                StringBuilder nameBuilder = new StringBuilder();
                // Each byte is cast to a char, so only bytes 0 to 0x7F map to the same character;
                // higher bytes sign-extend.
                while (buffer.hasRemaining())
                    nameBuilder.append((char) buffer.get());

                programInfo.name = nameBuilder.toString();
            } else {
                programInfo.name = null;
            }
        }

        @Override
        public byte[] readBytes() {
            // Program data cannot be encoded, so writeCharacteristic(GattUuid.Program) throws;
            // setProgramMode writes its own bytes instead.
            throw new UnsupportedOperationException("it's not that simple");
        }
    };

    /**
     * Mirrors a variable-length audiogram whose length is fixed by the first value ever received.
     */
    public final ByteTransport audiogramCharacteristic = new ByteTransport() {

        // fixed by the first received value; -1 until then
        int length = -1;

        @Override
        public void writeBytes(byte[] bytes) {
            if (length == -1) {
                // For example, a first value of 20 bytes fixes the length at 20. A later 30-byte
                // value then copies only 20 bytes, and a later 10-byte value copies 10 and zeroes
                // entries 10 to 63.
                length = Math.min(bytes.length, audiogramValues.length);
            }

            int count = Math.min(length, bytes.length);
            for (int i = 0; i < count; i++) {
                audiogramValues[i] = bytes[i];
            }

            for (int i = count; i < audiogramValues.length; i++) {
                audiogramValues[i] = 0;
            }
        }

        @Override
        public byte[] readBytes() {
            // Before any value has been received, all 64 entries are sent.
            int l = length < 0 ? audiogramValues.length : length;
            ByteBuffer buffer = ByteBuffer.allocate(l);
            for (int i = 0; i < l; i++)
                buffer.put((byte)audiogramValues[i]);
            return buffer.array();
        }
    };

    /**
     * parse consumes exactly one record from the buffer's current position; reset is called when a
     * 0xCD block marker arrives.
     */
    private abstract class RecordParser
    {
        abstract void parse(ByteBuffer buffer);
        abstract void reset();
    }

    /**
     * readBytes sends logCommand's ordinal as a single byte through writeCharacteristic(GattUuid);
     * the characteristic is in no read or notification list, because decoding it throws.
     */
    public final ByteTransport loggingOperationCharacteristic = new ByteTransport() {
        @Override
        public void writeBytes(byte[] bytes) {
            throw new UnsupportedOperationException("Write only");
        }

        @Override
        public byte[] readBytes() {
            ByteBuffer b = ByteBuffer.allocate(1);
            b.put((byte)logCommand.ordinal());

            return b.array();
        }

    };

    public final ByteTransport loggingDataCharacteristic = new ByteTransport() {

        // Each record is one little-endian short.
        private final RecordParser uptimeParser = new RecordParser() {
            int index = 0;

            @Override
            public void parse(ByteBuffer buffer) {
                short shortValue = buffer.getShort();

                // If the list has been emptied, inserting restarts at 0. After a reset, a new
                // block is inserted ahead of older entries: with [a, b] stored, reset, then x and
                // y give [x, y, a, b].
                if (uptimeValues.size() == 0)
                    index = 0;

                uptimeValues.add(index, shortValue);
                index++;
            }

            @Override
            public void reset() {
                index = 0;
            }
        };

        // Each record is 15 bytes: ten kept data bytes, one skipped byte and a skipped 4-byte int.
        private final RecordParser fittingParser = new RecordParser() {
            int index = 0;

            @Override
            public void parse(ByteBuffer buffer) {
                LogEntry entry = new LogEntry();
                buffer.get(entry.data, 0, 10);
                buffer.get();
                buffer.getInt();

                if (fittingRecords.size() == 0)
                    index = 0;

                fittingRecords.add(index, entry);
                index++;
            }

            @Override
            public void reset() {
                index = 0;
            }
        };

        // After a reset, or when no block exists, the first record is a 30-byte header that is
        // read and dropped; each later event is 10 bytes and is appended to the newest block at
        // index 0.
        private final RecordParser eventParser = new RecordParser() {

            boolean pendingHeader = false;

            @Override
            public void parse(ByteBuffer buffer) {

                if (eventRecords.size() == 0) {
                    eventRecords.add(new LinkedList<>());
                    pendingHeader = true;
                }

                if (pendingHeader) {
                    byte[] data = new byte[30];
                    buffer.get(data, 0, 30);
                    pendingHeader = false;
                    return;
                }

                EventRecord r = new EventRecord();
                int blockID = buffer.getInt();
                int sourceIndex = buffer.get();
                int eventIndex = buffer.get();
                // Index bytes are signed, so values above 0x7F are negative and fall back to na or
                // to a null type.
                ActionSource source = sourceIndex >= 0 && sourceIndex < ActionSource.values().length
                        ? ActionSource.values()[sourceIndex] : ActionSource.na;
                EventType eventType = eventIndex >= 0 && eventIndex < EventType.values().length
                        ? EventType.values()[eventIndex] : null;
                int uptime = buffer.getInt();
                eventRecords.get(0).add(r);
            }

            @Override
            public void reset() {
                // Starts a new block at the front and expects a header before the next events.
                eventRecords.add(0, new LinkedList<>());
                pendingHeader = true;
            }
        };

        // Chooses the parser from logCommand, consumes as many records as the value holds, then
        // reads LoggingData again. The read comes back through onRead and dispatchValue to this
        // method, pulling chunk after chunk until the 0xCA marker.
        @Override
        public void writeBytes(byte[] bytes) {

            final ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);


            RecordParser parser = null;

            if (logCommand == LogCommand.ReadUptime) {
                parser = uptimeParser;
            } else if (logCommand == LogCommand.ReadEvents) {
                parser = eventParser;
            } else if (logCommand == LogCommand.ReadFitting) {
                parser = fittingParser;
            } else {
                parser = null;
            }

            while (true) {
                // A record is parsed whenever two or more bytes remain, so a marker is only seen
                // when it is the last single byte of a value.
                if (buffer.remaining() == 0)
                    break;

                // a lone trailing byte is a control marker
                if (buffer.remaining() == 1) {
                    byte control = buffer.get();
                    // 0xCA: end of the log
                    if (control == (byte)0xCA) {
                        broadcaster.sendLogRetrieved(logCommand);
                        logCommand = LogCommand.None;
                        return;
                    }
                    // 0xCD: start of a new block
                    else if (control == (byte)0xCD) {
                        parser.reset();
                    }
                    // After a 0xCD marker the buffer is empty, so the loop exits and the next
                    // chunk is requested.
                    continue;
                }

                parser.parse(buffer);
            }

            // Queued only while Seeding or Connected; the 0xCA path returns before this point,
            // which ends the pull loop.
            GattOperations.readValue(gatt, GattUuid.LoggingData);
        }

        @Override
        public byte[] readBytes() {
            throw new UnsupportedOperationException("Read only");
        }
    };

    /**
     * Writes the two bytes {0x03, 0x03} to the Program characteristic, which needs Connected or
     * Authorizing.
     */
    public void setProgramMode() {
        ByteBuffer b = ByteBuffer.allocate(2);
        b.put((byte)0x03);
        b.put((byte)0x03);
        GattOperations.writeCharacteristic(gatt, GattUuid.Program, b.array());
    }

    public void save() {
        // An empty payload; the Save UUID has no transport in characteristicsByUuid, so any value
        // it returns is ignored.
        byte[] out = new byte[0];
        GattOperations.writeCharacteristic(gatt, GattUuid.Save, out);
    }

    public final ByteTransport otaStatusCharacteristic = new ByteTransport() {

        @Override
        public void writeBytes(byte[] bytes) {

            // Converts each signed byte to 0 to 255, for example -34 to 222, which is 0xDE.
            int x = bytes[0] < 0 ? 256 + bytes[0] : bytes[0];
            int y = bytes[1] < 0 ? 256 + bytes[1] : bytes[1];
            // Little-endian 16-bit compare: a first byte 0xDE and a second byte 0xAD give x | (y
            // << 8) = 0xADDE, which sets otaActive; any other pair clears it.
            otaActive = (x | (y << 8)) == 0xADDE;
        }

        @Override
        public byte[] readBytes() {
            throw new UnsupportedOperationException("not supported");
        }
    };

    public final ByteTransport factoryDataCharacteristic = new ByteTransport() {

        @Override
        public void writeBytes(byte[] bytes) {
            // Decoded as US-ASCII.
            factoryData = new String(bytes, Charset.forName("US-ASCII"));
        }

        @Override
        public byte[] readBytes() {
            throw new UnsupportedOperationException("not supported");
        }
    };

    /**
     * Band tables keep up to 16 bytes each and maxOutputs up to 3, extra bytes being dropped by
     * ArrayCharacteristic.
     */
    public final ByteTransport maxGainCharacteristic = new ArrayCharacteristic(gainTables.maxGains);
    public final ByteTransport kneePointCharacteristic = new ArrayCharacteristic(gainTables.kneePoints);
    public final ByteTransport noiseThresholdCharacteristic = new ArrayCharacteristic(gainTables.noiseThresholds);
    public final ByteTransport maxNoiseAttenuationCharacteristic = new ArrayCharacteristic(gainTables.maxNoiseAttenuations);
    public final ByteTransport maxOutputCharacteristic = new ArrayCharacteristic(gainTables.maxOutputs);

    public final ByteTransport gainMarginCharacteristic = new ByteTransport() {
        @Override
        public void writeBytes(byte[] bytes) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            final int[] intArray = new int[] { };
            for (int i = 0; i < gainMargins.length; i++) {

            gainMargins[i] = intArray[i] + 12 - buffer.get();
            }
        }

        @Override
        public byte[] readBytes() {
            // Read-only: writeCharacteristic(GattUuid.GainMargin) throws here.
            throw new UnsupportedOperationException("gain margin not writable");
        }
    };

    public final ByteTransport antisqueakCharacteristic = new ByteTransport() {
        @Override
        public void writeBytes(byte[] bytes) {
            // resetting
            if (bytes[0] == 127) {
                antisqueal.level = 127;
                antisqueal.highGain = false;
                antisqueal.valid = false;
                return;
            }

            // Otherwise the value is twelve negated level bytes followed by one overall level
            // byte, at least 13 bytes.
            final AntisqueakState self = antisqueal;
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            for (int i = 0; i < self.levels.length; i++) {
                self.levels[i] = -buffer.get();  // all attenuation values are inverted
            }
            self.level = buffer.get();

            self.highGain = false;
            // highGain is set if any stored level is above 3, that is, if any raw byte is below
            // -3: a raw -5 is stored as 5 and sets it.
            for (int level: self.levels) {
                if (level > 3) {
                    self.highGain = true;
                    break;
                }
            }
            // Any decoded non-reset value marks the state valid.
            self.valid = true;

        }

        @Override
        public byte[] readBytes() {

            final AntisqueakState state = antisqueal;

            // Sends 13 bytes: the twelve levels negated back to their wire form, then the level
            // byte.
            ByteBuffer b = ByteBuffer.allocate(state.levels.length + 1);
            for (int l: state.levels) {
                b.put((byte)-l);
            }
            b.put((byte)state.level);
            return b.array();
        }
    };

    public boolean isConnected()
    {
        return this.connectionState == ConnectionState.Connected;
    }

    /**
     * True during every step between the connect request and Connected; false when Connected or
     * Disconnected.
     */
    public boolean isBusy()
    {
        return connectionState == ConnectionState.Seeding ||
                connectionState == ConnectionState.Connecting ||
                connectionState == ConnectionState.Authorizing;
    }

    public boolean isDisconnected()
    {
        return connectionState == ConnectionState.Disconnected;
    }

    /**
     * Only acts when Disconnected. Within 2000 ms of the last non-timeout disconnect it only
     * rebroadcasts a disconnect so listeners see the attempt end; otherwise it enqueues the
     * connection and moves to Connecting.
     */
    public void connect()
    {
        if (connectionState != ConnectionState.Disconnected) return;
        if (System.currentTimeMillis() - lastConnectAttempt < 2000) {
            broadcaster.sendDisconnect();
        } else {
            gatt.connectTask = gatt.connect(device);
            gatt.connectTask.enqueue();
            setConnectionState(ConnectionState.Connecting);
        }
    }

    /**
     * Resets logCommand, subscribes and then reads the characteristics in the chosen lists that
     * the device has, and queues a zero-length sleep whose completion finishes seeding. All of
     * these requests run in the Seeding state, so their values are decoded but not broadcast.
     */
    public static void startSeeding(HearingDevice h)
    {
        GattOperations gatt = h.gatt;

        h.logCommand = LogCommand.None;

        List<GattUuid> readList, notificationList;
        // With Defaults.defaultEnabled only the short lists run before Connected; the rest of the
        // full lists are queued after it.
        if (Defaults.defaultEnabled) {
            readList = shortReadList;
            notificationList = shortNotificationList;
        } else {
            readList = fullReadList;
            notificationList = fullNotificationList;
        }

        for (GattUuid p: notificationList) {
            if (h.findCharacteristic(p) != null) {
                GattOperations.subscribeNotifications(gatt, p);
            }
        }

        for (GattUuid p: readList) {
            if (h.findCharacteristic(p) != null) {
                GattOperations.readValue(gatt, p);
            }
        }

        {
            // Runs after every request queued during seeding has completed. The later requests run
            // while Connected, so their values are broadcast as they arrive.
            Runnable finishSeeding = () -> {
                    h.setConnectionState(ConnectionState.Connected);

                    h.broadcaster.sendConnect();

                    // Asks for a 164-byte MTU; a refused request disconnects.
                    GattOperations.requestMtu(gatt, 164);

                    if (Defaults.defaultEnabled) {
                        for (GattUuid p: fullNotificationList) {
                            // Skips characteristics already handled from the short lists, so each
                            // one is subscribed or read only once.
                            if (!notificationList.contains(p)) {
                                if (h.findCharacteristic(p) != null) {
                                    GattOperations.subscribeNotifications(gatt, p);
                                }
                            }
                        }

                        for (GattUuid p: fullReadList) {
                            if (!readList.contains(p)) {
                                if (h.findCharacteristic(p) != null) {
                                    GattOperations.readValue(gatt, p);
                                }
                            }
                        }
                    }

                    // Drops back to balanced priority after the deferred requests have been
                    // queued.
                    GattOperations.requestConnectionPriority(gatt, false);
                };

            // a zero-length sleep queued behind the requests above runs the rest once they are done
            ConnectionState state = h.connectionState;
            // If the link has dropped during seeding, no barrier is queued and finishSeeding never
            // runs.
            if (state == ConnectionState.Connected || state == ConnectionState.Seeding) {
                Request sleep = GattOperations.sleep(gatt, 0L);
                sleep.done(device -> GattOperations.runOnConnect(finishSeeding, device));
                sleep.enqueue();
            }
        }
    }

    /**
     * Changes the state and logs it with an empty tag; it does not broadcast, which the callers do
     * themselves.
     */
    public final void setConnectionState(ConnectionState state)
    {
        connectionState = state;
        Log.i("", state.name() + " " + device.getAddress());
    }

    /**
     * Encodes the local value with the transport's readBytes and sends it. Transports that only
     * decode, such as battery, serial number or versions, throw UnsupportedOperationException
     * here.
     */
    public final void writeCharacteristic(GattUuid uuid) {

        ByteTransport characteristic = characteristicsByUuid.get(uuid.getUuid().toString());
        byte[] bytes = characteristic.readBytes();

        GattOperations.writeCharacteristic(gatt, uuid, bytes);
    }

    /**
     * Broadcast actions; each intent carries EXTRA_ADDRESS, new-value intents add EXTRA_UUID and
     * log intents add EXTRA_VALUE.
     */
    public final static String ACTION_CONNECT = "ACTION_CONNECT";
    public final static String ACTION_DISCONNECT = "ACTION_DISCONNECT";
    public final static String ACTION_NEW_VALUE = "ACTION_NEW_VALUE";

    public final static String ACTION_LOG_RETRIEVED = "ACTION_LOG_RETRIEVED";

    public final static String EXTRA_ADDRESS = "EXTRA_ADDRESS";
    public final static String EXTRA_UUID = "EXTRA_UUID";

    public final static String EXTRA_VALUE = "EXTRA_VALUE";

    /**
     * Every characteristic read during a full seeding, in queue order; entries the device lacks
     * are skipped.
     */
    public static final List<GattUuid> fullReadList = Collections.unmodifiableList(Arrays.asList(
            GattUuid.Volume,
            GattUuid.Equalizer,
            GattUuid.Profile,
            GattUuid.CodecSettings,
            GattUuid.Flags,
            GattUuid.Versions,
            GattUuid.SerialNumber,
            GattUuid.Language,
            GattUuid.MicMode,
            GattUuid.BatteryLevel,
            GattUuid.Antisqueal,
            GattUuid.Audiogram,
            GattUuid.OtaStatus,
            GattUuid.FactoryData,
            GattUuid.Side
    ));

    /**
     * A subset of fullReadList read before Connected when Defaults.defaultEnabled is set; the
     * remaining entries are read after.
     */
    public static final List<GattUuid> shortReadList = Collections.unmodifiableList(Arrays.asList(
            GattUuid.Volume,
            GattUuid.Profile,
            GattUuid.Flags,
            GattUuid.Versions,
            GattUuid.SerialNumber
    ));


    /**
     * Subscriptions for a full seeding; Equalizer, BatteryLevel, Program, GainMargin and
     * Antisqueal are deferred when the short list is used.
     */
    public static final List<GattUuid> fullNotificationList = Collections.unmodifiableList(Arrays.asList(
            GattUuid.Volume,
            GattUuid.Equalizer,
            GattUuid.Profile,
            GattUuid.BatteryLevel,
            GattUuid.Program,
            GattUuid.GainMargin,
            GattUuid.Antisqueal,
            GattUuid.Flags
    ));

    /**
     * A subset of fullNotificationList subscribed before Connected when Defaults.defaultEnabled is
     * set.
     */
    public static final List<GattUuid> shortNotificationList = Collections.unmodifiableList(Arrays.asList(
            GattUuid.Volume,
            GattUuid.Profile,
            GattUuid.Flags
    ));
}
