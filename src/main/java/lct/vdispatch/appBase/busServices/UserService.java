/*
 * Process-wide holder of the signed-in user and the server settings. Both are kept in memory and
 * mirrored as JSON in private SharedPreferences. init must run first: it opens the preferences and
 * loads both values, and writes made before it stay only in memory. getPrincipal builds the
 * per-request identity from the device id and the user's token.
 */
package lct.vdispatch.appBase.busServices;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.utils.DeviceUtils;

/**
 * Keeps the signed-in user and the server's settings, stored as JSON in private preferences.
 */
public class UserService {
    private static final String PREF_NAME = "UserService";
    private static final String USER_KEY = "user";
    private static final String SETTINGS_KEY = "settings";

    /**
     * Created eagerly, so getInstance never returns null, even before init.
     */
    private static final UserService sInstance = new UserService();

    private final Gson mGson = GsonFactory.create();
    private SharedPreferences mPref;
    private UserResponse mCurrentUser;
    private SettingsResponse mSettings;

    private UserService() {
    }

    public static UserService getInstance() {
        return sInstance;
    }

    /**
     * Loads the stored user and settings.
     */
    public static void init(Context context) {
        sInstance.mPref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Nothing stored gives null, meaning no one is signed in.
        sInstance.mCurrentUser = sInstance.read(USER_KEY, UserResponse.class);
        sInstance.mSettings = sInstance.read(SETTINGS_KEY, SettingsResponse.class);
    }

    @Nullable
    public UserResponse getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Null signs the user out.
     */
    public void saveCurrentUser(@Nullable UserResponse user) {
        // Memory is updated first, so readers see the new user even before the asynchronous write
        // lands.
        mCurrentUser = user;
        write(USER_KEY, user);
    }

    @Nullable
    public SettingsResponse getSettings() {
        return mSettings;
    }

    public void saveSettings(SettingsResponse settings) {
        mSettings = settings;
        write(SETTINGS_KEY, settings);
    }

    public Principal getPrincipal(Context context, UserResponse user) {
        Principal principal = new Principal();
        // The device id is always set, while the token and user id are set only for a non-null
        // user.
        principal.device_id = DeviceUtils.getDeviceID(context);
        if (user != null) {
            principal.access_token = user.access_token;
            principal.user_id = user.id;
        }
        return principal;
    }

    /**
     * Never null; without a signed-in user it carries no token.
     */
    public Principal getCurrentPrincipal(Context context) {
        return getPrincipal(context, mCurrentUser);
    }

    private <T> T read(String key, Class<T> type) {
        String json = mPref.getString(key, null);
        // A missing key gives null rather than an empty object.
        return json == null ? null : mGson.fromJson(json, type);
    }

    private void write(String key, Object value) {
        if (mPref != null) {
            // A null value removes the key. apply() writes in the background, without blocking the
            // caller.
            mPref.edit().putString(key, value == null ? null : mGson.toJson(value)).apply();
        }
    }
}
