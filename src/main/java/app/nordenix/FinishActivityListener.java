/*
 * Finishes the connection activity when the dialog button is pressed, without dismissing the
 * dialog first.
 */
package app.nordenix;

import android.content.DialogInterface;

import com.zenletix.hdcustomizer.ConnectionActivity;

public class FinishActivityListener implements DialogInterface.OnClickListener
{
    public final ConnectionActivity activity;

    public FinishActivityListener(ConnectionActivity connectionActivity)
    {
        this.activity = connectionActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
