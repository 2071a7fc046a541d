/*
 * Robolectric test of how the scanner singleton treats advertisements. advertise builds a raw scan
 * record, feeds it to scanCallback.onScanResult and runs the main looper for 3 s so queued work
 * finishes. probes counts the GATT connections opened to a unit. The single test checks which
 * units become new addresses, get probed and are announced, first without and then with scanAll.
 */
package app.bluetooth.scan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.HearingDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerTest {
    static final String A = "00:11:22:33:44:01", B = "00:11:22:33:44:02", C = "00:11:22:33:44:03";
    final BluetoothScanner scanner = BluetoothScanner.getInstance();

    /** One advertisement: flags, then manufacturer data (company 0xFFFF) when data is given. */
    void advertise(HearingDeviceStandIn unit, int... data) {
        // Starts with the standard flags AD structure: length 2, type 1, value 6. The 31-byte
        // buffer is the legacy advertising payload size.
        ByteBuffer bytes = ByteBuffer.allocate(31).put(new byte[]{2, 1, 6});
        if (data.length > 0) {
            // Manufacturer-specific AD structure; its length byte counts the type byte, the two
            // company id bytes and the data bytes.
            bytes.put((byte) (3 + data.length)).put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF);
            for (int d : data) bytes.put((byte) d);
        }
        scanner.scanCallback.onScanResult(1, new ScanResult(unit.device, ScanRecord.parseFromBytes(bytes.array()), -60, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @After
    public void scanOnlyHearingDevices() {
        // The scanner is one shared instance across tests, so scanAll must be put back after each
        // test.
        scanner.scanAll = false;
    }

    static int probes(HearingDeviceStandIn unit) {
        return shadowOf(unit.device).getBluetoothGatts().size();
    }

    @Test
    public void probesNewHearingDeviceRecordsOnce() {
        HearingDeviceStandIn.turnAdapterOn();
        HearingDeviceStandIn a = new HearingDeviceStandIn(A, "Unit A"), b = new HearingDeviceStandIn(B, "Unit B"),
                c = new HearingDeviceStandIn(C, "Unit C");
        // C is already known, so its advertisement must not add it.
        scanner.knownAddresses.add(C);
        advertise(a, 1, 9);
        advertise(a, 1);
        advertise(b, 2);
        advertise(b);
        advertise(c, 1);
        // Only A counts: B's data starts with 2, and its second advertisement has no data. C is
        // already known, and A's second advertisement is a repeat.
        assertEquals(Arrays.asList(A), scanner.newAddresses);
        assertEquals("Unit A", scanner.getAlias(A));
        assertEquals(1, probes(a));
        // The probe connection to A has been closed again by the end of the 3 s idle.
        assertFalse(shadowOf(shadowOf(a.device).getBluetoothGatts().get(0)).isConnected());
        assertEquals(0, probes(b) + probes(c));
        List<String> announced = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("ACTION_NEW_DEVICE".equals(i.getAction())) announced.add(i.getStringExtra("EXTRA_ADDRESS"));
        }
        assertEquals(Arrays.asList(A), announced);

        // With scanAll on, the same B advertisement that was passed over before now adds B after
        // A.
        scanner.scanAll = true;
        advertise(b, 2);
        assertEquals(Arrays.asList(A, B), scanner.newAddresses);
    }
}
