package a.b.b.i.h;

import android.content.Intent;

import app.nordenix.DeviceSelection;

/**
 * Hands a device selection on to another activity.
 */
public class a_2 {

    /**
     * Puts the selection's addresses as EXTRA_ADDRESS_LEFT and EXTRA_ADDRESS_RIGHT; a side without
     * a device gets a null extra.
     */
    public static void a(Intent intent, DeviceSelection selection) {
        intent.putExtra("EXTRA_ADDRESS_LEFT", selection.leftAddress);
        intent.putExtra("EXTRA_ADDRESS_RIGHT", selection.rightAddress);
    }
}
