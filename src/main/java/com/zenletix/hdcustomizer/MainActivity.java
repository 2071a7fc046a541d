/*
 * Hosts the device-tuning screens for the selected hearing devices, swapping fragments from the
 * bottom navigation and letting the user target the left, right or both units. Device broadcasts
 * drive it: a disconnect of a selected address finishes with RESULT_FIRST_USER, a new value
 * refreshes every fragment, and save requests are debounced into one save of all devices. On first
 * use it starts EvaluationActivity, and on a later resume it records in shared preferences that a
 * profile has been chosen.
 */
package com.zenletix.hdcustomizer;

import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

import app.bluetooth.scan.BluetoothScanner;
import app.bluetooth.scan.HearingDevice;
import app.nordenix.DeviceSelection;
import app.nordenix.EqualizerFragment;
import app.nordenix.HomeFragment;
import app.nordenix.RefreshListener;
import app.nordenix.SelectionExtras;
import app.nordenix.ToolsFragment;

public class MainActivity extends AppCompatActivity implements RefreshListener {
	public DeviceSelection connections;

	public RadioGroup unitSelectionGroup;
	/**
	 * Both marks both units active, while left or right marks just that one. Fragments are
	 * refreshed so they reflect the new target.
	 */
	public RadioGroup.OnCheckedChangeListener unitCheckedListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			boolean
				left = checkedId == R.id.both_units_radio_button ||
					checkedId == R.id.left_unit_radio_button,
				right = checkedId == R.id.both_units_radio_button ||
					checkedId == R.id.right_unit_radio_button;
			connections.leftActive = left;
			connections.rightActive = right;
			refreshFragments(MainActivity.this);
		}
	};

	public boolean disconnected = false;
	public boolean profileSelected = false;

	public Handler handler = new Handler();

	public Runnable saveRunnable = new Runnable() {
		@Override
		public void run() {
			// Persists every selected device. It runs after save broadcasts settle, and directly
			// in onStop.
			for (HearingDevice unit : connections.allSettings())
				unit.save();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayShowTitleEnabled(false);

		String left = getIntent().getStringExtra("EXTRA_ADDRESS_LEFT"),
				right = getIntent().getStringExtra("EXTRA_ADDRESS_RIGHT");
		connections = new DeviceSelection(left, right);
		// A side with no address passed in starts inactive.
		connections.leftActive = left != null;
		connections.rightActive = right != null;

		unitSelectionGroup = (RadioGroup)findViewById(R.id.unit_selection_radio_group);
		// The unit chooser is shown only when more than one address is selected, and both units
		// start checked.
		if (connections.getAddresses().size() > 1) {
			unitSelectionGroup.setVisibility(View.VISIBLE);
			unitSelectionGroup.check(R.id.both_units_radio_button);
			unitSelectionGroup.setOnCheckedChangeListener(unitCheckedListener);
		} else {
			unitSelectionGroup.setVisibility(View.GONE);
		}

		BottomNavigationView navigation = (BottomNavigationView)findViewById(R.id.navigation_view);
		// This selection is made before the listener is attached. The home selection below is made
		// after, and that is what loads the first fragment.
		navigation.setSelectedItemId(R.id.equalizer_menu_item);
		navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

			@Override
			public boolean onNavigationItemSelected(MenuItem item) {

				Class<? extends Fragment> fragmentClass = null;
				boolean hideUnitSelection = true;

				switch (item.getItemId()) {
				case R.id.equalizer_menu_item:
					fragmentClass = EqualizerFragment.class;
					hideUnitSelection = false;
					break;
				case R.id.volume_menu_item:
					fragmentClass = VolumeFragment.class;
					break;
				case R.id.home_menu_item:
					fragmentClass = HomeFragment.class;
					break;
				case R.id.battery_menu_item:
					fragmentClass = BatteryFragment.class;
					break;
				// Shows ToolsFragment only in debug builds, but reports the item as handled either
				// way.
				case R.id.developer_menu_item:
					if (BuildConfig.DEBUG) {
						showFragment(MainActivity.this, ToolsFragment.class, hideUnitSelection);
					}
					return true;
				}

				if (fragmentClass != null) {
					showFragment(MainActivity.this, fragmentClass, hideUnitSelection);
					return true;
				} else
					return false;
			}

		});
		// Selecting home after the listener is attached shows HomeFragment initially.
		navigation.setSelectedItemId(R.id.home_menu_item);

		SharedPreferences sharedPref = this.getSharedPreferences(
				"CS_SHARED_PREF",
				MODE_PRIVATE);
		if (!sharedPref.getBoolean("BASE_PROFILE_SELECTED", false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent personalizationIntent = new Intent(MainActivity.this,
							EvaluationActivity.class);
					SelectionExtras.put(personalizationIntent, connections);
					// Request code 1 is the one onActivityResult checks when evaluation returns.
					startActivityForResult(personalizationIntent, 1);
					// The preference is only written in the next onResume, whatever result the
					// evaluation returns.
					profileSelected = true;
				}
			});
			builder.setMessage(getString(R.string.first_time_personalize_instructions));
			builder.create().show();
		} else
			profileSelected = true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.backToConnectionsMenu:
			// Just finish
			setResult(RESULT_OK);
			finish();
			return true;
		case R.id.quitMenu:
			// Disconnect all devices, then finish
			BluetoothScanner.getInstance().disconnectAllExcept(null);
			setResult(RESULT_CANCELED);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Check if all devices are connected
		for (HearingDevice settings : connections.allSettings())
			if (!settings.isConnected()) {
				disconnected = true;
				// Returns before the receiver is registered, so onStop must tolerate an
				// unregistered receiver.
				if (!isFinishing()) {
					setResult(RESULT_FIRST_USER);
					finish();
				}
				return;
			}
		// Register for device broadcasts.
		IntentFilter intentFilter = new IntentFilter("ACTION_DISCONNECT");
		intentFilter.addAction("ACTION_NEW_VALUE");
		intentFilter.addAction("ACTION_SAVE");
		registerReceiver(eventReceiver, intentFilter);
		disconnected = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		handler.removeCallbacks(saveRunnable);
		// Any pending debounced save is replaced by an immediate one, except after a disconnect,
		// when the devices can no longer be written.
		if (!disconnected)
			saveRunnable.run();
		try {
			unregisterReceiver(eventReceiver);
		} catch (IllegalArgumentException e) {
			// Receiver was not registered
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// Only RESULT_FIRST_USER from the evaluation closes this screen. Any other result
			// leaves it open.
			if (resultCode == RESULT_FIRST_USER) {
				finish();
				return;
			}
		}
	}

	public BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String address = intent.getStringExtra("EXTRA_ADDRESS");
			if ("ACTION_DISCONNECT".equals(action)) {
				// Disconnects from addresses outside this selection are ignored.
				for (String connectedAddress : connections.getAddresses())
					if (address.equals(connectedAddress)) {
						disconnected = true;
						if (!isFinishing()) {
							MainActivity.this.setResult(RESULT_FIRST_USER);
							finish();
						}
						return;
					}
			} else if ("ACTION_NEW_VALUE".equals(action)) {
				// Resolve the relevant uuid
				String uuid = intent.getStringExtra("EXTRA_UUID");
				// Refresh UI
				refreshFragments(MainActivity.this);
			} else if ("ACTION_SAVE".equals(action)) {
				handler.removeCallbacks(saveRunnable);
				// Each save request restarts a 2 s delay. For example, three requests 500 ms apart
				// lead to one save 2 s after the last.
				handler.postDelayed(saveRunnable, 2000);
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_toolbar_menu, menu);
		return true;
	}

	public static void showFragment(MainActivity activity, Class<? extends Fragment> fragmentClass, boolean hideUnitSelection) {
		Fragment fragment = null;
		try {
			// Fragments are built by reflection, which requires a public no-argument constructor.
			fragment = fragmentClass.newInstance();
		} catch (IllegalAccessException | java.lang.InstantiationException e) {
			e.printStackTrace();
		}

		// Insert the fragment by replacing any existing fragment
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.frame_layout, fragment);
		ft.commit();
		// The unit chooser is visible only when the fragment allows it and more than one address
		// is selected.
		activity.unitSelectionGroup.setVisibility(hideUnitSelection || activity.connections.getAddresses().size() <= 1 ?
				View.GONE :
				View.VISIBLE);
	}

	public static void refreshFragments(MainActivity activity) {
		// Every attached fragment must implement RefreshListener, since each one is cast to it.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
			((RefreshListener)fragment).refreshState();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (profileSelected) {
			profileSelected = false;
			getSharedPreferences("CS_SHARED_PREF", MODE_PRIVATE).edit().putBoolean("BASE_PROFILE_SELECTED", true).apply();
		}
	}

	@Override
	public void refreshState() {
	}
}
