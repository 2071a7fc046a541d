/*
 * Exercises ToolsFragment, reached through the developer menu of a connected MainActivity, row by
 * row. Each row click either opens a dialog, starts an activity, shows a toast or writes
 * characteristic values to the two units, and the tests check those effects. The pair field is set
 * by tools() and read by click() and started(), so tools() must run first in every test. The
 * feature and ANSI rows are driven only after tools(true) has set adminMode before the activity
 * was built.
 */
package app.nordenix;

import static com.zenletix.hdcustomizer.ConnectedPair.LEFT;
import static com.zenletix.hdcustomizer.ConnectedPair.RIGHT;
import static com.zenletix.hdcustomizer.ConnectedPair.device;
import static com.zenletix.hdcustomizer.ConnectedPair.held;
import static com.zenletix.hdcustomizer.ConnectedPair.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.bluetooth.scan.GattUuid;

import com.zenletix.hdcustomizer.AnsiModeActivity;
import com.zenletix.hdcustomizer.ConnectedPair;
import com.zenletix.hdcustomizer.EvaluationActivity;
import com.zenletix.hdcustomizer.MyApplication;
import com.zenletix.hdcustomizer.R;
import com.zenletix.hdcustomizer.UserGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ToolsFragmentTest {
    private ConnectedPair pair;

    /**
     * adminMode is set on the application before the pair and activity exist, so the fragment
     * reads it when it builds its rows; the click on developer_menu_item then brings ToolsFragment
     * into the frame layout.
     */
    private ToolsFragment tools(boolean admin) {
        ((MyApplication) RuntimeEnvironment.getApplication()).adminMode = admin;
        pair = new ConnectedPair(true);
        pair.activity.findViewById(R.id.developer_menu_item).performClick();
        idle(100);
        return (ToolsFragment) pair.activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    private Dialog click(int row) {
        pair.activity.findViewById(row).performClick();
        idle(100);
        // Returns the newest dialog ShadowDialog knows of, which is a dialog from an earlier click
        // when this row opens none.
        return ShadowDialog.getLatestDialog();
    }

    private Intent started(int row, Class<?> expected) {
        click(row);
        Intent intent = shadowOf(pair.activity).getNextStartedActivity();
        // Pops the next started intent, so each call consumes one activity start; it fails with a
        // NullPointerException if the row started nothing.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void userRows() {
        ToolsFragment tools = tools(false);
        // Opening the guide from Tools passes no section extra, unlike the help icons that jump to
        // a section.
        assertNull(started(R.id.userGuideRow, UserGuideActivity.class).getStringExtra("section"));
        Intent evaluation = started(R.id.repersonalizeRow, EvaluationActivity.class);
        assertEquals(LEFT, evaluation.getStringExtra("EXTRA_ADDRESS_LEFT"));
        assertEquals(RIGHT, evaluation.getStringExtra("EXTRA_ADDRESS_RIGHT"));

        // Resetting the tutorial turns both tutorial preferences back on and confirms with the
        // tutorial_reset toast.
        click(R.id.resetTutorialRow);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(pair.activity).getBoolean("connectionTutorialEnabled", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(pair.activity).getBoolean("homeTutorialEnabled", false));
        assertEquals(pair.activity.getString(R.string.tutorial_reset), ShadowToast.getTextOfLatestToast());

        ListView languages = ((AlertDialog) click(R.id.languageRow)).getListView();
        // Item 3 of the language list writes 3 to the Language characteristic of both units, and
        // the row label then reads French.
        languages.performItemClick(languages.getChildAt(3), 3, 3);
        idle(300);
        assertEquals(3, held(pair.left, GattUuid.Language));
        assertEquals(3, held(pair.right, GattUuid.Language));
        assertEquals("French", tools.languageText.getText().toString());

        // Program is first overwritten with three zero bytes, so the later {3, 3} can only come
        // from the factory reset confirmed with the positive button.
        pair.left.setValue(GattUuid.Program, new byte[3]);
        ((AlertDialog) click(R.id.factoryResetRow)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertArrayEquals(new byte[] {3, 3}, pair.left.getValue(GattUuid.Program));

        Dialog squeal = click(R.id.recalibrateEartipRow);
        assertTrue(squeal instanceof SquealTestDialog && squeal.isShowing());
    }

    @Test
    public void aboutLongPressTogglesTheAdminRows() {
        tools(false);
        // The admin table starts hidden because tools(false) cleared adminMode.
        View admin = pair.activity.findViewById(R.id.admin_table);
        assertEquals(View.GONE, admin.getVisibility());
        Dialog about = click(R.id.aboutRow);
        assertTrue(((TextView) about.findViewById(R.id.aboutSerialText)).getText().toString().contains("Serial# (Right)"));
        // A long press on the version text in the About dialog flips adminMode and the admin
        // table's visibility together; a second long press, on a freshly opened About dialog,
        // flips both back.
        about.findViewById(R.id.aboutVersionText).performLongClick();
        assertTrue(((MyApplication) RuntimeEnvironment.getApplication()).adminMode);
        assertEquals(View.VISIBLE, admin.getVisibility());
        click(R.id.aboutRow).findViewById(R.id.aboutVersionText).performLongClick();
        assertFalse(((MyApplication) RuntimeEnvironment.getApplication()).adminMode);
        assertEquals(View.GONE, admin.getVisibility());
    }

    @Test
    public void featureCheckboxesWriteTheFlagsByte() {
        tools(true);
        Dialog features = click(R.id.featuresRow);
        // Noise reduction is bit 0x04 and feedback cancellation bit 0x08 of Flags. Checking both
        // gives 0x0C on each unit, and unchecking noise leaves 0x08.
        CheckBox noise = features.findViewById(R.id.noise_reduction_checkbox);
        assertFalse(noise.isChecked());
        noise.performClick();
        features.findViewById(R.id.feedback_cancellation_checkbox).performClick();
        idle(300);
        assertEquals(0x0C, held(pair.left, GattUuid.Flags));
        assertEquals(0x0C, held(pair.right, GattUuid.Flags));
        noise.performClick();
        idle(300);
        assertEquals(0x08, held(pair.right, GattUuid.Flags));
        features.dismiss();
        // A reopened Features dialog shows feedback cancellation still checked, matching the Flags
        // value last written.
        assertTrue(((CheckBox) click(R.id.featuresRow).findViewById(R.id.feedback_cancellation_checkbox)).isChecked());
    }

    @Test
    public void ansiModeWritesTheAnsiSettings() {
        tools(true);
        // AnsiModeActivity is built separately from the intent the ansi row started, because
        // Robolectric does not run started activities by itself.
        Intent intent = started(R.id.ansiRow, AnsiModeActivity.class);
        AnsiModeActivity ansi = Robolectric.buildActivity(AnsiModeActivity.class, intent).setup().get();
        ansi.ansiButton.performClick();
        idle(500);
        // One press of the ANSI button writes Flags, MaxGain, MaxOutput, VcNominal, Equalizer and
        // Volume. Only the left unit gets Volume 24 while the right one reads 0, and the button is
        // disabled afterwards.
        assertEquals(0x02, held(pair.left, GattUuid.Flags));
        byte[] gains = new byte[16];
        Arrays.fill(gains, (byte) 24);
        assertArrayEquals(gains, pair.left.getValue(GattUuid.MaxGain));
        assertArrayEquals(new byte[] {-3, -2, 0}, pair.left.getValue(GattUuid.MaxOutput));
        assertArrayEquals(new byte[] {3, 3, 4}, pair.left.getValue(GattUuid.VcNominal));
        assertArrayEquals(new byte[] {3, 3, 3}, pair.left.getValue(GattUuid.Equalizer));
        assertEquals(24, held(pair.left, GattUuid.Volume));
        assertEquals(0, held(pair.right, GattUuid.Volume));
        assertFalse(ansi.ansiButton.isEnabled());
        // The left Volume of 24 is shown as +12dB.
        assertEquals("+12dB", ansi.volumeText.getText().toString());

        SeekBar bar = ansi.volumeSeekBar;
        // The listener is called directly with fromUser true, as a drag would call it; progress 5
        // writes -14 to the left Volume byte.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5, true);
        idle(300);
        assertEquals(-14, held(pair.left, GattUuid.Volume));
    }

    @Test
    public void antisquealTestDataAndClear() {
        tools(true);
        // The left unit reports Volume 6 before the dialog opens, and 100 ms lets that value reach
        // the app.
        pair.left.setValue(GattUuid.Volume, new byte[] {6});
        idle(100);
        Dialog squeal = click(R.id.antisquealTestRow);
        assertTrue(squeal instanceof SquealTestDialog && squeal.isShowing());
        // the devices' gain-margin replies (their decoding table is hidden data): left first, then right
        for (String address : new String[] {LEFT, RIGHT}) {
            // Each broadcast tells the app that a new GainMargin value arrived from one address;
            // the dialog stays open after the left reply and closes only after the right one.
            pair.activity.sendBroadcast(new Intent("ACTION_NEW_VALUE").putExtra("EXTRA_ADDRESS", address)
                    .putExtra("EXTRA_UUID", GattUuid.GainMargin.toString()));
            idle(300);
            assertEquals(RIGHT.equals(address), !squeal.isShowing());
        }
        // Both units get 13 Antisqueal bytes: twelve of -6 and a last byte that is 3 for left and
        // 0 for right.
        byte[] limits = new byte[13];
        Arrays.fill(limits, 0, 12, (byte) -6);
        limits[12] = 3;
        assertArrayEquals(limits, pair.left.getValue(GattUuid.Antisqueal));
        limits[12] = 0;
        assertArrayEquals(limits, pair.right.getValue(GattUuid.Antisqueal));

        TextView data = click(R.id.showAntisqualRow).findViewById(R.id.antisqeal_data_textview);
        // The data dialog shows the stored results as text.
        assertTrue(data.getText().toString().contains("MaxVc+Treble:3, BadTulip=true"));

        // Clearing confirms with the cleared toast; afterwards the left HearingDevice's antisqueal
        // record is no longer valid and the right one's level is 127.
        pair.activity.findViewById(R.id.clearAntisqualRow).performClick();
        assertEquals(pair.activity.getString(R.string.cleared), ShadowToast.getTextOfLatestToast());
        assertTrue(!device(LEFT).antisqueal.valid && device(RIGHT).antisqueal.level == 127);
    }
}
