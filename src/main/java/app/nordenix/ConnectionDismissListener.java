/*
 * Dismisses the dialog when its button is pressed; the constructor ignores its argument.
 */
package app.nordenix;

import android.content.DialogInterface;

import com.zenletix.hdcustomizer.ConnectionActivity;

public class ConnectionDismissListener implements DialogInterface.OnClickListener
{
    public ConnectionDismissListener(ConnectionActivity connectionActivity)
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
