/*
 * Builds the setup each run needs. The constructor starts a DispatchServer, points
 * CompanyConfig.BASE_URL_COMPANY at it, and resets the trip-resume state and the push-token flag.
 * signIn, grantLocation and deviceFix each return this, so they chain before an activity is built.
 * waitFor drives the main looper until a condition holds, map fetches a fragment's GoogleMap, and
 * stop shuts the server down after a run.
 */
package lct.vdispatch.appBase;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.concurrent.Callable;

import dispatch.DispatchServer;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.gcm.GcmHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a run starts with: the dispatch server stand-in on 127.0.0.1 as the app's server, a signed-in
 * passenger, location permission and a device fix near the stand-in's fleet.
 */
public class TestEnv {
    /**
     * Device position that StartApp passes to deviceFix.
     */
    public static final double LAT = 40.7580;
    public static final double LON = -73.9855;
    /**
     * Used as the user id and inside the access token, e.g. "token-7".
     */
    public static final long USER_ID = 7;

    public final DispatchServer server = new DispatchServer();
    public final App app = (App) RuntimeEnvironment.getApplication();

    public TestEnv() throws Exception {
        // The server is started first so url() can report the address the app will call.
        server.start();
        CompanyConfig.BASE_URL_COMPANY = server.url();
        // Process-wide singletons outlive a test's Application: start them clean.
        TrackingTripNavigator.getInstance().storeTripForResume(app, null);
        GcmHelper.getInstance().markAsNotSentTokenToServer(app);
    }

    public TestEnv signIn() {
        UserResponse user = new UserResponse();
        user.id = USER_ID;
        user.access_token = "token-" + USER_ID;
        user.name = "Jane Rider";
        user.email = "jane@example.com";
        user.phone_national = "2015550123";
        user.phone_dial_code = "+1";
        user.phone_region_code = "US";
        // The same user and token are stored in the app and registered with the server, so the
        // app's signed-in calls match a known user.
        UserService.getInstance().saveCurrentUser(user);
        server.signIn(user);
        return this;
    }

    public TestEnv grantLocation() {
        // Grants both location permissions on the shadow application, so the app's runtime checks
        // pass without a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return this;
    }

    public TestEnv deviceFix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Time and elapsed-realtime stamps are both set because Android treats a Location without
        // them as incomplete.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow LocationManager takes this as its newest fix for the GPS provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        return this;
    }

    /**
     * The main screen, once the settings it asks the stand-in for are stored.
     */
    public BookCabActivity home() throws Exception {
        // This waits on stored settings, not on list and map content as StartApp does.
        BookCabActivity activity = Robolectric.buildActivity(BookCabActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserService.getInstance().getSettings() != null;
            }
        });
        return activity;
    }

    public void stop() {
        server.stop();
    }

    /**
     * Runs the main looper, with short real waits for the network threads, until the condition
     * holds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds with a 20 ms sleep each, about 10 seconds of sleeping, before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            // Idling first runs the callbacks that network threads have posted, then the condition
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /**
     * The GoogleMap of the map fragment with the given id inside a fragment.
     */
    public static GoogleMap map(Fragment parent, int id) {
        // A one-element array so the anonymous callback can store a result that this method
        // returns.
        final GoogleMap[] result = new GoogleMap[1];
        ((SupportMapFragment) parent.getChildFragmentManager().findFragmentById(id)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                result[0] = googleMap;
            }
        });
        // Idles so a posted onMapReady has run. If it still hasn't, null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }
}
