package app.bluetooth.scan;

/**
 * Last battery reading of a device, decoded from the BatteryLevel characteristic.
 */
public class BatteryState {
    /**
     * Charge in percent.
     */
    public int level;
    /**
     * Battery voltage in volts.
     */
    public float voltage;
}
