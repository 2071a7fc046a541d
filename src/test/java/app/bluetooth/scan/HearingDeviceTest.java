/*
 * Robolectric tests of HearingDevice against a HearingDeviceStandIn unit on one fixed address. One
 * test drives the whole connection life: connect, seeding, notifications, writes, a log read, a
 * dropped link, a refused quick reconnect and a requested disconnect. Another checks that a unit
 * requiring authorization never reports connected. The last two call writeBytes and readBytes on
 * the characteristic objects directly, with no connection, to check decoding, encoding and log
 * parsing.
 */
package app.bluetooth.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.bluetooth.scan.HearingDevice.ConnectionState;
import app.bluetooth.scan.HearingDevice.LogCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.HearingDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class HearingDeviceTest {
    private static final String ADDRESS = "00:11:22:33:44:07";

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Collects the broadcasts of one action for ADDRESS only, so the counts ignore any other
     * device.
     */
    private static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (action.equals(i.getAction()) && ADDRESS.equals(i.getStringExtra(HearingDevice.EXTRA_ADDRESS)))
                found.add(i);
        return found;
    }

    /**
     * Recovers the sequence of connection states from log lines of the form "<State> <address>"
     * under the empty tag.
     */
    private static List<String> states() {
        List<String> states = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(""))
            if (item.msg.matches("[A-Za-z]+ " + ADDRESS))
                states.add(item.msg.substring(0, item.msg.indexOf(' ')));
        return states;
    }

    /**
     * Asserts that the state is Connecting at once, then idles 3 s so the connection and seeding
     * can finish.
     */
    private static HearingDevice connected(HearingDeviceStandIn unit) {
        HearingDevice device = BluetoothScanner.getInstance().getDevice(ADDRESS);
        device.connect();
        assertEquals(ConnectionState.Connecting, device.connectionState);
        idle(3000);
        return device;
    }

    @Test
    public void connectSeedNotifyWriteDropAndDisconnect() {
        HearingDeviceStandIn.turnAdapterOn();
        HearingDeviceStandIn unit = new HearingDeviceStandIn(ADDRESS, "Unit");
        // Seed values are raw bytes: the device halves the volume, so raw 10 reads as 5, and flags
        // 0x05 sets bits 0 and 2.
        unit.setValue(GattUuid.Volume, new byte[] { 10 });
        unit.setValue(GattUuid.Flags, new byte[] { 0x05 });
        unit.setValue(GattUuid.BatteryLevel, new byte[] { 80, 0x00, 0x40 });
        HearingDevice device = connected(unit);

        // Seeding runs between Connecting and Connected, and ACTION_CONNECT is sent exactly once.
        assertEquals(Arrays.asList("Connecting", "Seeding", "Connected"), states());
        assertEquals(1, broadcasts(HearingDevice.ACTION_CONNECT).size());
        assertEquals(5, device.volume);
        assertTrue(device.flags.inputCompressor && device.flags.noiseReduction && !device.flags.outputCompressor);
        assertEquals(80, device.battery.level);

        // A change on the unit reaches the device as a notification: raw 14 becomes volume 7, and
        // an ACTION_NEW_VALUE broadcast carries the Volume UUID.
        unit.setValue(GattUuid.Volume, new byte[] { 14 });
        idle(100);
        assertEquals(7, device.volume);
        Intent value = broadcasts(HearingDevice.ACTION_NEW_VALUE).get(0);
        assertTrue(GattUuid.Volume.matches(value.getStringExtra(HearingDevice.EXTRA_UUID)));

        // Writing goes the other way: volume 3 is doubled to the raw byte 6 on the unit.
        device.volume = 3;
        device.writeCharacteristic(GattUuid.Volume);
        idle(100);
        assertArrayEquals(new byte[] { 6 }, unit.getValue(GattUuid.Volume));

        // logCommand selects the log to read. Writing LoggingOperation sends its code, which is 3
        // for ReadFitting. The 16-byte record ending in 0xCA is then parsed into one fitting
        // record, the command resets to None, and ACTION_LOG_RETRIEVED carries the same code.
        device.logCommand = LogCommand.ReadFitting;
        device.writeCharacteristic(GattUuid.LoggingOperation);
        byte[] record = new byte[16];
        record[0] = 42;
        record[15] = (byte) 0xCA;
        unit.setValue(GattUuid.LoggingData, record);
        HearingDevice.GattOperations.readValue(device.gatt, GattUuid.LoggingData);
        idle(100);
        assertArrayEquals(new byte[] { 3 }, unit.getValue(GattUuid.LoggingOperation));
        assertEquals(1, device.fittingRecords.size());
        assertEquals(42, device.fittingRecords.get(0).data[0]);
        assertEquals(3, broadcasts(HearingDevice.ACTION_LOG_RETRIEVED).get(0).getIntExtra(HearingDevice.EXTRA_VALUE, -1));
        assertEquals(LogCommand.None, device.logCommand);

        // After a drop the device is Disconnected with one disconnect broadcast. A connect
        // attempted straight afterwards is refused and only sends a second disconnect broadcast.
        unit.drop();
        idle(100);
        assertEquals(ConnectionState.Disconnected, device.connectionState);
        assertEquals(1, broadcasts(HearingDevice.ACTION_DISCONNECT).size());
        device.connect();
        assertEquals(ConnectionState.Disconnected, device.connectionState);
        assertEquals(2, broadcasts(HearingDevice.ACTION_DISCONNECT).size());

        // Moving the last attempt back by 2 s lets the next connect go through.
        device.lastConnectAttempt -= 2000;
        device.connect();
        idle(3000);
        assertTrue(device.isConnected());
        // A requested disconnect, queued through the gatt, ends in Disconnected and a third
        // disconnect broadcast.
        device.gatt.disconnect().enqueue();
        idle(1000);
        assertEquals(ConnectionState.Disconnected, device.connectionState);
        assertEquals(3, broadcasts(HearingDevice.ACTION_DISCONNECT).size());
    }

    @Test
    public void deviceWithAuthorizationStaysUnauthorized() {
        HearingDeviceStandIn.turnAdapterOn();
        // The third constructor argument makes the unit ask for authorization. The device then
        // stays Authorizing, counts as busy and never broadcasts ACTION_CONNECT.
        HearingDevice device = connected(new HearingDeviceStandIn(ADDRESS, "Unit", true));
        assertEquals(ConnectionState.Authorizing, device.connectionState);
        assertTrue(device.isBusy());
        assertTrue(broadcasts(HearingDevice.ACTION_CONNECT).isEmpty());
    }

    @Test
    public void characteristicsDecodeAndEncode() {
        HearingDevice d = BluetoothScanner.getInstance().getDevice(ADDRESS);

        // Volume decodes by halving with truncation toward zero, so -7 gives -3, which encodes
        // back as -6; odd raw values do not round-trip.
        d.volumeCharacteristic.writeBytes(new byte[] { -7 });
        assertEquals(-3, d.volume);
        assertArrayEquals(new byte[] { -6 }, d.volumeCharacteristic.readBytes());

        // 0x1A sets bits 1, 3 and 4, which turn on the output compressor, feedback cancellation
        // and mute; bits 0 and 2 stay clear.
        d.flagsCharacteristic.writeBytes(new byte[] { 0x1A });
        assertFalse(d.flags.inputCompressor);
        assertTrue(d.flags.outputCompressor && d.flags.feedbackCancellation && d.muted);
        assertFalse(d.flags.noiseReduction);
        assertArrayEquals(new byte[] { 0x1A }, d.flagsCharacteristic.readBytes());

        d.batteryCharacteristic.writeBytes(new byte[] { 80, 0x00, 0x40 });
        // Bytes 1 and 2 form a little-endian 16384; 16384 times 0.0002442 minus 0.02 gives about
        // 3.98 V.
        assertEquals(16384 * 0.0002442F - 0.02F, d.battery.voltage, 1e-4);

        // The second write's third byte, 9, does not replace the earlier 1, as the read-back
        // shows.
        d.profileCharacteristic.writeBytes(new byte[] { 5, -2, 1 });
        d.profileCharacteristic.writeBytes(new byte[] { 6, -1, 9 });
        assertEquals(HearingDevice.ProfileType.App, d.profileSlot);
        assertArrayEquals(new byte[] { 6, -1, 1 }, d.profileCharacteristic.readBytes());

        d.micModeCharacteristic.writeBytes(new byte[] { 2 });
        d.micModeCharacteristic.writeBytes(new byte[] { 3 });
        assertEquals(HearingDevice.MicMode.Dual, d.micMode);
        d.sideCharacteristic.writeBytes(new byte[] { 1 });
        // A write of -1 does not replace the earlier side value 1.
        d.sideCharacteristic.writeBytes(new byte[] { -1 });
        assertArrayEquals(new byte[] { 1 }, d.sideCharacteristic.readBytes());

        // A shorter write changes only its leading bands: 1 replaces 4, and the other two levels
        // stay.
        d.equalizerCharacteristic.writeBytes(new byte[] { 4, -5, 6 });
        d.equalizerCharacteristic.writeBytes(new byte[] { 1 });
        assertArrayEquals(new int[] { 1, -5, 6 }, d.equalizerLevels);

        // Bytes 0-1 decode little-endian to 0x0201 and bytes 2-3 to -1 as a signed value. All six
        // bytes, including 0 and -128, encode back unchanged.
        byte[] codec = { 1, 2, -1, -1, 0, -128 };
        d.codecCharacteristic.writeBytes(codec);
        assertEquals(0x0201, d.codecSettings.first);
        assertEquals(-1, d.codecSettings.second);
        assertArrayEquals(codec, d.codecCharacteristic.readBytes());

        byte[] audiogram = { 10, 20, 30, 40 };
        d.audiogramCharacteristic.writeBytes(audiogram);
        // Only four values are taken from the six-byte write, so index 4 stays 0 and the read-back
        // has four bytes, with the direct edit of index 0 showing in it.
        d.audiogramCharacteristic.writeBytes(new byte[] { 1, 2, 3, 4, 5, 6 });
        assertEquals(0, d.audiogramValues[4]);
        d.audiogramValues[0] = -20;
        assertArrayEquals(new byte[] { -20, 2, 3, 4 }, d.audiogramCharacteristic.readBytes());

        // One byte order sets otaActive, and the reversed order clears it.
        d.otaStatusCharacteristic.writeBytes(new byte[] { (byte) 0xDE, (byte) 0xAD });
        assertTrue(d.otaActive);
        d.otaStatusCharacteristic.writeBytes(new byte[] { (byte) 0xAD, (byte) 0xDE });
        assertFalse(d.otaActive);

        byte[] program = new byte[16];
        program[2] = 1;
        program[3] = -3;
        program[13] = 1;
        program[14] = 'P';
        program[15] = '1';
        // Bytes 14 and 15 give the name "P1", byte 3 gives levels[0] = -3, and the active flag is
        // set. A three-byte write leaves no name.
        d.programCharacteristic.writeBytes(program);
        assertEquals("P1", d.programInfo.name);
        assertEquals(-3, d.programInfo.levels[0]);
        assertTrue(d.programInfo.active);
        d.programCharacteristic.writeBytes(new byte[] { 0, 0, 0 });
        assertNull(d.programInfo.name);

        byte[] squeal = { -1, -2, 0, -4, 0, 0, 0, 0, 0, 0, 0, 0, 9 };
        // Byte 3's -4 reads as 4 in levels and byte 12 gives level 9; the 13-byte form also sets
        // highGain and valid. A one-byte write sets only the level and clears both flags, and the
        // long form round-trips.
        d.antisqueakCharacteristic.writeBytes(squeal);
        assertEquals(4, d.antisqueal.levels[3]);
        assertEquals(9, d.antisqueal.level);
        assertTrue(d.antisqueal.highGain && d.antisqueal.valid);
        d.antisqueakCharacteristic.writeBytes(new byte[] { 127 });
        assertEquals(127, d.antisqueal.level);
        assertFalse(d.antisqueal.highGain || d.antisqueal.valid);
        d.antisqueakCharacteristic.writeBytes(squeal);
        assertArrayEquals(squeal, d.antisqueakCharacteristic.readBytes());
    }

    @Test
    public void logDataRecordsAndMarkers() {
        HearingDevice d = BluetoothScanner.getInstance().getDevice(ADDRESS);
        // Uptime values are little-endian 16-bit pairs. The pair 4, 0 sent after the 0xCD byte
        // ends up first, giving 4, 1, 0x102, 3, and nothing is broadcast until 0xCA arrives.
        d.logCommand = LogCommand.ReadUptime;
        d.loggingDataCharacteristic.writeBytes(new byte[] { 1, 0, 2, 1 });
        d.loggingDataCharacteristic.writeBytes(new byte[] { 3, 0, (byte) 0xCD });
        d.loggingDataCharacteristic.writeBytes(new byte[] { 4, 0 });
        assertEquals(Arrays.asList((short) 4, (short) 1, (short) 0x102, (short) 3), d.uptimeValues);
        assertTrue(broadcasts(HearingDevice.ACTION_LOG_RETRIEVED).isEmpty());
        d.loggingDataCharacteristic.writeBytes(new byte[] { (byte) 0xCA });
        // The 0xCA byte ends the read: the broadcast carries 2 for ReadUptime, and logCommand goes
        // back to None.
        assertEquals(2, broadcasts(HearingDevice.ACTION_LOG_RETRIEVED).get(0).getIntExtra(HearingDevice.EXTRA_VALUE, -1));
        assertEquals(LogCommand.None, d.logCommand);

        d.logCommand = LogCommand.ReadEvents;
        d.loggingDataCharacteristic.writeBytes(ByteBuffer.allocate(50).array());
        // The 0xCD byte separates event groups, so the first group holds one record and the second
        // two. The 0xCA ending the last packet adds the test's second retrieval broadcast.
        d.loggingDataCharacteristic.writeBytes(new byte[] { (byte) 0xCD });
        d.loggingDataCharacteristic.writeBytes(ByteBuffer.allocate(41).put(40, (byte) 0xCA).array());
        assertEquals(2, d.eventRecords.size());
        assertEquals(1, d.eventRecords.get(0).size());
        assertEquals(2, d.eventRecords.get(1).size());
        assertEquals(2, broadcasts(HearingDevice.ACTION_LOG_RETRIEVED).size());
    }
}
