/*
 * Shows the home screen: a fixed list of environment choices, a binaural volume control driven by
 * a presenter, and a mute button, all acting on the device selection shared by the host activity.
 * onAttach takes that selection, onCreateView builds the views, groups, adapter and presenter, and
 * onResume registers a receiver and redraws, so refreshState must not run before onCreateView has
 * set those fields. Picking an environment writes it to each active device, redraws the activity
 * and this fragment, then broadcasts ACTION_SAVE. Incoming profile, volume or antisqueal values
 * trigger the same redraw, and the redraw copies the device state back into the list rows and the
 * mute button.
 */
package app.nordenix;

import android.support.v4.app.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.bluetooth.scan.GattUuid;
import app.bluetooth.scan.HearingDevice;

import com.zenletix.controls.BinauralCheckControl;
import com.zenletix.controls.IncDecBinauralControl;
import com.zenletix.hdcustomizer.MainActivity;
import com.zenletix.hdcustomizer.R;
import com.zenletix.hdcustomizer.UserGuideActivity;

import java.util.LinkedList;
import java.util.List;

public class HomeFragment extends Fragment implements RefreshListener{
    public DeviceSelection selection;
    /**
     * Reacts only to ACTION_NEW_VALUE for the profile, volume or antisqueal characteristic; any
     * other action or characteristic is ignored.
     */
    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String macAddress = intent.getStringExtra("EXTRA_ADDRESS");
            final String uuid = intent.getStringExtra("EXTRA_UUID");
            
            if("ACTION_NEW_VALUE".equals(action)) {
               if(GattUuid.Profile.matches(uuid) 
                       || GattUuid.Volume.matches(uuid) 
                       || GattUuid.Antisqueal.matches(uuid)) {
                 refreshState();
               }
            }
        }
    };

    /**
     * Built in onCreateView and refreshed at the end of every refreshState.
     */
    public IncDecBinauralPresenter controller;

    /**
     * Its tag holds 1 while the button shows muted and 0 otherwise; the click handler reads the
     * tag to choose the new state.
     */
    public Button muteButton;
    
    public Drawable mutedDrawable;
    public Drawable unmutedDrawable;

    public ExpandableListView expandableList;
    /**
     * Index 0 is the environment group, which refreshState reads by position.
     */
    public List<ProfileSettings> groups;
    public ProfileSettings environmentGroup;

    public GroupAdapter groupAdapter;
    public ExpandableListView.OnChildClickListener childClickListener
            = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Only the environment group applies a child position as the environment; any other
            // group just triggers the refresh and save below.
            ProfileSettings group = (ProfileSettings)parent.getExpandableListAdapter().getGroup(groupPosition);
            
            if(group == environmentGroup) {
                setChannelValue(HomeFragment.this, Channel.Left, childPosition);
                setChannelValue(HomeFragment.this, Channel.Right, childPosition); 
            }
            
            ((RefreshListener)getActivity()).refreshState();
            refreshState();
            getContext().sendBroadcast(new Intent("ACTION_SAVE"));
            
            // Returning true marks the click as handled.
            return true;
        }
    };

    // Applies the selected environment to one side, if that side is active.
    public static void setChannelValue(HomeFragment fragment, Channel channel, int value) {
        // An inactive side is left untouched, so its stored environment stays as it was.
        boolean channelActive = channel == Channel.Left 
                ? fragment.selection.leftActive
                : fragment.selection.rightActive;
        if(channelActive) {
            // The new environment is stored on that side's settings first, then that device's
            // Profile characteristic is written.
            HearingDevice settings = fragment.selection.settingFor(channel);
            settings.environment = value;
            settings.writeCharacteristic(GattUuid.Profile);
        }
    }
    
    /**
     * The framework re-creates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public HomeFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Any refreshState call after detach would throw on the null selection.
        selection = null;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        final IntentFilter intentFilter = new IntentFilter("ACTION_NEW_VALUE");    
        // From API 33 a receiver must say whether it is exported; not exported means only
        // broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(stateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(stateReceiver, intentFilter);
        }
        
        // Redraws at resume so values that changed while paused are shown.
        refreshState();
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so both must stay balanced.
        getContext().unregisterReceiver(stateReceiver);
    }

    @Override
    public void refreshState() {
        // Either side may be null; the checks below then leave that side's rows unchecked.
        HearingDevice left = selection.settingFor(Channel.Left);
        HearingDevice right = selection.settingFor(Channel.Right);

        // Position 0 is always the environment group, built first in onCreateView.
        ProfileSettings environment = groups.get(0);
        for(int i = 0; i < environment.settings.size(); i++) {
            ToggleSetting option = environment.settings.get(i);
            // Every row gets the same active flags, taken from the selection.
            option.rightActive = selection.rightActive;
            option.leftActive = selection.leftActive;
            // A row is checked when its position equals that side's environment: 0 everyday, 1
            // restaurant, 2 entertainment.
            option.leftChecked = left != null && left.environment == i;
            option.rightChecked = right != null && right.environment == i;
        }

        // Rows are redrawn from the updated flags only after this notify.
        groupAdapter.notifyDataSetChanged();
        controller.refresh();

        boolean allSet = true;
        for(HearingDevice dev : selection.allSettings()) {
            allSet &= dev.antisqueal.valid;
        }

        // The button shows muted only when every active device is muted.
        boolean muted = true;
        // For example, with left muted and right unmuted, muted ends false; with no active devices
        // it stays true.
        for(HearingDevice dev : selection.activeSettings()) {
            muted &= dev.muted;
        }

        muteButton.setBackground(muted ? mutedDrawable : unmutedDrawable);
        // Stores the state the click handler reads next: 1 for muted, 0 for unmuted.
        muteButton.setTag(muted ? 1 : 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be MainActivity; its shared selection is taken here, before onCreateView builds the
        // controller that uses it.
        selection = ((MainActivity)context).connections;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment manager attaches the view itself, so it is not attached to the container
        // here.
        final View result = inflater.inflate(R.layout.fragment_home,
                container, false);
        
        // Opens the user guide at its home screen section.
        ImageView helpButton = (ImageView) result.findViewById(R.id.help_icon);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), UserGuideActivity.class);
                intent.putExtra("section", "home_screen");
                startActivity(intent);
            }
        });

        muteButton = (Button)result.findViewById(R.id.button_mute);
        // Starts as unmuted until the first refreshState sets the real state.
        muteButton.setTag(0);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag 0 means the button shows unmuted, so the click mutes every active device;
                // tag 1 unmutes them. Inactive devices are left as they are.
                int status = (int)muteButton.getTag();
                boolean muted = status == 0;

                for(HearingDevice dev : selection.activeSettings()) {
                    dev.muted = muted;
                    // Each device gets its own Flags write after its muted field is changed.
                    dev.writeCharacteristic(GattUuid.Flags);
                }

                // The button's look and tag are set from the devices here, not by the click
                // itself.
                refreshState();
            }
        });

        mutedDrawable = inflater.getContext().getDrawable(R.drawable.speaker_off);
        unmutedDrawable = inflater.getContext().getDrawable(R.drawable.speaker_on);

        expandableList = (ExpandableListView) result.findViewById(R.id.expandable_list);
        // Hides the default expand arrow next to each group.
        expandableList.setGroupIndicator(null);

        groups = new LinkedList<>();

        // The environment group is added first, which is why refreshState reads it at index 0.
        environmentGroup = new ProfileSettings();
        environmentGroup.name = getString(R.string.environment);
        groups.add(environmentGroup);
            // Insertion order sets each option's index and must match the environment values on
            // the devices.
            ToggleSetting option = new ToggleSetting();
            option.label = getString(R.string.everyday);
            environmentGroup.settings.add(option);

            option = new ToggleSetting();
            option.label = getString(R.string.restaurant);
            environmentGroup.settings.add(option);

            option = new ToggleSetting();
            option.label = getString(R.string.entertainment);
            environmentGroup.settings.add(option);

        // The adapter keeps the same list object, so changes to groups show after
        // notifyDataSetChanged.
        groupAdapter = new GroupAdapter(groups);
        expandableList.setAdapter(groupAdapter);
        expandableList.setOnChildClickListener(childClickListener);
        // Consuming every group click keeps the group from collapsing, so the environment group
        // opened below stays open.
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });
        expandableList.expandGroup(0);

        IncDecBinauralControl volume = (IncDecBinauralControl)result.findViewById(R.id.volume_incdec);
        // Needs selection, which onAttach has already set.
        controller = new IncDecBinauralPresenter(getContext(), volume, this, selection, 0);

        return result;
    }

    /**
     * Serves the groups as headers and each group's ToggleSetting entries as check rows; the row
     * flags it shows are the ones refreshState fills in.
     */
    public class GroupAdapter extends BaseExpandableListAdapter {
        public List<ProfileSettings> groups;

        public GroupAdapter(List<ProfileSettings> groups) {
            this.groups = groups;
        }

        @Override
        public int getGroupCount() {
            // A null list shows as an empty list instead of throwing.
            if(groups == null)
                return 0;
            
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Like getGroup and getChild below, an out-of-range position throws from the list.
            return groups.get(groupPosition).settings.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            ProfileSettings parent = groups.get(groupPosition);
            
            return parent.settings.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, which is why hasStableIds reports false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A recycled view is reused; a new one is inflated only when none is given.
            if(convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.parent_layout, parent, false);
            }
            // The root of parent_layout must be a TextView, or this cast throws.
            TextView textView = (TextView)convertView;
            ProfileSettings setting = groups.get(groupPosition);
            // Adds a colon after the group name.
            textView.setText(String.format("%s:", setting.name));
            // Lets the header's drawables style the expanded state.
            textView.setActivated(isExpanded);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Every child must be a ToggleSetting, as the environment group's children are.
            ToggleSetting settings = (ToggleSetting)getChild(groupPosition, childPosition);

            if(convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.home_list_item, parent, false);
            }

            BinauralCheckControl control = (BinauralCheckControl)convertView.findViewById(R.id.binauralCheckbox);
            control.setTitle(settings.label);
            // Both sides' active and checked states are applied on every bind, so a recycled row
            // shows no stale state from its earlier use.
            control.setLeftActive(settings.leftActive);
            control.setRightActive(settings.rightActive);
            control.setLeftChecked(settings.leftChecked);
            control.setRightChecked(settings.rightChecked);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for the list to deliver child clicks to
            // childClickListener.
            return true;
        }
    }
}
