/*
 * Tests firmware upload for a ski offering only the UART service. The launcher uploads the
 * bootloader and then the application, and StandInSki offers the MelneDor service after the
 * application image, so the app goes on to read the breakforce. It also checks that the
 * notification's activity, opened alone, starts the launcher screen.
 */
package no.melnedor.melnedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import no.melnedor.stubs.StandInSki;
import no.nordicsemi.android.dfu.DfuBaseService;

public class FirmwareUploadTest extends AppTest {

    @Test
    public void uploadsBootloaderThenApplicationThenReadsTheSki() {
        launch("uart", 75);
        List<String> banners = new ArrayList<>();
        await(() -> {
            // Records each distinct banner the first time it is seen, so the list keeps the order
            // in which the banners appeared.
            if (host.top() instanceof ConnectToSkiActivity && !banners.contains(text(R.id.infoBanner))) {
                banners.add(text(R.id.infoBanner));
            }
            return host.top() instanceof BreakforceActivity && text(R.id.breakforceTxt).equals("70 kg");
        });
        assertEquals(List.of("Looking for your ski...", "Do not disconnect. Uploading bootloader.",
                "Validating firmware...", "Do not disconnect. Uploading application."), banners);
        // StandInSki records each DfuService start for its address; exactly two are expected.
        assertEquals(2, ski.uploads.size());
        int[] images = {R.raw.bootloader, R.raw.application};
        for (int i = 0; i < images.length; i++) {
            assertEquals(StandInSki.ADDRESS, ski.uploads.get(i).getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
            assertEquals(images[i], ski.uploads.get(i).getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));
        }
    }

    @Test
    public void theNotificationReturnsToTheUploadScreen() {
        // Built alone, the activity is the root of its task, so it starts ConnectToSkiActivity and
        // finishes.
        Activity notification = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        Intent next = shadowOf(notification).getNextStartedActivity();
        assertEquals(ConnectToSkiActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(notification.isFinishing());
    }
}
