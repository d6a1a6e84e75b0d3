/*
 * Stand-in, not the app's code: the ad network that fills a screen's ad layout. It shows no ad.
 */
package com.telsaria.vegedream.frrrgshg;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdLoader {

    private AdLoader() {
    }

    /** Would load an ad into the layout: the stand-in leaves the layout empty. */
    static void load(Activity activity, LinearLayout layout) {
    }

    /** Would resume the ads after the screen comes back. */
    static void resume() {
    }
}
