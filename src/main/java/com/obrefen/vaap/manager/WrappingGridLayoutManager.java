package com.obrefen.vaap.manager;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Two-column grid. When its height is not fixed by the parent, the measured height is the sum of
 * its rows' heights.
 */
public class WrappingGridLayoutManager extends GridLayoutManager {

    private int[] childSize = new int[2];

    private int totalHeight;

    private int firstWidth;

    public WrappingGridLayoutManager(Context context) {
        // The span count is fixed at 2.
        super(context, 2);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {

        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);

        // Any mode other than EXACTLY, i.e. AT_MOST or UNSPECIFIED, lets the view wrap its
        // content.
        boolean wrapEnabled = heightMode != View.MeasureSpec.EXACTLY;

        // Reset on every pass because these fields outlive a single measurement. With no attached
        // children, the default measurement sets the size in this pass.
        firstWidth = 0;
        totalHeight = 0;
        int rowHeight = 0;

        //Get child count
        int childCount = getChildCount();

        //Measure each child one by one and sum up height
        if (childCount > 0) {

            // Each child is measured with an UNSPECIFIED height, so it reports its natural height.
            for (int i = 0; i < getItemCount(); i++) {
                measureChild(recycler, i, widthSpec, View.MeasureSpec.makeMeasureSpec(
                        0, View.MeasureSpec.UNSPECIFIED), childSize);

                // Two children share a row, so a row adds only the taller of its pair.
                if (i % getSpanCount() == 0)
                    rowHeight = 0;
                if (childSize[1] > rowHeight) {
                    totalHeight += childSize[1] - rowHeight;
                    rowHeight = childSize[1];
                }

                // The width comes from the first child only.
                if(i==0)
                    firstWidth = childSize[0];
            }

            //If wrap is enabled, set height to total height, otherwise
            //set height to drawn out size
            if (wrapEnabled) {

                setMeasuredDimension(firstWidth, totalHeight);

            } else {

                setMeasuredDimension(widthSize, heightSize);
            }
        } else {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
        }
    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                              int heightSpec, int[] dimensions) {
        View view = recycler.getViewForPosition(position);

        // GONE children count as 0 by 0 and are never measured.
        if (view.getVisibility()==View.GONE) {
            dimensions[0] = 0;
            dimensions[1] = 0;
            return;
        }

        super.measureChildWithMargins(view, 0, 0);

        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
        // The four summed values are taken off the available size before the child's own layout
        // width or height is applied.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                getPaddingLeft() + getPaddingRight() + getDecoratedLeft(view) + getDecoratedRight(view), p.width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                getPaddingTop() + getPaddingBottom() + getDecoratedTop(view) + getDecoratedBottom(view), p.height);
        view.measure(childWidthSpec, childHeightSpec);

        // Get decorated measurements
        dimensions[0] = getDecoratedMeasuredWidth(view) + p.leftMargin + p.rightMargin;
        // Margins are added to the measured size so the result covers all the space the child
        // takes.
        dimensions[1] = getDecoratedMeasuredHeight(view) + p.bottomMargin + p.topMargin;


        // Handed back so the recycler can reuse the view for the real layout pass.
        recycler.recycleView(view);
    }
}
