/*
 * Base dialog fragment that tracks whether its view has been destroyed and provides a Realm tied
 * to that view's lifetime. getRealmForView opens the Realm on first use, and onDestroyView closes
 * it. After that the getter returns null until creating a dialog or view clears the flag again.
 * Subclasses supply their dialog through createDialog instead of overriding onCreateDialog.
 */
package lct.vdispatch.appBase.commonDialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.realm.Realm;

public class BaseDialogFragment extends AppCompatDialogFragment {


    private boolean mIsFragmentViewDestroyed;


    private Realm mRealmForView;

    public Realm getRealmForView() {
        if (isFragmentViewDestroyed()) {
            // A call made after the view is destroyed also closes any instance still held, then
            // returns null.
            if (mRealmForView != null) {
                mRealmForView.close();
                mRealmForView = null;
            }
            return null;
        }
        if (mRealmForView == null) {
            mRealmForView = Realm.getDefaultInstance();
        }
        return mRealmForView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        mIsFragmentViewDestroyed = false;
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    final public Dialog onCreateDialog(Bundle savedInstanceState) {
        mIsFragmentViewDestroyed = false;
        Dialog d = createDialog(savedInstanceState);
        // A null from createDialog falls back to the superclass's default dialog.
        if (d == null) {
            d = super.onCreateDialog(savedInstanceState);
        }
        return d;
    }


    protected Dialog createDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mIsFragmentViewDestroyed = false;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mIsFragmentViewDestroyed = false;
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // For retained fragments the dialog is dismissed here with its dismiss message cleared, so
        // the teardown sends no dismiss message.
        if (getRetainInstance()) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.setDismissMessage(null);
                dialog.dismiss();
            }
        }
        super.onDestroyView();

        // Once the Realm is closed, objects read from it must no longer be used; the next view
        // opens a fresh instance.
        mIsFragmentViewDestroyed = true;
        if (mRealmForView != null) {
            mRealmForView.close();
            mRealmForView = null;
        }

    }

    public boolean isFragmentViewDestroyed() {
        return mIsFragmentViewDestroyed;
    }
}
