package lct.vdispatch.appBase.activities.profile;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import java.io.File;

import bolts.Task;

import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Uploads a JPEG as the user's avatar and saves the returned user. The host activity, a Listener,
 * hears of a success or of a rejected login (HTTP 401); any other failure shows the error dialog.
 */
public class UploadAvatarFragmentDialog extends SaveUserDialogFragment {

    public interface Listener {
        void onUploadAvatarSuccess(UploadAvatarFragmentDialog dialogFragment);

        void onUploadAvatarFailedUnauthorized(UploadAvatarFragmentDialog dialogFragment);
    }

    private Principal mPrincipal;
    private File mFile;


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
        MultipartBody.Part part = MultipartBody.Part.createFormData("avatar", mFile.getName(),
                RequestBody.create(MediaType.parse("image/jpeg"), mFile));
        return send(PlexsussServiceFactory.create(mPrincipal).avatarUpload(part));
    }


    @Override
    void onSuccess(Activity host) {
        if(host instanceof Listener) {
            ((Listener)host).onUploadAvatarSuccess(this);
        }
    }


    @Override
    void onUnauthorized(Activity host) {
        if(host instanceof Listener) {
            ((Listener)host).onUploadAvatarFailedUnauthorized(this);
        }
    }
}
