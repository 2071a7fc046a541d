/*
 * Pins the staircase behaviour of FullHearingTest and QuickHearingTest. A string of H (heard) and
 * M (missed) responses is fed to updateProcess one at a time, and the tests read back
 * CurrentIntensity, phase, current ear and frequency, progress, and the Threshold saved in the
 * Audiogram. Other tests set frequencyIndex and thresholds directly to check which frequency
 * nextFrequency picks, how PostProcessThresholds adjusts levels, and how ThresholdMap
 * interpolates. USING_FOAM is a static flag shared by all tests, so it is reset after each one.
 */
package app.rennorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class HearingTestTest {

    @After
    public void noFoam() {
        // Resets the static flag so a test that set it cannot change the frequencies or levels
        // seen by later tests.
        HearingTest.USING_FOAM = false;
    }

    /**
     * Returns what the last updateProcess call returned; an empty string returns true without
     * calling it.
     */
    private static boolean answer(HearingTest t, String responses) {
        boolean more = true;
        for (char c : responses.toCharArray())
            more = t.updateProcess(c == 'H');
        return more;
    }

    private static Threshold at(HearingTest t, Ear ear, int frequency) {
        // Threshold maps are indexed by Ear ordinal, so index 0 is Left and index 1 is Right, in
        // the order Audiogram.toString lists them.
        return t.TestAudiogram.thresholdMaps.get(ear.ordinal()).get(frequency);
    }

    @Test
    public void fullTestStaircaseBothPhasesAndEars() {
        FullHearingTest t = new FullHearingTest(Ear.Left, false);
        answer(t, "MM");
        assertEquals(90, t.CurrentIntensity);
        t.RestartFrequency();
        // RestartFrequency goes back to 78 after two misses had raised the level to 90, and a
        // single miss right after the restart leaves it at 78.
        assertEquals(78, t.CurrentIntensity);
        assertTrue(answer(t, "M"));
        assertEquals(78, t.CurrentIntensity);
        answer(t, "MHM");
        // After M, H, M the 1000 Hz threshold is saved at 90 and the test enters phase two at 81.
        // H then M saves 81 and moves to 500 Hz at 66, which counts as 8 percent of progress.
        assertEquals(90f, at(t, Ear.Left, 1000).level, 0);
        assertEquals(HearingTest.TestPhase.PhaseTwo, t.phase);
        assertEquals(81, t.CurrentIntensity);
        answer(t, "HM");
        assertEquals(81f, at(t, Ear.Left, 1000).level, 0);
        assertEquals(500, t.getCurrentFrequency());
        assertEquals(66, t.CurrentIntensity);
        assertEquals(8, t.getOverallProgress());

        answer(t, "HHMHH");
        assertEquals(27f, at(t, Ear.Left, 500).level, 0);
        assertEquals(18, t.CurrentIntensity);
        answer(t, "MMH");
        assertEquals(36f, at(t, Ear.Left, 500).level, 0);
        assertEquals(4000, t.getCurrentFrequency());

        answer(t, "HHHHM");
        assertEquals(18, t.CurrentIntensity);
        answer(t, "H");
        // At 4000 Hz, four heard responses bring the level down to 18, and one more records 15 and
        // moves on to 2000 Hz.
        assertEquals(15f, at(t, Ear.Left, 4000).level, 0);
        assertEquals(2000, t.getCurrentFrequency());

        answer(t, "MMMMM");
        // Five misses at 2000 Hz mark the threshold clipped at 99 and move on to 6000 Hz, still in
        // phase one.
        assertTrue(at(t, Ear.Left, 2000).clipped);
        assertEquals(99f, at(t, Ear.Left, 2000).level, 0);
        assertEquals(6000, t.getCurrentFrequency());
        assertEquals(HearingTest.TestPhase.PhaseOne, t.phase);

        assertTrue(answer(t, "HHHHH"));
        assertEquals(15f, at(t, Ear.Left, 6000).level, 0);
        // Finishing 6000 Hz on the left ear moves to the right ear at 1000 Hz and 78, at 50
        // percent progress.
        assertEquals(Ear.Right, t.getCurrentEar());
        assertEquals(1000, t.getCurrentFrequency());
        assertEquals(78, t.CurrentIntensity);
        assertEquals(50, t.getOverallProgress());
    }

    @Test
    public void phaseTwoHeardDownToTheMinimumAndRestartsInPhaseTwo() {
        FullHearingTest t = new FullHearingTest(Ear.Left, false);
        answer(t, "HMHMH");
        assertEquals(HearingTest.TestPhase.PhaseTwo, t.phase);
        assertEquals(57, t.CurrentIntensity);
        // Eight more heard responses from 57 end with 15 stored for 1000 Hz.
        answer(t, "HHHHHHHH");
        assertEquals(15f, at(t, Ear.Left, 1000).level, 0);
        assertEquals(500, t.getCurrentFrequency());

        answer(t, "HMHMH");
        assertEquals(HearingTest.TestPhase.PhaseTwo, t.phase);
        // RestartEar goes back to phase one at 1000 Hz. After the same responses and a
        // RestartFrequency, one more H leaves the level at 54.
        t.RestartEar();
        assertEquals(HearingTest.TestPhase.PhaseOne, t.phase);
        assertEquals(1000, t.getCurrentFrequency());
        answer(t, "HMHMH");
        t.RestartFrequency();
        assertTrue(answer(t, "H"));
        assertEquals(54, t.CurrentIntensity);
    }

    @Test
    public void skipRules() {
        FullHearingTest t = new FullHearingTest(Ear.Left, true);
        ThresholdMap m = t.TestAudiogram.thresholdMaps.get(0);
        m.put(1000, new Threshold(1000, 50));
        m.put(500, new Threshold(500, 30));
        m.put(4000, new Threshold(4000, 55));
        // frequencyIndex is set by hand before each nextFrequency call. With 1000 Hz at 50 and 500
        // Hz at 30, the next tone is 4000 Hz, but audiologist mode goes to 250 Hz starting at 66.
        t.frequencyIndex = 1;
        assertTrue(t.nextFrequency());
        assertEquals(4000, t.getCurrentFrequency());
        t.audiologistMode = true;
        t.frequencyIndex = 1;
        t.nextFrequency();
        assertEquals(250, t.getCurrentFrequency());
        assertEquals(66, t.CurrentIntensity);
        t.audiologistMode = false;

        // With foam, 250 Hz is chosen when 500 Hz is 30 but skipped at 35. It is also skipped with
        // 500 Hz at 15 when 1000 Hz is 70, and from index 3 foam moves on to 2000 Hz.
        HearingTest.USING_FOAM = true;
        t.frequencyIndex = 1;
        t.nextFrequency();
        assertEquals(250, t.getCurrentFrequency());
        m.put(500, new Threshold(500, 35));
        t.frequencyIndex = 1;
        t.nextFrequency();
        assertEquals(4000, t.getCurrentFrequency());
        m.put(500, new Threshold(500, 15));
        m.put(1000, new Threshold(1000, 70));
        t.frequencyIndex = 1;
        t.nextFrequency();
        assertEquals(4000, t.getCurrentFrequency());
        m.put(1000, new Threshold(1000, 50));
        t.frequencyIndex = 3;
        assertTrue(t.nextFrequency());
        assertEquals(2000, t.getCurrentFrequency());
        HearingTest.USING_FOAM = false;

        // Without foam, index 3 with 4000 Hz at 55 returns false, while 4000 Hz at 70 returns
        // true. A 2000 Hz level of 60 then returns false from wherever the previous call left
        // frequencyIndex, and 40 from index 4 goes on to 6000 Hz.
        t.frequencyIndex = 3;
        assertFalse(t.nextFrequency());
        m.put(4000, new Threshold(4000, 70));
        t.frequencyIndex = 3;
        assertTrue(t.nextFrequency());
        m.put(2000, new Threshold(2000, 60));
        assertFalse(t.nextFrequency());
        m.put(2000, new Threshold(2000, 40));
        t.frequencyIndex = 4;
        assertTrue(t.nextFrequency());
        assertEquals(6000, t.getCurrentFrequency());
    }

    @Test
    public void quickTestIsOnePhaseAtOneFrequency() {
        QuickHearingTest q = new QuickHearingTest(Ear.Right, true);
        // Quick test of the right ear only: three H keep it running. The fourth returns false with
        // 15 stored at 1000 Hz, still in phase one with earFinished set, and any further response
        // also returns false.
        assertTrue(answer(q, "HHH"));
        assertFalse(q.updateProcess(true));
        assertEquals(15f, at(q, Ear.Right, 1000).level, 0);
        assertEquals(HearingTest.TestPhase.PhaseOne, q.phase);
        assertTrue(q.earFinished);
        assertFalse(q.updateProcess(true));

        QuickHearingTest both = new QuickHearingTest(Ear.Left, false);
        // Testing both ears, four H finish the left ear and move to the right at 1000 Hz while
        // still returning true.
        assertTrue(answer(both, "HHHH"));
        assertEquals(Ear.Right, both.getCurrentEar());
        assertEquals(1000, both.getCurrentFrequency());
    }

    @Test
    public void postProcessing() {
        FullHearingTest t = new FullHearingTest(Ear.Left, false);
        ThresholdMap left = t.TestAudiogram.thresholdMaps.get(0), right = t.TestAudiogram.thresholdMaps.get(1);
        left.put(250, new Threshold(250, 50));
        left.put(500, new Threshold(500, 30));
        left.put(1000, new Threshold(1000, 40));
        right.put(500, new Threshold(500, 30));
        right.put(1000, new Threshold(1000, 10));
        right.put(4000, new Threshold(4000, 18));
        right.put(6000, new Threshold(6000, 15));
        // PostProcessThresholds marks the audiogram complete and lowers some levels. Left 500 Hz
        // goes from 30 to 24 and right 500 Hz from 30 to 22; right 1000 Hz goes from 10 to 6, 4000
        // Hz from 18 to 12 and 6000 Hz from 15 to 6, while left 250 Hz stays 50.
        t.PostProcessThresholds();
        assertTrue(t.TestAudiogram.complete);
        assertEquals(50f, left.levelAt(250), 0);
        assertEquals(24f, left.levelAt(500), 0);
        assertEquals(22f, right.levelAt(500), 0);
        assertEquals(6f, right.levelAt(1000), 0);
        assertEquals(12f, right.levelAt(4000), 0);
        assertEquals(6f, right.levelAt(6000), 0);

        // With foam, the 250 Hz level of 60 becomes 52 while 500 Hz stays 40.
        HearingTest.USING_FOAM = true;
        FullHearingTest foam = new FullHearingTest(Ear.Left, false);
        ThresholdMap m = foam.TestAudiogram.thresholdMaps.get(0);
        m.put(250, new Threshold(250, 60));
        m.put(500, new Threshold(500, 40));
        m.put(1000, new Threshold(1000, 50));
        foam.PostProcessThresholds();
        assertEquals(52f, m.levelAt(250), 0);
        assertEquals(40f, m.levelAt(500), 0);
    }

    @Test
    public void thresholdMapInterpolationAndAudiogramText() {
        ThresholdMap m = new ThresholdMap();
        // An empty map returns 0.
        assertEquals(0f, m.levelAt(1000), 0);
        m.put(4000, new Threshold(4000, 60));
        m.put(1000, new Threshold(1000, 20));
        m.put(2000, new Threshold(2000, 40));
        assertEquals(40f, m.levelAt(2000), 0);
        // Between stored points the level is linear, so 1500 Hz lies halfway from 20 to 40 and
        // gives 30. Outside them the nearest end holds: 20 below 1000 Hz and 60 above 4000 Hz.
        assertEquals(30f, m.levelAt(1500), 0);
        assertEquals(50f, m.levelAt(3000), 0);
        assertEquals(20f, m.levelAt(250), 0);
        assertEquals(60f, m.levelAt(8000), 0);

        Audiogram a = new Audiogram();
        a.thresholdMaps.get(1).put(1000, new Threshold(1000, 20));
        // toString lists Left, Right and Both on separate lines, each entry written as frequency,
        // Hz = level and a trailing comma.
        assertEquals("Left: \nRight: 1000Hz = 20.0, \nBoth: \n", a.toString());
    }
}
