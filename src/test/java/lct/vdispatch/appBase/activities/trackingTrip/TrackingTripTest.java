/*
 * Runs a booked trip through the pulse, tracking and completion screens against the test
 * environment's server, which the tests drive with assignDriver, moveDriver and setTripStatus.
 * book() fetches and stores settings, submits the trip screen and builds the pulse activity it
 * opens, and track() then assigns a driver and builds the tracking screen. The screens poll trip
 * details on a timer posted to the paused main looper, so tests move time forward with idle and
 * until. settle lets replies from background threads post back. Some tests point
 * CompanyConfig.BASE_URL_COMPANY elsewhere to make calls fail, then restore it.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import io.realm.Realm;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import lct.vdispatch.appBase.CompanyConfig;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.TestEnv;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.submitTrip.SubmitTripActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripResponse;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.models.PlaceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A trip booked on the trip screen (Times Square to Central Park, Sedan, $12.50), tracked
 * against the stand-in's driver side.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTripTest {
    /** track_trip_timer_millis of the stand-in. */
    private static final int TIMER = 5000;
    private TestEnv env;

    @Before
    public void setUp() throws Exception {
        env = new TestEnv().signIn().grantLocation().deviceFix(TestEnv.LAT, TestEnv.LON);
    }

    @After
    public void tearDown() {
        env.stop();
    }

    /** Stores the settings as the main screen's poll does, books on the trip screen; the pulse screen it opens. */
    public static ActivityController<PulseEffectActivity> book(TestEnv env) throws Exception {
        AppUpdateRequestModel in = new AppUpdateRequestModel();
        in.init(env.app);
        // Fetches the settings with the current principal's credentials, as the app-update call
        // returns them.
        SettingsResponse settings = PlexsussServiceFactory.create(UserService.getInstance().getCurrentPrincipal(env.app))
                .appUpdate(in).execute().body().settings;
        // Saved before booking because the vehicle type below is taken from the first entry of
        // their vehicle_types.
        UserService.getInstance().saveSettings(settings);
        BookCabSessionData data = new BookCabSessionData();
        data.fromPlace = place("Times Square", TestEnv.LAT, TestEnv.LON);
        data.toPlace = place("Central Park", 40.7812, -73.9665);
        data.vehicleType = settings.vehicle_types.get(0);
        data.estimatePrice = 12.5;
        // createIntent carries the session data. The submit screen finishes once the booking is
        // made.
        SubmitTripActivity submit = Robolectric.buildActivity(SubmitTripActivity.class,
                SubmitTripActivity.createIntent(env.app, data)).setup().get();
        submit.findViewById(R.id.btnSubmit).performClick();
        TestEnv.waitFor(submit::isFinishing);
        // Returns the controller rather than the activity, so callers can drive the lifecycle.
        return Robolectric.buildActivity(PulseEffectActivity.class, shadowOf(submit).getNextStartedActivity()).setup();
    }

    private static PlaceInfo place(String address, double lat, double lon) {
        PlaceInfo p = new PlaceInfo();
        p.address = address;
        p.lat = lat;
        p.lon = lon;
        return p;
    }

    private static void idle(int millis) {
        // Moves the paused main looper's clock forward and runs whatever delayed work falls due on
        // the way, such as the poll timer.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the clock on in steps, letting answers arrive, until the condition holds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // Every check first advances the clock by 500 ms, so delayed polls fire while waitFor
        // keeps checking for replies that arrive in real time.
        TestEnv.waitFor(() -> {
            idle(500);
            return condition.call();
        });
    }

    /** Lets answers already under way arrive. */
    public static void settle() throws Exception {
        // Ten rounds of running due tasks with 20 ms real sleeps give background replies time to
        // post back. The clock itself is not advanced.
        for (int i = 0; i < 10; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Polls until the screen closes for the next one, and builds that. */
    private static Activity next(Activity a, Class<? extends Activity> next) throws Exception {
        // The screen finishes only once a poll sees the new status, so the clock has to run. The
        // intent it then starts must name the expected class.
        until(a::isFinishing);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    /** A booked trip that driver D1 (Carlos Diaz, half a mile from the pickup) took. */
    private TrackDriverActivity track() throws Exception {
        PulseEffectActivity pulse = book(env).get();
        // The change is made only on the server. The pulse screen sees it on its next poll and
        // moves on to tracking.
        env.server.assignDriver(pulse.getTrip().getId(), "D1");
        return (TrackDriverActivity) next(pulse, TrackDriverActivity.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static GoogleMap map(TrackDriverActivity a) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map_track_driver)).getMapAsync(m -> map[0] = m);
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    /** A fresh main screen; the tracking screen it opened, if any. */
    private static Intent launch() {
        // Setting up a new main screen is what checks for a remembered trip. The result is null
        // when nothing was started.
        return shadowOf(Robolectric.buildActivity(BookCabActivity.class).setup().get()).getNextStartedActivity();
    }

    private static boolean resumeNeeded(TestEnv env) {
        return TrackingTripNavigator.getInstance().isResumePreviousTripNeeded(env.app);
    }

    @Test
    public void searchingShowsThePickupAndPollsAtTheTimer() throws Exception {
        int[] saves = {0};
        // The listener counts every write to the stored trips.
        Realm.getDefaultInstance().where(Trip.class).findAll().addChangeListener(r -> saves[0]++);
        PulseEffectActivity a = book(env).get();
        TextView from = (TextView) a.findViewById(R.id.tvFromAddress);
        // The status label is the first child of the from-address's parent.
        assertEquals(a.getString(R.string.trip_status_finding_a_driver), ((TextView) ((ViewGroup) from.getParent()).getChildAt(0)).getText());
        assertEquals("Times Square", from.getText().toString());
        // Booked, then the first poll's answer stored.
        TestEnv.waitFor(() -> saves[0] == 2);
        // One millisecond before the timer, only the first details request has gone out. The final
        // millisecond fires the second, which arrives asynchronously.
        idle(TIMER - 1);
        assertEquals(1, env.server.requestCount("api/trip/details"));
        idle(1);
        TestEnv.waitFor(() -> env.server.requestCount("api/trip/details") == 2);
    }

    @Test
    public void assignedDriverIsTrackedOnTheMap() throws Exception {
        TrackDriverActivity a = track();
        Trip trip = a.getTrip();
        // After the assignment the stored trip has status 4 and driver D1.
        assertEquals(4, trip.getStatus());
        assertEquals("D1", trip.getCurrentDriver().getId());
        // Markers come in the order pickup, drop-off, driver, each with its own drawable.
        List<Marker> markers = map(a).getMarkers();
        assertEquals(new LatLng(TestEnv.LAT, TestEnv.LON), markers.get(0).getPosition());
        assertEquals(R.drawable.location_icon3, markers.get(0).getIcon().getResourceId());
        assertEquals(new LatLng(40.7812, -73.9665), markers.get(1).getPosition());
        assertEquals(R.drawable.location_icon2, markers.get(1).getIcon().getResourceId());
        Marker driver = markers.get(2);
        assertEquals(new LatLng(40.7614, -73.9776), driver.getPosition());
        assertEquals(R.drawable.location_icon, driver.getIcon().getResourceId());
        assertEquals("Carlos Diaz", text(a, R.id.tvDriverName));
        assertEquals("Toyota Camry", text(a, R.id.tvVehicleName));
        assertEquals("T123456C", text(a, R.id.tvCarPlateNo));
        // 12.5 is shown with two decimals after a leading space.
        assertEquals(" $12.50", text(a, R.id.tvPriceValue));
        // Half a mile at 18 mph
        assertEquals("Waiting for D1 (ETA 2 min)", text(a, R.id.tvStatusMessage));

        // At the pickup it is still at least a minute until arrival, also with no settings loaded.
        UserService.getInstance().saveSettings(null);
        env.server.moveDriver("D1", 40.7581, -73.9855);
        until(() -> driver.getPosition().equals(new LatLng(40.7581, -73.9855)));
        assertEquals("Waiting for D1 (ETA 1 min)", text(a, R.id.tvStatusMessage));

        // Status 5 shows the arrived text with ETA 0 and keeps cancel enabled. Status 7 then shows
        // the picked-up text and disables cancel, without closing the screen.
        env.server.setTripStatus(trip.getId(), 5);
        until(() -> text(a, R.id.tvStatusMessage).equals("Your driver has arrived (ETA 0 min)"));
        assertTrue(a.findViewById(R.id.btnCancelTrip).isEnabled());
        env.server.setTripStatus(trip.getId(), 7);
        until(() -> text(a, R.id.tvStatusMessage).equals(a.getString(R.string.track_driver_status_has_been_pickup)));
        assertFalse(a.findViewById(R.id.btnCancelTrip).isEnabled());
        assertFalse(a.isFinishing());
    }

    @Test
    public void callAndAvatarReachTheDriver() throws Exception {
        TrackDriverActivity a = track();
        GoogleMap map = map(a);
        a.findViewById(R.id.btnCallDriver).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The driver's number is given with the tel: scheme. ACTION_DIAL only fills in the dialer.
        assertEquals("tel:+12125550111", dial.getDataString());
        // Tapping the avatar centres the map camera on the driver's position.
        a.findViewById(R.id.imgDriverAvatar).performClick();
        assertEquals(new LatLng(40.7614, -73.9776), map.getCameraPosition().target);
    }

    @Test
    public void cancelWhileCancelableClosesTracking() throws Exception {
        TrackDriverActivity a = track();
        Trip trip = a.getTrip();
        // Tracking has already marked the trip for resuming.
        assertTrue(resumeNeeded(env));
        // An error answer without a body shows the error and keeps tracking.
        CompanyConfig.BASE_URL_COMPANY = env.server.url() + "gone/";
        a.findViewById(R.id.btnCancelTrip).performClick();
        TestEnv.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && a.getString(R.string.something_wrong_try_again_later)
                    .equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        // The failed cancel leaves tracking open.
        assertFalse(a.isFinishing());
        CompanyConfig.BASE_URL_COMPANY = env.server.url();
        // With the base URL restored, the second cancel works. The server and the stored trip both
        // hold 12, and the trip is no longer remembered.
        a.findViewById(R.id.btnCancelTrip).performClick();
        TestEnv.waitFor(a::isFinishing);
        assertEquals(12, env.server.getTrip(trip.getId()).status);
        assertEquals(12, trip.getStatus());
        assertFalse(resumeNeeded(env));

        // The system cancelled this one before the screen heard of it: the stand-in refuses.
        PulseEffectActivity pulse = book(env).get();
        // The server has status 11 before the pulse screen polls. Its cancel is sent but refused,
        // so the screen stays open and the local status stays 2.
        env.server.setTripStatus(pulse.getTrip().getId(), 11);
        pulse.findViewById(R.id.btnCancelTrip).performClick();
        // The count of 2 includes the earlier successful cancel. settle then lets the refusal
        // reply arrive before the checks.
        TestEnv.waitFor(() -> env.server.requestCount("api/trip/cancel") == 2);
        settle();
        assertFalse(pulse.isFinishing());
        assertEquals(2, pulse.getTrip().getStatus());
    }

    @Test
    public void completionSendsTheRatingAndThanks() throws Exception {
        TrackDriverActivity track = track();
        Trip trip = track.getTrip();
        // The next poll sees status 8 and moves tracking to the completion screen.
        env.server.setTripStatus(trip.getId(), 8);
        CompleteTripActivity a = (CompleteTripActivity) next(track, CompleteTripActivity.class);
        assertEquals("Fare: $12.50", text(a, R.id.tvFareValue));
        ((RatingBar) a.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) a.findViewById(R.id.etComment)).setText(" Smooth ride ");
        // The comment is trimmed before it is sent, and rating 4 arrives as 4.0.
        a.findViewById(R.id.btnComplete).performClick();
        TestEnv.waitFor(a::isFinishing);
        TripResponse t = env.server.getTrip(trip.getId());
        // Completion sets status 10 on the server and locally, thanks the rider by toast and
        // forgets the trip.
        assertEquals(10, t.status);
        assertEquals(4.0, t.rate, 0);
        assertEquals("Smooth ride", t.comment);
        assertEquals(10, trip.getStatus());
        assertEquals(a.getString(R.string.complete_trip_thanks_message), ShadowToast.getTextOfLatestToast());
        assertFalse(resumeNeeded(env));
    }

    @Test
    public void systemCancelAndNoShowCloseWithTheirMessages() throws Exception {
        PulseEffectActivity pulse = book(env).get();
        // Status 11 closes the pulse screen with the system-cancel toast.
        env.server.setTripStatus(pulse.getTrip().getId(), 11);
        until(pulse::isFinishing);
        assertEquals(pulse.getString(R.string.tracking_trip_finish_cancelled_by_system), ShadowToast.getTextOfLatestToast());

        TrackDriverActivity a = track();
        // Status 6 closes tracking with the no-passenger toast, starts no further screen and
        // forgets the trip.
        env.server.setTripStatus(a.getTrip().getId(), 6);
        until(a::isFinishing);
        assertEquals(a.getString(R.string.tracking_trip_finish_not_found_passenger), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(resumeNeeded(env));
    }

    @Test
    public void launchResumesTheRememberedTrip() throws Exception {
        TrackDriverActivity track = track();
        Trip trip = track.getTrip();
        // While tracking, a new main screen reopens tracking.
        assertEquals(TrackDriverActivity.class.getName(), launch().getComponent().getClassName());
        env.server.setTripStatus(trip.getId(), 8);
        until(track::isFinishing);
        assertEquals(CompleteTripActivity.class.getName(), shadowOf(track).getNextStartedActivity().getComponent().getClassName());
        // After the move to completion, a relaunch reopens completion for the same objectId.
        Intent resumed = launch();
        assertEquals(CompleteTripActivity.class.getName(), resumed.getComponent().getClassName());
        assertEquals(trip.getObjectId(), resumed.getLongExtra("objectId", -1));

        // Finished meanwhile (as a push would store it): forgotten.
        Realm.getDefaultInstance().executeTransaction(r -> trip.setStatus(10));
        assertNull(launch());
        assertFalse(resumeNeeded(env));

        // Gone from the store: forgotten.
        TrackingTripNavigator.getInstance().storeTripForResume(env.app, trip);
        Realm.getDefaultInstance().delete(Trip.class);
        assertNull(launch());
        assertFalse(resumeNeeded(env));
    }

    @Test
    public void anUnansweredPollIsRestartedByTheTimeoutAlone() throws Exception {
        // Booking sends the first details request to the working server.
        book(env);
        TestEnv.waitFor(() -> env.server.requestCount("api/trip/details") == 1);
        // A server that takes requests and never answers them; each poll is one connection.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Later calls go to a socket that never accepts or answers. Their connections wait in
            // its backlog of 50.
            CompanyConfig.BASE_URL_COMPANY = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            // The timer fires one poll, and that poll hangs.
            idle(TIMER);
            settle();
            // track_trip_timeout_millis of the stand-in: the poll is cancelled and sent again.
            idle(60000);
            settle();
            // Another timer period after the resend. The count below shows that it added no third
            // poll.
            idle(TIMER);
            settle();
            // Accepts the queued connections with a 500 ms timeout to count them. The timeout
            // exception ends the loop.
            silent.setSoTimeout(500);
            int polls = 0;
            try {
                while (true) {
                    silent.accept().close();
                    polls++;
                }
            } catch (SocketTimeoutException e) {
                assertEquals(2, polls);
            }
        }
    }

    @Test
    public void pollingFollowsTheScreen() throws Exception {
        ActivityController<PulseEffectActivity> c = book(env);
        TestEnv.waitFor(() -> env.server.requestCount("api/trip/details") == 1);
        // While the screen is stopped, three timer periods pass without a poll. Resuming sends one
        // without the clock moving.
        c.pause().stop();
        idle(3 * TIMER);
        assertEquals(1, env.server.requestCount("api/trip/details"));
        c.start().resume();
        TestEnv.waitFor(() -> env.server.requestCount("api/trip/details") == 2);

        // Signed out meanwhile: the screen closes.
        UserService.getInstance().saveCurrentUser(null);
        // Pausing and resuming checks for a current user again, and the screen finishes when there
        // is none.
        c.pause().resume();
        assertTrue(c.get().isFinishing());
    }
}
