/*
 * Tests the breakforce screen reached after the launcher connects to a ski offering the MelneDor
 * service. The cases pin the mapping between picker position, ski byte and kilograms, the OK
 * button's state, writing and reading back, and how a user disconnect, a lost link and pausing
 * affect the connection. Traced from the cases: picker position p shows 130 - 10p kg and writes
 * the byte 105 - 5p, with p from 1 to 10. The stored 75 is therefore position 6 and 70 kg.
 */
package no.melnedor.melnedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.NumberPicker;

import org.junit.Test;

public class BreakforceActivityTest extends AppTest {

    private BreakforceActivity open(int breakforce) {
        launch("melnedor", breakforce);
        // Waits for the read as well as for the screen, since the kg text stays empty until the
        // value is read.
        await(() -> host.top() instanceof BreakforceActivity && !text(R.id.breakforceTxt).isEmpty());
        return (BreakforceActivity) host.top();
    }

    private NumberPicker picker() {
        return host.top().findViewById(R.id.breakforcePicker);
    }

    private void assertOk(boolean enabled) {
        Button ok = host.top().findViewById(R.id.ok);
        assertEquals(enabled, ok.isEnabled());
        // Enabled shows the green colour the test names and disabled shows gray; both are read
        // from the button's ShapeDrawable.
        assertEquals(enabled ? 0xFF8DC63F : Color.GRAY, ((ShapeDrawable) ok.getBackground()).getPaint().getColor());
    }

    private void write(String... taps) {
        for (String tap : taps) {
            host.tap(tap);
        }
        host.tap("OK");
        // Once the write is read back, the choice equals the ski's value, so OK turning disabled
        // again marks the end of the round trip.
        await(() -> text(R.id.breakforceTxt).length() > 0 && !host.top().findViewById(R.id.ok).isEnabled());
    }

    @Test
    public void readsTheBreakforceOnResume() {
        open(75);
        assertEquals("Connected", text(R.id.breakforce_on_ski));
        assertEquals("70 kg", text(R.id.breakforceTxt));
        assertEquals(6, picker().getValue());
    }

    @Test
    public void okIsGreenAndEnabledOnlyWhenTheChoiceDiffers() {
        open(75);
        assertOk(false);
        // Up lowers the picker position: 6 becomes 5.
        host.tap("Up");
        assertEquals(5, picker().getValue());
        assertOk(true);
        host.tap("Down");
        assertOk(false);
        // NumberPicker.setValue does not call the change listener, so the test calls it by hand
        // with old 6 and new 8.
        picker().setValue(8);
        shadowOf(picker()).getOnValueChangeListener().onValueChange(picker(), 6, 8);
        assertOk(true);
    }

    @Test
    public void okWritesTheChoiceAndShowsTheValueReadBack() {
        open(75);
        write("Up");
        // Position 5 writes 105 - 25 = 80 and reads back as 80 kg.
        assertEquals(80, ski.breakforce.getValue()[0]);
        assertEquals("80 kg", text(R.id.breakforceTxt));
        assertEquals(5, picker().getValue());
    }

    @Test
    public void choiceStopsAtEitherEndAndMapsToSkiValueAndKg() {
        open(75);
        // Six Ups from position 6 would reach 0, but the picker stops at 1, which writes 100 and
        // shows 120 kg.
        write("Up", "Up", "Up", "Up", "Up", "Up");
        assertEquals(100, ski.breakforce.getValue()[0]);
        assertEquals("120 kg", text(R.id.breakforceTxt));
        assertEquals(1, picker().getValue());
        // Ten Downs from 1 stop at 10, which writes 55 and shows 30 kg.
        write("Down", "Down", "Down", "Down", "Down", "Down", "Down", "Down", "Down", "Down");
        assertEquals(55, ski.breakforce.getValue()[0]);
        assertEquals("30 kg", text(R.id.breakforceTxt));
        assertEquals(10, picker().getValue());
    }

    @Test
    public void aNegativeByteCannotBeRead() {
        // -1 is stored as the byte 0xFF; the screen reports that it cannot read it and shows no
        // kg.
        launch("melnedor", -1);
        await(() -> host.top() instanceof BreakforceActivity && text(R.id.breakforce_on_ski).equals("Cannot read breakforce"));
        assertEquals("", text(R.id.breakforceTxt));
    }

    @Test
    public void disconnectsAndReconnectsWithTheToggle() {
        BreakforceActivity activity = open(75);
        host.tap("Disconnect");
        // Right after the tap the status reads "Not Connected", with a capital C. The lower-case
        // "Not connected" follows once the link is reported down.
        assertEquals("Not Connected", text(R.id.breakforce_on_ski));
        await(() -> text(R.id.breakforce_on_ski).equals("Not connected"));
        host.runUntil(() -> false, 500);
        assertFalse(ski.isConnected());
        assertTrue(((Button) activity.findViewById(R.id.disconnect)).getText().toString().startsWith("Reconnect"));
        assertEquals(activity, host.top());
        // After the user has disconnected, pausing and resuming leaves the link down and the
        // status unchanged.
        activity.onPause();
        activity.onResume();
        assertEquals("Not Connected", text(R.id.breakforce_on_ski));

        host.tap("Reconnect");
        // The status changes at the tap, before any connection event arrives.
        assertEquals("Connecting...", text(R.id.breakforce_on_ski));
        await(() -> text(R.id.breakforceTxt).equals("70 kg"));
        assertEquals("Connected", text(R.id.breakforce_on_ski));
        assertTrue(ski.isConnected());
    }

    @Test
    public void lostLinkClearsTheScreenAndOpensTheScanScreen() {
        open(75);
        // The device reports the drop to each connected GATT client, and idling the main looper
        // delivers it before the screen is checked.
        ski.dropLink();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not connected", text(R.id.breakforce_on_ski));
        assertEquals("", text(R.id.breakforceTxt));
        await(() -> host.top() instanceof ConnectToSkiActivity);
    }

    @Test
    public void pausingDisconnectsAndOpensNoScanScreenAndBackIsDisabled() {
        BreakforceActivity activity = open(75);
        // Back is ignored: the activity is not finishing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onPause();
        await(() -> !ski.isConnected());
        activity.onResume();
        await(() -> ski.isConnected());
        // The link drops just before the pause. Once the screen is paused, that drop does not open
        // the scan screen, so the breakforce screen stays on top.
        ski.dropLink();
        activity.onPause();
        host.runUntil(() -> false, 1000);
        assertEquals(activity, host.top());
    }

    @Test
    public void retriesDiscoveryAndReadsAfterTheFourthUnansweredOne() {
        open(75);
        host.tap("Disconnect");
        await(() -> !ski.isConnected());
        // Removes every service from the GATT client BLE opened, so service discovery on it gets
        // no answer.
        BluetoothGatt gatt = shadowOf(ski.device).getBluetoothGatts().get(0);
        for (BluetoothGattService service : gatt.getServices()) {
            shadowOf(gatt).removeDiscoverableService(service);
        }
        host.tap("Reconnect");
        // Four seconds in, the screen is still connecting. As the method name says, the services
        // are expected to be found and read only after the fourth unanswered discovery.
        host.runUntil(() -> false, 4000);
        assertEquals("Connecting...", text(R.id.breakforce_on_ski));
        await(() -> text(R.id.breakforceTxt).equals("70 kg"));
        assertEquals("Connected", text(R.id.breakforce_on_ski));
    }
}
