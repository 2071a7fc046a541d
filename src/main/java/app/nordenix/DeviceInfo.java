package app.nordenix;

/**
 * Holds a device name and code; DEFAULT is shared and mutable.
 */
public class DeviceInfo {
    public static DeviceInfo DEFAULT = new DeviceInfo();
    public String name;
    public String code;
}
