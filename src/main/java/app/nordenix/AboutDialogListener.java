/*
 * Fills the About dialog once it is shown: one firmware line and one serial line per connected
 * side, then the app version name from the package manager. A long press on the version line
 * closes this dialog and flips the application-wide admin flag. It then shows or hides the admin
 * table in the hosting activity at once and reports the new mode in a second dialog. It reads the
 * owner's devices, so it must run while the owner fragment is attached.
 */
package app.nordenix;

import android.support.v7.app.AlertDialog;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.zenletix.hdcustomizer.MyApplication;
import com.zenletix.hdcustomizer.R;

import app.bluetooth.scan.HearingDevice;

public class AboutDialogListener implements DialogInterface.OnShowListener {
    public final ToolsFragment owner;

    @Override
    public void onShow(DialogInterface d) {
        AlertDialog dd = ((AlertDialog) d);
        TextView firmwareText = (TextView) dd.findViewById(R.id.aboutFirmwareText);
        TextView serialText = (TextView) dd.findViewById(R.id.aboutSerialText);
        StringBuilder sb = new StringBuilder();
        StringBuilder sbSerial = new StringBuilder();

        {
            // Each side adds one line to each builder, each ending in a newline; for example, two
            // sides give two firmware lines and two serial lines.
            for(Channel channel : owner.devices.sides()) {
                HearingDevice setting = owner.devices.settingFor(channel);

                sb.append(String.format("Firmware (%s): %s\n", channel.toString(), setting.versionString));
                sbSerial.append(String.format("Serial# (%s): %s\n", channel.toString(), setting.serialNumber));
            }
        }

        firmwareText.setText(sb.toString());
        serialText.setText(sbSerial.toString());

        TextView versionText = (TextView)dd.findViewById(R.id.aboutVersionText);
        try {
            PackageManager manager = owner.getContext().getPackageManager();
            String packageName = owner.getContext().getPackageName();
            PackageInfo info = manager.getPackageInfo(packageName, 0);

            versionText.setText(String.format("%s: %s", owner.getString(R.string.version_text), info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version text keeps its layout default and the rest
            // of the dialog still works.
            e.printStackTrace();
        }

        /* A long press on the version toggles admin mode. */
        versionText.setLongClickable(true);
        versionText.setOnLongClickListener(new View.OnLongClickListener() {
            // This is computed once, when the listener is created during onShow, as the opposite
            // of the current flag. The long press dismisses this dialog, so a later About dialog
            // computes it afresh.
            public Boolean adminMode = !((MyApplication)owner.getContext().getApplicationContext()).adminMode;

            @Override
            public boolean onLongClick(View view) {
                d.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(owner.getContext());
                builder.setTitle(R.string.special_modes);
                builder.setMessage(adminMode ? R.string.admin_mode : R.string.user_mode);
                ((MyApplication) owner.getContext().getApplicationContext()).adminMode = adminMode;
                // Visibility is updated directly because onCreateView only sets it when the view is created.
                owner.getActivity().findViewById(R.id.admin_table).setVisibility(adminMode ? View.VISIBLE : View.GONE);
                builder.setPositiveButton(R.string.OK, EmptyClickListener.instance);
                builder.create().show();
                return false;
            }
        });
    }

    public AboutDialogListener(ToolsFragment owner) {
        this.owner = owner;
    }

}
