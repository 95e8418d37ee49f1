/*
 * Adapter for a RecyclerView of vehicle types read from the user's saved settings, tracking one
 * selected position. updateData rebuilds the list and keeps the previous choice by id, while
 * setSelectedPosition changes the choice directly. Both rebind every row so the highlight moves.
 * Readers take one snapshot of the list and the position, so getSelectedVehicleType sees a
 * consistent pair even while the data is replaced.
 */
package lct.vdispatch.appBase.activities.bookCab;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;

/**
 * The vehicle types of the saved settings, each with its name and thumbnail; one is selected, the
 * first by default.
 */
public class VehicleTypesAdapter extends RecyclerView.Adapter<VehicleTypesAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * Replaced, never changed, on reload: the poll reads the selection from a background thread.
     */
    private volatile List<VehicleTypeResponse> mItems = new ArrayList<>();
    /**
     * -1 means nothing is selected; updateData sets it to -1 only for an empty list.
     */
    private volatile int mSelectedPosition = -1;

    public VehicleTypesAdapter(Context context) {
        mContext = context;
        // Loads the list at once, so the first type is already selected before any row is bound.
        updateData();
    }

    /**
     * Reloads the types from the saved settings. The selected type stays selected when it is still
     * listed; otherwise the first one is.
     */
    public void updateData() {
        // Read before anything is replaced, so it comes from the old list and position.
        VehicleTypeResponse selected = getSelectedVehicleType();
        List<VehicleTypeResponse> items = new ArrayList<>();
        SettingsResponse settings = UserService.getInstance().getSettings();
        if (settings != null && settings.vehicle_types != null) {
            items.addAll(settings.vehicle_types);
        }
        // Example: the old selection has id 7 and the new list holds it at index 2, so position
        // becomes 2. If id 7 is gone, position stays 0, and an empty list gives -1.
        int position = items.isEmpty() ? -1 : 0;
        for (int i = 0; selected != null && i < items.size(); i++) {
            if (items.get(i).id == selected.id) {
                position = i;
                break;
            }
        }
        mItems = items;
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * No range check here: an out-of-range position makes getSelectedVehicleType return null and
     * highlights no row.
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Null when nothing is selected.
     */
    public VehicleTypeResponse getSelectedVehicleType() {
        // Both fields are copied to locals first, so the bounds check and the get use the same
        // list even if updateData swaps it in between.
        List<VehicleTypeResponse> items = mItems;
        int position = mSelectedPosition;
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<Integer> getVehicleTypeIds() {
        List<Integer> ids = new ArrayList<>();
        for (VehicleTypeResponse vt : mItems) {
            ids.add(vt.id);
        }
        return ids;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_vehicle_type, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VehicleTypeResponse vt = mItems.get(position);
        holder.mTvName.setText(vt.name);
        String url = PlexussUtils.getVehicleThumbnailUrl(vt.thumbnail, UserService.getInstance().getSettings());
        Glide.with(mContext).load(url).into(holder.mImgThumbnail);
        // Both branches set a colour because a recycled holder keeps the previous row's
        // background.
        holder.itemView.setBackgroundColor(position == mSelectedPosition ?
                ContextCompat.getColor(mContext, R.color.colorPrimary) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTvName;
        final ImageView mImgThumbnail;

        ViewHolder(View itemView) {
            super(itemView);
            mTvName = itemView.findViewById(R.id.tvVehicleTypeName);
            mImgThumbnail = itemView.findViewById(R.id.imgVehicleTypeThumbnail);
        }
    }
}
