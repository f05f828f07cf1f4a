/*
 * Starts a firmware update for one device address through the Nordic DFU library and reports its
 * stages as broadcast intents. uploadApplication and uploadBootloader each announce which image is
 * starting, then uploadFirmware registers the progress listener and starts DfuService with the
 * chosen raw zip resource. The listener turns library events into broadcasts for start, percentage
 * progress, completion and error messages, and unregisters itself on completion.
 */
package no.melnedor.dfu;

import android.content.Context;
import android.content.Intent;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.melnedor.melnedor.DfuService;
import no.melnedor.melnedor.R;

public class MelnedorDFU {

    private static final String TAG = "Melnedor";

    /**
     * Action strings of the broadcasts sent below; receivers filter on these.
     */
    public static final String BOOTLOADER_DFU_STARTED = "bootloader";
    public static final String APP_DFU_STARTED = "application";
    public static final String DFU_PROGRESS = "dfuProgress";
    public static final String DFU_DONE = "dfuUploadCompleted";
    public static final String DFU_STARTED = "dfuStarted";
    public static final String ERROR = "dfuError";

    private boolean bootloaderNeeded = false;
    private boolean appNeeded = false;

    private Context ctx;
    private String deviceAddress;

    public MelnedorDFU(Context ctx, String address){
        this.ctx = ctx;
        deviceAddress = address;
    }

    public void uploadApplication(){
        ctx.sendBroadcast(new Intent(APP_DFU_STARTED));
        uploadFirmware(R.raw.application);
    }

    public void uploadBootloader(){
        ctx.sendBroadcast(new Intent(BOOTLOADER_DFU_STARTED));
        uploadFirmware(R.raw.bootloader);
    }

    public void uploadFirmware(int firmwareId) {
        // Registered before the service starts so its first events reach the listener;
        // onDfuCompleted unregisters it.
        DfuServiceListenerHelper.registerProgressListener(ctx, dfuProgressListener);
        final DfuServiceInitiator starter = new DfuServiceInitiator(deviceAddress)
                .setDeviceName("RSki")
                .setZip(firmwareId);
        starter.start(ctx, DfuService.class);
    }

    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            ctx.sendBroadcast(new Intent(DFU_STARTED));
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {

        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {

        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // Unregistered first so no later events from this run are forwarded.
            DfuServiceListenerHelper.unregisterProgressListener(ctx, dfuProgressListener);

            if(bootloaderNeeded){
                bootloaderNeeded = false;
            }else if(appNeeded) {
                appNeeded = false;
            }
            ctx.sendBroadcast(new Intent(DFU_DONE));
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            Intent intent = new Intent(DFU_PROGRESS);
            // The percent goes in an int extra whose key is the same string as the action.
            intent.putExtra(DFU_PROGRESS, percent);
            ctx.sendBroadcast(intent);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Intent intent = new Intent(ERROR);
            // Only the library's message text is sent; the error and errorType codes are not
            // included.
            intent.putExtra("message", message);
            ctx.sendBroadcast(intent);
        }
    };

}
