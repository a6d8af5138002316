/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each result through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can query progress through
 * readStatus and the is… helpers without holding an instance. The playlist made by a successful
 * load or expand is kept in a static field shared across service instances, and expand and save
 * both read it, so a load or setLoadedPlaylist must come first. Cancel intents are handled in
 * onStartCommand on the main thread, which sets flags that the running job checks after loading or
 * expanding.
 */
package com.mivorio.dev761171.app872583;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio447283_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the last status under the STATUS key.
     */
    private final static String PREFS_NAME = "com.mivorio.dev761171.app872583.Audio447283.PlaylistManager";
    private final static String STATUS = "STATUS";

    /**
     * Static, so it outlives the service instance; it is replaced only after a load or expand
     * produces a non-null playlist.
     */
    private static Playlist loadedPlaylist = null;

    static Playlist getLoadedPlaylist(){
      return loadedPlaylist;
    }

    /**
     * Broadcast action names are built from ACTION_PREFIX plus ".broadcast", so they all start
     * with the returned string.
     */
    public static String getActionPrefix(){
      return ACTION_PREFIX + ".";
    }

    static void setLoadedPlaylist(Playlist playlist){
      loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; the stored text must be a PlaylistStatus
     * constant name, as setStatus writes it, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
      PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if(null != sp && sp.contains(STATUS)) {
          theStatus = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return theStatus;
    }

    private final static String ACTION_PREFIX = "com.mivorio.dev761171.app872583.Audio447283.PlaylistManager";
    private final static String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private final static String EXTRA_PREFIX_STR = "com.mivorio.dev761171.app872583.PlaylistManager";
    private final static String EXTRA_MAX_AGE_MILLISECS_STR =  EXTRA_PREFIX_STR + ".extra.MAX_AGE_MILLISECS";
    protected final static String EXTRA_FILENAME = EXTRA_PREFIX_STR + ".extra.FILENAME";
    protected final static String EXTRA_STATUS = EXTRA_PREFIX_STR + ".extra.STATUS";
    protected final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_STR + ".extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX_STR + ".extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX_STR + ".extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX_STR + ".extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX_STR + ".extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX_STR + ".extra.SAVE_AFTER_EXPANDING";

    private final static String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio447283_PlaylistManager() {
      super("Audio447283_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String fileName){

      Intent intent = new Intent(ACTION_LOAD, null, context, Audio447283_PlaylistManager.class);

      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS_STR, 0L);

      return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or an exception, and sets the matching status for
     * each case except cancel, which leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

      Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();

      if(loader == null) return playlist;

      try {
        // The clock is read before the load, so the age is measured from when loading began.
        long currentTimeMillis = System.currentTimeMillis();
        loader.load(this, fileName);
        if(loader.isCancelled() || loader.hasFailed()){
          if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms earlier, the age
        // exceeds the limit and the result is STALE; a timestamp later than now gives a negative
        // age, which also counts as stale.
        long fileAgeMillis = currentTimeMillis - loader.timestamp;

        if(maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        playlist = loader.read(this);

        setStatus(PlaylistStatus.FRESH);

        // AudioService is told about the playlist before onHandleIntent stores it and sends the
        // loaded broadcast.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch(FileNotFoundException fileNotFoundException){
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException ioException){
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }


      return playlist;

    }

    /**
     * Null or empty input fails at once with ERROR_SAVING; on success the saved broadcast carries
     * the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName){

      if(playlist == null || fileName == null || "".equals(fileName)){
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
        return;
      }

      setStatus(PlaylistStatus.SAVING);

      // Replacing the loader field means a cancel that arrives now is aimed at this save loader,
      // though onDestroy leaves it alone while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);

      if(loader == null) return;

      try {
        loader.save(this, fileName);

        setStatus(PlaylistStatus.SAVED);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
      catch(IOException ioException){
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }

    }

    /**
     * The field is set first because broadcastError reads it, so a setStatus call just before
     * broadcastError puts the new status into the error extra; commit writes synchronously, so
     * readStatus sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if(null != sp) {
        SharedPreferences.Editor editor = sp.edit();
        if(null != editor) {
          editor.putString(STATUS, status.name());
          editor.commit();
        }
      }
    }

    private void broadcastError(String fileName, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if(fileName != null){
      broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
      }
      if(playlistId != null){
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any
     * ContextWrapper without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

      // A load or read in progress is marked cancelled when the service is torn down, but a save
      // is allowed to continue.
      if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())){
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(expander != null && (expander.isRunning() || expander.isPending())){
        expander.cancel();
      }

      super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

      String action = intent != null ? intent.getAction() : null;

      if (intent == null) {
        return;
      }

      if (ACTION_LOAD.equals(action)) {

        setStatus(PlaylistStatus.LOADING);

        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra means a one-day limit; 0 or a negative value skips the age check.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_STR, android.text.format.DateUtils.DAY_IN_MILLIS);

        if(fileName == null || "".equals(fileName)){
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }

        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

        // This comes before the null check because loadPlaylist also returns null when cancelled,
        // and that case must report CANCELLED_LOADING instead of a not-loaded broadcast.
        if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }

        if(playlist != null) {

            if(playlist != null) {

              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              loadedPlaylist = playlist;

              broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else {

            // The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

            broadcastManager.sendBroadcast(broadcastIntent);
        }

      } else if (ACTION_EXPAND.equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);

        // Expansion works on the shared static playlist, so an earlier load or setLoadedPlaylist
        // is required.
        Playlist inputPlaylist = loadedPlaylist;
        Playlist outputPlaylist = null;

        if(inputPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // All four extras must hold string-array resource ids; the default of 0 is not a valid id,
        // and getStringArray throws Resources.NotFoundException for it.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        String outputFileName = intent.getStringExtra(EXTRA_FILENAME);
        // A null file name passes this test, and savePlaylist then reports ERROR_SAVING; an empty
        // name turns saving off.
        boolean saveAfterExpanding = !"".equals(outputFileName)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if(cancelled){

          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, inputPlaylist.id);
          outputPlaylist = null;
          return;

        } else if(inputPlaylist != null){

          Resources resources = getResources();

          if(resources != null){

            // The expander is stored in the field before the work starts so that a cancel from
            // onStartCommand or onDestroy can reach it.
            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
            if(expander == null) {
              outputPlaylist = null;
            } else {

              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);

              expander.author = inputPlaylist.author;
              expander.imageUrl = inputPlaylist.imageUrl;
              expander.description = inputPlaylist.description;
              expander.category = inputPlaylist.category;

              // The four arrays are passed in one fixed order: files, titles, descriptions, track
              // types.
              outputPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

            }
          }

        }

        // Expansion may have been cancelled from the main thread while addTracks or build ran;
        // this check keeps a cancelled result from being published.
        if(expander != null && expander.isCancelled()){
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, inputPlaylist.id);
          return;
        }

        if(outputPlaylist != null) {

          setStatus(PlaylistStatus.EXPANDED);

          // AudioService gets the expanded playlist before it replaces loadedPlaylist and before
          // the expanded broadcast is sent.
          AudioService.onPlaylistExpanded(outputPlaylist);

          if(outputPlaylist != null) {

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            loadedPlaylist = outputPlaylist;

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);

            broadcastManager.sendBroadcast(broadcastIntent);

          }

          // The save runs on the same worker thread after the expanded broadcast, so listeners
          // receive the expanded broadcast first and the saved or error broadcast after it.
          if(saveAfterExpanding){
            savePlaylist(outputPlaylist, outputFileName);
          }

        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, inputPlaylist.id);
        }


      } else if (ACTION_SAVE.equals(action)) {

        setStatus(PlaylistStatus.SAVING);

        // The shared static playlist is saved; if none is loaded, savePlaylist reports
        // ERROR_SAVING.
        Playlist playlist = loadedPlaylist;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, fileName);

      } else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread as soon as an intent arrives, so a cancel takes effect while the
      // worker is still busy with an earlier job.
      String action = intent != null ? intent.getAction() : null;

      if (intent != null && ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null) expander.cancel();
        stopSelf();
      }
      // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
    }

}
