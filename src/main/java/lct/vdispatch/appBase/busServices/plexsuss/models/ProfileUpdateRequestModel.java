package lct.vdispatch.appBase.busServices.plexsuss.models;

import android.content.Context;

import lct.vdispatch.appBase.gcm.GcmHelper;

/**
 * Fields left null are not changed on the server.
 */
public class ProfileUpdateRequestModel extends BaseRequestModel {
    public String name;
    public String email;
    public String phone_national;
    public String phone_dial_code;
    public String phone_region_code;
    public String device_push_token;

    /**
     * Also sends the stored push token.
     */
    @Override
    public void init(Context context) {
        super.init(context);
        device_push_token = GcmHelper.getInstance().getToken(context);
    }
}
