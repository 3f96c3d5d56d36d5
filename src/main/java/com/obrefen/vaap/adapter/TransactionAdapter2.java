/*
 * Shows a points history list. Each row has the location, an amount, points, an optional
 * description, mall and merchant, a date, and a status badge that covers the points area when a
 * status is set. Dates arrive as epoch seconds and are shown in a day, short month and year
 * format. Tapping a row whose status is rejected, discarded or pending opens a dialog holding that
 * transaction. setTransactions does not notify the adapter, so the caller has to trigger a redraw
 * after it.
 */
package com.obrefen.vaap.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrefen.vaap.AppConstants;
import com.obrefen.vaap.fragment.RejectedTransactionDialog;
import com.obrefen.vaap.model.points.TransactionModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import sg.com.wind.vaap_gwc.R;

public class TransactionAdapter2 extends RecyclerView.Adapter<TransactionAdapter2.TransactionViewHolder> {


    private SimpleDateFormat dateFormat;
    private ArrayList<TransactionModel> transactions;

    private Context context;
    private FragmentManager fragmentManager;

    public  TransactionAdapter2(Context context, FragmentManager fragmentManager){
        // Day, short month name and year in the default locale, reused for every row.
        dateFormat = new SimpleDateFormat("dd MMM, yyyy");
        this.context = context;
        this.fragmentManager = fragmentManager;
        transactions = new ArrayList<>();

    }

    public void setTransactions(ArrayList<TransactionModel> transactions){
        // A null list is ignored and the previous list is kept.
        if (transactions!=null){
            this.transactions = transactions;
        }
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTransactionViewHolder(parent, viewType);
    }

    public  TransactionViewHolder createTransactionViewHolder(ViewGroup viewGroup, int viewType){
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_transaction_item, viewGroup, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int position) {
        bindTransaction(holder, position);
    }

    public void bindTransaction(TransactionViewHolder holder, int position){
        TransactionModel transaction = transactions.get(position);
        holder.nameText.setText(transaction.getLocation());
        // The amount is formatted with the shared price format, then inserted into the localized
        // junction_point string.
        holder.amountText.setText(String.format(context.getString(R.string.junction_point), AppConstants.priceFormat.format(transaction.getAmount())));
        holder.pointsText.setText(AppConstants.priceFormat.format(transaction.getPoints()));

        // Rows are recycled, so each optional field sets its visibility in both branches.
        // Otherwise an old row's text would show through.
        if(transaction.getDescription()!=null && transaction.getDescription().length()>0){
            holder.descriptionText.setVisibility(View.VISIBLE);
            holder.descriptionText.setText(transaction.getDescription());
        } else {
            holder.descriptionText.setVisibility(View.GONE);
        }

        if(transaction.getMall()!=null && transaction.getMall().length()>0){
            holder.locationText.setText(transaction.getMall());
            holder.locationText.setVisibility(View.VISIBLE);
        }else{
            holder.locationText.setVisibility(View.GONE);
        }

        if(transaction.getMerchant()!=null && transaction.getMerchant().length()>0){
            holder.merchantText.setText(transaction.getMerchant());
            holder.merchantText.setVisibility(View.VISIBLE);
        }else{
            holder.merchantText.setVisibility(View.GONE);
        }

        Calendar transactionCal = Calendar.getInstance();
        // The date is in seconds. The 1000L makes this long arithmetic, so for example
        // 1,500,000,000 becomes 1,500,000,000,000 ms instead of overflowing an int.
        transactionCal.setTimeInMillis(transaction.getDate() * 1000L);
        holder.dateText.setText(dateFormat.format(transactionCal.getTime()));

        // Any non-empty status shows the badge. The points area uses INVISIBLE rather than GONE,
        // so it keeps its space and the row layout does not shift.
        if (transaction.getStatus()!=null && transaction.getStatus().length()>0) {
            holder.rejectedWrap.setVisibility(View.VISIBLE);
            holder.pointsWrap.setVisibility(View.INVISIBLE);
            holder.rejectedWrap.setText(transaction.getStatus());

            // Rejected or discarded statuses, ignoring case, get one color. Every other non-empty
            // status, such as pending, gets the orange color.
            if ((transaction.getStatus().equalsIgnoreCase("rejected") ||
                    transaction.getStatus().equalsIgnoreCase("discarded"))) {
                holder.rejectedWrap.setTextColor(ContextCompat.getColor(context, R.color.gplus_color_4));
            } else {
                holder.rejectedWrap.setTextColor(ContextCompat.getColor(context, R.color.prim_orange));
            }
        }else {
            // With no status the badge is hidden but still takes its space, and the points are
            // shown.
            holder.rejectedWrap.setVisibility(View.INVISIBLE);
            holder.pointsWrap.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    class TransactionViewHolder extends RecyclerView.ViewHolder {
        private TextView rejectedWrap;
        private TextView dateText;
        private TextView nameText;
        private TextView amountText;
        private TextView pointsText;
        private TextView merchantText;
        private TextView locationText;
        private View pointsWrap;
        private TextView descriptionText;

        public TransactionViewHolder(View view){
            super(view);

            nameText = (TextView)view.findViewById(R.id.tv_name);
            dateText = (TextView)view.findViewById(R.id.tv_date);
            locationText = (TextView)view.findViewById(R.id.tv_location);
            amountText = (TextView)view.findViewById(R.id.tv_amount);
            pointsText = (TextView)view.findViewById(R.id.tv_point);
            merchantText = (TextView)view.findViewById(R.id.tv_merchant);
            pointsWrap = view.findViewById(R.id.wrap_pts);
            descriptionText = (TextView)view.findViewById(R.id.tv_description);
            rejectedWrap = (TextView) view.findViewById(R.id.wrap_rejected);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only these three statuses, ignoring case, open the dialog. A null or any
                    // other status makes the tap do nothing. The model is passed as a Serializable
                    // under "gwc_point". A tap while the list is changing has no position and
                    // opens nothing.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if(transactions.get(getAdapterPosition()).getStatus()!=null &&
                            (transactions.get(getAdapterPosition()).getStatus().equalsIgnoreCase("rejected") ||
                            transactions.get(getAdapterPosition()).getStatus().equalsIgnoreCase("discarded") ||
                    transactions.get(getAdapterPosition()).getStatus().equalsIgnoreCase("pending"))) {
                        RejectedTransactionDialog rejectedDialog = new RejectedTransactionDialog();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("gwc_point", transactions.get(getAdapterPosition()));
                        rejectedDialog.setArguments(bundle);
                        // The tag string is only the fragment manager's label for the dialog.
                        rejectedDialog.show(fragmentManager, "RedeemDialog");

                    }
                }
            });
        }
    }
}
