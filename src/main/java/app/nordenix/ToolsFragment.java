/*
 * Tools tab of the main activity: binds each row of its layout to a click listener that acts on
 * the connected devices in the shared device selection, or on app-wide flags. Device actions
 * either loop over every device and write a GATT characteristic, or hand the selection to another
 * activity or dialog. The admin table is shown only when the application's admin flag is set. On
 * each resume, refreshState re-reads the language, foam and debug texts from device and global
 * state. Listeners dereference devices and the captured text views, so they assume the fragment is
 * attached and its view created.
 */
package app.nordenix;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenletix.hdcustomizer.AnsiModeActivity;
import com.zenletix.hdcustomizer.MainActivity;
import com.zenletix.hdcustomizer.MyApplication;
import com.zenletix.hdcustomizer.EvaluationActivity;
import com.zenletix.hdcustomizer.UserGuideActivity;

import app.rennorio.HearingTest;
import app.bluetooth.scan.GattUuid;
import app.bluetooth.scan.HearingDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/*
Tools tab: user actions and the admin-only rows for the connected devices.
 */

public class ToolsFragment extends Fragment implements RefreshListener {
    /**
     * devices is null until onAttach runs and again after onDetach; every listener below dereferences it, so
     * they only work while attached.
     */
    public DeviceSelection devices;
    /**
     * The three status texts are captured in onCreateView and written by refreshState and
     * updateLanguageText.
     */
    public TextView languageText;
    public TextView debugEvaluationText;
    public TextView foamText;

    /*
    Drop the devices when detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        devices = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time onResume runs, the language, foam and debug rows are re-read so they match state that
        // may have changed elsewhere.
        refreshState();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /*
    Take the devices from the hosting activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity, or this cast throws. The fragment holds the activity's
        // own connections object.
        devices = ((MainActivity) context).connections;
    }

    public View.OnClickListener userGuideListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), UserGuideActivity.class);
            startActivity(intent);
        }
    };

    public View.OnClickListener resetTutorialListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both tutorial flags are set back to true in the default preferences. apply writes
            // them asynchronously, so the toast may appear before they reach storage.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            sharedPrefEditor.putBoolean("homeTutorialEnabled", true);
            sharedPrefEditor.apply();

            sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            sharedPrefEditor = sharedPref.edit();
            sharedPrefEditor.putBoolean("connectionTutorialEnabled", true);
            sharedPrefEditor.apply();

            Context context = getContext();
            Toast.makeText(context, context.getText(com.zenletix.hdcustomizer.R.string.tutorial_reset),
                    Toast.LENGTH_SHORT).show();

        }
    };

    public View.OnClickListener repersonalizeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), EvaluationActivity.class);
            // The devices travel with the intent through SelectionExtras; ansiListener passes them
            // the same way.
            SelectionExtras.put(intent, devices);
            startActivity(intent);
        }
    };

    public View.OnClickListener recalibrateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closing this dialog in any way, not only on completion, triggers the profile write
            // below.
            Dialog dialog = new SquealTestDialog(getContext(), devices);
            // Once the squeal test dialog closes, the profile is written to every device again.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Every device gets the Profile characteristic written, unconditionally.
                    Collection<HearingDevice> allSettings = devices.allSettings();
                    for(HearingDevice setting : allSettings) {
                        setting.writeCharacteristic(GattUuid.Profile);
                    }

                }
            });
            dialog.show();
        }
    };

    public View.OnClickListener languageListener = new View.OnClickListener() {
        // whichButton is the row in the list built by onClick, where 0 is the inserted none entry.
        // It is stored directly as the language value, which matches the scheme of
        // updateLanguageText.
        public void onLanguageSelected(DialogInterface dialogInterface, int whichButton) {
            Collection<HearingDevice> allSettings = devices.allSettings();

             /* Change the language in all devices. */
            for(HearingDevice setting : allSettings) {
                setting.language = whichButton;
                setting.writeCharacteristic(GattUuid.Language);
            }

            updateLanguageText(whichButton);
            // A single-choice list does not close on its own, so picking a row both applies it and
            // closes the list.
            dialogInterface.dismiss();
        }

        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Copied into a mutable list because the fixed-size list from Arrays.asList cannot
            // take the none entry inserted at the front.
            ArrayList<String> languages = new ArrayList<String>(Arrays.asList(getResources().getStringArray(
                    com.zenletix.hdcustomizer.R.array.Languages)));
            languages.add(0, getString(com.zenletix.hdcustomizer.R.string.none));
            // When the devices disagree or none is present, this is -1, which leaves no row
            // checked.
            int commonLanguage = getCommonLanguageIndex();
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onLanguageSelected(dialog, which);
                }
            };
            builder.setTitle(com.zenletix.hdcustomizer.R.string.language);
            /* Single-choice list with the common language checked. */
            builder.setSingleChoiceItems(languages.toArray(new String[] {}), commonLanguage, listener);
            builder.create().show();
        }
    };

    public View.OnClickListener factoryResetListener = new View.OnClickListener() {
        public void onFactoryReset(DialogInterface dialogInterface, int whichButton) {
            // Each device gets an empty write to the Reset characteristic through the static GATT
            // helper and is then switched by setProgramMode.
            byte[] data = new byte[0];

            Collection<HearingDevice> allSettings = devices.allSettings();
            for(HearingDevice setting : allSettings) {
                HearingDevice.GattOperations.writeCharacteristic(setting.gatt, GattUuid.Reset, data);
                setting.setProgramMode();
            }
        }

        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(com.zenletix.hdcustomizer.R.string.factory_reset);
            builder.setMessage(com.zenletix.hdcustomizer.R.string.factory_reset_message);
            builder.setPositiveButton(com.zenletix.hdcustomizer.R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onFactoryReset(dialog, which);
                        }
                    }
            );
            // A null listener makes Cancel just close the dialog with no action.
            builder.setNegativeButton(com.zenletix.hdcustomizer.R.string.Cancel, null);
            builder.create().show();
        }
    };

    public View.OnClickListener featuresListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The fragment is named explicitly because, inside the anonymous listener, this refers
            // to the listener.
            ToolsFragment parent = ToolsFragment.this;

            AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
            builder.setView(com.zenletix.hdcustomizer.R.layout.feature_settings);
            builder.setTitle(parent.getString(com.zenletix.hdcustomizer.R.string.features));
            builder.setPositiveButton(parent.getResources().getText(com.zenletix.hdcustomizer.R.string.OK), null);
            Dialog dlg = builder.create();

            // FlagsDialogListener looks up and wires the checkboxes when the dialog is shown,
            // after its layout is in place.
            dlg.setOnShowListener(new FlagsDialogListener(parent));
            dlg.show();
        }

    };

    public View.OnClickListener ansiListener = view -> {
        Intent i = new Intent(getActivity(), AnsiModeActivity.class);
        SelectionExtras.put(i, devices);
        startActivity(i);
    };

    public View.OnClickListener audiogramListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The dialog gets the whole device selection; nothing is written to the devices here.
            new AudiogramDialog(getContext(), devices).show();
        }
    };

    public View.OnClickListener foamListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One toggle drives two global flags: the negated HearingDevice value is assigned back
            // and copied to HearingTest, so after a click both hold the same value.
            HearingTest.USING_FOAM = (HearingDevice.useSecondaryNoise = !HearingDevice.useSecondaryNoise);
            refreshState();
        }
    };

    public View.OnClickListener debugListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MyApplication appState = ((MyApplication)getContext().getApplicationContext());
            // Flips the debug flag, which lives on the application object and so outlives this
            // fragment.
            appState.debugEvaluation = !appState.debugEvaluation;
            refreshState();
        }
    };

    public View.OnClickListener antisquealTestListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same dialog as recalibration but without the dismiss listener, so no profile write
            // follows.
            Dialog dialog = new SquealTestDialog(getContext(), devices);
            dialog.show();
        }
    };

    public View.OnClickListener showAntisquealListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Builds a report per side: a header, then the GM, FIR and level lines, or just
            // invalid.
            StringBuilder sb = new StringBuilder();
            ToolsFragment parent = ToolsFragment.this;

            for (Channel channel : devices.sides()) {

                HearingDevice setting = devices.settingFor(channel);

                // Any channel other than Left is labelled right.
                sb.append(String.format("== %s ==\n", getString(channel == Channel.Left ? com.zenletix.hdcustomizer.R.string.left : com.zenletix.hdcustomizer.R.string.right)));
                // Stays invalid unless the antisqueal data is valid, so an invalid side prints
                // only its header and this line.
                String line = "invalid\n";
                if (setting.antisqueal.valid) {

                    sb.append(" GM:");
                    // Gain margins are listed from index 4 onward, each padded to two digits with
                    // a trailing comma; for example, values 7 and 12 print as 07,12,.
                    for (int i = 4; i < setting.gainMargins.length; i++) {
                        sb.append(String.format("%02d,", setting.gainMargins[i]));
                    }
                    sb.append("\n");

                    sb.append("FIR:");
                    for(int f: setting.antisqueal.levels) {
                        sb.append(String.format("%02d,", f));
                    }
                    sb.append("\n");

                    // For example, a level of 5 and a highGain of false give MaxVc+Treble:5,
                    // BadTulip=false.
                    line = String.format("MaxVc+Treble:%d, BadTulip=%s\n",
                            setting.antisqueal.level,
                            setting.antisqueal.highGain);
                }
                sb.append(line);


            }
            AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
            builder.setTitle("Antisqueal Data");
            View dataView = parent.getLayoutInflater()
                    .inflate(com.zenletix.hdcustomizer.R.layout.antisqueal_data, null);
            builder.setView(dataView);
            builder.setPositiveButton(com.zenletix.hdcustomizer.R.string.OK, null);
            Dialog dlg = builder.create();
            // The finished builder is handed over; the text view is filled only once the dialog is
            // shown.
            dlg.setOnShowListener(new AntisquealDataListener(parent, sb));
            dlg.show();
        }

    };

    public View.OnClickListener clearAntisquealListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Collection<HearingDevice> allSettings = devices.allSettings();

            for(HearingDevice setting : allSettings) {
                setting.resetAntisqueal();
            }
            // The toast confirms after the loop over every device, and it is shown even when there
            // are no devices.
            Toast.makeText(getContext(), getString(com.zenletix.hdcustomizer.R.string.cleared), Toast.LENGTH_SHORT).show();
        }

    };

    public View.OnClickListener aboutListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            ToolsFragment parent = ToolsFragment.this;
            AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
            builder.setTitle(com.zenletix.hdcustomizer.R.string.about_cs10);
            View aboutView = parent.getLayoutInflater()
                    .inflate(com.zenletix.hdcustomizer.R.layout.about, null);
            builder.setView(aboutView);
            builder.setPositiveButton(com.zenletix.hdcustomizer.R.string.OK, null);
            Dialog dlg = builder.create();

            // AboutDialogListener sets up the firmware, serial and version texts, and the
            // long-press admin toggle, once the dialog is shown.
            dlg.setOnShowListener(new AboutDialogListener(parent));
            dlg.show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {

        View view = inflater.inflate(com.zenletix.hdcustomizer.R.layout.fragment_tools, container, false);
        // The admin mode flag decides admin visibility here; AboutDialogListener can change it while
        // the view exists.
        boolean isAdmin = ((MyApplication)getContext().getApplicationContext()).adminMode;

        View row;
        // Each row id must exist in fragment_tools; otherwise findViewById returns null and
        // setOnClickListener fails.
        row = view.findViewById(com.zenletix.hdcustomizer.R.id.userGuideRow);
        row.setOnClickListener(userGuideListener);

        row = view.findViewById(com.zenletix.hdcustomizer.R.id.resetTutorialRow);
        row.setOnClickListener(resetTutorialListener);

        row = view.findViewById(com.zenletix.hdcustomizer.R.id.repersonalizeRow);
        row.setOnClickListener(repersonalizeListener);

        row = view.findViewById(com.zenletix.hdcustomizer.R.id.recalibrateEartipRow);
        row.setOnClickListener(recalibrateListener);

        row = view.findViewById(com.zenletix.hdcustomizer.R.id.languageRow);
        row.setOnClickListener(languageListener);

        row = view.findViewById(com.zenletix.hdcustomizer.R.id.factoryResetRow);
        row.setOnClickListener(factoryResetListener);

        row = view.findViewById(com.zenletix.hdcustomizer.R.id.aboutRow);
        row.setOnClickListener(aboutListener);

        /* Admin. */
        row = view.findViewById(com.zenletix.hdcustomizer.R.id.enterAudiogramRow);
        // Admin rows get listeners whether or not admin mode is on; only the admin table's
        // visibility below hides them.
        row.setOnClickListener(audiogramListener);

        row = view.findViewById(com.zenletix.hdcustomizer.R.id.foamRow);
        row.setOnClickListener(foamListener);

        row = view.findViewById(com.zenletix.hdcustomizer.R.id.debugEvaluationRow);
        row.setOnClickListener(debugListener);

        row = view.findViewById(com.zenletix.hdcustomizer.R.id.featuresRow);
        row.setOnClickListener(featuresListener);

        row = view.findViewById(com.zenletix.hdcustomizer.R.id.ansiRow);
        row.setOnClickListener(ansiListener);

        row = view.findViewById(com.zenletix.hdcustomizer.R.id.antisquealTestRow);
        row.setOnClickListener(antisquealTestListener);

        row = view.findViewById(com.zenletix.hdcustomizer.R.id.showAntisqualRow);
        row.setOnClickListener(showAntisquealListener);

        row = view.findViewById(com.zenletix.hdcustomizer.R.id.clearAntisqualRow);
        row.setOnClickListener(clearAntisquealListener);

        row = view.findViewById(com.zenletix.hdcustomizer.R.id.admin_table);
        row.setVisibility(isAdmin ? View.VISIBLE : View.GONE);

        // Captured for refreshState, which runs on resume after the view exists.
        languageText = (TextView)view.findViewById(com.zenletix.hdcustomizer.R.id.languageText);
        foamText = (TextView)view.findViewById(com.zenletix.hdcustomizer.R.id.foamText);
        debugEvaluationText = (TextView)view.findViewById(com.zenletix.hdcustomizer.R.id.debugEvaluationText);
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
    See what language is common to the devices.
     */
    public final int getCommonLanguageIndex() {
        HearingDevice left = devices.settingFor(Channel.Left);
        HearingDevice right = devices.settingFor(Channel.Right);

        // -2 marks a language not yet known. The left device's value is taken first. The right
        // device then either fills an unknown value or, if it differs, resets the result to -2.
        // For example, left 3 and right 3 give 3, left 3 and right 4 give -2, and left null with
        // right 2 gives 2.
        int sharedLanguage = -2;
        if (left != null) {
            sharedLanguage = left.language;
        }

        if (right != null) {
            if (sharedLanguage == -2) {
                sharedLanguage = right.language;
            }
            else if (sharedLanguage != right.language) {
                sharedLanguage = -2;
            }
        }

        if (sharedLanguage == -1) {
            // A shared language of -1 is reported as 1, the first Languages entry after none.
            sharedLanguage = 1;
        }

        /* -2 means no device or the devices disagree; report it as -1. */
        if (sharedLanguage == -2) {
            sharedLanguage = -1;
        }

        return sharedLanguage;

    }

	/*
	-1 shows no text, 0 is the "none" entry inserted in front of the list,
	and higher values index the Languages array starting from 1.
	 */
    public final void updateLanguageText(int language) {
        // For example, 2 shows Languages[1], the second entry. Values above the array length throw
        // in the array lookup below.
        if (language == -1) {
            languageText.setText("");
        }
        else if (language == 0 ){
            languageText.setText(getString(com.zenletix.hdcustomizer.R.string.none));
        }
        else {
            String[] stringArray = getResources().getStringArray(com.zenletix.hdcustomizer.R.array.Languages);
            languageText.setText(stringArray[language - 1]);
        }
    }

    @Override
    public void refreshState() {
        // We need to set the language.
        {
            // This needs devices, so refreshState works only while the fragment is attached; with
            // both sides absent it gives -1 and an empty text.
            int commonLanguage = getCommonLanguageIndex();
            updateLanguageText(commonLanguage);
        }

        /* Set the foam. */
        {
            // The foam row shows the same HearingDevice flag that foamListener toggles.
            int test = HearingDevice.useSecondaryNoise ? com.zenletix.hdcustomizer.R.string.Yes
                    : com.zenletix.hdcustomizer.R.string.No;
            foamText.setText(getContext().getString(test));
        }

        /* Set the test flag. */
        {
            // The debug flag is read from the application object each time, matching what
            // debugListener toggles.
            MyApplication appState = ((MyApplication)getContext().getApplicationContext());
            int test = appState.debugEvaluation ? com.zenletix.hdcustomizer.R.string.Yes
                    : com.zenletix.hdcustomizer.R.string.No;
            debugEvaluationText.setText(getContext().getString(test));
        }
    }

}
