/*
 * Serializes Bluetooth LE GATT operations for one device. Callers enqueue tasks; a background
 * thread takes them one at a time, registers a one-slot response queue under the task's ID, runs
 * the task on the activity's UI thread, and blocks until a GATT callback offers a result. The
 * callbacks find that queue by class name for connect, discovery and disconnect, or by the
 * characteristic UUID string for reads, writes and notifications. Service discovery fills the
 * UUID-to-characteristic map that readFrom and writeValueTo look up, so discovery has to finish
 * before those calls can find a characteristic.
 */
package no.melnedor.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

public class BLE extends BluetoothGattCallback{

    /**
     * Static, so it holds the device from the last createBLE call; isConnected checks this device.
     */
    private static BluetoothDevice device;
    private static final String TAG = BLE.class.getName();
    private static BLE instance;

    private BluetoothGatt gatt;
    /**
     * Holds at most 10 tasks; offer returns false and the task is dropped when the queue is full.
     */
    private BlockingQueue<BLETask> tasks = new ArrayBlockingQueue<>(10);
    /**
     * One single-slot queue per task ID; registering a task replaces the queue stored under the
     * same ID.
     */
    private ConcurrentMap<String, BlockingQueue<Object>> responses = new ConcurrentHashMap<>();
    /**
     * Filled only in onServicesDiscovered; an undiscovered UUID yields null here, and that null is
     * passed to the task.
     */
    private ConcurrentMap<UUID, BluetoothGattCharacteristic> characteristics = new ConcurrentHashMap<>();
    private Activity activity;
    private UUID serviceUUID;

    /**
     * Milliseconds the worker sleeps before taking each task.
     */
    private int delay;
    /**
     * The connect task is queued as the first task, so every later call waits until a connection
     * callback arrives.
     */
    private BLE(Activity ctx, BluetoothDevice dev){
        device = dev;
        bleThread.start();
        activity = ctx;
        delay = 350;
        tasks.offer(new WaitForConnection(dev));
    }

    /**
     * Leaves activity null and delay at 0.
     */
    BLE(BluetoothGatt gatt){
        bleThread.start();
        this.gatt = gatt;
    }

    /**
     * Rebinds the last created instance to the given activity for UI-thread dispatch and
     * broadcasts; throws NullPointerException if createBLE has not run yet.
     */
    public static BLE getLatestInstance(Activity ctx){
        instance.activity = ctx;
        return instance;
    }

    /**
     * Replaces the static instance; an earlier instance's worker thread keeps running until its
     * close is called.
     */
    public static BLE createBLE(Activity ctx, BluetoothDevice dev){
        instance = new BLE(ctx, dev);
        return instance;
    }

    public void readFrom(UUID characteristic, BLETask.BLECallback callback){
        tasks.offer(new ReadTask(gatt, characteristics.get(characteristic), callback));
    }

    public void writeValueTo(byte[] value, UUID characteristic, BLETask.BLECallback callback){
        tasks.offer(new WriteTask(gatt, characteristics.get(characteristic), value, callback));
    }

    /**
     * Stored before queuing so onServicesDiscovered keeps only this service's characteristics.
     */
    public void discoverServices(UUID service, BLETask.BLECallback callback){
        serviceUUID = service;
        tasks.offer(new RequestServices(callback));
    }

    /**
     * Clearing first makes the disconnect the next task taken; a task already running is not
     * affected.
     */
    public void disconnect(){
        tasks.clear();
        tasks.offer(new DisconnectRequest());
    }

    public void reconnect(BLETask.BLECallback callback){
        // No device is passed, so the task reconnects through the existing gatt.
        tasks.offer(new WaitForConnection(callback));
    }

    public <T> void runTask(BLETask<T> task){
        tasks.offer(task);
    }

    public String getAddress(){
        return gatt.getDevice().getAddress();
    }

    public String getName(){
        return gatt.getDevice().getName();
    }

    public boolean isConnected(){
        // Asks the system connection state instead of tracking the callbacks.
        BluetoothManager bluetoothManager = (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothGatt.STATE_CONNECTED;
    }

    public void setDelay(int delay){
        this.delay = delay;
    }

    public void close(){
        gatt.close();
        // The interrupt ends the worker loop through InterruptedException.
        bleThread.interrupt();
    }

    // Runs queued tasks one at a time on the UI thread, waits for the connection and up to two
    // seconds for each other response
    private final Thread bleThread = new Thread(new Runnable() {
        @Override
        public void run() {

            while(!Thread.currentThread().isInterrupted()){
                try {
                    Thread.sleep(delay);
                    BLETask task = tasks.take();
                    Log.i(TAG, "running " + task.getClass().getName());
                    BlockingQueue<Object> response = new ArrayBlockingQueue<>(1);
                    responses.put(task.createID(), response);
                    activity.runOnUiThread(task);
                    // A connection can take long, so it waits without limit; other tasks give up
                    // after two seconds, and then returnVal is null.
                    Object returnVal = task instanceof WaitForConnection ? response.take() : response.poll(2, TimeUnit.SECONDS);
                    if(returnVal == null){
                        Log.w(TAG, task.getClass().getSimpleName() + " did not return");
                    }
                    // Runs on the worker thread, not the UI thread, and runs even when no response
                    // came.
                    task.callback(returnVal);
                }catch (InterruptedException e){
                    break;
                }catch (Exception e) {
                    Log.e(TAG, "Error running task", e);
                }
            }
        }
    });

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i(TAG, "onConnectionStateChange " + status + ", " + newState);
        // On failure the new state is still offered, so a pending connection wait is released
        // instead of blocking forever.
        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "Error connecting " + status);
            BlockingQueue<Object> request = responses.get(WaitForConnection.class.getName());
            if(request != null){
                request.offer(newState);
            }
        }
        if(newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Sent on every disconnect, whether or not one was requested.
            activity.sendBroadcast(new Intent("skiDisconnected"));
            // Only a pending DisconnectRequest receives this; a pending WaitForConnection stays
            // blocked.
            BlockingQueue<Object> request = responses.get(DisconnectRequest.class.getName());
            if(request != null){
                request.offer(newState);
            }
        }else if(newState == BluetoothProfile.STATE_CONNECTED){
            BlockingQueue<Object> request = responses.get(WaitForConnection.class.getName());
            if(request != null){
                request.offer(newState);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if(status != BluetoothGatt.GATT_SUCCESS)
            Log.e(TAG, "Error discovering services " + status);
        Log.i(TAG, "Discovered services");
        // Reads services from the stored gatt field, not from the callback's parameter.
        BluetoothGattService service = this.gatt.getService(serviceUUID);
        if (service != null) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                characteristics.put(characteristic.getUuid(), characteristic);
            }
        }else{
            Log.i(TAG, "No service found");
        }
        BlockingQueue<Object> request = responses.get(RequestServices.class.getName());
        if(request != null){
            // Offers all discovered services, not only the filtered one.
            request.offer(gatt.getServices());
        }else{
            Log.w(TAG, "Found no service request");
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i(TAG, "onCharacteristicRead");
        if(status != BluetoothGatt.GATT_SUCCESS)
            Log.e(TAG, "Error reading characteristic " + status);

        // Keyed by the characteristic UUID string, so reads and writes on the same characteristic
        // share one queue.
        BlockingQueue<Object> request = responses.get(characteristic.getUuid().toString());
        if(request != null){
            request.offer(characteristic.getValue());
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if(status != BluetoothGatt.GATT_SUCCESS)
            Log.e(TAG, "Error writing characteristic " + status);
        Log.i(TAG, "onCharacteristicWrite");

        BlockingQueue<Object> request = responses.get(characteristic.getUuid().toString());
        if(request != null){
            // A write answers with the characteristic's current value.
            request.offer(characteristic.getValue());
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.i(TAG, "onCharacteristicChanged");

        // Notifications use the same key, so a notification can fill the queue of a read or write
        // still waiting on that characteristic.
        BlockingQueue<Object> request = responses.get(characteristic.getUuid().toString());
        if(request != null){
            request.offer(characteristic.getValue());
        }
    }

    /**
     * Queued with a device for the first connect, or without one to reconnect the existing gatt.
     */
    public class WaitForConnection extends BLETask{

        private BluetoothDevice device;
        public WaitForConnection(BluetoothDevice device){
            this.device = device;
        }
        public WaitForConnection(){}
        public WaitForConnection(BLETask.BLECallback callback){
            super(callback);
        }

        @Override
        public void run() {
            // autoConnect true lets the system connect whenever the device comes in range; this
            // object receives all GATT callbacks.
            if(device != null)
                BLE.this.gatt = device.connectGatt(activity, true, BLE.this);
            else
                BLE.this.gatt.connect();

        }

        @Override
        public String createID() {
            // The ID must equal the name used for the lookup in onConnectionStateChange.
            return WaitForConnection.class.getName();
        }
    }

    public class RequestServices extends BLETask<Integer>{

        public RequestServices(BLECallback callback){
            super(callback);
        }

        @Override
        public void run() {
            // Returns at once; the result arrives later in onServicesDiscovered.
            gatt.discoverServices();
        }

        @Override
        public String createID() {
            return RequestServices.class.getName();
        }
    }

    /**
     * Queued only through disconnect; its ID matches the lookup for the disconnected state.
     */
    private class DisconnectRequest extends BLETask{

        @Override
        public void run() {
            gatt.disconnect();
        }

        @Override
        public String createID() {
            return DisconnectRequest.class.getName();
        }
    }
}
