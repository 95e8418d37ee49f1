/*
 * Checks which screen TrackingTripNavigator starts for a trip in each status, and whether it then
 * remembers the trip for resuming. The activities are built but never created. next() sets a
 * status, calls startNextActivity and reads the intent that Robolectric recorded. It requires the
 * return value to match whether anything started, and the intent to carry the trip's objectId.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.app.Activity;
import android.content.Intent;

import lct.vdispatch.appBase.TestEnv;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.dtos.Trip;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingTripNavigatorTest {
    /**
     * A singleton, so the trip it remembers carries over between calls within a test.
     */
    private final TrackingTripNavigator navigator = TrackingTripNavigator.getInstance();
    private TestEnv env;

    @Before
    public void setUp() throws Exception {
        env = new TestEnv();
    }

    @After
    public void tearDown() {
        env.stop();
    }

    @Test
    public void routesByStatus() {
        Activity book = Robolectric.buildActivity(BookCabActivity.class).get();
        Activity pulse = Robolectric.buildActivity(PulseEffectActivity.class).get();
        Trip trip = new Trip();
        trip.setObjectId(3);
        // A trip without an id starts nothing, even when tracking is requested.
        assertFalse(navigator.startNextActivity(book, trip, true));

        trip.setId("T1");
        // Status 13 from the main screen opens the pulse screen. Status 2 on the pulse screen
        // starts nothing and does not make resuming needed.
        assertEquals(PulseEffectActivity.class.getName(), next(book, trip, 13, false));
        assertNull(next(pulse, trip, 2, false));
        assertFalse(navigator.isResumePreviousTripNeeded(env.app));

        // Status 7 opens tracking and marks the trip for resuming, and 8 opens completion. Status
        // 10 starts nothing and clears the mark.
        assertEquals(TrackDriverActivity.class.getName(), next(pulse, trip, 7, false));
        assertTrue(navigator.isResumePreviousTripNeeded(env.app));
        assertEquals(CompleteTripActivity.class.getName(), next(pulse, trip, 8, false));
        assertNull(next(pulse, trip, 10, false));
        assertFalse(navigator.isResumePreviousTripNeeded(env.app));

        // When tracking is requested from the main screen, even status 10 opens the pulse screen.
        assertEquals(PulseEffectActivity.class.getName(), next(book, trip, 10, true));
    }

    /** The screen the navigator opens for the trip in the status, or null. */
    private String next(Activity from, Trip trip, int status, boolean needsTracking) {
        trip.setStatus(status);
        boolean started = navigator.startNextActivity(from, trip, needsTracking);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(started, intent != null);
        if (intent == null) {
            return null;
        }
        // A missing extra would read as -1 and fail this check.
        assertEquals(trip.getObjectId(), intent.getLongExtra("objectId", -1));
        return intent.getComponent().getClassName();
    }
}
