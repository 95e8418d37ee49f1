// Stand-in for Google Play services' InstanceID (no Play services here): issues this install's push
// token, made at random on first request and kept in private preferences until deleted.
package com.google.android.gms.iid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getSharedPreferences("com.google.android.gms.iid.InstanceID", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The token for this sender and scope; the same one until deleteToken. */
    @SuppressLint("ApplySharedPref")
    public String getToken(String authorizedEntity, String scope) throws IOException {
        String key = key(authorizedEntity, scope);
        String token = mPrefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            mPrefs.edit().putString(key, token).commit();
        }
        return token;
    }

    /** The next getToken for this sender and scope issues a new token. */
    @SuppressLint("ApplySharedPref")
    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        mPrefs.edit().remove(key(authorizedEntity, scope)).commit();
    }

    private static String key(String authorizedEntity, String scope) {
        return authorizedEntity + "|" + scope;
    }
}
