/*
 * Plays a playlist of audio tracks through a bound AudioService and shows the tracks in a
 * RecyclerView with play, pause, seek, shuffle and repeat controls. onCreate either builds the
 * playlist straight from resource arrays or asks Audio447267_PlaylistManager to load or expand it,
 * and the result comes back as local broadcasts to PlaylistManagerReceiver, which hands the new
 * playlist to the service. onStart binds the playback and cache services and registers three local
 * receivers, and onStop releases all of them, so the two calls must stay paired. Playback state
 * returns from the service as broadcasts to AudioServiceReceiver, which reacts only while the
 * service holds a playlist that isSameAs ours. Shuffle and repeat modes are kept in a shared
 * preferences file and read again each time, and CacheSyncTask brings each row's cache record into
 * line with the files on disk and the player.
 */
package com.mivorio.dev761171.app872583;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * PlaylistAdapter calls onItemClick and onCreateItemContextMenu with row positions, and those
 * positions are used directly as playlist indices here. That includes the context menu, where each
 * item's id is the row position and its group id picks the action.
 */
public class Audio447267 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means the title id has not been looked up yet. onCreate fills it from AppTitles once, and
     * the share actions use it for fallback text when a track gives no text of its own.
     */
    int appTitleId = -1;
    /**
     * These three request codes are also the context-menu group ids for the ringtone, notification
     * and alarm items. A selected group id therefore travels unchanged through the write-settings
     * and storage permission steps and finally picks the RingtoneManager type in
     * checkStoragePermission or onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks for it to
     * continue a pending ringtone request.
     */
    private static final int REQUEST_CODE_MODIFY_SYSTEM_SETTINGS = 50;
    /**
     * Context-menu group id of the track info item. onContextItemSelected handles this group in a
     * branch of its own before the switch over the other groups.
     */
    private static final int MENU_TYPE_TRACK_INFO = 6;
    /**
     * These two fields carry a ringtone request across the permission dialogs and the settings
     * screen, and -1 means nothing is pending. Every path that ends a request, whether it is
     * granted, refused or cancelled, sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * accentColor tints the play, pause, previous and next buttons and the title and time texts,
     * and iconColor tints the shuffle and repeat indicators when they are inactive.
     * applyToolbarTheme sets both, and an active indicator switches to accentColor.
     */
    private int accentColor = ThemeUtils.DEFAULT_COLOR;
    private int iconColor = ThemeUtils.DEFAULT_COLOR;
    private int toolbarColor;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding is true from
     * bindService until onStop unbinds, so onStart does not bind a second time while a connection
     * is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The activity's own playlist. It is replaced by the service's playlist object when the two
     * are the same list, and by whatever the playlist manager broadcasts after a load or an
     * expand.
     */
    private Playlist playlist;

    /**
     * The ringtone, notification and alarm flags start false, so onCreateItemContextMenu adds none
     * of those items and onContextItemSelected ignores their groups. Share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareItem = true;

    private boolean blinkVisible = false;
    private static boolean initialised = true;
    /**
     * Created when the activity object is constructed, so the track-info runnables it posts run on
     * that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private LocalBroadcastManager broadcastManager;
    private Audio447267.AudioServiceReceiver audioServiceReceiver;
    private Audio447267.SetRingtoneReceiver ringtoneReceiver;
    private Audio447267.PlaylistManagerReceiver playlistReceiver;
    /**
     * Says whether Playlist.isExpandable reports the resource arrays as expandable. It decides
     * whether onCreate goes through the playlist manager or builds the list directly, and whether
     * onRestart reloads and onStop saves.
     */
    private boolean playlistIsExpandable;
    /**
     * Keeps the refresh item in the options menu. It is saved in instance state so the menu stays
     * the same after recreation.
     */
    private boolean needRefreshAction;
    /**
     * The last text given to setTrackTitle. It is saved in instance state, and several places
     * compare it with the no_track string to decide whether to replace or blank the title.
     */
    private String statusText;
    /**
     * Track index taken from the AutoPlayTrack extra, with -1 for none. Whichever runs first,
     * onServiceConnected or refreshPlaylistView, consumes it and then resets it to -1 so it plays
     * only once.
     */
    private int pendingAutoPlayTrack = -1;
    private boolean playFirstOnConnect;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and stays null when that item is
     * removed. The refresh animation is attached to this item.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation was asked for before the menu existed. onCreateOptionsMenu
     * then starts it, and the flag survives recreation through instance state.
     */
    private boolean startProgressWhenReady;
    private boolean retainingInstance;
    /**
     * At most one sync is tracked here. startCacheSync cancels the previous task before it starts
     * a new one, and onStop cancels it.
     */
    private Audio447267.CacheSyncTask cacheSyncTask;
    private CacheServiceApi cacheServiceApi;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog each time the dialog
     * is shown.
     */
    private View trackInfoView;
    /**
     * The track info texts and scroll offset stay in these fields between the lookup and the
     * dialog, and they are saved and restored in instance state so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info dialog 3 is looking up. If it is non-null in saved state, onCreate
     * counts the lookup dialog as showing.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isHtmlChanged. A live-stream URI equal to this value skips the HTML lookup and
     * shows the item's own details instead.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * Static, so every instance of this activity uses one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Connection for the playback service. On connect it reconciles the activity's playlist with
     * the service's, starts any pending track and refreshes the controls.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder only gives access to the service through its serviceRef, and the steps
            // below check audioService for null before they use it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update the controls etc
            updatePlayerUi();

            // Blink the current time while our playlist is paused in the service
            if (audioService != null) {
                // A reconnect while our playlist is paused in the service starts the blinking time
                // display again, since no Paused broadcast arrives to start it.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Take over the service's playlist if it holds the same one, otherwise hand ours
            // to the service, then start any pending track.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // An empty or missing service playlist gets ours. A different non-empty one is
                    // left in the service, and our list is then shown without being played.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use service one
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setPendingResume(false);

                        // Update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set the service to use ours
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setPendingResume(false);
                }

                // An explicit AutoPlayTrack index wins over playFirstOnConnect. For example,
                // AutoPlayTrack=3 plays index 3 and clears both flags, so a later reconnect does
                // not restart playback.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }

            // Both indicators are drawn again here because the modes can now fall back to the
            // service when no preference is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When our cache service has bound, set the names of the files it uses
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // setActiveFile names the cache record file in use, and loadAndMerge merges this
            // screen's own record file into it.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio447267_cache.dat");
            // Does nothing if the playlist has not arrived yet. refreshPlaylistView calls
            // startCacheSync again once it has.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and the api are reset here. onStop is where cacheService itself
            // is dropped.
            cacheBound = false;
            cacheServiceApi = null;
        }
    };

    /**
     * blink runs on each tick. onServiceConnected, the Paused state and a loaded playlist start
     * the blinker, and stopBlink stops it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            blink();
        }
    });

    /**
     * Reschedules itself every second on the seek bar's message queue, so it runs on the UI thread
     * and stops as soon as the service reports it is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // Move the seek bar thumb to reflect the current play position, if we have it, or
            // otherwise set it to the start
            int currentPos = audioService.getCurrentPosition();
            // getCurrentPosition returns -1 when no position is known. The time text then shows
            // 0:00.
            if (currentPos != -1) {
                seekBar.setProgress(currentPos);
                String currTimeStr = TimeFormatter.format(currentPos);
                setCurrentTimeText(currTimeStr);
            } else {
                seekBar.setProgress(currentPos);
                String currTimeStr = "0:00";
                setCurrentTimeText(currTimeStr);
            }

            // Run again after another second as long as we are still playing
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Shows share as an action with its icon when showShareItem is set and removes it otherwise.
     * Refresh is kept only when needRefreshAction is set, and a refresh animation requested
     * earlier starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * handled starts true and each case may clear it. The superclass sees the item only when
     * handled is false, which always happens for the shuffle items and for the repeat items when
     * there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent shareIntent = null;
        int id = item.getItemId();
        String msg;

        boolean handled = true;
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        switch (id) {
            case R.id.goto_current_track:
                // Always shows the no_current_track message and does not move the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop request reaches the service as a start command naming its stop
                    // action and its own class.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                // Still passed on to the superclass
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // Still passed on to the superclass
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String shareText = "";
                AudioItem track = null;
                // Share text is taken from the service when a track is loaded: listening_to wraps
                // the now-playing text, then a space and the URI follow if it is shareable. For
                // example, "Song" with a shareable URI u gives the wrapped "Song" followed by "
                // u".
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    msg = audioService.getNowPlayingText();
                    // A now-playing text equal to no_track is only the placeholder, so it is left
                    // out.
                    if ((msg != null) && (msg.length() > 0) && !msg.equals(getString(R.string.no_track))) {
                        shareText += getString(R.string.listening_to, msg);
                    }

                    track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += track.uri;
                    }
                } else {
                    // Without a loaded track, the playlist's current item is formatted by
                    // getNowPlayingText, which may also return empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // When nothing else gave any text, the share falls back to listening_to with the
                // app's title.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            case R.id.refresh:
                // Saves the list position first so that the rebuilt list can scroll back to the
                // same row.
                savePlayerState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        // A true result from the superclass wins. Otherwise the local handled flag is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    /**
     * Ticks the submenu entries that match the stored modes. For example, a stored REPEAT_MODE of
     * ONE_TRACK ticks repeat_mode_single, and any other value ticks repeat_mode_off unless it is
     * ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sm = item.getSubMenu();
            if (sm != null) {
                item = sm.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sm = item.getSubMenu();
            if (sm != null) {
                int sel = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        sel = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        sel = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        break;
                }

                item = sm.findItem(sel);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Wires up the controls and the list, restores the track-info and status state, and then gets
     * the playlist either from the playlist manager or directly from resources. A manager load
     * that is already running is not started again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio447267_activity_title);

        ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.music_controls);

            // NO_ID lets the inflated controls keep their own id
            stubView.setInflatedId(View.NO_ID);
            View musicControlsView = stubView.inflate();
            if (musicControlsView == null) {
                stubView.setVisibility(View.GONE);
            }
        }

        // Each player button sends its clicks to onClick, and a button the layout does not have is
        // skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean showingInfoDialog = false;
        // The title id is looked up only once, while the field still holds -1.
        if (appTitleId == -1) {
            appTitleId = AppTitles.getTitleId(this);
        }

        // Check saved Instance state first
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfoDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item counts as a showing info dialog, and that affects the maximum
            // playlist age chosen below.
            if (gettingTrackInfo != null) {
                showingInfoDialog = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back at once, so the title shows before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process the intent that launched us, which may ask for a track to be played
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for. A value of 0 or more is played once the service and
            // the playlist are both ready.
            pendingAutoPlayTrack  = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only start a new load when the playlist manager is not already loading
        playFirstOnConnect = false;
        // A load already running in the playlist manager must not be started twice. Its result
        // still arrives through PlaylistManagerReceiver once onStart registers it.
        if (!Audio447267_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio447267_track_types,
                    R.array.Audio447267_track_files);

            if (playlistIsExpandable) {
                // Reload only if the saved playlist is older than a day, unless track info is being shown
                long checkInterval = showingTrackInfo || showingInfoDialog
                        ? 0L
                        : DateUtils.DAY_IN_MILLIS;
                // A max age of 0 accepts a saved copy of any age. needRefreshAction keeps the
                // refresh item in the menu.
                needRefreshAction = true;
                Intent loadIntent = new Intent("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.action.LOAD", null,
                        this, Audio447267_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", "Audio447267_playlist.json");
                loadIntent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.MAX_AGE_MILLISECS", checkInterval);
                startService(loadIntent);
            } else {
                // These do not use the playlist manager; build the playlist from the resource arrays
                Playlist.Builder builder = new Playlist.Builder(this);
                // The path is built from fixed parts: "Audio447267/playlist_872583_761171_447267".
                builder.path = "Audio447267/" + "playlist_" + 872583 + "_" + 761171 + "_" + 447267;
                builder = builder.fromResources(this, R.array.Audio447267_track_files,
                    R.array.Audio447267_track_titles,
                    R.array.Audio447267_track_descriptions,
                    R.array.Audio447267_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The new playlist takes the modes stored in preferences, so shuffle and repeat
                // carry over between launches.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                // Attaches or updates the adapter, starts the cache sync and scrolls to the saved
                // row.
                refreshPlaylistView();
            }
        } else {
            // With saved state the flags were already restored above. Only a fresh start works
            // them out again.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio447267_track_types,
                        R.array.Audio447267_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // A running expansion shows the refresh animation, which is stopped again by
            // PLAYLIST_EXPANDED or ERROR_EXPANDING.
            if (Audio447267_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, ll);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme, since no swatch has arrived yet.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and player state on every pause, so refreshPlaylistView can scroll
     * back to the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlayerState();
        retainingInstance = false;
    }

    /**
     * When the screen comes back, an EXPANDED status triggers another expansion, and a SAVED
     * status triggers a reload that accepts a copy up to a day old. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdLoader.refresh();
            // Expand the playlist again after an expansion, or reload it after a save
            PlaylistStatus status = Audio447267_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                Intent loadIntent = new Intent("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.action.LOAD", null,
                        this, Audio447267_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", "Audio447267_playlist.json");
                loadIntent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                startService(loadIntent);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays true only until the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any track info lookup so that it does not report to a destroyed activity, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds the playback service with a START intent and binds the cache service. Each receiver is
     * created and registered only while its field is null, matching onStop, which unregisters it
     * and sets it back to null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // A bind that is still pending or already done is not repeated. onStop resets both flags,
        // so the next onStart binds again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev761171.app872583.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYER_TYPE", 0);

            // Start waiting for the service to bind
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev761171.app872583.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev761171.app872583.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev761171.app872583.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev761171.app872583.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev761171.app872583.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio447267.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev761171.app872583.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev761171.app872583.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio447267.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio447267.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // Runs before the service connects, so the controls first show their disabled state.
        // onServiceConnected calls it again.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
     * sync, unbinds both services, unregisters the three receivers and stops the animations.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            // Write out the playlist unless the manager is still saving
            if (!Audio447267_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // An established or pending binding is released, and both flags are reset so onStart
        // binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references makes the next update look the views up again, as
        // updatePlayerUi does for the seek bar.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopBlink();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player button clicks. Play hands our playlist to the service with the current index, or 0
     * when there is no playlist. Previous and next go to the service only while it plays our
     * playlist, and otherwise just move the local index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent = null;
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service takes our playlist before the play command, so play always
                    // starts this screen's list even if the service held another one.
                    audioService.setPlaylist(playlist);

                    audioService.errorCount = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev761171.app872583.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist has already checked audioService for null, so the
                // service calls here are reached only with a bound service.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The MANUAL trigger marks this as a user step through the list.
                    playlist.next(Playlist.Trigger.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffle on, so a tap always switches
                // between the two modes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, and a toast names the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The item id is the row position and the group id picks the action. An id of -1 goes to the
     * superclass, and so do unknown groups, through the default case. Every handled group returns
     * true even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            if (groupId != MENU_TYPE_TRACK_INFO) {
                switch (groupId) {
                    // A ringtone item first needs permission to write system settings and then
                    // storage permission. The group id travels through both steps so that the
                    // right sound type is set at the end.
                    case PERMISSION_REQUEST_RINGTONE: {
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermission(PERMISSION_REQUEST_RINGTONE, id);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, id);
                            }
                        }
                        break;
                    }

                    case PERMISSION_REQUEST_NOTIFICATION: {
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermission(PERMISSION_REQUEST_NOTIFICATION, id);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, id);
                            }
                        }
                        break;
                    }

                    case PERMISSION_REQUEST_ALARM: {
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermission(PERMISSION_REQUEST_ALARM, id);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, id);
                            }
                        }
                        break;
                    }

                    // Shares one row's details, which need not be the current track, falling back
                    // to the app title when the row has no text.
                    case 4: {
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(id);
                                if (track != null) {
                                    String shareText = getNowPlayingText(track);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
                                    }
                                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    startActivity(shareIntent);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    }

                    // Downloads a track and plays it once cached. A PendingIntent for the
                    // service's PLAY action carries the track index, playlist id, manager prefix
                    // and title, plus a nested PendingIntent for loading the playlist. Both get
                    // fresh request codes from NotificationIds, so earlier pending intents are not
                    // reused.
                    case 11: {
                        // Download the track and play it once it is cached
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(id);
                            // Only cacheable tracks that are not live streams can be downloaded.
                            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                int requestCode = NotificationIds.nextId();
                                String itemTitle = track.title;
                                Intent playIntent =  new Intent("com.mivorio.dev761171.app872583.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev761171.app872583.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio447267_PlaylistManager.getActionPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev761171.app872583.extra.TITLE", itemTitle);
                                }
                                Intent loadIntent = Audio447267_PlaylistManager.createLoadIntent(this,
                                        "Audio447267_playlist.json");
                                playIntent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, NotificationIds.nextId(),
                                                loadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                        playIntent, 0);
                                if (autoPlayIntent != null) {
                                    // The bound cache service is called directly. Without it the
                                    // same request is sent as a DOWNLOAD intent, with the autoplay
                                    // flag and the pending play intent as extras.
                                    if (cacheService != null) {
                                        cacheService.startDownload(track.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev761171.app872583.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev761171.app872583.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.mivorio.dev761171.app872583.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev761171.app872583.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }

                    // Same download as case 11, but with no autoplay intent.
                    case 12: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(id);
                            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(track.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev761171.app872583.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev761171.app872583.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev761171.app872583.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    }

                    // Cancelling needs the bound cache service, and nothing is sent when it is not
                    // bound.
                    case 13: {
                        if (playlist != null && cacheService != null) {
                            AudioItem track = playlist.getItem(id);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                            }
                        }
                        break;
                    }

                    case 14:
                    case 15: {
                        playTrackAt(id);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }

                    // Pauses only if this row is the current track of the playlist the service
                    // holds. Another row's pause item does nothing.
                    case 16: {
                        if (audioService != null && playlist != null) {
                            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                            if (isPlaying) {
                                audioService.errorCount = 0;
                                audioService.setPendingResume(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }

                    case 17: {
                        if (audioService != null && playlist != null) {
                            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                            if (isPlaying) {
                                audioService.errorCount = 0;
                                audioService.setPendingResume(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }

                    // The current track seeks to 0 and its cached progress is zeroed. Any other
                    // row only has its cached progress zeroed, which needs the cache service, and
                    // the rows are redrawn only if something was reset.
                    case 18: {
                        // Reset the track's play position back to the start
                        if (audioService != null && playlist != null) {
                            boolean reset = false;
                            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                            if (isPlaying) {
                                audioService.errorCount = 0;
                                audioService.setPendingResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(id), 0);
                                }
                                reset = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                                reset = true;
                            }

                            if (reset) {
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }

                    // Deletes the track's cached file, through the bound service or by a DELETE
                    // intent to the cache service.
                    case 19: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(id);
                            if (track != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCacheFile(track.uri);
                                } else {
                                    Intent delIntent = new Intent("com.mivorio.dev761171.app872583.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    delIntent.putExtra("com.mivorio.dev761171.app872583.extra.FROM_URI", track.uri);
                                    startService(delIntent);
                                }
                            }
                        }
                        break;
                    }

                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            } else {
                // Stores the row's item and shows dialog 3. The lookup itself starts in
                // onPrepareDialog.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        track.type.isLiveStream();
                        gettingTrackInfo = track;
                        showDialog(3);
                    }
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Writes every key that onCreate reads back. The scroll offset is written only while the info
     * dialog is showing and its scroll view can be found, and onCreate reads 0 when it is missing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * After the system settings screen, a granted permission goes on to the storage check with the
     * stored type and index. A refusal drops the pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MODIFY_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is a ringtone group id, so a grant sets that sound for pendingTrackIndex.
     * The pending fields are cleared after every result, including the ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Dialog 3 is the progress spinner shown during a lookup, and dialog 2 shows the collected
     * track info. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running lookup and removes dialog 3, so the
                // next showDialog(3) builds it again. If no task is running, the cancel does
                // nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dlog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            case 2: {
                // A new view is inflated whenever dialog 2 is created. onPrepareDialog finds its
                // fields through trackInfoView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // reopened after recreation.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For dialog 2 it fills each section and hides the artist, album, year, stream-status and
     * description sections with their heading and line when the text is null or empty. For dialog
     * 3 it starts a lookup suited to the track's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        String titleText = "";

                        TextView trackView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (trackView != null) {
                            // An empty title shows the track_has_no_title text.
                            if (trackTitle != null && trackTitle.length() > 0) {
                                titleText = trackTitle;
                            } else {
                                titleText = getString(R.string.track_has_no_title);
                            }
                            trackView.setText(titleText);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView scView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (scHeading != null) {
                                scHeading.setVisibility(View.VISIBLE);
                            }
                            if (scLine != null) {
                                scLine.setVisibility(View.VISIBLE);
                            }
                            if (scView != null) {
                                scView.setText(trackShoutcast);
                                scView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (scHeading != null) {
                                scHeading.setVisibility(View.GONE);
                            }
                            if (scLine != null) {
                                scLine.setVisibility(View.GONE);
                            }
                            if (scView != null) {
                                scView.setVisibility(View.GONE);
                            }
                        }

                        View descHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (descHeading != null) {
                                descHeading.setVisibility(View.VISIBLE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.VISIBLE);
                            }
                            if (descView != null) {
                                descView.setText(trackDescription);
                                descView.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descHeading != null) {
                                descHeading.setVisibility(View.GONE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.GONE);
                            }
                            if (descView != null) {
                                descView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
            }

            // Runs every time dialog 3 is shown. A live stream gets an HTML lookup unless its URI
            // equals lastBadHtml, and then the item's own details are shown at once. Other tracks
            // are read from assets or by URI.
            case 3: {
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isHtmlChanged(item.uri)) {
                            gettingTrackInfo = item;
                            HtmlInfoTask task = new HtmlInfoTask(new Audio447267LookupListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        TrackInfoCallback callback = new Audio447267TrackInfoCallback(this, item);

                        // Local assets are read through an asset file descriptor
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String url = item.uri;
                                String assetFolder = playlist.folder;
                                // A playlist folder is put in front of the asset name. For
                                // example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                if (!((assetFolder == null) || "".equals(assetFolder))) {
                                    url = assetFolder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio447267ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, the posted toast runnable runs instead.
                    if (handler != null) {
                        handler.post(new Audio447267ToastRunnable(this));
                    }
                }

                break;
            }
        }
    }

    // The steps every lookup takes before it shows dialog 2; the track-info helpers call them.
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void clearPendingTrackInfo() {
        gettingTrackInfo = null;
    }

    /**
     * Clears the lookup state, then on the handler thread closes dialog 3, builds the texts and
     * opens dialog 2. Artist, album and year are set empty so their sections are hidden, and the
     * scroll goes back to the top.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String lineSeparator;
                    String title;
                    String shoutcast;

                    // The result is compared with LoadResult.empty() by identity, so only that
                    // exact object or null counts as no result.
                    if ((result == null) || (result == LoadResult.empty())) {
                        trackTitle = item.title;
                        shoutcast = "";
                    } else {
                        lineSeparator = System.getProperty("line.separator");

                        title = result.getSongTitle();
                        if (title.length() > 0) {
                            // For example, item title "Show" and song title "Tune" give "Show",
                            // two line separators, then "Tune".
                            trackTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // The stream-status text joins five lines with the platform line
                        // separator: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcast = "";
                        // Any non-zero serverStatus counts as online.
                        shoutcast += getString(result.serverStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row. Each item uses the row position as its id, and
     * the group id picks the action in onContextItemSelected. The ringtone item also needs the
     * device to have a phone, and PlaylistAdapter adds the cache items.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TYPE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhone()) {
                menu.add(PERMISSION_REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
               menu.add(PERMISSION_REQUEST_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(PERMISSION_REQUEST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            PlaylistAdapter.addCacheItems(menu, position, item, cacheService);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio447267_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A colour of -1 leaves the controls' background as it is. The text colour is passed on even
     * then, and applyToolbarTheme treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Used by the controls and receivers before they act: true only when the service is bound, we
     * have a playlist, and the service's playlist isSameAs ours.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False for a null URI. For example, with lastBadHtml "x", the URI "x" gives false and "y"
     * gives true.
     */
    private boolean isHtmlChanged(String urlString) {
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    /**
     * A missing TelephonyManager counts as having a phone, and only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone() {
        TelephonyManager phoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((phoneMgr == null) || (phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    // Starts now if the refresh item exists, otherwise once the menu is created
    private void startRefreshAnimation() {
        // Without the item the flag is left true, so onCreateOptionsMenu starts the animation once
        // it finds the item.
        boolean startOnReady = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startOnReady = false;
        }
        startProgressWhenReady = startOnReady;
    }

    /**
     * Also clears the pending flag, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Sets the text and icon colours of the player controls; -1 takes the toolbar theme's colour
    private void applyToolbarTheme(int color) {
        // With -1, the accent becomes the primary colour of the toolbar theme when there is one,
        // and otherwise keeps its previous value. The icon colour is then derived from the accent
        // as the theme's secondary colour.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Looks the seek bar up again each time. While the service plays our playlist it enables the
     * bar, fills in the duration, position and title, schedules progressUpdater and attaches the
     * seek listener. Otherwise it resets everything to 0:00, shows no_track and stops the
     * blinking.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isTrackLoaded()) {
                int duration = audioService.getDuration();
                // The duration in the same units as getCurrentPosition sets the bar's range, so
                // progress values map straight onto positions.
                seekBar.setMax(duration);

                // The title is refreshed only when no title is shown or it is the no_track
                // placeholder, so an error or status message already showing is kept.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    String msg = audioService.getNowPlayingText();
                    setTrackTitle(msg);
                }

                int currentPos = audioService.getCurrentPosition();
                String currTimeStr = "0:00";
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    currTimeStr = TimeFormatter.format(currentPos);
                } else {
                    // Just ensure that we zero it if no position is available
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currTimeStr);

                int totalPos = audioService.getDuration();
                currTimeStr = "0:00";
                if (totalPos != -1) {
                    currTimeStr = TimeFormatter.format(totalPos);
                }
                setTotalTimeText(currTimeStr);

                // Keep the progress updated every second while playing
                if (audioService.isPlaying()) {
                    // Starts the one-second loop in progressUpdater. The loop stops by itself once
                    // playback ends.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only changes made by the user seek, and only while the service plays our
                    // playlist. The time text follows the thumb in every case.
                    if (fromUser && (audioService != null)) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        // Update display immediately, even if not playing, as user is changing it
                        String currTimeStr = TimeFormatter.format(progress);
                        setCurrentTimeText(currTimeStr);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Disable and set to the beginning if not
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            String currTimeStr = "0:00";
            setCurrentTimeText(currTimeStr);

            setTotalTimeText(currTimeStr);

            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The view is looked up once and then kept until onStop or a lookup that fails.
     */
    private void setCurrentTimeText(String currTimeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currTimeStr);
        }
    }

    private void setTotalTimeText(String totalTimeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeStr);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state name and current index. commit writes the preferences at once.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            // Position at the top if no item is completely visible
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", firstVisibleItemPosition);

                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());

                        int itemIndex = playlist.getCurrentIndex();
                        e.putInt("currentTrack", itemIndex);
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * The stored name wins whenever the preferences file is available, with OFF as the default.
     * The playlist, then the service, then OFF are used only when no preferences object is
     * returned. valueOf throws for a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences p = getPlayerPreferences();
        if (p != null) {
            String modeName = p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences p = getPlayerPreferences();
        if (p != null) {
            String modeName = p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Every caller reads and writes the modes in this one named file, so the modes outlast the
     * activity and the playlist objects.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev761171.app872583.AudioActivity", MODE_PRIVATE);
    }

    /**
     * SHUFFLE tints the button with the accent colour and SEQUENTIAL with the icon colour. Any
     * other value resets the image and tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one image and the other modes use the plain repeat image.
     * ONE_TRACK and ALL_TRACKS are tinted with the accent and OFF with the icon colour, because
     * the final setColorFilter below runs for every case that breaks out of the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on our playlist and on the service's playlist and reshuffles both when it is
     * SHUFFLE. The service's list is left in its order when sharesOrderWith says it already shares
     * ours. The mode is then stored, and a toast shows when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                p.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist != null) {
                        if (!p.sharesOrderWith(playlist)) {
                            p.shuffle();
                        }
                    } else {
                        p.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences p = getPlayerPreferences();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The service, the playlist, the indicator and the stored preference all receive the same
     * mode. The service is changed even when it holds another screen's playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences p = getPlayerPreferences();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace the message instead of queueing several
     * toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setter before the SAVE intent, which
     * itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.action.SAVE", null,
                this, Audio447267_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", "Audio447267_playlist.json");
        Audio447267_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current position over to the new playlist and hands it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isLoggingEnabled();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int servPosition = serviceList.getCurrentIndex();
                    // The service's stored index is trusted only if it points at the item the
                    // service is actually playing. Otherwise the new list is searched for that
                    // item.
                    if ((servPosition == -1)
                            || !AudioItem.areSame(serviceList.getItem(servPosition), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Find the service's current item by item, then by URI
                            servPosition = newPlaylist.indexOf(item);
                            if (servPosition == -1) {
                                servPosition = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            servPosition = -1;
                        }
                    }

                    // A track not found in the new list leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(servPosition)) {
                        newPlaylist.setCurrentIndex(servPosition);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Moves the playlist to the index, then plays it through the service. Adapter positions are
     * playlist indices, so a row the adapter does not have, or a missing service, means nothing is
     * played.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setPendingResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev761171.app872583.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Look up the title view again on the next title update
            trackTitleView = null;

            // Binding with the PLAY intent only brings up the connection. The command itself was
            // delivered by startService above, and onServiceConnected updates the controls.
            if (!serviceBound) {
                serviceBinding = true;

                // Start waiting for the service to bind
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Update the controls etc
            updatePlayerUi();
        }
    }

    // Toggles the current time text to make it blink
    private void blink() {
        // Each tick shows or hides the time text, so the time flashes while the player is paused.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    }

    /**
     * The blinker is stopped only when the time view exists, and the view is then made visible
     * again so it is not left hidden.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service is playing and it is playing our playlist. In every
        // other case play is shown and pause is hidden.
        boolean ok = isPlaying && isPlayingCurrentPlaylist();

        // Show pause on playing and play on stopped
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ok) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ok) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, then adds a space and the URI
     * when it is shareable. Title "T", album "B", year "1999" and no artist give "T (B, 1999)".
     * With no title the URI alone is used. The result is passed through listening_to, and is
     * empty when there is neither.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String nowPlayingText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                }

                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }

                text = nowPlayingText;
            } else {
                title = item.uri;
                if ((title != null) && (title.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request, then checks the storage write permission. When it is missing, the user
     * either sees an explanation first or gets the system prompt at once, and the answer comes
     * back to onRequestPermissionsResult under the same code. When it is already granted, the
     * sound is set straight away and the request is cleared.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        // Ask for the WRITE permission if it has not been granted yet
        if (ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Explain first why the permission is needed, if the system says so
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);

                showPermissionDialog(msg,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the prompt to GRANT the permission
                                        ActivityCompat.requestPermissions(Audio447267.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Show the prompt to GRANT the permission
                ActivityCompat.requestPermissions(
                        Audio447267.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. A
     * back-press or outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClickListener,
                                     DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(Audio447267.this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Checks that external storage is mounted, that there is a playlist, that the index is valid,
     * that the track is not a live stream, and that a ringtone is set only on a device with a
     * phone. Each failure shows its own toast, and success passes the item, folder and type to
     * SetRingtoneService.
     */
    private void setRingtoneOrSound(int index, int type) {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev761171.app872583.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev761171.app872583.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev761171.app872583.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names, and any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResId);
    }

    /**
     * Gives the manager an empty playlist with the fixed path and the stored modes, plus the
     * resource array ids, and has it save the result once expanded. The new list arrives as
     * PLAYLIST_EXPANDED, and the refresh animation started here stops on that or on
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio447267_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio447267/" + "playlist_" + 872583 + "_" + 761171 + "_" + 447267;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // Give the manager the playlist to expand
        Audio447267_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILES_RES_ID", R.array.Audio447267_track_files);
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio447267_track_titles);
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio447267_track_descriptions);
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio447267_track_types);
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", "Audio447267_playlist.json");
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /** Brings the rows' cache records up to date with the files and the player. */
    private void startCacheSync() {
        // Needs both the cache service and a playlist, so it is called from both places where
        // either one becomes ready. A running sync is cancelled before the new one starts.
        if (cacheService != null && playlist != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row. A
     * pending track plays only when the service is stopped, or paused on a different playlist, so
     * our own paused playback is not restarted. Both flags are cleared either way.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        startCacheSync();

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(Audio447267.this, Audio447267.this, this, playlist, R.layout.audio_list_row_audio447267));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            final int listIndex = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 apps need no runtime grant to write system settings, so this counts as
        // allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    /**
     * Stores the request and explains why the settings permission is needed. OK opens the system
     * screen for this package, and the answer returns to onActivityResult under request code 50.
     * Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.mivorio.dev761171.app872583"));
                                startActivityForResult(i, REQUEST_CODE_MODIFY_SYSTEM_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Handles the service's state, position, now-playing text and error broadcasts, updating the
     * controls, the title and the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String msg;

            // Only react to the service while it is using our playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev761171.app872583.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.STATE");
                intent.getIntExtra("com.mivorio.dev761171.app872583.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name in the broadcast.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing already shows pause, so a tap during loading pauses, and the
                    // position is reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        // A track that has stopped clears a real title, but leaves the no_track
                        // placeholder in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    // Paused keeps the position and starts the blinker, so the time flashes until
                    // the next state change.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    default:
                        break;
                }
                // The rows are redrawn after every state broadcast so that each row's playing mark
                // follows the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev761171.app872583.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev761171.app872583.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev761171.app872583.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                msg = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.NOW_PLAYING_TEXT");
                if ((msg == null) || (msg.length() == 0)) {
                    // Show a non-blank message to indicate that nothing is playing
                    msg = getString(R.string.no_track);
                } else {
                    // A new text that arrives after the service has stopped blanks the title,
                    // unless the no_track placeholder is already showing or no title has been set.
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                setTrackTitle(msg);
            } else if ("com.mivorio.dev761171.app872583.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev761171.app872583.broadcast.ERROR".equals(action)) {
                msg = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.ERROR_MESSAGE");
                // An error message replaces the title, and it stays because updatePlayerUi does
                // not overwrite a title other than no_track.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reads the action but takes no further step on either ringtone broadcast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        }
    }

    /**
     * Takes loaded or expanded playlists from the manager's static holder and applies the stored
     * modes. It then syncs the current track with the service, refreshes the list and indicators,
     * and gives the service the new list when the service held no playlist or held ours.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before our playlist is replaced, because isSameAs compares against the
                // old one.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if ((p == null) || p.isSameAs(playlist)) {
                        wasPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio447267_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    // Apply the stored repeat and shuffle modes to the loaded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved again at once, while an expanded one is saved by
                    // the manager itself, since expandPlaylist asks for that.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if ((p == null) || p.isSameAs(playlist)) {
                        wasPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio447267_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    // Apply the stored repeat and shuffle modes to the expanded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, which is stopping the refresh animation. A
                // status name that is not a PlaylistStatus makes valueOf throw.
                String statusString = intent.getStringExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and reads the activity's fields directly. activity must be set
     * before execute. It returns whether any cache record changed, and onPostExecute redraws the
     * rows only then and only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio447267 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            Playlist p = activity.playlist;
            boolean changed = false;

            if (p != null) {
                if (activity.cacheService != null) {
                    boolean isCacheEnabled = CacheSettings.isCachingEnabled();
                    boolean isQueueCacheEnabled = CacheSettings.isQueueDownloadEnabled();

                    if (activity.audioService != null) {
                        boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                        // When the service is not on our playlist, a placeholder item is compared,
                        // and isPlaying is false, so the current-track update below cannot run.
                        AudioItem item = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        int n = activity.playlist.size();
                        // The loop checks isCancelled on every row, so cancelling it from onStop
                        // or startCacheSync ends it early.
                        for (int i = 0; (i < n) && !isCancelled(); i++) {
                            AudioItem itemToCheck = activity.playlist.getItem(i);
                            if (itemToCheck != null) {
                                String uri = itemToCheck.uri;
                                boolean isCurrent = itemToCheck.matches(item);
                                if (activity.cacheService.hasCacheItem(uri)) {
                                    CacheItem ci = activity.cacheService.getCacheItem(uri);
                                    if (ci.cached) {
                                        // A file counts as present only when caching is enabled,
                                        // the record has a non-empty file name and that file
                                        // exists. With caching disabled, for example, every cached
                                        // record loses its cached flag.
                                        boolean exists = (isCacheEnabled &&
                                                activity.cacheService != null &&
                                                (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getCacheFilePath(ci.fileName)).exists()));
                                        if (!exists) {
                                            activity.cacheService.setCacheFlag(uri, false);
                                            changed = true;
                                        }
                                    } else if (ci.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                        boolean exists = (isCacheEnabled &&
                                                activity.cacheService != null &&
                                                (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getCacheFilePath(ci.fileName)).exists()));
                                        if (exists) {
                                            activity.cacheService.setCacheFlag(uri, true);
                                        } else {
                                            activity.cacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.NONE);
                                        }
                                        changed = true;
                                    }

                                    CacheItem.CacheItemStatus status = ci.status;
                                    // Queued downloads are started here when queue downloading is
                                    // enabled. The same cacheable, non-live check as the context
                                    // menu applies.
                                    if (isQueueCacheEnabled && (status == CacheItem.CacheItemStatus.QUEUED)) {
                                        if (itemToCheck.isCacheable() && !itemToCheck.type.isLiveStream()) {
                                            activity.cacheService.download(itemToCheck.uri);
                                        }
                                    } else if ((status == CacheItem.CacheItemStatus.PLAYING) ||
                                            (status == CacheItem.CacheItemStatus.STREAMING)) {
                                        // PLAYING or STREAMING on a row that is no longer the
                                        // service's current track, or that belongs to a list the
                                        // service is not playing, is turned into STOPPED.
                                        boolean isTrackChanged = !isPlaying || !isCurrent;
                                        if (isTrackChanged) {
                                            activity.cacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }

                                // Record the service's play state for the current track
                                if (isPlaying && isCurrent) {
                                    // The current track's record takes the live state: STREAMING
                                    // or PLAYING while sound is playing, PAUSED while paused, and
                                    // it is left unchanged otherwise.
                                    if (activity.audioService.isPlaying()) {
                                        CacheItem.CacheItemStatus status = activity.audioService.isStreaming()
                                                ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING;
                                        activity.cacheService.setCacheStatus(uri, status);
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.PAUSED;
                                        activity.cacheService.setCacheStatus(uri, status);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a service only the file checks run, and play-state records are
                        // left as they are.
                        int n = activity.playlist.size();
                        for (int i = 0; (i < n) && !isCancelled(); i++) {
                            AudioItem itemToCheck = activity.playlist.getItem(i);
                            if (itemToCheck != null) {
                                String uri = itemToCheck.uri;
                                if (activity.cacheService.hasCacheItem(uri)) {
                                    CacheItem ci = activity.cacheService.getCacheItem(uri);
                                    if (ci.cached) {
                                        boolean exists = (isCacheEnabled &&
                                                activity.cacheService != null &&
                                                (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getCacheFilePath(ci.fileName)).exists()));
                                        if (!exists) {
                                            activity.cacheService.setCacheFlag(uri, false);
                                            changed = true;
                                        }
                                    } else if (ci.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                        boolean exists = (isCacheEnabled &&
                                                activity.cacheService != null &&
                                                (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getCacheFilePath(ci.fileName)).exists()));
                                        if (exists) {
                                            activity.cacheService.setCacheFlag(uri, true);
                                        } else {
                                            activity.cacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Its onReceive has no body, so any broadcast delivered to it is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
