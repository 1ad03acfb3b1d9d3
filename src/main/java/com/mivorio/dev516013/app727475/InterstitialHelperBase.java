/*
 * Base class for interstitial ad helpers. show keeps the caller's action and runs it once, at the
 * point getState selects: before the ad, right after showing, or when a subclass reports a close
 * or dismiss through closeAll or closeIfDismissed. Those methods, and the immediate paths in show,
 * call AdManager.onInterstitialFinished. Static fields are shared by every instance and hold the
 * audio item captured by a single playback-state receiver.
 */
package com.mivorio.dev516013.app727475;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    /**
     * Acts only on a Paused state, and only while awaitingItemUpdate is set. It then copies the
     * CURRENT_ITEM extra into currentItem and clears the flag, so later pauses leave the item
     * unchanged.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev516013.app727475.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateStr = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Paused:
                        if (awaitingItemUpdate) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev516013.app727475.extra.CURRENT_ITEM");
                            awaitingItemUpdate = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    static Context appContext;
    static boolean interstitialShown;
    private static AudioServiceReceiver audioReceiver;
    static boolean awaitingItemUpdate;
    static AudioItem currentItem;

    /**
     * Set by show and cleared after its one run, so an action never runs twice.
     */
    private Runnable pendingAction;
    boolean enabled = true;

    /**
     * Keeps at most one shared receiver, so a repeat call while one is registered does nothing.
     */
    static void registerAudioReceiver(Context context) {
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app727475.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    /**
     * The catch covers a receiver the context no longer holds. The field is cleared either way, so
     * a later registration creates a fresh receiver.
     */
    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Methods that have to be implemented">
    protected abstract boolean isLoaded();

    protected abstract boolean isReadyToShow(Activity activity);

    protected abstract int getState();

    protected abstract boolean isAvailableFor(Activity activity);

    protected abstract void load();

    // </editor-fold>

    protected void onAdClosed() {

    }

    /**
     * Runs the pending action if the state asks for it on close or on dismiss.
     */
    protected final void closeAll() {
        if ((getState() == InterstitialState.ACTION_ON_CLOSE) || (getState() == InterstitialState.ACTION_ON_DISMISS)) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    /**
     * Like closeAll, except that the action runs only for ACTION_ON_DISMISS.
     */
    protected final void closeIfDismissed() {
        if (getState() == InterstitialState.ACTION_ON_DISMISS) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    /**
     * Returns whether the ad is available. If it is not, or the state is ACTION_AFTER_SHOW, the
     * action runs at once. For example, with ACTION_AFTER_SHOW and an available ad, the action
     * runs here and true is returned.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        if (this.getState() == InterstitialState.ACTION_BEFORE_AD) {
            this.runPendingAction();
            AdManager.onInterstitialFinished();
        }

        final boolean isAvailable = isAvailableFor(activity);
        if (!isAvailable || (this.getState() == InterstitialState.ACTION_AFTER_SHOW)) {
            this.runPendingAction();
            AdManager.onInterstitialFinished();
        }

        return isAvailable;
    }

}
