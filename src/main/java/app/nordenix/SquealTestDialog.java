/*
 * Runs a squeal test as a waiting dialog: onStart registers a receiver and asks the first device
 * for its gain margins, and each GainMargin reply either sends the same request to the second
 * device or, once all replies are in, finishes the test. Finishing turns each device's margins
 * into antisqueal levels and a limit, lowers the band-2 equalizer level and then the volume when
 * they exceed the limit, writes the Antisqueal result, and dismisses the dialog. onStop
 * unregisters the receiver. Both context and selection come from the constructor and must be set
 * before the dialog is shown.
 */
package app.nordenix;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import app.bluetooth.scan.GattUuid;
import app.bluetooth.scan.HearingDevice;

import com.zenletix.hdcustomizer.R;

import java.nio.ByteBuffer;

public class SquealTestDialog extends ProgressDialog {
    public Context context;
    public DeviceSelection selection;
    
    public BroadcastReceiver squealReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String macAddress = intent.getStringExtra("EXTRA_ADDRESS");
            String uuid = intent.getStringExtra("EXTRA_UUID");
            
            if(GattUuid.GainMargin.matches(uuid)) {
                // With two devices, a reply from the first one starts the query on the second.
                boolean askSecondDevice = false;
                // With one device no second query is made, so the first reply finishes the test;
                // with two, a reply from any device other than the second (compared ignoring case)
                // triggers the second query.
                if(selection.getAddresses().size() == 2) {
                    String second = selection.getAddresses().get(1);
                    askSecondDevice = !second.equalsIgnoreCase(macAddress);
                }

                if(askSecondDevice) {
                    // Index 1 of allSettings is taken to be the device with the second address.
                    HearingDevice settings = selection.allSettings().get(1);
                    HearingDevice.GattOperations.writeCharacteristic(settings.gatt, GattUuid.GainMargin, new byte[0]);
                }
                else {
                    for(HearingDevice dev : selection.allSettings()) {
                        // Bands 4..15 of the gain margins, mapped to 0..9
                        int[] scaled = new int[12];
                        for (int i = 4; i < dev.gainMargins.length; i++) {
                            // For example, a margin of 1 gives 5, a margin of 8 clamps to 0, and a
                            // margin of -5 clamps to 9. More than 16 margins would overflow the
                            // 12-entry array.
                            scaled[i - 4] = Math.min(Math.max(6 - dev.gainMargins[i], 0), 9);
                        }

                        boolean squealing = false;
                        for (int scaledLevel : scaled) {
                            // A level above 3 means a margin below 3 in some band.
                            if (scaledLevel > 3) {
                                squealing = true;
                                break;
                            }
                        }

                        int squealLimit = 1000;
                        // The limit starts at 1000 and stays there when there are no margins past
                        // index 3.
                        for (int i = 4; i < dev.gainMargins.length; i++) {
                            squealLimit = Math.min(squealLimit, dev.gainMargins[i]);
                        }
                        // For example, a smallest margin of -3 with volume 4 and band-2 level 2
                        // gives a limit of 3.
                        squealLimit += dev.volume + dev.equalizerLevels[2];

                        // The antisqueal levels array needs room for all 12 entries.
                        System.arraycopy(scaled, 0, dev.antisqueal.levels, 0, scaled.length);

                        dev.antisqueal.highGain = squealing;
                        dev.antisqueal.level = squealLimit;
                        dev.antisqueal.valid = true;

                        // Continuing the example, 4 + 2 is above 3, so band 2 drops to -1 and the
                        // volume stays. If the floor of -12 stops band 2, the next check lowers
                        // the volume, also no lower than -12.
                        if(dev.volume + dev.equalizerLevels[2] > squealLimit) {
                            dev.equalizerLevels[2] = Math.max(squealLimit - dev.volume, -12);
                             dev.writeCharacteristic(GattUuid.Equalizer);
                        }
                        if (dev.volume + dev.equalizerLevels[2] > squealLimit) {
                            dev.volume = Math.max(squealLimit - dev.equalizerLevels[2], -12);
                            dev.writeCharacteristic(GattUuid.Volume);
                        }

                        // Twelve negated levels, then the limit; the byte cast keeps only its low
                        // eight bits.
                        ByteBuffer output = ByteBuffer.allocate(13);
                        for (int i = 0; i < scaled.length; i++) {
                            output.put((byte) (-scaled[i]));
                        }
                        output.put((byte) squealLimit);

                        HearingDevice.GattOperations.writeCharacteristic(dev.gatt, GattUuid.Antisqueal, output.array());
                    }

                    // Dismissing also runs onStop, which unregisters this receiver.
                    SquealTestDialog.this.dismiss();
                }
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle(R.string.squeal_test);
        // The context field is already set, since onCreate runs only when the dialog is shown.
        setMessage(context.getString(R.string.squeal_test_wait));
        setIndeterminate(true);
        // Replaces the constructor's setCancelable(false) once the dialog is created.
        setCancelable(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        
        final IntentFilter intentFilter = new IntentFilter("ACTION_NEW_VALUE");    
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not exported, so only broadcasts from this app reach the receiver.
            context.registerReceiver(squealReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(squealReceiver, intentFilter);
        }
        
        // The receiver is registered before this request so that the reply is not missed.
        HearingDevice settings = selection.allSettings().get(0);
        HearingDevice.GattOperations.writeCharacteristic(settings.gatt, GattUuid.GainMargin, new byte[0]);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        // Pairs with the registration in onStart.
        context.unregisterReceiver(squealReceiver);
    }
    
    public SquealTestDialog(Context ctx, DeviceSelection selection) {
        super(ctx);
        context = ctx;
        this.selection = selection;
        
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
