/*
 * Plays one track at a time through an AudioPlayer and drives every transition through setState.
 * setState mirrors the state into the shared Playlist and broadcasts it to this app only. Starting
 * a track follows a fixed path: playItem releases the old player, broadcasts the change, enters
 * Preparing and starts an async prepare. playerPrepared then takes focus and starts playback.
 * Completion, errors and focus changes come back through playerCompleted, playerFailed and
 * focusChanged, each ignored unless it concerns the current player.
 */
package com.mivorio.dev516013.app727475;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is handed. The audio screens bind it to read its state and
 * start it with command intents, so playback goes on after they unbind. It holds the very list
 * object the screen gave it and keeps that list's current index and state in step, and it reports
 * what it does through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Its name() travels in the STATE extra, and it is copied into Playlist.playbackState.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    public enum AudioFocus {
        NoFocus, Focused, Ducked
    }

    private static final String TAG = "AudioService";
    /**
     * Command actions for onStartCommand; PLAY, PAUSE, STOP, SKIP and REWIND are built by the
     * getters below.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev516013.app727475.audio.action.";
    static final String ACTION_URL = ACTION_PREFIX + "URL";
    static final String ACTION_PAUSE_IF_PLAYING = ACTION_PREFIX + "PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = ACTION_PREFIX + "PLAY_IF_PAUSED";

    private static final String PREFIX = "com.mivorio.dev516013.app727475.";
    /**
     * Every broadcast goes through broadcast(), which limits it to this package.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";

    private static final String CHANNEL_ID = "playback";
    /**
     * The same id serves startForeground, notify and cancel, so only one playback notification
     * exists.
     */
    private static final int NOTIFICATION_ID = 727475;
    /** Volume while another app holds focus and lets this one duck. */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * Volatile because screens read it through getState, while the service writes it only through
     * setState.
     */
    volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * Null while nothing is loaded; playItem replaces it for each track, and releasePlayer clears
     * it.
     */
    AudioPlayer player;
    AudioFocusHelper focus;
    AudioFocus focusState = AudioFocus.NoFocus;
    /** The index a PLAY request starts when it carries no valid TRACK_INDEX. */
    int trackIndex;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    /**
     * Used only while there is no playlist; once a list is held, getRepeatMode reads the list's
     * own mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Consumed by the first list handed over with a valid trackIndex while the service is Stopped.
     */
    private boolean autoStart;
    /**
     * Taken from bind and PLAY intents, and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private String notificationText = "";
    /**
     * Whether this service's notification may still be on screen. A paused updateNotification
     * refreshes it only then, and a removing leaveForeground clears the flag.
     */
    private boolean notificationShown;
    /** Set by a pause that the user did not ask for, so that regaining focus resumes. */
    private boolean resumeOnFocusGain;

    @Override
    public void onCreate() {
        super.onCreate();
        focus = new AudioFocusHelper(this, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            getNotificationManager().createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (focus != null) focus.abandonFocus();
        focusState = AudioFocus.NoFocus;
        leaveForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                playFromUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // If the system kills the service, it is not recreated until another explicit start.
        return START_NOT_STICKY;
    }

    /** Runs once the track is prepared and already started. */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlaybackState.Playing);
        showPlaying();
        onTrackDuration(getTrackTitle(), getDuration());
    }

    // <editor-fold desc="State read by the screens">
    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Adopts the list object itself; what plays is left alone. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist == null) return;
        playlist.playbackState = state;
        if (autoStart && state == PlaybackState.Stopped && playlist.isValidIndex(trackIndex)) {
            autoStart = false;
            playIndex(trackIndex);
        }
    }

    /** Whether the next list handed over starts playing at trackIndex without a PLAY request. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Stays -1 until the player is prepared.
     */
    public int getPosition() {
        return player != null ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        AudioPlayer p = player;
        return p != null && p.streaming;
    }

    public boolean hasTrack() {
        return player != null && currentItem != null;
    }

    /** The current item's title (its url when untitled), or the no_track text. */
    public String getTrackTitle() {
        AudioItem item = currentItem;
        if (item == null) return getString(R.string.no_track);
        if (item.title != null && item.title.length() > 0) return item.title;
        return item.url != null ? item.url : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The new position is broadcast only when a seek actually happens, so live or unprepared
     * tracks send nothing.
     */
    public void seekTo(int position) {
        if (player != null && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(position);
            sendPosition(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : repeatMode;
    }

    /**
     * Written both here and into the current list. A list handed over later keeps its own mode,
     * and that mode wins in getRepeatMode.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        Playlist list = playlist;
        if (list != null) list.repeatMode = mode;
    }

    /**
     * Read only; the service never changes the shuffle mode.
     */
    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
    // </editor-fold>

    // <editor-fold desc="Action strings">
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    public String getPrevAction() {
        return getRewindAction();
    }

    public String getNextAction() {
        return getSkipAction();
    }
    // </editor-fold>

    // <editor-fold desc="Commands">

    /**
     * Plays the TRACK_INDEX item (trackIndex when that is missing or invalid). The item already
     * loaded is not restarted: a paused one resumes, a playing or preparing one goes on.
     */
    void play(Intent intent) {
        if (intent != null) playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        Playlist list = playlist;
        int index = intent != null ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
        if (list == null || !list.isValidIndex(index)) index = trackIndex;
        AudioItem item = list != null ? list.getItem(index) : null;
        if (item == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // The same url at another index counts as the same track: only the list index moves, and
        // nothing reloads. player is non-null only between playItem and a release, so a stopped
        // service always reloads.
        if (player != null && (item == currentItem || item.isSameTrack(currentItem))) {
            list.setCurrentIndex(index);
            if (state == PlaybackState.Paused) resume();
            return;
        }
        playIndex(index);
    }

    /** Makes sure audio focus is held before a prepared track starts. */
    void checkPrepared() {
        // A Ducked state asks again for full focus. A refused request leaves focusState unchanged,
        // and callers start the player anyway.
        if (focusState == AudioFocus.Focused || focus == null) return;
        if (focus.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) focusState = AudioFocus.Focused;
    }

    /** The stopForeground flag used on a pause: the notification stays. */
    int getStopForegroundFlagOnPause() {
        return STOP_FOREGROUND_DETACH;
    }

    /** The stopForeground flag used on a stop: the notification goes. */
    int getStopForegroundFlagOnIdle() {
        return STOP_FOREGROUND_REMOVE;
    }

    /** A track played to its end: replay it under ONE_TRACK, else go on along the list. */
    protected void onComplete() {
        Playlist list = playlist;
        if (list == null) return;
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK && currentItem != null) {
            playItem(currentItem);
        } else if (list.advance(Playlist.AdvanceReason.MANUAL)) {
            playIndex(list.getCurrentIndex());
        }
    }

    /** A stopped service ends once no screen is bound to it. */
    protected void onStop() {
        stopSelf();
    }

    protected void onMediaError(String msg) {
        Log.w(TAG, msg);
    }

    /**
     * Drops the "(playing)" suffix that showPlaying adds to the notification title.
     */
    protected void onPause() {
        setNotificationText(getTrackTitle());
        updateNotification();
    }

    protected void onResume() {
        showPlaying();
    }

    private void showPlaying() {
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    /**
     * Empty here; onPrepared calls it with the title and the length in ms, -1 when unknown.
     */
    protected void onTrackDuration(String title, long duration) {
    }

    /**
     * The list is updated before the broadcast, so a screen reacting to it already reads the new
     * state from the list.
     */
    void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) list.playbackState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** Runs in the foreground while a track prepares or plays, else refreshes a kept notification. */
    void updateNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        boolean active = state == PlaybackState.Preparing || state == PlaybackState.Playing;
        Notification notification = builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(notificationText)
                .setOngoing(active)
                .build();
        if (active) {
            startForeground(NOTIFICATION_ID, notification);
            notificationShown = true;
        } else if (notificationShown) {
            getNotificationManager().notify(NOTIFICATION_ID, notification);
        }
    }

    /** Pauses; userRequest false (focus loss) lets regained focus resume. */
    void pause(boolean userRequest) {
        if (player == null || (state != PlaybackState.Playing && state != PlaybackState.Preparing)) return;
        resumeOnFocusGain = !userRequest;
        player.pause();
        setState(PlaybackState.Paused);
        leaveForeground(getStopForegroundFlagOnPause());
        onPause();
    }

    /**
     * When advance finds nothing next, the current track goes on untouched.
     */
    void skip() {
        Playlist list = playlist;
        if (list != null && list.advance(Playlist.AdvanceReason.MANUAL)) playIndex(list.getCurrentIndex());
    }

    /**
     * wasActive avoids a repeated Stopped broadcast when already idle. onStop runs on every call,
     * which ends the service once nothing is bound.
     */
    void stop() {
        boolean wasActive = player != null || state != PlaybackState.Stopped;
        releasePlayer();
        resumeOnFocusGain = false;
        if (focus != null) focus.abandonFocus();
        focusState = AudioFocus.NoFocus;
        if (wasActive) {
            sendPosition(0);
            setState(PlaybackState.Stopped);
        }
        leaveForeground(getStopForegroundFlagOnIdle());
        onStop();
    }

    /**
     * When previous() refuses, nothing changes.
     */
    void rewind() {
        Playlist list = playlist;
        if (list != null && list.previous()) playIndex(list.getCurrentIndex());
    }

    /** Plays the url in the FROM_URI extra: its list entry when the list holds it, else on its own. */
    void playFromUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        if (url == null || url.length() == 0) return;
        Playlist list = playlist;
        int index = list != null ? list.indexOfUri(url) : -1;
        if (index != -1) {
            playIndex(index);
        } else {
            if (list != null) list.setCurrentIndex(-1);
            playItem(new AudioItem(url, Uri.parse(url).getLastPathSegment(), "", AudioItem.StreamInfo.FILE));
        }
    }

    /**
     * Unlike PAUSE, a track that is still preparing is left to start.
     */
    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) pause(true);
    }

    /**
     * The intent is not read; only a Paused state resumes.
     */
    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) resume();
    }
    // </editor-fold>

    // <editor-fold desc="Player">

    private void resume() {
        if (player == null) return;
        resumeOnFocusGain = false;
        if (!player.isPrepared()) {
            // Paused while preparing: it starts once prepared.
            setState(PlaybackState.Preparing);
            updateNotification();
            return;
        }
        checkPrepared();
        player.start();
        setState(PlaybackState.Playing);
        updateNotification();
        onResume();
    }

    /**
     * Callers pass an index the list has already checked or produced; playlist must not be null
     * here.
     */
    private void playIndex(int index) {
        playlist.setCurrentIndex(index);
        playItem(playlist.getItem(index));
    }

    /** Loads the item into a new player; it starts once prepared. */
    private void playItem(AudioItem item) {
        releasePlayer();
        currentItem = item;
        String title = getTrackTitle();
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, title));
        setNotificationText(title);
        setState(PlaybackState.Preparing);
        updateNotification();

        String url = item.url != null ? item.url : "";
        // Only http and https mark the player as streaming; a content or file uri does not.
        boolean remote = url.startsWith("http://") || url.startsWith("https://");
        AudioPlayer p = new AudioPlayer(this, item.streamInfo.isLive(), remote);
        player = p;
        try {
            if (item.isAsset()) {
                Playlist list = playlist;
                String folder = list != null ? list.folder : null;
                String path = folder != null && folder.length() > 0 ? folder + "/" + url : url;
                // openFd throws for an asset stored compressed.
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    p.setDataSource(afd);
                } finally {
                    // The player does not keep this descriptor, so it is closed right after the
                    // source is set, even when setting it fails.
                    afd.close();
                }
            } else if (url.contains("://")) {
                p.setDataSource(this, Uri.parse(url));
            } else {
                p.setDataSource(url);
            }
            p.prepareAsync();
        } catch (IOException | RuntimeException e) {
            playerFailed(p, e.toString());
        }
    }

    void playerPrepared(AudioPlayer p, MediaPlayer mp) {
        // A track paused while preparing waits for a resume.
        if (p != player || state != PlaybackState.Preparing) return;
        checkPrepared();
        p.start();
        onPrepared(mp);
    }

    void playerCompleted(AudioPlayer p) {
        if (p != player) return;
        // onComplete may replace player with a new one, which the next check detects.
        onComplete();
        // Nothing else was started: playback ends here.
        if (p == player) stop();
    }

    /**
     * Failures from a replaced player are dropped. Otherwise the player is released and the
     * service goes to Stopped, then sends the error broadcast and leaves the foreground, removing
     * the notification.
     */
    void playerFailed(AudioPlayer p, String detail) {
        if (p != player) return;
        releasePlayer();
        String message = getString(R.string.audio_error_playback, getTrackTitle());
        Log.w(TAG, message + ": " + detail);
        // Stopped goes out first: the screens clear the title on Stopped, then show the error.
        setState(PlaybackState.Stopped);
        sendError(message);
        leaveForeground(getStopForegroundFlagOnIdle());
        onMediaError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Example: a transient loss pauses with userRequest false, and a later GAIN resumes only if
     * the state is still Paused. Every change other than GAIN and duck, permanent loss included,
     * takes the default branch. Ducking lowers the volume to DUCK_VOLUME without pausing, and GAIN
     * restores full volume.
     */
    void focusChanged(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusState = AudioFocus.Focused;
                if (player != null) player.setVolume(1f);
                if (resumeOnFocusGain && state == PlaybackState.Paused) resume();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusState = AudioFocus.Ducked;
                if (player != null) player.setVolume(DUCK_VOLUME);
                break;
            default:
                focusState = AudioFocus.NoFocus;
                pause(false);
                break;
        }
    }
    // </editor-fold>

    private void leaveForeground(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(flags);
        } else {
            stopForeground(flags == STOP_FOREGROUND_REMOVE);
        }
        if (flags == STOP_FOREGROUND_REMOVE) {
            // A notification detached by an earlier pause is no longer the service's: cancel it too.
            getNotificationManager().cancel(NOTIFICATION_ID);
            notificationShown = false;
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void sendPosition(int position) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * Fixing the package keeps every broadcast inside this app.
     */
    private void broadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /** Asks for audio focus on the music stream and hands focus changes to the service. */
    static class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;
        private final AudioService service;

        AudioFocusHelper(Context context, AudioService service) {
            this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            this.service = service;
        }

        /** True only when focus is granted. */
        boolean requestFocus(int durationHint) {
            // Asks for focus on the music stream, with this helper as the listener that focus
            // changes come back to.
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            service.focusChanged(focusChange);
        }
    }
}
