package com.zenletix.hdcustomizer;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;

import app.bluetooth.scan.BluetoothScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the application-wide flags and sets up the scanner singleton before any screen opens.
 */
public class MyApplication extends Application {
    /**
     * Admin mode: the tools tab shows its admin rows; a long press on the About version toggles it.
     */
    public boolean adminMode;
    /**
     * Debug evaluation, toggled on the tools tab and read by the hearing evaluation.
     */
    public boolean debugEvaluation;
    /**
     * Set when the main screen closed after an idle timeout; the connection screen clears it.
     */
    public boolean idleTimedOut;

    @Override
    public void onCreate() {
        super.onCreate();

        // Application.onCreate runs before any activity, so every screen finds these fields
        // already set.
        BluetoothScanner scanner = BluetoothScanner.getInstance();
        scanner.context = this;
        scanner.adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Each process start begins with empty lists and maps, filled only from the stored
        // preferences below.
        scanner.knownAddresses = new ArrayList<>();
        scanner.newAddresses = new ArrayList<>();
        scanner.seenAddresses = new ArrayList<>();
        scanner.devices = new HashMap<>();
        scanner.aliases = new HashMap<>();

        // The stored devices are kept as address -> alias.
        for (Map.Entry<String, ?> entry : scanner.getPrefs().getAll().entrySet()) {
            scanner.knownAddresses.add(entry.getKey());
            scanner.aliases.put(entry.getKey(), (String) entry.getValue());
        }

        // Registered on the application, so it keeps receiving adapter on/off changes for the life
        // of the process.
        registerReceiver(scanner.stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }
}
