/*
 * Linear layout manager that, when the parent does not fix its height, measures every adapter item
 * through the recycler and reports the sum of their heights, together with the first item's width.
 * onMeasure resets the running totals and calls measureChild once per position. measureChild
 * writes the item's decorated size plus margins into the shared childSize array and then hands the
 * view back to the recycler.
 */
package com.obrefen.vaap.manager;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class WrappingLinearLayoutManager extends LinearLayoutManager {

    private int[] childSize = new int[2];
    private int totalHeight;
    private int firstWidth;

    protected WrappingLinearLayoutManager() {
        super(null);
    }

    @Override
    public  boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {

        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);

        // wrapEnabled is true for AT_MOST and UNSPECIFIED and false only when the parent gives an
        // exact height.
        boolean wrapEnabled = heightMode != View.MeasureSpec.EXACTLY;

        // Reset on every pass because these fields persist between measurements. With no attached
        // children, the default measurement sets the size.
        firstWidth = 0;
        totalHeight = 0;

        //Get child count
        int childCount = getChildCount();

        //Measure each child one by one and sum up height
        if (childCount > 0) {

            // The loop runs over all adapter items, not just the attached children, so items off
            // screen are measured as well. For heights of 100, 150 and 50 the total becomes 300.
            for (int i = 0; i < getItemCount(); i++) {
                measureChild(recycler, i, widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), childSize);

                totalHeight = totalHeight + childSize[1];

                if(i==0)
                    firstWidth = childSize[0];
            }

            //If wrap is enabled, set height to total height, otherwise
            //set height to drawn out size
            if (wrapEnabled) {

                // The reported width comes from item 0 alone, so a first item that is GONE gives a
                // width of 0.
                setMeasuredDimension(firstWidth, totalHeight);

            } else {

                setMeasuredDimension(widthSize, heightSize);
            }
        } else {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
        }
    }


    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] dimensions) {

        View view = recycler.getViewForPosition(position);

        // A GONE item adds 0 to both width and height.
        if (view.getVisibility()==View.GONE) {
            dimensions[0] = 0;
            dimensions[1] = 0;
            return;
        }

        // The view is measured once here and then measured again below with specs that account for
        // padding; the second measurement provides the size that is reported.
        super.measureChildWithMargins(view, 0, 0);

        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();

        // The parent's spec is narrowed by this manager's padding and the view's decorated edges
        // before the view's own layout width is applied.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight() + getDecoratedLeft(view) +
                                                 getDecoratedRight(view), p.width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom() + getDecoratedTop(view) +
                                                 getDecoratedBottom(view), p.height);
        view.measure(childWidthSpec, childHeightSpec);

        // Get decorated measurements
        dimensions[0] = getDecoratedMeasuredWidth(view) + p.leftMargin + p.rightMargin;
        dimensions[1] = getDecoratedMeasuredHeight(view) + p.bottomMargin + p.topMargin;


        // The view goes back to the recycler so that later layout passes can reuse it.
        recycler.recycleView(view);
    }
}
