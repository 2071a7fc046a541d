/*
 * Puts the prebuilt antisqueal report text into the dialog's text view when the dialog is shown;
 * the builder is read only at show time.
 */
package app.nordenix;

import android.support.v7.app.AlertDialog;

import android.content.DialogInterface;
import android.widget.TextView;

import com.zenletix.hdcustomizer.R;

public class AntisquealDataListener implements DialogInterface.OnShowListener {
    public final StringBuilder text;

    @Override
    public void onShow(DialogInterface d) {
        AlertDialog dd = ((AlertDialog) d);
        TextView dataText = (TextView) dd.findViewById(R.id.antisqeal_data_textview);

        dataText.setText(this.text.toString());
    }

    public AntisquealDataListener(ToolsFragment owner, StringBuilder text) {
        this.text = text;
    }


}
