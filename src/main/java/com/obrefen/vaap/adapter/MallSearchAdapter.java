/*
 * Lists malls in one RecyclerView and, while a search is active, their shops as well, using two
 * row layouts. addMalls appends the malls to the shown list. It also builds a flat search source
 * in which each mall is followed directly by its shops. SearchFilter walks that source in order.
 * It keeps malls whose title or address matches and shops whose name matches, and it puts a shop's
 * mall in front of the mall's first matching shop, so every listed shop appears under its mall.
 * Mall rows open the detail screen, and shop rows do nothing when tapped.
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
import com.obrefen.vaap.model.BaseModel;
import com.obrefen.vaap.model.mall.GwcMallModel;
import com.obrefen.vaap.model.mall.MallShopModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class MallSearchAdapter extends RecyclerView.Adapter<MallSearchAdapter.MallItemViewHolder> implements Filterable {

    /**
     * View type codes returned by getItemViewType. Any code other than the shop code gets the mall
     * layout.
     */
    private int viewTypeShop = 1000;
    private int viewTypeMall = 1001;

    /**
     * Shown rows. Until a filter runs, this holds only malls, without their shops.
     */
    private ArrayList<BaseModel> items;
    /**
     * Flat list in mall-then-its-shops order. The filter depends on this order to know which mall
     * a shop belongs to.
     */
    private ArrayList<BaseModel> allItems;

    private DisplayImageOptions imageOptions;

    private Context context;
    private FilterListener filterListener;

    public MallSearchAdapter(Context context){
        this.context = context;
        items = new ArrayList<>();
        allItems = new ArrayList<>();
        imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
    }

    @Override
    public MallItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSearchViewHolder(parent, viewType);
    }

    public MallItemViewHolder createSearchViewHolder(ViewGroup viewGroup, int viewType){
        MallItemViewHolder viewHolder = null;

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        // A shop row gets ShopViewHolder, which bindSearchItem later casts back to.
        if(viewType == viewTypeShop){
            View view = inflater.inflate(R.layout.list_item_search_store, viewGroup, false);
            viewHolder = new ShopViewHolder(view);
        }else{
            View view = inflater.inflate(R.layout.list_item_small_mall, viewGroup, false);
            viewHolder = new MallItemViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MallItemViewHolder holder, int position) {
        bindSearchItem(holder, position);
    }

    public void bindSearchItem(MallItemViewHolder holder, int position){

       // This check matches getItemViewType, so a shop item always arrives here with a
       // ShopViewHolder and the cast holds.
       if(items.get(position) instanceof MallShopModel){
           MallShopModel shop = (MallShopModel)items.get(position);
           ShopViewHolder shopHolder = (ShopViewHolder)holder;
           // For example, name "Cafe" and unit "#01-02" give "Cafe (#01-02)".
           shopHolder.nameText.setText(String.format("%s (%s)",shop.getName(),shop.getUnit_number()));
           shopHolder.timeText.setText(shop.getOpening_hours());
           shopHolder.phoneText.setText(shop.getContact_number());

           // Hours are hidden when they are empty or just "-". Rows are recycled, so both branches
           // must set visibility.
           if(shop.getOpening_hours().length()>0 && !shop.getOpening_hours().equalsIgnoreCase("-")){
               shopHolder.timeText.setVisibility(View.VISIBLE);
           }else {
               shopHolder.timeText.setVisibility(View.GONE);
           }

           if(shop.getContact_number().length()>0){
               shopHolder.phoneWrap.setVisibility(View.VISIBLE);
           }else{
               shopHolder.phoneWrap.setVisibility(View.GONE);
           }

        }else{
           // Any item that is not a shop is treated as a mall, including for the cast.
           GwcMallModel mall = (GwcMallModel)items.get(position);
           ImageLoaderManager.getImageLoader().displayImage(mall.getThumbnail(), holder.thumbnail, imageOptions);
           holder.titleText.setText(Html.fromHtml(mall.getTitle()));
           holder.addressText.setText(Html.fromHtml(mall.getAddress()));
           holder.timeText.setText(mall.getOpening_hours());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Adds to what is already there. Shops go only into the search source, so the unfiltered list
     * shows malls alone.
     */
    public void addMalls(ArrayList<GwcMallModel> malls) {
        for (GwcMallModel mall : malls){
            items.add(mall);
            allItems.add(mall);

            //render shops
            for (MallShopModel shop : mall.getShops()){
                allItems.add(shop);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The type is decided per item, so one list can mix mall and shop rows after filtering.
        return (items.get(position) instanceof MallShopModel) ? viewTypeShop : viewTypeMall;
    }

    public void setFilterListener(FilterListener listener){
        this.filterListener = listener;
    }

    @Override
    public Filter getFilter() {
        // The filter holds the live allItems list rather than a copy, so malls added later are
        // searched too.
        return new SearchFilter(this, allItems);
    }

    /**
     * ShopViewHolder runs this constructor too, so these lookups also apply to shop rows. A shop
     * row removes this click listener again, as its item is not a mall.
     */
    class MallItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView titleText;
        private TextView addressText;
        private TextView timeText;
        public MallItemViewHolder(View view){
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.iv_background);
            titleText = (TextView) view.findViewById(R.id.tv_title);
            addressText = (TextView) view.findViewById(R.id.tv_address);
            timeText = (TextView) view.findViewById(R.id.tv_time);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap while the list is changing has no position and opens nothing.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    GwcMallModel mall = (GwcMallModel) items.get(getAdapterPosition());

                    //go to mall detail page
                    Intent intent = new Intent();
                    intent.setClass(context, MallsDetailActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("BUNDLE_GVAAP_MALL", mall);
                    intent.putExtras(bundle);

                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Its timeText hides the parent's field of the same name. Both look up tv_time, so they refer
     * to the same view.
     */
    class ShopViewHolder extends MallItemViewHolder {
        private TextView nameText;
        private TextView timeText;
        private ImageView phoneIcon;
        private TextView phoneText;
        private View phoneWrap;

        public ShopViewHolder(View view){
            super(view);
            // Drops the mall-detail listener set by the parent constructor, because a shop item
            // cannot be cast to a mall.
            view.setOnClickListener(null);

            nameText = (TextView)view.findViewById(R.id.tv_title);
            timeText = (TextView)view.findViewById(R.id.tv_time);
            phoneIcon = (ImageView)view.findViewById(R.id.iv_phone);
            phoneText = (TextView)view.findViewById(R.id.tv_phone);
            phoneWrap = view.findViewById(R.id.wrap_phone);
        }
    }

    private class SearchFilter extends Filter {

        private final MallSearchAdapter adapter;
        private final ArrayList<BaseModel> sourceItems;
        private final ArrayList<BaseModel> filteredItems;

        private SearchFilter(MallSearchAdapter adapter, ArrayList<BaseModel> items) {
            this.adapter = adapter;
            this.sourceItems = items;
            filteredItems = new ArrayList<>();
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // Trace with source [M1, S1a, S1b, M2, S2a] and query "cafe", where only S1a, M2 and
            // S2a match. M1 does not match and is held. S1a matches, so M1 is added and then S1a.
            // S1b is skipped. M2 matches and is added, and the held mall becomes null. S2a
            // matches, but no mall is held, so only S2a is added. The result is [M1, S1a, M2,
            // S2a].
            filteredItems.clear();
            final Filter.FilterResults results = new Filter.FilterResults();

            final String filterPattern = constraint.toString().toLowerCase().trim();
            GwcMallModel mall = null;
            boolean wasMallAdded = false;
            for (int i=0; i<sourceItems.size(); i++){
                if(sourceItems.get(i) instanceof MallShopModel){
                    // With an empty query no shops are listed. Every mall still matches "", so the
                    // list goes back to malls only.
                    if (constraint.length() > 0){
                        MallShopModel shop = (MallShopModel) sourceItems.get(i);
                        if(shop.getName().toLowerCase().contains(filterPattern)){
                            //add mall
                            if(!wasMallAdded && mall!=null){
                                filteredItems.add(mall);
                                wasMallAdded = true;
                                // Clearing the held mall, together with the flag, stops a second
                                // matching shop from adding its mall again.
                                mall = null;
                            }

                            //add shop
                            filteredItems.add(shop);
                        }
                    }
                }else{
                    //set mall temporarily
                    mall = (GwcMallModel) sourceItems.get(i);

                    //check if mall can be added
                    if (mall.getTitle().toLowerCase().contains(filterPattern) ||
                            mall.getAddress().toLowerCase().contains(filterPattern)) {
                        filteredItems.add(mall);
                        // Already listed, so its matching shops follow without adding it again.
                        mall = null;
                    }
                    // Resets the flag for the shops that follow this mall. Those shops are always
                    // checked against the nearest mall before them.
                    wasMallAdded = false;
                }

            }

            results.values = filteredItems;
            results.count = filteredItems.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Refilled in place, so the adapter keeps the same list object.
            adapter.items.clear();
            adapter.items.addAll(filteredItems);
            adapter.notifyDataSetChanged();

            if (filterListener != null){
                filterListener.onFiltered();
            }
        }
    }
}
