/*
 * Wires the four feature checkboxes of the features dialog when that dialog is shown. Each box
 * starts in the state of the first device. Clicking a box sets the matching flag on every device
 * and writes the Flags characteristic to each one. The box's position in the id array picks the
 * flag, so the array order and the index tests must stay in step.
 */
package app.nordenix;

import android.support.v7.app.AlertDialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import com.zenletix.hdcustomizer.R;

import app.bluetooth.scan.GattUuid;
import app.bluetooth.scan.HearingDevice;

import java.util.Collection;
import java.util.LinkedList;

public class FlagsDialogListener implements DialogInterface.OnShowListener {
    public final ToolsFragment owner;

    @Override
    public void onShow(DialogInterface d) {
        AlertDialog dd = ((AlertDialog) d);
        int[] checkboxes = new int[] { R.id.input_compressor_checkbox,
                R.id.output_compressor_checkbox, R.id.noise_reduction_checkbox,
                R.id.feedback_cancellation_checkbox };
        for (int ii = 0; ii < checkboxes.length; ++ii) {
            final CheckBox cb = (CheckBox) dd.findViewById(checkboxes[ii]);

            // Copied into a final local so each click listener keeps its own position, 0 to 3, as
            // its flag selector.
            final int index = ii;

            /* Apply the checked flag to every device. */
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean value = cb.isChecked();

                    Collection<HearingDevice> allSettings = owner.devices.allSettings();

                    // The write happens per device inside the loop, right after that device's flag
                    // is set, so each device receives its own updated flags.
                    for(HearingDevice setting : allSettings) {
                        if (index == 0) {
                            setting.flags.inputCompressor = value;
                        } else if (index == 1) {
                            setting.flags.outputCompressor = value;
                        } else if (index == 2) {
                            setting.flags.noiseReduction = value;
                        } else if (index == 3) {
                            setting.flags.feedbackCancellation = value;
                        }

                        // After a flag change the Flags characteristic is written to each device.
                        setting.writeCharacteristic(GattUuid.Flags);
                    }
                }
            });


            /* The first device sets the initial state. */
            Collection<HearingDevice> allSettings = owner.devices.allSettings();
            // Assumes allSettings returns a LinkedList holding at least one device. Other devices
            // may hold different values, but only the first one sets the box.
            HearingDevice value = ((LinkedList<HearingDevice>)allSettings).get(0);
            boolean checked = false;
            if (index == 0) {
                checked = value.flags.inputCompressor;
            } else if (index == 1) {
                checked = value.flags.outputCompressor;
            } else if (index == 2) {
                checked = value.flags.noiseReduction;
            } else if (index == 3) {
                checked = value.flags.feedbackCancellation;
            }

            cb.setChecked(checked);
        }
    }

    public FlagsDialogListener(ToolsFragment owner) {
        this.owner = owner;
    }

}
