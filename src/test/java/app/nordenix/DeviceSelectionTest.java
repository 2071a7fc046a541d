/*
 * Checks how DeviceSelection maps sides to addresses and devices, and how the active flags filter
 * them. Devices come from the BluetoothScanner singleton, which returns the same object for an
 * address on each call.
 */
package app.nordenix;

import static org.junit.Assert.*;

import app.bluetooth.scan.BluetoothScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceSelectionTest {
    static final String L = "00:11:22:33:44:01", R = "00:11:22:33:44:02";

    @Test
    public void sidesMapToAddressesAndActiveFlags() {
        BluetoothScanner scanner = BluetoothScanner.getInstance();
        DeviceSelection right = new DeviceSelection(null, R);
        assertEquals(Arrays.asList(R), right.getAddresses());
        assertEquals(Arrays.asList(Channel.Right), right.sides());
        assertNull(right.settingFor(Channel.Left));
        assertSame(scanner.getDevice(R), right.settingFor(Channel.Right));
        // Active flags do not depend on the addresses: with both set, the left side counts as
        // active though it has no device, and activeSettings lists null for it.
        right.leftActive = right.rightActive = true;
        assertEquals(Arrays.asList(Channel.Left, Channel.Right), right.activeSides());
        assertEquals(Arrays.asList(null, scanner.getDevice(R)), right.activeSettings());

        DeviceSelection both = new DeviceSelection(L, R);
        assertEquals(Arrays.asList(L, R), both.getAddresses());
        assertEquals(Arrays.asList(scanner.getDevice(L), scanner.getDevice(R)), both.allSettings());
        both.rightActive = true;
        // With only the right flag set, the active sides narrow to the right one.
        assertEquals(Arrays.asList(Channel.Right), both.activeSides());
        assertEquals(Arrays.asList(scanner.getDevice(R)), both.activeSettings());
    }
}
