/*
 * STAND-IN for the ad service. No ad SDK can be had here, so no ad is ever loaded or shown:
 * the content-ad container is hidden and the other calls only keep the interstitial state.
 */
package com.mivorio.dev516013.app727475;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into the container; here the container is hidden. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) container.setVisibility(View.GONE);
    }

    /** Would reload ads when a screen restarts; there is nothing to reload. */
    public static void refresh() {
    }

    /** An interstitial's action has run or been queued: no interstitial is showing any more. */
    public static void onInterstitialFinished() {
        InterstitialHelperBase.interstitialShown = false;
    }
}
