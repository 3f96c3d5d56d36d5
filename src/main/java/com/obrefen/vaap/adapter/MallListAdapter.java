/*
 * Shows malls as list rows with a thumbnail, HTML-decoded title and address, and opening hours.
 * Tapping a row opens the mall detail screen and passes the mall as a Serializable under
 * "BUNDLE_GVAAP_MALL". Text filtering runs over the snapshot taken in setMalls and matches title
 * or address, ignoring case. The result is written back into the displayed list in place, the
 * adapter is told to redraw, and a filter listener is called if one is set.
 */
package com.obrefen.vaap.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.activity.MallsDetailActivity;
import com.obrefen.vaap.listener.FilterListener;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.mall.GwcMallModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class MallListAdapter extends RecyclerView.Adapter<MallListAdapter.MallViewHolder> implements Filterable {

    private Context context;
    private ArrayList<GwcMallModel> malls;
    /**
     * Full list for the filter to search. Filtering never shrinks it, so clearing a search brings
     * back every mall.
     */
    private ArrayList<GwcMallModel> allMalls;

    private DisplayImageOptions imageOptions;

    private FilterListener filterListener;

    public MallListAdapter(Context context){
        this.context = context;
        malls = new ArrayList<>();
        // The display options are built once and shared by every row bind.
        imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
    }

    @Override
    public MallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMallViewHolder(parent, viewType);
    }

    public MallViewHolder createMallViewHolder(ViewGroup viewGroup, int viewType){
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_mall, viewGroup, false);
        return new MallViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MallViewHolder holder, int position) {
        bindMall(holder, position);
    }

    public void bindMall(MallViewHolder holder, int position){
        // The position indexes the current, possibly filtered, list rather than the full snapshot.
        GwcMallModel mall = malls.get(position);

        ImageLoaderManager.getImageLoader().displayImage(mall.getThumbnail(), holder.thumbnail, imageOptions);
        // Title and address may hold HTML markup or entities, so they are decoded before display.
        // Opening hours are shown as plain text.
        holder.titleText.setText(Html.fromHtml(mall.getTitle()));
        holder.addressText.setText(Html.fromHtml(mall.getAddress()));
        holder.timeText.setText(mall.getOpening_hours());
    }

    @Override
    public int getItemCount() {
        return malls.size();
    }

    /**
     * allMalls is a shallow copy that becomes the filter's full source. malls itself is later
     * cleared and refilled by publishResults, so the caller's list object changes with each
     * filter.
     */
    public void setMalls(ArrayList<GwcMallModel> malls) {
        this.malls = malls;
        this.allMalls = (ArrayList<GwcMallModel>) malls.clone();
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // A new filter is built on each call, always over the snapshot from the last setMalls.
        // setMalls must come first, since allMalls starts out null.
        return new MallFilter(this, allMalls);
    }

    class MallViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView titleText;
        private TextView addressText;
        private TextView timeText;
        public MallViewHolder(View view){
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.iv_background);
            titleText = (TextView) view.findViewById(R.id.tv_title);
            addressText = (TextView) view.findViewById(R.id.tv_address);
            timeText = (TextView) view.findViewById(R.id.tv_time);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //go to mall detail page
                    Intent intent = new Intent();
                    intent.setClass(context, MallsDetailActivity.class);

                    Bundle bundle = new Bundle();
                    // The mall is read from the displayed list at tap time, so after a filter the
                    // tap opens the mall now shown in that row.
                    bundle.putSerializable("BUNDLE_GVAAP_MALL", malls.get(getAdapterPosition()));
                    intent.putExtras(bundle);

                    context.startActivity(intent);
                }
            });
        }
    }

    private class MallFilter extends Filter {

        private final MallListAdapter adapter;
        private final ArrayList<GwcMallModel> sourceMalls;
        /**
         * Reused by every call on this filter and cleared at the start of each run. publishResults
         * copies from this field rather than from results.values.
         */
        private final ArrayList<GwcMallModel> filteredResults;

        private MallFilter(MallListAdapter adapter, ArrayList<GwcMallModel> items) {
            this.adapter = adapter;
            this.sourceMalls = items;
            filteredResults = new ArrayList<>();
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            filteredResults.clear();
            final Filter.FilterResults results = new Filter.FilterResults();


            // An empty query restores every mall from the snapshot.
            if (constraint.length() == 0) {
                filteredResults.addAll(sourceMalls);
            } else {
                // The query is trimmed only after the length check. A query of "  " has length 2,
                // so it reaches this branch, becomes "", and keeps every mall, because every
                // string contains "".
                final String filterPattern = constraint.toString().toLowerCase().trim();

                for (final GwcMallModel mall : sourceMalls) {
                    // One match in either field is enough. For example, "plaza" keeps a mall
                    // titled "Marina Plaza" whatever its address says.
                    if (mall.getTitle().toLowerCase().contains(filterPattern) ||
                            mall.getAddress().toLowerCase().contains(filterPattern)) {
                        filteredResults.add(mall);
                    }
                }
            }
            results.values = filteredResults;
            results.count = filteredResults.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Clearing and refilling keeps the same list object, which is the one handed to
            // setMalls.
            adapter.malls.clear();
            adapter.malls.addAll(filteredResults);
            adapter.notifyDataSetChanged();

            // Called after the data change, so the listener sees the new item count.
            if (filterListener != null){
                filterListener.onFiltered();
            }
        }
    }
}
