/*
 * Queued write of one GATT characteristic: run stores the given bytes in the characteristic, then
 * asks the connection to write it; the UUID string ID lets onCharacteristicWrite hand the
 * characteristic's value to the callback.
 */
package no.melnedor.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class WriteTask extends BLETask<byte[]>{

    private byte[] value;
    private final BluetoothGattCharacteristic characteristic;
    private BluetoothGatt gatt;

    public WriteTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, BLETask.BLECallback callback){
        super(callback);
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.value = value;
    }

    @Override
    public void run() {
        // Must come first, because writeCharacteristic sends whatever value the characteristic
        // currently holds.
        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);
    }

    @Override
    public String createID() {
        return characteristic.getUuid().toString();
    }
}
