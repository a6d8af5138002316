/*
 * Plays one playlist at a time from assets, cached downloads or the web. Commands arrive as start
 * intents or from bound callers; every state change is copied onto the held playlist and sent as a
 * local broadcast. prepare always releases the old player and builds a new one, whose asynchronous
 * prepare leads to onPrepared and then startPlayback, while completion and errors move through the
 * playlist. Audio focus is requested before playing, and the notification stays in the foreground
 * only while playing. A PLAY naming a playlist not held waits for a playlist manager's broadcast
 * before it plays.
 */
package com.mivorio.dev761171.app872583;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists: Stopped -> Preparing -> Playing <-> Paused -> Stopped. Screens bind
 * it, hand it their playlist and command it with intents; it tells them what happens through local
 * broadcasts and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    enum FocusState {
        FOCUSED,
        NO_FOCUS
    }

    private static final String EXTRA = "com.mivorio.dev761171.app872583.extra.";
    private static final String BROADCAST = "com.mivorio.dev761171.app872583.broadcast.";
    private static final String CHANNEL = "com.mivorio.dev761171.app872583.audio";
    private static final int NOTIFICATION_ID = 1;

    /** The playlist a playlist manager loaded last. */
    private static volatile Playlist lastLoaded;

    /**
     * Mirrored onto the held playlist's playerState by setState and setPlaylist.
     */
    State playbackState = State.Stopped;
    PlayerWrapper player;
    FocusState focusState = FocusState.NO_FOCUS;
    FocusHelper focusHelper;
    /**
     * Failures in a row: startPlayback resets it to 0, and onError stops moving on once it reaches
     * the playlist size.
     */
    public int errorCount;

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private String notificationText = "";
    /**
     * True while the current track plays from its URL instead of an asset or a cached file.
     */
    private boolean streaming;
    /**
     * Set only when a passing focus loss paused playback; a user pause, stop or the resume itself
     * clears it.
     */
    private boolean pendingResume;
    /**
     * The last PLAYER_TYPE a PLAY carried; a PLAY without it keeps this value, and every
     * STATE_CHANGED echoes it.
     */
    private int playerType;
    /**
     * Follows startForeground and stopForeground so setNotificationText only reposts while the
     * notification is in the foreground.
     */
    private boolean foreground;
    /**
     * The PLAY waiting for its playlist to load; the load receiver takes and clears it when an
     * outcome arrives.
     */
    private Intent pendingPlay;
    /**
     * A screen answers a missing playlist file by saving its playlist, which is then loaded once
     * more: 0 before that, 1 while the save is awaited, 2 once loaded again.
     */
    private int reload;
    /**
     * Registered only while a load is awaited; it unregisters itself on an outcome, and onDestroy
     * drops it otherwise.
     */
    private BroadcastReceiver loadReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioFocusRequest focusRequest;

    /** A playlist manager loaded a playlist on its worker thread; a PLAY waiting for it takes it. */
    static void onPlaylistLoaded(Playlist playlist) {
        // Volatile because the manager writes it from its worker thread while the load receiver
        // reads it on the main thread.
        lastLoaded = playlist;
    }

    /** A playlist manager built this expanded playlist; it keeps its owner. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    /**
     * The player and what it can do: a live stream has no duration and cannot seek.
     */
    static class PlayerWrapper {
        enum Operation {
            SEEK_TO
        }

        final MediaPlayer mediaPlayer;
        /**
         * Taken from the item's type in prepare; getDuration, getCurrentPosition and seekTo all
         * check it.
         */
        final boolean live;

        PlayerWrapper(MediaPlayer mediaPlayer, boolean live) {
            this.mediaPlayer = mediaPlayer;
            this.live = live;
        }

        /**
         * A live player refuses every operation; a non-live one allows every operation, whatever
         * is asked.
         */
        boolean supports(Operation operation) {
            return !live;
        }

        void seekTo(int position) {
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * Requests and gives up audio focus, and pauses or resumes as other apps take and return it.
     */
    class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        /**
         * Android O and later pass the request object; the stream-type form below registers this
         * helper as the listener on older versions.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int change) {
            // On regain, only a pause caused by a passing loss resumes, and only if the player is
            // still Paused.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                if (pendingResume && playbackState == State.Paused) {
                    pendingResume = false;
                    startPlayback();
                }
            } else {
                focusState = FocusState.NO_FOCUS;
                if (playbackState == State.Playing) {
                    // A passing loss resumes when focus returns; a lasting one waits for the user.
                    pendingResume = change != AudioManager.AUDIOFOCUS_LOSS;
                    // pause(false) keeps the focus registration and the pendingResume just set, so
                    // the GAIN callback can still resume.
                    pause(false);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new FocusHelper();
    }

    @Override
    public void onDestroy() {
        // The player is released before focus is given up, and the load receiver is dropped so no
        // outcome reaches a destroyed service.
        releasePlayer();
        restoreFocusState();
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // If the system kills the service, it is not restarted until a new command arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.mivorio.dev761171.app872583.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev761171.app872583.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev761171.app872583.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev761171.app872583.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev761171.app872583.audio.action.REWIND";
    }

    /** Next track: a skip forward through the playlist. */
    public String getNextAction() {
        // Next and previous reuse the skip and rewind actions, so one branch in onStartCommand
        // serves both.
        return getSkipAction();
    }

    /** Previous track: a rewind back through the playlist. */
    public String getPreviousAction() {
        return getRewindAction();
    }

    /** The player's wake mode while it plays. */
    int getPlayMode() {
        // A partial wake lock keeps the CPU running with the screen off while the player plays.
        return PowerManager.PARTIAL_WAKE_LOCK;
    }

    /** How the notification leaves the foreground on pause: it stays, detached. */
    int getPauseMode() {
        return STOP_FOREGROUND_DETACH;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /**
     * Built once and cached, because abandoning focus on O needs the same request object that was
     * granted.
     */
    AudioFocusRequest getFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes()).setOnAudioFocusChangeListener(focusHelper).build();
        }
        return focusRequest;
    }

    void requestFocus() {
        // An already focused service asks no second time.
        if (focusState == FocusState.FOCUSED) {
            return;
        }
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusHelper.requestFocus(getFocusRequest()) : focusHelper.requestFocus(AudioManager.STREAM_MUSIC);
        // A refused request leaves NO_FOCUS, yet callers go on playing anyway.
        if (granted) {
            focusState = FocusState.FOCUSED;
        }
    }

    void restoreFocusState() {
        if (focusState == FocusState.FOCUSED) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusHelper.abandonFocus(getFocusRequest()) : focusHelper.abandonFocus();
            // If abandoning fails the state stays FOCUSED, so the next call tries again.
            if (abandoned) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    /**
     * These hooks are empty here; a subclass can override them to follow source and playback
     * changes.
     */
    protected void onSourceChanged(String source, long index) {
    }

    protected void onSourceSet(String source) {
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onPlaybackReset() {
    }

    /**
     * Plays the playlist's track at TRACK_INDEX: resumes it when the player holds it paused and
     * leaves it playing when it already plays. A PLAY naming a playlist this service does not hold
     * (download and play) first loads that playlist through its PLAYLIST_LOAD_INTENT.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A PLAY naming another playlist is handed whole to loadThenPlay; a PLAY without an id
        // uses the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            loadThenPlay(intent);
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // -1 means no track was chosen, so the current one is resumed or kept.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        // Asking for the current track, say index 2 while track 2 is paused, resumes it instead of
        // restarting; a stopped player falls through and prepares afresh.
        if (index == -1 || AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (playbackState == State.Paused) {
                startPlayback();
                return;
            }
            if (playbackState == State.Playing || playbackState == State.Preparing) {
                return;
            }
        }
        // An invalid index falls back to the current one, and a negative current index becomes 0:
        // index 7 in a five-track list with current -1 plays track 0.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0));
        prepare(playlist.getCurrentItem());
    }

    private void loadThenPlay(Intent intent) {
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        final String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        if (load == null || prefix == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // A newer PLAY replaces any waiting one, and the reload step starts again at 0.
        pendingPlay = intent;
        reload = 0;
        if (loadReceiver == null) {
            loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent result) {
                    // A save answers the NOT_LOADED step: only the first save after it sends one
                    // more load, moving reload from 1 to 2.
                    if (result.getAction().endsWith("PLAYLIST_SAVED")) {
                        if (reload == 1 && pendingPlay != null) {
                            reload = 2;
                            sendLoad(pendingPlay);
                        }
                        return;
                    }
                    // The first NOT_LOADED waits for the screen to save its playlist instead of
                    // failing; a later one falls through to the error below.
                    if (result.getAction().endsWith("PLAYLIST_NOT_LOADED") && reload == 0) {
                        reload = 1;
                        return;
                    }
                    // Any other outcome ends the wait: the receiver unregisters itself and takes
                    // the waiting PLAY.
                    broadcastManager.unregisterReceiver(this);
                    loadReceiver = null;
                    Intent waiting = pendingPlay;
                    pendingPlay = null;
                    Playlist loaded = lastLoaded;
                    String id = result.getStringExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.PLAYLIST_ID");
                    // Plays only for LOADED when the last loaded playlist, the waiting PLAY and
                    // the broadcast all carry the same id; ERROR or any mismatch is reported as a
                    // missing playlist.
                    if (waiting != null && loaded != null && result.getAction().endsWith("PLAYLIST_LOADED")
                            && loaded.id.equals(waiting.getStringExtra(EXTRA + "PLAYLIST_ID")) && loaded.id.equals(id)) {
                        setPlaylist(loaded);
                        // The playlist is held now, so this second play passes the id check
                        // instead of loading again.
                        play(waiting);
                    } else {
                        broadcastError(getString(R.string.error_no_playlist));
                    }
                }
            };
            // Actions are the PLAY's manager prefix plus broadcast.*, so the receiver hears only
            // the manager that PLAY named.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addAction(prefix + "broadcast.PLAYLIST_SAVED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadReceiver, filter);
        }
        // The load is sent even when a receiver from an earlier PLAY is still registered.
        sendLoad(intent);
    }

    private void sendLoad(Intent play) {
        try {
            ((PendingIntent) play.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent is reported as a missing playlist.
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /** Plays a URL outside the playlist: the intent's data, titled by its TITLE extra. */
    void playUrl(Intent intent) {
        // Without data nothing is prepared and nothing is broadcast.
        if (intent.getData() != null) {
            String title = intent.getStringExtra(EXTRA + "TITLE");
            // The title falls back to the URL; the item is always remote, so prepare checks the
            // cache for it.
            prepare(new AudioItem(intent.getDataString(), title != null ? title : intent.getDataString(), "",
                    AudioItem.Type.REMOTE));
        }
    }

    private void prepare(AudioItem item) {
        // The old player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        // -1 stands for the index when no playlist is held.
        onSourceChanged(item.uri, playlist != null ? playlist.getCurrentIndex() : -1);
        setState(State.Preparing);
        setNowPlayingText(item.title);
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        requestFocus();

        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // The wake lock and attributes are set before the data source, on every new player.
        mediaPlayer.setWakeMode(getApplicationContext(), getPlayMode());
        // setAudioAttributes exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(getAudioAttributes());
        }
        player = new PlayerWrapper(mediaPlayer, item.type.isLiveStream());
        try {
            if (item.isAsset()) {
                // The asset path joins the playlist folder and the item uri: folder "tracks" and
                // uri "a.mp3" open "tracks/a.mp3". Asset items come only from a held playlist.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own reference to the descriptor, so closing it right after
                // setDataSource is allowed.
                fd.close();
                streaming = false;
            } else {
                // A downloaded copy in the shared cache plays from the file; anything else streams.
                AudioCacheMap cache = AudioCacheService.getRegisteredCache("audio_cache.dat");
                // The copy is used only when caching is on, the entry is flagged cached and the
                // file still exists; in any other case the uri streams.
                String cached = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
                streaming = cached == null || !new File(cached).exists();
                mediaPlayer.setDataSource(streaming ? item.uri : cached);
            }
            onSourceSet(item.uri);
            // The result arrives later in onPrepared or onError.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A setup failure takes the same path as a player error: it is counted, reported, and
            // the next track is tried.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
            // The reset hook runs only when a player actually existed.
            onPlaybackReset();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is Playing before startPlayback, so startPlayback skips its own setState and
        // only one STATE_CHANGED goes out.
        setState(State.Playing);
        // The first track after a stop is not foreground yet, so this only stores the text that
        // startPlayback puts into the notification; a track change while playing reposts at once.
        setNotificationText(getNowPlayingText());
        startPlayback();
    }

    /** Starts or resumes the prepared player and keeps the service in the foreground. */
    void startPlayback() {
        // Nothing to start before prepare or after stop.
        if (player == null) {
            return;
        }
        // A track that starts ends the run of failures.
        errorCount = 0;
        requestFocus();
        player.mediaPlayer.start();
        if (playbackState != State.Playing) {
            setState(State.Playing);
        }
        // Called on every start or resume, which also refreshes the notification.
        startForeground(NOTIFICATION_ID, buildNotification());
        foreground = true;
        onPlaybackStarted();
    }

    /** Pauses playback; a pause by the user also drops any resume waiting for audio focus. */
    void pause(boolean byUser) {
        if (byUser) {
            pendingResume = false;
        }
        // Only a playing player pauses; Preparing, Paused and Stopped are left as they are.
        if (playbackState == State.Playing && player != null) {
            player.mediaPlayer.pause();
            setState(State.Paused);
            // Before N only the boolean form exists; it is true only for REMOVE, so DETACH keeps
            // the notification on screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(getPauseMode());
            } else {
                stopForeground(getPauseMode() == STOP_FOREGROUND_REMOVE);
            }
            foreground = false;
            if (byUser) {
                // A focus-loss pause keeps focus registered so the GAIN callback can resume; only
                // a user pause gives it up.
                restoreFocusState();
            }
        }
    }

    void pauseIfPlaying() {
        if (playbackState == State.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == State.Paused) {
            play(intent);
        }
    }

    void stop() {
        pendingResume = false;
        releasePlayer();
        streaming = false;
        currentItem = null;
        setState(State.Stopped);
        // true removes the notification, unlike a pause.
        stopForeground(true);
        foreground = false;
        restoreFocusState();
        onPlaybackStopped();
    }

    /** Moves on to the next track, if there is one; a stopped player only moves the track. */
    void skip() {
        // MANUAL is the trigger for a user skip; a false next leaves everything as it is.
        if (playlist != null && playlist.next(Playlist.Trigger.MANUAL) && playbackState != State.Stopped) {
            prepare(playlist.getCurrentItem());
        }
    }

    /** Moves back to the previous track, if there is one; a stopped player only moves the track. */
    void rewind() {
        if (playlist != null && playlist.previous() && playbackState != State.Stopped) {
            prepare(playlist.getCurrentItem());
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The hook runs before the playlist moves on.
        onPlaybackCompleted();
        // AUTOMATIC marks a natural end; when the playlist gives no next track the service stops.
        if (playlist != null && playlist.next(Playlist.Trigger.AUTOMATIC)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /** Reports the failure, then tries the next track until every track has failed in a row. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With three tracks that all fail, counts 1 and 2 move on, and at 3 the condition 3 < 3
        // fails and playback stays stopped.
        errorCount++;
        // The title is read before stop clears currentItem.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcastError(getString(R.string.unable_to_play_track, title));
        if (playlist != null && errorCount < playlist.size() && playlist.next(Playlist.Trigger.MANUAL)) {
            prepare(playlist.getCurrentItem());
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    void setState(State state) {
        playbackState = state;
        // The state is copied onto the playlist so it travels with the playlist to the screens.
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // A null title becomes an empty string, both stored and broadcast.
        nowPlayingText = text != null ? text : "";
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
        // Outside the foreground only the text is stored; the next startPlayback builds the
        // notification with it.
        if (foreground) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        // Creating an existing channel with the same values does nothing, so calling this on every
        // build is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        String owner = playlist != null ? playlist.ownerClassName : null;
        // The notification opens the playlist's owner screen by class name, or the app's launch
        // screen when no owner is known.
        Intent open = owner != null ? new Intent().setClassName(this, owner)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setOngoing(true)
                .build();
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A newly held playlist takes the current state at once, without a broadcast.
        if (playlist != null) {
            playlist.playerState = playbackState;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public State getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == State.Playing;
    }

    public boolean isPaused() {
        return playbackState == State.Paused;
    }

    public boolean isStopped() {
        return playbackState == State.Stopped;
    }

    /** Plays from the web rather than from a file here. */
    public boolean isStreaming() {
        // Stays true through a pause; a stopped service reports false.
        return streaming && playbackState != State.Stopped;
    }

    /** A track is prepared: playing or paused. */
    public boolean isTrackLoaded() {
        // Preparing does not count, since the player cannot answer duration or position yet.
        return player != null && (playbackState == State.Playing || playbackState == State.Paused);
    }

    /** In milliseconds, -1 when unknown, as for a live stream. */
    public int getDuration() {
        // A live stream reports -1 even while it plays.
        return isTrackLoaded() && !player.live ? player.mediaPlayer.getDuration() : -1;
    }

    /** In milliseconds, -1 when unknown. */
    public int getCurrentPosition() {
        return isTrackLoaded() && !player.live ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // A seek on a live or unloaded player is ignored and nothing is broadcast.
        if (isTrackLoaded() && player.supports(PlayerWrapper.Operation.SEEK_TO)) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF is reported and setRepeatMode changes nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether playback resumes by itself when audio focus returns. */
    public void setPendingResume(boolean pendingResume) {
        // Only a paused player resumes on regain; a player that is not paused ignores the flag.
        this.pendingResume = pendingResume;
    }
}
