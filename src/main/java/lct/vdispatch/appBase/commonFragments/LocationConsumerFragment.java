/*
 * Fragment that receives location updates through a LocationConsumerHelper and passes them to the
 * onLocationChanged hook, which subclasses can override. The helper is created in the constructor
 * and registered as a lifecycle listener, so it receives this fragment's lifecycle events.
 * Location requests start each time the view is created. The helper uses the hosting activity as
 * its context.
 */
package lct.vdispatch.appBase.commonFragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.api.GoogleApiClient;

import lct.vdispatch.appBase.activities.core.LocationConsumerHelper;

public class LocationConsumerFragment extends BaseLCSFragment {

    private LocationConsumerHelper mLocationConsumerHelper;


    public LocationConsumerFragment() {
        // Runs in the constructor so the helper is registered before onCreate forwards events. The
        // superclass's listener list is already initialized by this point.
        mLocationConsumerHelper = createLocationConsumerHelper();
    }

    private LocationConsumerHelper createLocationConsumerHelper() {
        LocationConsumerHelper helper = new LocationConsumerHelper(
                new LocationConsumerHelper.LocationConsumerOwner() {
                    @Override
                    public void onLocationChanged(LocationConsumerHelper locationConsumerHelper, Location currentLocation) {
                        LocationConsumerFragment.this.onLocationChanged(currentLocation);
                    }

                    @Override
                    public Context getContext(LocationConsumerHelper locationConsumerHelper) {
                        // getActivity() is null before the fragment is attached and after it is
                        // detached, so the helper gets a null context at those times.
                        return getActivity();
                    }
                }
        );
        addListener(helper);
        return helper;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after the superclass has already notified listeners, the helper included, of
        // onCreateView.
        mLocationConsumerHelper.startRequestUpdateLocation();
        return v;
    }

    public Location getCurrentLocation() {
        return mLocationConsumerHelper.getCurrentLocation();
    }

    public GoogleApiClient getGoogleApiClient() {
        return mLocationConsumerHelper.getGoogleApiClient();
    }

    /**
     * Empty by default; subclasses override it to react to each new location.
     */
    protected void onLocationChanged(Location currentLocation) {

    }


}
