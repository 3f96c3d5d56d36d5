/*
 * Shows wallet voucher history rows, at most the first 20 vouchers. A voucher with a use time is
 * titled as used, and one without is titled as expired. Either title includes the voucher name and
 * the last four characters of its serial. The matching timestamp, the use time or else the expiry
 * date, is parsed from an ISO-style string with an offset and shown as day, full month name, year
 * and 12-hour time. setVouchers does not notify the adapter.
 */
package com.obrefen.vaap.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrefen.vaap.model.wallet.WalletUniqueVoucherModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import sg.com.wind.vaap_gwc.R;

public class WalletVoucherAdapter2 extends RecyclerView.Adapter<WalletVoucherAdapter2.VoucherViewHolder>{
    private SimpleDateFormat isoDateFormat;
    private SimpleDateFormat displayDateFormat;

    private ArrayList<WalletUniqueVoucherModel> vouchers;

    public WalletVoucherAdapter2(){
        // Both formats are fixed to English, so month names and AM/PM do not change with the
        // device language.
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
        displayDateFormat = new SimpleDateFormat("d MMMM yyyy hh:mm a", Locale.ENGLISH);

        this.vouchers = new ArrayList<>();

    }

    public void setVouchers(ArrayList<WalletUniqueVoucherModel> vouchers){
        // Kept by reference and not null-checked. getItemCount reads its size.
        this.vouchers = vouchers;
    }

    @Override
    public VoucherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVoucherViewHolder(parent, viewType);

    }

    public VoucherViewHolder createVoucherViewHolder(ViewGroup viewGroup, int viewType){
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_list_item, viewGroup, false);
        return new VoucherViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VoucherViewHolder holder, int position) {
        bindVoucher(holder, position);
    }

    public void bindVoucher(VoucherViewHolder holder, int position){
        WalletUniqueVoucherModel model = vouchers.get(position);

        if(model!=null){
            //set title
            if(model.getUtilizeDateTime()!=null) {
                // Takes the last four serial characters, so the serial needs at least four. For
                // example, "AB123456" gives "3456".
                holder.titleText.setText(String.format(holder.itemView.getContext().getString(R.string.history_item_title_used), model.getVoucherName(), model.getSerialNumber().substring(model.getSerialNumber().length()-4)));
            } else {
                holder.titleText.setText(String.format(holder.itemView.getContext().getString(R.string.history_item_title_expired), model.getVoucherName(),model.getSerialNumber().substring(model.getSerialNumber().length()-4)));

            }

            //set date in display format
            try {
                Date timestamp;
                // Uses the same choice as the title, so a used voucher shows its use time and an
                // unused one shows its expiry.
                if(model.getUtilizeDateTime()!=null){
                    timestamp = isoDateFormat.parse(model.getUtilizeDateTime());
                }else{
                    timestamp = isoDateFormat.parse(model.getExpiryDate());
                }
                holder.timestampText.setText(displayDateFormat.format(timestamp));
            } catch (ParseException e) {
                e.printStackTrace();
                // A date in another format shows no date rather than the previous voucher's.
                holder.timestampText.setText("");
            }
        }

    }

    @Override
    public int getItemCount() {
        // Rows beyond the first 20 are never created. For example, 35 vouchers give 20 rows.
        return Math.min(vouchers.size(), 20);
    }

    public class VoucherViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView timestampText;

        public VoucherViewHolder(View view){
            super(view);
            titleText = (TextView)view.findViewById(R.id.tv_message);
            timestampText = (TextView)view.findViewById(R.id.tv_timestamp);
        }
    }
}
