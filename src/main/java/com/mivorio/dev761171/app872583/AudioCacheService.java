/*
 * A started and bound Android service that keeps a map of audio download items keyed by source
 * URI, with one map per named file, and reports every change through local broadcasts. Requests
 * come in as start-command actions or as direct calls through the binder. The actual work runs in
 * separate services: FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 * Their results come back as local broadcasts to four inner receivers, which update the active
 * map, the download counter and the foreground notification, then rebroadcast under AudioCache
 * actions. The active map `cache`, `currentFileName` and the static registry of maps by file name
 * are shared by all of these paths. onCreate must run before any request, because it creates the
 * broadcast manager and registers the receivers.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * background service for downloading/caching audio files
 */
public class AudioCacheService extends Service implements CacheServiceApi {
	/**
	 * Static, so it is shared by every instance and by other classes through getRegisteredCache.
	 * It is created lazily on the first registration with a non-empty key. Being a
	 * ConcurrentHashMap, it tolerates access from several threads.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry = null;

	/**
	 * Assigned in onCreate. Every broadcast this class sends and every receiver registration goes
	 * through it.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Name of the file whose items are in `cache`. Empty until setActiveFile picks a file.
	 * SAVE_CACHE and LOAD_CACHE fall back to it. Downloads are tagged with it, so receivers can
	 * tell whether a result belongs to the active map.
	 */
	private String currentFileName = "";
	/**
	 * Name of the save now running. startSaver refuses a second save of the same name until the
	 * saver receiver resets this to "".
	 */
	private String pendingSaveFile;
	/**
	 * Name of the plain load now running. startLoader refuses the same name again until a loader
	 * result resets this to "".
	 */
	private String pendingLoadFile;
	/**
	 * A file to load once the running save reports back. The saver receiver starts that load and
	 * then clears this field. startLoader and a plain LOADED result also clear it when they handle
	 * that name.
	 */
	private String nextFileName = "";
	/**
	 * URIs whose download was started here or reported as running. Set back to null whenever the
	 * last entry is removed, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads started by startDownload that have not yet finished, been cancelled or
	 * failed. Whenever a receiver brings it to zero or below, it is clamped to 0, the map is saved
	 * if it changed, and the foreground notification is removed.
	 */
	private int activeDownloads;

	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Stamped by every item status change and by each accepted load. Compared with lastSaveTime in
	 * hasChanged.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Set when a save starts. Copied into lastSaveTime only when that save reports SAVED.
	 */
	private long saveStartTime;

	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so each progress update rewrites only the text and the bar of the
	 * same notification.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Optional extra listener. It gets each item status change after the STATUS_CHANGE broadcast
	 * has gone out, and it may be null.
	 */
	private CacheServiceApi.StatusCallback statusListener;

	/**
	 * Delete callback given to every map this service makes active. A handled deletion is
	 * broadcast as DELETED. Otherwise an ERROR is broadcast carrying a localized message with the
	 * path.
	 */
	private AudioCacheMap.CacheDeleteCallback cacheDeleteListener = (key, path, handled) -> {
		if (handled) {
			broadcastDeleted(key, path);
		} else {
			broadcastError(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Map present from construction. onCreate keeps it unless it is null or EMPTY, and attaches
	 * the status listener to it.
	 */
	AudioCacheMap cache = new AudioCacheMap(cacheDeleteListener);

	/**
	 * Status listener for the active map. Each change stamps lastChangeTime, which is what makes
	 * hasChanged true and lets a later saveIfChanged persist the map. It then broadcasts
	 * STATUS_CHANGE and forwards the change to statusListener.
	 */
	private CacheServiceApi.StatusCallback cacheStatusListener = (key, status) -> {
		lastChangeTime = System.currentTimeMillis();

		broadcastStatus(key, status);

		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	};

	/**
	 * A null value removes the entry for the key instead of storing it. A null or empty key is
	 * ignored and does not create the registry.
	 */
	public static void registerCache(String key, AudioCacheMap value) {
		if (key != null && key.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}

			if (cacheRegistry != null) {
				if (value != null) {
					cacheRegistry.put(key, value);
				} else {
					cacheRegistry.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, before any registration has happened, or when nothing
	 * is registered under the key.
	 */
	public static AudioCacheMap getRegisteredCache(String key) {
		if (key != null && key.length() > 0 && cacheRegistry != null) {
			return cacheRegistry.get(key);
		}

		return null;
	}

	/**
	 * Runs when the last active download ends and from onDestroy. It saves under currentFileName
	 * only when a change came after the last completed save.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSaver(currentFileName, cache);
		}
	}

	/**
	 * Stores a per-file flag in the private "AudioCacheService" preferences under "notfound_" plus
	 * the name. loadAndMerge reads the same key. apply() writes to disk asynchronously. The method
	 * is static, so the context is passed in.
	 */
	private static void markNotFound(final Context context, final String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor spe = sp.edit();
				if (spe != null) {
					spe.putBoolean("notfound_" + fileName, true);
					spe.apply();
				}
			}
		}
	}

	/**
	 * The saver intent carries only the file name, so the map is placed in the registry under that
	 * name first. A save is skipped when the name is empty, the map is null, or a save of the same
	 * name is still pending. saveStartTime is taken here, just before the saver starts.
	 */
	private void startSaver(final String fileName, final AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (map != null && !fileName.equals(pendingSaveFile)) {
				Intent svc = new Intent(this, AudioCacheSaver.class);

				AudioCacheService.registerCache(fileName, map);

				svc.putExtra("com.mivorio.dev761171.app872583.extra.FILENAME", fileName);

				pendingSaveFile = fileName;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, svc);
			}
		}
	}

	/**
	 * makes the map registered for the given file the current one, creating and loading it if there is none
	 * @param fileName file name to change to
	 * @param autoLoad if true and file already has a map, the current map is merged into it
	 */
	private void selectCache(final String fileName, final boolean autoLoad) {
		// A map already in the registry for this file is reused instead of being loaded again.
		AudioCacheMap cacheMap = getRegisteredCache(fileName);
		// With no registered map, a new empty map becomes active and is registered at once. The
		// loader is then asked to merge the stored file into it. loadAndMerge runs before
		// currentFileName changes, so its equality check compares against the previously active
		// file.
		if (cacheMap == null) {
			cache = new AudioCacheMap(cacheDeleteListener);
			cache.statusCallback = cacheStatusListener;

			AudioCacheService.registerCache(fileName, cache);
			loadAndMerge(fileName);
		}
		else {
			// A map taken from the registry may carry no callbacks, because onDestroy clears them.
			// Reattaching makes its changes reach this service again.
			cacheMap.deleteCallback = cacheDeleteListener;
			cacheMap.statusCallback = cacheStatusListener;

			// setActiveFile passes true only when no file was active yet. That way, items gathered
			// before any file was chosen are merged into the registered map rather than dropped.
			if (autoLoad && cache != null && cacheMap != cache) {
				cacheMap.merge(cache);
			}

			cache = cacheMap;
		}

		// Updated only after `cache` points at the new map, so both fields name the same file
		// again.
		currentFileName = fileName;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Bound clients get a binder wrapping this instance and call its public methods directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Download files go into an "audio" folder under the app cache directory. getCacheFilePath
		// builds paths from the same setting.
		CacheSettings.setCacheDirectory(new File(getCacheDir(), "audio"));

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O on. The id "audio_cache" must match the
		// one used in getNotificationBuilder. The channel is low importance, with no lights,
		// vibration or badge, and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel ch = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);

			ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			ch.setShowBadge(false);
			ch.enableLights(false);
			ch.enableVibration(false);

			notificationManager.createNotificationChannel(ch);
		}

		// Replaces the static EMPTY map with a new one, so status callbacks are never attached to
		// the shared placeholder.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(cacheDeleteListener);
		}

		cache.statusCallback = cacheStatusListener;

		// Each receiver is created and registered only while its field is null. onDestroy
		// unregisters it and nulls the field again.
		if (downloaderReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev761171.app872583.FileDownloader.broadcast.DOWNLOADED");
			f.addAction("com.mivorio.dev761171.app872583.FileDownloader.broadcast.DOWNLOADING");
			f.addAction("com.mivorio.dev761171.app872583.FileDownloader.broadcast.PROGRESS");
			f.addAction("com.mivorio.dev761171.app872583.FileDownloader.broadcast.CANCELLED");
			f.addAction("com.mivorio.dev761171.app872583.FileDownloader.broadcast.ERROR");

			f.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, f);
			}
		}

		if (saverReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev761171.app872583.AudioCacheSaver.broadcast.SAVED");
			f.addAction("com.mivorio.dev761171.app872583.AudioCacheSaver.broadcast.CANCELLED");
			f.addAction("com.mivorio.dev761171.app872583.AudioCacheSaver.broadcast.ERROR");

			f.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, f);
				// Starts with no save pending, so the first startSaver call for any name goes
				// through.
				pendingSaveFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev761171.app872583.AudioCacheLoader.broadcast.LOADED");
			f.addAction("com.mivorio.dev761171.app872583.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			f.addAction("com.mivorio.dev761171.app872583.AudioCacheLoader.broadcast.CANCELLED");
			f.addAction("com.mivorio.dev761171.app872583.AudioCacheLoader.broadcast.ERROR");

			f.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, f);
				// Starts with no load pending, so the first startLoader call for any name goes
				// through.
				pendingLoadFile = "";
			}
		}

		// Receives the results of writing finished downloads into maps of files that are not
		// active.
		if (updaterReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev761171.app872583.AudioCacheUpdater.broadcast.SAVED");
			f.addAction("com.mivorio.dev761171.app872583.AudioCacheUpdater.broadcast.CANCELLED");
			f.addAction("com.mivorio.dev761171.app872583.AudioCacheUpdater.broadcast.ERROR");

			f.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, f);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are removed before the final save below, so results of that save are not
		// handled by this instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;

			// Cleared before saveIfChanged, so the duplicate check in startSaver cannot block the
			// final save.
			pendingSaveFile = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			pendingLoadFile = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Persists the active map under currentFileName one last time, but only if it changed
		// after the last completed save.
		saveIfChanged();

		// The map may still be held in the registry. Clearing its callbacks stops it from calling
		// into this destroyed service.
		if (cache != null) {
			cache.statusCallback = null;
			cache.deleteCallback = null;
		}

		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Dispatches on the action string. For SAVE_CACHE and LOAD_CACHE, a missing or empty
		// FILENAME extra falls back to currentFileName. START_NOT_STICKY means the system does not
		// restart the service with a null intent after killing it.
		final String action = intent.getAction();

		if (action.equals("com.mivorio.dev761171.app872583.AudioCache.action.START")) {
			//only starts the service
		}
		else if (action.equals("com.mivorio.dev761171.app872583.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}

			// Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
			// hasChanged is true.
			if (!intent.getBooleanExtra("com.mivorio.dev761171.app872583.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
				saveFile(fileName);
			}
		}
		else if (action.equals("com.mivorio.dev761171.app872583.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			startLoader(fileName);
		}
		else if (action.equals("com.mivorio.dev761171.app872583.AudioCache.action.SET_ITEM")) {
			//nothing to do
		}
		else if (action.equals("com.mivorio.dev761171.app872583.AudioCache.action.DOWNLOAD")) {
			// The boolean result of startDownload is dropped here. Progress and outcome reach
			// clients only through broadcasts.
			startDownload(intent.getStringExtra("com.mivorio.dev761171.app872583.extra.FROM_URI"),
				intent.getBooleanExtra("com.mivorio.dev761171.app872583.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.mivorio.dev761171.app872583.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.mivorio.dev761171.app872583.extra.AUTOPLAY_INTENT")
			);
		}
		else if (action.equals("com.mivorio.dev761171.app872583.AudioCache.action.DELETE")) {
			deleteCacheFile(intent.getStringExtra("com.mivorio.dev761171.app872583.extra.FROM_URI"));
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		//"The default implementation always returns false"
		//returning true ensures we receive a call to onRebind when a client returns
		return true;
	}

	private void broadcastStatus(final String key, final CacheItem.CacheItemStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev761171.app872583.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum constant name, not as an ordinal.
		intent.putExtra("com.mivorio.dev761171.app872583.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev761171.app872583.extra.FILE", key);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError(final String key, final String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev761171.app872583.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev761171.app872583.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev761171.app872583.extra.FILE", key);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same ERROR action as broadcastError, but with no message extra and an empty FILE extra. It
	 * is used for save and load failures and for download errors that carry no message.
	 */
	final void broadcastEmptyError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev761171.app872583.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev761171.app872583.extra.FILE", "");

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Example: a change at 1000 and a save started at 1200 give lastSaveTime 1200 once SAVED
	 * arrives. If another change came at 1300, then 1300 > 1200 and this still returns true.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	private void saveFile(final String fileName) {
		startSaver(fileName, cache);
	}

	/**
	 * The builder keeps whatever text and progress were last set. Callers overwrite both before
	 * each build.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Empty names and a name already loading are skipped. The loader is started with startService,
	 * not as a foreground service.
	 */
	final void startLoader(final String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(pendingLoadFile)) {
			Intent svc = new Intent(this, AudioCacheLoader.class);
			svc.putExtra("com.mivorio.dev761171.app872583.extra.FILENAME", fileName);

			pendingLoadFile = fileName;
			startService(svc);
			if (fileName.equals(nextFileName)) {
				nextFileName = "";
			}
		}
	}

	/**
	 * Returns true when the URI is already pending, when a cached file exists and overwrite is
	 * false, or when a new download was queued. Returns false when there is no map, the URI is
	 * empty, or caching is disabled and nothing usable is cached.
	 */
	public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent) {

		if (isPendingDownload(fromUri)) {
			return true;
		}

		if (cache != null) {
			boolean handled = false;

			if (fromUri != null && fromUri.length() > 0) {
				if (!overwrite &&
					cache.isCached(fromUri)) {

					String file = cache.getPath(fromUri);

					// A cached entry whose file no longer exists on disk falls through to a fresh
					// download below.
					if (new File(file).exists()) {
						cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
						broadcastAlreadyInCache(fromUri, file);
						// Nothing to download: a download-and-play plays the cached copy at once.
						if (autoPlay && autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							}
							catch (PendingIntent.CanceledException ex) {
							}
						}
						handled = true;
					}
				}

				if (!handled && CacheSettings.isCachingEnabled()) {
					// The counter is raised once for each download queued here. The service then
					// goes to the foreground with an empty-text download notification, which
					// progress broadcasts update later.
					activeDownloads++;

					startForeground(R.id.audio_download_notification, getNotificationBuilder().setContentText("").build());

					// Setting QUEUED goes through the status listener, which stamps
					// lastChangeTime, so the new item is saved later.
					cache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

					// Makes sure the destination folder exists before the downloader writes to it.
					// The boolean result of mkdirs is not checked.
					new File(cache.getDirectory()).mkdirs();

					// The destination path is created and stored in the map first. TO_PATH is then
					// read back from the map.
					String filePath = cache.createPath(fromUri);
					cache.setPath(fromUri, filePath);

					Intent svcIntent = new Intent(this, FileDownloader.class);
					svcIntent.putExtra("com.mivorio.dev761171.app872583.extra.FROM_URI", fromUri);
					svcIntent.putExtra("com.mivorio.dev761171.app872583.extra.TO_PATH", cache.getPath(fromUri));
					svcIntent.putExtra("com.mivorio.dev761171.app872583.extra.ACCEPT_HEADER", "audio/*");
					svcIntent.putExtra("com.mivorio.dev761171.app872583.extra.AUTOPLAY", autoPlay);
					// Tags the download with the active file. When the result arrives after a file
					// switch, the receiver uses this name to route it to the updater for that
					// file.
					svcIntent.putExtra("com.mivorio.dev761171.app872583.extra.AUDIO_CACHE_FILENAME", currentFileName);
					svcIntent.putExtra("com.mivorio.dev761171.app872583.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoPlayIntent != null) {
						svcIntent.putExtra("com.mivorio.dev761171.app872583.extra.AUTOPLAY_INTENT", autoPlayIntent);
					}
					svcIntent.putExtra("com.mivorio.dev761171.app872583.extra.OVERWRITE", false);

					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					svcIntent.putStringArrayListExtra("com.mivorio.dev761171.app872583.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

					startService(svcIntent);
					// Recorded only after the downloader has been started. The DOWNLOADING
					// broadcast adds the same URI again, and the set ignores the duplicate.
					addPendingDownload(fromUri);

					handled = true;
				}
			}

			return handled;
		}

		return false;
	}

	/* file functions */

	public final void setCacheStatus(final String key, final CacheItem.CacheItemStatus status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	public final void setCacheFlag(final String key, final boolean cached) {
		if (cache != null) {
			cache.setCached(key, cached);
		}
	}

	public final void setProgress(final String key, final int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	final boolean isPendingDownload(final String fromUri) {
		return pendingDownloads != null &&
			fromUri != null &&
			pendingDownloads.contains(fromUri);
	}

	/**
	 * The set is created lazily. Receivers null it again whenever it empties.
	 */
	private void addPendingDownload(final String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(fromUri);
	}

	/**
	 * starts a download in the background that automatically saves to cache if cache is enabled and sets cached true if success
	 * @param fromUri from where to download
	 * @return true if queued, already pending or already in cache
	 */
	public final boolean download(final String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * asks the downloader to cancel a queued or running download
	 * @param fromUri from where to download
	 */
	public final void cancelDownload(final String fromUri) {
		// Only QUEUED or DOWNLOADING items are cancelled, and other statuses are left alone. The
		// status change arrives later through the downloader's CANCELLED broadcast.
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheItemStatus status = cache.getStatus(fromUri);
			if (status == CacheItem.CacheItemStatus.QUEUED ||
				status == CacheItem.CacheItemStatus.DOWNLOADING) {

				Intent svcIntent = new Intent("com.mivorio.dev761171.app872583.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				svcIntent.putExtra("com.mivorio.dev761171.app872583.extra.FROM_URI", fromUri);
				svcIntent.putExtra("com.mivorio.dev761171.app872583.extra.TIMESTAMP", System.currentTimeMillis());
				svcIntent.putExtra("com.mivorio.dev761171.app872583.extra.AUDIO_CACHE_FILENAME", currentFileName);

				startService(svcIntent);
			}
		}
	}

	/**
	 * runs AsyncTask to delete cache file
	 * @param fromUri from where to download
	 * @return true if caching is enabled and the uri is cached
	 */
	public final boolean deleteCacheFile(final String fromUri) {
		// Returns true whenever caching is enabled and the URI is marked cached, even if the path
		// is empty. Deletion runs in a background task and reports through DELETED or ERROR. If
		// the file is already gone, the flags are reset at once without any broadcast.
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (CacheSettings.isCachingEnabled() &&
				cache.isCached(fromUri)) {

				final String file = cache.getPath(fromUri);

				if (file != null && file.length() > 0) {
					File f = new File(file);
					if (f.exists()) {
						new FileDeleteTask(success -> {
							if (success) {
								cache.setCached(fromUri, false);
								cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);

								broadcastDeleted(fromUri, file);
							}
							else {
								broadcastError(fromUri, getString(R.string.unable_to_delete_file, file));
							}
						}).execute(file);
					}
					else {
						cache.setCached(fromUri, false);
						cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
					}
				}

				return true;
			}
		}

		return false;
	}

	private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev761171.app872583.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev761171.app872583.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev761171.app872583.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev761171.app872583.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev761171.app872583.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev761171.app872583.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev761171.app872583.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev761171.app872583.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev761171.app872583.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev761171.app872583.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev761171.app872583.extra.FILENAME", fileName);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev761171.app872583.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev761171.app872583.extra.FILENAME", fileName);

		broadcastManager.sendBroadcast(intent);
	}

	/* cache item functions */

	/**
	 * delegates to cache object
	 * @param fromUri from where to download
	 * @return file path that is the destination for remote URI
	 */
	public final String getCachePath(final String fromUri) {
		// Without an active map, an empty string is returned instead of null.
		if (cache != null) {
			return cache.getPath(fromUri);
		}

		return "";
	}

	/**
	 * @param fileName file name of a cache item
	 * @return the path of that file in the cache directory
	 */
	public final String getCacheFilePath(final String fileName) {
		// Joins the directory set in onCreate with the given name. It does not check that the file
		// exists.
		return new File(CacheSettings.getCacheDirectory(), fileName).getPath();
	}

	/**
	 * delegates to cache object
	 * @param fromUri from where to download
	 * @return true if cache enabled and found
	 */
	public final boolean isCached(final String fromUri) {
		if (cache != null) {
			return cache.isCached(fromUri);
		}

		return false;
	}

	/**
	 * delegates to cache object
	 * @param fromUri from where to download
	 * @return true if the cache has an item for the uri
	 */
	public final boolean hasCacheItem(final String fromUri) {
		if (cache != null) {
			return cache.hasItem(fromUri);
		}

		return false;
	}

	/**
	 * delegates to cache object
	 * @param fromUri from where to download
	 * @return returns cache item with given uri or default item
	 */
	public final CacheItem getCacheItem(final String fromUri) {
		if (cache != null) {
			return cache.getItem(fromUri);
		}

		return CacheItem.getDefault();
	}

	/**
	 * saves the current map and switches to the map of the given file
	 * @param fileName file name of items to set active
	 */
	public final void setActiveFile(final String fileName) {
		// Choosing the active file again does nothing. If no file was active yet, the current map
		// is merged into the chosen file's map. Otherwise the current map is registered and saved
		// under its old name before switching without a merge.
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFileName)) {
					return;
				}
				else if (currentFileName == null || currentFileName.length() <= 0) {
					selectCache(fileName, true);
					return;
				}

				// Keeping the old map registered means a later switch back finds it in the
				// registry instead of creating a new one.
				AudioCacheService.registerCache(currentFileName, cache);
				saveFile(currentFileName);
			}

			selectCache(fileName, false);
		}
	}

	/**
	 * Asks the loader to read the file and merge it into the active map (MERGE_AND_DELETE). The
	 * request is skipped when the file is flagged as not found or is the current file.
	 */
	public final void loadAndMerge(final String fileName) {
		if (fileName.length() > 0) {
			boolean notFound = false;
			if (fileName.length() > 0) {
				SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (sp != null) {
					// The flag is set once a merge load found no file, other than the current
					// one, or a merged file was deleted. Nothing here clears it.
					notFound = sp.getBoolean("notfound_" + fileName, false);
				}
			}

			if (!notFound && !fileName.equals(currentFileName)) {
				Intent svc = new Intent(this, AudioCacheLoader.class);

				svc.putExtra("com.mivorio.dev761171.app872583.extra.FILENAME", fileName);
				svc.putExtra("com.mivorio.dev761171.app872583.extra.MERGE_AND_DELETE", true);
				startService(svc);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//broadcast receivers
	////////////////////////////////////////////////////////////////////////////////

	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Every downloader result carries the file name the download was tagged with. A result is
		 * applied to the active map when that name is the current file, or when the active map
		 * already has an item for the URI.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			String myCacheFile = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.AUDIO_CACHE_FILENAME");

			// A null tag never matches, so such a result is applied only through the hasItem
			// check.
			boolean isCurrentFile = myCacheFile != null && myCacheFile.equals(currentFileName);

			if ("com.mivorio.dev761171.app872583.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.FROM_URI");

				if (fromUri != null &&
					fromUri.length() > 0) {

					if (isCurrentFile ||
						cache.hasItem(fromUri)) {

						String toPath = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.TO_PATH");

						cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);

						// Recording the URI here makes the later DOWNLOADED, CANCELLED or ERROR
						// handling treat it as pending.
						addPendingDownload(fromUri);

						broadcastDownloading(fromUri, toPath);
					}
				}
			}

			if ("com.mivorio.dev761171.app872583.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0) {

					if (isCurrentFile ||
						cache.hasItem(fromUri)) {

						String toPath = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.TO_PATH");

						// The item is marked cached before it gets the DOWNLOADED status, so
						// listeners reacting to that status already see it as cached.
						cache.setCached(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

						if (intent.getBooleanExtra("com.mivorio.dev761171.app872583.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev761171.app872583.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ex) {

								}
							}
						}

						// Computed before the URI leaves the set, because afterwards
						// isPendingDownload would return false.
						boolean decrementCounter = isCurrentFile || isPendingDownload(fromUri);

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						if (decrementCounter) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// For a result tagged with another file, the updater is asked to record it in
					// that file's stored map. It gets the original extras plus the file name, key
					// and path. This happens even when the active map also had the item.
					if (!isCurrentFile) {
						String toPath = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.TO_PATH");

						if (myCacheFile != null && myCacheFile.length() > 0) {
							if (fromUri != null && fromUri.length() > 0) {
								if (toPath != null && toPath.length() > 0) {
									Intent updaterService = new Intent("com.mivorio.dev761171.app872583.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

									if (intent != null) {
										updaterService.putExtras(intent.getExtras());
									}

									updaterService.putExtra("com.mivorio.dev761171.app872583.extra.AUDIO_CACHE_FILENAME", myCacheFile);
									updaterService.putExtra("com.mivorio.dev761171.app872583.extra.KEY", fromUri);
									updaterService.putExtra("com.mivorio.dev761171.app872583.extra.PATH", toPath);

									ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
								}
							}
						}
					}
				}
			}

			if ("com.mivorio.dev761171.app872583.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0) {

					if (isCurrentFile ||
						cache.hasItem(fromUri)) {

						// Both byte counts are narrowed to int for setProgress. A missing extra
						// reads as 0.
						long progress = intent.getLongExtra("com.mivorio.dev761171.app872583.extra.PROGRESS_BYTES", 0L);
						long total = intent.getLongExtra("com.mivorio.dev761171.app872583.extra.TOTAL_BYTES", 0L);

						String filename = "";
						String path = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.TO_PATH");
						if (path != null) {
							// Keeps only the last path segment. For example, "/cache/audio/a.mp3"
							// becomes "a.mp3". A backslash is tried only when no slash is present.
							int index = path.lastIndexOf('/');
							if (index < 0) {
								index = path.lastIndexOf('\\');
							}
							if (index >= 0) {
								path = path.substring(index + 1);
							}

							filename = path;
						}

						Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) total, (int) progress, false)
							.build();

						// Uses the same id as startForeground, so this replaces the foreground
						// notification rather than adding a new one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("com.mivorio.dev761171.app872583.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0) {

					if (isCurrentFile ||
						cache.hasItem(fromUri)) {

						cache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);

						// Unlike DOWNLOADED, the URI is removed from the set only when the counter
						// is lowered too.
						boolean decrementCounter = isCurrentFile || isPendingDownload(fromUri);

						if (decrementCounter) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("com.mivorio.dev761171.app872583.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0) {

					if (isCurrentFile ||
						cache.hasItem(fromUri)) {

						cache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);

						// A non-empty message is rebroadcast with the URI. Otherwise a bare ERROR
						// with an empty FILE extra is sent.
						String errorMessage = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.ERROR_MESSAGE");
						if (errorMessage != null &&
							errorMessage.length() > 0) {

							AudioCacheService.this.broadcastError(fromUri, errorMessage);
						}
						else {
							broadcastEmptyError();
						}

						boolean decrementCounter = isCurrentFile || isPendingDownload(fromUri);

						if (decrementCounter) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}

		private void broadcastDownloading(final String fromUri, final String toPath) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev761171.app872583.AudioCache.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev761171.app872583.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev761171.app872583.extra.TO_PATH", toPath);

			broadcastManager.sendBroadcast(intent);
		}

		private void broadcastError(final String file) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev761171.app872583.AudioCache.broadcast.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev761171.app872583.extra.FILE", file);

			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Handles results of AudioCacheUpdater, which records downloads for files that are not active.
	 * The counter and the pending set are touched only for keys still in the pending set. Only
	 * SAVED sends a DOWNLOADED broadcast, and it does so for every non-empty key.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev761171.app872583.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.PATH");

					if (intent.getBooleanExtra("com.mivorio.dev761171.app872583.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(
							"com.mivorio.dev761171.app872583.extra.AUTOPLAY_INTENT"
						);

						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ex) {
								//unlikely
							}
						}
					}

					// Only a pending key lowers the counter. That way, a download already counted
					// by the downloader receiver is not counted twice.
					boolean decrementCounter = isPendingDownload(key);
					if (decrementCounter) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();

							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(key, path);
					}
				}
			}

			else if ("com.mivorio.dev761171.app872583.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();

						stopForeground(true);
					}
				}
			}

			else if ("com.mivorio.dev761171.app872583.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();

						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Only a result for the name in pendingSaveFile is handled, and others are ignored. Every
	 * handled outcome clears the pending save and then starts any load waiting in nextFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev761171.app872583.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.FILENAME");
				if (fileName != null &&
					fileName.equals(pendingSaveFile)) {

					// Uses the time the save started, so a change made while the saver ran
					// still counts as unsaved.
					lastSaveTime = saveStartTime;

					broadcastSaved(fileName);

					// Cleared before the waiting load starts, so a new save can be requested from
					// that point on.
					pendingSaveFile = "";

					if (nextFileName != null && nextFileName.length() > 0) {
						startLoader(nextFileName);
						nextFileName = "";
					}
				}
			}

			else if ("com.mivorio.dev761171.app872583.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.FILENAME");
				if (fileName != null &&
					fileName.equals(pendingSaveFile)) {

					broadcastCancelled(fileName);

					pendingSaveFile = "";

					if (nextFileName != null && nextFileName.length() > 0) {
						startLoader(nextFileName);
						nextFileName = "";
					}
				}
			}

			else if ("com.mivorio.dev761171.app872583.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.FILENAME");
				if (fileName != null &&
					fileName.equals(pendingSaveFile)) {

					broadcastEmptyError();

					pendingSaveFile = "";

					if (nextFileName != null && nextFileName.length() > 0) {
						startLoader(nextFileName);
						nextFileName = "";
					}
				}
			}
		}

		private void broadcastSaved(final String fileName) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev761171.app872583.AudioCache.broadcast.SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev761171.app872583.extra.FILENAME", fileName);

			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Handles two kinds of load results. Merge results, flagged MERGE_AND_DELETE, come from
	 * loadAndMerge. Plain results come from startLoader and are accepted only for the current
	 * file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev761171.app872583.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {

					if (intent.getBooleanExtra("com.mivorio.dev761171.app872583.extra.MERGE_AND_DELETE", false)) {
						boolean updatedCache = false;
						// A merge result for the current file is ignored, because that file's map
						// is already the active one.
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
							// The loaded map is looked up under the loaded file's name. If no map
							// is registered there, nothing is merged and no LOADED broadcast is
							// sent.
							AudioCacheMap cacheMap = AudioCacheService.getRegisteredCache(fileName);
							if (cacheMap != null) {
								if (cacheMap != null) {
									cacheMap.deleteCallback = cacheDeleteListener;
									cacheMap.statusCallback = cacheStatusListener;

									if (cacheMap != cache && cache != null) {
										// The active map's items are merged into the loaded map,
										// which then becomes active. It is registered under the
										// current file's name, so the loaded file's items live on
										// under the current file.
										cacheMap.merge(cache);
									}

									cache = cacheMap;

									AudioCacheService.registerCache(currentFileName, cache);
								}

								// The merged file is resolved in the app's private files folder
								// and deleted in the background. MergedFileDeleteCallback drops
								// the result.
								File f = getFileStreamPath(fileName);
								final String file = f.getAbsolutePath();
								if (f.exists()) {
									new FileDeleteTask(new MergedFileDeleteCallback(AudioCacheService.this, file)).execute(file);
								}

								// Flags the merged file so later loadAndMerge calls do not request
								// it again.
								markNotFound(AudioCacheService.this, fileName);

								// The merged name no longer has its own map. Its entries now live
								// only in the active map.
								if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
									cacheRegistry.remove(fileName);
								}

								updatedCache = true;
							}

						}

						if (updatedCache) {
							// Stamping a change lets the next saveIfChanged persist the merged
							// result under the current file.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentFileName)) {
						// At this point the loaded name equals currentFileName. So selectCache
						// either adopts the registered map and merges the old active map into it,
						// or creates a new map without another load, because loadAndMerge skips
						// the current file.
						selectCache(fileName, true);

						if (fileName.equals(nextFileName)) {
							nextFileName = "";
						}

						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(fileName);
						// pendingLoadFile is cleared only on this path. A plain load for a file
						// that is no longer current leaves it set.
						pendingLoadFile = "";
					}
				}
			}

			else if ("com.mivorio.dev761171.app872583.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.FILENAME");
				if (fileName != null &&
					fileName.equals(pendingLoadFile)) {

					broadcastCancelled(fileName);
					pendingLoadFile = "";
				}
			}

			else if ("com.mivorio.dev761171.app872583.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.FILENAME");

				// A missing file during a merge is recorded so loadAndMerge does not ask for it
				// again. As in LOADED, the current file is left out: its map is saved under it.
				if (intent.getBooleanExtra("com.mivorio.dev761171.app872583.extra.MERGE_AND_DELETE", false) && !currentFileName.equals(fileName)) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(pendingLoadFile)) {
					broadcastEmptyError();

					pendingLoadFile = "";
				}
			}

			else if ("com.mivorio.dev761171.app872583.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Plain load errors are reported only for the pending load. They then clear it so
				// the same file can be loaded again.
				final String fileName = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.FILENAME");

				//errors of load-and-merge requests are ignored
				if (!intent.getBooleanExtra("com.mivorio.dev761171.app872583.extra.MERGE_AND_DELETE", false) &&
					fileName != null &&
					fileName.equals(pendingLoadFile)) {

					broadcastEmptyError();
					pendingLoadFile = "";
				}
			}
		}

	}
}
