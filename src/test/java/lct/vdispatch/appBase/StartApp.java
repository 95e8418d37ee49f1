/*
 * Robolectric test that opens BookCabActivity against a local DispatchServer and prints what the
 * booking screen shows. TestEnv first signs a user in, grants location and sets a device fix. The
 * test then waits until both the vehicle-type list and the map have content before reading them.
 * It prints each vehicle type, the fare text with the first type selected and the count of driver
 * markers, and stops the server in finally.
 */
package lct.vdispatch.appBase;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.concurrent.Callable;

import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.bookCab.BookCabFragment;
import lct.vdispatch.appBase.activities.bookCab.VehicleTypesAdapter;
import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README: mvn -B test -Dtest=StartApp): runs the main screen against the dispatch server
 * stand-in and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Each call returns the same TestEnv, so the chain sets up the user, permission and
        // location before the activity is built.
        TestEnv env = new TestEnv().signIn().grantLocation().deviceFix(TestEnv.LAT, TestEnv.LON);
        System.out.println("Dispatch server stand-in at " + env.server.url());
        try {
            BookCabActivity activity = Robolectric.buildActivity(BookCabActivity.class).setup().get();
            final BookCabFragment fragment = (BookCabFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.container);
            final RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.vehicleTypesRecyclerView);
            // TestEnv.map idles the looper so the map from getMapAsync can be returned here.
            final GoogleMap map = TestEnv.map(fragment, R.id.map);
            // The list and the markers fill in after the activity starts, and reading them earlier
            // would print an empty screen.
            TestEnv.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return list.getAdapter().getItemCount() > 0 && map.getMarkers().size() > 0;
                }
            });

            VehicleTypesAdapter adapter = (VehicleTypesAdapter) list.getAdapter();
            System.out.println("Main screen:");
            System.out.println("  vehicle types:");
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // Names are read through the selection, so each type is selected in turn. Index 0
                // is the one marked selected because the selection is set back to it afterwards.
                adapter.setSelectedPosition(i);
                VehicleTypeResponse vt = adapter.getSelectedVehicleType();
                System.out.println("    " + vt.name + (i == 0 ? " (selected)" : ""));
            }
            adapter.setSelectedPosition(0);
            System.out.println("  fare line: " + ((TextView) fragment.getView().findViewById(R.id.tvEstimateFare)).getText());
            int drivers = 0;
            for (Marker marker : map.getMarkers()) {
                // Only markers drawn with R.drawable.location_icon count as drivers. Markers with
                // another icon, or no icon, are skipped.
                if (marker.getIcon() != null && marker.getIcon().getResourceId() == R.drawable.location_icon) {
                    drivers++;
                }
            }
            System.out.println("  nearby-driver markers: " + drivers);
        } finally {
            // Stops the server even when a wait fails.
            env.stop();
        }
    }
}
