/*
 * Launcher screen. On first creation it places BookCabFragment in the container, then asks for
 * location access when neither fine nor coarse permission is granted. Every resume reopens any
 * trip still being tracked and registers for push notifications. The options menu either swaps the
 * container's fragment for the rides or history list, with back returning to the previous one, or
 * starts the profile or support screen.
 */
package lct.vdispatch.appBase.activities.bookCab;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.feedback.FeedbackActivity;
import lct.vdispatch.appBase.activities.history.HistoryFragment;
import lct.vdispatch.appBase.activities.history.RidesFragment;
import lct.vdispatch.appBase.activities.profile.ProfileScreenActivity;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.gcm.GcmHelper;

/**
 * The launcher: hosts BookCabFragment, and through its menu the rides and history lists, the
 * profile and support.
 */
public class BookCabActivity extends BaseActivity {
    /**
     * Request code that identifies the location permission request in its result callback.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_cab);

        // After a configuration change the fragment manager restores the fragment itself, so
        // adding it again would stack a second BookCabFragment in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new BookCabFragment())
                    .commit();
        }

        // Either permission is enough for the map and the location updates.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Both permissions are requested together under REQUEST_LOCATION_PERMISSION; the
            // request is asynchronous, and onCreate continues without waiting for the answer.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A trip still being tracked reopens its tracking screen.
        TrackingTripNavigator.getInstance().resumePreviousTrip(this);
        // Runs on each resume rather than once, so registration repeats whenever the screen
        // returns to the foreground.
        GcmHelper.getInstance().registerPushNotification(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.book_cab, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuRides) {
            showFragment(new RidesFragment());
        } else if (id == R.id.menuHistory) {
            showFragment(new HistoryFragment());
        } else if (id == R.id.menuProfile) {
            startActivity(new Intent(this, ProfileScreenActivity.class));
        } else if (id == R.id.menuSupport) {
            startActivity(FeedbackActivity.createIntent(this, null));
        } else {
            // Unhandled items go to the superclass; handled ones return true to consume the event.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Back returns to the previous content.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
