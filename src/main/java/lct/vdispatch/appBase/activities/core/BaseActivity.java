/*
 * Base activity that tracks whether it is started, resumed or destroyed, initializes UserService
 * and DataManager with itself on each creation, and lazily opens a default Realm for view code.
 * getRealmForView returns one shared Realm while the activity is alive. Once the activity is
 * finishing or destroyed, that Realm is closed, so callers should fetch it again instead of
 * keeping it past that point.
 */
package lct.vdispatch.appBase.activities.core;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import io.realm.Realm;

import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.UserService;

public class BaseActivity extends AppCompatActivity {
    private boolean mIsActivityStarted;
    private boolean mIsActivityResumed;
    private boolean mIsActivityDestroyed;

    private Realm mRealmForView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared on each creation; only onDestroy sets it to true.
        mIsActivityDestroyed = false;

        UserService.init(this);
        DataManager.init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        mIsActivityStarted = true;
    }

    @Override
    protected void onStop() {
        mIsActivityStarted = false;

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsActivityResumed = true;
    }

    @Override
    protected void onPause() {
        mIsActivityResumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mIsActivityResumed = false;
        mIsActivityStarted = false;
        mIsActivityDestroyed = true;

        // The Realm opened by getRealmForView belongs to this activity and is closed here, after
        // super.onDestroy has run.
        if (mRealmForView != null) {
            mRealmForView.close();
            mRealmForView = null;
        }
    }

    public Realm getRealmForView() {
        // When finishing has started or onDestroy has run, any cached Realm is closed and null is
        // returned, so callers must handle null.
        if (isActivityFinishingOrDestroyed()) {
            if (mRealmForView != null) {
                mRealmForView.close();
                mRealmForView = null;
            }
            return null;
        }

        if (mRealmForView == null) {
            // Opened on first use and reused by later calls until the activity finishes or is
            // destroyed.
            mRealmForView = Realm.getDefaultInstance();
        }

        return mRealmForView;
    }

    /**
     * Overload that takes a View so it can serve as a click handler; it delegates to the standard
     * back handling.
     */
    public void onBackPressed(View _v) {
        onBackPressed();
    }

    public boolean isActivityResumed() {
        return mIsActivityResumed;
    }

    public boolean isActivityStarted() {
        return mIsActivityStarted;
    }

    public boolean isActivityFinishingOrDestroyed() {
        return mIsActivityDestroyed || isFinishing();
    }
}
