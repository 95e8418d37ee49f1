/*
 * Exercises push registration and push messages against TestEnv's server. Launching
 * BookCabActivity starts MyRegIntentService, which the register helper runs by hand, and push
 * starts MyGcmListenerService with an intent whose extras are the message. Every test starts
 * signed in, with location granted and a device fix at TestEnv's coordinates, and stops the
 * environment afterwards. Helpers from TrackingTripTest book a trip, settle pending work and wait
 * for a condition. The application's shadow shows which services and activities were started.
 */
package lct.vdispatch.appBase.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import lct.vdispatch.appBase.TestEnv;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.trackingTrip.PulseEffectActivity;
import lct.vdispatch.appBase.activities.trackingTrip.TrackDriverActivity;
import lct.vdispatch.appBase.busServices.GsonFactory;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.DriverResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.dtos.Trip;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static lct.vdispatch.appBase.activities.trackingTrip.TrackingTripTest.book;
import static lct.vdispatch.appBase.activities.trackingTrip.TrackingTripTest.settle;
import static lct.vdispatch.appBase.activities.trackingTrip.TrackingTripTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push registration and messages, the services started as the push service would.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private TestEnv env;

    @Before
    public void setUp() throws Exception {
        env = new TestEnv().signIn().grantLocation().deviceFix(TestEnv.LAT, TestEnv.LON);
    }

    @After
    public void tearDown() {
        env.stop();
    }

    /** Runs the registration service the last launch started; the token it got, once sent. */
    private String register(boolean refresh) throws Exception {
        // getNextStartedService also removes the intent it returns, so a later null means nothing
        // else was started.
        Intent reg = shadowOf(env.app).getNextStartedService();
        assertEquals(MyRegIntentService.class.getName(), reg.getComponent().getClassName());
        // The refresh extra tells the service whether it is replacing an expired token; a plain
        // launch passes false.
        assertEquals(refresh, reg.getBooleanExtra("refresh-token-key", false));
        // handleIntent runs the service's work synchronously on the test thread.
        Robolectric.buildIntentService(MyRegIntentService.class, reg).create().handleIntent();
        String token = GcmHelper.getInstance().getToken(env.app);
        // Sending is asynchronous, so this waits until the server holds the token for the user and
        // the GcmHelper preferences mark it as sent.
        TestEnv.waitFor(() -> token.equals(env.server.getPushToken(TestEnv.USER_ID))
                && env.app.getSharedPreferences("GcmHelper", 0).getBoolean("sent", false));
        return token;
    }

    private static void push(String... extras) {
        Intent intent = new Intent();
        // Extras come as key, value pairs, so the count must be even; push("message", "Welcome
        // aboard") gives one extra, message=Welcome aboard.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Start id 1 delivers the extras as one message to onMessageReceived on this thread.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void launchRegistersAndSendsTheTokenOnce() throws Exception {
        Robolectric.buildActivity(BookCabActivity.class).setup();
        register(false);
        // Counts profile updates after the first send, so the check below can show that the second
        // launch adds none.
        int sent = env.server.requestCount("api/profile/update");
        Robolectric.buildActivity(BookCabActivity.class).setup();
        settle();
        // The second launch starts no registration service because the token is already sent.
        assertNull(shadowOf(env.app).getNextStartedService());
        assertEquals(sent, env.server.requestCount("api/profile/update"));
    }

    @Test
    public void expiredTokenIsReplaced() throws Exception {
        Robolectric.buildActivity(BookCabActivity.class).setup();
        String old = register(false);
        env.server.expirePushToken(TestEnv.USER_ID);
        // The main screen's next poll names it expired.
        until(() -> GcmHelper.getInstance().getToken(env.app) == null);
        // Re-registration must be a refresh and must yield a token different from the expired one.
        assertNotEquals(old, register(true));
    }

    @Test
    public void tokenGotSignedOutIsSentOnTheNextLaunch() throws Exception {
        UserService.getInstance().saveCurrentUser(null);
        // Signed out, the registration service still obtains a token, but the test expects no
        // profile update to reach the server.
        Robolectric.buildIntentService(MyRegIntentService.class, new Intent(env.app, MyRegIntentService.class)).create().handleIntent();
        settle();
        assertEquals(0, env.server.requestCount("api/profile/update"));
        env.signIn();
        // After sign-in, the launch itself sends the stored token; the null next service shows
        // that no registration was started again.
        Robolectric.buildActivity(BookCabActivity.class).setup();
        String token = GcmHelper.getInstance().getToken(env.app);
        TestEnv.waitFor(() -> token.equals(env.server.getPushToken(TestEnv.USER_ID)));
        assertNull(shadowOf(env.app).getNextStartedService());
    }

    @Test
    public void tripMessageUpdatesTheTripAndItsScreen() throws Exception {
        PulseEffectActivity pulse = book(env).get();
        Trip trip = Realm.getDefaultInstance().where(Trip.class).findFirst();
        env.server.assignDriver(trip.getId(), "D1");
        Gson gson = GsonFactory.create();
        TripDetailsResponseModel model = new TripDetailsResponseModel();
        model.trip = env.server.getTrip(trip.getId());
        push("T", "JD1", "D", gson.toJson(model));
        // A truncated JSON body; the test expects it to be ignored, with the trip and screen
        // unchanged.
        push("T", "JD1", "D", "{\"trip\":");
        settle();
        assertEquals(2, trip.getStatus());
        // Without a driver list the pulse screen is expected to stay open.
        assertFalse(pulse.isFinishing());

        model.drivers = new ArrayList<>();
        model.drivers.add(gson.fromJson("{id:'D1',name:'Carlos Diaz',lat:40.7614,lon:-73.9776}", DriverResponse.class));
        // The same message with a driver list added is expected to set status 4 and the current
        // driver, then close the pulse screen and open TrackDriverActivity.
        push("T", "JD1", "D", gson.toJson(model));
        assertEquals(4, trip.getStatus());
        assertEquals("Carlos Diaz", trip.getCurrentDriver().getName());
        // The screen finishes after queued work runs, so this waits for it.
        TestEnv.waitFor(pulse::isFinishing);
        assertEquals(TrackDriverActivity.class.getName(), shadowOf(pulse).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void textMessagesNotifyInTheBackground() throws Exception {
        NotificationManager nm = (NotificationManager) env.app.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityController<BookCabActivity> main = Robolectric.buildActivity(BookCabActivity.class).setup();
        push("T", "MSG", "D", "Your driver is outside");
        // While the main screen is resumed, a MSG push posts no notification.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // Pausing and stopping the screen puts the app in the background, where the same push
        // becomes a notification showing the D text.
        main.pause().stop();
        push("T", "MSG", "D", "Your driver is outside");
        assertEquals("Your driver is outside", text(nm));
        // cancelAll empties the shadow's list, so text sees only the next notification.
        nm.cancelAll();
        // A bare message extra also notifies, and an empty one posts nothing.
        push("message", "Welcome aboard");
        assertEquals("Welcome aboard", text(nm));
        nm.cancelAll();
        push("message", "");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    private static String text(NotificationManager nm) {
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Exactly one notification is expected; its content text is returned.
        assertEquals(1, all.size());
        return shadowOf(all.get(0)).getContentText().toString();
    }
}
