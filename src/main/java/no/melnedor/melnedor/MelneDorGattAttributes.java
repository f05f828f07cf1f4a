/*
 * Shared constants: the ski's GATT service, characteristic and descriptor UUIDs, plus the
 * broadcast action names that the activities register for and react to.
 */
package no.melnedor.melnedor;

import java.util.UUID;

public class MelneDorGattAttributes {
    // Services.
    public static String MELNEDOR_SERVICE = "ab6f5010-7726-473a-8b9a-ba24ec2380f7";

    /**
     * A ski offering this service but not the MelneDor service is sent a firmware upload.
     */
    public static final String UART_SERVICE = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";

    public static final UUID uartServiceUUID = UUID.fromString(UART_SERVICE);

    // Characteristics.
    public static String BREAKFORCE = "ab6f5011-7726-473a-8b9a-ba24ec2380f7";
    public static String BATTERY = "ab6f5012-7726-473a-8b9a-ba24ec2380f7";
    public static String SKI_ERROR = "ab6f5013-7726-473a-8b9a-ba24ec2380f7";
    public static String FIRMWARE_VERSION = "ab6f5014-7726-473a-8b9a-ba24ec2380f7";

    // Descriptors
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    // UUIDs
    public static final UUID batteristyrkeUUID = UUID.fromString(BATTERY);
    /**
     * BreakforceActivity both reads and writes this characteristic as a single byte.
     */
    public static final UUID bremsekraftUUID = UUID.fromString(BREAKFORCE);
    public static final UUID melnedorServiceUUID = UUID.fromString(MELNEDOR_SERVICE);

    // Messages
    public static final String SKI_CONNECTED = "skiConnected";
    /**
     * The activities' receivers compare these names with Intent.getAction. DFU_PROGRESS is also
     * the key of the int extra that carries the progress value.
     */
    public static final String SKI_DISCONNECTED = "skiDisconnected";
    public static final String VALUE_ON_SKI = "value";
    public static final String DFU_PROGRESS = "dfuProgress";
    public static final String DFU_DONE = "dfuUploadCompleted";
    public static final String ERROR = "dfuError";

    public static final String DFU_STARTED = "dfuStarted";
    public static final String BOOTLOADER_DFU_STARTED = "bootloader";
    public static final String APP_DFU_STARTED = "application";

}
