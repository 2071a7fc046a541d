package shared.audiogram;

import app.bluetooth.scan.GattUuid;
import app.bluetooth.scan.HearingDevice;
import app.rennorio.Threshold;
import app.rennorio.ThresholdMap;

/**
 * Stores an audiogram in a device and writes it to the device.
 */
public final class AudiogramWriter {

    /**
     * Fills the device's audiogram values, one per entry of HearingDevice.bandFrequencies: the
     * threshold level, -20 for a threshold without response, -10 for a band not in the map. The
     * value after the bands is 1 for an audiogram whose values are shown as they are (median) and
     * 0 otherwise. Then writes the Audiogram characteristic.
     */
    public static void write(HearingDevice device, ThresholdMap audiogram, boolean usingMedian) {
        int bands = HearingDevice.bandFrequencies.length;
        for (int band = 0; band < bands; band++) {
            Threshold threshold = audiogram.get(HearingDevice.bandFrequencies[band]);
            // Checked before clipped so a missing band never dereferences null.
            if (threshold == null) {
                device.audiogramValues[band] = -10;
            } else if (threshold.clipped) {
                device.audiogramValues[band] = -20;
            } else {
                // Rounds to the nearest whole level, for example 42.5 becomes 43.
                device.audiogramValues[band] = Math.round(threshold.level);
            }
        }
        // audiogramValues needs at least bands + 1 entries; this slot is one past the last band.
        device.audiogramValues[bands] = usingMedian ? 1 : 0;

        // writeCharacteristic encodes the values and writes them to the device.
        device.writeCharacteristic(GattUuid.Audiogram);
    }
}
