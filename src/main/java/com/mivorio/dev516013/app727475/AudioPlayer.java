/*
 * Wraps a single MediaPlayer for one track. The caller sets a data source and calls prepareAsync;
 * onPrepared then marks the player prepared and hands control to AudioService.playerPrepared.
 * Starting, seeking, position and duration do nothing, or return -1, until then. Once release has
 * run, every callback is dropped, so a discarded player's late events never reach the service.
 */
package com.mivorio.dev516013.app727475;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Plays one track through a MediaPlayer on the music stream and reports its prepared, completion
 * and error events to the service that created it.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * SEEK_TO holds only for a prepared, non-live track.
     */
    public enum Capability {
        SEEK_TO
    }

    private final AudioService service;
    /**
     * One MediaPlayer per instance; a new track gets a new AudioPlayer.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /** A live stream has no length and cannot seek. */
    final boolean live;
    /** The track plays from the network rather than from an asset or a local file. */
    final boolean streaming;
    /**
     * Set only by onPrepared; isPrepared also checks released.
     */
    private boolean prepared;
    private boolean released;

    /**
     * The listeners are registered here, so the service hears of these events only through
     * playerPrepared, playerCompleted and playerFailed.
     */
    AudioPlayer(AudioService service, boolean live, boolean streaming) {
        this.service = service;
        this.live = live;
        this.streaming = streaming;
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // Keeps the CPU running while the screen is off and a track plays.
        mediaPlayer.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * The descriptor is not kept, so the caller may close it once this returns.
     */
    void setDataSource(AssetFileDescriptor afd) throws IOException {
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    void setDataSource(Context context, Uri uri) throws IOException {
        mediaPlayer.setDataSource(context, uri);
    }

    void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    boolean isPrepared() {
        return prepared && !released;
    }

    boolean supports(Capability capability) {
        return capability == Capability.SEEK_TO && isPrepared() && !live;
    }

    void seekTo(int position) {
        if (supports(Capability.SEEK_TO)) {
            mediaPlayer.seekTo(position);
        }
    }

    void start() {
        if (isPrepared()) mediaPlayer.start();
    }

    void pause() {
        // Pausing is only passed on while the track is actually playing, so a player that is
        // prepared but not started is left alone.
        if (isPrepared() && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    void setVolume(float volume) {
        // Volume is still applied before preparation, so a duck during preparation holds once
        // playback starts.
        if (!released) mediaPlayer.setVolume(volume, volume);
    }

    /** The position in ms, -1 before the track is prepared. */
    int getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The length in ms, -1 while unknown or for a live stream. */
    int getDuration() {
        // A reported length of 0 or less counts as unknown: 0 gives -1, and 185000 stays 185000.
        if (!isPrepared() || live) return -1;
        int duration = mediaPlayer.getDuration();
        return duration > 0 ? duration : -1;
    }

    /**
     * Runs only once; later calls and later callbacks see released and do nothing.
     */
    void release() {
        if (!released) {
            released = true;
            mediaPlayer.release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A prepare that completes after release is ignored, so the service never starts a
        // discarded player.
        if (released) return;
        prepared = true;
        service.playerPrepared(this, mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (!released) service.playerCompleted(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (!released) service.playerFailed(this, "MediaPlayer error " + what + " (" + extra + ")");
        // Handled here, so no completion follows.
        return true;
    }
}
