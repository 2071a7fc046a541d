/*
 * Tests only 1 kHz with phase two disabled, so each ear gets one phase one threshold.
 */
package app.rennorio;

public class QuickHearingTest extends HearingTest {

    @Override
    public void loadFrequencies() {
        frequencies.clear();
        frequencies.add(new FrequencyConfig(1000, "1k", 78, 15, 99));
    }

    public QuickHearingTest(Ear firstEar, Boolean singleEar) {
        super(firstEar, singleEar, false);
    }
}
