/*
 * Holds one ThresholdMap per ear slot, plus a flag that HearingTest sets once thresholds are
 * post-processed. HearingTest picks a map with currentEar.ordinal(), so slot order follows the Ear
 * enum.
 */
package app.rennorio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Audiogram implements Serializable {

    public boolean complete;

    public Audiogram()
    {
        // Prepopulate the threshold maps for some iterating convenience
        thresholdMaps = new ArrayList<ThresholdMap>(3);
        // Three maps so that indexes 0 to 2 line up with the Left, Right and Both ordinals.
        for(int i = 0; i < 3; i++)
            thresholdMaps.add(new ThresholdMap());
    }

    public List<ThresholdMap> thresholdMaps;

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(128);
        Ear[] ears = Ear.values();
        int idx = 0;
        for(ThresholdMap thresholdMap : thresholdMaps)
        {
            // Each map is labelled with the Ear value at the same index.
            result.append(ears[idx]);
            result.append(": ");
            // HashMap iteration order, so frequencies print in no fixed order.
            for(Threshold t : thresholdMap.values())
            {
                result.append(t.frequency);
                result.append("Hz = ");
                result.append(t.level);
                result.append(", ");
            }
            result.append("\n");
            idx++;
        }
        return result.toString();
    }

}
