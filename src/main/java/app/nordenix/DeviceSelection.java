/*
 * Tracks the left and right device addresses chosen for a session and which sides are active,
 * resolving addresses to HearingDevice objects through the scanner singleton on every call. sides,
 * allSettings and settingFor follow the addresses. activeSides and activeSettings follow the two
 * active flags, which start false and are set from outside.
 */
package app.nordenix;

import app.bluetooth.scan.BluetoothScanner;
import app.bluetooth.scan.HearingDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DeviceSelection
{
    public BluetoothScanner store = BluetoothScanner.getInstance();
    public String rightAddress, leftAddress;
    public boolean leftActive;
    public boolean rightActive;
    /**
     * Holds the non-null addresses, left before right, and is filled only by the constructor.
     */
    public List<String> addresses;

    public DeviceSelection(String leftAddress, String rightAddress)
    {
        this.leftAddress = leftAddress;
        this.rightAddress = rightAddress;
        this.addresses = new ArrayList<>(2);
        if (leftAddress != null) addresses.add(leftAddress);
        if (rightAddress != null) addresses.add(rightAddress);
    }

    public List<HearingDevice> activeSettings()
    {
        HearingDevice left = settingFor(Channel.Left);
        HearingDevice right = settingFor(Channel.Right);
        List<HearingDevice> ret = new LinkedList<>();
        // If a flag is set for a side that has no address, null is added here, because settingFor
        // returns null for that side.
        if (leftActive)  ret.add(left);
        if (rightActive) ret.add(right);
        return ret;
    }

    public List<Channel> activeSides()
    {
        List<Channel> ret = new LinkedList<>();
        if (leftActive) ret.add(Channel.Left);
        if (rightActive) ret.add(Channel.Right);
        return ret;
    }

    public List<String> getAddresses()
    {
        // Read-only view of the list, so later changes to the list still show through it.
        return Collections.unmodifiableList(addresses);
    }

    public List<HearingDevice> allSettings()
    {
        List<HearingDevice> ret = new LinkedList<>();
        for (String addr : addresses)
            ret.add(store.getDevice(addr));
        return ret;
    }

    public HearingDevice settingFor(Channel side)
    {
        if (side == Channel.Left && leftAddress != null)
            return store.getDevice(leftAddress);
        if (side == Channel.Right && rightAddress != null)
            return store.getDevice(rightAddress);
        return null;
    }

    public List<Channel> sides()
    {
        List<Channel> ret = new LinkedList<>();
        if (leftAddress != null) ret.add(Channel.Left);
        if (rightAddress != null) ret.add(Channel.Right);
        return ret;
    }
}
