/*
 * Drives the BLE class directly against the StandInSki device under Robolectric, with the launcher
 * screen kept from scanning so this test's BLE opens the only GATT client. Each test starts from a
 * connected client whose services have been discovered. It then checks how BLE routes each reply
 * to the task waiting for it: a read reaches its task by id, a task whose id no reply carries gets
 * null, and a reconnect is answered with the final link state whether that state comes at once or
 * arrives late.
 */
package no.melnedor.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.melnedor.melnedor.MelneDorGattAttributes;
import no.melnedor.stubs.Host;
import no.melnedor.stubs.StandInSki;

@RunWith(RobolectricTestRunner.class)
public class BLETest {

    private Host host;
    private BLE ble;
    private BluetoothGatt gatt;
    /**
     * Holds every reply in arrival order; index 0 is the discovery reply from connect(), so each
     * test counts its own replies from one.
     */
    private final List<Object> replies = new CopyOnWriteArrayList<>();

    @Before
    public void connect() {
        StandInSki ski = new StandInSki(RuntimeEnvironment.getApplication(), "melnedor", 75);
        host = new Host(ski, null);
        // Without location the screen does not scan, so the test connects through BLE itself.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity activity = host.launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        ble = BLE.createBLE(activity, ski.device);
        ble.discoverServices(MelneDorGattAttributes.melnedorServiceUUID, replies::add);
        assertTrue(host.runUntil(() -> replies.size() == 1, 5000));
        // The first GATT client made for the device is the one BLE opened. Tests go through its
        // Robolectric shadow to swap the callback or to issue a raw read.
        gatt = shadowOf(ski.device).getBluetoothGatts().get(0);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void eachReplyGoesToTheTaskWithItsIdAndOneThatNeverComesGivesNull() {
        // Expected as replies[1]: the stored breakforce byte, 75.
        ble.readFrom(MelneDorGattAttributes.bremsekraftUUID, replies::add);
        // This task claims an id that no read reply carries, yet its run() reads the breakforce
        // characteristic. The reply that comes is therefore not matched to it, and the test
        // expects the task to be answered with null.
        ble.runTask(new BLETask<byte[]>(replies::add) {
            @Override
            public String createID() {
                return "not the characteristic";
            }

            @Override
            public void run() {
                gatt.readCharacteristic(gatt.getService(MelneDorGattAttributes.melnedorServiceUUID)
                        .getCharacteristic(MelneDorGattAttributes.bremsekraftUUID));
            }
        });
        // Three replies are expected within five seconds: discovery, the matched read, and the
        // null for the mismatched task.
        assertTrue(host.runUntil(() -> replies.size() == 3, 5000));
        assertArrayEquals(new byte[]{75}, (byte[]) replies.get(1));
        assertEquals(null, replies.get(2));
    }

    @Test
    public void aFailedConnectionAnswersTheWaitingTaskWithItsState() {
        ble.disconnect();
        // Keeps BLE's own callback so the wrapper below can forward to it.
        BluetoothGattCallback stack = shadowOf(gatt).getGattCallback();
        // Every connection change now reaches BLE as status 133 with the link down, whatever the
        // shadow reported.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                stack.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
        ble.reconnect(replies::add);
        assertTrue(host.runUntil(() -> replies.size() == 2, 5000));
        // Exactly one reply follows the discovery reply: the reported state, STATE_DISCONNECTED.
        assertEquals(Arrays.asList(replies.get(0), BluetoothProfile.STATE_DISCONNECTED), replies);
    }

    @Test
    public void aSlowConnectionAnswersTheWaitingTaskWhenItComes() {
        ble.disconnect();
        // Waits for the link to be down first, so the callback held back below belongs to the
        // reconnect and not to the disconnect.
        assertTrue(host.runUntil(() -> !shadowOf(gatt).isConnected(), 5000));
        BluetoothGattCallback stack = shadowOf(gatt).getGattCallback();
        List<Runnable> later = new CopyOnWriteArrayList<>();
        // Connection changes are stored in later instead of being delivered.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                later.add(() -> stack.onConnectionStateChange(gatt, status, newState));
            }
        });
        ble.reconnect(replies::add);
        // Three seconds pass with the state change withheld. If BLE gave the waiting task any
        // other answer in that time, replies[1] would not be STATE_CONNECTED.
        host.runUntil(() -> false, 3000);
        // Delivers the held changes to BLE's callback three seconds late.
        later.forEach(Runnable::run);
        assertTrue(host.runUntil(() -> replies.size() == 2, 5000));
        assertEquals(BluetoothProfile.STATE_CONNECTED, replies.get(1));
    }
}
