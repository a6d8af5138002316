/*
 * IntentService that loads, expands and saves a playlist on its worker thread, handling queued
 * LOAD, EXPAND and SAVE intents one at a time. Each step records a PlaylistStatus both in a field
 * and in a private SharedPreferences file, so other components can poll it through readStatus and
 * the is* helpers. Results go out as local broadcasts for loaded, not loaded, expanded, saved and
 * error. A loaded or expanded playlist becomes the static currentPlaylist, which EXPAND and SAVE
 * work from. CANCEL is acted on in onStartCommand by flagging the service and cancelling the
 * active loader and expander.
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

public class Audio447274_PlaylistManager extends IntentService
{
	/**
	 * Last status set, mirrored to preferences by setStatus and carried in error and not-loaded
	 * broadcasts; volatile because onDestroy reads it on the main thread while the worker thread
	 * writes it.
	 */
	private	volatile	PlaylistStatus							status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander of the current job, replaced by each load, save or expand; volatile so
	 * onStartCommand and onDestroy on the main thread can cancel them while the worker thread uses
	 * them.
	 */
	private	volatile	Playlist.PlaylistLoader					loader;
	private	volatile	Playlist.PlaylistExpander				expander;
	/**
	 * Set by a CANCEL intent and never cleared here, so any later LOAD or EXPAND handled by this
	 * instance is reported as cancelled.
	 */
	private	volatile	boolean									cancelled;
	private					LocalBroadcastManager				broadcaster;
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist. When it is null, EXPAND reports ERROR_EXPANDING
	 * and SAVE reports ERROR_SAVING.
	 */
	private static		Playlist								currentPlaylist;
	
	public Audio447274_PlaylistManager()
	{
		super("Audio447274_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no limit, so the
	 * stored file is read however old it is.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent	loadIntent;
		
		loadIntent = new Intent("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.action.LOAD", null, context,
		        Audio447274_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		
		return loadIntent;
	}
	
	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * within maxAge. Otherwise it returns null after setting STALE, ERROR_LOADING or NOT_FOUND. A
	 * load that was cancelled without failing returns null and leaves the status as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		long				now;
		long				fileAge;
		PlaylistStatus		status;
		Playlist			result;
		
		result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// The time is taken before loading, so the time spent in load does not count
				// toward the file age.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if((!loader.hasFailed()) && (!loader.isCancelled()))
				{
					fileAge = now - loader.timestamp;
				
					// A maxAge of 0 or less turns the check off, and a timestamp in the future
					// counts as stale. For example, with a maxAge of one day and a timestamp two
					// days old, fileAge is two days, which is over the limit, so the status
					// becomes STALE and the method returns null.
					if((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge)))
					{
						status = PlaylistStatus.STALE;
						setStatus(status);
					}
					else
					{
						result = loader.read(this);
						status = PlaylistStatus.FRESH;
						setStatus(status);
						// AudioService is given the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if(loader.hasFailed())
				{
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
				}
			}
			catch(FileNotFoundException e)
			{
			    status = PlaylistStatus.NOT_FOUND;
			    setStatus(status);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the value that setStatus stores under STATUS, or returns UNKNOWN when none is stored.
	 * Because it reads preferences and not the field, any ContextWrapper can call it without a
	 * reference to the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller)
	{
		PlaylistStatus	result;
		SharedPreferences	prefs;
		
		result = PlaylistStatus.UNKNOWN;
		prefs = caller.getSharedPreferences("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
			{
				result = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	/**
	 * Prefix shared by the action and broadcast strings of this class; the extra keys use a
	 * different prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, sets ERROR_SAVING and broadcasts an error
	 * without writing anything. Otherwise a loader is built around the playlist and kept in the
	 * loader field. A successful save sets SAVED and sends PLAYLIST_SAVED with the filename, and
	 * an IOException sets ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		PlaylistStatus		status;
		Intent				savedIntent;
		
		if((playlist != null) && (filename != null) && (! "".equals(filename)))
		{
			status = PlaylistStatus.SAVING;
			setStatus(status);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					status = PlaylistStatus.SAVED;
					setStatus(status);
				
					savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(savedIntent);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					status = PlaylistStatus.ERROR_SAVING;
					setStatus(status);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes the preference synchronously, so a readStatus made right after this call sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor	editor;
		
		status = newStatus;
		
		prefs = getSharedPreferences("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status name, so setStatus must run first for the broadcast to
	 * name the right error. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent	errorIntent;
		
		errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
		{
			errorIntent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", filename);
		}
		
		if(playlistId != null)
		{
			errorIntent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcaster.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper caller)
	{
		if(readStatus(caller) == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper caller)
	{
		PlaylistStatus status;
		
		status = readStatus(caller);
		if((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
		{
			return true;
		}
		
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper caller)
	{
		PlaylistStatus status;
		
		status = readStatus(caller);
		if((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
		{
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Unless a save is in progress, a loader still reading or writing is marked cancelled. A
	 * running or pending expander is cancelled in every case, so work on the worker thread can
	 * stop when the service is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null)
			{
				if((loader.isReading() || loader.isWriting()))
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if(expander != null)
		{
			if((expander.isRunning() || expander.isPending()))
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread for each queued intent and dispatches on the action.
	 */
	@Override
	protected void onHandleIntent(Intent ignored)
	{
		String				action;
		String				filename;
		long					maxAge;
		Playlist				playlist;
		Playlist				current;
		
		String				previousPlaylistId;
		int					filesId;
		int					titlesId;
		int					descriptionsId;
		int					trackTypesId;
		String[]			files;
		String[]			titles;
		String[]			descriptions;
		String[]			trackTypes;
		Intent				loadedIntent;
		boolean				saveAfterExpanding;
		Resources			resources;
		
		if(ignored != null)
		{
			action = ignored.getAction();
			if("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored before the filename is checked, so a missing name moves the
				// status from LOADING to ERROR_LOADING.
				status = PlaylistStatus.LOADING;
				setStatus(status);
				filename = ignored.getStringExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME");
				// Default maximum age is one day
				maxAge = ignored.getLongExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.MAX_AGE_MILLISECS",
				        DateUtils.DAY_IN_MILLIS);
				if((filename != null) && (! "".equals(filename)))
				{
					playlist = loadPlaylist(filename, maxAge);
					// Any cancellation, whether the service flag, the loader or an expander left
					// from an earlier EXPAND, overrides the load result and is reported as
					// CANCELLED_LOADING.
					if((!cancelled) && ((loader == null) || (!loader.isCancelled()))
							&& ((expander == null) || (!expander.isCancelled())))
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								loadedIntent = new Intent();
								loadedIntent.setAction("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// currentPlaylist is replaced before the broadcast, so receivers
								// of PLAYLIST_LOADED can fetch the playlist with
								// getCurrentPlaylist.
								currentPlaylist = playlist;
								
								loadedIntent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", filename);
								loadedIntent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								
								broadcaster.sendBroadcast(loadedIntent);
							}
						}
						else
						{
						    // The broadcast carries the status that loadPlaylist left, which is
						    // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
						    // was loaded.
						    Intent notLoadedIntent = new Intent();
						    notLoadedIntent.setAction("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    notLoadedIntent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.STATUS", status.name());
						    notLoadedIntent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", filename);
						    broadcaster.sendBroadcast(notLoadedIntent);
						}
					}
					else
					{
						status = PlaylistStatus.CANCELLED_LOADING;
						setStatus(status);
						broadcastError(filename, null);
						
					}
				}
				else
				{
					// A null or empty filename is reported as ERROR_LOADING with an error
					// broadcast.
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
				}
			}
			else if("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.action.EXPAND".equals(action))
			{
				status = PlaylistStatus.EXPANDING;
				setStatus(status);
				previousPlaylistId = null;
				playlist = null;
				
				// Expansion builds on the current playlist, so without one it ends with
				// ERROR_EXPANDING and an error broadcast that carries no filename and no id.
				current = currentPlaylist;
				if(current != null)
				{
					previousPlaylistId = current.id;
					
					filesId = ignored.getIntExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesId = ignored.getIntExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsId = ignored.getIntExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesId = ignored.getIntExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = ignored.getStringExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME");
											
					saveAfterExpanding = false;
					// Saving afterwards needs both the SAVE_AFTER_EXPANDING extra and a filename
					// that is not empty. A null filename still passes this test, and savePlaylist
					// then reports ERROR_SAVING.
					if((!"".equals(filename))
							&& (ignored.getBooleanExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
					{
						saveAfterExpanding = true;
					}
					
					playlist = null;
					// A cancel that arrived earlier stops the job here, before any resource is
					// read.
					if(cancelled)
					{
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, previousPlaylistId);
						return;
					}
					else
					{
						if(current != null)
						{
							resources = getResources();
							if(resources != null)
							{
								// The expander is seeded with the current playlist's id, name,
								// description, author, image URL and link. addTracks then adds the
								// entries from the four resource string arrays before build is
								// called.
								expander = new Playlist.PlaylistExpander(current.id, current.name);
								if(expander != null)
								{
									files = resources.getStringArray(filesId);
									titles = resources.getStringArray(titlesId);
									descriptions = resources.getStringArray(descriptionsId);
									trackTypes = resources.getStringArray(trackTypesId);
									
									expander.description = current.description;
									expander.author = current.author;
									expander.imageUrl = current.imageUrl;
									expander.link = current.link;
									
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
								else
								{
									playlist = null;
								}
							}
							else
							{
								playlist = null;
							}	
						}
					}
					
					// A cancel that arrives during the build overrides any result and is reported
					// with the previous playlist id.
					if((expander != null) && (expander.isCancelled()))
					{
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, previousPlaylistId);
					}
					else
					{
						if(playlist != null)
						{
							// AudioService is told first, then currentPlaylist is replaced and
							// PLAYLIST_EXPANDED is sent.
							status = PlaylistStatus.EXPANDED;
							setStatus(status);
							AudioService.onPlaylistExpanded(playlist);
							if(playlist != null)
							{
								loadedIntent = new Intent();
								loadedIntent.setAction("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								
								broadcaster.sendBroadcast(loadedIntent);
							}
							
							if(saveAfterExpanding)
							{
								// The save runs on the same worker thread after the broadcast,
								// moving the status on to SAVING and then to SAVED or
								// ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							// A null build result, or null resources, is reported as
							// ERROR_EXPANDING with the previous playlist id.
							status = PlaylistStatus.ERROR_EXPANDING;
							setStatus(status);
							broadcastError(null, previousPlaylistId);
						}
					}
				}
				else
				{
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
				}
			}
			else if("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever currentPlaylist holds when this intent is handled; savePlaylist
				// sets SAVING again and handles a null playlist.
				status = PlaylistStatus.SAVING;
				setStatus(status);
				playlist = currentPlaylist;
				filename = ignored.getStringExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
			else if("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}
	
	/**
	 * CANCEL has to act here on the main thread, because a queued intent would wait behind the job
	 * it is meant to stop. It sets cancelled, marks the loader and expander cancelled and calls
	 * stopSelf. The intent is still handed to the superclass, which queues it for onHandleIntent,
	 * where the CANCEL branch does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String		action;
		
		if(intent != null)
		{
			action = intent.getAction();
			
			if("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
