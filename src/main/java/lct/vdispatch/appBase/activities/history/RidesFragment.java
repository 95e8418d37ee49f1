package lct.vdispatch.appBase.activities.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.tripDetails.TripDetailsActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.commonFragments.BaseFragment;
import lct.vdispatch.appBase.dtos.Trip;

/**
 * Shows the current user's trips still in progress, highest objectId first, with the same rows as
 * history. Tapping a row opens trip details.
 */
public class RidesFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView mListView;
    private HistoryAdapter mAdapter;


    /**
     * The current user's trips that have an id and a creation time and are not finished: every
     * status but 6, 9, 10, 11 and 12.
     */
    public static RealmQuery<Trip> getRidesQuery(Context ctx, Realm realm) {
        // The principal carries user id 0 when no one is signed in, so then nothing matches.
        long userId = UserService.getInstance().getCurrentPrincipal(ctx).user_id;
        return realm.where(Trip.class)
                .isNotNull("id")
                .equalTo("userId", userId)
                .isNotNull("createdAt")
                .beginGroup()
                    .equalTo("status", 0).or()
                    .equalTo("status", 1).or()
                    .equalTo("status", 2).or()
                    .equalTo("status", 3).or()
                    .equalTo("status", 4).or()
                    .equalTo("status", 5).or()
                    .equalTo("status", 7).or()
                    .equalTo("status", 8).or()
                    .equalTo("status", 13)
                .endGroup();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_history, container, false);
        mListView = (ListView)contentView.findViewById(R.id.listView);
        mListView.setEmptyView(contentView.findViewById(R.id.empty));
        mListView.setOnItemClickListener(this);
        return contentView;
    }


    @Override
    public void onStart() {
        super.onStart();
        // As in HistoryFragment, the query runs once per view; the adapter follows later changes.
        if(mListView != null && !(mListView.getAdapter() instanceof HistoryAdapter)) {
            RealmResults<Trip> data = getRidesQuery(getActivity(), getRealmForView())
                    .findAllSorted("objectId", Sort.DESCENDING);
            mAdapter = new HistoryAdapter(getActivity(), data);
            mListView.setAdapter(mAdapter);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        FragmentActivity act = getActivity();
        if(act != null) {
            Trip trip = mAdapter.getItem(position);
            Intent intent = TripDetailsActivity.createIntent(act, trip);
            startActivity(intent);
        }
    }
}
