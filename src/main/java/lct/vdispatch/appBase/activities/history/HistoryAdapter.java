/*
 * Renders Trip rows for the history list from a Realm collection, reusing each row view through a
 * ViewHolder stored in its tag. Each row shows the trip's time and pickup address, its date, and a
 * third line only for cancelled trips. The two display formatters are fetched once per adapter and
 * shared by every row.
 */
package lct.vdispatch.appBase.activities.history;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DateTimeHelper;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

class HistoryAdapter extends RealmBaseAdapter<Trip> {

    private final DateTimeFormatter mDateFormat;
    private final DateTimeFormatter mTimeFormat;


    HistoryAdapter(@NonNull Context ctx, @Nullable OrderedRealmCollection<Trip> data) {
        super(data);
        mDateFormat = DateTimeHelper.getDateFormatterForDisplay();
        mTimeFormat = DateTimeHelper.getTimeFormatterForDisplay();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated and given its holder only when no recycled view is offered;
        // recycled rows keep the holder set here.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_trip, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder holder = (ViewHolder)convertView.getTag();
        holder.populate(getItem(position));
        return convertView;
    }


    class ViewHolder {
        private TextView mTvLine1;
        private TextView mTvLine2;
        private TextView mTvLine3;

        ViewHolder(View convertView) {
            mTvLine1 = convertView.findViewById(R.id.tvLine1);
            mTvLine2 = convertView.findViewById(R.id.tvLine2);
            mTvLine3 = convertView.findViewById(R.id.tvLine3);
        }

        void populate(Trip trip) {
            // Departure time wins over creation time; a trip with no departure uses createdAt,
            // which HistoryFragment's query requires to be non-null.
            Long showTimeAt = trip.getDepartureAt();
            if(showTimeAt == null) {
                showTimeAt = trip.getCreatedAt();
            }

            // The localized "from" word is lowercased so it reads mid-sentence between the time
            // and the address.
            String from = mTvLine1.getContext().getString(R.string.from).toLowerCase();
            DateTime dt = DateTimeHelper.fromMillisUtc(showTimeAt);
            // "<time> from <address>"
            String line1 = mTimeFormat.print(dt) + " " + from + " " + trip.getFromAddress();

            // Both lines print the same instant dt, so time and date always describe the same
            // moment.
            String line2 = mDateFormat.print(dt);

            mTvLine1.setText(line1);
            mTvLine2.setText(line2);

            // Third line is shown just for cancelled trips
            switch(trip.getStatus()) {
                case TripStatus.Cancelled_By_System:
                case TripStatus.Cancelled_By_Passenger:
                    // Visibility is set in both branches because a recycled row may still carry
                    // the state of a previous trip.
                    mTvLine3.setVisibility(View.VISIBLE);
                    break;
                default:
                    mTvLine3.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
