/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The static currentPlaylist passes work between
 * them: a successful load or expand replaces it, expand reads it as its source, and save writes it
 * out. Every status change is committed to shared preferences, so the static status queries can
 * answer without a service instance. Cancel intents act at once in onStartCommand by flagging the
 * cancelled field, the loader and the expander, which the worker checks after each long step.
 */
package com.mivorio.dev761171.app872583;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio447267_PlaylistManager extends IntentService
{

    /**
     * All action and broadcast names begin with the string that getActionPrefix returns.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.action.SAVE";
    private static final String PREFS_STATE = "com.mivorio.dev761171.app872583.Audio447267.PlaylistManager";
    /**
     * Static, so it outlives service instances. It is set by a successful load, by expand and by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;

    public Audio447267_PlaylistManager()
    {
        super("Audio447267_PlaylistManager");
        cancelled = false;
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist. A load intent without this extra
     * gets one day instead.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio447267_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, cancelled, failed, missing or unreadable. Each of
     * these sets a status except cancel, which onHandleIntent reports itself.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                // The time is taken before loading, so load time does not count toward the age.
                // With a one-day limit (86,400,000 ms), a playlist saved two days earlier has an
                // age of 172,800,000 and is STALE; a timestamp in the future is stale too.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // A saved playlist older than the allowed age is not used
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before the caller broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled load returns null and leaves the status unchanged; a failed one is
                // ERROR_LOADING.
                if(loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getActionPrefix()
    {
        return "com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast without a
     * playlist id. On success the status is SAVED and PLAYLIST_SAVED carries the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if(playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader matters because onDestroy leaves it running while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit writes synchronously, so once this returns, the static queries in other components
     * see the new status.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so the status must be set first; every caller calls
     * setStatus before this.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as both loading and saving, because an expand can end in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // An active read or write is cancelled unless a save is running, so a save is never cut
        // off here.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if(ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME");
            // A missing extra gives a one-day limit; createLoadIntent puts 0 here to turn the
            // check off.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
            // This check runs after loading, so a cancel discards even a loaded playlist and
            // overwrites whatever status loadPlaylist set.
            if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if(loaded != null)
            {
                if(loaded != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = loaded;
                    broadcast.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", fileName);
                    broadcast.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else
            {
                // The status carried here is the one loadPlaylist set, such as STALE or NOT_FOUND.
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
        } else
        {
            if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already in currentPlaylist. Without one the result is
                // ERROR_EXPANDING with no id.
                Playlist sourcePlaylist = currentPlaylist;
                if(sourcePlaylist != null)
                {
                    String playlistId = sourcePlaylist.id;
                    // If an id extra is missing, 0 is used. No resource has id 0, so
                    // getStringArray then throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    Playlist playlist;
                    // Only an empty name turns saving off. With a null name the flag can still be
                    // true, and savePlaylist then reports ERROR_SAVING.
                    if("".equals(fileName))
                        saveAfterExpanding = false;
                    else
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                        return;
                    } else
                    if(sourcePlaylist != null)
                    {
                        Resources resources = getResources();
                        if(resources == null)
                        {
                            playlist = null;
                        } else
                        {
                            Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            // The expander is stored before the build so that onStartCommand and
                            // onDestroy can cancel it while tracks are added.
                            expander = playlistexpander;
                            playlist = null;
                            if(playlistexpander != null)
                            {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                playlistexpander.description = sourcePlaylist.description;
                                playlistexpander.author = sourcePlaylist.author;
                                playlistexpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistexpander.link = sourcePlaylist.link;
                                playlist = playlistexpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else
                    {
                        playlist = null;
                    }
                    // This check comes after the build, so a cancel during addTracks or build
                    // throws away the result.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);
                        if(playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs in the same intent after the EXPANDED broadcast and moves
                        // the status on to SAVING, then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(playlist, fileName);
                            return;
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else
            if(ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever the last load, expand or setCurrentPlaylist left in
                // currentPlaylist. A null playlist gives ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME"));
                return;
            } else
            if(ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread as each intent arrives, before it is queued, so a cancel can
     * reach work already running. The cancel intent is still queued afterward, and onHandleIntent
     * does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
