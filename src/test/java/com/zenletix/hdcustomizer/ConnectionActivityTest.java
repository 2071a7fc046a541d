/*
 * Drives ConnectionActivity end to end. Units are created and advertised, their names are picked
 * from per-side popup menus, and connections run while the main looper is idled. The tests check
 * menu titles, icons, progress bars, dialogs, snackbars, saved preferences and the MainActivity
 * intent that Continue starts. Helpers wrap the repeated steps: open() prepares permission,
 * adapter and tutorial state before building the activity, unit() adds an advertising unit and
 * pick() selects from a side's list. dialog(), press() and started() act on the newest dialog or
 * started intent. Most waits use 3000 ms of looper time for scanning or connecting and 100 to 500
 * ms for UI updates.
 */
package com.zenletix.hdcustomizer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import app.bluetooth.scan.BluetoothScanner;
import app.bluetooth.scan.GattUuid;
import app.bluetooth.scan.HearingDevice;
import app.nordenix.LocationDisabledDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import standin.HearingDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest {
    static final String A = "00:11:22:33:44:01", B = "00:11:22:33:44:02", C = "00:11:22:33:44:03", D = "00:11:22:33:44:04";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's own preferences, where the chosen left and right addresses are stored under
     * LEFT_DEVICE and RIGHT_DEVICE.
     */
    final SharedPreferences saved = app.getSharedPreferences("CS_SHARED_PREF", Context.MODE_PRIVATE);

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    ConnectionActivity open(boolean ready) {
        // When not ready, the permission is not granted and the adapter stays off, which
        // bluetoothOffAndLocationRefused relies on.
        if (ready) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            HearingDeviceStandIn.turnAdapterOn();
        }
        // Turning the tutorial off first keeps ConnectionActivity from starting TutorialActivity,
        // so started() sees only the activities a test triggers.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("connectionTutorialEnabled", false).commit();
        ConnectionActivity a = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        idle(100);
        return a;
    }

    static HearingDeviceStandIn unit(String address, String name) {
        HearingDeviceStandIn unit = new HearingDeviceStandIn(address, name);
        unit.advertise();
        // Three seconds let the scan find the advertising unit before the caller opens a list.
        idle(3000);
        return unit;
    }

    static View box(ConnectionActivity a, boolean left) {
        return a.findViewById(left ? R.id.left_device_selection : R.id.right_device_selection);
    }

    /** Opens a side's device list, picks the entry titled name (none: picks nothing); returns the titles. */
    static List<String> pick(ConnectionActivity a, boolean left, String name) {
        box(a, left).findViewById(R.id.text_view).performClick();
        // Clicking the side's text opens a PopupMenu. The click listener is called directly for
        // the matching title, and every title is still collected.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            titles.add(item.getTitle().toString());
            if (item.getTitle().toString().equals(name)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        return titles;
    }

    static String text(ConnectionActivity a, boolean left) {
        return ((TextView) box(a, left).findViewById(R.id.text_view)).getText().toString();
    }

    static int icon(ConnectionActivity a, boolean left) {
        // Returns the drawable resource the side's icon was built from, compared against
        // presence_online and presence_busy.
        return shadowOf(((ImageView) box(a, left).findViewById(R.id.image_view)).getDrawable()).getCreatedFromResId();
    }

    static String snackbar(ConnectionActivity a) {
        TextView text = a.findViewById(android.support.design.R.id.snackbar_text);
        // Returns null when no snackbar view is on screen.
        return text == null ? null : text.getText().toString();
    }

    static AlertDialog dialog(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Asserts the newest dialog's title, so it fails when the expected dialog did not appear.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(100);
    }

    static Intent started(ConnectionActivity a, Class<?> type) {
        // Consumes the next started intent. It fails on a wrong class, or with a
        // NullPointerException when nothing was started.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    void assertMain(ConnectionActivity a, String left, String right) {
        Intent main = started(a, MainActivity.class);
        assertEquals(left, main.getStringExtra("EXTRA_ADDRESS_LEFT"));
        assertEquals(right, main.getStringExtra("EXTRA_ADDRESS_RIGHT"));
    }

    @Test
    public void firstStartShowsTutorialUntilFinished() {
        // The tutorial preference is left at its default here, so the first ConnectionActivity
        // starts TutorialActivity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectionActivity a = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        Intent intent = started(a, TutorialActivity.class);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        idle(100);
        assertEquals(3, tutorial.pager.getAdapter().getCount());
        assertTrue(tutorial.pager.getChildCount() > 0);
        // Two Next clicks reach the third page, where Next is gone and Skip is invisible, leaving
        // Done.
        tutorial.findViewById(R.id.next_button).performClick();
        tutorial.findViewById(R.id.next_button).performClick();
        assertEquals(2, tutorial.pager.getCurrentItem());
        assertEquals(View.GONE, tutorial.findViewById(R.id.next_button).getVisibility());
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.skip_button).getVisibility());
        tutorial.findViewById(R.id.see_userguide_textview).performClick();
        assertEquals(UserGuideActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        // Done finishes the tutorial and stores connectionTutorialEnabled as false, so a new
        // ConnectionActivity starts nothing.
        tutorial.findViewById(R.id.done_button).performClick();
        assertTrue(tutorial.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("connectionTutorialEnabled", true));
        a = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        assertNull(shadowOf(a).getNextStartedActivity());

        // With the tutorial turned back on, Skip has the same effect as Done.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("connectionTutorialEnabled", true).commit();
        tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        tutorial.findViewById(R.id.skip_button).performClick();
        assertTrue(tutorial.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("connectionTutorialEnabled", true));
    }

    @Test
    public void scanListsProbedNamesKnownFirst() {
        ConnectionActivity a = open(true);
        // The location dialog is showing once the activity opens and no longer showing after units
        // are found.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LocationDisabledDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        unit(A, "Unit A");
        unit(B, "Unit B");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Each list starts with No hearing device and then lists names in the order found. Picking
        // Unit B stores its name in the scanner preferences under its address.
        assertEquals(Arrays.asList("No hearing device", "Unit A", "Unit B"), pick(a, true, "Unit B"));
        assertEquals("Unit B", BluetoothScanner.getInstance().getPrefs().getString(B, null));
        idle(3000);
        unit(C, "Unit C");
        // In the next list, the stored Unit B comes before Unit A and Unit C, which keep the order
        // found.
        assertEquals(Arrays.asList("No hearing device", "Unit B", "Unit A", "Unit C"), pick(a, false, null));
    }

    @Test
    public void pickedPairConnectsIdentsAndContinues() {
        ConnectionActivity a = open(true);
        HearingDeviceStandIn left = unit(A, "Unit A"), right = unit(B, "Unit B");
        pick(a, true, "Unit A");
        // While a side is connecting, its progress bar shows and Continue is disabled; Continue is
        // enabled only after both sides show the online icon.
        assertEquals(View.VISIBLE, box(a, true).findViewById(R.id.progress_bar).getVisibility());
        assertFalse(a.findViewById(R.id.buttonContinue).isEnabled());
        idle(3000);
        assertEquals(android.R.drawable.presence_online, icon(a, true));
        pick(a, false, "Unit B");
        idle(3000);
        assertEquals(android.R.drawable.presence_online, icon(a, false));
        assertEquals("Unit B", text(a, false));
        assertTrue(a.findViewById(R.id.buttonContinue).isEnabled());

        // Index 1 picks the second GATT the left device opened. Its callback is wrapped to record
        // each written characteristic while still forwarding it, and is restored afterwards.
        BluetoothGatt gatt = shadowOf(left.device).getBluetoothGatts().get(1);
        BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
        List<UUID> written = new ArrayList<>();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                written.add(ch.getUuid());
                link.onCharacteristicWrite(g, ch, status);
            }
        });
        box(a, true).findViewById(R.id.image_button).performClick();
        idle(500);
        shadowOf(gatt).setGattCallback(link);
        // The image button on a connected side writes only the Ident characteristic.
        assertEquals(Arrays.asList(GattUuid.Ident.uuid), written);

        a.findViewById(R.id.buttonContinue).performClick();
        assertMain(a, A, B);
        // Continue passes both addresses to MainActivity and saves them for the next start, and
        // 500 ms later the right unit holds Program {3, 3}.
        assertEquals(A, saved.getString("LEFT_DEVICE", null));
        assertEquals(B, saved.getString("RIGHT_DEVICE", null));
        idle(500);
        assertArrayEquals(new byte[]{3, 3}, right.getValue(GattUuid.Program));
    }

    @Test
    public void cancelSwapForgetClear() {
        ConnectionActivity a = open(true);
        unit(A, "Unit A");
        unit(B, "Unit B");
        // Unit C stops answering after being found, so picking it leaves the side connecting with
        // its progress bar shown; the image button cancels the connection and disconnects it.
        unit(C, "Unit C").inRange = false;
        pick(a, true, "Unit C");
        idle(3000);
        assertEquals(View.VISIBLE, box(a, true).findViewById(R.id.progress_bar).getVisibility());
        box(a, true).findViewById(R.id.image_button).performClick();
        idle(0);
        assertTrue(BluetoothScanner.getInstance().getDevice(C).isDisconnected());
        assertEquals(View.GONE, box(a, true).findViewById(R.id.progress_bar).getVisibility());

        // With the third argument true, Unit D stops in the Authorizing state, and the image
        // button disconnects it there too.
        new HearingDeviceStandIn(D, "Unit D", true).advertise();
        idle(3000);
        pick(a, true, "Unit D");
        idle(3000);
        assertEquals(HearingDevice.ConnectionState.Authorizing, BluetoothScanner.getInstance().getDevice(D).connectionState);
        box(a, true).findViewById(R.id.image_button).performClick();
        idle(100);
        assertTrue(BluetoothScanner.getInstance().getDevice(D).isDisconnected());

        pick(a, true, "Unit A");
        pick(a, false, "Unit B");
        idle(3000);
        // Swap exchanges the two sides, so the left box now shows Unit B.
        a.findViewById(R.id.buttonSwap).performClick();
        assertEquals("Unit B", text(a, true));
        assertEquals("Unit A", text(a, false));
        // Delete on the left forgets Unit B from the saved names and the known addresses. Clear
        // only empties the right side, and Unit A stays saved.
        box(a, true).findViewById(R.id.delete_button).performClick();
        assertFalse(BluetoothScanner.getInstance().getPrefs().contains(B));
        assertFalse(BluetoothScanner.getInstance().knownAddresses.contains(B));
        assertEquals(a.getString(R.string.select_hearing_device), text(a, true));
        a.findViewById(R.id.buttonClear).performClick();
        assertEquals(a.getString(R.string.select_hearing_device), text(a, false));
        assertTrue(BluetoothScanner.getInstance().getPrefs().contains(A));
    }

    @Test
    public void continueRefusesConflictAndOffersOneSide() {
        ConnectionActivity a = open(true);
        unit(A, "Unit A");
        HearingDeviceStandIn right = unit(B, "Unit B");
        pick(a, true, "Unit A");
        // Picking the same unit for both sides makes Continue show Selection conflict instead of
        // starting MainActivity.
        pick(a, false, "Unit A");
        idle(3000);
        a.findViewById(R.id.buttonContinue).performClick();
        press(dialog("Selection conflict"), AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(a).getNextStartedActivity());

        pick(a, false, "Unit B");
        idle(3000);
        // Dropping the right unit turns its icon busy, and Continue asks whether to go on with
        // only the left device; accepting starts MainActivity with no right address.
        right.drop();
        idle(500);
        assertEquals(android.R.drawable.presence_busy, icon(a, false));
        a.findViewById(R.id.buttonContinue).performClick();
        AlertDialog failed = dialog("Connection failed");
        assertEquals("Left device is connected, but the other device is not. Continue without the right device?",
                shadowOf(failed).getMessage().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        press(failed, AlertDialog.BUTTON_POSITIVE);
        assertMain(a, A, null);
    }

    @Test
    public void savedPairConnectsAndContinuesByItself() {
        // Names and sides are saved before the app starts, with B on the left and A on the right,
        // and app.onCreate runs again so the saved state is loaded.
        BluetoothScanner.getInstance().getPrefs().edit().putString(A, "Saved A").putString(B, "Saved B").commit();
        saved.edit().putString("LEFT_DEVICE", B).putString("RIGHT_DEVICE", A).commit();
        new HearingDeviceStandIn(A, "Unit A");
        new HearingDeviceStandIn(B, "Unit B");
        app.onCreate();
        ConnectionActivity a = open(true);
        // The left box shows the saved name rather than the advertised one. After connecting, the
        // activity continues without any click and keeps the saved sides.
        assertEquals("Saved B", text(a, true));
        idle(3000);
        assertMain(a, B, A);
    }

    @Test
    public void returnAfterIdleTimeoutOrLostConnection() {
        ConnectionActivity a = open(true);
        unit(A, "Unit A");
        HearingDeviceStandIn right = unit(B, "Unit B");
        pick(a, true, "Unit A");
        pick(a, false, "Unit B");
        idle(3000);
        a.findViewById(R.id.buttonContinue).performClick();
        Intent main = shadowOf(a).peekNextStartedActivity();
        assertMain(a, A, B);

        ((MyApplication) app).idleTimedOut = true;
        // A result from MainActivity while idleTimedOut is set starts MainActivity again with the
        // same addresses and clears the flag.
        shadowOf(a).receiveResult(main, 1, null);
        assertMain(a, A, B);
        assertFalse(((MyApplication) app).idleTimedOut);

        // After the right unit drops, the same result shows Connection lost, and its negative
        // button finishes the activity.
        right.drop();
        idle(500);
        shadowOf(a).receiveResult(main, 1, null);
        press(dialog("Connection lost"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void bluetoothOffAndLocationRefused() {
        ConnectionActivity a = open(false);
        idle(1000);
        // With Bluetooth off a snackbar says so, and its action turns the adapter on.
        assertEquals("Bluetooth is turned off", snackbar(a));
        a.findViewById(android.support.design.R.id.snackbar_action).performClick();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isEnabled());
        // After the state broadcast, the snackbar is gone and the device manager's scan callback
        // is registered with the LE scanner.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(1000);
        assertNull(snackbar(a));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().contains(a.deviceManager.scanCallback));

        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Refusing the location permission shows location_permission_error, and its action opens
        // this app's details page in system settings.
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        idle(1000);
        assertEquals(a.getString(R.string.location_permission_error), snackbar(a));
        a.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zenletix.hdcustomizer", settings.getDataString());
    }

    @Test
    public void helpOpensUserGuideAtSection() {
        ConnectionActivity a = open(true);
        a.findViewById(R.id.help_icon).performClick();
        Intent intent = started(a, UserGuideActivity.class);
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, intent).setup().get();
        idle(100);
        ScrollView scroll = guide.findViewById(R.id.guide_scroll_view);
        // The guide scrolls so the heading tagged Starting_Customizer_App is at the top, and top >
        // 0 keeps an unscrolled view from passing.
        View heading = scroll.findViewWithTag("Starting_Customizer_App");
        assertTrue(heading.getTop() > 0);
        assertEquals(heading.getTop(), scroll.getScrollY());
    }
}
