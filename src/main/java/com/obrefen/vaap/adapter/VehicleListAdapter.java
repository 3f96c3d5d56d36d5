/*
 * Lists vehicles in swipeable rows that show each vehicle's name and the value from getIu, with a
 * delete action inside each row. setVehicles keeps the full list and copies only vehicles with a
 * non-null name into the visible list. Positions, counts and getVehicles all refer to that visible
 * list. Row taps and delete taps are passed by position to listeners set on the adapter. Whether
 * rows can be swiped is fixed at construction and defaults to true.
 */
package com.obrefen.vaap.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.obrefen.vaap.listener.ItemClickListener;
import com.obrefen.vaap.listener.OnDeleteListener;
import com.obrefen.vaap.model.setting.VehicleModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class VehicleListAdapter extends RecyclerView.Adapter<VehicleListAdapter.VehicleViewHolder> {

    private Context context;
    private ArrayList<VehicleModel> allVehicles;
    /**
     * Holds the subset of allVehicles with non-null names, so positions passed to the listeners
     * index into this list, not into allVehicles.
     */
    private ArrayList<VehicleModel> visibleVehicles;
    private ItemClickListener swipeListener;
    private OnDeleteListener deleteListener;
    /**
     * Applied to each row's SwipeLayout when its holder is created, and not changed after
     * construction.
     */
    private boolean swipeEnabled;

    public VehicleListAdapter (Context context) {
        this.context = context;
        allVehicles = new ArrayList<>();
        visibleVehicles = new ArrayList<>();
        swipeEnabled = true;
    }

    public VehicleListAdapter (Context context, boolean swipeEnabled) {
        this.context = context;
        allVehicles = new ArrayList<>();
        visibleVehicles = new ArrayList<>();
        this.swipeEnabled = swipeEnabled;
    }

    public void setSwipeListener (ItemClickListener swipeEventListener) {
        this.swipeListener = swipeEventListener;
    }

    public void setDeleteListener (OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public VehicleListAdapter.VehicleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newHolder (parent, viewType);
    }

    @Override
    public void onBindViewHolder(VehicleListAdapter.VehicleViewHolder holder, int position) {
        bindVehicle (holder, position);
    }

    public VehicleViewHolder newHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from (parent.getContext()).inflate (R.layout.list_item_vehicle_iu, parent, false);
        return new VehicleViewHolder (v);
    }

    public void bindVehicle (VehicleViewHolder holder, int position) {
        VehicleModel vehicleModel = visibleVehicles.get(position);
        holder.nameText.setText(vehicleModel.getName());
        holder.descriptionText.setText(vehicleModel.getIu());
        // Tapping the surface of a row that is swiped open closes it again.
        holder.swipeLayout.setClickToClose(true);
    }

    @Override
    public int getItemCount() {
        return visibleVehicles.size();
    }

    /**
     * Returns the live visible list itself rather than a copy.
     */
    public ArrayList<VehicleModel> getVehicles() {
        return visibleVehicles;
    }

    public void setVehicles(ArrayList<VehicleModel> allVehicles) {
        // A null list is ignored, and the current rows stay as they are.
        if (allVehicles == null) {
            return;
        }

        this.allVehicles = allVehicles;

        // The same visibleVehicles object is cleared and refilled, so a reference handed out by
        // getVehicles keeps tracking the current rows. For example, vehicles named "Car A", null
        // and "Van" leave two visible rows, "Car A" at 0 and "Van" at 1.
        visibleVehicles.clear();
        for (int i = 0; i < this.allVehicles.size(); i++) {
            if (this.allVehicles.get(i).getName() != null) {
                visibleVehicles.add(this.allVehicles.get(i));
            }
        }

        notifyDataSetChanged();
    }

    class VehicleViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView descriptionText;
        private SwipeLayout swipeLayout;

        public VehicleViewHolder (View v) {
            super(v);

            nameText = (TextView) v.findViewById (R.id.tv_name);
            descriptionText = (TextView) v.findViewById (R.id.tv_description);

            // Swipe item view click listener
            v.findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, and nothing happens until a swipe listener
                    // has been set.
                    if (swipeListener != null) {
                        swipeListener.onItemClick(getAdapterPosition());
                    }
                }
            });

            v.findViewById(R.id.wrap_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing the vehicle from the data is left to the listener. The adapter only
                    // announces the removal of the row at the tapped position, and does nothing
                    // when no delete listener is set.
                    if (deleteListener != null) {
                        deleteListener.onDelete(getAdapterPosition());
                        notifyItemRemoved(getAdapterPosition());
                    }
                }
            });

            swipeLayout = (SwipeLayout) v.findViewById(R.id.swipe_layout);
            // With swipe disabled the row cannot be slid open.
            swipeLayout.setSwipeEnabled(swipeEnabled);
        }
    }
}
