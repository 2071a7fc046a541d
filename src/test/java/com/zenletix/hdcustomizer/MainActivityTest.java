package com.zenletix.hdcustomizer;

import static com.zenletix.hdcustomizer.ConnectedPair.LEFT;
import static com.zenletix.hdcustomizer.ConnectedPair.RIGHT;
import static com.zenletix.hdcustomizer.ConnectedPair.device;
import static com.zenletix.hdcustomizer.ConnectedPair.held;
import static com.zenletix.hdcustomizer.ConnectedPair.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import app.bluetooth.scan.GattUuid;
import app.nordenix.EqualizerFragment;
import app.nordenix.HomeFragment;
import app.nordenix.ToolsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Clicks the menu item by id and gives the fragment transaction idle(100). It then returns
     * whichever fragment now fills frame_layout.
     */
    private static Fragment tab(MainActivity activity, int item) {
        activity.findViewById(item).performClick();
        idle(100);
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    @Test
    public void tabsUnitSelectorVolumeAndBattery() throws Exception {
        ConnectedPair pair = new ConnectedPair(true);
        MainActivity a = pair.activity;
        // With true no prompt is shown at all.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof HomeFragment);
        assertTrue(tab(a, R.id.equalizer_menu_item) instanceof EqualizerFragment);
        // The equalizer tab shows the unit selector; clicking the left radio button makes only the
        // left unit active.
        assertEquals(View.VISIBLE, a.unitSelectionGroup.getVisibility());
        a.findViewById(R.id.left_unit_radio_button).performClick();
        assertTrue(a.connections.leftActive && !a.connections.rightActive);

        VolumeFragment volume = (VolumeFragment) tab(a, R.id.volume_menu_item);
        // The volume tab hides the selector, but the left-only choice still applies: after one
        // press the left unit holds 2 and the right still 0.
        assertEquals(View.GONE, a.unitSelectionGroup.getVisibility());
        ConnectedPair.press(volume.volumeControl.control, true, 1);
        assertEquals(2, held(pair.left, GattUuid.Volume));
        assertEquals(0, held(pair.right, GattUuid.Volume));

        BatteryFragment battery = (BatteryFragment) tab(a, R.id.battery_menu_item);
        // setValue notifies the new battery value; after idle(100) the first byte, 80, shows as
        // "80 %" and the voltage text as "3.98 V".
        pair.right.setValue(GattUuid.BatteryLevel, new byte[] {80, 0, 0x40});
        idle(100);
        assertEquals("80 %", battery.rightLevelText.getText().toString());
        assertEquals("3.98 V", battery.rightVoltageText.getText().toString());
        assertTrue(tab(a, R.id.developer_menu_item) instanceof ToolsFragment);
    }

    @Test
    public void firstStartAsksToPersonalizeUntilAnswered() {
        ConnectedPair pair = new ConnectedPair(false);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Cancelling does not count as an answer, so the recreated activity shows a new prompt.
        prompt.cancel();
        pair.controller.pause().stop().destroy();
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, pair.controller.getIntent()).setup();
        assertNotSame(prompt, ShadowDialog.getLatestDialog());
        prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting starts EvaluationActivity with both unit addresses as extras.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent started = shadowOf(again.get()).getNextStartedActivity();
        assertEquals(EvaluationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(LEFT, started.getStringExtra("EXTRA_ADDRESS_LEFT"));
        assertEquals(RIGHT, started.getStringExtra("EXTRA_ADDRESS_RIGHT"));
        again.pause().stop();
        // Once the evaluation returns RESULT_OK, a later start shows no prompt, so the latest
        // dialog is still the old one.
        shadowOf(again.get()).receiveResult(started, Activity.RESULT_OK, null);
        again.restart().resume().pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class, pair.controller.getIntent()).setup();
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void saveIsWrittenTwoSecondsAfterTheLastRequest() {
        ConnectedPair pair = new ConnectedPair(true);
        // Writes a volume first, so that write is the latest on the left link before any save.
        device(LEFT).volume = 3;
        device(LEFT).writeCharacteristic(GattUuid.Volume);
        idle(100);
        byte[] volume = {6};
        pair.activity.sendBroadcast(new Intent("ACTION_SAVE"));
        idle(1500);
        pair.activity.sendBroadcast(new Intent("ACTION_SAVE"));
        idle(1900);
        assertTrue(Arrays.equals(volume, lastWrite(pair.left)));
        idle(200);
        assertEquals(0, lastWrite(pair.left).length);
        assertEquals(0, lastWrite(pair.right).length);
    }

    /**
     * Reads from the newest BluetoothGatt opened to the unit, because each reconnect adds another
     * one, and returns the bytes last written on it.
     */
    private static byte[] lastWrite(standin.HearingDeviceStandIn unit) {
        java.util.List<android.bluetooth.BluetoothGatt> gatts = shadowOf(unit.device).getBluetoothGatts();
        return shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes();
    }

    @Test
    public void menuBackAndQuit() {
        ConnectedPair pair = new ConnectedPair(true);
        // Back to connections finishes with RESULT_OK and leaves both units connected.
        assertTrue(shadowOf(pair.activity).clickMenuItem(R.id.backToConnectionsMenu));
        assertTrue(pair.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pair.activity).getResultCode());
        assertTrue(device(LEFT).isConnected() && device(RIGHT).isConnected());

        MainActivity again = Robolectric.buildActivity(MainActivity.class, pair.activity.getIntent()).setup().get();
        // Quit instead disconnects both units within idle(1000) and finishes with RESULT_CANCELED.
        assertTrue(shadowOf(again).clickMenuItem(R.id.quitMenu));
        idle(1000);
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertTrue(device(LEFT).isDisconnected() && device(RIGHT).isDisconnected());
    }

    @Test
    public void closesWhenAUnitDrops() {
        ConnectedPair pair = new ConnectedPair(true);
        // When the right unit's link drops, the activity finishes with RESULT_FIRST_USER.
        pair.right.drop();
        idle(500);
        assertTrue(pair.activity.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(pair.activity).getResultCode());
    }
}
