/*
 * Finds the ski by Bluetooth discovery, checks which GATT services it exposes, and then either
 * opens the brake force screen or flashes new firmware. With coarse location granted, onResume
 * registers lookForRSki and starts discovery; the first device named "RSki" stops the scan and
 * starts service discovery on a new BLE object. A ski with the UART service but not the main one
 * is disconnected and given the bootloader image through UploadFirmwareTask. skiUpdates then
 * follows DFU broadcasts: progress drives the bar and banner, a DFU_DONE while uploadingApp is
 * false starts the application image at the saved address, and one while it is true opens
 * BreakforceActivity.
 */
package no.melnedor.melnedor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import no.melnedor.ble.BLE;
import no.melnedor.ble.BLETask;
import no.melnedor.dfu.MelnedorDFU;

/**
 * Scans for a device named "RSki". With the MelneDor service it opens BreakforceActivity; with
 * only the UART service it uploads bootloader and then application firmware.
 */
public class ConnectToSkiActivity extends AppCompatActivity {

    private static final String TAG = ConnectToSkiActivity.class.getName();
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Saved before the bootloader upload so the application upload after DFU_DONE targets the same
     * device.
     */
    private String address;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Unregisters itself on the first match so later ACTION_FOUND broadcasts create no second BLE
     * object; a device with a null name fails the equals check.
     */
    private BroadcastReceiver lookForRSki= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if("RSki".equals(device.getName())) {
                    unregisterReceiver(lookForRSki);
                    Log.i(TAG, "Found ski");
                    bluetoothAdapter.cancelDiscovery();
                    ski = BLE.createBLE(ConnectToSkiActivity.this, device);
                    ski.discoverServices(MelneDorGattAttributes.melnedorServiceUUID, new BLETask.BLECallback<List<BluetoothGattService>>() {
                        @Override
                        public void update(List<BluetoothGattService> services) {
                            Log.i(TAG, "Looking for melnedor service");
                            boolean foundMelnedor = false;
                            boolean foundUart = false;
                            // null: discovery got no answer in time, so it is asked again.
                            if(services == null){
                                ski.discoverServices(MelneDorGattAttributes.melnedorServiceUUID, this);
                                return;
                            }
                            // The main service is checked first, so a ski exposing both services
                            // goes to BreakforceActivity.
                            for(BluetoothGattService s : services){
                                if(MelneDorGattAttributes.melnedorServiceUUID.equals(s.getUuid())){
                                    foundMelnedor = true;
                                }else if(MelneDorGattAttributes.uartServiceUUID.equals(s.getUuid())){
                                    foundUart = true;
                                }
                            }
                            if(foundMelnedor) {
                                startActivity(new Intent(ConnectToSkiActivity.this, BreakforceActivity.class));
                            }else if(foundUart) {
                                Log.i(TAG, "uploading firmware");
                                // Drops the GATT link and waits 500 ms on this callback thread
                                // before the upload task starts with the device address.
                                ski.disconnect();
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    // An interrupt restores the flag and abandons the upload.
                                    Thread.currentThread().interrupt();
                                    return;
                                }
                                address = device.getAddress();
                                ski.runTask(new UploadFirmwareTask(device.getAddress(), R.raw.bootloader));
                            }else{
                                // The dialog is built on the UI thread after closing the BLE
                                // object; its OK button sends the user to the home screen as a new
                                // task.
                                runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                       ski.close();

                                       new AlertDialog.Builder(ConnectToSkiActivity.this)
                                               .setTitle("Ski firmware out of date")
                                               .setMessage("Contact MelneDor to get a free update and service of your skis.")
                                               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                   public void onClick(DialogInterface dialog, int whichButton) {
                                                       Intent startMain = new Intent(Intent.ACTION_MAIN);
                                                       startMain.addCategory(Intent.CATEGORY_HOME);
                                                       startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                       startActivity(startMain);
                                                   }
                                               })
                                               .setIcon(android.R.drawable.ic_dialog_alert)
                                               .show();
                                   }
                                });
                            }
                        }
                    });
                }
            }
        }
    };
    /**
     * Both start at -1 so the first progress events count as bootloader progress.
     */
    private int maxProgress = -1;
    private int currentProgress = -1;
    private boolean uploadingApp = false;
    private TextView infoBanner;
    private ProgressBar progressBar;

    private final BroadcastReceiver skiUpdates = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (MelneDorGattAttributes.DFU_PROGRESS.equals(action)) {
                // Compares the peak with the previous reading, so it turns true on the event after
                // one that fell below an earlier peak: bootloader peaks at 100, the application
                // starts at 0 (100 > 100 is false), and the next event, say 3, gives 100 > 0,
                // true.
                uploadingApp = maxProgress > currentProgress;
                currentProgress = intent.getIntExtra(MelneDorGattAttributes.DFU_PROGRESS, 0);
                maxProgress = Math.max(maxProgress, currentProgress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        infoBanner.setText("Do not disconnect. Uploading " + (uploadingApp ? "application" : "bootloader") + ".");
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(currentProgress);
                    }
                });
            }else if (MelneDorGattAttributes.DFU_DONE.equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        infoBanner.setText("Validating firmware...");
                    }
                });
                if(uploadingApp){
                    uploadingApp = false;
                    // Resets the peak so a later run starts as bootloader again; currentProgress
                    // keeps its last value.
                    maxProgress = -1;
                    startActivity(new Intent(ConnectToSkiActivity.this, BreakforceActivity.class));
                }else{
                    // The first completion is the bootloader, so the application image follows at
                    // the address saved in the UART branch.
                    ski.runTask(new UploadFirmwareTask(address, R.raw.application));
                }
            }
        }
    };
    private BLE ski;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_ski);
        progressBar = findViewById(R.id.dfuProgress);
        progressBar.setVisibility(View.INVISIBLE);

        infoBanner = findViewById(R.id.infoBanner);
        // Determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The answer arrives in onActivityResult, where declining closes this screen.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        // From Android 6.0, discovery results need location permission; without it neither
        // receiver is registered and nothing is scanned.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        switch(permission){
            case PackageManager.PERMISSION_GRANTED:
                // Scans only when no ski is connected and no discovery is already running.
                if(ski == null || !ski.isConnected()) {
                    if (!bluetoothAdapter.isDiscovering()) {
                        registerReceiver(lookForRSki, new IntentFilter(BluetoothDevice.ACTION_FOUND));
                        bluetoothAdapter.startDiscovery();
                    }
                }
                // Six actions are registered, but onReceive acts only on DFU_PROGRESS and
                // DFU_DONE.
                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(MelneDorGattAttributes.SKI_CONNECTED);
                intentFilter.addAction(MelneDorGattAttributes.DFU_PROGRESS);
                intentFilter.addAction(MelneDorGattAttributes.BOOTLOADER_DFU_STARTED);
                intentFilter.addAction(MelneDorGattAttributes.APP_DFU_STARTED);
                intentFilter.addAction(MelneDorGattAttributes.DFU_STARTED);
                intentFilter.addAction(MelneDorGattAttributes.DFU_DONE);
                registerReceiver(skiUpdates, intentFilter);
                break;
            default:
                Log.e(TAG, "Cannot access location. Was " + permission);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // skiUpdates is not registered when permission is missing, nor lookForRSki once the ski
        // is found, so the exception from unregistering is ignored. Discovery stops with
        // lookForRSki so that onResume scans again.
        try {
            unregisterReceiver(skiUpdates);
            unregisterReceiver(lookForRSki);
            bluetoothAdapter.cancelDiscovery();
        }catch (Exception e){

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Declining the Bluetooth request closes the screen; any other result goes to the
        // superclass.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Wraps one firmware upload so it can be queued through BLE.runTask.
     */
    private class UploadFirmwareTask extends BLETask{

        private final String address;
        private final int firmwareId;

        public UploadFirmwareTask(String address, int id){
            this.address = address;
            this.firmwareId = id;
        }

        @Override
        public String createID() {
            // Built from the firmware resource, so bootloader and application tasks get different
            // IDs.
            return "upload" + firmwareId;
        }

        @Override
        public void run() {
            // A new MelnedorDFU for each upload, targeting the saved device address.
            MelnedorDFU dfu = new MelnedorDFU(ConnectToSkiActivity.this, address);
            // A new MelnedorDFU for each upload, so the application upload does not reuse the
            // object from the bootloader run.
            dfu.uploadFirmware(firmwareId);
        }
    }
}
