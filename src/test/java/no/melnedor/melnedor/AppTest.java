/*
 * Base for the app's screen tests. prepare builds the Host and a StandInSki offering the given
 * services and breakforce byte, with coarse location granted. After that, launch starts the
 * launcher activity and await turns the host until a condition holds. prepare must run before the
 * plain launch(), which uses the app and host that prepare sets.
 */
package no.melnedor.melnedor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.melnedor.stubs.Host;
import no.melnedor.stubs.StandInSki;

/** The app on the host with the stand-in ski in range and the user's coarse location granted. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected StandInSki ski;
    protected Host host;

    /**
     * services is "melnedor", "uart" or "none", as StandInSki takes it; breakforce is the byte
     * stored on the ski.
     */
    protected void prepare(String services, int breakforce) {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ski = new StandInSki(app, services, breakforce);
        host = new Host(ski, null);
    }

    /** Starts the launcher as Android does. */
    protected Activity launch() {
        return host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected Activity launch(String services, int breakforce) {
        prepare(services, breakforce);
        return launch();
    }

    protected void await(BooleanSupplier condition) {
        // Fails with a text of what the top screen shows if the condition does not hold within
        // fifteen seconds.
        assertTrue(host.screen(), host.runUntil(condition, 15000));
    }

    protected String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    @After
    public void close() {
        // host is null when a test ends before prepare has run.
        if (host != null) {
            host.close();
        }
    }
}
