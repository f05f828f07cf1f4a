/*
 * Tests the launcher screen: it scans for the ski, connects, discovers services and opens the
 * breakforce screen when the MelneDor service is there. Other cases cover a ski with neither known
 * service, a device lacking BLE or a Bluetooth adapter, Bluetooth switched off, location denied,
 * and a device with another name. StandInSki answers each scan once and connects any new GATT
 * client at once, unless a test replaces that behaviour.
 */
package no.melnedor.melnedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import no.melnedor.stubs.StandInSki;

public class ConnectToSkiActivityTest extends AppTest {

    @Test
    public void launcherOpensOnItsLayoutFindsTheSkiAndConnects() {
        Activity activity = launch("melnedor", 75);
        assertTrue(activity instanceof ConnectToSkiActivity);
        assertNotNull(activity.findViewById(R.id.infoBanner));
        assertNotNull(activity.findViewById(R.id.dfuProgress));
        await(() -> host.top() instanceof BreakforceActivity);
        assertTrue(ski.isConnected());
        // Discovery has stopped once the ski is connected.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void asksForServicesAgainWhenDiscoveryGetsNoAnswer() {
        prepare("melnedor", 75);
        // This client connects but is given no services, so discovery gets no answer until the
        // service is added four seconds later. Reaching the breakforce screen shows that discovery
        // was asked again.
        shadowOf(ski.device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).notifyConnection(StandInSki.ADDRESS));
        launch();
        host.runUntil(() -> false, 4000);
        shadowOf(shadowOf(ski.device).getBluetoothGatts().get(0)).addDiscoverableService(ski.breakforce.getService());
        await(() -> host.top() instanceof BreakforceActivity);
    }

    @Test
    public void skiWithNeitherServiceGetsTheDialogWhoseOkGoesHome() {
        launch("none", 75);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A ski with neither the MelneDor nor the UART service gets a dialog titled for
        // out-of-date firmware.
        assertEquals("Ski firmware out of date", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        host.tap("OK");
        // The home intent names no component in this app, so the host keeps it in elsewhere
        // instead of launching it.
        await(() -> !host.elsewhere.isEmpty());
        assertTrue(host.elsewhere.peek().hasCategory(Intent.CATEGORY_HOME));
        // Going home does not finish the launcher; it stays on top of the host's stack.
        assertTrue(host.top() instanceof ConnectToSkiActivity);
    }

    @Test
    public void withoutBleOrAdapterItToastsAndCloses() {
        prepare("melnedor", 75);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Without the BLE feature the screen finishes during create, so the host never starts or
        // resumes it.
        assertTrue(launch().isFinishing());
        assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With BLE present but no adapter, the screen closes with a different message; both
        // launches share one host.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertTrue(launch().isFinishing());
        assertEquals(app.getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksToTurnBluetoothOnAndClosesWhenRefused() {
        prepare("melnedor", 75);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity activity = launch();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Refusing to turn Bluetooth on closes the screen.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutLocationPermissionItDoesNotScan() {
        prepare("melnedor", 75);
        // Revokes the permission that prepare granted.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        launch();
        host.runUntil(() -> false, 1000);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertFalse(ski.isConnected());
    }

    @Test
    public void ignoresADeviceNotNamedRSki() {
        prepare("melnedor", 75);
        shadowOf(ski.device).setName("Other");
        launch();
        host.runUntil(() -> false, 1500);
        // Discovery goes on, since the only device found has another name. StandInSki announces
        // itself once per discovery, so no connection follows.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertFalse(ski.isConnected());
    }
}
