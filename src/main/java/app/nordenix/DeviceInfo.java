package app.nordenix;

/**
 * Holds the saved left and right device addresses; DEFAULT is shared and mutable.
 */
public class DeviceInfo {
    public static DeviceInfo DEFAULT = new DeviceInfo();
    public String leftAddress;
    public String rightAddress;
}
