package app.rennorio;

import java.io.Serializable;

/**
 * A level found at one frequency; clipped marks a level capped at the maximum with no response.
 */
public class Threshold implements Serializable {

    public int frequency;

    public float level;
    public boolean clipped;

    public Threshold(int freq, float level)
    {
        this.frequency = freq;
        this.level = level;
        this.clipped = false;
    }
    /**
     * heardAtLevel is not stored; maxLevelExceeded becomes clipped.
     */
    public Threshold(int freq, float level, boolean heardAtLevel, boolean maxLevelExceeded)
    {
        this.frequency = freq;
        this.level = level;
        this.clipped = maxLevelExceeded;
    }
}
