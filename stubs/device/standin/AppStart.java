package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.PopupMenu;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zenletix.hdcustomizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric (`mvn test -Dtest=AppStart`): location permission granted,
 * the Bluetooth adapter on, two hearing-device stand-ins in range; the manifest's launcher
 * activity opens and scans, the device list is opened and a screenshot saved to
 * target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HearingDeviceStandIn.turnAdapterOn();
        HearingDeviceStandIn left = new HearingDeviceStandIn("00:11:22:33:44:01", "Left unit");
        HearingDeviceStandIn right = new HearingDeviceStandIn("00:11:22:33:44:02", "Right unit");
        // The connection tutorial shows on a first start; marked as seen so the connection screen shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("connectionTutorialEnabled", false).commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        left.advertise();
        right.advertise();
        // the scanner probes each new device over GATT for its name, then lists it
        looper.idleFor(Duration.ofSeconds(5));

        // The device list is the left side's picker.
        activity.findViewById(R.id.left_device_selection).findViewById(R.id.text_view).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric's PopupMenu only records show(); the real one draws the list for the screenshot.
        Shadow.directlyOn(popup, PopupMenu.class, "show");
        looper.idle();
        List<String> names = new ArrayList<>();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            names.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        System.out.println("Device list: " + names);

        Bitmap screen = InstrumentationRegistry.getInstrumentation().getUiAutomation().takeScreenshot();
        File file = new File("target/screenshots/start.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());

        assertTrue(names.contains("Left unit") && names.contains("Right unit"));
    }
}
