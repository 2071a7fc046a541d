/*
 * Robolectric tests of AudiogramDialog on a connected pair. open creates the pair on first use
 * with admin mode on, switches to the tools tab and opens the dialog from its audiogram row. enter
 * clears the dialog, types values per band and presses OK. One test follows an audiogram from the
 * dialog to both units and back; the other checks that incomplete or malformed input is refused
 * and nothing is written.
 */
package app.nordenix;

import static com.zenletix.hdcustomizer.ConnectedPair.LEFT;
import static com.zenletix.hdcustomizer.ConnectedPair.device;
import static com.zenletix.hdcustomizer.ConnectedPair.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.bluetooth.scan.GattUuid;
import app.bluetooth.scan.HearingDevice;

import com.zenletix.hdcustomizer.ConnectedPair;
import com.zenletix.hdcustomizer.MyApplication;
import com.zenletix.hdcustomizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudiogramDialogTest {
    private ConnectedPair pair;

    private AudiogramDialog open() {
        if (pair == null) {
            ((MyApplication) RuntimeEnvironment.getApplication()).adminMode = true;
            pair = new ConnectedPair(true);
            pair.activity.findViewById(R.id.developer_menu_item).performClick();
            idle(100);
        }
        pair.activity.findViewById(R.id.enterAudiogramRow).performClick();
        idle(100);
        return (AudiogramDialog) ShadowDialog.getLatestDialog();
    }

    /** Edits the dialog: per band 250..6000 Hz, "left/right" values ("" = not entered), then OK. */
    private static void enter(AudiogramDialog dialog, String... bands) {
        dialog.findViewById(R.id.clearButton).performClick();
        for (int band = 0; band < 6; band++) {
            // The -1 limit keeps empty parts, so "/" gives two empty strings and "30/" gives "30"
            // and "". Without it, indexing side 1 would fail.
            String[] sides = bands[band].split("/", -1);
            dialog.labels[band][0].setText(sides[0]);
            dialog.labels[band][1].setText(sides[1]);
        }
        dialog.findViewById(R.id.okButton).performClick();
        idle(500);
    }

    private static String shown(AudiogramDialog dialog, int band, int side) {
        return dialog.labels[band][side].getText().toString();
    }

    @Test
    public void editedAudiogramReachesTheDevicesAndReadsBack() {
        AudiogramDialog dialog = open();
        // Before any entry, band 1's left label shows a value prefixed with ≤ and is disabled.
        assertTrue(shown(dialog, 1, 0).startsWith("\u2264"));
        assertFalse(dialog.labels[1][0].isEnabled());
        enter(dialog, "/", "30/20", "40/25", "/", "50/35", "/");
        assertFalse(dialog.isShowing());

        // Expected left unit bytes: -10 for bands not entered, the entered values for the rest,
        // then 1 for the median flag, with the remainder of the 64 bytes zero.
        byte[] expected = new byte[64];
        byte[] bands = {-10, 30, 40, -10, 50, -10, 1};
        System.arraycopy(bands, 0, expected, 0, bands.length);
        assertArrayEquals(expected, pair.left.getValue(GattUuid.Audiogram));
        assertEquals(35, pair.right.getValue(GattUuid.Audiogram)[4]);
        // Saving also sets the left unit's first Profile byte to 4.
        assertEquals(4, pair.left.getValue(GattUuid.Profile)[0]);

        HearingDevice left = device(LEFT);
        // Clearing the local values and re-reading them from the unit shows that the reopened
        // dialog displays what the unit holds.
        Arrays.fill(left.audiogramValues, 0);
        HearingDevice.GattOperations.readValue(left.gatt, GattUuid.Audiogram);
        idle(300);
        dialog = open();
        // Empty bands come back filled: band 0 shows 30, like band 1, and band 3 shows 43, between
        // its neighbours 40 and 50.
        assertEquals("30", shown(dialog, 0, 0));
        assertEquals("40", shown(dialog, 2, 0));
        assertEquals("43", shown(dialog, 3, 0));
        assertEquals("50", shown(dialog, 4, 0));
        assertEquals("20", shown(dialog, 1, 1));
    }

    @Test
    public void aMissingRequiredBandIsRefusedAndNothingWritten() {
        // Each case leaves one required value unusable: the left value of band 4 is missing, the
        // right value of band 2 is missing, or a letter O stands in place of a zero.
        String[][] refused = {
                {"/", "30/20", "40/25", "/", "/35", "/"},
                {"/", "30/20", "40/", "/", "50/35", "/"},
                {"/", "30/2O", "40/25", "/", "50/35", "/"},
        };
        for (String[] bands : refused) {
            enter(open(), bands);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.parse_error), ShadowToast.getTextOfLatestToast());
            // Nothing reaches either unit, and the left Profile byte stays 0.
            assertArrayEquals(new byte[64], pair.left.getValue(GattUuid.Audiogram));
            assertArrayEquals(new byte[64], pair.right.getValue(GattUuid.Audiogram));
            assertEquals(0, pair.left.getValue(GattUuid.Profile)[0]);
            // Reset so that the next case reads its own toast rather than this one.
            ShadowToast.reset();
        }
    }
}
