package lct.vdispatch.appBase.activities.profile;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import java.io.File;

import bolts.Task;
import bolts.TaskCompletionSource;

import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.commonDialogs.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.ThrowUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploads a JPEG as the user's avatar and saves the returned user. The host activity, a Listener,
 * hears of a success or of a rejected login (HTTP 401); any other failure shows the error dialog.
 */
public class UploadAvatarFragmentDialog extends BaseAsyncDialogFragment {

    public interface Listener {
        void onUploadAvatarSuccess(UploadAvatarFragmentDialog dialogFragment);

        void onUploadAvatarFailedUnauthorized(UploadAvatarFragmentDialog dialogFragment);
    }

    private Principal mPrincipal;
    private File mFile;
    private boolean mUnauthorized;


    /**
     * Shows the dialog on the activity's support fragment manager under the tag; the upload starts
     * once it resumes.
     */
    public static UploadAvatarFragmentDialog createAndShow(Activity activity, String tag, Principal principal, File file) {
        UploadAvatarFragmentDialog result = new UploadAvatarFragmentDialog();
        result.mPrincipal = principal;
        result.mFile = file;
        result.show(((FragmentActivity)activity).getSupportFragmentManager(), tag);
        return result;
    }


    @Override
    protected Task<Boolean> executeAsync() {
        // Fields only: a fragment rebuilt by the framework has no file and sends nothing.
        if(mFile == null) {
            return Task.cancelled();
        }
        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();

        MultipartBody.Part part = MultipartBody.Part.createFormData("avatar", mFile.getName(),
                RequestBody.create(MediaType.parse("image/jpeg"), mFile));

        PlexsussServiceFactory.create(mPrincipal).avatarUpload(part).enqueue(new Callback<ProfileUpdateResponseModel>() {
            @Override
            public void onResponse(Call<ProfileUpdateResponseModel> call, Response<ProfileUpdateResponseModel> response) {
                try {
                    mUnauthorized = response.code() == 401;
                    ProfileUpdateResponseModel body = response.body();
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
                    listener.onUploadAvatarSuccess(this);
                }
            } else if(mUnauthorized) {
                if(listener != null) {
                    listener.onUploadAvatarFailedUnauthorized(this);
                }
            } else {
                DialogUtils.showErrorInternetOrUnknown(act);
            }
        } finally {
            dismiss();
        }
    }
}
