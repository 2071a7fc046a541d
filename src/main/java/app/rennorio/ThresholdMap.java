package app.rennorio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Maps frequency in Hz to Threshold and answers level queries at any frequency, returning an exact
 * match or linearly interpolating between the nearest measured neighbours.
 */
public class ThresholdMap extends HashMap<Integer, Threshold> implements Serializable {

    public float levelAt(int frequency)
    {
        // First check for exact frequency
        if(this.containsKey(frequency))
            return this.get(frequency).level;
        else
        {
            // We will have to interpolate the level
            // Figure out the two frequencies we fall between
            ArrayList<Integer> freqs = new ArrayList<Integer>(this.keySet());
            // HashMap keys have no order, so sorting is needed to find the neighbours.
            Collections.sort(freqs);

            int lastFreqMeasured = 0;
            float lastLevel = 0;

            for(int f : freqs)
            {
                if(frequency < f)
                {
                    // Below the lowest measured frequency, that lowest level is returned as is.
                    if(lastFreqMeasured == 0)
                        return this.get(f).level; // Can't interpolate
                    else
                    {
                        // Interpolate level
                        float adjLevel = this.get(f).level;
                        // Example: 1000 Hz at 20 and 2000 Hz at 40, query 1500 gives 20 + (500 *
                        // 20) / 1000 = 30.
                        return  lastLevel + (((frequency - lastFreqMeasured)*(adjLevel - lastLevel)) / (f - lastFreqMeasured));
                    }
                }
                else
                {
                    lastFreqMeasured = f;
                    lastLevel = this.get(f).level;
                }
            }
            // Above the highest frequency this is the highest level; an empty map gives 0.
            return lastLevel;
        }
    }
}
