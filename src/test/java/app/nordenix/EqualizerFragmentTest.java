/*
 * Robolectric test of the equalizer tab on a connected pair. It covers presses on band controls
 * with the unit selector on right or both, a reset of the selected side, rebinding after the
 * fragment's view is recreated, and the help link into the user guide.
 */
package app.nordenix;

import static com.zenletix.hdcustomizer.ConnectedPair.held;
import static com.zenletix.hdcustomizer.ConnectedPair.idle;
import static com.zenletix.hdcustomizer.ConnectedPair.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.bluetooth.scan.GattUuid;

import com.zenletix.hdcustomizer.ConnectedPair;
import com.zenletix.hdcustomizer.MainActivity;
import com.zenletix.hdcustomizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EqualizerFragmentTest {

    @Test
    public void bandsPerSideAndResetOfTheActiveSide() throws Exception {
        ConnectedPair pair = new ConnectedPair(true);
        MainActivity a = pair.activity;
        a.findViewById(R.id.equalizer_menu_item).performClick();
        idle(100);
        EqualizerFragment eq = (EqualizerFragment) a.getSupportFragmentManager().findFragmentById(R.id.frame_layout);

        a.findViewById(R.id.right_unit_radio_button).performClick();
        // With right selected, band 1 goes up one step on the right unit only; the later presses,
        // made with both selected, reach both units.
        press(eq.bandControls.get(1).control, true, 1);
        a.findViewById(R.id.both_units_radio_button).performClick();
        press(eq.bandControls.get(3).control, false, 2);
        press(eq.bandControls.get(2).control, true, 1);
        press(eq.bandControls.get(0).control, true, 1);
        // Controls 1 to 3 map to Equalizer bytes 0 to 2, so the right unit reads 1, 1, -2. The
        // left missed the first press and reads 0, 1, -2. Control 0 drives Volume instead, where
        // one step up is held as 2.
        assertArrayEquals(new byte[] {1, 1, -2}, pair.right.getValue(GattUuid.Equalizer));
        assertArrayEquals(new byte[] {0, 1, -2}, pair.left.getValue(GattUuid.Equalizer));
        assertEquals(2, held(pair.left, GattUuid.Volume));

        a.findViewById(R.id.left_unit_radio_button).performClick();
        // Reset acts only on the selected left side: its equalizer and volume go to 0 and AppBeeps
        // to 1, 1, while the right keeps its values. The left's band 3 label then shows 0dB.
        a.findViewById(R.id.reset_button).performClick();
        idle(300);
        assertArrayEquals(new byte[3], pair.left.getValue(GattUuid.Equalizer));
        assertEquals(0, held(pair.left, GattUuid.Volume));
        assertArrayEquals(new byte[] {1, 1}, pair.left.getValue(GattUuid.AppBeeps));
        assertArrayEquals(new byte[] {1, 1, -2}, pair.right.getValue(GattUuid.Equalizer));
        assertEquals(2, held(pair.right, GattUuid.Volume));
        assertEquals("0dB", eq.bandControls.get(3).control.leftValueView.getText().toString());

        // Detaching and attaching recreates the view; the press and reset that follow show the
        // controls are bound to the new view.
        a.getSupportFragmentManager().beginTransaction().detach(eq).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(eq).commitNow();
        press(eq.bandControls.get(0).control, true, 1);
        assertEquals(2, held(pair.left, GattUuid.Volume));
        a.findViewById(R.id.reset_button).performClick();
        idle(300);
        assertEquals(0, held(pair.left, GattUuid.Volume));

        a.findViewById(R.id.help_icon).performClick();
        // The help icon opens the user guide at the equalizer_screen section.
        Intent guide = shadowOf(a).getNextStartedActivity();
        assertEquals("equalizer_screen", guide.getStringExtra("section"));
    }
}
