/*
 * Extends RecyclerView so that leaving the window also clears its adapter; the constructors only
 * forward to RecyclerView, so it can be built in code or inflated from layout XML.
 */
package com.mivorio.dev886230.app1016302;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * When this RecyclerView is detached, we switch the adapter out.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true also removes and recycles the current child views as the adapter is
        // cleared.
        swapAdapter(null, true);
    }
}
