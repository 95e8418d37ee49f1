package lct.vdispatch.appBase.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import lct.vdispatch.appBase.R;

/**
 * Gets this install's push token and hands it to GcmHelper, which stores it and sends it to the
 * server. With "refresh-token-key" set the old token is deleted first, so a new one is issued.
 */
public class MyRegIntentService extends IntentService {

    public MyRegIntentService() {
        super("MyRegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String senderId = getString(R.string.gcm_defaultSenderId);
            if (intent != null && intent.getBooleanExtra("refresh-token-key", false)) {
                instanceID.deleteToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            }
            String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            GcmHelper.getInstance().storeToken(this, token);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
