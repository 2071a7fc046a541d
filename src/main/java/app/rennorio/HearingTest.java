package app.rennorio;

import android.annotation.SuppressLint;

import app.common.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays") public abstract class HearingTest {

    public static boolean USING_FOAM = Constants.foamDefault;

    public TestPhase phase;
    public StepState stepState;

    public int CurrentIntensity;
    public int responseCount;

    public boolean twoPhaseEnabled = true;
    public boolean audiologistMode = false;
    public Ear firstEar;
    public Ear currentEar;
    public boolean singleEar;
    public Map<Ear, HashMap<Integer, FrequencyResults>> earResults = new HashMap<>();

    public List<StepSize> stepSizes = new ArrayList<>();
    public short stepSizeIndex = 0;

    public List<FrequencyConfig> frequencies = new ArrayList<>();
    public short frequencyIndex = -1;
    public boolean earFinished = false;
    public Audiogram TestAudiogram = new Audiogram();

    /**
     * loadFrequencies runs before twoPhase and singleEar are assigned, so subclasses must not
     * depend on those there.
     */
    public HearingTest(Ear firstEar, Boolean singleEar, Boolean twoPhase)
    {
        earResults.put(Ear.Left, new HashMap<Integer, FrequencyResults>());
        earResults.put(Ear.Right, new HashMap<Integer, FrequencyResults>());

        // Each StepSize is (size, heardIndex, unheardIndex, heardSize, unheardSize); an index of
        // -1 or 0 means no transition, a size of 0 keeps the current size.
        stepSizes.add(new StepSize(0, 1, 2, -24, 12));
        stepSizes.add(new StepSize(-21, -1, 3, 0, 15));
        stepSizes.add(new StepSize(-6, -1, 4, 0, 6));
        stepSizes.add(new StepSize(-9, -1, 4, 0, 6));

        stepSizes.add(new StepSize(6, -1, -1, 0, 0));

        loadFrequencies();

        this.twoPhaseEnabled = twoPhase;
        this.singleEar = singleEar;
        // Runs before currentEar is set, so currentEar is still null; with 250 or 2000 as the
        // first frequency the lookups would fail.
        nextFrequency();
        this.firstEar = firstEar;
        this.currentEar = firstEar;
        this.phase = TestPhase.PhaseOne;
    }

    /**
     * Mutates thresholds in place and marks the audiogram complete; run once after both ears
     * finish.
     */
    public void PostProcessThresholds()
    {
        for(HashMap<Integer, Threshold> map : TestAudiogram.thresholdMaps) {

            if(map.size() == 0)
                continue;

            if (USING_FOAM) {

                // FOAM tips: cap 250Hz at 500Hz + 12dB

                Threshold t = map.get(250);
                if (t != null) {
                    // Assumes 500Hz exists whenever 250Hz was measured.
                    t.level = Math.min(t.level, map.get(500).level + 12);
                }
            } else {

                // Lower 500Hz by 6dB (not below 0) and cap it at 1kHz + 12dB
                Threshold t = map.get(500);
                // Assumes both 500Hz and 1000Hz exist in every non-empty map. Example: 500=30,
                // 1000=10 gives min(24, 22) = 22.
                t.level = Math.min(Math.max(t.level - 6, 0), map.get(1000).level + 12);
            }

            // Adjust thresholds within 6dB of the minimum test level when an adjacent frequency
            // is also within 6dB of its minimum test level.

            // Sort frequencies in descending order - so we can evaluate adjacent frequencies (higher then lower)
            ArrayList<Integer> freqs = new ArrayList<>(frequencies.size());
            for(Map.Entry<Integer, Threshold> e : map.entrySet())
                freqs.add(e.getKey());
            // Descending order makes i-1 the next higher and i+1 the next lower measured
            // frequency, not necessarily adjacent in the config list.
            Collections.sort(freqs, Collections.reverseOrder());

            for (int i = 0; i < freqs.size(); i++) {

                Threshold current = map.get(freqs.get(i));

                boolean adjacentClipped = false;

                if (i > 0) {
                    // If this isn't the first threshold, get the adjacent threshold (higher frequency)
                    Threshold adjHigh = map.get(freqs.get(i - 1));
                    Boolean exceededMclHigher = adjHigh.level > (getMinimumTestLevel(adjHigh.frequency) + 6);
                    if (!exceededMclHigher)
                        adjacentClipped = true;
                }

                if (i < freqs.size() - 1) {
                    // Not the last Frequency so get next one (lower frequency)
                    Threshold adjLow = map.get(freqs.get(i + 1));
                    Boolean exceededMclLower = adjLow.level > (getMinimumTestLevel(adjLow.frequency) + 6);
                    if (!exceededMclLower)
                        adjacentClipped = true;
                }

                // Adjust level if this threshold and an adjacent threshold are both within 6dB of their minimum

                Boolean exceededMcl = current.level > (getMinimumTestLevel(current.frequency) + 6);
                if (!exceededMcl) {
                    if (adjacentClipped) {
                        // With minimum 15 and level 18 this yields max(18-15+9, 6) = 12. Levels
                        // already adjusted earlier in the loop feed into later neighbour checks.
                        current.level = Math.max(current.level - getMinimumTestLevel(current.frequency) + (current.level - 9), 6);
                    }
                }
            }

        }

        TestAudiogram.complete = true;
    }

    /**
     * Only Left and Right maps are cleared; the Both map is left as is.
     */
    public void RestartProcess()
    {
        earResults.get(Ear.Left).clear();
        earResults.get(Ear.Right).clear();
        TestAudiogram.thresholdMaps.get(0).clear();
        TestAudiogram.thresholdMaps.get(1).clear();

        this.currentEar = this.firstEar;
        RestartEar();
    }

    /**
     * After phase one at a frequency, a two-phase test runs the phase-two staircase unless the
     * threshold was clipped; otherwise moves to the next frequency, then the second ear. Returns
     * false only when testing is over.
     */
    public final boolean advance()
    {
        if(phase == TestPhase.PhaseOne && twoPhaseEnabled)
        {
            Threshold lastThreshold = TestAudiogram.thresholdMaps.get(currentEar.ordinal()).get(getCurrentFrequency());
            if(lastThreshold != null && !lastThreshold.clipped)
            {
                boolean ok = false;

                stepState = new StepState();
                stepState.startLevel = (int)lastThreshold.level;
                stepState.steps = 0;
                stepState.threshold = lastThreshold;
                stepState.direction = Direction.Uninitialized;
                phase = TestPhase.PhaseTwo;
                // stepStaircase with Uninitialized direction always returns true, so this path
                // always stays on the frequency.
                ok = stepStaircase(false);

                if(ok)
                    return true;
            }
        }

        phase = TestPhase.PhaseOne;
        stepState = null;
        if(!nextFrequency())
        {
            // Can't advance frequency, advance ear if necessary
            boolean earFinished = true;
            // The local earFinished shadows the field; only the else branch sets the field.
            if(currentEar == firstEar && !singleEar)
            {
                currentEar = (currentEar == Ear.Left ? Ear.Right : Ear.Left);
                frequencyIndex = -1; // Start over at first frequency
                // Restarting the second ear can reach 250 or 2000 checks that read that ear's 500,
                // 1000 and 4000 thresholds before they exist.
                nextFrequency();
                earFinished = false;
            }
            else
                this.earFinished = true;
            if(earFinished)
                return false;
        }
        return true;
    }
    /**
     * Returns false both at the end of the list and when 2000 or 6000 is skipped; a skip ends the
     * ear rather than moving on, since they are last in the full list order.
     */
    public final boolean nextFrequency()
    {
        frequencyIndex++;

        if(frequencyIndex >= frequencies.size())
            return false;

        if (frequencies.get(frequencyIndex).frequency == 250) {

            // Skip 250Hz outside audiologist mode; FOAM tips only skip it when 500Hz is at its
            // minimum test level or no more than 15dB below 1kHz
            float f500 = TestAudiogram.thresholdMaps.get(currentEar.ordinal()).get(500).level;
            float f1000 = TestAudiogram.thresholdMaps.get(currentEar.ordinal()).get(1000).level;

            if (!audiologistMode &&
                    (!USING_FOAM ||
                    f500 == getMinimumTestLevel(500) ||
                    f1000 - f500 <= 15)



                    ) {
                // Skip 250 frequency
                frequencyIndex++;
            }
        }

        if (frequencies.get(frequencyIndex).frequency == 2000) {

            // We don't need to do 2000 if 1k ~= 4k +/- 15db
            // FOAM tips should always test 2k
            float f1000 = TestAudiogram.thresholdMaps.get(currentEar.ordinal()).get(1000).level;
            float f4000 = TestAudiogram.thresholdMaps.get(currentEar.ordinal()).get(4000).level;

            if (!USING_FOAM &&
                    f1000 > 0 &&
                    f4000 > 0 &&
                    Math.abs(f4000 - f1000) < 15) {
                return false;
            }
        }

        if (frequencies.get(frequencyIndex).frequency == 6000) {
            // We don't need to do 6k if 2k ~= 4k +/- 15db
            float f2000 = TestAudiogram.thresholdMaps.get(currentEar.ordinal()).get(2000).level;
            float f4000 = TestAudiogram.thresholdMaps.get(currentEar.ordinal()).get(4000).level;

            if (f2000 > 0 &&
                    f4000 > 0 &&
                    Math.abs(f4000 - f2000) < 15) {
                return false;
            }
        }

        // Phase one restarts at step-size state 0 and the frequency's start intensity.
        stepSizeIndex = 0;
        responseCount = 0;
        CurrentIntensity = frequencies.get(frequencyIndex).startIntensity;
        return true;
    }

    public void setCurrentEar(Ear ear)
    {
        currentEar = ear;
    }

    public boolean updateProcess(boolean heard)
    {
        if(earFinished)
            return false;

        // Store the response
        if(!earResults.get(currentEar).containsKey(currentFrequency().frequency))
            earResults.get(currentEar).put(currentFrequency().frequency, new FrequencyResults());
        Map<Integer, ResponseCount> levelMap = earResults.get(currentEar).get(currentFrequency().frequency).counts;
        if(!levelMap.containsKey(CurrentIntensity))
            levelMap.put(CurrentIntensity, new ResponseCount());

        levelMap.get(CurrentIntensity).presented++;
        if (heard)
            levelMap.get(CurrentIntensity).heard ++;

        responseCount++;

        if(!heard) {
            // A miss at the start intensity on the first presentation is repeated once without
            // stepping.
            if(phase == TestPhase.PhaseOne && responseCount == 1) {

                // In phase one, repeat the tone the first time it is not heard at the start intensity

                int current = getCurrentFrequency();
                int startIntensity = 0;
                for (FrequencyConfig conf : frequencies) {
                    if (conf.frequency == current) {
                        startIntensity = conf.startIntensity;
                        break;
                    }
                }
                if (CurrentIntensity == startIntensity) {
                    return true;
                }
            }
            // responseCount was just incremented, so it is never below 1 here and this never
            // returns.
            if(phase == TestPhase.PhaseTwo && responseCount < 1)
            {
                return true;
            }
        }
        // The following rules decide a phase-one threshold in order: miss at max, heard at min, a
        // miss with a hit 3 or 6 dB higher, a hit with a miss 3 or 6 dB lower; otherwise step.
        responseCount = 0; // Reset the response count

        if(phase == TestPhase.PhaseTwo)
            return stepStaircase(heard);

        float fMaxIntensity = currentFrequency().maxIntensity;
        float fMinIntensity = frequencies.get(frequencyIndex).minIntensity;

        if(!heard && CurrentIntensity >= fMaxIntensity)
        {
            // Not heard at the maximum level
            TestAudiogram.thresholdMaps.get(currentEar.ordinal()).put(getCurrentFrequency(), new Threshold(getCurrentFrequency(), fMaxIntensity, false, true));
        }

        else if(heard && CurrentIntensity <= fMinIntensity)
        {
            // At the lowest it can go
            TestAudiogram.thresholdMaps.get(currentEar.ordinal()).put(getCurrentFrequency(), new Threshold(getCurrentFrequency(), fMinIntensity));
        }

        else if(!heard && (
                (earResults.get(getCurrentEar()).get(getCurrentFrequency()).counts.containsKey(CurrentIntensity + 6) &&
                earResults.get(getCurrentEar()).get(getCurrentFrequency()).counts.get(CurrentIntensity + 6).heard > 0)
                ||
                (earResults.get(getCurrentEar()).get(getCurrentFrequency()).counts.containsKey(CurrentIntensity + 3) &&
                earResults.get(getCurrentEar()).get(getCurrentFrequency()).counts.get(CurrentIntensity + 3).heard > 0)
        ))
        {
            // Not heard here, but heard 3 or 6dB higher
            TestAudiogram.thresholdMaps.get(currentEar.ordinal()).put(getCurrentFrequency(), new Threshold(getCurrentFrequency(), lowestHeardIntensity()));
        }

        else if(heard && (
                (earResults.get(getCurrentEar()).get(getCurrentFrequency()).counts.containsKey(CurrentIntensity - 6) &&
                earResults.get(getCurrentEar()).get(getCurrentFrequency()).counts.get(CurrentIntensity - 6).heard == 0)
                ||
                (earResults.get(getCurrentEar()).get(getCurrentFrequency()).counts.containsKey(CurrentIntensity - 3) &&
                earResults.get(getCurrentEar()).get(getCurrentFrequency()).counts.get(CurrentIntensity - 3).heard == 0))
        )
        {
            // Heard here, but not heard 3 or 6dB lower
            TestAudiogram.thresholdMaps.get(currentEar.ordinal()).put(getCurrentFrequency(), new Threshold(getCurrentFrequency(), lowestHeardIntensity()));
        }

        else
        {
            int nextStepSize = stepSizes.get(stepSizeIndex).size;
            if(!heard && currentStepSize().unheardIndex > 0)
            {
                if(currentStepSize().unheardSize != 0)
                    nextStepSize = currentStepSize().unheardSize;
                // Index moves before the heard check reads currentStepSize, but both branches are
                // exclusive by heard.
                stepSizeIndex = (short)currentStepSize().unheardIndex;
            }
            // If heard, follow the heard transition of the current step size if it has one
            if (heard && currentStepSize().heardIndex > 0) {
                if(currentStepSize().heardSize != 0)
                    nextStepSize = currentStepSize().heardSize;
                stepSizeIndex = (short)currentStepSize().heardIndex;
            }

            // Bump the intensity based on the size
            CurrentIntensity += nextStepSize;
            if(CurrentIntensity < fMinIntensity)
                CurrentIntensity = (int)fMinIntensity;
            if(CurrentIntensity > fMaxIntensity)
                CurrentIntensity = (int)fMaxIntensity;

            return true; // We aren't done with this frequency
        }

        return advance();

    }

    /**
     * Array must hold at least 6 entries; index i is the config list position, not a fixed
     * frequency.
     */
    public void GetFrequenciesTested(boolean[] frequenciesTested)
    {
        // Mark the first 6 frequencies up to the current one as tested, or all once the ear is finished
        for(int i = 0; i < 6; i++)
        {
            if(earFinished || frequencyIndex >= i)
                frequenciesTested[i] = true;
            else
                frequenciesTested[i] = false;
        }
    }

    public void RestartEar()
    {
        // Clear all the results for the current ear
        earFinished = false;
        earResults.get(currentEar).clear();
        TestAudiogram.thresholdMaps.get(currentEar.ordinal()).clear();
        phase = TestPhase.PhaseOne;
        stepState = null;
        frequencyIndex = -1;
        nextFrequency();
    }

    /**
     * Throws if no response was stored yet for the current frequency. Stepping back one index lets
     * nextFrequency reload it with its start intensity and skip rules.
     */
    public void RestartFrequency()
    {
        // Delete the responses recorded for the current frequency, and stay on the same one
        earResults.get(currentEar).get(currentFrequency().frequency).counts.clear();

        // Delete from the audiogram the threshold recorded for the current frequency, and stay on the same one
        TestAudiogram.thresholdMaps.get(currentEar.ordinal()).remove(currentFrequency().frequency);

        phase = TestPhase.PhaseOne;
        stepState = null;
        frequencyIndex--;
        nextFrequency();
    }

    // Lowest intensity heard at least once for the current frequency, or 100 if none was heard
    public final int lowestHeardIntensity()
    {
        // 100 is above every configured maximum, so it marks that nothing was heard.
        int lowest = 100;
        Map<Integer, ResponseCount> levelMap = earResults.get(currentEar).get(currentFrequency().frequency).counts;
        for(int k : levelMap.keySet())
        {
            if(k < lowest && levelMap.get(k).heard > 0)
                lowest = k;
        }
        return lowest;
    }

    public abstract void loadFrequencies();

    /**
     * Phase-two staircase around the phase-one level: down in 6 dB steps while heard, up in 6 dB
     * steps if the first step down is missed. Writes into the shared Threshold object.
     */
    public final boolean stepStaircase(boolean heard)
    {
        StepState s = this.stepState;
        if(s.direction == Direction.Uninitialized)
        {
            // First step: start 9dB below the phase one threshold, but not below the minimum test level
            s.lastLevel = s.startLevel;
            CurrentIntensity = s.lastLevel - 9;
            int minimumTestLevel = getMinimumTestLevel(getCurrentFrequency());
            CurrentIntensity = Math.max(CurrentIntensity, minimumTestLevel);
            // Remember how far the minimum test level pushed the start up
            s.offset = CurrentIntensity - (s.lastLevel - 9);
            s.direction = Direction.GoingDown;
            s.steps = 1;
            return true;
        }

        int minimumTestLevel = getMinimumTestLevel(getCurrentFrequency());
        int maximumTestLevel = getMaximumTestLevel(getCurrentFrequency());

        if(s.direction == Direction.GoingDown)
        {
            if(heard)
            {
                // Don't adjust the offset - simply continue down until we hit bottom
                s.lastLevel = CurrentIntensity;
                if(CurrentIntensity == minimumTestLevel)
                {
                    // We are at the bottom and can't go lower: the minimum level is the threshold
                    s.threshold.level = s.lastLevel;
                    return advance();
                }
                CurrentIntensity -= 6;
                CurrentIntensity = Math.max(CurrentIntensity, minimumTestLevel);
                s.steps++;
                return true;
            }
            else
            {
                // Not heard on the first step down, or after several heard steps down
                if(s.steps == 1)
                {
                    // Not heard on the first step down
                    // Step up before testing up
                    CurrentIntensity = CurrentIntensity - s.offset + 12;
                    CurrentIntensity = Math.min(CurrentIntensity, maximumTestLevel);
                    s.direction = Direction.GoingUp;
                    s.steps = 1;
                    return true;
                }
                else
                {
                    // Record the last heard level as the threshold
                    s.threshold.level = s.lastLevel;
                    return advance();
                }
            }
        }
        else
        {
            // Going up
            if(heard)
            {
                s.lastLevel = CurrentIntensity;
                // Heard on the first step up keeps the phase-one level; later hits record the
                // current intensity.
                s.threshold.level = (s.steps == 1 ? s.startLevel : CurrentIntensity);
                return advance();
            }
            else
            {
                if(CurrentIntensity != maximumTestLevel)
                {
                    CurrentIntensity += 6;
                    CurrentIntensity = Math.min(CurrentIntensity, maximumTestLevel);
                    s.steps++;
                    return true;
                }
                else
                {
                    // At the top and we can't hear this frequency
                    s.threshold.level = CurrentIntensity;
                    // Clipped prevents another phase two if advance revisits this threshold.
                    s.threshold.clipped = true;
                    return advance();
                }
            }
        }

    }

    public String getCurrentFrequencyAsString() {
        return frequencies.get(frequencyIndex).label;
    }

    public final FrequencyConfig currentFrequency() {
        return frequencies.get(frequencyIndex);
    }

    public int getCurrentFrequency() {
        if(frequencyIndex >= 0 && frequencyIndex < frequencies.size())
            return currentFrequency().frequency;
        else
            return -1;
    }

    public Ear getCurrentEar() {
        return(currentEar);
    }

    public int getMaximumTestLevel(int currentFrequency)
    {
        for(FrequencyConfig fc : frequencies)
        {
            if(fc.frequency == currentFrequency)
                return fc.maxIntensity;
        }
        // 99 and 0 are the fallbacks for a frequency not in the config list.
        return 99;
    }
    public int getMinimumTestLevel(int currentFrequency)
    {
        for(FrequencyConfig fc : frequencies)
        {
            if(fc.frequency == currentFrequency)
                return fc.minIntensity;
        }
        return 0;
    }
    public final StepSize currentStepSize()
    {
        return stepSizes.get(stepSizeIndex);
    }

    public int getOverallProgress()
    {
        int progress = getProgressForCurrentEar();
        if(singleEar)
            return progress;
        else
        {
            // Without singleEar, each ear covers half, second ear offset by 50.
            return (progress/2) + (currentEar == firstEar ? 0 : 50);
        }
    }

    public int getProgressForCurrentEar()
    {
        int steps = 0;
        int totalSteps = 0;

        if(twoPhaseEnabled)
        {
            // Each frequency counts as step sizes plus 4 staircase units in two-phase mode;
            // frequencyIndex past the end can push progress over 100.
            totalSteps = (frequencies.size()) * (stepSizes.size() + 4);
            steps = frequencyIndex * (stepSizes.size() + 4);
            if(phase == TestPhase.PhaseOne)
            {
                steps += stepSizeIndex;
            }
            else
            {
                // In phase two all phase one steps count as done; add the staircase progress
                steps += stepSizes.size();
                steps += Math.min(stepState.steps, 2);
                if(stepState.direction == Direction.GoingUp)
                    steps += 2;
            }
        }
        else
        {
            totalSteps = (frequencies.size()) * stepSizes.size();
            steps = frequencyIndex * stepSizes.size();
            steps += stepSizeIndex;
        }

        return(int)((100.0f * steps) / totalSteps);
    }

    public class FrequencyConfig {

        public FrequencyConfig(int frequency, String label, int startIntensity, int minIntensity, int maxIntensity)

        {
            this.frequency = frequency;
            this.label = label;
            this.startIntensity = startIntensity;
            this.minIntensity = minIntensity;
            this.maxIntensity = maxIntensity;
        }
        public int frequency;
        public String label;
        public int startIntensity;
        public int minIntensity;
        public int maxIntensity;
    }

    public enum TestPhase {
        PhaseOne,
        PhaseTwo
    }

    public enum Direction {
        Uninitialized,
        GoingDown,
        GoingUp
    }

    public class ResponseCount {
        public int presented  = 0;
        public int heard = 0;
    }

    public class FrequencyResults {
        public Map<Integer,ResponseCount> counts = new HashMap<>();
    }

    public class StepState {
        public int lastLevel;
        public int startLevel;
        public int offset;
        public int  steps;
        public Threshold threshold;
        public Direction direction;
    }

    public class StepSize {
        public StepSize(int size, int heardIndex, int unheardIndex, int heardSize, int unheardSize)
        {
            this.size = size;
            this.heardIndex = heardIndex;
            this.heardSize = heardSize;
            this.unheardIndex = unheardIndex;
            this.unheardSize = unheardSize;
            
        }
        public int size;
        public int heardIndex;
        public int heardSize;
        public int unheardIndex;
        public int unheardSize;
    }
}
