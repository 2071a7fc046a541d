/*
 * Holds ten per-band constants in parallel arrays that share one index order: a rising frequency
 * list, then scale, weight, offset, tap, step and shift values for each band.
 */
package app.eq.tables;

public class BandTable {
    /**
     * Every array here has ten entries, so an index that is valid for the frequencies is valid in
     * each of the other arrays as well.
     */
    public static final int[] bandFrequencies = {
            125, 250, 500, 750, 1000, 1500, 2000, 3000, 4000, 6000
    };
    public static final double[] bandLevelScales = {
            0.050, 0.050, 0.050, 0.0525, 0.0550, 0.0715, 0.0715, 0.1100, 0.1100, 0.1100
    };
    public static final double[] bandWeights = {
            0.325, 0.325, 0.350, 0.3525, 0.3585, 0.3585, 0.3575, 0.300, 0.275, 0.220
    };
    public static final double[] bandOffsets = {
        -4.0, -4.0, -2.0, -1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0
    };
    public static final int[] bandTaps = {
            2, 2, 2, 6, 10, 16, 20, 20, 20, 20
    };
    public static final int[] bandSteps = {
            1, 1, 1, 1, 1, 1, 2, 2, 2, 2
    };
    public static final int[] bandShifts = {
            0, 0, 0, 0, 0, 0, -2, -3, -3, -3
    };
}
