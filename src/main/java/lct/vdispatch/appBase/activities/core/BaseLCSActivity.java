/*
 * Forwards the activity's lifecycle callbacks to registered listeners, in the order they were
 * added. For create, start, resume and save-state, super runs first and then the listeners. For
 * pause, stop and destroy, the listeners run first and then super. That order lets listeners see
 * the base class flags and its open Realm before the base class tears them down.
 */
package lct.vdispatch.appBase.activities.core;

import android.os.Bundle;
import android.support.annotation.Nullable;

import java.util.ArrayList;

public class BaseLCSActivity extends BaseActivity implements LifeCircleEventSource {
    /**
     * Listeners added before onCreate, for example from a subclass constructor, also receive
     * onCreate. A listener added twice is notified twice.
     */
    private ArrayList<LifeCircleEventSourceListener> mListeners = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onStart();
        }
    }

    @Override
    protected void onStop() {
        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onStop();
        }

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onResume();
        }
    }

    @Override
    protected void onPause() {
        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onSaveInstanceState(outState);
        }
    }

    @Override
    public void addListener(LifeCircleEventSourceListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(LifeCircleEventSourceListener listener) {
        // Removes a single occurrence. Adding or removing listeners from inside a callback while
        // the loop is running throws ConcurrentModificationException.
        mListeners.remove(listener);
    }
}
