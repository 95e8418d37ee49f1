/*
 * Checks that LocationConsumerActivity follows the device location set through TestEnv, with one
 * fix already there at launch and a second one set later.
 */
package lct.vdispatch.appBase.activities.core;

import android.location.Location;

import lct.vdispatch.appBase.TestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * An activity that consumes the device location, fed by the platform's location providers.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationConsumerActivityTest {
    private TestEnv env;

    @Before
    public void setUp() throws Exception {
        env = new TestEnv().signIn().grantLocation().deviceFix(TestEnv.LAT, TestEnv.LON);
    }

    @After
    public void tearDown() {
        env.stop();
    }

    @Test
    public void fixesAfterTheFirstReachTheActivity() {
        LocationConsumerActivity activity = Robolectric.buildActivity(LocationConsumerActivity.class).setup().get();
        // The first fix reaches the activity only after the main looper runs.
        shadowOf(getMainLooper()).idle();
        assertEquals(TestEnv.LAT, activity.getCurrentLocation().getLatitude(), 0);

        // The new fix replaces the old one and is read after another run of the looper.
        env.deviceFix(40.7614, -73.9776);
        shadowOf(getMainLooper()).idle();
        Location location = activity.getCurrentLocation();
        assertEquals(40.7614, location.getLatitude(), 0);
        assertEquals(-73.9776, location.getLongitude(), 0);
    }
}
