/*
 * Stand-in for the ski, a Bluetooth LE device that cannot be had here. It is played through
 * Robolectric's Bluetooth shadows: a device named RSki found while the app scans, connection state
 * changes, the chosen services (the MelneDor service with its breakforce characteristic, the UART
 * service only, or neither), reads and writes of the stored breakforce byte and a dropped link. It
 * also plays the device's side of a firmware upload: once DfuService has been started for its
 * address it takes the image from the DFU package and reports progress and completion through the
 * DFU library's own progress broadcasts; after an application image it offers the MelneDor service.
 */
package no.melnedor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.robolectric.shadows.ShadowBluetoothManager;

import no.melnedor.melnedor.DfuService;
import no.melnedor.melnedor.MelneDorGattAttributes;
import no.nordicsemi.android.dfu.DfuBaseService;

public class StandInSki {

    public static final String NAME = "RSki";
    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    /** Bytes the device takes from the image between two progress reports. */
    private static final int PACKET = 20;

    private final Context context;
    private final BluetoothManager manager;
    private final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic breakforce = new BluetoothGattCharacteristic(
            MelneDorGattAttributes.bremsekraftUUID,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattService melnedorService = new BluetoothGattService(
            MelneDorGattAttributes.melnedorServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final List<BluetoothGattService> services = new ArrayList<>();
    /** The DfuService starts the device has taken, in order. */
    public final List<Intent> uploads = new ArrayList<>();

    private boolean announced;
    private boolean applicationImage;
    private int imageSize = -1;
    private int taken;

    /**
     * @param offered "melnedor", "uart" or "none": which services the ski offers
     * @param storedBreakforce the breakforce byte stored on the ski
     */
    public StandInSki(Context context, String offered, int storedBreakforce) {
        this.context = context;
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        breakforce.setValue(new byte[]{(byte) storedBreakforce});
        melnedorService.addCharacteristic(breakforce);
        // Every device offers Generic Access; "none" offers nothing else.
        services.add(new BluetoothGattService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY));
        if ("melnedor".equals(offered)) {
            services.add(melnedorService);
        } else if ("uart".equals(offered)) {
            services.add(new BluetoothGattService(MelneDorGattAttributes.uartServiceUUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        // The ski is in range: a new GATT client connects at once.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService service : services) {
                shadowOf(gatt).addDiscoverableService(service);
            }
            shadowOf(gatt).notifyConnection(ADDRESS);
        });
    }

    /** One turn of the device: answers a scan, reports its link state and goes on with an upload. */
    public void play() {
        if (adapter.isDiscovering() && !announced) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        announced = adapter.isDiscovering();

        ShadowBluetoothManager.reset();
        if (isConnected()) {
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        }

        if (imageSize < 0) {
            Intent start = shadowOf((Application) context.getApplicationContext()).getNextStartedService();
            if (start != null && DfuService.class.getName().equals(start.getComponent().getClassName())
                    && ADDRESS.equals(start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))) {
                uploads.add(start);
                readPackage(start.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));
                taken = 0;
                report(DfuBaseService.PROGRESS_STARTING);
            }
        } else if (taken < imageSize) {
            taken = Math.min(imageSize, taken + PACKET);
            report(taken * 100 / imageSize);
        } else {
            imageSize = -1;
            if (applicationImage) {
                services.add(melnedorService);
                for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
                    shadowOf(gatt).addDiscoverableService(melnedorService);
                }
            }
            report(DfuBaseService.PROGRESS_COMPLETED);
        }
    }

    /** The link drops, as when the ski goes out of range. */
    public void dropLink() {
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            if (shadowOf(gatt).isConnected()) {
                shadowOf(gatt).notifyDisconnection(ADDRESS);
            }
        }
    }

    public boolean isConnected() {
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            if (shadowOf(gatt).isConnected()) {
                return true;
            }
        }
        return false;
    }

    /** Reads the DFU package: its manifest names the image type, its .bin file is the image. */
    private void readPackage(int resId) {
        try (ZipInputStream zip = new ZipInputStream(context.getResources().openRawResource(resId))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                byte[] bytes = zip.readAllBytes();
                if (entry.getName().equals("manifest.json")) {
                    applicationImage = new String(bytes).contains("\"application\"");
                } else if (entry.getName().endsWith(".bin")) {
                    imageSize = bytes.length;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Not a DFU package: " + resId, e);
        }
    }

    private void report(int progress) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, progress)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1)
                .putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1));
    }
}
