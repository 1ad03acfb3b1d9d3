/*
 * STAND-IN for the ad service's interstitial: it never has an ad, so show() runs the caller's
 * action at once.
 */
package com.mivorio.dev516013.app727475;

import android.app.Activity;

public class NoAdInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean isReadyToShow(Activity activity) {
        return false;
    }

    @Override
    protected int getState() {
        return InterstitialState.ACTION_BEFORE_AD;
    }

    @Override
    protected boolean isAvailableFor(Activity activity) {
        return false;
    }

    @Override
    protected void load() {
    }
}
