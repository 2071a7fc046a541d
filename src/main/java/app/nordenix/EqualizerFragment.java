/*
 * Shows four binaural increment/decrement controls, volume followed by three equalizer bands, each
 * driven by a presenter that reads and writes the selected devices. The selection comes from the
 * hosting MainActivity's connections, so the fragment must be attached to a MainActivity. While
 * resumed it listens for ACTION_NEW_VALUE broadcasts and refreshes every presenter. The reset
 * button zeroes volume and equalizer levels on active devices and asks for a save.
 */
package app.nordenix;

import android.support.v4.app.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenletix.controls.IncDecBinauralControl;
import com.zenletix.hdcustomizer.MainActivity;
import com.zenletix.hdcustomizer.R;
import com.zenletix.hdcustomizer.UserGuideActivity;

import app.bluetooth.scan.GattUuid;
import app.bluetooth.scan.HearingDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EqualizerFragment
        extends Fragment
        implements RefreshListener {

    /**
     * Rebuilt in onCreateView, and cleared first so presenters from a destroyed view do not pile
     * up.
     */
    public final List<IncDecBinauralPresenter> bandControls = new ArrayList<>(4);
    public DeviceSelection selection;
    /**
     * Order matters: each id's index is passed to its presenter as the band, 0 for volume and 1 to
     * 3 for the equalizer levels.
     */
    public final int[] controlIds = {R.id.volume_incdec,
            R.id.bass_incdec, R.id.mid_incdec, R.id.treble_incdec};

    public BroadcastReceiver valueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_NEW_VALUE".equals(action)) {
                refreshState();
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The selection is taken again in onCreateView, so it is only valid while the view exists.
        this.selection = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter("ACTION_NEW_VALUE");
        // Registered here and unregistered in onPause, so broadcasts refresh the controls only
        // while the fragment is resumed.
        getActivity().registerReceiver(this.valueReceiver, filter);
        refreshState();
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(this.valueReceiver);
    }

    @Override
    public void onAttach(Context cx) {
        super.onAttach(cx);
        selection = ((MainActivity) cx).connections;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_equalizer, container, false);

        bandControls.clear();
        selection = ((MainActivity) getActivity()).connections;

        for (int i = 0; i < controlIds.length; i++) {

            IncDecBinauralControl control = root.findViewById(controlIds[i]);

            IncDecBinauralPresenter presenter =
                    new IncDecBinauralPresenter(getActivity(), control, this, selection, i);

            bandControls.add(presenter);
        }

        root.findViewById(R.id.reset_button).setOnClickListener(resetListener);
        root.findViewById(R.id.help_icon).setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), UserGuideActivity.class);
            intent.putExtra("section", "equalizer_screen");
            startActivity(intent);
        });
        return root;
    }

    public final View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only devices flagged active are reset; an inactive side keeps its values.
            for (HearingDevice dev : selection.activeSettings()) {
                dev.volume = 0;
                Arrays.fill(dev.equalizerLevels, 0);
                // Beeps are off while both characteristics are written, then turned back on.
                dev.setBeeps(false);
                dev.writeCharacteristic(GattUuid.Volume);
                dev.writeCharacteristic(GattUuid.Equalizer);
                dev.setBeeps(true);
            }
            // The host activity is cast to RefreshListener, so it must implement that interface or
            // the cast throws.
            refreshState();
            ((RefreshListener) getActivity()).refreshState();
            // ACTION_SAVE is sent once after all active devices are reset, not once per device.
            getActivity().sendBroadcast(new Intent("ACTION_SAVE"));
        }
    };

    @Override
    public void refreshState() {

        for (IncDecBinauralPresenter presenter : this.bandControls) {
            presenter.refresh();
        }
    }
}
