/*
 * Dismisses the dialog, then starts the main activity through ConnectionActivity's static helper,
 * passing it the stored activity.
 */
package app.nordenix;

import android.content.DialogInterface;

import com.zenletix.hdcustomizer.ConnectionActivity;

public class ConnectionRetryListener implements DialogInterface.OnClickListener
{
    public final ConnectionActivity activity;

    public ConnectionRetryListener(ConnectionActivity connectionActivity)
    {
        this.activity = connectionActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        ConnectionActivity.startMainActivity(activity);
    }
}
