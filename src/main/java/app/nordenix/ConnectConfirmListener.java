/*
 * Handles a confirm button by setting the activity's autoFinish flag and trying an automatic
 * connection, falling back to connecting known devices.
 */
package app.nordenix;

import android.content.DialogInterface;

import com.zenletix.hdcustomizer.ConnectionActivity;

public class ConnectConfirmListener implements DialogInterface.OnClickListener
{
    public final ConnectionActivity activity;

    public ConnectConfirmListener(ConnectionActivity connectionActivity)
    {
        this.activity = connectionActivity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        activity.autoFinish = true;
        // On success the method returns here, skipping the button update and the dismiss call.
        if (activity.tryAutoConnect()) return;
        activity.connectKnownDevices();
        activity.updateButtons();
        dialog.dismiss();
    }
}
