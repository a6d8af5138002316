/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and a
 * per-track context menu for ringtones, sharing, track info and caching. Playback runs in
 * AudioService and downloads in AudioCacheService; the activity binds to both in onStart and
 * releases them in onStop. Local broadcasts from those services and from
 * Audio447277_PlaylistManager drive the UI, and the manager hands playlists over through its
 * static current-playlist slot. The activity's playlist is reconciled with the service's through
 * isSameAs, and every playback control checks that match first. Shuffle and repeat modes are
 * stored in SharedPreferences so that each rebuilt playlist takes them back.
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
 * The activity is the click listener for the transport buttons and also the row-click and
 * row-context-menu listener that it hands to PlaylistAdapter in refreshPlaylistView.
 */
public class Audio447277 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /** Parent Activity check. */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean firstRun = true;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset while the dialog is showing.
     */
    private View trackInfoView;

    /**
     * Vertical offset of the description scroll view in dialog 2. It is saved across recreation,
     * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 when new info is shown.
     */
    int trackInfoScrollY;

    /**
     * True while dialog 2 should be showing. The dialog's OK and cancel handlers clear it, and
     * onPrepareDialog leaves the view unfilled when it is false.
     */
    boolean showingTrackInfo;

    /**
     * This field and the five below hold the text for dialog 2's sections. showTrackInfo sets them
     * and the instance bundle carries them across recreation; a null or empty value hides that
     * section's heading, divider and text.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info lookup is in flight. It is parcelled as "GettingTrackInfo", so a recreated
     * activity knows a lookup was pending, and onPrepareDialog case 3 reads it to start the
     * lookup.
     */
    AudioItem pendingItem;

    /**
     * The running lookup task. Cancelling the progress dialog or destroying the activity cancels
     * it; showTrackInfo clears it once results arrive.
     */
    TrackInfoTask pendingTask;

    /**
     * The uri that isNewBadHtml compares against. It is volatile so a write made on one thread is
     * visible to reads on another, and it is kept in the bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Title resource id used to build the fallback share text "listening to" plus the app title.
     */
    int appTitleId = -1;

    /**
     * Last toolbar colour from onToolbarSwatchReady; it is painted as the music controls'
     * background.
     */
    private int toolbarColor;

    private PlayerType playerType = PlayerType.STREAM;

    protected LinearLayoutManager layoutManager;

    /**
     * The activity's playlist. After binding it may become the very object the service holds, so
     * changes to its index or modes then reach playback directly.
     */
    private Playlist playlist;

    /**
     * True when the resource track list can be expanded by the playlist manager. It picks between
     * loading through the manager and building directly in onCreate, and it gates the save in
     * onStop and the refresh in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Set while the system retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it survives recreation under
     * "NeedRefreshAction".
     */
    private boolean refreshAvailable;

    /**
     * The refresh action item, or null before the menu exists or when the action was removed.
     */
    private MenuItem refreshItem;

    /**
     * Records a spin request made before the refresh item existed; onCreateOptionsMenu replays it.
     */
    private boolean refreshSpinning;

    /**
     * Swaps the refresh item's view for the progress layout. When the menu is not built yet, it
     * only sets refreshSpinning so that onCreateOptionsMenu starts the spin later.
     */
    private void startRefreshSpin()
    {
        if( refreshItem != null )
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else
        {
            // no action item yet, start spinning once the menu is created
            refreshSpinning = true;
        }
    }

    /**
     * Clearing the action view brings back the plain icon. Resetting the flag also drops any spin
     * that was deferred until menu creation.
     */
    private void stopRefreshSpin()
    {
        if( refreshItem != null )
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);

        refreshSpinning = false;
    }

    /**
     * Shuffle and repeat modes are kept in this named preferences file, apart from the activity
     * preferences that getPreferences returns for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev761171.app872583.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved shuffle mode under "PLAYLIST_MODE", defaulting to SEQUENTIAL. If no mode
     * comes from preferences, it falls back to the local playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences p = getPrefs();
        if( p != null )
            mode = Playlist.ShuffleMode.valueOf( p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()) );
        if( mode == null )
        {
            if( playlist != null )
                mode = playlist.shuffleMode;
            else if( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, stored under "REPEAT_MODE" with OFF as
     * the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences p = getPrefs();
        if( p != null )
            mode = Playlist.RepeatMode.valueOf( p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()) );
        if( mode == null )
        {
            if( playlist != null )
                mode = playlist.repeatMode;
            else if( audioService != null )
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * True only when the service is bound and holds this activity's playlist. It says nothing
     * about whether audio is actually playing; the state checks are separate.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) );
    }

    /**
     * Tints for the controls, set by applyToolbarTheme. Primary marks active elements and
     * secondary marks inactive mode icons.
     */
    private int primaryColor = ThemeUtils.DEFAULT_COLOR;
    private int secondaryColor = ThemeUtils.DEFAULT_COLOR;

    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound is set once
     * onServiceConnected runs. onStop unbinds when either is true, so a bind still in progress is
     * released as well.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Feature switches for the row context menu. Only sharing starts enabled;
     * onContextItemSelected checks each flag again before acting.
     */
    private boolean alarmAllowed = false;

    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean shareAllowed = true;

    private boolean shareMenuVisible = true;

    /**
     * A missing TelephonyManager counts as phone-capable. Only a reported PHONE_TYPE_NONE returns
     * false, which hides the ringtone option and refuses the ringtone type.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    /**
     * Before Android M, WRITE_SETTINGS is granted at install, so no runtime check is made there.
     */
    private boolean canWriteSettings()
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * The action and row waiting on a permission or settings screen; -1 in either means nothing is
     * pending. Codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * Request code for the system write-settings screen. It is kept apart from permission codes 1
     * to 3 so onActivityResult can tell the cases apart.
     */
    private static final int WRITE_SETTINGS = 50;

    /**
     * Second step of setting a sound, after write-settings is allowed. The same code (1, 2 or 3)
     * serves as the permission request code, so onRequestPermissionsResult can map the grant back
     * to a ringtone type. The pending fields hold the row in the meantime.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
        {
            // When the system says a rationale is due, a confirm dialog explains first; only its
            // OK button goes on to the real permission request.
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter because the dialog
                                // answers after this method has returned.
                                ActivityCompat.requestPermissions(Audio447277.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, drops the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            else
            {
                // The answer arrives asynchronously in onRequestPermissionsResult, which reads
                // pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }

        // Permission is already held, so the sound is set right away and the pending state is
        // cleared below.
        switch( requestCode )
        {
            case 1:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to open the system write-settings screen for this app. onActivityResult with
     * WRITE_SETTINGS checks again and, if allowed, resumes with setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch( which )
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own entry rather than the general
                        // settings list.
                        intent.setData(Uri.parse("package:com.mivorio.dev761171.app872583"));
                        startActivityForResult(intent, WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private ImageButton playButton;

    private ImageButton pauseButton;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private AudioService audioService;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, in onServiceConnected or refreshPlaylistView, whichever can play first.
     */
    private int autoPlayTrack = -1;

    /**
     * When true with no autoPlayTrack, track 0 is started once the service and playlist are both
     * ready; it is then cleared.
     */
    private boolean autoPlayPending;

    /**
     * Created on the thread that builds the activity, so runnables posted from lookup callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Looks the label up lazily because onStop clears cached views and the controls may be
     * inflated late.
     */
    private void setCurrentTime(String time)
    {
        if( currentTimeView == null )
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if( currentTimeView != null )
            currentTimeView.setText(time);
    }

    private String statusText;

    /**
     * statusText is stored even when the view is not found, so the text survives in the instance
     * bundle and is reapplied in onCreate.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if( trackTitleView == null )
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if( trackTitleView != null )
            trackTitleView.setText(title);
    }

    /**
     * Phase of the paused-time blink; each BlinkTimer tick shows the label when it is true and
     * then flips it.
     */
    private boolean blinkVisible = false;

    // toggles the current time label while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if( currentTimeView != null )
            {
                if( blinkVisible )
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label from the service position. It reposts itself every 1000 ms
     * only while the service reports playing, so a pause or stop ends the loop without extra
     * bookkeeping.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int pos;

            if( audioService != null && seekBar != null )
            {
                pos = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the label then shows 0:00 instead
                // of a formatted time.
                if( pos != -1 )
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                // Posting through the seek bar keeps the callback on the UI thread.
                if( audioService.isPlaying() )
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Same lazy lookup as setCurrentTime, for the track-length label.
     */
    private void setTotalTime(String time)
    {
        if( totalTimeView == null )
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if( totalTimeView != null )
            totalTimeView.setText(time);
    }

    /**
     * True when html is non-null and differs from lastBadHtml; null is never new. For example,
     * with lastBadHtml "a", "b" gives true and "a" gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        if( html == null ) return false;

        return( !html.equals(lastBadHtml) );
    }

    /**
     * Needs a bound cache service and a non-empty name; it then checks whether the file exists at
     * the path the cache service builds for that name.
     */
    private boolean isCacheFileAvailable(String fileName)
    {
        return( cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheFilePath(fileName)).exists() );
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws, and the callers
     * pass only those three.
     */
    private String getRingtoneTypeLabel(int type)
    {
        switch( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Binding callbacks for AudioService. On connect, it syncs the controls, reconciles the two
     * playlists, and runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        /** Defines callbacks for service binding, passed to bindService() */
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // bound to the service, get the service instance from the binder
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds the service through serviceRef; the result is checked for null
            // below before it is used.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Filled first so the seek bar and title match the service before the playlist is
            // reconciled.
            updatePlaybackState();

            // A service paused on this playlist restarts the blinking time label that onStop had
            // stopped.
            if( audioService != null && isCurrentPlaylistPlaying() )
            {
                if( audioService.getState() == AudioService.State.Paused )
                    if( blinkHelper != null )
                        blinkHelper.start();
            }

            if( playlist != null && audioService != null )
            {
                Playlist current = audioService.getPlaylist();
                if( current != null && current.size() != 0 )
                {
                    // When the service already plays the same playlist, the activity adopts the
                    // service's object, so the current index and modes are shared rather than
                    // copied.
                    if( playlist.isSameAs(current) )
                    {
                        playlist = current;
                        audioService.errorCount = 0;
                        audioService.setPendingResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.setPlaylist(current);
                    }
                }
                else
                {
                    // A service with no tracks is given this activity's playlist, ready for the
                    // play button.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setPendingResume(false);
                }

                // An explicit track from the launching intent wins over the pending
                // play-from-start request; both are cleared so they run once.
                if( autoPlayTrack >= 0 )
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if( autoPlayPending )
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Mode icons are refreshed last so they reflect whichever playlist was just adopted.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Mirrors playback broadcasts into the controls. Every broadcast is ignored unless this
     * activity's playlist is the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String key;
            AudioService.State state;

            if( !isCurrentPlaylistPlaying() ) return;

            if( "com.mivorio.dev761171.app872583.broadcast.STATE_CHANGED".equals(action) )
            {
                key = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.STATE");

                intent.getIntExtra("com.mivorio.dev761171.app872583.extra.PLAYER_TYPE", 0);

                state = AudioService.State.valueOf(key);
                switch( state )
                {
                    // While preparing, the title comes from the service, the pause button shows,
                    // and the position restarts at 0:00.
                    case Preparing:
                        {
                            if( audioService != null )
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayButtons(true);
                            stopBlinking();

                            if( seekBar != null )
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                        break;
                    // After a stop the title is blanked unless it already reads no_track, so that
                    // placeholder stays.
                    case Stopped:
                        {
                            resetSeekBar();
                            updatePlayButtons(false);
                            stopBlinking();

                            if( statusText != null && !statusText.equals(getString(R.string.no_track)) )
                                setTrackTitle("");
                        }
                        break;
                    // updatePlaybackState resets the duration and restarts progressUpdater, which
                    // ended when playback last paused.
                    case Playing:
                        {
                            updatePlaybackState();
                            updatePlayButtons(true);
                            stopBlinking();
                        }
                        break;
                    // Pausing shows the play button and makes the time label blink until the next
                    // state change.
                    case Paused:
                        {
                            updatePlayButtons(false);
                            if( blinkHelper != null )
                                blinkHelper.start();
                        }
                        break;
                }

                // Rows are redrawn so each one shows the new playing or paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }

            else if( "com.mivorio.dev761171.app872583.broadcast.POSITION_CHANGED".equals(action) )
            {
                // A seek reported by the service moves the bar and label at once instead of
                // waiting for the next progress tick.
                int seekPosition;

                if( seekBar != null )
                {
                    seekPosition = intent.getIntExtra("com.mivorio.dev761171.app872583.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }

            else if( "com.mivorio.dev761171.app872583.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                // An empty text becomes no_track. While stopped, any other text is blanked unless
                // the title already reads no_track, which matches the Stopped branch above.
                key = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.NOW_PLAYING_TEXT");
                if( key == null || key.length() == 0 )
                    key = getString(R.string.no_track);
                else
                {
                    if( audioService != null )
                    {
                        if( audioService.getState() == AudioService.State.Stopped )
                        {
                            if( statusText != null && !statusText.equals(getString(R.string.no_track)) )
                                key = "";
                        }
                    }
                }
                setTrackTitle(key);
            }

            else if( "com.mivorio.dev761171.app872583.broadcast.TRACK_CHANGED".equals(action) )
            {

            }

            else if( "com.mivorio.dev761171.app872583.broadcast.ERROR".equals(action) )
            {
                // A service error message replaces the track title; a broadcast without a message
                // changes nothing.
                key = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.ERROR_MESSAGE");
                if( key != null )
                    setTrackTitle(key);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if( !"com.mivorio.dev761171.app872583.SetRingtoneService.RINGTONE_SET".equals(action) )
                "com.mivorio.dev761171.app872583.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Receives the results of loadPlaylist and expandPlaylist and installs the new playlist in the
     * list, the icons and, when appropriate, the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String statusKey;
            PlaylistStatus status;

            if( "com.mivorio.dev761171.app872583.Audio447277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // doPlay is false when there is no service, or when the service holds a different
                // playlist. It stays true when the service has no playlist or the same one, so
                // only then is the new list pushed.
                boolean doPlay = true;

                if( audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) )
                    doPlay = false;

                // Modes are read before the playlist is replaced, so the loaded list takes the
                // user's saved choices rather than whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through its static slot; a null there leaves the
                // current list unchanged.
                Playlist newPlaylist = Audio447277_PlaylistManager.getCurrentPlaylist();
                if( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list, now with its modes applied, is written back through the
                    // manager.
                    savePlaylist();

                    if( doPlay )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackState();

                    if( audioService != null && isCurrentPlaylistPlaying() )
                    {
                        if( audioService.getState() == AudioService.State.Paused )
                            if( blinkHelper != null )
                                blinkHelper.start();
                    }
                }
            }
            else if( "com.mivorio.dev761171.app872583.Audio447277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // When no saved playlist was loaded, it is rebuilt from the resource arrays by
                // expanding.
                expandPlaylist();
            }
            else if( "com.mivorio.dev761171.app872583.Audio447277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                boolean doPlay = true;

                if( audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) )
                    doPlay = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio447277_PlaylistManager.getCurrentPlaylist();
                if( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if( doPlay )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshSpin();
            }
            else if( "com.mivorio.dev761171.app872583.Audio447277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {

            }
            else if( "com.mivorio.dev761171.app872583.Audio447277.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                statusKey = intent.getStringExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.STATUS");
                if( statusKey != null )
                {
                    status = PlaylistStatus.valueOf(statusKey);
                    switch( status )
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            {
                                stopRefreshSpin();
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives newPlaylist to the service while keeping the service's current track selected. If the
     * service holds an unrelated playlist, it returns without touching the service. Callers assign
     * playlist = newPlaylist first, so the matches check compares against the incoming list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if( audioService != null && newPlaylist != null )
        {
            Playlist current = audioService.getPlaylist();
            if( current != null )
            {
                Playlist.isLoggingEnabled();
                if( !current.matches(playlist) )
                {
                    // A different playlist in the service means this activity must not replace
                    // what is playing.
                    if( !current.isSameAs(newPlaylist) )
                        return;

                    // keep the track that the service is playing selected in the new playlist
                    int index = current.getCurrentIndex();
                    // The service's index is trusted only when it still points at the item the
                    // service reports. Otherwise the playing item is searched for in the new list,
                    // first as an item and then by uri.
                    if( index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()) )
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if( playingItem != null )
                        {
                            index = newPlaylist.indexOf(playingItem);
                            if( index == -1 )
                                index = newPlaylist.indexOfUri(playingItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index that is not found (-1) or out of range leaves the new list's own
                    // current index unchanged.
                    if( newPlaylist.isValidIndex(index) )
                        newPlaylist.setCurrentIndex(index);
                }
                // The state is copied so rows drawn from the new list show the service's playing
                // or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService cacheService;

    private boolean cacheBound;

    private LocalBroadcastManager broadcastManager;

    private CacheServiceApi cacheServiceApi;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Binding callbacks for AudioCacheService. On connect, the service selects its active record
     * file, merges this activity's saved cache file into it, and then the rows are synced.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        /** Defines callbacks for service binding, passed to bindService() */
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // bound to the service, get the service instance from the binder
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio447277_cache.dat");
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Cleared with the bind flag so nothing uses it after the connection is lost.
            cacheServiceApi = null;
        }
    };

    /**
     * Brings each row's cache record in line with the files on disk and the player state, off the
     * UI thread. The result is a Boolean saying whether any record changed. The owning activity is
     * set in the activity field before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio447277 activity;

        protected final Object doInBackground(Object[] args)
        {
            boolean playlistChanged = false;
            CacheItem cacheItem;
            AudioItem item;
            boolean currentPlaylist;
            String url;
            boolean cachingEnabled;
            boolean autoCacheEnabled;
            boolean keepCacheFile;
            boolean isCurrent;

            // Both a playlist and a bound cache service are needed; otherwise nothing changes and
            // false is returned.
            if( activity.playlist != null && activity.cacheService != null )
            {
                // The caching settings are read once per pass, so every row in the pass sees the
                // same values.
                cachingEnabled = CacheSettings.isCachingEnabled();
                autoCacheEnabled = CacheSettings.isQueueDownloadEnabled();

                if( activity.audioService != null )
                {
                    // Whether the service plays this list. When it does not, a placeholder item
                    // stands in for the playing one below.
                    currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem playingItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The cancel flag is checked for each row, so startCacheSync or onStop can end
                    // a long pass early.
                    for( int i = 0; i < n && !isCancelled(); i++ )
                    {
                        item = activity.playlist.getItem(i);
                        if( item != null )
                        {
                            url = item.uri;

                            isCurrent = item.matches(playingItem);

                            if( activity.cacheService.hasCacheItem(url) )
                            {
                                cacheItem = activity.cacheService.getCacheItem(url);

                                // A record flagged as cached loses the flag when caching is off or
                                // its file no longer exists.
                                if( cacheItem.cached )
                                {
                                    keepCacheFile = cachingEnabled ? activity.isCacheFileAvailable(cacheItem.fileName) : false;
                                    if( !keepCacheFile )
                                    {
                                        activity.cacheService.setCacheFlag(url, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if( cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED )
                                {
                                    keepCacheFile = cachingEnabled ? activity.isCacheFileAvailable(cacheItem.fileName) : false;
                                    if( keepCacheFile )
                                        activity.cacheService.setCacheFlag(url, true);
                                    else
                                        activity.cacheService.setCacheStatus(url, CacheItem.CacheItemStatus.NONE);
                                    playlistChanged = true;
                                }

                                // Uses the status as read at the top of this row, before any of
                                // the updates above.
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued downloads start only with auto-download on, and only for
                                // cacheable tracks that are not live streams.
                                if( autoCacheEnabled && status == CacheItem.CacheItemStatus.QUEUED )
                                {
                                    if( item.isCacheable() && !item.type.isLiveStream() )
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if( status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING )
                                {
                                    if( !currentPlaylist || !isCurrent )
                                    {
                                        activity.cacheService.setCacheStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // The playing row's status comes from the service (STREAMING, PLAYING
                            // or PAUSED), whatever its record said before.
                            if( currentPlaylist && isCurrent )
                            {
                                if( activity.audioService.isPlaying() )
                                {
                                    if( activity.audioService.isStreaming() )
                                        activity.cacheService.setCacheStatus(url, CacheItem.CacheItemStatus.STREAMING);
                                    else
                                        activity.cacheService.setCacheStatus(url, CacheItem.CacheItemStatus.PLAYING);
                                    playlistChanged = true;
                                }
                                else if( activity.audioService.isPaused() )
                                {
                                    activity.cacheService.setCacheStatus(url, CacheItem.CacheItemStatus.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no playback service there is no player state, so only the file checks
                    // from the loop above are made.
                    int n = activity.playlist.size();
                    for( int i = 0; i < n && !isCancelled(); i++ )
                    {
                        item = activity.playlist.getItem(i);
                        if( item != null )
                        {
                            url = item.uri;

                            if( activity.cacheService.hasCacheItem(url) )
                            {
                                cacheItem = activity.cacheService.getCacheItem(url);

                                if( cacheItem.cached )
                                {
                                    keepCacheFile = cachingEnabled ? activity.isCacheFileAvailable(cacheItem.fileName) : false;
                                    if( !keepCacheFile )
                                    {
                                        activity.cacheService.setCacheFlag(url, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if( cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED )
                                {
                                    keepCacheFile = cachingEnabled ? activity.isCacheFileAvailable(cacheItem.fileName) : false;
                                    if( keepCacheFile )
                                        activity.cacheService.setCacheFlag(url, true);
                                    else
                                        activity.cacheService.setCacheStatus(url, CacheItem.CacheItemStatus.NONE);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if( activity.playlist != null )
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            return( playlistChanged );
        }

        /**
         * Runs on the UI thread. A cancelled pass, or one that changed nothing, leaves the list
         * alone.
         */
        protected final void onPostExecute(Object result)
        {
            boolean playlistChanged;

            if( !isCancelled() )
            {
                playlistChanged = ((Boolean)result).booleanValue();
                if( playlistChanged )
                {
                    if( activity.recyclerView != null )
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected final void onCancelled()
        {
        }
    }

    /**
     * The current sync pass; startCacheSync cancels it before starting a new one, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask;

    protected RecyclerView recyclerView;

    private Toast toast = null;

    @Override
    public void onItemClick(int pos)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if( pos < 0 ) return;
        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. The group id names the action and the item id carries the row position,
     * which onContextItemSelected decodes. Further cache actions come from
     * PlaylistAdapter.addCacheItems.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        if( playlist != null && playlist.isValidIndex(pos) )
        {
            AudioItem track = playlist.getItem(pos);
            if( track != null )
            {
                menu.setHeaderTitle(track.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone option needs both the feature flag and a device that reports phone
            // support.
            if( ringtoneAllowed && isPhoneCapable() )
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            if( notificationAllowed )
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            if( alarmAllowed )
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            if( shareAllowed )
                menu.add(4, pos, 0, R.string.audio_context_menu_share);

            PlaylistAdapter.addCacheItems(menu, pos, track, cacheService);
        }
    }

    /**
     * Selects the row in the local playlist, hands the playlist to the service, and starts the
     * play action with the row as TRACK_INDEX. With no service or no adapter item, only the local
     * selection changes.
     */
    private void playTrack(int pos)
    {
        PlaylistAdapter adapter;
        AudioItem track;
        Intent intent;

        if( playlist != null )
            playlist.setCurrentIndex(pos);

        adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // The track is taken from the adapter, so a row the adapter cannot supply starts nothing.
        track = adapter != null ? adapter.getItem(pos) : null;

        if( track != null && audioService != null )
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setPendingResume(false);
            intent = new Intent(audioService.getPlayAction(), null, Audio447277.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev761171.app872583.extra.TRACK_INDEX", pos);
            startService(intent);
            // Clearing the cached view lets updatePlaybackState take the title from the service on
            // its next pass.
            trackTitleView = null;

            // The start intent doubles as the bind intent when the service is not yet bound; once
            // bound, onServiceConnected refreshes the controls.
            if( !serviceBound )
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackState();
            }
        }
    }

    /**
     * Re-finds the seek bar each time because onStop drops it. The controls are enabled and filled
     * only when this activity's playlist is the service's; otherwise every control is reset to the
     * no_track state.
     */
    private void updatePlaybackState()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if( seekBar != null )
        {
            if( audioService != null && isCurrentPlaylistPlaying() )
            {
                seekBar.setEnabled(true);

                // With a loaded track the bar's maximum is the duration, so the progress values
                // are positions in the same unit the service reports.
                if( audioService.isTrackLoaded() )
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is used only when no title view is cached yet, no status
                    // is known, or the placeholder no_track is showing, so a current title is not
                    // overwritten.
                    if( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) )
                        setTrackTitle(audioService.getNowPlayingText());

                    int pos = audioService.getCurrentPosition();
                    if( pos != -1 )
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int dur = audioService.getDuration();

                    // A duration of -1 means none is known and is shown as 0:00.
                    setTotalTime(dur != -1 ? TimeFormatter.format(dur) : "0:00");

                    // Starts progressUpdater, which keeps itself going for as long as playback
                    // lasts.
                    if( audioService.isPlaying() )
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is set again on every call. User drags always move the time label,
                // but seek the service only while it plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if( fromUser && audioService != null )
                        {
                            if( isCurrentPlaylistPlaying() )
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the bar and label back to zero without changing the bar's maximum or enabled state.
     */
    private void resetSeekBar()
    {
        if( seekBar == null )
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if( seekBar != null )
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Does nothing until the time label has been looked up; otherwise it stops the timer and
     * leaves the label visible so it does not stay hidden mid-blink.
     */
    private void stopBlinking()
    {
        if( blinkHelper != null && currentTimeView != null )
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches row menu choices. The item id is the row position and the group id is the action;
     * id -1 and unknown groups go to the superclass. Most groups return true even when their
     * checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent serviceIntent;
        boolean trackEvent = false;
        boolean playlistChanged = false;
        AudioItem track;
        Intent intent = null;
        RecyclerView.Adapter adapter;
        int groupId;
        int pos;

        pos = item.getItemId();

        if( pos == -1 ) return super.onContextItemSelected(item);

        groupId = item.getGroupId();

        switch( groupId )
        {
            // Setting a sound takes two permission steps: write-settings first (through the
            // settings screen when missing), then external storage in setRingtoneWithPermission.
            // Codes 1, 2 and 3 pick ringtone, notification or alarm.
            case 1: // ringtone
                {
                    if( !ringtoneAllowed ) break;

                    if( canWriteSettings() )
                    {
                        setRingtoneWithPermission(1, pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                break;

            case 2: // notification sound
                {
                    if( !notificationAllowed ) break;

                    if( canWriteSettings() )
                    {
                        setRingtoneWithPermission(2, pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                break;

            case 3: // alarm sound
                {
                    if( !alarmAllowed ) break;

                    if( canWriteSettings() )
                    {
                        setRingtoneWithPermission(3, pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                break;

            case 4: // share
                {
                    if( !shareAllowed ) break;

                    if( playlist != null )
                    {
                        track = playlist.getItem(pos);
                        if( track != null )
                        {
                            // An empty description falls back to "listening to" plus the app
                            // title, so the share text is never empty.
                            String text = describeTrack(track);
                            if( text.length() == 0 )
                                text = getString(R.string.listening_to, AppTitles.getTitle(Audio447277.this, appTitleId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(Audio447277.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(Audio447277.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if( intent != null )
                        startActivity(intent);
                }
                break;

            // Parks the track and opens progress dialog 3; onPrepareDialog then starts the lookup
            // that fills dialog 2.
            case 6: // track info
                if( playlist != null )
                {
                    track = playlist.getItem(pos);
                    if( track != null )
                    {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;

            case 11:    // download and play
                {
                    if( playlist != null )
                    {
                        AudioItem sourceItem = playlist.getItem(pos);
                        if( sourceItem != null && sourceItem.isCacheable() && !sourceItem.type.isLiveStream() )
                        {
                            // With flags 0, PendingIntent hands back an existing matching
                            // PendingIntent with its old extras, and intents that differ only in
                            // extras match. A fresh request code from NotificationIds.nextId() for
                            // each one keeps every download's own track index and title.
                            final int requestCode = NotificationIds.nextId();

                            String title = sourceItem.title;

                            final Intent playIntent = new Intent("com.mivorio.dev761171.app872583.audio.action.PLAY", null, Audio447277.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev761171.app872583.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYER_TYPE", 0);
                            if( playlist != null )
                                playIntent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYLIST_MANAGER_PREFIX", Audio447277_PlaylistManager.getActionPrefix());
                            if( title != null && !title.isEmpty() )
                                playIntent.putExtra("com.mivorio.dev761171.app872583.extra.TITLE", title);

                            // A second PendingIntent, wrapping a load request for the saved
                            // playlist file, travels inside the play intent as an extra with its
                            // own fresh request code.
                            Intent playlistLoadIntent = Audio447277_PlaylistManager.createLoadIntent(Audio447277.this, "Audio447277_playlist.json");
                            playIntent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio447277.this, NotificationIds.nextId(), playlistLoadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(Audio447277.this, requestCode, playIntent, 0);
                            if( pendingIntent != null )
                            {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent carries the uri and the autoplay PendingIntent to the
                                // service.
                                if( cacheService != null )
                                {
                                    cacheService.startDownload(sourceItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev761171.app872583.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev761171.app872583.extra.FROM_URI", sourceItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev761171.app872583.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev761171.app872583.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                trackEvent = true;
                            }
                            else
                            {
                                Toast.makeText(Audio447277.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Same download path as above, but with autoplay off and no PendingIntent.
            case 12:    // cache
                {
                    if( playlist != null )
                    {
                        AudioItem sourceItem = playlist.getItem(pos);
                        if( sourceItem != null && sourceItem.isCacheable() && !sourceItem.type.isLiveStream() )
                        {
                            if( cacheService != null )
                            {
                                cacheService.download(sourceItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev761171.app872583.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev761171.app872583.extra.FROM_URI", sourceItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev761171.app872583.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the choice is dropped.
            case 13:    // cancel caching
                {
                    if( playlist != null && cacheService != null )
                    {
                        AudioItem sourceItem = playlist.getItem(pos);
                        if( sourceItem != null )
                        {
                            cacheService.cancelDownload(sourceItem.uri);
                        }
                    }
                }
                break;

            case 14:    // play
                /* fall through */
            case 15:    // play
                {
                    playTrack(pos);
                    trackEvent = true;
                }
                break;

            // Pause and stop act only on the row that is the current track of the service's
            // playlist, so another row's menu cannot stop unrelated playback.
            case 16:    // track pause
                {
                    if( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos) )
                    {
                        audioService.errorCount = 0;
                        audioService.setPendingResume(false);

                        serviceIntent = new Intent(audioService.getPauseAction(), null, Audio447277.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 17:    // track stop
                {
                    if( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos) )
                    {
                        audioService.errorCount = 0;
                        audioService.setPendingResume(false);

                        serviceIntent = new Intent(audioService.getStopAction(), null, Audio447277.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            // On the row now playing, the player seeks to 0 and the stored progress is cleared. On
            // any other row, only the stored progress is cleared, which needs the cache service.
            case 18:    // reset playback
                {
                    if( audioService == null || playlist == null )
                        break;

                    if( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos) )
                    {
                        audioService.errorCount = 0;
                        audioService.setPendingResume(false);
                        audioService.seekTo(0);
                        if( cacheService != null )
                            cacheService.setProgress(playlist.getUri(pos), 0);
                        playlistChanged = true;
                    }
                    else
                    {
                        if( cacheService != null )
                        {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            playlistChanged = true;
                        }
                    }

                    if( playlistChanged )
                    {
                        adapter = recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes directly when bound; otherwise a DELETE intent with the uri is sent to the
            // cache service.
            case 19:    // delete cache file
                {
                    if( playlist != null )
                    {
                        final AudioItem sourceItem = playlist.getItem(pos);
                        if( sourceItem != null )
                        {
                            if( cacheService != null )
                            {
                                cacheService.deleteCacheFile(sourceItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev761171.app872583.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev761171.app872583.extra.FROM_URI", sourceItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if( trackEvent )
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Runs on return from the write-settings screen. If the permission is now held, the parked
     * action goes on to the storage-permission step; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if( requestCode == WRITE_SETTINGS )
        {
            if( canWriteSettings() )
            {
                if( pendingRequestCode != -1 && pendingTrackIndex != -1 )
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps request codes 1 to 3 back to ringtone types and uses the row parked before the request.
     * The pending fields are cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch( requestCode )
        {
            case 1:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Needs mounted external storage and a valid row. Live streams are refused, and the ringtone
     * type also needs a phone-capable device. The item, the playlist folder and the type go to
     * SetRingtoneService.
     */
    private void startSetRingtoneService(int pos, int type)
    {
        if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
        {
            AudioItem item = null;

            if( playlist != null )
            {
                if( playlist.isValidIndex(pos) )
                    item = playlist.getItem(pos);
                if( item != null )
                {
                    if( item.type.isLiveStream() )
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if( isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE )
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev761171.app872583.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev761171.app872583.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev761171.app872583.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio447277.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved file, accepting it only up to maxAgeMillisecs
     * old. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev761171.app872583.Audio447277.PlaylistManager.action.LOAD", null, Audio447277.this, Audio447277_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", "Audio447277_playlist.json");
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before the service starts, so the SAVE
     * action finds it.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev761171.app872583.Audio447277.PlaylistManager.action.SAVE", null, Audio447277.this, Audio447277_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", "Audio447277_playlist.json");
        Audio447277_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist from the builder (path, modes, owner class) plus
     * the resource arrays to fill it from, and asks for a save after expansion. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev761171.app872583.Audio447277.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio447277_PlaylistManager.class);

        // use the builder to create the playlist so that we can set an id
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio447277/playlist_872583_761171_447277";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio447277_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILES_RES_ID", R.array.Audio447277_track_files);
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio447277_track_titles);
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio447277_track_descriptions);
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio447277_track_types);

        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", "Audio447277_playlist.json");
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpin();
    }

    /**
     * For expandable playlists only: an EXPANDED status expands again, and a SAVED status reloads
     * with a one-day age limit. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        PlaylistStatus playlistStatus;

        super.onRestart();

        if( playlistExpandable )
        {
            AdLoader.refresh();
            playlistStatus = Audio447277_PlaylistManager.getStatus(Audio447277.this);
            if( playlistStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if( playlistStatus == PlaylistStatus.SAVED )
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        int id;

        if( v == null ) return;

        id = v.getId();

        // Play hands this activity's playlist to the service and starts its current index, or
        // index 0 when there is no playlist.
        if( id == R.id.play )
        {
            if( audioService != null )
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio447277.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev761171.app872583.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if( id == R.id.pause )
        {
            if( audioService != null )
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio447277.this, audioService.getClass());
                startService(intent);
            }
        }
        else if( id == R.id.stop )
        {
            if( audioService != null )
            {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio447277.this, audioService.getClass());
                startService(intent);
            }
        }
        else if( id == R.id.prev )
        {
            // While the service plays this list, prev and next go to the service; otherwise only
            // the local selection moves and the rows are redrawn.
            if( isCurrentPlaylistPlaying() )
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio447277.this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Audio447277.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if( id == R.id.next )
        {
            if( isCurrentPlaylistPlaying() )
            {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio447277.this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if( playlist != null )
                {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Audio447277.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if( id == R.id.indicator_shuffle )
        {
            // The button toggles between SEQUENTIAL and SHUFFLE.
            if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if( id == R.id.indicator_repeat )
        {
            // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch( repeatMode )
            {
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

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this playlist.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if( playButton == null )
            playButton = (ImageButton)findViewById(R.id.play);
        if( playButton != null )
        {
            if( showPause )
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if( pauseButton == null )
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if( pauseButton != null )
        {
            if( showPause )
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio447277_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of the possible parent activities, taken from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent;

        super.onCreate(savedInstanceState);

        // Created here because onStart registers the receivers through it and onStop unregisters
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio447277_activity_title);

        // The controls are inflated from a stub into the layout before the buttons below are
        // looked up.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if( vs != null )
        {
            vs.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id the inflated layout already has, so
            // R.id.music_controls still finds the controls.
            vs.setInflatedId(View.NO_ID);
            if( vs.inflate() == null )
                vs.setVisibility(View.GONE);
        }

        // The lookups run in order after inflation; buttons missing from the layout are skipped.
        if( playButton == null )
            playButton = (ImageButton)findViewById(R.id.play);
        if( playButton != null )
            playButton.setOnClickListener(this);

        if( pauseButton == null )
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if( pauseButton != null )
            pauseButton.setOnClickListener(this);

        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if( btn != null )
            btn.setOnClickListener(this);

        btn = (ImageButton)findViewById(R.id.next);
        if( btn != null )
            btn.setOnClickListener(this);

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if( btn != null )
            btn.setOnClickListener(this);

        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if( btn != null )
            btn.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appTitleId as not yet set.
        if( appTitleId == -1 )
            appTitleId = AppTitles.getTitleId(this);

        boolean restoringTrackInfo = false;

        // Restores dialog-2 text, the pending lookup, the status title and the refresh flags. A
        // pending lookup item counts as restoring track info even if the dialog flag was false.
        if( savedInstanceState != null )
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if( pendingItem != null )
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if( statusText != null )
                setTrackTitle(statusText);

            // A spinner that was running resumes when onCreateOptionsMenu sees the flag.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if( intent != null )
        {
            // A launch with an "AutoPlayTrack" extra plays that index once the playlist and
            // service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is still loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made here.
        boolean hasPlaylist = Audio447277_PlaylistManager.isLoadingOrExpanding(this);
        if( !hasPlaylist )
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio447277_track_types, R.array.Audio447277_track_files);
            if( playlistExpandable )
            {
                // Expandable lists offer the refresh action and are loaded from the saved file
                // first; PLAYLIST_NOT_LOADED falls back to expanding.
                refreshAvailable = true;

                // A normal start accepts a saved playlist up to a day old. While track info is
                // being restored, 0 is passed instead.
                long maxAgeMillisecs = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                // A list that cannot be expanded is built straight from the resource arrays, with
                // the saved modes, and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio447277/playlist_872583_761171_447277";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio447277_track_files, R.array.Audio447277_track_titles, R.array.Audio447277_track_descriptions, R.array.Audio447277_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // Without a saved bundle the flags are computed from the resources; after recreation
            // they came from the bundle.
            if( savedInstanceState == null )
            {
                boolean hasTrackType = Playlist.isExpandable(this, R.array.Audio447277_track_types, R.array.Audio447277_track_files);
                playlistExpandable = hasTrackType;
                refreshAvailable = hasTrackType;
            }

            // An expansion already running keeps showing the spinner in the new instance.
            boolean isExpanding = Audio447277_PlaylistManager.isExpanding(this);
            if( isExpanding )
            {
                startRefreshSpin();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null )
            displayRotation = display.getRotation();

        // -1 means no swatch accent yet, so the colours come from the toolbar theme.
        applyToolbarTheme( -1 );
    }

    private int displayRotation = -1;

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * OK and Cancel share one listener that tells them apart by button; dismissing by back or
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /** Brings the rows' cache records up to date with the files and the player. */
    private void startCacheSync()
    {
        if( cacheService != null && playlist != null )
        {
            // Only one pass at a time applies its results, because a cancelled task skips its
            // onPostExecute work.
            if( cacheTask != null )
                cacheTask.cancel(true);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Starts a cache sync, creates or updates the adapter, scrolls to the saved "listIndex", and
     * then runs any pending autoplay. It returns early when there is no list view.
     */
    private void refreshPlaylistView()
    {
        SharedPreferences prefs;
        int listIndex;

        if( recyclerView == null ) return;
        startCacheSync();

        if( recyclerView.getAdapter() == null )
        {
            int rowLayout = R.layout.audio_list_row_audio447277;
            // The activity serves as the adapter's context, row-click listener and context-menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayout));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if( adapter != null )
                adapter.setPlaylist(playlist);
        }

        // The scroll position comes from the activity's own preferences, written by
        // savePlaylistPosition.
        prefs = Audio447277.this.getPreferences(MODE_PRIVATE);
        if( prefs != null )
        {
            listIndex = prefs.getInt("listIndex", 0);
            if( layoutManager != null )
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if( playlist != null && audioService != null )
        {
            boolean isItemPlaying = false;
            // Autoplay runs only when the service is stopped, or paused on another playlist. For
            // example, with the service paused on this same list, playback is left as it is and
            // the request is still used up.
            if( autoPlayTrack >= 0 )
            {
                isItemPlaying = playlist.isSameAs(audioService.getPlaylist());

                if( audioService.isStopped() || (audioService.isPaused() && !isItemPlaying) )
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else
            {
                // Nothing is pending, so nothing is played.
                if( !autoPlayPending ) return;

                isItemPlaying = playlist.isSameAs(audioService.getPlaylist());

                if( audioService.isStopped() || (audioService.isPaused() && !isItemPlaying) )
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the progress shown while it is looked up.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog psd;
        Dialog dlg;

        switch( id )
        {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .create();

                return( dlg );

            case 3:
                psd = new ProgressDialog(this);
                psd.setMessage(getString(R.string.getting_track_info));
                psd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes dialog 3, so it is
                // created afresh next time. With no task running, the cancel does nothing further.
                psd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if( pendingTask != null )
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return( psd );

            default:
                return( super.onCreateDialog(id) );
        }
    }

    /**
     * Case 2 fills the info view from the trackInfo fields, and case 3 starts the lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch( id )
        {
            case 2:
                // Only filled while the dialog is meant to show and its view exists.
                if( !showingTrackInfo || trackInfoView == null )
                    return;

                final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if( titleView != null )
                {
                    // An empty or missing title shows track_has_no_title instead.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream info, description) shows its heading,
                // divider and text together only when its value is non-empty; otherwise all three
                // are hidden.
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if( artistHeadingView != null )
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if( artistLineView != null )
                        artistLineView.setVisibility(View.VISIBLE);
                    if( artistTextView != null )
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if( artistHeadingView != null )
                        artistHeadingView.setVisibility(View.GONE);
                    if( artistLineView != null )
                        artistLineView.setVisibility(View.GONE);
                    if( artistTextView != null )
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if( albumHeadingView != null )
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if( albumLineView != null )
                        albumLineView.setVisibility(View.VISIBLE);
                    if( albumTextView != null )
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if( albumHeadingView != null )
                        albumHeadingView.setVisibility(View.GONE);
                    if( albumLineView != null )
                        albumLineView.setVisibility(View.GONE);
                    if( albumTextView != null )
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if( yearHeadingView != null )
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if( yearLineView != null )
                        yearLineView.setVisibility(View.VISIBLE);
                    if( yearTextView != null )
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if( yearHeadingView != null )
                        yearHeadingView.setVisibility(View.GONE);
                    if( yearLineView != null )
                        yearLineView.setVisibility(View.GONE);
                    if( yearTextView != null )
                        yearTextView.setVisibility(View.GONE);
                }

                View scHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView scTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if( scHeadingView != null )
                        scHeadingView.setVisibility(View.VISIBLE);
                    if( scLineView != null )
                        scLineView.setVisibility(View.VISIBLE);
                    if( scTextView != null )
                    {
                        scTextView.setText(trackInfoShoutcast);
                        scTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if( scHeadingView != null )
                        scHeadingView.setVisibility(View.GONE);
                    if( scLineView != null )
                        scLineView.setVisibility(View.GONE);
                    if( scTextView != null )
                        scTextView.setVisibility(View.GONE);
                }

                View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if( descHeadingView != null )
                        descHeadingView.setVisibility(View.VISIBLE);
                    if( descLineView != null )
                        descLineView.setVisibility(View.VISIBLE);
                    if( descTextView != null )
                    {
                        descTextView.setText(trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if( scrollView != null )
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; an earlier scrollTo could be clamped to the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if( descHeadingView != null )
                        descHeadingView.setVisibility(View.GONE);
                    if( descLineView != null )
                        descLineView.setVisibility(View.GONE);
                    if( descTextView != null )
                        descTextView.setVisibility(View.GONE);
                }

                break;

            case 3:
                final AudioItem sourceItem = pendingItem;
                if( sourceItem != null )
                {
                    // Live streams get an HTML info lookup only when the uri differs from
                    // lastBadHtml; otherwise the info shows right away with an empty result.
                    if( sourceItem.type.isLiveStream() )
                    {
                        if( isNewBadHtml(sourceItem.uri) )
                        {
                            pendingItem = sourceItem;
                            HtmlInfoTask task = new HtmlInfoTask(new Audio447277LookupListener(this, sourceItem));
                            pendingTask = task;
                            task.execute(new String[] { sourceItem.uri });
                        }
                        else
                        {
                            showTrackInfo(sourceItem, LoadResult.empty());
                        }
                    }
                    else
                    {
                        AssetFileDescriptor afd;
                        String uri;

                        pendingItem = sourceItem;
                        TrackInfoCallback callback = new Audio447277TrackInfoCallback(this, sourceItem);

                        // Asset tracks are opened from the app's assets, prefixed by the playlist
                        // folder when there is one. Other tracks are read for metadata by uri.
                        if( sourceItem.isAsset() )
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try
                            {
                                uri = sourceItem.uri;
                                String folder = playlist.folder;
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3";
                                // an empty folder leaves the uri as it is.
                                if( folder != null && (!"".equals(folder)) )
                                    uri = folder + "/" + uri;
                                afd = Audio447277.this.getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch( IOException e )
                            {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if( handler != null )
                                {
                                    handler.post(new Audio447277ShowTrackInfoRunnable(this, sourceItem));
                                }
                            }
                        }
                        else
                        {
                            MetadataTask task = new MetadataTask(callback);
                            pendingTask = task;
                            uri = sourceItem.uri;
                            task.execute(new String[] { uri });
                        }
                    }
                }
                else
                {
                    // With no item parked, the progress dialog is removed on the next pass of the
                    // main loop, saying the info could not be had.
                    showingTrackInfo = false;
                    if( handler != null )
                    {
                        handler.post(new Audio447277ToastRunnable(this));
                    }
                }

                break;
        }
    }

    // The steps every lookup takes before it shows dialog 2; the track-info helpers call them.
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoTask()
    {
        pendingTask = null;
    }

    void clearPendingTrackInfo()
    {
        pendingItem = null;
    }

    /**
     * Called by the lookup helpers when results are ready. It clears the lookup state at once,
     * then on the handler's thread replaces dialog 3 with dialog 2 filled from the item and
     * result.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        pendingTask = null;
        pendingItem = null;

        if( handler != null )
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String systemProperty;
                    removeDialog(3);

                    String scInfo;
                    // A null or empty result gives just the item title and no stream section.
                    if( result == null || result == LoadResult.empty() )
                    {
                        trackInfoTitle = item.title;
                        scInfo = "";
                    }
                    else
                    {
                        systemProperty = System.getProperty("line.separator");
                        // A song title is appended after a blank line; for example, item "Radio"
                        // with song "Tune" gives "Radio", an empty line, then "Tune".
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + systemProperty + systemProperty + result.getSongTitle() : item.title;

                        // Stream info is five lines: online or offline (any non-zero serverStatus
                        // counts as online), current and unique listeners, peak, maximum, and
                        // bitrate.
                        scInfo = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + systemProperty +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + systemProperty +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + systemProperty +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + systemProperty +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = scInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A toolbar colour of -1 keeps the previous background; the accent, including -1, is passed on
     * to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int newAccentColor)
    {
        if( newToolbarColor != -1 )
        {
            LinearLayout layout;

            toolbarColor = newToolbarColor;

            layout = (LinearLayout)findViewById(R.id.music_controls);
            if( layout != null )
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(newAccentColor);
    }

    /**
     * Primary colour is the accent, or with -1 the primary colour of the toolbar theme. Secondary
     * is derived from primary through the same theme, or equals primary when the theme attribute
     * is missing. Transport controls take primary and the mode icons take secondary.
     */
    private void applyToolbarTheme(int newAccentColor)
    {
        ImageView imgView;
        TextView tv;

        if( newAccentColor == -1 )
        {
            int themeToolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // Without the theme attribute, primaryColor keeps its earlier value, which starts as
            // ThemeUtils.DEFAULT_COLOR.
            if( themeToolbarId != 0 )
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeToolbarId));
            }
        }
        else
        {
            primaryColor = newAccentColor;
        }

        secondaryColor = primaryColor;
        int themeToolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if( themeToolbarId != 0 )
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeToolbarId), primaryColor);
        }

        imgView = (ImageView)findViewById(R.id.play);
        if( imgView != null )
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imgView = (ImageView)findViewById(R.id.pause);
        if( imgView != null )
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.track_title);
        if( tv != null )
            tv.setTextColor(primaryColor);

        tv = (TextView)findViewById(R.id.time_current);
        if( tv != null )
            tv.setTextColor(primaryColor);

        imgView = (ImageView)findViewById(R.id.prev);
        if( imgView != null )
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imgView = (ImageView)findViewById(R.id.next);
        if( imgView != null )
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imgView = (ImageView)findViewById(R.id.indicator_shuffle);
        if( imgView != null )
            imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imgView = (ImageView)findViewById(R.id.indicator_repeat);
        if( imgView != null )
            imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);
        if( tv != null )
            tv.setTextColor(primaryColor);
    }


    /**
     * SHUFFLE only retints the current drawable with primary. Every other mode resets the shuffle
     * drawable and tints it secondary.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);

        if( btn == null ) return;

        switch( mode )
        {
            case SHUFFLE:
                btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Turning shuffle on reorders the local playlist. The service's list is shuffled too unless it
     * already shares order with the local one, or is shuffled on its own when there is no local
     * playlist. The mode is persisted, and a toast appears for non-empty messages.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if( playlist != null )
        {
            playlist.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if( serviceList != null )
        {
            serviceList.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                if( (playlist != null ? !serviceList.sharesOrderWith(playlist) : true) )
                    serviceList.shuffle();
            }
        }

        updateShuffleIcon(mode);
        prefs = getPrefs();
        if( prefs != null )
        {
            editor = prefs.edit();
            if( editor != null )
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode reads the new value.
                editor.commit();
            }
        }

        if( msg != null && msg.length() > 0 )
            showToast(msg);
    }

    /**
     * ALL_TRACKS and ONE_TRACK are tinted primary, with the repeat-one drawable for ONE_TRACK. OFF
     * and any other mode use the plain drawable tinted secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);

        if( btn == null ) return;

        switch( mode )
        {
            case ALL_TRACKS:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                btn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The service receives the mode through its setter, while the local playlist's field is set
     * directly; both then match the stored preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if( audioService != null )
            audioService.setRepeatMode(mode);

        if( playlist != null )
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if( msg != null && msg.length() > 0 )
            showToast(msg);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is visible it is pinned to the action bar with its icon; otherwise the item
        // is removed.
        if( shareMenuVisible )
        {
            MenuItem item = menu.findItem(R.id.share);
            if( item != null )
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( item != null )
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when refreshAvailable is true, and a spin requested before
        // the menu existed starts now.
        if( refreshAvailable )
        {
            refreshItem = menu.findItem(R.id.refresh);
            if( refreshSpinning )
                startRefreshSpin();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; any repeat mode
     * other than ALL_TRACKS or ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Playlist.RepeatMode mode;
        SubMenu subMenu;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if( item != null )
        {
            subMenu = item.getSubMenu();
            if( subMenu != null )
            {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if( subItem != null )
                    subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if( item != null )
        {
            subMenu = item.getSubMenu();
            if( subMenu != null )
            {
                mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch( mode )
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if( subItem != null )
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id;

        boolean consumed = false;

        id = item.getItemId();
        switch( id )
        {
            // With a loaded track, the share text is "listening to" plus the service title
            // (skipping no_track), followed by its shareable uri. Otherwise it describes the
            // playlist's current item. Empty text falls back to the app title.
            case R.id.share:
                String currentTrack = "";

                if( audioService != null && audioService.isTrackLoaded() )
                {
                    String serviceTitle = audioService.getNowPlayingText();
                    if( serviceTitle != null && serviceTitle.length() > 0 &&
                            (!serviceTitle.equals(getString(R.string.no_track))) )
                    {
                        currentTrack = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if( track != null && track.hasShareableUri() )
                    {
                        if( currentTrack.length() > 0 ) currentTrack += " ";
                        currentTrack += track.uri;
                    }
                }
                else
                {
                    if( playlist != null && playlist.getCurrentIndex() != -1 )
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        currentTrack = describeTrack(audioItem);
                    }
                }

                if( currentTrack.length() == 0 )
                    currentTrack = getString(R.string.listening_to, AppTitles.getTitle(Audio447277.this, appTitleId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(intent);
                consumed = true;
                break;

            case R.id.stop:
                {
                    if( audioService != null )
                    {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio447277.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    consumed = true;
                }
                break;

            // The shuffle choices leave consumed false, so the superclass still receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices take effect only when a playlist exists; without one they go on to
            // the superclass.
            case R.id.repeat_mode_off:
                if( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.goto_current_track:
                // This action only shows the no_current_track message.
                Toast.makeText(Audio447277.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.refresh:
                {
                    // The scroll position is saved before expanding so refreshPlaylistView can
                    // return to it.
                    savePlaylistPosition();
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                consumed = true;
                break;
        }

        return( consumed || super.onOptionsItemSelected(item) );
    }

    @Override
    protected void onDestroy()
    {
        // The lookup task is cancelled so it does not call back into a destroyed activity.
        if( pendingTask != null )
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is running; its presence makes onCreate
        // treat the restart as restoring track info.
        if( pendingItem != null )
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; the text
        // fields are saved either way.
        if( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return( super.onRetainCustomNonConfigurationInstance() );
    }

    /**
     * Binds the playback service with the START action unless a bind is done or under way, binds
     * the cache service, registers each receiver once (onStop clears them), and syncs the
     * controls.
     */
    @Override
    protected void onStart()
    {
        Intent intent;
        IntentFilter filter;

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;
            intent = new Intent("com.mivorio.dev761171.app872583.audio.action.START", null, Audio447277.this, AudioService.class);
            intent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection has no binding-in-progress flag, so only a completed bind prevents
        // another bindService here.
        if( !cacheBound )
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if( audioServiceReceiver == null )
        {
            filter = new IntentFilter("com.mivorio.dev761171.app872583.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev761171.app872583.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev761171.app872583.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev761171.app872583.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev761171.app872583.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if( ringtoneReceiver == null )
        {
            filter = new IntentFilter("com.mivorio.dev761171.app872583.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev761171.app872583.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null )
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if( playlistReceiver == null )
        {
            filter = new IntentFilter("com.mivorio.dev761171.app872583.Audio447277.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev761171.app872583.Audio447277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev761171.app872583.Audio447277.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev761171.app872583.Audio447277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev761171.app872583.Audio447277.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null )
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Fills the controls from whatever state is known now; onServiceConnected runs it again
        // once the service arrives.
        updatePlaybackState();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) becoming 0, and when there is a
     * playlist, also the player state and current track index.
     */
    private void savePlaylistPosition()
    {
        if( layoutManager == null ) return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if( listIndex == -1 )
            listIndex = 0;

        SharedPreferences prefs = Audio447277.this.getPreferences(MODE_PRIVATE);
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putInt("listIndex", listIndex);
                if( playlist != null )
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on every pause keeps the position current for refreshPlaylistView in this or a
        // later instance.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent is answered by the shared checker using the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Reuses one Toast, so rapid mode changes replace the previous message instead of queueing new
     * ones.
     */
    private void showToast(String msg)
    {
        if( msg != null && msg.length() > 0 )
        {
            if( toast == null )
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if( toast != null )
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Returns listening_to filled with the description, or "" when there is none. Album, artist
     * and year follow the title in parentheses, skipping empty ones: title "T", no album,
     * artist "B" and year "C" give "T (B, C)". A shareable uri is appended after a space.
     * Without a title, only the uri is used.
     */
    private String describeTrack(AudioItem item)
    {
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        String describe = "";
        String title;
        String album;
        String artist;
        String year;

        if( item != null )
        {
            title = item.title;
            if( title != null && title.length() > 0 )
            {
                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;

                if( hasAlbum || hasArtist || hasYear )
                {
                    String details = title + " (";
                    if( hasAlbum )
                    {
                        details += album;
                        if( hasArtist )
                            details += ", " + artist;
                        if( hasYear )
                            details += ", " + year;
                    }
                    else if( !hasArtist )
                    {
                        if( hasYear )
                            details += year;
                    }
                    else
                    {
                        details += artist;
                        if( hasYear )
                            details += ", " + year;
                    }
                    title = details + ")";
                }

                // A shareable uri is appended after one space; for example title "T" with album
                // "A" and year "C" gives "T (A, C) uri".
                describe = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                if( item.uri != null && item.uri.length() > 0 )
                    describe = item.uri;
            }
        }

        return( describe.length() > 0 ? getString(R.string.listening_to, describe) : "" );
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all receivers, and drops cached views so
     * onStart and later calls look them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if( playlistExpandable && !Audio447277_PlaylistManager.isSavingOrExpanding(Audio447277.this) )
            savePlaylist();

        if( cacheTask != null )
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even while a bind is still in progress, and clears both flags so onStart binds
        // afresh.
        if( serviceBound || serviceBinding )
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if( cacheBound )
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }

        if( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on the next use, because the layout may be rebuilt
        // before the next onStart.
        trackTitleView = null;
        seekBar = null;

        // Stops the spinner and the blink so neither keeps running while the activity is not
        // visible.
        stopRefreshSpin();
        stopBlinking();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
