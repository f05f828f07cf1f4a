/*
 * Shows the brake force stored on a connected ski and lets the user pick and write a new one over
 * BLE. On resume it reconnects through the shared BLE instance, discovers the service and reads
 * the brake force characteristic. Both read and write results go through breakforceGuiUpdater,
 * which keeps the raw byte in breakForceOnSkiValue and redraws the label and picker. The picker's
 * ten rows run in reverse: row r maps to index 11 - r, raw value index*5+50 and label index*10+20
 * kg, and breakforceListClick enables OK only while the picked raw value differs from the stored
 * one. A disconnect broadcast sends the user back to the scan screen unless the activity is paused
 * or was disconnected by hand.
 */
package no.melnedor.melnedor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import no.melnedor.ble.BLE;
import no.melnedor.ble.BLETask;

public class BreakforceActivity extends Activity {
    private static final String TAG = "Melnedor";
    private BLE ski;
    private Button okButton;
    private TextView breakforceTxt;
    private TextView breakforceOnSKi;
    private Button connectButton;
    private NumberPicker breakforcePickList;

    /**
     * Last raw brake force byte reported by the ski; until the first read it is 75, which getIndex
     * maps to index 5, picker row 6.
     */
    private int breakForceOnSkiValue = 75;
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Cleared by a manual disconnect so that neither onResume nor the disconnect broadcast
     * reconnects or leaves the screen; set again by a manual reconnect.
     */
    private boolean autoReconnect = true;
    /**
     * True between onPause and onResume, so the disconnect that onPause itself triggers does not
     * open the scan screen.
     */
    private boolean paused = false;

    /**
     * @return breakforce value on the ski for the given index
     */
    private int getBreakforce(final int idx){
        // Index 1 gives 55 and index 10 gives 100, so every value written fits in a signed byte.
        return idx * 5 + 50;
    }

    /**
     * Integer division rounds down: 100 gives 10 and 75 gives 5, while a raw value between steps,
     * such as 77, also gives 5.
     */
    private int getIndex(final int breakforce){
        return (breakforce - 50)/5;
    }

    /**
     * Receives each service discovery result; a null result is retried, but count is never reset,
     * so from the fourth call on the read goes ahead even without services.
     */
    private BLETask.BLECallback servicesDiscoveredCallback = new BLETask.BLECallback() {
        private int count = 0;

        @Override
        public void update(Object services) {
            count++;
            if(services != null || count > 3) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        breakforceOnSKi.setText("Connected");
                    }
                });
                // The read result goes through breakforceGuiUpdater, which sets the OK button.
                ski.readFrom(MelneDorGattAttributes.bremsekraftUUID, breakforceGuiUpdater);
            }else{
                ski.discoverServices(MelneDorGattAttributes.melnedorServiceUUID, servicesDiscoveredCallback);
            }
        }
    };

    /**
     * Receives the bytes returned by both the read and the write in updateBreakforceClick; only
     * the first byte is used, and it is stored before the UI update so breakforceListClick
     * compares against the new value.
     */
    private BLETask.BLECallback<byte[]> breakforceGuiUpdater = new BLETask.BLECallback<byte[]>() {
        @Override
        public void update(byte[] value) {
            if(value != null && value.length > 0) {
                breakForceOnSkiValue = value[0];
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateBreakforceGui(value[0]);
                    }
                });
            }
        }
    };

    /**
     * Registered in onResume for SKI_DISCONNECTED only, so every delivered broadcast clears the
     * labels.
     */
    private final BroadcastReceiver skiUpdates = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    breakforceTxt.setText("");
                    breakforceOnSKi.setText("Not connected");
                }
            });
            if (MelneDorGattAttributes.SKI_DISCONNECTED.equals(action) && !paused && autoReconnect) {
                startActivity(new Intent(BreakforceActivity.this, ConnectToSkiActivity.class));
            }
        }
    };

    /**
     * A negative byte marks an unreadable value; otherwise raw 100 gives index 10, 120 kg and
     * picker row 1 ("120 - 10"), while raw 55 gives index 1, 30 kg and row 10.
     */
    private void updateBreakforceGui(Byte value) {
        Log.i(TAG, "updating breakforce in GUI " + value);
        if(value != null) {
            if (value.intValue() < 0) {
                breakforceOnSKi.setText("Cannot read breakforce");
                breakforceTxt.setText("");
            } else {
                int idx = getIndex(value);
                int breakforce = idx * 10 + 20;
                breakforceTxt.setText(breakforce + " kg");
                breakforcePickList.setValue(11 - idx);
            }
            breakforceTxt.invalidate();
            // Re-evaluates the OK button now that both the picker and the stored value have
            // changed.
            breakforceListClick();
            breakforceTxt.getParent().requestLayout();
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.breakforce);

        ski = BLE.getLatestInstance(this);

        connectButton = findViewById(R.id.disconnect);
        okButton = findViewById(R.id.ok);
        breakforceOnSKi = findViewById(R.id.breakforce_on_ski);
        breakforceTxt = findViewById(R.id.breakforceTxt);

        breakforcePickList = findViewById(R.id.breakforcePicker);
        // Rows 1 to 10 map to indices 10 down to 1, so the top row is the highest force; wrapping
        // is off so the ends do not jump to each other.
        breakforcePickList.setMinValue(1);
        breakforcePickList.setMaxValue(10);
        breakforcePickList.setWrapSelectorWheel(false);
        breakforcePickList.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                breakforceListClick();
            }
        });
        breakforcePickList.setDisplayedValues( new String[]{"120 - 10", "110 - 9.5", "100 - 9", "90 - 8.5", "80 - 8", "70 - 7.5","60 - 7", "50 - 6.5", "40 - 6", "30 - 5.5"} );
    }

    public void breakforceUp(View view) {
        // Moving to a lower row number raises the force because the list is reversed; clamped at
        // row 1.
        breakforcePickList.setValue(Math.max(1,breakforcePickList.getValue() - 1));
        breakforceListClick();
    }

    public void breakforceDown(View view) {
        // Moving to a higher row number lowers the force; clamped at row 10.
        breakforcePickList.setValue(Math.min(10, breakforcePickList.getValue() + 1));
        breakforceListClick();
    }

    public void breakforceListClick() {
        // A new oval background on each call: grey and disabled when the picked value equals the
        // ski's, green and enabled otherwise.
        OvalShape shape = new OvalShape();
        ShapeDrawable background = new ShapeDrawable(shape);
        Paint paint = background.getPaint();
        boolean sameAsOnSki = getBreakforce(11 - breakforcePickList.getValue()) == breakForceOnSkiValue;
        paint.setColor(sameAsOnSki ? Color.GRAY : 0xFF8DC63F);
        paint.setStrokeWidth(1);
        okButton.setBackground(background);
        okButton.setTextColor(Color.WHITE);
        okButton.setEnabled(!sameAsOnSki);
    }

    public void toggleConnect(final View view) {
        // The button text doubles as connection state: reconnect sets it to begin with
        // "Disconnect", disconnect to "Reconnect".
        if(connectButton.getText().toString().startsWith("Disconnect")){
            disconnect();
            autoReconnect = false;
        }else{
            reconnect();
            autoReconnect = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // Asks the user to turn Bluetooth on; the code below runs without waiting for the answer.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        paused = false;
        // Reconnects only when allowed; if the link is still up, the brake force is read again to
        // refresh the screen.
        if(autoReconnect && !ski.isConnected()) {
            reconnect();
        }else if(ski.isConnected()){
            breakforceOnSKi.setText("Connected");
            ski.readFrom(MelneDorGattAttributes.bremsekraftUUID, breakforceGuiUpdater);
        }
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MelneDorGattAttributes.SKI_DISCONNECTED);
        registerReceiver(skiUpdates, intentFilter);
    }

    private void reconnect() {
        connectButton.setText("Disconnect\n\n");
        breakforceOnSKi.setText("Connecting...");
        // The reconnect result is ignored; service discovery then feeds
        // servicesDiscoveredCallback.
        ski.reconnect(new BLETask.BLECallback() {
            @Override
            public void update(Object value) {
                ski.discoverServices(MelneDorGattAttributes.melnedorServiceUUID, servicesDiscoveredCallback);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set before disconnect so the resulting broadcast is ignored; autoReconnect is left as
        // is, so onResume reconnects unless the user disconnected by hand.
        paused = true;
        disconnect();
        try {
            unregisterReceiver(skiUpdates);
        }catch (Exception e){

        }
    }

    @Override
    public void onBackPressed() {/*Disable back*/}

    private void disconnect() {
        connectButton.setText("Reconnect\n\n");
        breakforceOnSKi.setText("Not Connected");
        ski.disconnect();
    }

    public void updateBreakforceClick(View view) {
        // Row r is written as getBreakforce(11 - r), e.g. row 3 gives index 8 and raw 90; the
        // reply updates the stored value and the OK state through breakforceGuiUpdater.
        byte value = (byte) getBreakforce(11-breakforcePickList.getValue());
        ski.writeValueTo(
                new byte[]{value},
                MelneDorGattAttributes.bremsekraftUUID,
                breakforceGuiUpdater
        );
    }
}
