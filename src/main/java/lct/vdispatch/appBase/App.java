/*
 * Application subclass that publishes itself as a static instance, starts the user and data
 * services, and tracks which activities are in the foreground. A lifecycle callback adds an
 * activity to a list of weak references when it starts or resumes and removes it when it stops or
 * is destroyed. Weak references let finished activities be garbage collected; entries whose
 * referent is gone are pruned whenever the list is added to, removed from or trimmed. The query
 * methods return fresh lists of live activities, so callers can't alter the tracked set.
 */
package lct.vdispatch.appBase;

import android.app.Activity;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.UserService;

public class App extends MultiDexApplication
{
    /**
     * Holds each tracked activity at most once, through weak references, so the list never keeps
     * an activity alive.
     */
    private final ArrayList<WeakReference<Activity>> mForegroundActivities = new ArrayList<>();

    /**
     * Stays null until onCreate runs, so getAppContext returns null before that point.
     */
    private static App sInstance = null;

    public static App getAppContext() {
        return sInstance;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Assigned before the service init calls below, so the instance is already published when
        // they run.
        sInstance = this;

        registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());

        UserService.init(this);
        DataManager.init(this);
   }


    @SuppressWarnings("unused")
    public boolean hasForegroundActivities()
    {
        // Cleared references are pruned first so they don't count; without this, a collected
        // activity could still make this return true.
        trimForegroundActivities();
        return mForegroundActivities.size() > 0;
    }

    @SuppressWarnings("unused")
    public ArrayList<Activity> getForegroundActivitiesOfClass(@SuppressWarnings("SameParameterValue")Class<? extends Activity> activityClass)
    {
        ArrayList<Activity> result = new ArrayList<>();
        // Matches the exact runtime class with ==, so subclasses of activityClass are not
        // returned.
        for(WeakReference<Activity> weakRef : mForegroundActivities)
        {
            Activity activity = weakRef.get();
            if(activity != null && activity.getClass() == activityClass){
                result.add(activity);
            }
        }
        return result;
    }

    @SuppressWarnings("unused")
    public ArrayList<Activity> getForegroundActivities()
    {
        ArrayList<Activity> result = new ArrayList<>();
        for(WeakReference<Activity> weakRef : mForegroundActivities)
        {
            Activity activity = weakRef.get();
            if(activity != null){
                result.add(activity);
            }
        }
        return result;
    }

    class MyActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Start and resume both add; the duplicate check in addForegroundActivity keeps a
            // resumed activity from being listed twice.
            addForegroundActivity(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            addForegroundActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Stop and destroy both remove, and removing an activity that is not listed is
            // harmless.
            removeForegroundActivity(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            removeForegroundActivity(activity);
        }
    }


    private void addForegroundActivity(Activity activity)
    {
        // Scans for the activity while dropping cleared entries; the early return on a match means
        // entries after it are not pruned on that pass.
        for(Iterator<WeakReference<Activity>> i = mForegroundActivities.iterator(); i.hasNext();)
        {
            Activity checkActivity = i.next().get();
            if(checkActivity == null){
                i.remove();
            }else if(checkActivity == activity){
                return;
            }
        }
        mForegroundActivities.add(new WeakReference<>(activity));
    }

    private void removeForegroundActivity(Activity activity)
    {
        for(Iterator<WeakReference<Activity>> i = mForegroundActivities.iterator(); i.hasNext();)
        {
            Activity checkActivity = i.next().get();
            // Removes every matching entry and also any cleared reference met along the way.
            if(checkActivity == null || checkActivity == activity) {
                i.remove();
            }
        }
    }
    
    private void trimForegroundActivities()
    {
        // Skips creating an iterator when nothing is tracked.
        if(mForegroundActivities.isEmpty()){
            return;
        }
        for(Iterator<WeakReference<Activity>> i = mForegroundActivities.iterator(); i.hasNext();)
        {
            Activity checkActivity = i.next().get();
            if(checkActivity == null) {
                i.remove();
            }
        }
    }


}
