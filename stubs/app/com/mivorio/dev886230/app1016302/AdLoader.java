/*
 * No ad is loaded; a null container is skipped and the activity ignored.
 */
package com.mivorio.dev886230.app1016302;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this app is built without: it loads no ad and hides the
 * screen's ad container, so the layout keeps no empty space for one.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * A real network would forget its loaded and throttled ads here; the stand-in keeps none.
     */
    static void reset() {
    }
}
