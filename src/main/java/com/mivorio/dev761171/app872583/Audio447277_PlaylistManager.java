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

/** An {@link IntentService} implementation that asynchronously manages {@link Playlist Playlists}. */
public class Audio447277_PlaylistManager extends IntentService {

	/** A prefix used with constants used as custom actions in intents */
	private static final String ACTION_PREFIX = "com.mivorio.dev761171.app872583.Audio447277.PlaylistManager.";

	/** A constant used as a custom action in a broadcast {@link Intent} that's sent after a playlist has been loaded */
	public static final String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/** A constant used as a custom action in a broadcast {@link Intent} that's sent after a playlist could not be loaded */
	public static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/** A constant used as a custom action in a broadcast {@link Intent} that's sent after an already loaded playlist has been expanded */
	public static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/** A constant used as a custom action in a broadcast {@link Intent} that's sent after a playlist has been saved */
	public static final String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/** A constant used as a custom action in a broadcast {@link Intent} that's sent after an error occurs during loading, expanding or saving */
	public static final String PLAYLIST_ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";

	/** A constant used as a custom extra in a broadcast {@link Intent} for the status that's returned when an error occurs */
	public static final String STATUS_EXTRA = "com.mivorio.dev761171.app872583.PlaylistManager.extra.STATUS";

	/** A constant for a custom action used in an {@link Intent} that instructs the service to load a Playlist */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/** A constant for a custom action used in an {@link Intent} that instructs the service to expand the Playlist that's already been loaded */
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/** A constant for a custom action used in an {@link Intent} that instructs the service to save the most recently loaded or expanded Playlist */
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/** A constant for a custom action used in an {@link Intent} that instructs the service to cancel an in-progress op */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/** A constant used as the key for a custom extra within an {@link Intent} that specfies the age of the playlist above which it should be treated as out-of-dated. */
	public static final String MAX_AGE_EXTRA = "com.mivorio.dev761171.app872583.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** A constant used as the key for a custom extra within an {@link Intent} that specfies the resource ID of the array of files to be used for expanding a Playlist. */
	public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev761171.app872583.PlaylistManager.extra.FILES_RES_ID";

	/** A constant used as the key for a custom extra within an {@link Intent} that specfies the resource ID of the array of titles to be used for expanding a Playlist. */
	public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev761171.app872583.PlaylistManager.extra.TITLES_RES_ID";

	/** A constant used as the key for a custom extra within an {@link Intent} that specfies the resource ID of the array of track descriptions to be used for expanding a Playlist. */
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev761171.app872583.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** A constant used as the key for a custom extra within an {@link Intent} that specfies the resource ID of the array of track types to be used for expanding a Playlist. */
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev761171.app872583.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** A constant used as the key for a custom extra within an {@link Intent} that specifies whether the Playlist should be saved immediately after being expanded. */
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev761171.app872583.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** A constant used as the key for a custom extra within all {@link Intent Intents} that specifies the path to the file where the Playlist should be loaded/saved. */
	public static final String FILENAME_EXTRA = "com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME";

	/** A constant used as the key for a custom extra within all {@link Intent Intents} that specifies the ID of the Playlist that was modified. */
	public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev761171.app872583.PlaylistManager.extra.PLAYLIST_ID";

	/** The age of a playlist in milliseconds above which it should be treated as stale and reloaded (1 day) */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

	/** The current {@link Playlist} */
	private static Playlist currentPlaylist;

	/** A volatile {@link PlaylistStatus} representing the current status of the service */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The volatile cancelled flag, set when a cancel request is received */
	private volatile boolean cancelled;

	/** The volatile {@link Playlist.PlaylistLoader} */
	private volatile Playlist.PlaylistLoader loader;

	/** The volatile {@link Playlist.PlaylistExpander} */
	private volatile Playlist.PlaylistExpander expander;

	/** The {@link LocalBroadcastManager} used for sending broadcasts about playlist operations. */
	private LocalBroadcastManager broadcastManager;

	/** Creates the service, naming its worker thread after the class. */
	public Audio447277_PlaylistManager() {
		// The name is given to the worker thread; IntentService runs one intent at a time on it,
		// in arrival order.
		super(Audio447277_PlaylistManager.class.getSimpleName());
	}

	/** Initializes the service. */
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so only receivers inside this app get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Cancels in-progress work before the service is destroyed. */
	@Override
	public void onDestroy() {
		// If a loader is in-progress then cancel it
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			// A loader is not cancelled while the status is SAVING, so a write already under way
			// runs on.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// If an expander is in-progress then cancel it
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/** Gets the custom action prefix. */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/** Gets the saved status. */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is kept in SharedPreferences so callers can read it without a service
		// instance. This file name must match the one in setStatus.
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev761171.app872583.Audio447277.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// A stored name that is not a PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/** Gets the current {@link Playlist}. */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist is shared by every caller and outlives the service while the
		// process lives.
		return currentPlaylist;
	}

	/** Sets the current {@link Playlist}. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Returns true if the currently loaded Playlist is being expanded. */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/** Returns true if the currently loaded Playlist is being loaded or expanded. */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Returns true if the currently loaded Playlist is being saved or expanded. */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Saves the {@link PlaylistStatus} in the application's settings. */
	private void setStatus(final PlaylistStatus status) {
		// The field is set first because broadcastError and the not-loaded reply read it. commit()
		// writes at once on the worker thread, before any broadcast that follows.
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev761171.app872583.Audio447277.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread, so a cancel takes effect at once rather than waiting behind the
		// operation in progress. The intent is null when the system restarts the service.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio447277_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Volatile because it is written here on the main thread and read on the worker
				// thread.
				cancelled = true;
				// If a loader is in-progress then cancel it
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// If an expander is in-progress then cancel it
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued through super, so it reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/** Handles the requested {@link Intent}. */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio447277_PlaylistManager.ACTION_LOAD.equals(action)) {
				processLoadRequest(intent);
			}
			else if (Audio447277_PlaylistManager.ACTION_EXPAND.equals(action)) {
				processExpandRequest(intent);
			}
			else if (Audio447277_PlaylistManager.ACTION_SAVE.equals(action)) {
				processSaveRequest(intent);
			}
			else if (Audio447277_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/** Loads the requested {@link Playlist} using the supplied {@link Intent} and broadcasts the result. */
	private void processLoadRequest(final Intent intent) {
		// Load the playlist from the source file
		setStatus(PlaylistStatus.LOADING);
		Playlist playlist = null;
		final String filename = intent.getStringExtra(Audio447277_PlaylistManager.FILENAME_EXTRA);
		final long maxAgeMillis = intent.getLongExtra(Audio447277_PlaylistManager.MAX_AGE_EXTRA, Audio447277_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
		// A null or empty filename reports ERROR_LOADING without creating a loader.
		if (filename != null && !"".equals(filename)) {
			playlist = loadPlaylist(filename, maxAgeMillis);
		}
		else {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		// Checked after loading, so a cancel during the read gives CANCELLED_LOADING and the
		// playlist read is dropped, not made current.
		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}
		if (playlist != null) {
			if (playlist != null) {
				final Intent reply = new Intent();
				reply.setAction(Audio447277_PlaylistManager.PLAYLIST_LOADED_ACTION);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced only on a load that succeeded and was not
				// cancelled. It is set before sending, so receivers see it.
				Audio447277_PlaylistManager.currentPlaylist = playlist;
				reply.putExtra(Audio447277_PlaylistManager.FILENAME_EXTRA, filename);
				reply.putExtra(Audio447277_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);
				broadcastManager.sendBroadcast(reply);
			}
		}
		else {
			final Intent reply = new Intent();
			reply.setAction(Audio447277_PlaylistManager.PLAYLIST_NOT_LOADED_ACTION);
			reply.addCategory(Intent.CATEGORY_DEFAULT);
			// Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
			reply.putExtra(Audio447277_PlaylistManager.STATUS_EXTRA, status.name());
			reply.putExtra(Audio447277_PlaylistManager.FILENAME_EXTRA, filename);
			broadcastManager.sendBroadcast(reply);
		}
	}

	/** Loads the {@link Playlist} from the specified playlist file, {@code playlistFilename}. */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillis) {
		// Held in a field so onStartCommand and onDestroy can cancel it from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		Playlist playlist = null;
		// Taken before open, so the age is measured from when the request started.
		final long now = System.currentTimeMillis();
		try {
			loader.load(this, playlistFilename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			final long age = now - loader.timestamp;
			// A maxAgeMillis of 0 or less turns the check off. A timestamp in the future counts as
			// stale. With the 1-day default, a file written 25 hours ago has an age of 90,000,000
			// ms, which is over 86,400,000, so it is STALE and is not read.
			if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException ex) {
			// This catch must come before IOException, since FileNotFoundException is a subclass
			// of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/** Expands the requested {@link Playlist} using the supplied {@link Intent}. */
	private void processExpandRequest(final Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);
		final String expandedPlaylistId;
		final int filesResId;
		final int titlesResId;
		final int descriptionsResId;
		final int typesResId;
		final String expandedFilename;
		Playlist expandedPlaylist = null;
		final boolean saveExpandedPlaylist;
		// A local copy, so the static field can be reassigned further down without changing what
		// is being expanded.
		final Playlist currentPlaylist = Audio447277_PlaylistManager.currentPlaylist;
		if (currentPlaylist != null) {
			expandedPlaylistId = currentPlaylist.id;

			// A missing extra defaults to 0, which is not a valid resource ID. getStringArray
			// throws Resources.NotFoundException for it.
			filesResId = intent.getIntExtra(Audio447277_PlaylistManager.FILES_RES_ID_EXTRA, 0);
			titlesResId = intent.getIntExtra(Audio447277_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
			descriptionsResId = intent.getIntExtra(Audio447277_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);
			typesResId = intent.getIntExtra(Audio447277_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);
			expandedFilename = intent.getStringExtra(Audio447277_PlaylistManager.FILENAME_EXTRA);

			// A save needs the flag and a filename that is not empty. A null filename gets past
			// this check, but savePlaylist then reports ERROR_SAVING.
			saveExpandedPlaylist = !"".equals(expandedFilename) && intent.getBooleanExtra(Audio447277_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			}
			else if (currentPlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
					// Held in a field so a cancel on the main thread can reach it.
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					if (expander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(typesResId);
						// Copies the playlist's metadata so the expanded playlist keeps it.
						expander.description = currentPlaylist.description;
						expander.author = currentPlaylist.author;
						expander.imageUrl = currentPlaylist.imageUrl;
						expander.category = currentPlaylist.category;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		// A cancel during expansion drops the result and reports CANCELLED_EXPANDING with the id
		// of the original playlist.
		if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, expandedPlaylistId);
			return;
		}
		if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);
			if (expandedPlaylist != null) {
				final Intent reply = new Intent();
				reply.setAction(Audio447277_PlaylistManager.PLAYLIST_EXPANDED_ACTION);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				// Installed before sending so a receiver calling getCurrentPlaylist sees the
				// expanded playlist.
				Audio447277_PlaylistManager.currentPlaylist = expandedPlaylist;
				reply.putExtra(Audio447277_PlaylistManager.PLAYLIST_ID_EXTRA, expandedPlaylist.id);
				broadcastManager.sendBroadcast(reply);
			}
			if (saveExpandedPlaylist) {
				// The save runs on the same worker thread after the expanded broadcast. Receivers
				// then get PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
				savePlaylist(expandedPlaylist, expandedFilename);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, expandedPlaylistId);
		}
	}

	/** Saves the current {@link Playlist} to the file named in the supplied {@link Intent}. */
	private void processSaveRequest(final Intent intent) {
		setStatus(PlaylistStatus.SAVING);
		final String filename = intent.getStringExtra(Audio447277_PlaylistManager.FILENAME_EXTRA);
		// Saves whatever playlist is current when this intent is handled. A null playlist reports
		// ERROR_SAVING.
		savePlaylist(Audio447277_PlaylistManager.currentPlaylist, filename);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field's loader with one used for writing. onDestroy does not cancel it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent reply = new Intent();
				reply.setAction(Audio447277_PlaylistManager.PLAYLIST_SAVED_ACTION);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				reply.putExtra(Audio447277_PlaylistManager.FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(reply);
				// Skips the error path below. Bad input or an IOException falls through to
				// ERROR_SAVING.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status sent is the in-memory field, so setStatus must be called first. The filename and
	 * id extras are left out when null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent reply = new Intent();
		reply.setAction(Audio447277_PlaylistManager.PLAYLIST_ERROR_ACTION);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(Audio447277_PlaylistManager.STATUS_EXTRA, status.name());
		if (filename != null) {
			reply.putExtra(Audio447277_PlaylistManager.FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			reply.putExtra(Audio447277_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(reply);
	}

	/** Creates an {@link Intent} to load a playlist from the specified file {@code filename}. */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Names this class explicitly, so the intent can only start this service.
		final Intent intent = new Intent(Audio447277_PlaylistManager.ACTION_LOAD, null, context, Audio447277_PlaylistManager.class);
		intent.putExtra(Audio447277_PlaylistManager.FILENAME_EXTRA, filename);
		// 0 turns off the age check in loadPlaylist, so any saved file is loaded.
		intent.putExtra(Audio447277_PlaylistManager.MAX_AGE_EXTRA, 0L /* No age limit */);
		return intent;
	}
}
