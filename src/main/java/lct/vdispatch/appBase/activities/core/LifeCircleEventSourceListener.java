/*
 * Callbacks that mirror the activity and fragment lifecycle, from creation and view setup through
 * start, resume, pause, stop and destroy, plus state saving.
 */
package lct.vdispatch.appBase.activities.core;

import android.os.Bundle;

/**
 * Receives the lifecycle of a LifeCircleEventSource.
 */
public interface LifeCircleEventSourceListener {
    void onCreate(Bundle savedInstanceState);

    void onCreateView(Bundle savedInstanceState);

    void onDestroyView();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onSaveInstanceState(Bundle outState);
}
