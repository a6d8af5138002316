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

/**
 * Runs load, expand and save one intent at a time on the IntentService worker thread. Each status
 * change is persisted to SharedPreferences so the static isLoading/isSaving/getStatus calls can
 * read it from other components.
 */
public class Audio447267_PlaylistManager extends IntentService
{

    /**
     * Action and broadcast names all start with getActionPrefix(); keep them in step.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.action.SAVE";
    private static final String PREFS_STATE = "com.mivorio.dev761171.app872583.Audio447267.PlaylistManager";
    /**
     * Static, so it is shared process-wide. It is replaced only by a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while the
     * worker thread reads them.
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

    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio447267_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", s);
        // A max age of 0 disables the staleness check; without this extra, onHandleIntent defaults
        // to one day.
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String s, long l)
    {
        // A new loader is created per load, so cancel and onDestroy act on whichever load is
        // current.
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader playlistloader = loader;
        Playlist playlist = null;
        if(playlistloader != null)
        {
            PlaylistStatus playliststatus;
            try
            {
                long l1 = System.currentTimeMillis();
                loader.load(this, s);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // Age of the saved copy. A negative age (timestamp in the future) also counts
                    // as stale. E.g. a max age of 86400000 and an age of 90000000 give STALE and a
                    // null result.
                    long l2 = l1 - loader.timestamp;
                    // A saved playlist older than the allowed age is not used
                    if(l > 0L && (l2 < 0L || l2 > l))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled load returns null and leaves the status unchanged; a failed one is
                // ERROR_LOADING.
                if(loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                // A missing file is reported as NOT_FOUND, separately from read errors.
                playliststatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioexception1)
            {
                ioexception1.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playliststatus);
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    public static String getActionPrefix()
    {
        return "com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String s)
    {
        // A null playlist or a null or empty filename reports ERROR_SAVING without touching the
        // loader.
        if(playlist == null || s == null || "".equals(s))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", s);
                broadcastManager.sendBroadcast(intent);
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(s, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so readers of the preferences see the new status as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.STATUS", status.name());
        if(s != null)
            intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", s);
        if(s1 != null)
            intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.PLAYLIST_ID", s1);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        // EXPANDING counts as loading, and as saving in isSaving below.
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. A running load is marked cancelled, and expansion
        // is cancelled.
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
        String s = intent.getAction();
        if(ACTION_LOAD.equals(s))
        {
            setStatus(PlaylistStatus.LOADING);
            String s8 = intent.getStringExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent.
            long l = intent.getLongExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(s8 == null || "".equals(s8))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s8, null);
                return;
            }
            Playlist playlist3 = loadPlaylist(s8, l);
            // Cancellation is checked even after a successful load. A cancelled run broadcasts
            // ERROR with CANCELLED_LOADING instead of PLAYLIST_LOADED.
            if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(s8, null);
                return;
            }
            if(playlist3 != null)
            {
                if(playlist3 != null)
                {
                    Intent intent3 = new Intent();
                    intent3.setAction("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent3.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist3;
                    intent3.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", s8);
                    intent3.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.PLAYLIST_ID", playlist3.id);
                    broadcastManager.sendBroadcast(intent3);
                }
            } else
            {
                Intent intent2 = new Intent();
                intent2.setAction("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS tells receivers why nothing loaded, e.g. STALE, NOT_FOUND or
                // ERROR_LOADING.
                intent2.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.STATUS", status.name());
                intent2.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", s8);
                broadcastManager.sendBroadcast(intent2);
                return;
            }
        } else
        {
            if(ACTION_EXPAND.equals(s))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once, so the whole expansion works from the same
                // source.
                Playlist sourcePlaylist = currentPlaylist;
                if(sourcePlaylist != null)
                {
                    String s1 = sourcePlaylist.id;
                    int i = intent.getIntExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = intent.getIntExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = intent.getIntExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int l1 = intent.getIntExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String s2 = intent.getStringExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME");
                    boolean flag;
                    String as[];
                    String as1[];
                    String as2[];
                    String as3[];
                    Playlist playlist;
                    // Only an empty filename turns off save-after-expand. A null one keeps the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    if("".equals(s2))
                        flag = false;
                    else
                        flag = intent.getBooleanExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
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
                            expander = playlistexpander;
                            playlist = null;
                            if(playlistexpander != null)
                            {
                                as = resources.getStringArray(i);
                                as1 = resources.getStringArray(j);
                                as2 = resources.getStringArray(k);
                                as3 = resources.getStringArray(l1);
                                playlistexpander.description = sourcePlaylist.description;
                                playlistexpander.author = sourcePlaylist.author;
                                playlistexpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistexpander.link = sourcePlaylist.link;
                                playlist = playlistexpander.addTracks(as, as1, as2, as3).build();
                            }
                        }
                    } else
                    {
                        playlist = null;
                    }
                    // A cancel that arrives during expansion discards the result.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, s1);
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
                            Intent intent1 = new Intent();
                            intent1.setAction("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent1.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                        // The save runs in the same worker pass, after the EXPANDED broadcast.
                        if(flag)
                        {
                            savePlaylist(playlist, s2);
                            return;
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, s1);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else
            if(ACTION_SAVE.equals(s))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If there is none, this gives ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME"));
                return;
            } else
            if(ACTION_CANCEL.equals(s))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // Cancel is handled here on the main thread because queued intents run one after another;
        // onHandleIntent would only see it after the current job ends. The intent is still passed
        // on, and onHandleIntent ignores it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // stopSelf leads to onDestroy, which cancels again anything still running.
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }
}
