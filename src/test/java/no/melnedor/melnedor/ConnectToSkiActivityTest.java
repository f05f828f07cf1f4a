package no.melnedor.melnedor;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectToSkiActivityTest {

    @Test
    public void launcherOpensOnItsLayout() {
        ConnectToSkiActivity activity = Robolectric.buildActivity(ConnectToSkiActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.infoBanner));
        assertNotNull(activity.findViewById(R.id.dfuProgress));
    }
}
