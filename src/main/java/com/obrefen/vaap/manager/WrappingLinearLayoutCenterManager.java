/*
 * Linear layout manager that replaces its left and right padding with a value computed from the
 * screen size given at construction. On a screen wider than tall, this leaves a horizontal band as
 * wide as the height, centred.
 */
package com.obrefen.vaap.manager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class WrappingLinearLayoutCenterManager extends LinearLayoutManager {

    private int width;
    private int height;

    public WrappingLinearLayoutCenterManager(Context context, int orientation, int screenWidth, int screenHeight) {
        super(context, orientation, false);

        width = screenWidth;
        height = screenHeight;
    }

    /**
     * @return half of the difference between width and height when width is larger, else 0
     */
    @Override
    public int getPaddingLeft() {
        // For example, 1081 by 720 gives 361 / 2 = 180.5, which rounds to 181 on each side.
        return width > height ? Math.round((width - height) / 2.0f) : 0;
    }

    @Override
    public int getPaddingRight() {
        return getPaddingLeft();
    }
}
