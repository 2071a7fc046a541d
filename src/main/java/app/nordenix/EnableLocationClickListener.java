/*
 * On click, calls enable() on the adapter held by the activity's device manager; nothing else
 * happens.
 */
package app.nordenix;

import android.view.View;

import com.zenletix.hdcustomizer.ConnectionActivity;

public class EnableLocationClickListener implements View.OnClickListener
{
    public final ConnectionActivity activity;

    public EnableLocationClickListener(ConnectionActivity connectionActivity)
    {
        this.activity = connectionActivity;
    }

    @Override
    public void onClick(View v)
    {
        activity.deviceManager.adapter.enable();
    }
}
