/*
 * Closes the dialog on click and does nothing else; the activity passed to the constructor is not
 * kept.
 */
package app.nordenix;

import android.content.DialogInterface;

import com.zenletix.hdcustomizer.ConnectionActivity;

public class ConnectionCancelListener implements DialogInterface.OnClickListener
{
    public ConnectionCancelListener(ConnectionActivity connectionActivity)
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
