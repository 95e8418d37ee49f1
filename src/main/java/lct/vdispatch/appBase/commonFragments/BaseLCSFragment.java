/*
 * Forwards each fragment lifecycle callback to the registered LifeCircleEventSourceListener
 * objects, so helpers can follow the fragment's lifecycle without subclassing it. onCreate,
 * onCreateView, onStart, onResume, onPause and onSaveInstanceState notify listeners after the
 * superclass runs. onDestroy, onDestroyView and onStop notify them first, so listeners tear down
 * while the fragment is still intact. Listeners are called in the order they were added.
 */
package lct.vdispatch.appBase.commonFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import lct.vdispatch.appBase.activities.core.LifeCircleEventSource;
import lct.vdispatch.appBase.activities.core.LifeCircleEventSourceListener;

public class BaseLCSFragment extends BaseFragment
        implements LifeCircleEventSource
{

    /**
     * Initialized at declaration, so a listener added from a subclass constructor is already in
     * the list when onCreate runs. Duplicates are kept: a listener added twice is called twice,
     * and each remove takes out one entry.
     */
    private ArrayList<LifeCircleEventSourceListener> mListeners = new ArrayList<>();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners must not add or remove listeners inside a callback, because this for-each over
        // an ArrayList would then throw ConcurrentModificationException.
        for (LifeCircleEventSourceListener sl : mListeners) {
            sl.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        for (LifeCircleEventSourceListener sl : mListeners) {
            sl.onDestroy();
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        for (LifeCircleEventSourceListener sl : mListeners) {
            // Listeners receive only the saved state here, not the view that was created.
            sl.onCreateView(savedInstanceState);
        }
        return ret;
    }

    @Override
    public void onDestroyView() {
        for (LifeCircleEventSourceListener sl : mListeners) {
            sl.onDestroyView();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (LifeCircleEventSourceListener sl : mListeners) {
            sl.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        for (LifeCircleEventSourceListener sl : mListeners) {
            sl.onStart();
        }
    }

    @Override
    public void onStop() {
        for (LifeCircleEventSourceListener sl : mListeners) {
            sl.onStop();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        for (LifeCircleEventSourceListener sl : mListeners) {
            sl.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (LifeCircleEventSourceListener sl : mListeners) {
            sl.onPause();
        }
    }

    @Override
    public void addListener(LifeCircleEventSourceListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(LifeCircleEventSourceListener listener) {
        mListeners.remove(listener);
    }
}
