/*
 * Base support fragment that records whether its view has been destroyed and provides one Realm
 * instance per view lifetime. getRealmForView opens the default Realm on first use. onDestroyView
 * closes it and sets the flag, so the getter returns null until onCreateView or onViewCreated runs
 * again.
 */
package lct.vdispatch.appBase.commonFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.realm.Realm;

public class BaseFragment extends Fragment
{

    private boolean mIsFragmentViewDestroyed;

    private Realm mRealmForView;

    public Realm getRealmForView() {
        // A call after view destruction also closes any leftover instance before returning null.
        if (isFragmentViewDestroyed()) {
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
        super.onDestroyView();
        // Set after the superclass teardown. The Realm for this view is closed and dropped, so the
        // next view gets a new one.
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
