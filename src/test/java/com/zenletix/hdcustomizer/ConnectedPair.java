/*
 * Shared fixture for the MainActivity tests. It creates two units at fixed left and right
 * addresses and connects both through BluetoothScanner's HearingDevice objects. It then puts them
 * in program mode, sets the personalize preference and starts MainActivity with both addresses as
 * extras. Static helpers advance the main looper, hold a volume button until a number of steps has
 * been taken, and read the first byte of a unit's characteristic.
 */
package com.zenletix.hdcustomizer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.zenletix.controls.IncDecBinauralControl;

import app.bluetooth.scan.BluetoothScanner;
import app.bluetooth.scan.GattUuid;
import app.bluetooth.scan.HearingDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.HearingDeviceStandIn;

/** Two connected stand-ins (as Continue leaves them) and MainActivity started with the app's intent. */
public final class ConnectedPair {
    public static final String LEFT = "00:11:22:33:44:01", RIGHT = "00:11:22:33:44:02";
    public final HearingDeviceStandIn left, right;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    /** personalized: the first-start personalize prompt was already answered. */
    public ConnectedPair(boolean personalized) {
        Context app = RuntimeEnvironment.getApplication();
        // The adapter is turned on before the units are created, so they can be found and
        // connected.
        HearingDeviceStandIn.turnAdapterOn();
        left = new HearingDeviceStandIn(LEFT, "Left unit");
        right = new HearingDeviceStandIn(RIGHT, "Right unit");
        device(LEFT).connect();
        device(RIGHT).connect();
        // Three seconds of looper time lets both connections finish; if either side is not
        // connected, the constructor throws rather than starting MainActivity with only one unit.
        idle(3000);
        if (!device(LEFT).isConnected() || !device(RIGHT).isConnected()) throw new IllegalStateException("not connected");
        device(LEFT).setProgramMode();
        device(RIGHT).setProgramMode();
        // commit writes synchronously, so MainActivity reads the value when it is created.
        app.getSharedPreferences("CS_SHARED_PREF", Context.MODE_PRIVATE).edit()
                .putBoolean("BASE_PROFILE_SELECTED", personalized).commit();
        Intent intent = new Intent(app, MainActivity.class);
        intent.putExtra("EXTRA_ADDRESS_LEFT", LEFT);
        intent.putExtra("EXTRA_ADDRESS_RIGHT", RIGHT);
        // setup runs the activity through create, start and resume, and 500 ms more lets its first
        // reads and writes settle.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(500);
    }

    public static HearingDevice device(String address) {
        return BluetoothScanner.getInstance().getDevice(address);
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Holds + (or -) until the control has stepped `steps` times; its repeat runs on a Timer thread. */
    public static void press(IncDecBinauralControl control, boolean up, int steps) throws InterruptedException {
        android.view.View button = up ? control.increaseButton : control.decreaseButton;
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Steps are counted by changes in leftValue plus rightValue, so a step that moves both
        // sides counts once.
        float last = control.leftValue + control.rightValue;
        for (long end = System.currentTimeMillis() + 5000; steps > 0; ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no step");
            // The sleep gives the Timer thread time to post its repeat, and idling the main looper
            // runs what it posted; after 5 seconds without all steps, the press fails.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            float now = control.leftValue + control.rightValue;
            if (now != last) { steps--; last = now; }
        }
        // Releasing the button stops the repeat, and 500 ms more lets the last writes reach the
        // units.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(500);
    }

    public static int held(HearingDeviceStandIn unit, GattUuid uuid) {
        // Returns only byte 0, widened as a signed byte.
        return unit.getValue(uuid)[0];
    }
}
