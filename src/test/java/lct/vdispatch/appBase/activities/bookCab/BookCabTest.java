/*
 * Drives the booking main screen under Robolectric against the test server that TestEnv runs. It
 * covers the vehicle types and driver markers that come from the update poll, and a single polling
 * loop across pause and resume. It also covers setting pickup and destination through
 * PlacePickerActivity or a map tap backed by the shadowed geocoder, fare estimates per vehicle
 * with a retry after a failed request, and the checks made before submit. setUp signs in, places
 * the device at the fix, launches the screen and waits for driver markers before each test. The
 * static helpers launch, pickBoth, openSubmit, pick and text are reused by SubmitTripTest.
 */
package lct.vdispatch.appBase.activities.bookCab;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lct.vdispatch.appBase.CompanyConfig;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.TestEnv;
import lct.vdispatch.appBase.activities.placePicker.PlacePickerActivity;
import lct.vdispatch.appBase.activities.submitTrip.SubmitTripActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import static lct.vdispatch.appBase.TestEnv.LAT;
import static lct.vdispatch.appBase.TestEnv.LON;
import static lct.vdispatch.appBase.activities.trackingTrip.TrackingTripTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: launch, places by picker and by map, fare and submit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookCabTest.Geo.class)
public class BookCabTest {
    /** 0.029 degrees due north of the fix: 0.029 x 60 x 1.1515 = 2.0036 statute miles. */
    static final double TO_LAT = 40.787;
    /** Sedan 3.00 + 2.50/mi and SUV 5.00 + 3.25/mi (fleet.json) over those miles. */
    static final String SEDAN = "$8.01", SUV = "$11.51";
    /**
     * Markers are compared with LatLng equality, so FIX and TO must match exactly the coordinates
     * passed to pick and map.click. They share a longitude, so the trip runs due north.
     */
    private static final LatLng FIX = new LatLng(LAT, LON);
    private static final LatLng TO = new LatLng(TO_LAT, LON);

    /**
     * All five fields are reassigned in setUp for each test. env holds the test server, whose
     * request counts and driver positions the tests read and change.
     */
    private TestEnv env;
    private ActivityController<BookCabActivity> controller;
    private BookCabActivity main;
    private GoogleMap map;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Signing in, granting location and setting the fix all happen before launch, so the
        // screen starts with a user and a device position; the camera check in the first test
        // compares against that position.
        env = new TestEnv().signIn().grantLocation().deviceFix(LAT, LON);
        controller = launch();
        main = controller.get();
        list = main.findViewById(R.id.vehicleTypesRecyclerView);
        // The map is reached through the fragment in the container and then the R.id.map view
        // inside it.
        map = TestEnv.map(main.getSupportFragmentManager().findFragmentById(R.id.container), R.id.map);
        // launch only waits for the four vehicle rows. The driver markers use location_icon and
        // can arrive later, so the tests wait for at least one of them before starting.
        TestEnv.waitFor(() -> !markers(R.drawable.location_icon).isEmpty());
    }

    @After
    public void tearDown() {
        env.stop();
    }

    @Test
    public void launchShowsVehicleTypesNearbyDriversAndTheFix() throws Exception {
        String[] names = {"Sedan", "SUV", "Van", "Limo"};
        for (int i = 0; i < names.length; i++) {
            // Rows are read by child index, so the order of the server's vehicle types is checked
            // as well as their names.
            assertEquals(names[i], text(list.getChildAt(i), R.id.tvVehicleTypeName));
        }
        // With no tap yet, the type with id 1 (Sedan) is the one selected.
        assertEquals(1, ((VehicleTypesAdapter) list.getAdapter()).getSelectedVehicleType().id);
        List<LatLng> drivers = markers(R.drawable.location_icon);
        assertEquals(5, drivers.size());
        LatLng d1 = new LatLng(40.7614, -73.9776), d3 = new LatLng(40.7794, -73.9632);
        assertTrue(drivers.contains(d1));
        // The camera starts centred exactly on the device fix.
        assertEquals(FIX, map.getCameraPosition().target);

        // D1 drives off; the poll after app_update_timer_millis drops its marker.
        env.server.moveDriver("D1", 41.5, -72.5);
        // Advances the main looper 15 s, past the poll interval, so the next update poll runs.
        // That poll finishes off the main thread, so the marker is then awaited rather than
        // asserted at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15000));
        TestEnv.waitFor(() -> !markers(R.drawable.location_icon).contains(d1));
        // Only D1 moved, so D3's marker must survive the redraw.
        assertTrue(markers(R.drawable.location_icon).contains(d3));
    }

    @Test
    public void pauseAndResumeLeaveOnePollingLoop() throws Exception {
        // Lets pending work finish so the baseline count is not raced by a poll still in flight.
        settle();
        int before = env.server.requestCount("api/app/update");
        // Moves 5 s into the 15 s wait, so the restart queued before the pause is still pending
        // when pause and resume run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        controller.pause().resume();
        // Resuming polls at once, which raises the count above the baseline.
        TestEnv.waitFor(() -> env.server.requestCount("api/app/update") > before);
        settle();
        int polls = env.server.requestCount("api/app/update");
        // The restart queued before the pause is due; the one after the resume 5 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        settle();
        // An unchanged count here shows that the pause removed the restart queued before it.
        assertEquals(polls, env.server.requestCount("api/app/update"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // Waiting for exactly polls + 1, rather than any increase, catches a second loop. With a
        // 15 s interval, the old restart was due 15 s after the baseline and the new one 20 s
        // after it; only the new one may fire.
        TestEnv.waitFor(() -> env.server.requestCount("api/app/update") == polls + 1);
    }

    @Test
    public void recreationKeepsThePlacesAndFare() throws Exception {
        pickBoth(main);
        // The recreated instance is asserted immediately, with no wait, so the places and the fare
        // must be carried over in its state rather than fetched again.
        BookCabActivity again = controller.recreate().get();
        assertEquals("Times Square", text(again, R.id.tvFromText));
        assertEquals("Central Park North", text(again, R.id.tvToText));
        assertEquals(fare(SEDAN), text(again, R.id.tvEstimateFare));
    }

    @Test
    public void placePickerFillsPickupAndCancelKeepsDestination() throws Exception {
        pick(main, R.id.tvFromText, "Times Square", LAT, LON);
        assertEquals("Times Square", text(main, R.id.tvFromText));
        // The pickup marker (location_icon3) is the only one with that icon, placed at the picked
        // point.
        assertEquals(Collections.singletonList(FIX), markers(R.drawable.location_icon3));

        // A null address makes pick answer with RESULT_CANCELED. The destination must stay empty
        // and the pickup untouched.
        pick(main, R.id.tvToText, null, 0, 0);
        assertEquals("", text(main, R.id.tvToText));
        assertEquals("Times Square", text(main, R.id.tvFromText));
        assertTrue(markers(R.drawable.location_icon2).isEmpty());
    }

    @Test
    public void mapTapSetsPickupAndDestinationFromTheGeocoder() throws Exception {
        tapAndSet(FIX, "1560 Broadway", R.id.btnSetFromAddress);
        assertEquals("1560 Broadway", text(main, R.id.tvFromText));
        // The place keeps the tapped point, not the geocoder's.
        assertEquals(Collections.singletonList(FIX), markers(R.drawable.location_icon3));
        tapAndSet(TO, "Central Park North", R.id.btnSetToAddress);
        assertEquals("Central Park North", text(main, R.id.tvToText));
        assertEquals(Collections.singletonList(TO), markers(R.drawable.location_icon2));

        // An empty geocoder list is the "no address" case: the box hides and a toast is shown.
        Geo.addresses = new ArrayList<>();
        map.click(new LatLng(40.70, -74.0));
        TestEnv.waitFor(() -> {
            // The geocoder result comes back through the main looper, so each check first runs 100
            // ms of posted work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return main.findViewById(R.id.lySetAddressBox).getVisibility() == View.INVISIBLE;
        });
        assertEquals(main.getString(R.string.cannot_found_address), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fareFollowsVehicleAndRetriesAfterAFailure() throws Exception {
        pickBoth(main);
        assertEquals(fare(SEDAN), text(main, R.id.tvEstimateFare));
        // The count is recorded so the vehicle switch below can be shown to make no new estimate
        // request.
        int requests = env.server.requestCount("api/trip/estimate");
        choose(1);
        // Both prices come from one estimate: 5.00 + 3.25 × 2.0036 = 11.51 for the SUV, against
        // 3.00 + 2.50 × 2.0036 = 8.01 for the Sedan.
        assertEquals(fare(SUV), text(main, R.id.tvEstimateFare));
        assertEquals(requests, env.server.requestCount("api/trip/estimate"));

        // BASE_URL_COMPANY is static, so the estimate started by re-picking the destination fails.
        // The label falls back to plain estimate_fare and the refresh icon appears.
        CompanyConfig.BASE_URL_COMPANY = "http://127.0.0.1:1/";
        pick(main, R.id.tvToText, "Central Park North", TO_LAT, LON);
        View refresh = main.findViewById(R.id.imgRefreshEstimatePrice);
        TestEnv.waitFor(() -> refresh.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.estimate_fare), text(main, R.id.tvEstimateFare));
        // The URL is restored before refresh is tapped. The SUV is still selected, so the retried
        // fare is the SUV's, and the icon hides again on success.
        CompanyConfig.BASE_URL_COMPANY = env.server.url();
        refresh.performClick();
        TestEnv.waitFor(() -> text(main, R.id.tvEstimateFare).equals(fare(SUV)));
        assertEquals(View.GONE, refresh.getVisibility());
    }

    @Test
    public void submitNeedsPickupAndAPricedVehicle() throws Exception {
        // With no pickup set, submit is refused with a toast.
        main.findViewById(R.id.imgSubmit).performClick();
        assertEquals(main.getString(R.string.book_cab_please_select_pickup), ShadowToast.getTextOfLatestToast());
        pickBoth(main);
        // The fourth type, Limo, is refused with the select-other-vehicle toast, and no activity
        // is started.
        choose(3);
        main.findViewById(R.id.imgSubmit).performClick();
        assertEquals(main.getString(R.string.book_cab_please_select_other_vehicle), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        choose(0);
        // openSubmit pauses and stops the main screen, as leaving it would.
        SubmitTripActivity trip = openSubmit(controller);
        assertEquals("Times Square", text(trip, R.id.etFrom));
        assertEquals("Central Park North", text(trip, R.id.etTo));
        assertEquals("Sedan", text(trip, R.id.tvVehicleTypeValue));
        // The trip screen shows the bare price, without the "estimate fare: " prefix used on the
        // main screen.
        assertEquals(SEDAN, text(trip, R.id.tvEstimatePriceValue));

        // Back on the main screen the destination is cleared and the pickup kept.
        controller.start().resume();
        assertEquals("", text(main, R.id.tvToText));
        assertTrue(markers(R.drawable.location_icon2).isEmpty());
        assertEquals("Times Square", text(main, R.id.tvFromText));
        assertEquals(main.getString(R.string.estimate_fare), text(main, R.id.tvEstimateFare));
    }

    /** The main screen after its first poll filled the vehicle types. */
    static ActivityController<BookCabActivity> launch() throws Exception {
        // setup runs create, start and resume, which begin the first update poll.
        ActivityController<BookCabActivity> main = Robolectric.buildActivity(BookCabActivity.class).setup();
        RecyclerView list = main.get().findViewById(R.id.vehicleTypesRecyclerView);
        // The four rows appear only after that poll has filled the adapter and the list has been
        // laid out.
        TestEnv.waitFor(() -> list.getChildCount() == 4);
        return main;
    }

    /** Picks Times Square (the fix) and the place 2 miles north, and waits for the fare. */
    static void pickBoth(BookCabActivity main) throws Exception {
        pick(main, R.id.tvFromText, "Times Square", LAT, LON);
        pick(main, R.id.tvToText, "Central Park North", TO_LAT, LON);
        // A "$" in the label marks that the estimate request has answered; the plain label has
        // none.
        TestEnv.waitFor(() -> text(main, R.id.tvEstimateFare).contains("$"));
    }

    /** Taps submit on the main screen, which then stops, and builds the trip screen it starts. */
    static SubmitTripActivity openSubmit(ActivityController<BookCabActivity> main) {
        main.get().findViewById(R.id.imgSubmit).performClick();
        // The main screen is paused and stopped before the trip screen is built, matching the
        // app's order, so a later start().resume() is a valid return.
        main.pause().stop();
        // The trip screen is built from the exact intent the main screen started, so it receives
        // that screen's extras.
        return Robolectric.buildActivity(SubmitTripActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
    }

    /**
     * Taps the field, runs the PlacePickerActivity it starts until that starts the picker, answers
     * the picker (a null address cancels it) and hands PlacePickerActivity's result to the host.
     */
    static void pick(Activity host, int field, String address, double lat, double lon) {
        // The tap starts PlacePickerActivity rather than the picker itself.
        host.findViewById(field).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, started).setup().get();
        // Runs the main looper briefly so PlacePickerActivity, once set up, starts the real
        // picker, whose intent is read next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent result = new Intent().putExtra(PlacePicker.EXTRA_ADDRESS, address)
                .putExtra(PlacePicker.EXTRA_LAT, lat).putExtra(PlacePicker.EXTRA_LON, lon);
        // The extras are attached even on a cancel; only the result code tells the two cases
        // apart.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(),
                address == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        // PlacePickerActivity must finish itself as soon as the picker answers.
        assertTrue(picker.isFinishing());
        // The host receives the same intent it started, so its request code matches what it waits
        // for.
        shadowOf(host).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static String text(Object parent, int id) {
        // Accepts either an Activity or a View as the root, so rows inside lists can be read too.
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** Taps the vehicle type's item once the list has been laid out. */
    private void choose(int position) {
        // Runs pending layout first; without it getChildAt can return null right after an update.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(position).performClick();
    }

    private String fare(String price) {
        // Rebuilds the main screen's label: the estimate_fare string, ": " and the price.
        return main.getString(R.string.estimate_fare) + ": " + price;
    }

    private void tapAndSet(LatLng point, String line, int button) throws Exception {
        // The geocoder's point lies 0.001° north of the tap, so the marker checks can tell which
        // of the two points the place kept.
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(point.latitude + 0.001);
        address.setLongitude(point.longitude);
        Geo.addresses = Collections.singletonList(address);
        map.click(point);
        // Right after the tap the box shows busy_loading, before the geocoder has answered.
        assertEquals(main.getString(R.string.busy_loading), text(main, R.id.tvSetAddressValue));
        // The set button appears only after the geocoder has answered.
        TestEnv.waitFor(() -> main.findViewById(button).getVisibility() == View.VISIBLE);
        assertEquals(line, text(main, R.id.tvSetAddressValue));
        main.findViewById(button).performClick();
    }

    /** The platform geocoder: Robolectric's keeps its answers per instance, this one for all. */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * Static, so every Geocoder instance answers with the list set last. Each test sets it
         * before tapping the map.
         */
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // The list is returned as is, so an empty list reaches the app's "address not found"
            // path.
            return addresses;
        }
    }

    /** Positions of the visible markers with that icon. */
    private List<LatLng> markers(int icon) {
        List<LatLng> result = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            // Markers are filtered by icon resource and visibility, so hidden markers, and markers
            // with other icons, are left out.
            if (m.isVisible() && m.getIcon().getResourceId() == icon) {
                result.add(m.getPosition());
            }
        }
        return result;
    }
}
