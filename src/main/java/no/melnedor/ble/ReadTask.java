/*
 * Queued read of one GATT characteristic: run asks the connection to read it, and the UUID string
 * ID lets onCharacteristicRead deliver the value bytes to this task's callback.
 */
package no.melnedor.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class ReadTask extends BLETask<byte[]>{

    private final BluetoothGattCharacteristic characteristic;
    private BluetoothGatt gatt;

    public ReadTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BLETask.BLECallback<byte[]> callback){
        super(callback);
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    @Override
    public void run() {
        gatt.readCharacteristic(characteristic);
    }

    @Override
    public String createID() {
        return characteristic.getUuid().toString();
    }
}
