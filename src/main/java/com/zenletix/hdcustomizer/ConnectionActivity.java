/*
 * Lets the user assign discovered hearing devices to the left and right channel, connect them, and
 * pass the connected addresses on to MainActivity. onCreate loads the saved pair from
 * "CS_SHARED_PREF" into DeviceInfo.DEFAULT and preselects each saved address that the scanner
 * already lists. onStart registers both broadcast receivers, may forward straight to the main
 * screen through tryAutoConnect, and otherwise connects saved devices, checks Bluetooth and the
 * location permission, and scans. Receivers, buttons, row listeners and the popup picker all
 * change leftDeviceAddress or rightDeviceAddress and then call updateButtons to redraw both rows.
 * Receivers are unregistered in onStop and before the main screen is started.
 */
package com.zenletix.hdcustomizer;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bluetooth.scan.BluetoothScanner;
import app.bluetooth.scan.GattUuid;
import app.bluetooth.scan.HearingDevice;
import app.nordenix.Channel;
import app.nordenix.ConnectConfirmListener;
import app.nordenix.ConnectionCancelListener;
import app.nordenix.ConnectionDismissListener;
import app.nordenix.ConnectionRetryListener;
import app.nordenix.DeviceInfo;
import app.nordenix.EnableLocationClickListener;
import app.nordenix.FinishActivityListener;
import app.nordenix.LocationDisabledDialog;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public class ConnectionActivity extends AppCompatActivity {
    /**
     * Scanner singleton fetched in onCreate; every per-address device, alias and known-address
     * lookup goes through it.
     */
    public BluetoothScanner deviceManager;

    /**
     * Rebuilt by refreshDeviceList with remembered addresses first. The picker menu, scanWhenIdle
     * and connectKnownDevices all read it.
     */
    public List<String> discoveredDevices = new LinkedList<>();
    /**
     * Addresses whose link dropped. They are drawn with the busy icon instead of the offline icon;
     * ACTION_DISCONNECT adds an address and ACTION_CONNECT removes it.
     */
    public Set<String> disconnectedDevices = new HashSet<>();

    /**
     * Current choice for each side, where null means unassigned. Both sides may briefly hold the
     * same address; the continue button rejects that case.
     */
    public String leftDeviceAddress;
    public String rightDeviceAddress;

    /**
     * While true, tryAutoConnect may leave for the main screen and a Bluetooth-on broadcast
     * reconnects saved devices. Clear, swap, the help icon, the delete button and the picker all
     * set it to false.
     */
    public boolean autoFinish = true;
    /**
     * scanWhenIdle returns at once while this is false.
     */
    public boolean autoScanEnabled = true;
    public ConstraintLayout rightDeviceLayout;
    public ConstraintLayout leftDeviceLayout;
    public Button clearButton;
    public Button swapButton;
    public Button continueButton;
    public Snackbar bluetoothSnackbar;
    public Snackbar locationSnackbar;
    public IntentFilter connectionFilter;
    public IntentFilter scanFilter;
    public LocationDisabledDialog scanDialog;

    /**
     * Saves the selection if it changed, keeps only the chosen devices that are connected,
     * switches those to program mode, and starts MainActivity for a result. The saved pair is
     * written before the connection check, so a chosen but disconnected device is still
     * remembered.
     */
    public final void launchMainActivity() {
        String leftAddress = leftDeviceAddress;
        String rightAddress = rightDeviceAddress;

        // DeviceInfo.DEFAULT holds the saved left and right addresses, the same values stored
        // under LEFT_DEVICE and RIGHT_DEVICE.
        if (!Objects.equals(leftAddress, DeviceInfo.DEFAULT.leftAddress)
                || !Objects.equals(rightAddress, DeviceInfo.DEFAULT.rightAddress)) {
            DeviceInfo.DEFAULT.leftAddress = leftAddress;
            DeviceInfo.DEFAULT.rightAddress = rightAddress;
            SharedPreferences.Editor sp = getSharedPreferences("CS_SHARED_PREF", MODE_PRIVATE).edit();
            sp.putString("LEFT_DEVICE", DeviceInfo.DEFAULT.leftAddress);
            sp.putString("RIGHT_DEVICE", DeviceInfo.DEFAULT.rightAddress);
            sp.apply();
        }

        // Only devices that are still connected are handed over to the main screen
        if (leftAddress != null && !deviceManager.getDevice(leftAddress).isConnected()) {
            leftAddress = null;
        }

        if (rightAddress != null && !deviceManager.getDevice(rightAddress).isConnected()) {
            rightAddress = null;
        }

        List<String> connectedAddresses = new LinkedList<>();
        if (leftAddress != null) {
            connectedAddresses.add(leftAddress);
        }

        if (rightAddress != null) {
            connectedAddresses.add(rightAddress);
        }

        // Example: left A is connected and right B is selected but disconnected. The list is [A],
        // so every other link, including B, is dropped and MainActivity receives null for the
        // right side.
        deviceManager.disconnectAllExcept(connectedAddresses);
        for (String deviceAddress : connectedAddresses) {
            deviceManager.getDevice(deviceAddress).setProgramMode();
        }

        // The receivers may already be unregistered (for example after onStop), in which case
        // unregisterReceiver throws IllegalArgumentException.
        try {
            unregisterReceiver(connectionReceiver);
            unregisterReceiver(scanReceiver);
        } catch (IllegalArgumentException ignored) {
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("EXTRA_ADDRESS_LEFT", leftAddress);
        intent.putExtra("EXTRA_ADDRESS_RIGHT", rightAddress);
        // Request code 1 is matched in onActivityResult. RESULT_FIRST_USER means the connection
        // ended and RESULT_CANCELED means the user quit.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // Cleared so that the onStart which follows this return does not forward straight
                // back to the main screen.
                autoFinish = false;
                if (resultCode == RESULT_FIRST_USER) {
                    MyApplication app = (MyApplication) this.getApplication();
                    // After an idle timeout the flag is reset and autoFinish is re-enabled. The
                    // screen either forwards again at once or reconnects the saved devices and
                    // redraws.
                    if (app.idleTimedOut) {
                        app.idleTimedOut = false;
                        autoFinish = true;
                        if (!tryAutoConnect()) {
                            connectKnownDevices();
                            updateButtons();
                        }
                    } else {
                        // Remember which selected devices dropped so they are shown as lost
                        for (String deviceKey : new String[]{leftDeviceAddress, rightDeviceAddress}) {
                            if (deviceKey != null) {
                                HearingDevice device = deviceManager.getDevice(deviceKey);
                                if (device.isDisconnected()) {
                                    disconnectedDevices.add(deviceKey);
                                }
                            }
                        }

                        ConnectConfirmListener confirm = new ConnectConfirmListener(this);
                        FinishActivityListener finish = new FinishActivityListener(this);

                        // Because the dialog is not cancelable, the user has to answer with one of
                        // the two buttons.
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.ConnectionLost))
                                .setMessage(getString(R.string.TryAgain))
                                .setPositiveButton(getString(R.string.Yes), confirm)
                                .setNegativeButton(getString(R.string.No), finish)
                                .setCancelable(false)
                                .create().show();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // Any other result code leaves this screen open as it is.
                    finish();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Step 1: Setup GUI
        setContentView(R.layout.activity_connection);

        deviceManager = BluetoothScanner.getInstance();
        // Defaults to true when the launching intent has no "auto_finish" extra.
        autoFinish = getIntent().getBooleanExtra("auto_finish", true);

        View helpIcon = findViewById(R.id.help_icon);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ConnectionActivity.this, UserGuideActivity.class);
                intent.putExtra("section", "Starting_Customizer_App");
                // Cleared so that coming back from the guide does not auto-forward.
                autoFinish = false;
                startActivity(intent);
            }
        });

        rightDeviceLayout = findViewById(R.id.right_device_selection);
        leftDeviceLayout = findViewById(R.id.left_device_selection);
        bindDeviceLayout(rightDeviceLayout, Channel.Right);
        bindDeviceLayout(leftDeviceLayout, Channel.Left);

        clearButton = findViewById(R.id.buttonClear);
        swapButton = findViewById(R.id.buttonSwap);
        continueButton = findViewById(R.id.buttonContinue);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unassigns both sides without disconnecting either device.
                leftDeviceAddress = null;
                rightDeviceAddress = null;
                autoFinish = false;
                updateButtons();
            }
        });
        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: left=A and right=B becomes left=B and right=A. Nothing is persisted
                // until launchMainActivity.
                String left = leftDeviceAddress;
                leftDeviceAddress = rightDeviceAddress;
                rightDeviceAddress = left;
                autoFinish = false;
                updateButtons();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A conflict needs both sides non-null and equal, so two empty sides are not a
                // conflict. updateButtons keeps this button disabled while no selected device is
                // connected.
                boolean deviceConflict = leftDeviceAddress != null && leftDeviceAddress.equals(rightDeviceAddress);
                if (deviceConflict) {
                    new AlertDialog.Builder(ConnectionActivity.this)
                            .setIcon(0)
                            .setTitle(R.string.SelectionConflict)
                            .setMessage(R.string.AssignDifferentDevices)
                            .setPositiveButton(R.string.OK, new ConnectionDismissListener(ConnectionActivity.this))
                            .create().show();
                } else {
                    // An unassigned side counts as ready. When left is ready the right side must
                    // have failed; otherwise left is reported, even when both failed. Example:
                    // left unassigned and right disconnected gives the dialog for Right.
                    boolean allConnect = isSideReady(Channel.Left) && isSideReady(Channel.Right);

                    if (!allConnect) {
                        if (isSideReady(Channel.Left)) {
                            showConnectionFailedDialog(ConnectionActivity.this, Channel.Right);
                        } else {
                            showConnectionFailedDialog(ConnectionActivity.this, Channel.Left);
                        }
                    } else {
                        launchMainActivity();
                    }
                }
            }
        });


        bluetoothSnackbar = Snackbar.make(findViewById(R.id.coordinator_layout), R.string.bluetooth_disabled, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.fix, new EnableLocationClickListener(ConnectionActivity.this));
        scanDialog = new LocationDisabledDialog(this);

        // Step 2: Setup Event Filters & Listeners
        scanFilter = new IntentFilter("ACTION_NEW_DEVICE");
        scanFilter.addAction("ACTION_BLUETOOTH_STATE_CHANGED");
        connectionFilter = new IntentFilter();
        connectionFilter.addAction("ACTION_CONNECT");
        connectionFilter.addAction("ACTION_DISCONNECT");
        SharedPreferences prefs = getSharedPreferences("CS_SHARED_PREF", Context.MODE_PRIVATE);
        // Each address is null when nothing was saved for that side.
        DeviceInfo.DEFAULT.leftAddress = prefs.getString("LEFT_DEVICE", null);
        DeviceInfo.DEFAULT.rightAddress = prefs.getString("RIGHT_DEVICE", null);

        // Step 3: Configure device
        refreshDeviceList();

        String left = DeviceInfo.DEFAULT.leftAddress;
        String right = DeviceInfo.DEFAULT.rightAddress;
        // Because contains(null) is false, a side with no saved address stays unassigned. Example:
        // saved left=A but the list is [B], so left becomes null.
        leftDeviceAddress = discoveredDevices.contains(left) ? left : null;
        rightDeviceAddress = discoveredDevices.contains(right) ? right : null;
    }

    @Override
    public void onStart() {
        super.onStart();

        boolean isTutorialShowing = false;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("connectionTutorialEnabled", true)) {
            Intent intent = new Intent(this, TutorialActivity.class);
            intent.putExtra("tutorial", 1);
            startActivity(intent);
            isTutorialShowing = true;
        }
        if (isTutorialShowing) {
            autoFinish = false;
            return;
        }

        registerReceiver(connectionReceiver, connectionFilter);
        registerReceiver(scanReceiver, scanFilter);

        // The list is refreshed before tryAutoConnect and connectKnownDevices, so both see current
        // addresses.
        refreshDeviceList();

        // When the screen forwards, the Bluetooth, permission and scan steps are skipped.
        if (tryAutoConnect()) {
            return;
        }

        connectKnownDevices();

        // A permission snackbar from an earlier denial is removed here. onRequestPermissionsResult
        // shows it again if the permission is still refused.
        if (locationSnackbar != null) {
            locationSnackbar.dismiss();
            locationSnackbar = null;
        }
        if (!deviceManager.isBluetoothEnabled()) {
            bluetoothSnackbar.show();
        } else {
            bluetoothSnackbar.dismiss();
        }

        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            // Request code 2 is matched in onRequestPermissionsResult, which starts the scan once
            // the permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
            autoFinish = false;
        } else if (deviceManager.isBluetoothEnabled()) {
            scanWhenIdle();
        }

        updateButtons();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the scan also closes the scan dialog if it is showing.
        stopScan();
        try {
            unregisterReceiver(connectionReceiver);
            unregisterReceiver(scanReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                // An empty result array, as returned for an interrupted request, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScan();
                } else {
                    locationSnackbar = Snackbar.make(findViewById(R.id.coordinator_layout), R.string.location_permission_error, Snackbar.LENGTH_INDEFINITE);
                    locationSnackbar.setAction(R.string.enable, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", ConnectionActivity.this.getPackageName(), null));
                            ConnectionActivity.this.startActivity(intent);
                        }
                    });
                    locationSnackbar.show();
                }
                break;
        }
    }

    // Starts a BLE scan for the hearing device service; shows the scan dialog while no device is listed.
    public final void startScan() {
        // The LE scanner can be null, for example while Bluetooth is off. No scan starts then, but
        // the dialog below may still show.
        BluetoothLeScanner bluetoothLeScanner = deviceManager.adapter.getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(GattUuid.IndigoSerivce.uuid))
                    .build();
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // Passing the scanner's own callback lets stopScan end this same scan.
            bluetoothLeScanner.startScan(Collections.singletonList(filter), settings, deviceManager.scanCallback);
        }

        // The dialog is closed by scanReceiver on the first new device, or by stopScan.
        if (discoveredDevices.size() == 0) {
            if (!scanDialog.isShowing()) {
                scanDialog.show();
            }
        }
    }

    public final void stopScan() {
        BluetoothLeScanner bluetoothLeScanner = deviceManager.adapter.getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(deviceManager.scanCallback);
        }
        if (scanDialog.isShowing()) {
            scanDialog.cancel();
        }
    }

    // Known devices come first, followed by newly found ones.
    public final void refreshDeviceList() {
        // Example: new=[A,B] and known=[B,C]. After addAll the list is [A,B], removeAll leaves
        // [A], and prepending gives [B,C,A]. Known addresses are listed even when they were not
        // seen in this scan.
        List<String> newAddresses = Collections.unmodifiableList(deviceManager.newAddresses);
        List<String> knownAddresses = Collections.unmodifiableList(deviceManager.knownAddresses);

        discoveredDevices.clear();
        discoveredDevices.addAll(newAddresses);
        discoveredDevices.removeAll(knownAddresses);
        discoveredDevices.addAll(0, knownAddresses);
    }

    /**
     * Redraws one row for its side. Unassigned shows the prompt; busy shows a spinner with a
     * cancel button; connected shows the online icon with a play button; disconnected shows a busy
     * or offline icon with a sync button. These buttons match the three branches in
     * DeviceActionListener.
     */
    public final void updateDeviceLayout(ConstraintLayout layout, Channel channel) {
        ProgressBar progressBar = layout.findViewById(R.id.progress_bar);
        ImageView imageView = layout.findViewById(R.id.image_view);
        ImageButton imageButton = layout.findViewById(R.id.image_button);
        TextView textView = layout.findViewById(R.id.text_view);
        ImageButton deleteButton = layout.findViewById(R.id.delete_button);

        String address = channel == Channel.Left ? leftDeviceAddress : rightDeviceAddress;

        if (address == null) {
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.INVISIBLE);
            imageButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
            textView.setText(getString(R.string.select_hearing_device));
            return;
        }

        HearingDevice device = deviceManager.getDevice(address);

        if (device.isBusy()) {
            progressBar.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            imageButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            imageButton.setVisibility(View.VISIBLE);
        } else if (device.isConnected()) {
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(android.R.drawable.presence_online);
            imageButton.setImageResource(android.R.drawable.ic_media_play);
            imageButton.setVisibility(View.VISIBLE);
        } else if (device.isDisconnected()) {
            boolean disconnectError = disconnectedDevices.contains(address);
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(disconnectError ? android.R.drawable.presence_busy : android.R.drawable.presence_offline);
            imageButton.setImageResource(android.R.drawable.stat_notify_sync);
            imageButton.setVisibility(View.VISIBLE);
        }
        textView.setText(deviceManager.getAlias(address));
        deleteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Redraws both rows, then enables continue, swap and clear only when at least one selected
     * device is connected and none is busy.
     */
    public final void updateButtons() {
        updateDeviceLayout(rightDeviceLayout, Channel.Right);
        updateDeviceLayout(leftDeviceLayout, Channel.Left);

        boolean allConnected = true;
        int numConnected = 0;
        int numBusy = 0;

        List<String> connectedAddresses = new LinkedList<>();

        if (leftDeviceAddress != null) {
            connectedAddresses.add(leftDeviceAddress);
        }

        if (rightDeviceAddress != null) {
            connectedAddresses.add(rightDeviceAddress);
        }

        // Example: left connected and right disconnected gives 1 connected and 0 busy, so the
        // buttons are enabled. Left connected and right busy disables them. The same address on
        // both sides is counted twice.
        for (String deviceKey : connectedAddresses) {
            HearingDevice device = deviceManager.getDevice(deviceKey);
            if (device.isConnected()) {
                ++numConnected;
            } else if (device.isBusy()) {
                ++numBusy;
            }
        }

        if (numConnected == 0 || numBusy > 0) {
            allConnected = false;
        }

        this.continueButton.setEnabled(allConnected);
        this.swapButton.setEnabled(allConnected);
        this.clearButton.setEnabled(allConnected);
    }

    /**
     * Called once per row in onCreate. Each listener reads the side's address at click time, so
     * swapping or clearing needs no rebinding.
     */
    public final void bindDeviceLayout(ConstraintLayout layout, Channel channel) {
        ImageButton imageButton = layout.findViewById(R.id.image_button);
        ImageButton deleteButton = layout.findViewById(R.id.delete_button);
        TextView textView = layout.findViewById(R.id.text_view);
        imageButton.setOnClickListener(new DeviceActionListener(channel));
        deleteButton.setOnClickListener(new ClearDeviceListener(channel));
        textView.setOnClickListener(new DevicePickerListener(this, channel));
    }

    public BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String address = intent.getStringExtra("EXTRA_ADDRESS");

            if (action.equals("ACTION_DISCONNECT")) {
                disconnectedDevices.add(address);
            } else if (action.equals("ACTION_CONNECT")) {
                disconnectedDevices.remove(address);
                // On a connect, this may leave for the main screen when autoFinish is set and
                // every saved device is connected.
                tryAutoConnect();
            }

            // Restarts the scan when no listed device is busy, then redraws.
            onConnectionChanged(ConnectionActivity.this);
            updateButtons();
        }
    };

    public BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_NEW_DEVICE".equals(action)) {
                // Device scanned.
                onDeviceListChanged(ConnectionActivity.this);
                if (scanDialog.isShowing()) {
                    scanDialog.cancel();
                }
            } else if ("ACTION_BLUETOOTH_STATE_CHANGED".equals(action)) {
                if (!deviceManager.isBluetoothEnabled()) {
                    bluetoothSnackbar.show();
                    return;
                }

                bluetoothSnackbar.dismiss();

                startScan();

                if (autoFinish) {
                    connectKnownDevices();
                }

                scanWhenIdle();
            } else {
                return;
            }
            updateButtons();
        }

    };

    /**
     * Static entry points that forward to the instance methods of the given activity.
     */
    public static void onConnectionChanged(ConnectionActivity activity) {
        activity.scanWhenIdle();
    }

    public static void onDeviceListChanged(ConnectionActivity activity) {
        activity.refreshDeviceList();
    }

    public static void startMainActivity(ConnectionActivity activity) {
        activity.launchMainActivity();
    }

    // Scans only while no listed device is in the middle of connecting.
    public final void scanWhenIdle() {
        if (!autoScanEnabled) {
            return;
        }

        // A single busy device anywhere in the list blocks the scan; an empty list counts as idle.
        boolean isIdle = true;
        for (String deviceKey : discoveredDevices) {
            HearingDevice device = deviceManager.getDevice(deviceKey);
            if (device.isBusy()) {
                isIdle = false;
                break;
            }
        }

        if (isIdle) {
            startScan();
        }
    }

    /**
     * Bound to a row's delete button. It unassigns the side's device without disconnecting it, and
     * forgets the device if it was remembered.
     */
    public class ClearDeviceListener implements View.OnClickListener {
        public Channel side;

        public ClearDeviceListener(Channel side) {
            this.side = side;
        }

        @Override
        public void onClick(View view) {
            autoFinish = false;
            String address = side == Channel.Left ? leftDeviceAddress : rightDeviceAddress;
            if (address == null) {
                return;
            }

            // Forget the device if it was remembered
            // Only addresses that were remembered are removed from the scanner's list and from its
            // preferences. The address is then unassigned either way.
            if (deviceManager.knownAddresses.contains(address)) {
                // Remembered devices are stored under their address as the preference key, as
                // DevicePickerListener writes them.
                SharedPreferences.Editor editor = deviceManager.getPrefs().edit();
                editor.remove(address);
                editor.apply();
                deviceManager.knownAddresses.remove(address);
            }

            if (side == Channel.Left) {
                leftDeviceAddress = null;
            } else {
                rightDeviceAddress = null;
            }

            updateButtons();
        }
    }

    /**
     * Bound to a row's image button. The action depends on the device state: a connected device
     * gets an empty write to the Ident characteristic, a busy one is cancelled, and a disconnected
     * one is connected again.
     */
    public class DeviceActionListener implements View.OnClickListener {
        public Channel side;

        public DeviceActionListener(Channel side) {
            this.side = side;
        }

        @Override
        public void onClick(View view) {
            String address = side == Channel.Left ? leftDeviceAddress : rightDeviceAddress;
            if (address == null) {
                return;
            }

            HearingDevice device = deviceManager.getDevice(address);
            if (device.isConnected()) {
                HearingDevice.GattOperations.writeCharacteristic(device.gatt, GattUuid.Ident, new byte[0]);
            } else if (device.isBusy()) {
                // isBusy is already true here, so the state check is an extra guard before
                // cancelling the link's connect task; once the connect has finished, that does
                // nothing and the disconnect ends the seeding or authorizing.
                if (device.connectionState != HearingDevice.ConnectionState.Disconnected) {
                    device.gatt.connectTask.cancelPendingConnection();
                    device.gatt.disconnect().enqueue();
                }
            } else if (device.isDisconnected()) {
                // The scan is stopped before connecting. scanWhenIdle then restarts it only if no
                // listed device reports busy.
                stopScan();
                deviceManager.getDevice(address).connect();
                scanWhenIdle();
            }

            updateButtons();
        }
    }

    /**
     * Fills the two format strings with the lowercased side labels. For failedSide Left the first
     * gets "right" and the second "left"; for Right it is the reverse. The first letter of the
     * joined message is then capitalised.
     */
    public static void showConnectionFailedDialog(final ConnectionActivity activity,
                                                  final Channel failedSide) {
        StringBuilder msg = new StringBuilder();
        String left = activity.getString(R.string.left).toLowerCase(Locale.getDefault());
        String right = activity.getString(R.string.right).toLowerCase(Locale.getDefault());

        msg.append(String.format(activity.getString(R.string.OneDeviceNotConnected),
                failedSide == Channel.Left ? right : left));
        msg.append(" ");
        msg.append(String.format(activity.getString(R.string.ContinueWithOnlyOneDevice),
                failedSide != Channel.Left ? right : left));
        msg.setCharAt(0, Character.toUpperCase(msg.charAt(0)));

        new AlertDialog.Builder(activity)
                .setIcon(0)
                .setTitle(R.string.ConnectionFailed)
                .setMessage(msg.toString())
                .setPositiveButton(R.string.Yes, new ConnectionRetryListener(activity))
                .setNegativeButton(R.string.No, new ConnectionCancelListener(activity))
                .create().show();
    }

    // An unassigned side counts as ready.
    public final boolean isSideReady(Channel side) {
        String address = (side == Channel.Left ? leftDeviceAddress : rightDeviceAddress);
        if (address == null) {
            return true;
        }
        return deviceManager.getDevice(address).isConnected();
    }

    // Connects the saved devices, or every listed device when none is saved.
    public final void connectKnownDevices() {
        String left = DeviceInfo.DEFAULT.leftAddress;
        String right = DeviceInfo.DEFAULT.rightAddress;
        boolean hasSavedDevice = left != null || right != null;
        for (String deviceKey : discoveredDevices) {
            // The comparison ignores case, so a saved address in a different letter case still
            // matches. Example: with saved left=A and right null, only A is connected. A saved
            // device that is not in discoveredDevices is not connected.
            if (!hasSavedDevice || deviceKey.equalsIgnoreCase(left) || deviceKey.equalsIgnoreCase(right)) {
                deviceManager.getDevice(deviceKey).connect();
            }
        }
    }

    // Goes straight to the main screen once all saved devices are connected.
    public final boolean tryAutoConnect() {
        // Returns true only when the main screen was launched, and callers then skip the rest of
        // their work. An unsaved side counts as satisfied. Example: saved left=A is connected and
        // right is null, so the screen forwards.
        boolean hasSavedDevice = DeviceInfo.DEFAULT.leftAddress != null || DeviceInfo.DEFAULT.rightAddress != null;
        if (autoFinish && hasSavedDevice) {
            String left = DeviceInfo.DEFAULT.leftAddress;
            String right = DeviceInfo.DEFAULT.rightAddress;

            boolean allSavedConnected = (left == null || deviceManager.getDevice(left).isConnected()) &&
                    (right == null || deviceManager.getDevice(right).isConnected());

            if (allSavedConnected) {
                launchMainActivity();
                return true;
            }
        }

        return false;
    }
}
