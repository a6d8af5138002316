/*
 * Shows one audio playlist with transport controls, a seek bar and per-track context actions, and
 * drives playback through a bound AudioService and caching through a bound AudioCacheService. The
 * playlist is either built directly from resource arrays or loaded and expanded by the
 * Audio447274_PlaylistManager service, which hands the result back through its static
 * current-playlist slot and a local broadcast. onStart binds both services and registers three
 * local receivers, and onStop unbinds and unregisters them. Player state then flows back in
 * through those receivers and through refreshPlayerState. Track details use two managed dialogs:
 * showing dialog 3 starts a background lookup, and the lookup's result opens dialog 2. Setting a
 * ringtone can pass through the write-settings screen and the storage-permission prompt, with the
 * chosen type and row carried in two pending fields.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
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
 * Registered as the click listener for every control button and as the adapter's row-click and
 * row-context-menu listener, so all three kinds of callback arrive in this activity.
 */
public class Audio447274 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	/**
	 * Set by onToolbarSwatchReady and painted behind the music controls bar; it keeps its last
	 * value when a later call passes -1.
	 */
	private int toolbarSwatchColor;
	/**
	 * At most one cache sync runs at a time: startCacheSync cancels the previous task before
	 * starting a new one, and onStop cancels whichever is running.
	 */
	private CacheSyncTask syncTask;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Stays -1 if onCreate gets no default display; otherwise holds that display's rotation at
	 * creation.
	 */
	private int displayRotation = -1;
	/**
	 * Set to true when the framework asks for a non-configuration instance, and cleared again in
	 * onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found. It is also kept across
	 * recreation in the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps its refresh item; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays mark the playlist as expandable; only then do onStop,
	 * onRestart and the manager service save, reload or expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played as soon as both the playlist and the player service are
	 * available; onServiceConnected and refreshPlaylistView each consume it and clear it.
	 */
	private boolean autoPlayPending;

	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager broadcastManager;

	/**
	 * True while dialog 2 is meant to be visible; its OK button and cancel clear it, and it is
	 * saved so the dialog's text is refilled after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * These texts fill the sections of dialog 2 in onPrepareDialog; a null or empty value hides
	 * that section's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose details are being fetched while dialog 3 is up; it is saved as a parcelable
	 * so the lookup can restart after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Scroll offset of the details text, read from the live view on save and applied again after
	 * the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A stream URL held here skips the HTML lookup in onPrepareDialog; volatile makes a write from
	 * another thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The view inflated for dialog 2; onPrepareDialog and onSaveInstanceState find its fields
	 * through it.
	 */
	private View trackInfoView;
	private Playlist playlist;
	/**
	 * Null until the player binding connects and cleared in onDestroy; nearly every caller checks
	 * it first.
	 */
	private AudioService audioService;
	private CacheServiceApi cacheServiceApi;
	private boolean cacheBound;
	/**
	 * Runs on each connection to the player service and reconciles the two playlists: the service
	 * takes ours when it has none, or ours becomes the service's instance when both describe the
	 * same list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// We've bound to the player service. Unwrap the service.
			final ServiceBinder b = (ServiceBinder) service;
			// The service is taken from a reference held by the binder, so audioService may still
			// be null here; each following step checks it.
			audioService = (AudioService) b.serviceRef.get();
			serviceBound = true;

			// Refresh our view of the player state
			refreshPlayerState();

			// The service may already be paused on this playlist from an earlier visit, so the
			// time display starts blinking at once.
			if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getState() == AudioService.State.Paused)
			{
				// Blink the current time while the player is paused.
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if (playlist != null && audioService != null)
			{
				final Playlist cp = audioService.getPlaylist();
				// An empty or missing service playlist means nothing is queued there, so ours is
				// handed over and the error count and pending resume are reset.
				if (cp == null || cp.size() == 0)
				{
					// The service doesn't have a playlist yet, so hand it ours.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setPendingResume(false);
				}
				else if (playlist.isSameAs(cp))
				{
					// Sync our playlist with the service's copy.
					playlist = cp;
					// After the swap both sides share one instance, so the current index and
					// player state seen here are the service's own.
					audioService.errorCount = 0;
					audioService.setPendingResume(false);
					// The adapter must draw from the same instance, or its rows would show the
					// discarded copy's current track.
					final PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
					if (a != null)
						a.setPlaylist(cp);
				}

				// A track index from the launch intent takes precedence over a pending play of
				// track 0; both flags are cleared so the play happens only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators are redrawn from the stored preferences, which both playlists were just
			// aligned with.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is pointed at its shared data file, this activity's own
	 * cache file is merged in, and the first sync of cache records starts.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// We've bound to the cache service. Unwrap the service.
			final ServiceBinder b = (ServiceBinder) service;
			cacheService = (AudioCacheService) b.serviceRef.get();
			cacheBound = true;

			// The active file and the merge happen before the sync so the sync sees the merged
			// records.
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio447274_cache.dat");
			// Does nothing while the playlist is still null; refreshPlaylistView calls
			// startCacheSync again once a playlist arrives.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			// cacheService itself is kept here; it is cleared only when onStop unbinds.
			cacheServiceApi = null;
		}
	};

	private AudioCacheService cacheService;

	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Each tick of the timer flips the current-time view between visible and invisible, which
	 * makes the time blink while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Last text shown as the track title; it is saved on recreation and compared against the
	 * no_track string to decide whether the service's title should replace it.
	 */
	private String statusText;
	/**
	 * Title resource id used in share text, looked up once in onCreate while it is still -1.
	 */
	int appTitleId = -1;
	/**
	 * Together with pendingTrackIndex, carries the chosen sound type (1 ringtone, 2 notification,
	 * 3 alarm, the context menu's group ids) and the row across permission screens; -1 means
	 * nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * One toast is reused, so a quick run of mode changes replaces its text instead of stacking
	 * messages.
	 */
	private Toast toast = null;

	/**
	 * accentColor tints active controls and inactiveColor tints indicators that are off;
	 * applyThemeColors recomputes both.
	 */
	private int accentColor = ThemeUtils.DEFAULT_COLOR;
	private int inactiveColor = ThemeUtils.DEFAULT_COLOR;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and before the connection arrives, so onStart does not bind
	 * twice; onStop unbinds when either this flag or serviceBound is set.
	 */
	private boolean bindRequested = false;
	/**
	 * These flags gate which context menu entries are added and which of them
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuShown = true;
	private SeekBar seekBar;
	private boolean blinkVisible = false;
	/**
	 * Created with the thread that constructs the activity, so runnables posted to it run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track to play once the playlist and service are ready, read from the launch intent's
	 * AutoPlayTrack extra; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Moves the seek bar and the time label from the service's position, and posts itself again
	 * after 1000 ms only while the service is playing, so a pause or stop ends the loop until
	 * refreshPlayerState restarts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}
			if (seekBar != null)
			{
				final int pos = audioService.getCurrentPosition();
				// -1 from the service means no position is known, so the label falls back to 0:00.
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * One checker shared by every instance, used by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Lower-casing "Audio" and appending the suffix gives "audio_event".
	 */
	private static String analyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Managed dialogs: id 2 shows a track's details and id 3 is the indeterminate progress shown
	 * while they are fetched. The framework keeps each created dialog until removeDialog, so
	 * dialog 3 is removed whenever a lookup ends.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		switch (id)
		{
			case 2:
				{
					// trackInfoView is assigned while the builder runs, so onPrepareDialog and
					// onSaveInstanceState can reach the text fields afterwards.
					return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView = View.inflate(this, R.layout.audio_track_info, null))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							showingTrackInfo = false;
						}
					})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(final DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
						.create();
				}
			case 3:
				{
					final ProgressDialog pd = new ProgressDialog(this);
					pd.setMessage(getString(R.string.getting_track_info));
					pd.setIndeterminate(true);
					// Cancelling the progress cancels the lookup, forgets the item and removes the
					// dialog, so the next request builds a fresh one.
					pd.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					});
					return pd;
				}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Called before each display of a managed dialog. For id 2 it copies the stored texts into the
	 * view; for id 3 it starts the lookup, so showing dialog 3 is what triggers a fetch and
	 * pendingTrackInfoItem has to be set first.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// The view is filled only while the details are meant to be shown, so a stale dialog
			// is not refilled.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or missing title shows the track_has_no_title string instead.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section shows or hides its heading, divider and text together; the
				// album, year, stream and description sections below follow the same rule.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the text has a height
						// to scroll within.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Restore the scroll position once the dialog has been laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (id == 3)
		{
			// The lookup is chosen by the kind of item: live streams use the HTML task, packaged
			// assets use the asset task with an opened descriptor, and everything else uses the
			// metadata task.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// If the stream's URL equals lastBadHtml, no request is made and the details
					// dialog opens with only the item's own title and description.
					if (isNotLastBad(item.uri))
					{
						pendingTrackInfoItem = item;
						HtmlInfoTask task = new HtmlInfoTask(new Audio447274LookupListener(this, item));
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					// An empty result makes the dialog show the item's own text without stream
					// statistics.
					showStreamInfo(item, LoadResult.empty());
					return;
				}
				pendingTrackInfoItem = item;
				TrackInfoCallback listener = new Audio447274TrackInfoCallback(this, item);
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try
					{
						String uri = item.uri;
						String folder = playlist.folder;
						// For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null
						// or empty folder uses the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						// openFd throws IOException when the asset cannot be opened as a
						// descriptor, which lands in the catch below.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						// On failure the lookup state is cleared and the details dialog is opened
						// from a posted runnable, which runs after this preparation returns.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Audio447274ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				MetadataTask task = new MetadataTask(listener);
				trackInfoTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is closed on
			// the next message-loop pass, saying the info could not be had.
			if (handler != null)
			{
				handler.post(new Audio447274ToastRunnable(this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);


		// When shown, the share item is forced onto the toolbar with its own icon; otherwise it is
		// removed from the menu.
		if (shareMenuShown)
		{
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and its reference is stored so
		// the animation can swap its action view; an animation requested earlier starts now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// handled stays false for the shuffle items, so those selections are also passed to the
		// superclass.
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
				{
					// Refresh saves the list position and player state first, then rebuilds the
					// playlist through the manager service.
					savePlaybackState();
					expandPlaylist();
					analyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				{
					String text = "";
					// The share text prefers what the service is playing: for title "Song" it
					// becomes listening_to("Song"), followed by a space and the track uri when
					// that uri can be shared.
					if (audioService != null && audioService.isTrackLoaded())
					{
						final String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, title);
						}
						final AudioItem track = audioService.getCurrentItem();
						if (track != null && track.hasShareableUri())
						{
							if (text.length() > 0)
								text += " ";
							text += track.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						// With nothing loaded in the service, the playlist's selected row supplies
						// the text through nowPlayingText.
						text = nowPlayingText(playlist.getCurrentItem());
					}
					if (text.length() == 0)
					{
						final String appName = AppTitles.getTitle(this, appTitleId);
						text = getString(R.string.listening_to, appName);
					}

					final Intent sendIntent = new Intent()
						.setAction(Intent.ACTION_SEND)
						.setType("text/plain")
						.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(sendIntent);
					handled = true;
					break;
				}
			case R.id.stop:
				// The stop action goes to the service class taken from the bound instance, as a
				// started-service intent.
				if (audioService != null)
					startService(new Intent().setClass(this, audioService.getClass()).setAction(audioService.getStopAction()));
				handled = true;
				break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Radio checks are set from the stored modes each time the menu opens, so they follow
		// changes made from the indicator buttons.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selected = sub.findItem(id);
				if (selected != null)
				{
					selected.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem selected = sub.findItem(id);
				if (selected != null)
					selected.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// 50 is the request code requestWriteSettingsPermission passes with the write-settings
		// screen.
		if (requestCode == 50)
		{
			// The result code is not used; whether the permission was granted is checked directly,
			// and the pending ringtone request is resumed or dropped accordingly.
			if (canWriteSettings())
			{
				// We now have access to the system settings
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
			}
			else
			{
				// The user did not grant permission
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v)
	{
		// A null view is ignored; every branch below needs its id.
		if (v == null)
			return;

		final int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands our playlist to the service and then asks it to play the selected
				// index, or index 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				final Intent i = new Intent().setClass(this, audioService.getClass()).setAction(audioService.getPlayAction());
				if (playlist == null)
					i.putExtra("com.mivorio.dev761171.app872583.extra.TRACK_INDEX", 0);
				else
					i.putExtra("com.mivorio.dev761171.app872583.extra.TRACK_INDEX", playlist.getCurrentIndex());
				i.putExtra("com.mivorio.dev761171.app872583.extra.PLAYER_TYPE", 0);
				startService(i);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent().setClass(this, audioService.getClass()).setAction(audioService.getPauseAction()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent().setClass(this, audioService.getClass()).setAction(audioService.getStopAction()));
		}
		else if (id == R.id.prev)
		{
			// When the service is playing this playlist, the step is done by the service;
			// otherwise only the local selection moves and the rows are redrawn, without starting
			// playback.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent().setClass(this, audioService.getClass()).setAction(audioService.getPreviousAction()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				final RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent().setClass(this, audioService.getClass()).setAction(audioService.getNextAction()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.Trigger.MANUAL);
				final RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Tapping the shuffle indicator toggles between sequential and shuffle and shows a
			// toast naming the new mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Tapping the repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			final Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Each context item's id is the playlist position and its group id selects the action,
		// matching the menu.add calls in onCreateItemContextMenu. Id -1 carries no position and goes
		// to the superclass.
		final int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		AudioItem sharedTrack;
		switch (groupId)
		{
			// Groups 1 to 3 set the track as ringtone, notification or alarm sound; when system
			// settings cannot be written, permission is requested first and the choice is
			// remembered for later.
			case 1:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
					return true;
				}
				break;
			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
					return true;
				}
				break;
			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
					return true;
				}
				break;
			case 4:
				// Sharing a row uses nowPlayingText for that item and falls back to the app's name
				// when that text is empty.
				if (shareMenuEnabled)
				{
					Intent sendIntent = null;
					int error = 0;
					if (playlist == null)
					{
						error = R.string.error_no_playlist;
					}
					else
					{
						sharedTrack = playlist.getItem(itemId);
						if (sharedTrack != null)
						{
							String text = nowPlayingText(sharedTrack);
							if (text.length() == 0)
							{
								final String appName = AppTitles.getTitle(this, appTitleId);
								text = getString(R.string.listening_to, appName);
							}

							sendIntent = new Intent()
								.setAction(Intent.ACTION_SEND)
								.setType("text/plain")
								.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							error = R.string.error_could_not_get_selected_item;
						}
					}
					if (error != 0)
					{
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
					{
						startActivity(sendIntent);
						return true;
					}
					break;
				}
				break;
			case 6:
				if (playlist != null)
				{
					// pendingTrackInfoItem is set before showDialog(3) because the dialog's
					// preparation reads it to start the lookup.
					AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						track.type.isLiveStream();
						pendingTrackInfoItem = track;
						showDialog(3);
					}
				}
				return true;
			case 19:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						// A bound cache service deletes the file directly; otherwise the delete is
						// sent to AudioCacheService as a started intent carrying the uri.
						if (cacheService != null)
						{
							cacheService.deleteCacheFile(track.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.mivorio.dev761171.app872583.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class)
							.putExtra("com.mivorio.dev761171.app872583.extra.FROM_URI", track.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			case 14:
				playTrack(itemId);
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 15:
				playTrack(itemId);
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause goes to the service only when the row is the current track of the playlist
				// the service is playing; the item is consumed either way.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(itemId))
				{
					audioService.errorCount = 0;
					audioService.setPendingResume(false);
					final Intent i = new Intent().setClass(this, audioService.getClass()).setAction(audioService.getPauseAction());
					startService(i);
					return true;
				}
				return true;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(itemId))
				{
					audioService.errorCount = 0;
					audioService.setPendingResume(false);
					final Intent i = new Intent().setClass(this, audioService.getClass()).setAction(audioService.getStopAction());
					startService(i);
					return true;
				}
				return true;
			case 18:
				if (audioService != null && playlist != null)
				{
					// Restart seeks the service to 0 when the row is the service's current track;
					// for any other row, only the saved cache progress is reset to 0.
					boolean good = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (good)
					{
						audioService.errorCount = 0;
						audioService.setPendingResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
					}
					else
					{
						// For example, a row that is not playing but has a saved position is reset
						// to 0 in the cache, so its next play starts from the beginning.
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(itemId), 0);
							good = true;
						}
					}
					if (good)
					{
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null)
						{
							a.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			case 11:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					// Download-and-play applies only to cacheable on-demand tracks; the
					// PendingIntent built here is handed to the cache service to start playback
					// once the download ends.
					if (track != null && track.isCacheable() && !track.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from NotificationIds. With
						// flag 0, a matching existing PendingIntent would be reused with its old
						// extras.
						int requestCode = NotificationIds.nextId();
						String title = track.title;
						Intent playIntent = new Intent("com.mivorio.dev761171.app872583.audio.action.PLAY", null, this,
							AudioService.class);
						playIntent.putExtra("com.mivorio.dev761171.app872583.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							playIntent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYLIST_MANAGER_PREFIX",
							Audio447274_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev761171.app872583.extra.TITLE", title);
						// The nested load intent lets the service reload this playlist from its
						// JSON file if it does not have it when the play intent arrives.
						Intent loadIntent = Audio447274_PlaylistManager.buildLoadIntent(this, "Audio447274_playlist.json");
						playIntent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
						// PendingIntent.getService can return null, which is reported with a toast
						// and stops here.
						PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pi == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (cacheService != null)
						{
							cacheService.startDownload(track.uri, false, true, pi);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev761171.app872583.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class)
								.putExtra("com.mivorio.dev761171.app872583.extra.FROM_URI", track.uri)
								.putExtra("com.mivorio.dev761171.app872583.extra.AUTOPLAY", true)
								.putExtra("com.mivorio.dev761171.app872583.extra.AUTOPLAY_INTENT", pi);
							startService(downloadIntent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;
			case 12:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isCacheable())
					{
						// Live streams cannot be downloaded, so they are skipped but still count
						// as handled.
						if (!track.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(track.uri);
								return true;
							}
							Intent downloadIntent = new Intent("com.mivorio.dev761171.app872583.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class)
								.putExtra("com.mivorio.dev761171.app872583.extra.FROM_URI", track.uri)
								.putExtra("com.mivorio.dev761171.app872583.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
						return true;
					}
				}
				return true;
			case 13:
				// Cancelling needs the bound cache service; without it the click is consumed and
				// nothing is sent.
				if (playlist != null && cacheService != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						cacheService.cancelDownload(track.uri);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		// An invalid position adds no items at all. Each item uses the action as its group id and
		// the row position as its item id, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with a phone radio.
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);

			// The cache-related entries are added by the adapter from the item and the cache
			// service, which may be null here.
			PlaylistAdapter.addCacheItems(menu, position, item, cacheService);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio447274_activity_title);

		// The controls stub is inflated with no replacement id so the inflated layout keeps its
		// own id; if inflation yields nothing the stub is hidden.
		ViewStub musicContainer = (ViewStub) findViewById(R.id.music_controls);
		if (musicContainer != null)
		{
			musicContainer.setLayoutResource(R.layout.music_controls);
			musicContainer.setInflatedId(View.NO_ID);
			if (musicContainer.inflate() == null)
				musicContainer.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
			indicator.setOnClickListener(this);
		indicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicator != null)
			indicator.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
		// so it skips re-measuring itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleId == -1)
		{
			appTitleId = AppTitles.getTitleId(this);
		}

		// haveTrackInfo is true when a details dialog was showing or a lookup was pending; it
		// shortens the playlist age limit passed to the loader below.
		boolean haveTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			haveTrackInfo = showingTrackInfo;
			// Each key read here must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				haveTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
		}

		final Intent i = getIntent();
		if (i != null)
		{
			// A track index from the launching intent, played later by onServiceConnected or
			// refreshPlaylistView.
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// JSON, and a fixed playlist is built straight from the resource arrays.
		if (!Audio447274_PlaylistManager.isLoading(this))
		{
			// We haven't started loading the playlist yet. See if
			// we need to download it.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio447274_track_types, R.array.Audio447274_track_files);
			if (playlistExpandable)
			{
				// Try to load the saved playlist first.
				needRefreshAction = true;
				// One day; with a track-info dialog showing or pending, 0 is passed instead.
				long age = !showingTrackInfo && !haveTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(age);
			}
			else
			{
				// The builder takes files, titles, descriptions and types from parallel resource
				// arrays, and shuffle and repeat modes from the stored preferences.
				final Playlist.Builder b = new Playlist.Builder(this);
				b.path = "Audio447274/playlist_872583_761171_447274";

				b.fromResources(this, R.array.Audio447274_track_files, R.array.Audio447274_track_titles,
						R.array.Audio447274_track_descriptions, R.array.Audio447274_track_types);

				b.loadMode = Playlist.LoadMode.AUTOMATIC;
				b.shuffleMode = getShuffleMode();
				b.repeatMode = getRepeatMode();
				b.ownerClassName = getClass().getName();
				playlist = b.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// While a load is already running, the flags are computed only on a fresh launch;
			// after recreation they came from the saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio447274_track_types, R.array.Audio447274_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion is shown by starting the refresh animation, or by deferring it
			// until the menu exists.
			if (Audio447274_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take colors from the toolbar theme, since no swatch has
		// arrived yet.
		applyThemeColors(-1);
	}

	@Override
	protected void onDestroy()
	{
		// The running lookup is cancelled so it cannot report to a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and player state are saved whenever the activity leaves the
		// foreground.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				// The scroll position is read from the live view so a rotation reopens the details
				// at the same place.
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// onStart binds both services and registers the three local receivers; onStop undoes each
		// step, so every start and stop pair binds and registers exactly once.
		playerType = PodcastPreferences.getPlayerType(this);

		// The bind intent carries the START action and player type 0.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			final Intent i = new Intent().setClass(this, AudioService.class)
				.setAction("com.mivorio.dev761171.app872583.audio.action.START");
			i.putExtra("com.mivorio.dev761171.app872583.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			// The player receiver listens for state, now-playing text, position, track and error
			// broadcasts.
			IntentFilter filter = new IntentFilter("com.mivorio.dev761171.app872583.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev761171.app872583.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev761171.app872583.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev761171.app872583.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev761171.app872583.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev761171.app872583.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev761171.app872583.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// The controls are drawn at once from whatever state is known, even before the binding
		// connects.
		refreshPlayerState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio447274_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		// bindRequested is included so a binding that has not connected yet is still released.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are dropped so they are looked up again, and the blinking and refresh
		// animation stop, while the activity is not visible.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
		stopBlinking();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio447274_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		// -1 means no swatch color; the controls keep their background and only the theme colors
		// are reapplied.
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
			LinearLayout ctrls = (LinearLayout) findViewById(R.id.music_controls);
			if (ctrls != null)
			{
				ctrls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	public void onItemClick(final int position)
	{
		// Negative positions from the adapter are ignored.
		if (position < 0) return;

		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.refresh();
			// On return to the activity, an expanded playlist is expanded again and a saved one is
			// reloaded if its file is no older than a day.
			PlaylistStatus status = Audio447274_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private void loadPlaylist(long maxAge)
	{
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
		// latter triggers an expansion; a max age of DateUtils.DAY_IN_MILLIS is 86,400,000 ms.
		Intent loadIntent = new Intent()
			.setClass(this, Audio447274_PlaylistManager.class)
			.setAction("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.action.LOAD")
			.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", "Audio447274_playlist.json")
			.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent()
			.setClass(getApplicationContext(), Audio447274_PlaylistManager.class)
			.setAction("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.action.EXPAND");
		// An empty playlist with the current modes is placed in the manager's static slot before
		// the service starts, and the service fills it from the resource arrays.
		final Playlist.Builder b = new Playlist.Builder(this);
		b.path = "Audio447274/playlist_872583_761171_447274";
		b.loadMode = Playlist.LoadMode.AUTOMATIC;
		b.shuffleMode = getShuffleMode();
		b.repeatMode = getRepeatMode();
		b.ownerClassName = getClass().getName();
		Audio447274_PlaylistManager.setCurrentPlaylist(b.build());

		intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILES_RES_ID", R.array.Audio447274_track_files);
		intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio447274_track_titles);
		intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio447274_track_descriptions);
		intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio447274_track_types);
		intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", "Audio447274_playlist.json");
		// The manager saves the expanded playlist to the JSON file and then broadcasts
		// PLAYLIST_EXPANDED.
		intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent()
			.setClass(this, Audio447274_PlaylistManager.class)
			.setAction("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.action.SAVE")
			.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", "Audio447274_playlist.json");
		// The manager reads the playlist to save from its static slot, so it is set before the
		// service starts.
		Audio447274_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a freshly loaded playlist to the service while keeping the service on the track it
		// is already playing.
		if (audioService != null && newPlaylist != null)
		{
			Playlist cp = audioService.getPlaylist();
			if (cp != null)
			{
				Playlist.isLoggingEnabled();
				// When the service's playlist no longer matches ours but describes the same list
				// as the new one, the current track is carried over to the new instance.
				if (!cp.matches(playlist))
				{
					if (!cp.isSameAs(newPlaylist))
						return;

					// Carry the service's current track over to the new playlist.
					int index = cp.getCurrentIndex();
					// For example, if the service's index is 3 but its current item differs from
					// item 3, the current item is searched in the new playlist by identity and
					// then by uri; when not found, the index stays -1 and is not applied.
					if (index == -1 || !AudioItem.areSame(cp.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem pc = audioService.getCurrentItem();
						if (pc != null)
						{
							index = newPlaylist.indexOf(pc);
							if (index == -1)
								index = newPlaylist.indexOfUri(pc.uri);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes the service's player state so the rows show it correctly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			// SHUFFLE keeps the current drawable and only tints it; the other modes set the plain
			// shuffle icon with the inactive tint.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			// Both copies take the mode, but the service's copy is shuffled only when it does not
			// already share its order with ours, so the two never hold different orders.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist cp = null;
		if (audioService != null)
			cp = audioService.getPlaylist();
		if (cp != null)
		{
			cp.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !cp.sharesOrderWith(playlist)))
			{
				cp.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		final SharedPreferences sp = getAudioPreferences();
		if (sp != null)
		{
			final SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				// The enum name is stored, which getShuffleMode turns back with valueOf; commit
				// writes synchronously.
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			switch (repeatMode)
			{
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// Repeat mode goes to the service, to our playlist and to the preferences, so later reads
		// agree.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		final SharedPreferences sp = getAudioPreferences();
		if (sp != null)
		{
			final SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences sp = getAudioPreferences();
		Playlist.ShuffleMode mode = null;
		// The stored name wins; SEQUENTIAL is the default when nothing has been stored yet.
		if (sp != null)
			mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences sp = getAudioPreferences();
		Playlist.RepeatMode mode = null;
		if (sp != null)
			mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private SharedPreferences getAudioPreferences()
	{
		// Both modes live in one preferences file under a fixed name, separate from the
		// per-activity preferences used for the list position.
		return getSharedPreferences("com.mivorio.dev761171.app872583.AudioActivity", Context.MODE_PRIVATE);
	}

	private void playTrack(final int trackIndex)
	{
		// The current index is set even when nothing plays, so the selection still follows the
		// tap.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		PlaylistAdapter pa = (PlaylistAdapter) adapter;
		// The item is read through the adapter; with no adapter or no item at that index, nothing
		// is sent to the service.
		AudioItem item = pa == null ? null : pa.getItem(trackIndex);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setPendingResume(false);
				final Intent i = new Intent().setClass(this, audioService.getClass()).setAction(audioService.getPlayAction());
				i.putExtra("com.mivorio.dev761171.app872583.extra.TRACK_INDEX", trackIndex);
				startService(i);
				// Dropping titleView makes refreshPlayerState take the title from the service
				// again.
				titleView = null;
				// If the service is not bound yet, the play intent is also used to bind so the
				// controls connect once it starts.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlayerState();
				}
			}
		}
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored so the list can scroll back to it; -1, when no
			// row is fully visible, is stored as 0.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1)
				firstVisiblePosition = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				final SharedPreferences.Editor e = preferences.edit();
				if (e != null)
				{
					e.putInt("listIndex", firstVisiblePosition);
					if (playlist != null)
					{
						// The player state is stored by enum name together with the current track
						// index.
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	/** Brings the rows' cache records up to date with the files and the player. */
	private void startCacheSync()
	{
		if (cacheService != null && playlist != null)
		{
			// A running sync is cancelled so only the newest one updates the rows.
			if (syncTask != null)
				syncTask.cancel(true);
			syncTask = new CacheSyncTask();
			syncTask.activity = this;
			syncTask.execute();
		}
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		// Each playlist change starts a cache sync so the row icons follow the cache records.
		startCacheSync();

		final RecyclerView.Adapter a = recyclerView.getAdapter();
		if (a == null)
		{
			// The adapter is created on the first call and only given the new playlist afterwards,
			// keeping the RecyclerView's adapter instance.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio447274));
		}
		else
		{
			PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
			if (pa != null)
				pa.setPlaylist(playlist);
		}

		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null)
		{
			// Scrolls back to the row saved by savePlaybackState, or to 0 when none was saved.
			int saved = sp.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(saved);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				// Automatic play happens only when the service is stopped, or paused on a
				// different playlist, so an already playing track is not interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isNotLastBad(String url)
	{
		// A null URL counts as bad, so the HTML lookup never starts for it.
		return url != null && !url.equals(lastBadHtml);
	}

	private static boolean isValidCachedFile(Audio447274 activity, String path)
	{
		// Static and given the activity so the background cache sync can call it; true only when
		// the cached file exists on disk.
		return activity.cacheService != null && path != null && path.length() > 0 &&
			new File(activity.cacheService.getCacheFilePath(path)).exists();
	}

	private void fillStreamInfo(AudioItem item, LoadResult metadata)
	{
		String shoutcast;
		// With real stream data, the title becomes "Radio X", two line breaks, then the song, e.g.
		// "Tune"; the stream section lists online status, current and unique listeners, peak,
		// maximum and bitrate on five lines.
		if (metadata != null && metadata != LoadResult.empty())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
				? item.title + newline + newline + metadata.getSongTitle()
				: item.title;
			shoutcast = new StringBuilder()
				.append(getString(metadata.serverStatus != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners)).append(newline)
				.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
				.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
				.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Streams have no artist, album or year, so those sections are emptied and hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// The steps every lookup takes before it shows dialog 2; the track-info helpers call them.
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	void clearTrackInfoTask()
	{
		trackInfoTask = null;
	}

	void clearPendingTrackInfo()
	{
		pendingTrackInfoItem = null;
	}

	void showStreamInfo(final AudioItem item, final LoadResult metadata)
	{
		// Lookup state is cleared at once; the dialog switch is posted so it runs on the handler's
		// thread after the current call returns.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed before the details open, so the next lookup
					// creates a fresh one.
					removeDialog(3);
					fillStreamInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Builds "title (artist, album, year)" from whichever fields are present: artist A and album B
	 * give "Song (A, B)", album B alone gives "Song (B)". Remote items get the uri appended; with
	 * no title only the uri is used. The result is wrapped in listening_to, and is empty
	 * when there is neither.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				text = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				int artistLen = artist == null ? 0 : artist.length();
				final boolean haveArtist = artistLen > 0;
				int albumLen = album == null ? 0 : album.length();
				final boolean haveAlbum = albumLen > 0;
				int yearLen = year == null ? 0 : year.length();
				final boolean haveYear = yearLen > 0;

				if (haveArtist || haveAlbum || haveYear)
				{
					String info = " (";
					if (!haveArtist)
					{
						if (haveAlbum)
						{
							info += album;
							if (haveYear)
								info += ", " + year;
						}
						else
						{
							// With year only the text is "Song (2001)"; with artist and year it is
							// "Song (A, 2001)"; with all three, "Song (A, B, 2001)".
							if (haveYear)
								info += year;
						}
					}
					else
					{
						info += artist;
						if (haveAlbum)
						{
							info += ", " + album;
						}
						if (haveYear)
						{
							info += ", " + year;
						}
					}

					info += ")";
					text += info;
				}

				// Only shareable uris are appended; for other items the text stays title and
				// details.
				if (item.hasShareableUri())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else
			{
				// Without a title the uri alone is used, or nothing when it is empty too.
				final String url = item.uri;
				final boolean hasUrl = url != null && url.length() > 0;
				text = hasUrl ? item.uri : "";
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private boolean canWriteSettings()
	{
		boolean have = true;
		// Before API 23 writing system settings needs no run-time grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			have = Settings.System.canWrite(this);
		}
		return have;
	}

	private void stopRefreshAnimation()
	{
		// Removing the action view puts the plain refresh icon back.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		startProgressWhenReady = false;
	}

	private void startRefreshAnimation()
	{
		// Without a menu item yet, the request is kept in startProgressWhenReady for
		// onCreateOptionsMenu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void applyThemeColors(int color)
	{
		// -1 means take the primary color of the toolbar theme; if the theme attribute is absent,
		// accentColor keeps its previous value.
		if (color == -1)
		{
			int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				Context style = ThemeUtils.getThemedContext(this, attr);
				color = ThemeUtils.getPrimaryColor(style);
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}

		// Inactive tint defaults to the accent and is replaced by the theme's secondary color when
		// the toolbar theme attribute exists.
		inactiveColor = accentColor;
		int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (attr != 0)
		{
			Context style = ThemeUtils.getThemedContext(this, attr);
			inactiveColor = ThemeUtils.getSecondaryColor(style, accentColor);
		}

		// The playback buttons, title and time labels take the accent, while the shuffle and
		// repeat indicators start in the inactive tint until their update methods run.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView stopIcon = (ImageView) findViewById(R.id.pause);
		if (stopIcon != null)
		{
			stopIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(accentColor);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(accentColor);
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null)
		{
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(accentColor);
	}

	private void requestWriteSettingsPermission(int ringtoneType, int position)
	{
		// The request is stored first, because the result arrives later in onActivityResult.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;
		showRationaleDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// OK opens the system write-settings screen for this package with request code
					// 50; Cancel or any other button drops the pending request.
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev761171.app872583"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void showRationaleDialog(String prompt, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, onClick)
			.setNegativeButton(android.R.string.cancel, onClick)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			// The toast is created once and only its text changes afterwards.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void setRingtoneWithPermission(int ringtoneType, int position)
	{
		// The request is recorded before the storage check because the permission prompt answers
		// asynchronously.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, a dialog explains first and its OK asks for the permission;
			// otherwise the permission is requested directly.
			final boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
			if (needRationale)
			{
				showRationaleDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
									// The request code is the pending sound type (1 to 3), which
									// onRequestPermissionsResult switches on.
									ActivityCompat.requestPermissions(Audio447274.this, permissions, pendingRingtoneType);
									break;
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, request the permission.
				String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, permissions, ringtoneType);
			}
		}
		else
		{
			// Menu type 3 (alarm) maps to sound type 4; types 1 and 2 pass unchanged.
			switch (ringtoneType)
			{
				case 1:
					setAsRingtone(position, 1);
					break;
				case 2:
					setAsRingtone(position, 2);
					break;
				case 3:
					setAsRingtone(position, 4);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types from setRingtoneWithPermission and map to sound
		// types 1, 2 and 4; other codes go to the superclass.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared on every result, whether granted or not.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private void refreshPlayerState()
	{
		// The seek bar is looked up again on each call, since onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// When the service is not playing this playlist, the controls are reset to an idle
			// state: disabled seek bar, 0:00 times, the no_track title and no blinking.
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);
				// Durations and positions are read only when a track is loaded; -1 from either
				// becomes 0:00.
				if (audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached or the
					// current text is missing or no_track, so text set by broadcasts is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						final String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					final int pos = audioService.getCurrentPosition();
					String s = "0:00";
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						s = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTime(s);
					final int d = audioService.getDuration();
					s = "0:00";
					if (d != -1)
					{
						s = TimeFormatter.format(d);
					}
					setTotalTime(s);
					// The progress loop starts only while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only when the service is playing this playlist; the
				// time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
							}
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
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setAsRingtone(int position, int soundType)
	{
		// Setting a sound needs mounted external storage; each failure path shows a toast naming
		// the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					// Live streams cannot become a ringtone, notification or alarm sound.
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && soundType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The item, its folder and the sound type go to SetRingtoneService, which
						// reports back through the ringtone broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev761171.app872583.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev761171.app872583.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev761171.app872583.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType)
	{
		int resId = 0;
		// Only 1, 2 and 4 are valid; any other value, such as the menu's alarm group 3, throws
		// IllegalArgumentException.
		switch (soundType)
		{
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(resId);
	}

	private void setTrackTitle(String title)
	{
		// The text is stored even when no title view exists, so it can be saved and restored.
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void stopBlinking()
	{
		// Visibility is forced back on because the blink may have left the time hidden.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when the service is playing this playlist; otherwise the
		// play button shows.
		final boolean isPlayingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
		// Look up the controls once.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlayingCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlayingCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Applies the manager's results: on load or expand, the manager's playlist replaces ours with
	 * the stored modes and is synced to the service; when nothing was loaded, an expansion starts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// syncPlayer is decided against the old playlist, before it is replaced, so a
				// service playing something else is not switched over.
				boolean syncPlayer = audioService != null &&
						(
							audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist)
						);
				// The stored modes override whatever the loaded playlist carried.
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();
				Playlist p = Audio447274_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;

					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded playlist is saved again at once.
					savePlaylist();

					// A service with no playlist, or with the old version of this one, receives
					// the new instance.
					if (syncPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					refreshPlayerState();

					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.State.Paused)
					{
						// Blink the current time while the player is paused.
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean syncPlayer = audioService != null &&
									(
										audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameAs(playlist)
									);
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();
				Playlist p = Audio447274_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;

					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (syncPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The expand result always ends the refresh animation, even when the manager's
				// playlist slot is empty.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// A local string shadowing the field; the enum name from the broadcast, where only
				// an expansion error stops the animation.
				String statusText = intent.getStringExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * Updates the controls from the player's broadcasts, and ignores them all unless the service
	 * is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.mivorio.dev761171.app872583.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.STATE");
				intent.getIntExtra("com.mivorio.dev761171.app872583.extra.PLAYER_TYPE", 0);
				// The broadcast state name is converted with valueOf, so it has to be a State
				// constant.
				final AudioService.State state = AudioService.State.valueOf(stateName);
				switch (state)
				{
					case Playing:
						refreshPlayerState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Blink the current time indicator to indicate that playback is paused.
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					case Stopped:
						// On stop the seek bar and time reset, and a title other than no_track is
						// cleared to empty text.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clearing happens only when a real title was shown, which keeps the
						// no_track placeholder in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
				}
				// Every state change redraws the rows, since their icons reflect the player state.
				final RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev761171.app872583.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates move the bar only when the seek bar reference is set; onStop
				// clears it.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev761171.app872583.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev761171.app872583.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text shows no_track.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// After a stop, new text is ignored when a real title is already shown, which
					// keeps the title cleared.
					if (audioService != null &&
						audioService.getState() == AudioService.State.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev761171.app872583.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev761171.app872583.broadcast.ERROR".equals(action))
			{
				// Player error messages replace the title text.
				String msg = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev761171.app872583.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev761171.app872583.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Brings the cache records of every playlist row in line with the files on disk, the cache
	 * settings and the player state; doInBackground runs off the UI thread, and onPostExecute
	 * redraws the rows when any record changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute; the task reads the activity's playlist and
		 * services through it.
		 */
		Audio447274 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object dt)
		{
			// doInBackground returns a boxed boolean, which the rows are redrawn from only when
			// the task was not cancelled.
			Boolean changed = (Boolean) dt;
			if (!isCancelled())
			{
				if (changed)
				{
					// Update the adapter
					RecyclerView rv = activity.recyclerView;
					if (rv != null)
					{
						RecyclerView.Adapter a = rv.getAdapter();
						if (a != null)
							a.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] dateTimes)
		{
			boolean changed = false;
			// Without a playlist or cache service there is nothing to check and false is returned.
			if (activity.playlist != null && activity.cacheService != null)
			{
				// With caching turned off, every cached record is treated as invalid; with queued
				// downloads enabled, queued rows start downloading.
				boolean keepCached = CacheSettings.isCachingEnabled();
				boolean clearQueued = CacheSettings.isQueueDownloadEnabled();
				if (activity.audioService != null)
				{
					// The service's current item is matched only when it plays this playlist;
					// otherwise an empty item is used, which no row is expected to match.
					boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentSavedTrack = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						boolean currentTrack = item.matches(currentSavedTrack);

						if (activity.cacheService.hasCacheItem(uri))
						{
							CacheItem ci = activity.cacheService.getCacheItem(uri);
							if (ci.cached)
							{
								// A record stays cached only when caching is on and its file
								// exists; e.g. with caching off, a cached row loses its flag and
								// the rows are redrawn.
								boolean remove = !(keepCached && Audio447274.isValidCachedFile(activity, ci.fileName));
								if (remove)
								{
									activity.cacheService.setCacheFlag(uri, false);
									changed = true;
								}
							}
							else
							{
								// An uncached but DOWNLOADED record is reset to NONE when its file
								// is invalid, or flagged cached when the file is valid.
								if (ci.status == CacheItem.CacheItemStatus.DOWNLOADED)
								{
									boolean remove = !(keepCached && Audio447274.isValidCachedFile(activity, ci.fileName));
									if (remove)
									{
										activity.cacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.NONE);
									}
									else
									{
										activity.cacheService.setCacheFlag(uri, true);
									}
									changed = true;
								}
							}

							// Playing or streaming statuses left from an earlier session are set
							// to STOPPED, except on the track the service is currently playing
							// from this playlist.
							CacheItem.CacheItemStatus status = ci.status;
							if (clearQueued && status == CacheItem.CacheItemStatus.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLiveStream())
								{
									activity.cacheService.download(item.uri);
								}
							}
							else if (status == CacheItem.CacheItemStatus.PLAYING ||
										status == CacheItem.CacheItemStatus.STREAMING)
							{
								// If this is the current saved track then leave it
								if (!currentPlaylist || !currentTrack)
								{
									activity.cacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.STOPPED);
									changed = true;
								}
							}
						}

						// The current track's status is then set from the live player: STREAMING
						// or PLAYING while playing, PAUSED while paused.
						if (currentPlaylist && currentTrack)
						{
							// This is our current track. Make sure the status reflects our state.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.cacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.STREAMING);
								else
									activity.cacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the player service, only the cached flag and the DOWNLOADED status
					// are checked against the files.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						final String uri = item.uri;

						if (!activity.cacheService.hasCacheItem(uri))
						{
							continue;
						}

						CacheItem ci = activity.cacheService.getCacheItem(uri);
						// A valid cached row needs no change and is skipped without marking a
						// change.
						if (ci.cached)
						{
							boolean remove = !(keepCached && Audio447274.isValidCachedFile(activity, ci.fileName));
							if (remove)
							{
								activity.cacheService.setCacheFlag(uri, false);
							}
							else
							{
								continue;
							}
						}
						else
						{
							// Only DOWNLOADED records are checked here; any other uncached status
							// is skipped.
							if (ci.status != CacheItem.CacheItemStatus.DOWNLOADED)
							{
								continue;
							}
							boolean remove = !(keepCached && Audio447274.isValidCachedFile(activity, ci.fileName));
							if (remove)
							{
								activity.cacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.NONE);
							}
							else
							{
								activity.cacheService.setCacheFlag(uri, true);
							}
						}
						// Reached only after a record was updated, so the adapter is redrawn once
						// the task finishes.
						changed = true;
					}
				}
			}
			// Still false when no row needed a change, so the rows are not redrawn.
			return changed;
		}
	}
}
