/*
 * Shows a popup menu anchored at the side's device label, listing a "no hearing device" entry and
 * then each discovered address by alias. Choosing an entry assigns that address, or null, to the
 * side on the ConnectionActivity. A connected device is then sent the identify write, a
 * disconnected one is remembered and connected, and a busy one is only assigned; the rows are
 * redrawn in every case.
 */
package com.zenletix.hdcustomizer;

import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.bluetooth.scan.BluetoothScanner;
import app.bluetooth.scan.GattUuid;
import app.bluetooth.scan.HearingDevice;
import app.nordenix.Channel;

import java.util.HashMap;
import java.util.Map;

public class DevicePickerListener implements View.OnClickListener {
    public final ConnectionActivity activity;
    public final Channel side;

    public DevicePickerListener(ConnectionActivity activity, Channel side) {
        super();
        this.activity = activity;
        this.side = side;
    }

    @Override
    public void onClick(View view) {
        activity.autoFinish = false;
        // The anchor is looked up by the side's label id, not taken from the clicked view.
        final View anchor = activity.findViewById(side == Channel.Left ? R.id.device_left_textview : R.id.device_right_textview);
        PopupMenu popup = new PopupMenu(activity, anchor);
        final Menu menu = popup.getMenu();

        // Maps each menu item back to its address. The first item maps to null, so choosing it
        // unassigns the side.
        final Map<MenuItem, String> map = new HashMap<>();
        map.put(menu.add(activity.getString(R.string.no_hearing_device)), null);

        for (String address : activity.discoveredDevices) {
            map.put(menu.add(activity.deviceManager.getAlias(address)), address);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String address = map.get(item);
                if (side == Channel.Left) {
                    activity.leftDeviceAddress = address;
                } else {
                    activity.rightDeviceAddress = address;
                }

                if (address != null) {
                    HearingDevice device = activity.deviceManager.getDevice(address);
                    if (device.isConnected()) {
                        HearingDevice.GattOperations.writeCharacteristic(device.gatt, GattUuid.Ident, new byte[0]);
                    } else if (device.isDisconnected()) {
                        // Remember the chosen device before connecting to it
                        BluetoothScanner deviceManager = activity.deviceManager;
                        if (!deviceManager.knownAddresses.contains(address)) {
                            SharedPreferences.Editor editor = deviceManager.getPrefs().edit();
                            // Stored with the address as key and the alias as value;
                            // ClearDeviceListener removes this entry.
                            editor.putString(address, deviceManager.getAlias(address));
                            editor.apply();
                            deviceManager.knownAddresses.add(address);
                        }
                        activity.stopScan();
                        activity.deviceManager.getDevice(address).connect();
                        activity.scanWhenIdle();
                    }
                }

                activity.updateButtons();
                return true;
            }
        });

        popup.show();
    }
}
