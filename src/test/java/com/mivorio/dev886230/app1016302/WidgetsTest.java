/*
 * Checks two views. AspectRatioImageView derives one side from the other through its drawable's
 * shape, and caps the derived layout by a ratio of the size of the nearest ancestor with the id
 * given in parentId. DetachingRecyclerView gives up its adapter when it leaves the window. Each
 * AspectRatioImageView is built from an attribute set and a 100×50 bitmap, then measured directly
 * without a layout pass.
 */
package com.mivorio.dev886230.app1016302;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * setup() takes the activity to the resumed state, so it has a window that views can be
     * attached to and detached from.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * adjust picks which side is derived, heightRatio is the share of the ancestor's size, and
     * parentId is the ancestor's id as a resource reference.
     */
    private AspectRatioImageView imageView(String adjust, String heightRatio, String parentId) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .addAttribute(R.attr.parentId, parentId)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // 100 wide by 50 high: a 2:1 drawable, so the derived height is half the width and the
        // derived width is twice the height.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void aspectRatioImageViewTakesOneSideFromTheDrawableWithinItsAncestor() {
        // Not attached to any parent, so no ancestor can limit it.
        AspectRatioImageView free = imageView("heightFromWidth", "1.0", "@id/recycler");
        free.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Exact width 200 → height 200 × 50 / 100 = 100, which is under the AT_MOST 1000.
        assertEquals(100, free.getMeasuredHeight());

        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent, new ViewGroup.LayoutParams(300, 300));
        // The ancestor carries the recycler id and is 300 × 300; parent sits between it and the
        // views added below.
        activity.setContentView(ancestor, new ViewGroup.LayoutParams(300, 300));
        AspectRatioImageView limited = imageView("widthFromHeight", "0.5", "@id/recycler");
        parent.addView(limited);
        limited.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // The height is held to half the ancestor's 300, and the width follows the 2:1 drawable.
        assertEquals(300, limited.getMeasuredWidth());

        // No ancestor has the id: the walk ends at the window's root, and the spec alone counts.
        AspectRatioImageView unlimited = imageView("heightFromWidth", "0.5", "@id/toolbar");
        parent.addView(unlimited);
        unlimited.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // 200 × 50 / 100 = 100 from the drawable alone; the 0.5 ratio plays no part without a
        // matching ancestor.
        assertEquals(100, unlimited.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // A one-row adapter, so there is a real adapter to lose; the rows' content does not
        // matter.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Attaching to the window; the adapter must still be in place while attached.
        activity.setContentView(recycler);
        assertNotNull(recycler.getAdapter());

        ((ViewGroup) recycler.getParent()).removeView(recycler);

        // After the view leaves the window, getAdapter returns null.
        assertNull(recycler.getAdapter());
    }
}
