package lct.vdispatch.appBase.activities.profile;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import bolts.Task;

import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;

/**
 * Sends a profile update and saves the returned user. The host activity, a Listener, hears of a
 * success or of a rejected login (HTTP 401); any other failure shows the error dialog.
 */
public class UpdateProfileDialogFragment extends SaveUserDialogFragment {

    public interface Listener {
        /**
         * @param intentPreviousTrip a trip screen to open instead of the success message; always
         *                           null, since the response names no trip
         */
        void onUpdateProfileSuccess(UpdateProfileDialogFragment dialogFragment, ProfileUpdateResponseModel response, Intent intentPreviousTrip);

        void onUpdateProfileFailedAuthentication(UpdateProfileDialogFragment dialogFragment, ProfileUpdateResponseModel response);
    }

    private String mMessage;
    private Principal mPrincipal;
    private ProfileUpdateRequestModel mRequestModel;


    /**
     * The message is shown in the progress dialog. Kept only in fields, like the other async
     * dialogs, so a fragment rebuilt by the framework cancels instead of sending.
     */
    public static UpdateProfileDialogFragment create(Activity activity, String message, Principal principal, ProfileUpdateRequestModel requestModel) {
        UpdateProfileDialogFragment result = new UpdateProfileDialogFragment();
        result.mMessage = message;
        result.mPrincipal = principal;
        result.mRequestModel = requestModel;
        return result;
    }


    @Override
    protected Dialog createProgressDialog(Bundle savedInstanceState) {
        Dialog dialog = super.createProgressDialog(savedInstanceState);
        if(mMessage != null) {
            ((ProgressDialog)dialog).setMessage(mMessage);
        }
        return dialog;
    }


    @Override
    protected Task<Boolean> executeAsync() {
        if(mRequestModel == null) {
            return Task.cancelled();
        }
        return send(PlexsussServiceFactory.create(mPrincipal).profileUpdate(mRequestModel));
    }


    @Override
    void onSuccess(Activity host) {
        if(host instanceof Listener) {
            ((Listener)host).onUpdateProfileSuccess(this, mResponse, null);
        }
    }


    @Override
    void onUnauthorized(Activity host) {
        if(host instanceof Listener) {
            ((Listener)host).onUpdateProfileFailedAuthentication(this, mResponse);
        }
    }
}
