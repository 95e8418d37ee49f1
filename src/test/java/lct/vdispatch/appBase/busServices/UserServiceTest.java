/*
 * Checks that UserService keeps the signed-in user and the saved settings across UserService.init,
 * and that saving a null user is kept too. The service is the shared instance from getInstance,
 * and each test builds and stops its own TestEnv.
 */
package lct.vdispatch.appBase.busServices;

import lct.vdispatch.appBase.TestEnv;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {
    private TestEnv env;
    private final UserService service = UserService.getInstance();

    @Before
    public void setUp() throws Exception {
        env = new TestEnv();
    }

    @After
    public void tearDown() {
        env.stop();
    }

    @Test
    public void userAndSettingsSurviveInit() {
        env.signIn();
        SettingsResponse settings = new SettingsResponse();
        settings.currency_symbol = "€";
        settings.currency_max_fraction_digits = 3;
        service.saveSettings(settings);
        // The asserts after init expect the user from signIn and the settings saved just before
        // it, so both must outlast re-initialising.
        UserService.init(env.app);
        assertEquals("token-7", service.getCurrentUser().access_token);
        assertEquals("US", service.getCurrentUser().phone_region_code);
        assertEquals("€", service.getSettings().currency_symbol);
        assertEquals(3, (int) service.getSettings().currency_max_fraction_digits);

        // Saving null signs the user out, and the next init must not bring the old user back.
        service.saveCurrentUser(null);
        UserService.init(env.app);
        assertNull(service.getCurrentUser());
    }
}
