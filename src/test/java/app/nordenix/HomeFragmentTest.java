/*
 * Drives HomeFragment inside a MainActivity set up by ConnectedPair. It checks that taps on the
 * option list, the unit radio button, the volume control, the mute button and the help icon either
 * end up as characteristic values on the two units or start an activity. Each test builds its own
 * pair and finds the fragment in the frame layout. It then acts on views and idles the main
 * looper, so posted writes and notifications run before the bytes are read back.
 */
package app.nordenix;

import static com.zenletix.hdcustomizer.ConnectedPair.held;
import static com.zenletix.hdcustomizer.ConnectedPair.idle;
import static com.zenletix.hdcustomizer.ConnectedPair.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ScrollView;

import app.bluetooth.scan.GattUuid;

import com.zenletix.hdcustomizer.ConnectedPair;
import com.zenletix.hdcustomizer.R;
import com.zenletix.hdcustomizer.UserGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Looks the fragment up by container id, so it works only after ConnectedPair has set up
     * MainActivity with HomeFragment showing in R.id.frame_layout.
     */
    private static HomeFragment home(ConnectedPair pair) {
        return (HomeFragment) pair.activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    private static void pick(HomeFragment home, int option) {
        // The flat list position is one past the option because position 0 is the group row above
        // the children; option 1 clicks flat row 2 and passes 1 as the item id.
        int flat = option + 1;
        home.expandableList.performItemClick(home.expandableList.getChildAt(flat), flat, option);
        // 300 ms of looper time lets the click's characteristic writes complete before the caller
        // reads the Profile bytes.
        idle(300);
    }

    @Test
    public void environmentIsSetOnTheActiveSides() {
        ConnectedPair pair = new ConnectedPair(true);
        HomeFragment home = home(pair);
        pick(home, 1);
        // Byte 1 of Profile holds the chosen environment index; with both sides active, the same
        // index reaches left and right.
        assertEquals(1, pair.left.getValue(GattUuid.Profile)[1]);
        assertEquals(1, pair.right.getValue(GattUuid.Profile)[1]);

        // Switching to the right unit limits later picks to that side. Left keeps 1 while right
        // takes 2, and the row at index 2 shows checked on the right only, with its left side
        // inactive.
        pair.activity.findViewById(R.id.right_unit_radio_button).performClick();
        pick(home, 2);
        assertEquals(1, pair.left.getValue(GattUuid.Profile)[1]);
        assertEquals(2, pair.right.getValue(GattUuid.Profile)[1]);
        ToggleSetting entertainment = home.environmentGroup.settings.get(2);
        assertTrue(entertainment.rightChecked && !entertainment.leftChecked && !entertainment.leftActive);

        // A value pushed from the left unit, with index 1 now 0, must flow back into the UI and
        // check setting 0 on the left.
        pair.left.setValue(GattUuid.Profile, new byte[] {0, 0, 1});
        idle(100);
        assertTrue(home.environmentGroup.settings.get(0).leftChecked);
    }

    @Test
    public void volumeRepeatsOnHoldAndMuteToggles() throws Exception {
        ConnectedPair pair = new ConnectedPair(true);
        HomeFragment home = home(pair);
        // Three steps up leave 6 in the first Volume byte of both units, and one step down takes
        // right from 6 to 4, so each step moves the stored byte by 2.
        press(home.controller.control, true, 3);
        assertEquals(6, held(pair.left, GattUuid.Volume));
        assertEquals(6, held(pair.right, GattUuid.Volume));
        press(home.controller.control, false, 1);
        assertEquals(4, held(pair.right, GattUuid.Volume));

        home.muteButton.performClick();
        idle(300);
        // Mute is bit 0x10 of the Flags byte; the button tag mirrors it as 1 or 0, and a second
        // click clears the bit again.
        assertEquals(0x10, held(pair.left, GattUuid.Flags) & 0x10);
        assertEquals(0x10, held(pair.right, GattUuid.Flags) & 0x10);
        assertEquals(1, home.muteButton.getTag());
        home.muteButton.performClick();
        idle(300);
        assertEquals(0, held(pair.left, GattUuid.Flags) & 0x10);
        assertEquals(0, home.muteButton.getTag());
    }

    @Test
    public void helpOpensTheUserGuideAtTheHomeSection() {
        ConnectedPair pair = new ConnectedPair(true);
        home(pair).getView().findViewById(R.id.help_icon).performClick();
        Intent intent = shadowOf(pair.activity).getNextStartedActivity();
        assertEquals(UserGuideActivity.class.getName(), intent.getComponent().getClassName());
        // The guide is opened with the section name as an extra and must scroll so the view tagged
        // with that name sits at the top; requiring top > 0 keeps an unscrolled view from passing
        // by chance.
        assertEquals("home_screen", intent.getStringExtra("section"));

        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, intent).setup().get();
        idle(100);
        ScrollView scroll = guide.findViewById(R.id.guide_scroll_view);
        int top = scroll.findViewWithTag("home_screen").getTop();
        assertTrue(top > 0);
        assertEquals(top, scroll.getScrollY());
    }
}
