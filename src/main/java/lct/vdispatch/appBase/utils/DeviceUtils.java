/*
 * Returns a device identifier, cached in a static field and in private preferences. On the first
 * call it tries the telephony device ID (only with phone-state permission), then ANDROID_ID, and
 * finally the install ID, then stores whichever it found. The install ID is a random UUID
 * generated once per install and kept in the same preferences.
 */
package lct.vdispatch.appBase.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

import lct.vdispatch.appBase.App;

public class DeviceUtils {
  private static final String INSTALL_ID_KEY = "K-0";
  private static final String DEVICE_ID_KEY = "K-1";

  private static String _installID;
  private static String _deviceID;

  public static String getDeviceID(Context context) {
    // After the first success, the cached value is returned without reading preferences.
    if (!TextUtils.isEmpty(_deviceID)) {
      return _deviceID;
    }
    if (context == null) {
      context = App.getAppContext();
    }

    SharedPreferences sharedPreferences = getSharedPreferences(context);
    _deviceID = sharedPreferences.getString(DEVICE_ID_KEY, null);

    if (TextUtils.isEmpty(_deviceID)) {
      try {
        // Without the phone-state permission the telephony lookup is skipped and the next source
        // is tried.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED) {

          TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
          if (tm != null) {
            _deviceID = tm.getDeviceId();
          }
        }
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
    }

    if (TextUtils.isEmpty(_deviceID)) {
      try {
        _deviceID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
    }

    if (TextUtils.isEmpty(_deviceID)) {
      _deviceID = getInstallID(context);
    }

    // The value is written back on each uncached call, even when it was just read from
    // preferences.
    sharedPreferences.edit().putString(DEVICE_ID_KEY, _deviceID).commit();
    return _deviceID;
  }

  public static String getInstallID(Context context) {
    // Unlike getDeviceID, this method has no null-context fallback, so callers must pass a
    // context.
    if (_installID != null) {
      return _installID;
    }

    SharedPreferences sharedPreferences = getSharedPreferences(context);
    _installID = sharedPreferences.getString(INSTALL_ID_KEY, null);

    if (TextUtils.isEmpty(_installID)) {
      _installID = UUID.randomUUID().toString();
      // A UUID such as 123e4567-e89b-12d3-a456-426614174000 is stored as
      // isd-123e4567e89b12d3a456426614174000.
      _installID =  "isd-" + _installID.replace("-", "").toLowerCase();

      sharedPreferences.edit().putString(INSTALL_ID_KEY, _installID).commit();
    }
    return _installID;
  }

  private static SharedPreferences getSharedPreferences(Context context) {
    return context.getSharedPreferences("ps-dv-uts", Context.MODE_PRIVATE);
  }

}
