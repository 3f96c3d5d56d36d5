package com.obrefen.vaap.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrefen.vaap.listener.ItemClickListener;
import com.obrefen.vaap.model.carparks.CarparkPaymentMethodModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

/**
 * No filtering here, so positions index items directly.
 */
public class CarparkPaymentMethodAdapter extends RecyclerView.Adapter {

    private ArrayList<CarparkPaymentMethodModel> items = new ArrayList<>();
    private ItemClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPaymentMethodViewHolder((PaymentMethodViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPaymentMethodViewHolder(parent, viewType);
    }

    /**
     * Sets the item click listener for the adapter
     *
     * @param listener Item click listener
     */
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the data source of the carpark payment method item
     * to be displayed in the recycler list view.
     *
     * @param items List of carpark payment method item
     */
    public void setItems(ArrayList<CarparkPaymentMethodModel> items) {
        // Stores the caller's list without copying and does not notify. The view updates only when
        // the adapter is notified elsewhere or first attached.
        this.items = items;
    }

    /**
     * Creates an instance of carpark payment method view holder, and returning it
     * for the recycler list view.
     *
     * @param parent   The parent view to be inflated
     * @param viewType The type of view
     * @return Carpark payment method view holder
     */
    public PaymentMethodViewHolder createPaymentMethodViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_carpark_payment_method, parent, false);
        return new PaymentMethodViewHolder(view);
    }

    /**
     * Binds a carpark payment method data item into the holder, which has been
     * determined by the Android framework.
     *
     * @param holder   Holder which will be used to bind the carpark payment method data
     * @param position The current position
     */
    public void bindPaymentMethodViewHolder(PaymentMethodViewHolder holder, int position) {
        CarparkPaymentMethodModel pm = items.get(position);

        if (pm != null) {
            holder.methodNameView.setText(pm.getPaymentMethodName());
            // With number 2 and unit "hr" this shows "2 hr". String.format prints "null" for a
            // null part.
            holder.valueView.setText(String.format("%s %s", pm.getNumber(), pm.getUnit()));
        }
    }

    /**
     * Gets the number of all carpark payment method data items that exist in the adapter
     *
     * @return The number of carpark payment method data items
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * ViewHolder for handling the carpark payment method data to
     * be displayed into the Recycler list view.
     */
    public class PaymentMethodViewHolder extends RecyclerView.ViewHolder {
        public TextView valueView;
        public TextView methodNameView;

        public PaymentMethodViewHolder(View itemView) {
            super(itemView);

            valueView = (TextView) itemView.findViewById(R.id.tv_value);
            methodNameView = (TextView) itemView.findViewById(R.id.tv_location_name);

            itemView.findViewById(R.id.view_item_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAdapterPosition() can be -1 while a change is pending. A valid value
                        // indexes items.
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }
}
