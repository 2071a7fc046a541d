package app.nordenix;

import android.content.Intent;

/**
 * Hands a device selection on to another activity.
 */
public class SelectionExtras {

    /**
     * Puts the selection's addresses as EXTRA_ADDRESS_LEFT and EXTRA_ADDRESS_RIGHT; a side without
     * a device gets a null extra.
     */
    public static void put(Intent intent, DeviceSelection selection) {
        // Both keys are always put, so a side without a device reads back as null.
        intent.putExtra("EXTRA_ADDRESS_LEFT", selection.leftAddress);
        intent.putExtra("EXTRA_ADDRESS_RIGHT", selection.rightAddress);
    }
}
