/*
 * Supplies the six-frequency list for the two-phase test. HearingTest's constructor calls
 * loadFrequencies before choosing the first frequency, and nextFrequency reads earlier thresholds
 * to skip 250, 2000 or 6000 Hz, so list order matters.
 */
package app.rennorio;

public class FullHearingTest extends HearingTest {

    @Override
    public void loadFrequencies() {
        // Clearing first keeps a repeat call from duplicating entries.
        frequencies.clear();
        if (HearingTest.USING_FOAM) {
            // Arguments are frequency, label, start, minimum and maximum intensity; 500 and 1k
            // come before 250 because nextFrequency reads their thresholds to decide the skip.
            frequencies.add(new FrequencyConfig(1000, "1k", 78, 15, 99));
            frequencies.add(new FrequencyConfig(500, "500", 66, 15, 90));
            frequencies.add(new FrequencyConfig(250, "250", 66, 15, 90));
            frequencies.add(new FrequencyConfig(4000, "4k", 78, 15, 99));
            frequencies.add(new FrequencyConfig(2000, "2k", 78, 15, 99));
            frequencies.add(new FrequencyConfig(6000, "6k", 78, 15, 99));
        } else {
            frequencies.add(new FrequencyConfig(1000, "1k", 78, 15, 99));
            frequencies.add(new FrequencyConfig(500, "500", 66, 15, 90));
            frequencies.add(new FrequencyConfig(250, "250", 66, 15, 90));
            frequencies.add(new FrequencyConfig(4000, "4k", 78, 15, 99));
            frequencies.add(new FrequencyConfig(2000, "2k", 78, 15, 99));
            frequencies.add(new FrequencyConfig(6000, "6k", 78, 15, 99));

        }
    }

    public FullHearingTest(Ear firstEar, Boolean singleEar) {
        // True enables phase two, the staircase refinement after each phase one threshold.
        super(firstEar, singleEar, true);
    }

}
