/*
 * Battery tab fragment that shows each side's charge and voltage. onAttach takes the
 * MainActivity's shared DeviceSelection, and onCreateView looks up one row and two text views per
 * side. refreshState runs from onResume and from MainActivity.refreshFragments; it passes each
 * side's device through showSide, which hides that side's row or fills it in.
 */
package com.zenletix.hdcustomizer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bluetooth.scan.HearingDevice;
import app.nordenix.Channel;
import app.nordenix.DeviceSelection;
import app.nordenix.RefreshListener;

/**
 * Battery tab: battery level and voltage of each connected side.
 */
public class BatteryFragment extends Fragment implements RefreshListener {
    /**
     * Same DeviceSelection object as MainActivity.connections, so changes made to the selection
     * elsewhere show up on the next refresh.
     */
    public DeviceSelection selection;
    public View leftRow;
    public View rightRow;
    public TextView leftLevelText;
    public TextView leftVoltageText;
    public TextView rightLevelText;
    public TextView rightVoltageText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the fragment to be attached to MainActivity; any other host throws
        // ClassCastException here.
        selection = ((MainActivity) context).connections;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_battery, container, false);

        leftRow = root.findViewById(R.id.battery_left_row);
        rightRow = root.findViewById(R.id.battery_right_row);
        leftLevelText = root.findViewById(R.id.battery_left_level);
        leftVoltageText = root.findViewById(R.id.battery_left_voltage);
        rightLevelText = root.findViewById(R.id.battery_right_level);
        rightVoltageText = root.findViewById(R.id.battery_right_voltage);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The devices notify battery changes; MainActivity.refreshFragments then calls refreshState.
        refreshState();
    }

    @Override
    public void refreshState() {
        // settingFor gives null for a side with no address in the selection, and showSide turns
        // that into a hidden row.
        showSide(selection.settingFor(Channel.Left), leftRow, leftLevelText, leftVoltageText);
        showSide(selection.settingFor(Channel.Right), rightRow, rightLevelText, rightVoltageText);
    }

    /**
     * A side without a device is hidden.
     */
    public final void showSide(HearingDevice device, View row, TextView levelText, TextView voltageText) {
        if (device == null) {
            row.setVisibility(View.GONE);
            return;
        }
        // Set back to VISIBLE on every refresh, because a row hidden earlier would otherwise stay
        // gone once a device appears on that side.
        row.setVisibility(View.VISIBLE);
        // Level and voltage come from device.battery, the last BatteryLevel reading; for example,
        // bytes 80, 0x00, 0x40 give level 80 and about 3.98 V.
        levelText.setText(getString(R.string.battery_level_format, device.battery.level));
        voltageText.setText(getString(R.string.battery_voltage_format, device.battery.voltage));
    }
}
