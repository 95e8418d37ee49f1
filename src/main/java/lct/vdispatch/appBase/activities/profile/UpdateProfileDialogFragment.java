package lct.vdispatch.appBase.activities.profile;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import bolts.Task;
import bolts.TaskCompletionSource;

import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.commonDialogs.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.ThrowUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends a profile update and saves the returned user. The host activity, a Listener, hears of a
 * success or of a rejected login (HTTP 401); any other failure shows the error dialog.
 */
public class UpdateProfileDialogFragment extends BaseAsyncDialogFragment {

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
    private ProfileUpdateResponseModel mResponse;
    private boolean mUnauthorized;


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
        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();

        PlexsussServiceFactory.create(mPrincipal).profileUpdate(mRequestModel).enqueue(new Callback<ProfileUpdateResponseModel>() {
            @Override
            public void onResponse(Call<ProfileUpdateResponseModel> call, Response<ProfileUpdateResponseModel> response) {
                try {
                    mUnauthorized = response.code() == 401;
                    ProfileUpdateResponseModel body = response.body();
                    mResponse = body;
                    // Only code 1 with a user counts as success.
                    if(body == null || body.code != 1 || body.user == null) {
                        tcs.trySetResult(false);
                        return;
                    }
                    UserService.getInstance().saveCurrentUser(body.user);
                    tcs.trySetResult(true);
                } catch (Throwable err) {
                    tcs.trySetError(ThrowUtils.toException(err));
                }
            }

            @Override
            public void onFailure(Call<ProfileUpdateResponseModel> call, Throwable t) {
                tcs.trySetError(ThrowUtils.toException(t));
            }
        });

        return tcs.getTask();
    }


    @Override
    protected void onExecuteFinished(Task<Boolean> task) {
        try {
            if(task.isCancelled()) {
                return;
            }
            Activity act = getActivity();
            Listener listener = act instanceof Listener ? (Listener)act : null;
            if(BoolUtils.isTrue(task.getResult())) {
                if(listener != null) {
                    listener.onUpdateProfileSuccess(this, mResponse, null);
                }
            } else if(mUnauthorized) {
                if(listener != null) {
                    listener.onUpdateProfileFailedAuthentication(this, mResponse);
                }
            } else {
                DialogUtils.showErrorInternetOrUnknown(act);
            }
        } finally {
            dismiss();
        }
    }
}
