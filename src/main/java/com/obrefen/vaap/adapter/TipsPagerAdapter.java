/*
 * Shows seven fixed tip pages. The pages are inflated once in the constructor and the same view
 * objects are reused each time the pager asks for a page. Whenever a page is instantiated, its two
 * images are rescaled to the screen width. getTipView exposes a cached page view to callers.
 */
package com.obrefen.vaap.adapter;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.manager.ImageLoaderManager;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class TipsPagerAdapter extends PagerAdapter {
    private Context context;
    /**
     * Lives as long as the adapter, so a given position always maps to the same view instance.
     */
    private ArrayList<View> tipViews = new ArrayList<>();
    private DisplayImageOptions imageOptions;

    public TipsPagerAdapter(Context context) {
        this.context = context;
        imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();

        tipViews.clear();
        LayoutInflater inflater = LayoutInflater.from(context);

        tipViews.add(inflater.inflate(R.layout.layout_tips_1, null, false));
        tipViews.add(inflater.inflate(R.layout.layout_tips_2, null, false));
        tipViews.add(inflater.inflate(R.layout.layout_tips_3, null, false));
        tipViews.add(inflater.inflate(R.layout.layout_tips_4, null, false));
        tipViews.add(inflater.inflate(R.layout.layout_tips_5, null, false));
        tipViews.add(inflater.inflate(R.layout.layout_tips_6, null, false));
        tipViews.add(inflater.inflate(R.layout.layout_tips_7, null, false));
    }

    @Override
    public int getCount() {
        return tipViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final View view = tipViews.get(position);
        // A cached view may still be attached from an earlier instantiation, and a view can have
        // only one parent, so it is detached before being added again.
        ViewGroup parentViewGroup = (ViewGroup) view.getParent();
        if (parentViewGroup != null) {
            parentViewGroup.removeView(view);
        }

        // Every tip layout must contain image_view1 and image_view2, each with a drawable set.
        scaleToWidth((ImageView) view.findViewById(R.id.image_view1));
        scaleToWidth((ImageView) view.findViewById(R.id.image_view2));

        container.addView(view);
        return view;
    }

    // Scales the image so its width fills the screen width
    private void scaleToWidth(ImageView imageview) {
        Matrix matrix= new Matrix();
        float realWidth = imageview.getDrawable().getIntrinsicWidth();
        // Scale is screen width divided by intrinsic width. A 1080 px screen and a 540 px drawable
        // give 2.0, applied to both axes to keep the aspect ratio. The matrix takes effect only
        // when the ImageView's scale type is MATRIX.
        float scale = context.getResources().getDisplayMetrics().widthPixels / realWidth;
        matrix.postScale(scale, scale);
        imageview.setImageMatrix(matrix);
    }
    public View getTipView(int position) {
        return tipViews.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The removed view stays in tipViews and is reused the next time that position is shown.
        container.removeView((View) object);
    }
}
