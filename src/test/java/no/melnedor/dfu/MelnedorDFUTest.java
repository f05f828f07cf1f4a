/*
 * Checks MelnedorDFU on its own under Robolectric. Each upload must announce itself with a global
 * broadcast and then start the DFU service for the given address and raw image. An error broadcast
 * from the DFU library must be passed on as MelnedorDFU.ERROR, carrying a readable message.
 */
package no.melnedor.dfu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.melnedor.melnedor.R;
import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.error.GattError;

@RunWith(RobolectricTestRunner.class)
public class MelnedorDFUTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MelnedorDFU dfu = new MelnedorDFU(app, ADDRESS);

    @Test
    public void eachUploadBroadcastsItsStartThenUploadsItsImage() {
        dfu.uploadBootloader();
        dfu.uploadApplication();
        // Global broadcasts come in send order, so the bootloader announcement comes first because
        // it was requested first.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(MelnedorDFU.BOOTLOADER_DFU_STARTED, broadcasts.get(0).getAction());
        assertEquals(MelnedorDFU.APP_DFU_STARTED, broadcasts.get(1).getAction());
        for (int image : new int[]{R.raw.bootloader, R.raw.application}) {
            // Each call consumes the next started service, so the loop checks the two starts in
            // request order: the bootloader image, then the application image.
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(ADDRESS, start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
            assertEquals(image, start.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));
        }
    }

    @Test
    public void aDfuErrorIsBroadcastAgainWithItsMessage() {
        dfu.uploadFirmware(R.raw.bootloader);
        // Plays the DFU library's error for this address through the local broadcast manager, the
        // way the library reports its events.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_FILE_INVALID));
        // Local broadcasts are delivered through the main looper, so it must run before
        // MelnedorDFU has seen the error.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The relayed error is the newest global broadcast, sent after the bootloader start
        // announcement.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(MelnedorDFU.ERROR, error.getAction());
        assertEquals(GattError.parse(DfuBaseService.ERROR_FILE_INVALID), error.getStringExtra("message"));
    }
}
