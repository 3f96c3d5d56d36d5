/*
 * Lists point transactions with mall, location, amount, points and date. When a transaction has a
 * status, a colored status label replaces the points. setTransactions supplies the data, and
 * tapping a row whose transaction has a message opens a dialog with that message and an OK button.
 * Dates are stored in seconds and shown as a two-digit day, short month and year.
 */
package com.obrefen.vaap.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obrefen.vaap.AppConstants;
import com.obrefen.vaap.model.points.TransactionModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import sg.com.wind.vaap_gwc.R;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {
    /**
     * Never null here: it starts empty and setTransactions ignores null.
     */
    private ArrayList<TransactionModel> transactions;
    private Context context;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy");

    public TransactionAdapter(Context context) {
        this.context = context;
        this.transactions = new ArrayList<>();
    }

    /**
     * A null argument keeps the current list. The new list is kept by reference and no redraw is
     * requested, so the caller has to trigger one.
     */
    public void setTransactions(ArrayList<TransactionModel> transactions) {
        if (transactions != null) {
            this.transactions = transactions;
        }
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_transaction_gift_item, parent, false);
        return new TransactionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int position) {
        TransactionModel model = transactions.get(position);

        holder.locationText.setText(model.getMall());
        holder.nameText.setText(model.getLocation());
        // The amount is formatted by priceFormat first and then placed into the junction_point
        // string.
        holder.amountText.setText(String.format(context.getString(R.string.junction_point), AppConstants.priceFormat.format(model
                .getAmount())));
        holder.pointsText.setText(AppConstants.priceFormat.format(model.getPoints()));

        Calendar d = Calendar.getInstance();
        // Seconds are multiplied by 1000L in long arithmetic, so 86,400 seconds gives 86,400,000
        // ms, one day after the epoch.
        d.setTimeInMillis(model.getDate() * 1000L);
        holder.dateText.setText(dateFormat.format(d.getTime()));

        // Any non-empty status hides the points and shows the status text instead. INVISIBLE keeps
        // the points' space, so the row height stays the same.
        if (model.getStatus() != null && model.getStatus().length() > 0) {
            holder.rejectedText.setVisibility(View.VISIBLE);
            holder.pointsWrap.setVisibility(View.INVISIBLE);
            holder.rejectedText.setText(model.getStatus());
            // "rejected" and "discarded" in any case, such as "Rejected", get gplus_color_4. Every
            // other status, for example "pending", gets prim_orange.
            if (model.getStatus().equalsIgnoreCase("rejected") || model.getStatus()
                    .equalsIgnoreCase("discarded")) {
                holder.rejectedText.setTextColor(ContextCompat.getColor(context, R.color.gplus_color_4));
            } else {
                holder.rejectedText.setTextColor(ContextCompat.getColor(context, R.color.prim_orange));
            }
        } else {
            // Both branches set both views' visibility, so a recycled row that showed a status is
            // reset to show points.
            holder.rejectedText.setVisibility(View.INVISIBLE);
            holder.pointsWrap.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    class TransactionViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView dateText;
        private TextView locationText;
        private TextView amountText;
        private TextView pointsText;

        private View pointsWrap;
        private TextView rejectedText;

        public TransactionViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            locationText = (TextView) itemView.findViewById(R.id.tv_location);
            amountText = (TextView) itemView.findViewById(R.id.tv_amount);

            pointsText = (TextView) itemView.findViewById(R.id.tv_point);
            pointsWrap = itemView.findViewById(R.id.wrap_pts);

            rejectedText = (TextView) itemView.findViewById(R.id.wrap_rejected);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap while the list is changing has no position and opens nothing.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Show a dialog if the message exists
                    if (transactions.get(getAdapterPosition()).getMessage() != null && transactions.get(getAdapterPosition())
                            .getMessage().length() > 0) {
                        new MaterialDialog.Builder(context).content(transactions.get(getAdapterPosition
                                ()).getMessage()).positiveText(R.string.alert_okay).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {

                            }
                        }).show();
                    }
                }
            });
        }
    }
}
