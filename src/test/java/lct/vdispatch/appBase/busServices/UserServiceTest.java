package lct.vdispatch.appBase.busServices;

import lct.vdispatch.appBase.TestEnv;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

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
        UserService.init(env.app);
        assertEquals("token-7", service.getCurrentUser().access_token);
        assertEquals("US", service.getCurrentUser().phone_region_code);
        assertEquals("€", service.getSettings().currency_symbol);
        assertEquals(3, (int) service.getSettings().currency_max_fraction_digits);

        service.saveCurrentUser(null);
        UserService.init(env.app);
        assertNull(service.getCurrentUser());
    }

    @Test
    public void requestsCarryThePrincipal() throws Exception {
        Principal anonymous = service.getCurrentPrincipal(env.app);
        assertNull(anonymous.access_token);
        assertFalse(anonymous.device_id.isEmpty());
        assertEquals(401, appUpdate(anonymous).code());

        env.signIn();
        Principal principal = service.getCurrentPrincipal(env.app);
        assertEquals(TestEnv.USER_ID, principal.user_id);
        assertEquals(anonymous.device_id, principal.device_id);
        assertEquals(1, appUpdate(principal).body().code);
        assertEquals("token-7", env.server.getUser(TestEnv.USER_ID).access_token);
    }

    private Response<AppUpdateResponseModel> appUpdate(Principal principal) throws Exception {
        AppUpdateRequestModel model = new AppUpdateRequestModel();
        model.init(env.app);
        return PlexsussServiceFactory.create(principal).appUpdate(model).execute();
    }
}
