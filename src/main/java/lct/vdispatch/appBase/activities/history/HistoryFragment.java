/*
 * Shows the current user's completed and cancelled trips, highest objectId first, and opens a
 * trip's details when its row is tapped. The list view is built in onCreateView, while the adapter
 * is attached in onStart from the query in findTrips.
 */
package lct.vdispatch.appBase.activities.history;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import io.realm.RealmResults;
import io.realm.Sort;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.tripDetails.TripDetailsActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.commonFragments.BaseFragment;
import lct.vdispatch.appBase.dtos.Trip;

public class HistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView mListView;
    private HistoryAdapter mAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_history, container, false);
        mListView = contentView.findViewById(R.id.listView);
        // The ListView shows this empty view whenever the adapter has no rows.
        mListView.setEmptyView(contentView.findViewById(R.id.empty));
        mListView.setOnItemClickListener(this);
        return contentView;
    }


    @Override
    public void onStart() {
        super.onStart();
        if(mListView != null) {
            // The adapter is created only on the first start after the view exists; later starts
            // keep the same adapter and its live RealmResults instead of querying again.
            if(!(mListView.getAdapter() instanceof HistoryAdapter)) {
                RealmResults<Trip> data = findTrips();

                mAdapter = new HistoryAdapter(getActivity(), data);
                mListView.setAdapter(mAdapter);
            }
        }
    }


    /**
     * The trips the list shows, in order.
     */
    protected RealmResults<Trip> findTrips() {
        // Keeps only the current user's trips that have a server id and a creation time and whose
        // status is one of the four completed or cancelled values. Sorting by objectId descending
        // puts the highest first, e.g. 42 before 17.
        return getRealmForView().where(Trip.class)
                .isNotNull("id") // Skip trips with no ID
                .equalTo("userId", UserService.getInstance().getCurrentUser().id)
                .isNotNull("createdAt")
                .beginGroup()
                    .equalTo("status", TripStatus.Completed).or()
                    .equalTo("status", TripStatus.Completed_By_Passenger).or()
                    .equalTo("status", TripStatus.Cancelled_By_Passenger).or()
                    .equalTo("status", TripStatus.Cancelled_By_System)
                .endGroup()
                .findAllSorted("objectId", Sort.DESCENDING);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        FragmentActivity act = getActivity();
        // getActivity can be null once the fragment is detached, in which case the tap is ignored.
        if(act != null) {
            Trip trip = mAdapter.getItem(position);
            Intent intent = TripDetailsActivity.createIntent(act, trip);
            startActivity(intent);
        }
    }
}
