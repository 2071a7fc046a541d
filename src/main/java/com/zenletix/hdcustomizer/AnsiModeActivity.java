/*
 * Shows one hearing device's volume on a seek bar and can push a fixed preset of flags, gains,
 * outputs, nominal levels, volume and equalizer to it. onCreate resolves the device from the
 * intent's left/right address extras through the BluetoothScanner singleton, and every other
 * method reads that device. Drags on the seek bar change the device's volume and write it, and the
 * text and bar are redrawn from device.volume. A broadcast receiver, registered in onStart and
 * removed in onStop, redraws on new values and closes the screen on disconnect.
 */
package com.zenletix.hdcustomizer;

import android.support.v7.app.AppCompatActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import app.bluetooth.scan.BluetoothScanner;
import app.bluetooth.scan.GattUuid;
import app.bluetooth.scan.HearingDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class AnsiModeActivity extends AppCompatActivity{

    /**
     * The single device every control and the receiver act on; it must be set in onCreate before
     * onStart reads it.
     */
    public HearingDevice device;

    public SeekBar volumeSeekBar;
    public TextView volumeText;
    public Button ansiButton;

    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String deviceAddr = intent.getStringExtra("EXTRA_ADDRESS");
            // Broadcasts for any other device are ignored, so a second hearing aid's events
            // neither redraw this screen nor close it.
            if(!deviceAddr.equalsIgnoreCase(device.device.getAddress()))
                return;
            else if("ACTION_DISCONNECT".equals(action))
                finish();
            else if("ACTION_NEW_VALUE".equals(action))
                updateVolumeDisplay();
        }
    };

    public SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // The bar's progress is offset by 12 from the volume in dB, e.g. progress 0 gives
                // -12 and progress 12 gives 0.
                device.volume = progress-12;
                device.writeCharacteristic(GattUuid.Volume);
            }
            // Only user drags write to the device; programmatic setProgress calls from
            // updateVolumeDisplay just land here and redraw.
            notifyVolumeChanged(AnsiModeActivity.this);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ansi_mode);

        Toolbar toolbar = findViewById(R.id.action_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        volumeSeekBar = findViewById(R.id.volume_seekbar);
        volumeText = findViewById(R.id.volume_textview);

        ansiButton = findViewById(R.id.ansi_button);
        ansiButton.setOnClickListener(this::onAnsiButtonClick);


        Intent intent = getIntent();
        String leftAddr = intent.getStringExtra("EXTRA_ADDRESS_LEFT");
        String rightAddr = intent.getStringExtra("EXTRA_ADDRESS_RIGHT");
        BluetoothScanner scanner = BluetoothScanner.getInstance();

        List<String> addresses = new ArrayList<>(2);
        if (leftAddr != null) {
            addresses.add(leftAddr);
        }
        if (rightAddr != null) {
            addresses.add(rightAddr);
        }

        List<HearingDevice> foundDevices = new LinkedList<>();
        for (String addr : addresses) {
            // Unless both addresses are null, the list is never empty.
            foundDevices.add(scanner.getDevice(addr));
        }
        // The left device is used when its address was given, otherwise the right; a right device
        // found alongside a left one is looked up but not used.
        device = foundDevices.get(0);

        volumeSeekBar.setOnSeekBarChangeListener(volumeChangeListener);
    }

    public void onAnsiButtonClick(View view) {
        device.flags.noiseReduction = false;
        device.flags.inputCompressor = false;
        device.flags.outputCompressor = true;
        device.flags.feedbackCancellation = false;
        // Each block edits the device model first and then calls writeCharacteristic for the
        // matching characteristic, so every field must be set before its call.
        device.writeCharacteristic(GattUuid.Flags);

        // Every entry of maxGains becomes 24, whatever the array's length.
        Arrays.fill(device.gainTables.maxGains, 24);
        device.writeCharacteristic(GattUuid.MaxGain);

        int[] maxOutputs = device.gainTables.maxOutputs;
        maxOutputs[0] = -3;
        maxOutputs[1] = -2;
        maxOutputs[2] = 0;
        device.writeCharacteristic(GattUuid.MaxOutput);

        int[] vcNominalLevels = device.vcNominalLevels;
        vcNominalLevels[0] = 3;
        vcNominalLevels[1] = 3;
        vcNominalLevels[2] = 4;
        device.writeCharacteristic(GattUuid.VcNominal);

        // Volume 12 is shown as progress 24 by updateVolumeDisplay.
        device.volume = 12;
        int[] equalizerLevels = device.equalizerLevels;
        equalizerLevels[0] = 3;
        equalizerLevels[1] = 3;
        equalizerLevels[2] = 3;

        // Beeps are switched off only around the Volume and Equalizer writes and are switched back
        // on after both are issued.
        device.setBeeps(false);
        device.writeCharacteristic(GattUuid.Volume);
        device.writeCharacteristic(GattUuid.Equalizer);
        device.setBeeps(true);

        // The button stays disabled for the life of this view, so the preset is sent once per
        // screen.
        view.setEnabled(false);
        updateVolumeDisplay();
    }

    public static void notifyVolumeChanged(AnsiModeActivity activity) {
        activity.updateVolumeDisplay();
    }

    public final void updateVolumeDisplay() {
        int volume = device.volume;
        // The sign is always printed and padded to width 3, e.g. 0 gives " +0dB", 5 gives " +5dB"
        // and -12 gives "-12dB".
        volumeText.setText(String.format("%+3ddB", volume));
        volumeSeekBar.setProgress(volume+12);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Finishing here returns before the receiver is registered, so onStop may later unregister
        // a receiver that was never registered.
        if(device.isDisconnected()) {
            finish();
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_NEW_VALUE");
        filter.addAction("ACTION_DISCONNECT");

        registerReceiver(statusReceiver, filter);
        updateVolumeDisplay();
    }

    @Override
    public void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, as after the early finish in onStart, so it is swallowed.
        try {
            unregisterReceiver(statusReceiver);
        } catch (IllegalArgumentException e) {
        }
    }
}
