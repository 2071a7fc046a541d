package app.nordenix;

import a.b.b.i.h.a_2;
import a.b.g.a.e_2;
import a.b.h.a.g;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertController;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenletix.hdcustomizer.AnsiModeActivity;
import com.zenletix.hdcustomizer.MainActivity;
import com.zenletix.hdcustomizer.MyApplication;
import com.zenletix.hdcustomizer.PersonalizationActivity;
import com.zenletix.hdcustomizer.UserGuideActivity;

import app.rennorio.HearingTest;
import app.bluetooth.scan.GattUuid;
import app.bluetooth.scan.HearingDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/*
Tools tab: user actions and the admin-only rows for the connected devices.
The app's R is written out in full because the inherited field R hides the class name.
 */

public class ToolsFragment extends e_2 implements RefreshListener {
    /**
     * devices is null until y runs and again after C; every listener below dereferences it, so
     * they only work while attached.
     */
    public DeviceSelection devices;
    public TextView languageText;
    public TextView debugEvaluationText;
    public TextView foamText;

    /*
    Drop the devices when detached.
     */
    @Override
    public void C() {
        super.C();
        devices = null;
    }

    @Override
    public void F() {
        super.F();
        // Each time F runs, the language, foam and debug rows are re-read so they match state that
        // may have changed elsewhere.
        refreshState();
    }

    @Override
    public void G() {
        super.G();
    }

    /*
    Take the devices from the hosting activity.
     */
    @Override
    public void y(Context context) {
        super.y(context);
        // The host must be a MainActivity; any other context throws ClassCastException here.
        devices = ((MainActivity) context).connections;
    }

    public View.OnClickListener userGuideListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(j(), UserGuideActivity.class);
            X(intent);
        }
    };

    public View.OnClickListener resetTutorialListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both tutorial flags are set back to true so the home and connection tutorials show
            // again; apply() writes asynchronously, so the toast can appear before the write
            // finishes.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(j());
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            sharedPrefEditor.putBoolean("homeTutorialEnabled", true);
            sharedPrefEditor.apply();

            sharedPref = PreferenceManager.getDefaultSharedPreferences(j());
            sharedPrefEditor = sharedPref.edit();
            sharedPrefEditor.putBoolean("connectionTutorialEnabled", true);
            sharedPrefEditor.apply();

            Context context = j();
            Toast.makeText(context, context.getText(com.zenletix.hdcustomizer.R.string.tutorial_reset),
                    Toast.LENGTH_SHORT).show();

        }
    };

    public View.OnClickListener repersonalizeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(j(), PersonalizationActivity.class);
            // The devices travel with the intent through a_2.a; ansiListener passes them the same
            // way.
            a_2.a(intent, devices);
            X(intent);
        }
    };

    public View.OnClickListener recalibrateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Dialog dialog = new SquealTestDialog(j(), devices);
            // Once the squeal test dialog closes, the profile is read back from every device so
            // local settings follow what the test left on them.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    Collection<HearingDevice> allSettings = devices.allSettings();
                    for(HearingDevice setting : allSettings) {
                        setting.readCharacteristic(GattUuid.Profile);
                    }

                }
            });
            dialog.show();
        }
    };

    public View.OnClickListener languageListener = new View.OnClickListener() {
        public void onLanguageSelected(DialogInterface dialogInterface, int whichButton) {
            // whichButton is the list position, so 0 is the inserted "none" entry and 1 and up map
            // onto the Languages array; that same number is stored on each device.
            Collection<HearingDevice> allSettings = devices.allSettings();

             /* Change the language in all devices. */
            for(HearingDevice setting : allSettings) {
                setting.language = whichButton;
                setting.readCharacteristic(GattUuid.Language);
            }

            // The label uses the chosen index directly rather than recomputing the common
            // language.
            updateLanguageText(whichButton);
            dialogInterface.dismiss();
        }

        @Override
        public void onClick(View view) {
            g.a_2 builder = new g.a_2(j());
            ArrayList<String> languages = new ArrayList<String>(Arrays.asList(p().getStringArray(
                    com.zenletix.hdcustomizer.R.array.Languages)));
            // "none" goes in at position 0 so list positions equal device language values:
            // Languages[0] appears at position 1.
            languages.add(0, s(com.zenletix.hdcustomizer.R.string.none));
            // -1 when there is no device or the sides disagree, which leaves no item checked.
            int commonLanguage = getCommonLanguageIndex();
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onLanguageSelected(dialog, which);
                }
            };
            builder.e(com.zenletix.hdcustomizer.R.string.language);
            /* Single-choice list with the common language checked. */
            AlertController.b_2 params = builder.a_4;
            params.q = languages.toArray(new String[] {});
            params.s = listener;
            params.x = commonLanguage;
            params.w = true;
            builder.a().show();
        }
    };

    public View.OnClickListener factoryResetListener = new View.OnClickListener() {
        public void onFactoryReset(DialogInterface dialogInterface, int whichButton) {
            // Reset is written with an empty payload, then each device is switched to program
            // mode.
            byte[] data = new byte[0];

            Collection<HearingDevice> allSettings = devices.allSettings();
            for(HearingDevice setting : allSettings) {
                HearingDevice.connection.writeCharacteristic(setting.device, GattUuid.Reset, data);
                setting.setProgramMode();
            }
        }

        @Override
        public void onClick(View view) {
            g.a_2 builder = new g.a_2(j());
            builder.e(com.zenletix.hdcustomizer.R.string.factory_reset);
            builder.b(com.zenletix.hdcustomizer.R.string.factory_reset_message);
            builder.d(com.zenletix.hdcustomizer.R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onFactoryReset(dialog, which);
                        }
                    }
            );
            // Cancel has no listener, so only OK triggers the reset.
            builder.c(com.zenletix.hdcustomizer.R.string.Cancel, null);
            builder.a().show();
        }
    };

    public View.OnClickListener featuresListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            ToolsFragment parent = ToolsFragment.this;

            g.a_2 builder = new g.a_2(parent.j());
            AlertController.b_2 params = builder.a_4;
            // Content comes from the layout resource, not a view; its checkboxes only exist once
            // shown, so FlagsDialogListener wires them in onShow.
            params.u = null;
            params.t = com.zenletix.hdcustomizer.R.layout.feature_settings;
            params.v = false;
            builder.a_4.f = parent.s(com.zenletix.hdcustomizer.R.string.features);
            params.i = parent.p().getText(com.zenletix.hdcustomizer.R.string.OK);
            params.j = null;
            Dialog dlg = builder.a();

            dlg.setOnShowListener(new FlagsDialogListener(parent));
            dlg.show();
        }

    };

    public View.OnClickListener ansiListener = view -> {
        Intent i = new Intent(e(), AnsiModeActivity.class);
        a_2.a(i, devices);
        X(i);
    };

    public View.OnClickListener audiogramListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new AudiogramDialog(j(), devices).show();
        }
    };

    public View.OnClickListener foamListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One toggle drives both flags so they always hold the same value; refreshState then
            // shows it.
            HearingTest.USING_FOAM = (HearingDevice.useSecondaryNoise = !HearingDevice.useSecondaryNoise);
            refreshState();
        }
    };

    public View.OnClickListener debugListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MyApplication appState = ((MyApplication)j().getApplicationContext());
            // Flips the application-wide flag shown on the debug evaluation row.
            appState.initialized = !appState.initialized;
            refreshState();
        }
    };

    public View.OnClickListener antisquealTestListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Dialog dialog = new SquealTestDialog(j(), devices);
            dialog.show();
        }
    };

    public View.OnClickListener showAntisquealListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            StringBuilder sb = new StringBuilder();
            ToolsFragment parent = ToolsFragment.this;

            // One section per side; line stays "invalid" when that side has no valid antisqueal
            // data.
            for (Channel channel : devices.sides()) {

                HearingDevice setting = devices.settingFor(channel);

                sb.append(String.format("== %s ==\n", s(com.zenletix.hdcustomizer.R.string.left)));
                String line = "invalid\n";
                if (setting.antisqueal.valid) {

                    sb.append(" GM:");
                    // Gain margins print from index 4 on, skipping the first four; a length of 8
                    // prints 4 values. %02d pads, so 5 prints as "05".
                    for (int i = 4; i < setting.gainMargins.length; i++) {
                        sb.append(String.format("%02d,", setting.gainMargins[i]));
                    }
                    sb.append("\n");

                    sb.append("FIR:");
                    for(int f: setting.antisqueal.fir) {
                        sb.append(String.format("%02d,", f));
                    }
                    sb.append("\n");

                    line = String.format("MaxVc+Treble:%d, BadTulip=%s\n",
                            setting.antisqueal.maxVcTreble,
                            setting.antisqueal.badTulip);
                }
                sb.append(line);


            }
            g.a_2 builder = new g.a_2(parent.j());
            builder.a_4.f = "Antisqueal Data";
            LayoutInflater inflater = com.zenletix.hdcustomizer.R;
            View dataView = (inflater == null ? parent.K(null) : inflater)
                    .inflate(com.zenletix.hdcustomizer.R.layout.antisqueal_data, null);
            AlertController.b_2 params = builder.a_4;
            params.u = dataView;
            params.t = 0;
            params.v = false;
            builder.d(com.zenletix.hdcustomizer.R.string.OK, null);
            Dialog dlg = builder.a();
            // The text is set in onShow because the data TextView is looked up through the dialog
            // after it is shown.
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
            Toast.makeText(j(), s(com.zenletix.hdcustomizer.R.string.cleared), Toast.LENGTH_SHORT).show();
        }

    };

    public View.OnClickListener aboutListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            ToolsFragment parent = ToolsFragment.this;
            g.a_2 builder = new g.a_2(parent.j());
            builder.e(com.zenletix.hdcustomizer.R.string.about_cs10);
            LayoutInflater inflater = com.zenletix.hdcustomizer.R;
            View aboutView = (inflater == null ? parent.K(null) : inflater)
                    .inflate(com.zenletix.hdcustomizer.R.layout.about, null);
            AlertController.b_2 params = builder.a_4;
            params.u = aboutView;
            params.t = 0;
            params.v = false;
            builder.d(com.zenletix.hdcustomizer.R.string.OK, null);
            Dialog dlg = builder.a();

            // Firmware, serial and version fields are filled in once the dialog shows.
            dlg.setOnShowListener(new AboutDialogListener(parent));
            dlg.show();
        }
    };

    @Override
    public View A(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {

        View view = inflater.inflate(com.zenletix.hdcustomizer.R.layout.fragment_tools, container, false);
        // The started flag decides admin visibility here; AboutDialogListener can change it while
        // the view exists.
        boolean isAdmin = ((MyApplication)j().getApplicationContext()).started;

        View row;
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
        // Only the table is hidden; its rows keep their listeners either way.
        row.setVisibility(isAdmin ? View.VISIBLE : View.GONE);

        // These views are cached for refreshState, which needs them set before it runs.
        languageText = (TextView)view.findViewById(com.zenletix.hdcustomizer.R.id.languageText);
        foamText = (TextView)view.findViewById(com.zenletix.hdcustomizer.R.id.foamText);
        debugEvaluationText = (TextView)view.findViewById(com.zenletix.hdcustomizer.R.id.debugEvaluationText);
        return view;
    }


    @Override
    public void z(Bundle savedInstanceState) {
        super.z(savedInstanceState);
    }

    /*
    See what language is common to the devices.
     */
    public final int getCommonLanguageIndex() {
        HearingDevice left = devices.settingFor(Channel.Left);
        HearingDevice right = devices.settingFor(Channel.Right);

        // -2 means "no value yet". Examples: left 3, right 3 gives 3; left 3, right 2 gives -1;
        // only right present with 2 gives 2.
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

        // A device value of -1 is reported as index 1.
        if (sharedLanguage == -1) {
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
        if (language == -1) {
            languageText.setText("");
        }
        else if (language == 0 ){
            languageText.setText(s(com.zenletix.hdcustomizer.R.string.none));
        }
        else {
            String[] stringArray = p().getStringArray(com.zenletix.hdcustomizer.R.array.Languages);
            // Subtract 1 because position 0 is "none"; a value past the array end throws.
            languageText.setText(stringArray[language - 1]);
        }
    }

    @Override
    public void refreshState() {
        // We need to set the language.
        {
            int commonLanguage = getCommonLanguageIndex();
            updateLanguageText(commonLanguage);
        }

        /* Set the foam. */
        {
            int test = HearingDevice.useSecondaryNoise ? com.zenletix.hdcustomizer.R.string.Yes
                    : com.zenletix.hdcustomizer.R.string.No;
            foamText.setText(j().getString(test));
        }

        /* Set the test flag. */
        {
            MyApplication appState = ((MyApplication)j().getApplicationContext());
            int test = appState.initialized ? com.zenletix.hdcustomizer.R.string.Yes
                    : com.zenletix.hdcustomizer.R.string.No;
            debugEvaluationText.setText(j().getString(test));
        }
    }

}
