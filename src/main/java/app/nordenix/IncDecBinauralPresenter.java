/*
 * Links one binaural increment/decrement control to one setting of the selected devices: band 0 is
 * volume and band n is equalizerLevels[n - 1]. User changes go through setLevel to the side that
 * changed, after which the host is refreshed and ACTION_SAVE is broadcast. refresh copies device
 * values back into the control and sets its binaural and active-side flags.
 */
package app.nordenix;

import android.content.Context;
import android.content.Intent;

import com.zenletix.controls.IncDecBinauralControl;

import app.bluetooth.scan.GattUuid;
import app.bluetooth.scan.HearingDevice;

public class IncDecBinauralPresenter {
    public final IncDecBinauralControl.ChangeListener changeListener;
    public IncDecBinauralControl control;
    public DeviceSelection selection;
    public int band;
    public final RefreshListener host;
    public Context context;

    public IncDecBinauralPresenter(Context context, IncDecBinauralControl control, RefreshListener host, DeviceSelection selection, int band) {
        // newValue is cut to an int, so 3.7 becomes 3; a side without a device yields null, which
        // setLevel ignores.
        this.changeListener = new IncDecBinauralControl.ChangeListener() {
            @Override
            public void onValueChanged(Channel side, float newValue) {
                HearingDevice dev = IncDecBinauralPresenter.this.selection.settingFor(side);
                IncDecBinauralPresenter.setLevel(IncDecBinauralPresenter.this, dev, (int) newValue);
                IncDecBinauralPresenter.this.host.refreshState();
                context.sendBroadcast(new Intent("ACTION_SAVE"));
            }

            @Override
            public void onRangeChanged(Channel channel, float min, float max) {
            }
        };
        this.context = context;
        this.control = control;
        this.host = host;
        this.band = band;
        this.selection = selection;
        // Equalizer bands get range data (-12, 8, 1); the volume control keeps whatever range it
        // already has.
        if (band > 0) {
            control.setRangeData(new IncDecBinauralControl.RangeData(-12, 8, 1));
        }
        control.setOnIncDecChangeListener(changeListener);
    }

    public void refresh() {
        updateSide(Channel.Left);
        updateSide(Channel.Right);
        // Binaural mode is set whenever more than one device is selected.
        boolean binaural = selection.allSettings().size() > 1;
        control.setBinauralMode(binaural);
        control.setLeftActive(selection.leftActive);
        control.setRightActive(selection.rightActive);
    }

    public final void updateSide(Channel side) {
        HearingDevice device = selection.settingFor(side);

        // With no device for the side, the control keeps the value it showed before.
        if (device != null) {
            if (side == Channel.Left) {
                if (band == 0) {
                    control.setLeftValue(device.volume);
                } else {
                    control.setLeftValue(device.equalizerLevels[band - 1]);
                }

            } else {
                if (band == 0) {
                    control.setRightValue(device.volume);
                } else {
                    control.setRightValue(device.equalizerLevels[band - 1]);
                }
            }
        }
    }

    /**
     * A characteristic write happens only when the value differs, so repeating a value sends
     * nothing. Example: band 2 with value 4 sets equalizerLevels[1] to 4 and writes the Equalizer
     * characteristic.
     */
    public static void setLevel(IncDecBinauralPresenter presenter, HearingDevice device, int value) {

        if (device != null) {
            if (presenter.band == 0) {
                if (device.volume != value) {
                    device.volume = value;
                    device.writeCharacteristic(GattUuid.Volume);
                }
            } else {
                int band = presenter.band - 1;
                int[] equalizerValues = device.equalizerLevels;

                if (equalizerValues[band] != value) {
                    equalizerValues[band] = value;
                    device.writeCharacteristic(GattUuid.Equalizer);
                }
            }
        }
    }
}
