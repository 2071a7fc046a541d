/*
 * Volume tab fragment with a single plus/minus control. The IncDecBinauralPresenter built in
 * onCreateView does the work. refreshState runs on resume and from MainActivity.refreshFragments,
 * and asks the presenter to redraw from the devices' current values.
 */
package com.zenletix.hdcustomizer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenletix.controls.IncDecBinauralControl;

import app.nordenix.DeviceSelection;
import app.nordenix.IncDecBinauralPresenter;
import app.nordenix.RefreshListener;

/**
 * Volume tab: one plus/minus control for the volume of the active units.
 */
public class VolumeFragment extends Fragment implements RefreshListener {
    public DeviceSelection selection;
    public IncDecBinauralPresenter volumeControl;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires a MainActivity host; the selection is shared with that activity, not
        // copied.
        selection = ((MainActivity) context).connections;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_volume, container, false);

        IncDecBinauralControl control = root.findViewById(R.id.volume_incdec);
        // Band 0 is the volume.
        volumeControl = new IncDecBinauralPresenter(getActivity(), control, this, selection, 0);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // New values reach refreshState through MainActivity.refreshFragments.
        refreshState();
    }

    @Override
    public void refreshState() {
        // Relies on onCreateView having run first, since volumeControl is only set there.
        volumeControl.refresh();
    }
}
