/*
 * Shows and edits a per-ear audiogram for the selected hearing devices in a grid of six bands by
 * two sides. onCreate fills the grid from each device's stored audiogramValues, with every field
 * read-only at first. The clear button's first press switches to edit mode and enables the fields
 * of the selected sides, and each later press empties every field. The OK listener either just
 * closes the dialog or, in edit mode, parses the fields into threshold maps, checks them, and
 * writes each selected device's audiogram, profile and saved state before closing. The editMode
 * flag is the state both buttons share.
 */
package app.nordenix;

import shared.audiogram.AudiogramWriter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenletix.hdcustomizer.R;

import app.rennorio.Ear;
import app.rennorio.FullHearingTest;
import app.rennorio.HearingTest;
import app.rennorio.Threshold;
import app.rennorio.ThresholdMap;
import app.bluetooth.scan.GattUuid;
import app.bluetooth.scan.HearingDevice;

import java.util.ArrayList;
import java.util.List;

public class AudiogramDialog extends Dialog
{
    public DeviceSelection selection;
    /**
     * Indexed as [band][side], with side 0 for left and 1 for right; the six bands line up with
     * the first six entries of HearingDevice.bandFrequencies.
     */
    public TextView[][] labels = new TextView[6][2];
    /**
     * Starts false, so OK only dismisses until the edit button has been pressed once; nothing sets
     * it back to false.
     */
    public boolean editMode;

    public AudiogramDialog(Context context, DeviceSelection selections)
    {
        super(context);
        this.selection = selections;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audiogram_entry);
        setTitle(R.string.audiogram_entry);

        labels[0][0] = findViewById(R.id.txtL250);
        labels[1][0] = findViewById(R.id.txtL500);
        labels[2][0] = findViewById(R.id.txtL1000);
        labels[3][0] = findViewById(R.id.txtL2000);
        labels[4][0] = findViewById(R.id.txtL4000);
        labels[5][0] = findViewById(R.id.txtL6000);
        labels[0][1] = findViewById(R.id.txtR250);
        labels[1][1] = findViewById(R.id.txtR500);
        labels[2][1] = findViewById(R.id.txtR1000);
        labels[3][1] = findViewById(R.id.txtR2000);
        labels[4][1] = findViewById(R.id.txtR4000);
        labels[5][1] = findViewById(R.id.txtR6000);

        findViewById(R.id.okButton).setOnClickListener(okListener);
        findViewById(R.id.clearButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The first press turns this button into a clear-all button; only fields of sides
                // that have a selected address become editable, so the other column stays disabled
                // and is ignored on OK.
                if (!editMode)
                {
                    editMode = true;
                    ((Button) v).setText(R.string.clear_all);
                    for (int side = 0; side < 2; side++)
                    {
                        Channel channel = side == 0 ? Channel.Left : Channel.Right;
                        for (int band = 0; band < labels.length; band++)
                        {
                            labels[band][side].setEnabled(selection.sides().contains(channel));
                        }
                    }
                }
                else for (int band = 0; band < labels.length; band++)
                {
                    labels[band][0].setText("");
                    labels[band][1].setText("");
                }
            }
        });

        ((Button)findViewById(R.id.clearButton)).setText(R.string.edit);
        // All fields start disabled, so values can only be viewed until edit mode is entered.
        for (int side = 0; side < 2; side++) for (int band = 0; band < labels.length; band++)
        {
            labels[band][side].setEnabled(false);
        }

        // Supplies the per-frequency minimum test level used below to choose how low values are
        // shown.
        HearingTest test = new FullHearingTest(Ear.Left, false);

        for (Channel side : selection.sides())
        {
            int i = side == Channel.Left ? 0 : 1;
            HearingDevice dev = selection.settingFor(side);

            // Still read data to be able to display it
            ThresholdMap audiogram;
            boolean usingMedian = false;
            boolean empty = true;
            // -10 marks a band without a stored value
            for (int band = 0; band < HearingDevice.bandFrequencies.length; band++)
            {
                if (dev.audiogramValues[band] != -10)
                {
                    empty = false;
                    break;
                }
            }
            // If every band holds -10 the map stays null and this side's column is left empty.
            if (!empty)
            {
                audiogram = new ThresholdMap();
                for (int band = 0; band < HearingDevice.bandFrequencies.length; band++)
                {
                    if (dev.audiogramValues[band] != -10)
                    {
                        int freq = HearingDevice.bandFrequencies[band];
                        Threshold thres;
                        // -20 marks a band without response
                        if (dev.audiogramValues[band] == -20)
                            thres = new Threshold(freq, 80f, false, true);
                        else
                            thres = new Threshold(freq, dev.audiogramValues[band]);
                        // Bands holding -10 get no entry, so the map can have gaps that the
                        // display loop fills from levelAt.
                        audiogram.put(freq, thres);
                    }
                }
                // Set only when the array has an element after the band values and that element is
                // 1; it makes values at or below the minimum show as plain numbers.
                usingMedian = dev.audiogramValues.length > HearingDevice.bandFrequencies.length &&
                        dev.audiogramValues[HearingDevice.bandFrequencies.length] == 1;
            }
            else
            {
                audiogram = null;
            }

            if (audiogram != null) for (int band = 0; band < labels.length; band++)
            {
                int freq = HearingDevice.bandFrequencies[band];
                Threshold thres = audiogram.get(freq);
                int minimum = test.getMinimumTestLevel(freq);
                int maximum = test.getMaximumTestLevel(freq);
                int dBHL;
                // A band without its own threshold is shown in green with the map's levelAt value
                // for that frequency, marking it as not directly stored.
                if (thres == null)
                {
                    labels[band][i].setTextColor(getContext().getResources().getColor(android.R.color.holo_green_dark));
                    dBHL = Math.round(audiogram.levelAt(freq));
                }
                else if (thres.clipped)
                {
                    // -1 sends a clipped threshold into the below-minimum branch, where any
                    // negative value prints NR, as long as the minimum test level is not below -1.
                    dBHL = -1;
                }
                else
                {
                    dBHL = Math.round(thres.level);
                }
                // Example: with a minimum of 10, a level of 5 shows as "≤ 10", or as "5" when the
                // median flag is set; a level of 15 always shows as "15".
                if (dBHL <= minimum)
                {
                    if (dBHL < 0) labels[band][i].setText("NR");
                    else if (usingMedian) labels[band][i].setText(String.valueOf(dBHL));
                    else                  labels[band][i].setText(String.format("\u2264 %d", minimum));
                }
                else labels[band][i].setText(String.valueOf(dBHL));
            }
        }
    }

    public View.OnClickListener okListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Without edit mode nothing could have been changed, so the dialog closes without
            // writing to any device.
            if (!editMode)
            {
                AudiogramDialog.this.dismiss();
                return;
            }

            // Threshold maps indexed by the ear's ordinal
            List<ThresholdMap> newAudiogram = new ArrayList<>(3);
            // Three maps are made up front; only the ones at the Ear.Left and Ear.Right ordinals
            // are filled.
            for (int i = 0; i < 3; i++) newAudiogram.add(new ThresholdMap());
            boolean isValid = true;

            for (Channel side : selection.sides())
            {
                int i = side == Channel.Left ? 0 : 1;
                ThresholdMap audiogram = newAudiogram.get((side == Channel.Left ? Ear.Left : Ear.Right).ordinal());
                for (int band = 0; band < labels.length; band++)
                {
                    String label = labels[band][i].getText().toString();
                    // Empty fields are skipped and their band is left out of the map; any other
                    // text must parse as a whole integer, so a shown "NR" or "≤ 10" left in place
                    // makes the input invalid.
                    if (label.length() > 0)
                    {
                        try
                        {
                            int dBHL = Integer.parseInt(label);
                            int freq = HearingDevice.bandFrequencies[band];
                            audiogram.put(freq, new Threshold(freq, dBHL));
                        }
                        catch (NumberFormatException ex)
                        {
                            // The break only leaves the band loop; the required-band check below
                            // still runs for this side, and isValid stays false either way.
                            isValid = false;
                            break;
                        }
                    }
                }
                // Each selected side must have values at 500, 1000 and 4000 Hz; for example, a
                // side with only 250 and 500 filled ends validation at once.
                if (audiogram.get(500) == null || audiogram.get(1000) == null || audiogram.get(4000) == null)
                {
                    isValid = false;
                    break;
                }
            }

            // Devices are written only after every selected side has passed, so a failure leaves
            // all devices as they were.
            if (!isValid)
            {
                String msg = getContext().getString(R.string.parse_error);
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                // The dialog stays open so the typed values can be corrected.
                return;
            }
            else for (Channel side : selection.sides())
            {
                HearingDevice dev = selection.settingFor(side);
                // The map is fetched by the same ear ordinal used when filling it, so each device
                // gets its own side's values.
                ThresholdMap audiogram = newAudiogram.get((side == Channel.Left ? Ear.Left : Ear.Right).ordinal());
                AudiogramWriter.write(dev, audiogram, true);
                // Switches the device to profile 4 before the profile characteristic is written,
                // after the audiogram has been written.
                dev.profileValue = 4;
                dev.writeCharacteristic(GattUuid.Profile);
                dev.save();
            }
            AudiogramDialog.this.dismiss();
        }
    };
}
