/*
 * Checks how AppDataHelper.saveTripDetailsResponseModel writes a parsed trip-details answer into
 * Realm. Nothing is stored while signed out. Once signed in, repeated answers for one trip update
 * a single Trip row and its current and previous drivers. Each test gets a fresh TestEnv in setUp
 * and stops it in tearDown, and the save helper parses each answer with the shared Gson.
 */
package lct.vdispatch.appBase.busServices;

import com.google.gson.Gson;

import io.realm.Realm;

import lct.vdispatch.appBase.TestEnv;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.dtos.Trip;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AppDataHelperTest {
    private final Gson gson = GsonFactory.create();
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
    public void tripDetailsAnswersAreStored() {
        // Tail of the JSON after the trip id: status 4 with driver D1, then the driver list; save
        // prepends the rest of the envelope.
        String first = "\"status\":4,\"driver_id\":\"D1\"},\"drivers\":[{\"id\":\"D1\",\"name\":\"Ann\"}]}";

        save(first);
        Realm realm = Realm.getDefaultInstance();
        // Saved before signIn, so the test expects no Trip rows at all.
        assertEquals(0, realm.where(Trip.class).count());

        env.signIn();
        save(first);
        // The same managed Trip object is asserted on after later saves, so each update must show
        // in place.
        Trip trip = realm.where(Trip.class).equalTo("id", "T1").findFirst();
        assertEquals(TestEnv.USER_ID, trip.getUserId());
        assertEquals(4, trip.getStatus());
        assertEquals("Ann", trip.getCurrentOrPreviousDriver().getName());

        save("\"status\":5,\"driver_id\":\"D2\",\"previous_driver_id\":\"D1\"},"
                + "\"drivers\":[{\"id\":\"D1\",\"name\":\"Ann\"},{\"id\":\"D2\",\"name\":\"Bob\"}]}");
        // Still one row: a second answer for T1 updates the existing trip instead of adding
        // another.
        assertEquals(1, realm.where(Trip.class).count());
        assertEquals(5, trip.getStatus());
        assertEquals("Bob", trip.getCurrentOrPreviousDriver().getName());
        assertEquals("Ann", trip.getPreviousDriver().getName());

        save("\"status\":6,\"previous_driver_id\":\"D2\"},\"drivers\":[{\"id\":\"D2\",\"name\":\"Bob\"}]}");
        // With no driver_id only the previous driver remains, and getCurrentOrPreviousDriver is
        // expected to fall back to it.
        assertNull(trip.getCurrentDriver());
        assertEquals("Bob", trip.getCurrentOrPreviousDriver().getName());
        realm.close();
    }

    /** Stores a trip-details answer for trip T1 as the server sends it. */
    private void save(String rest) {
        AppDataHelper.saveTripDetailsResponseModel(gson.fromJson("{\"code\":1,"
                + "\"server_time\":\"2026-12-17T22:30:00+02:00\",\"trip\":{\"id\":\"T1\"," + rest,
                TripDetailsResponseModel.class));
    }
}
