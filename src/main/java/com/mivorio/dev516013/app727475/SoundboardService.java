/*
 * Plays soundboard audio as a started and bindable service built on AudioService. onStartCommand
 * matches the intent action against fixed action strings and calls the matching inherited playback
 * method, and the action getters return those same strings. Once the player is prepared, the state
 * becomes Playing and the notification text is rebuilt. Audio focus is requested as transient with
 * ducking allowed, and the completion, stop, error, pause, resume and duration hooks are left
 * empty here.
 */
package com.mivorio.dev516013.app727475;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Used for playing the soundboard.
 */
public class SoundboardService extends AudioService {

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlaybackState.Playing);
        // The text is the track title followed by the localized playing label in parentheses.
        String text = getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
        setNotificationText(text);
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action matching none of the strings below, is ignored without
        // calling any playback method.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev516013.app727475.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev516013.app727475.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev516013.app727475.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev516013.app727475.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev516013.app727475.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev516013.app727475.soundboard.action.URL".equals(action)) {
                playFromUrl(intent);
            } else if ("com.mivorio.dev516013.app727475.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev516013.app727475.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // If the system kills the service, it is not recreated until a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    final void play(Intent intent) {
        // restart from the beginning when already playing and the player can seek
        if (state == PlaybackState.Playing && player != null && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    final void checkPrepared() {
        // Returns early when focus is already held or there is no focus helper, and a refused
        // request leaves focusState unchanged so the next call asks again.
        if (focusState == AudioFocus.Focused || focus == null) return;
        if (focus.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) focusState = AudioFocus.Focused;
    }

    @Override
    final int getStopForegroundFlagOnPause() {
        // On pause the notification is removed together with the foreground state.
        return STOP_FOREGROUND_REMOVE;
    }

    @Override
    final int getStopForegroundFlagOnIdle() {
        // On idle the notification is detached, staying visible but no longer tied to the
        // foreground service.
        return STOP_FOREGROUND_DETACH;
    }

    @Override
    protected final void onComplete() {
    }

    @Override
    protected final void onStop() {
    }

    @Override
    protected final void onMediaError(String msg) {
    }

    @Override
    protected final void onPause() {
    }

    @Override
    protected final void onResume() {
    }

    @Override
    protected final void onTrackDuration(String title, long duration) {
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev516013.app727475.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev516013.app727475.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev516013.app727475.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev516013.app727475.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev516013.app727475.soundboard.action.REWIND";
    }
}
