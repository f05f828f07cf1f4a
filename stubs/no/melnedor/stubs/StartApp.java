/*
 * The start: the host's part, Android launching the app. It runs ConnectToSkiActivity in
 * Robolectric as Android launches it, with the user's coarse location granted and the stand-in ski
 * in range, and prints what each screen shows as the app goes. Not part of the test run; see the
 * README for its command. Properties: ski.services (melnedor, uart or none), ski.breakforce (the
 * stored byte) and ski.taps (buttons the user taps in turn once the screen is still; "drop" drops
 * the link).
 */
package no.melnedor.stubs;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        StandInSki ski = new StandInSki(app, System.getProperty("ski.services", "melnedor"),
                Integer.getInteger("ski.breakforce", 75));
        Host host = new Host(ski, System.out);
        host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        host.settle(4000, 60000);
        for (String tap : System.getProperty("ski.taps", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            System.out.println("> " + tap);
            if (tap.equals("drop")) {
                ski.dropLink();
            } else {
                host.tap(tap);
            }
            host.settle(4000, 60000);
        }
    }
}
