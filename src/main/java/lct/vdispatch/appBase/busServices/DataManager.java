package lct.vdispatch.appBase.busServices;

import android.content.Context;

import io.realm.Realm;

/**
 * Sets up the local store.
 */
public class DataManager {

    public static void init(Context context) {
        Realm.init(context.getApplicationContext());
    }
}
