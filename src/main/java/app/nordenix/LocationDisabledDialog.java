/*
 * A dialog that back presses and outside touches cannot cancel, with a text view that opens the
 * system location settings. Each time it starts it checks the GPS and network providers and shows
 * the location-disabled layout only when both are off, so coming back from settings updates it.
 */
package app.nordenix;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.zenletix.hdcustomizer.R;

public class LocationDisabledDialog extends Dialog
{
    public LocationDisabledDialog(Context context)
    {
        super(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discovering);
        findViewById(R.id.enable_location_textview).setOnClickListener(
                view -> getContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled, network_enabled;
        // Both start false, so the OR-assignments below just take each provider's state.
        gps_enabled = network_enabled = false;

        gps_enabled     |= locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled |= locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        findViewById(R.id.location_disabled_layout).setVisibility(
                gps_enabled || network_enabled ? View.GONE : View.VISIBLE);
    }
}
