package lct.vdispatch.appBase.busServices.plexsuss.models;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Base of every request: init fills what each request carries.
 */
public class BaseRequestModel {
    public String app_version;

    public void init(Context context) {
        try {
            app_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
