/*
 * Mutable holder for a float gain and an int level, both zero until set.
 */
package app.bluetooth.scan;

public class SignalSettings {
    public float gain;
    public int level;
}
