package lct.vdispatch.appBase.activities.profile;

import android.app.Activity;

import bolts.Task;
import bolts.TaskCompletionSource;

import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.commonDialogs.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.ThrowUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the profile dialogs: sends a call whose answer carries the user and saves that user. The
 * host activity hears of a success or of a rejected login (HTTP 401); any other failure shows the
 * error dialog.
 */
abstract class SaveUserDialogFragment extends BaseAsyncDialogFragment {

    ProfileUpdateResponseModel mResponse;
    private boolean mUnauthorized;


    Task<Boolean> send(Call<ProfileUpdateResponseModel> call) {
        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();

        call.enqueue(new Callback<ProfileUpdateResponseModel>() {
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
            if(BoolUtils.isTrue(task.getResult())) {
                onSuccess(act);
            } else if(mUnauthorized) {
                onUnauthorized(act);
            } else {
                DialogUtils.showErrorInternetOrUnknown(act);
            }
        } finally {
            dismiss();
        }
    }


    /**
     * Tells the host, when it is the dialog's listener, that the user was saved.
     */
    abstract void onSuccess(Activity host);

    /**
     * Tells the host, when it is the dialog's listener, that the login was rejected.
     */
    abstract void onUnauthorized(Activity host);
}
