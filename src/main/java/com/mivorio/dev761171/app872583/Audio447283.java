/*
 * Shows a list of audio tracks with transport controls, plays them through a bound AudioService
 * and tracks per-track download state through a bound AudioCacheService. The list comes either
 * straight from resource arrays or, when it is expandable, from Audio447283_PlaylistManager. That
 * manager is driven by LOAD, EXPAND and SAVE intents and answers with local broadcasts, which
 * PlaylistManagerReceiver turns into a new list for both the rows and the service. onStart binds
 * both services and registers three receivers; onStop saves the list, cancels the cache sync,
 * unbinds and unregisters, so the bound state exists only between those two calls. Row context
 * menus carry the row position as item id and the action as group id, leading to track-info
 * lookups, sound setting behind two permission steps, sharing and cache operations, while shuffle
 * and repeat modes are stored in one preferences file and pushed to both the activity's list and
 * the service's.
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
 * Registered as the click listener of the control buttons and passed to PlaylistAdapter three
 * times, as context, item-click listener and context-menu listener, so row taps arrive in
 * onItemClick and row menus in onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio447283 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio447283_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Shared by all instances; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean enabled = true;
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Context-menu group ids for the row actions. The first three also serve as permission request
	 * codes in setSoundChecked, so onRequestPermissionsResult can map a grant back to the sound
	 * type; groups 11 to 19 are handled in the default branch of onContextItemSelected.
	 */
	private static final int RINGTONE_GROUP = 1;
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound change.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	/**
	 * One day, the maximum playlist age passed to loadPlaylist.
	 */
	private static final long DEFAULT_EXPIRATION_MILLIS = DateUtils.DAY_IN_MILLIS;

    /**
     * Text for the track-info dialog, filled by showTrackInfo, copied into the dialog's views by
     * onPrepareDialog and kept across recreation through the saved instance state.
     */
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Row whose info is being fetched. It is set before the progress dialog is shown, because
	 * onPrepareDialog reads it to choose and start the lookup; a non-null value at save time makes
	 * onCreate treat the activity as recreated mid-lookup.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Lookup running for gettingTrackItem, kept so cancelling the progress dialog or destroying
	 * the activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream whose uri equals this value is not fetched again: isNewHtml returns false and
	 * an empty result is shown at once. It is restored from saved state.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the list comes from Audio447283_PlaylistManager rather than straight from the
	 * resource arrays; it decides whether onStop saves the list and whether onRestart reloads or
	 * re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshPlaylistView or service connection starts track 0; onCreate
	 * always clears it.
	 */
	private boolean playFirstOnConnect;
	/**
	 * Set from the binder in onServiceConnected and kept after onStop unbinds, until onDestroy
	 * clears it; most actions check it for null rather than serviceBound.
	 */
	private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView titleView;
	private String statusText;
	/**
	 * Sound type (a group id 1 to 3) and row position waiting on a permission dialog, a permission
	 * request or the write-settings screen; -1 in either means nothing is pending.
	 */
	private int pendingSoundType = -1;
	private int pendingPosition = -1;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set when the activity is about to be recreated for a configuration change and reset in
	 * onPause.
	 */
	private boolean retainingConfig;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the control icons and texts; applyToolbarTheme replaces the starting value when the
	 * toolbar theme attribute resolves or a swatch colour arrives.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private CacheServiceApi cacheServiceApi;
	/**
	 * Bound cache service and its flag, set in cacheConnection. onStop unbinds and clears the
	 * reference, after which the cache menu actions fall back to starting AudioCacheService by
	 * intent where they have such a path, and startCacheSync does nothing.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound is true between onServiceConnected and unbinding; bindPending is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is still on
	 * its way. onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Whether the refresh menu item is kept; true for expandable lists and saved across
	 * recreation.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog is meant to be on screen; onPrepareDialog fills the views
	 * only when it is set, and OK or cancel clears it.
	 */
	boolean showingTrackInfo;

    private Playlist playlist;
	/**
	 * Row to start as soon as both the list and the service are ready, read from the launching
	 * intent's "AutoPlayTrack" extra; -1 means none, and it is reset once used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Vertical scroll of the track-info text, captured in onSaveInstanceState and reapplied when
	 * the dialog is prepared.
	 */
	int trackInfoScrollY;

	/**
	 * Gates for the context-menu entries and their handlers; with these values only sharing is
	 * offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * The refresh menu item, or null when the menu has not been created yet or the item was
	 * removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show refresh progress made before refreshItem existed;
	 * onCreateOptionsMenu starts the animation when it sees it.
	 */
	private boolean showRefreshProgress;

	private boolean blinkVisible = false;
	/**
	 * Toggles the elapsed-time text on and off on each tick, giving the paused display;
	 * stopBlinking stops it and leaves the text visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * String id of the app title used in the share fallback text; resolved once in onCreate.
	 */
	int appTitleId = -1;

	/**
	 * Before Android M the WRITE_SETTINGS permission is granted at install, so only M and later
	 * need Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A device with no TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE hides
	 * the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Second permission step for setting a sound. Without external-storage permission it either
	 * shows a rationale first or asks directly, using the sound type as request code, and the
	 * outcome arrives in onRequestPermissionsResult. With the permission it maps the group to a
	 * RingtoneManager type, calls setSound and clears the pending pair; for example group 2 with
	 * position 5 becomes setSound(5, TYPE_NOTIFICATION).
	 */
	private void setSoundChecked(int soundType, int position)
	{
		pendingSoundType = soundType;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The pending group id is the request code, so
								// onRequestPermissionsResult can tell which sound type was asked
								// for.
								ActivityCompat.requestPermissions(Audio447283.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							// Cancel and any other button drop the pending request.
							default:
								pendingSoundType = -1;
								pendingPosition = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingPosition = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		} else {
			switch (soundType)
			{
				case RINGTONE_GROUP:	setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_GROUP: setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_GROUP: setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingSoundType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Opens the system screen where the user lets this package change system settings. That screen
	 * returns no grant, so onActivityResult rechecks canWriteSettings and, if allowed, continues
	 * through setSoundChecked with the stored group and position.
	 */
	private void requestWriteSettings(int soundType, int position)
	{
		pendingSoundType = soundType;
		pendingPosition = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI must name this application's id for the screen to show
						// the right app.
						Uri uri = Uri.parse("package:com.mivorio.dev761171.app872583");
						intent.setData(uri);
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingSoundType = -1;
						pendingPosition = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or an
	 * outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Only the write-settings request is handled here and its result code is ignored, because the
	 * permission is read back from canWriteSettings; every result is still passed to the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingSoundType != -1 && pendingPosition != -1)
				{
					setSoundChecked(pendingSoundType, pendingPosition);
				}
			}
			else
			{
				pendingSoundType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	/**
	 * The request code is the sound group, so each case maps it back to a RingtoneManager type. An
	 * empty grantResults array, as after an interrupted request, counts as denied. The pending
	 * pair is cleared on every path, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingSoundType = -1;
		pendingPosition = -1;
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();
		// Play hands the activity's list to the service, clears its error count and sends the play
		// action with the list's current index, or 0 without a list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev761171.app872583.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			// When the service is playing this list, previous and next go through the service;
			// otherwise only the local cursor moves and the rows are redrawn, so nothing starts
			// playing.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.Trigger.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
			// to OFF, each change shown in a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/** Brings the rows' cache records up to date with the files and the player. */
	private void startCacheSync() {
		// Needs both the bound cache service and a list. A running sync is cancelled first so only
		// one task works on the cache records at a time.
		if (audioCacheService != null && playlist != null) {
			if (cacheSyncTask != null)
				cacheSyncTask.cancel(true);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Attaches the list to the RecyclerView, creating the adapter the first time and swapping the
	 * list afterwards, then scrolls to the row saved by savePosition. Once both list and service
	 * exist it starts a waiting track: autoPlayTrack first, otherwise track 0 when
	 * playFirstOnConnect is set. Playback starts only when the service is stopped or paused on
	 * another list; with autoPlayTrack 3 and the service paused on this same list nothing plays,
	 * yet autoPlayTrack is still reset to -1.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		startCacheSync();
		if (recyclerView.getAdapter() == null)
		{ // new adapter
			recyclerView.setAdapter(new PlaylistAdapter(this,this,this,playlist, R.layout.audio_list_row_audio447283));
		}
		else
		{
        	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// getPreferences is private to this activity class and separate from the shared audio
		// preferences file.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean activeIsInThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused()
						&& !activeIsInThisPlaylist))
				{ // not playing, or paused on another list
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!playFirstOnConnect)
					return;

				boolean activeIsInThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused()
						&& !activeIsInThisPlaylist))
				{ // not playing, or paused on another list
					playTrack(0);
				}
			}
			playFirstOnConnect = false;
		}
	}

	/**
	 * Null counts as not new, as does the uri stored in lastBadHtml.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	// The steps every lookup takes before it shows dialog 2; the track-info helpers call them.
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	void clearPendingTrackInfo() {
		gettingTrackItem = null;
	}

	/**
	 * Ends a lookup. The task and pending item are cleared at once; the rest is posted to the
	 * handler created with the activity, so it runs on that thread whatever thread calls this,
	 * removing the progress dialog, building the texts and showing dialog 2. A null or empty
	 * result gives just the item title and no server block; otherwise a non-empty song title
	 * follows two line separators, so item "Radio" and song "Tune" become "Radio", a blank line
	 * and "Tune".
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DID_TRACK_INFO_PROGRESS);

					// Reference comparison with LoadResult.empty(), the value passed when a stream
					// is skipped.
					if (result == null || result == LoadResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						} else
							trackInfoTitle = item.title;
						// Server block: online or offline from serverStatus, then current and
						// unique listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
					}

					// Artist, album and year stay empty on this path, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DID_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Each entry's item id is the row position and its group id the action, which
	 * onContextItemSelected decodes. The track-info entry needs a non-null item; the three sound
	 * entries and share depend on their enabled flags, the ringtone one also on hasPhone, and
	 * PlaylistAdapter.addCacheItems then receives the menu, row, item and cache service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasPhone())
				menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);

			PlaylistAdapter.addCacheItems(menu, position, item, audioCacheService);
		}
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Decodes an entry built by onCreateItemContextMenu: the item id is the row, the group the
	 * action. Items with id -1 and unknown groups go to the superclass; every other path reports
	 * the selection as handled, even when a disabled or failed action did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		int position = item.getItemId();
		if (position == -1) // not our context
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		Intent shareIntent;
		AudioItem audioItem;
        if (groupId == TRACK_INFO_GROUP) {
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// The item must be stored before showDialog, because onPrepareDialog for the
					// progress dialog reads it to start the lookup.
					gettingTrackItem = audioItem;
					showDialog(DID_TRACK_INFO_PROGRESS);
				}
			}
        } else {
			switch (groupId) {
				case RINGTONE_GROUP:
					if (ringtoneEnabled) {
						// Write-settings access is checked first and setSoundChecked then handles
						// storage permission. The literals 1, 2 and 3 equal RINGTONE_GROUP,
						// NOTIFICATION_GROUP and ALARM_GROUP.
						if (canWriteSettings())
							setSoundChecked(1, position);
						else
							requestWriteSettings(1, position);
						return true;
					}
					break;
				case NOTIFICATION_GROUP:
					if (notificationEnabled) {
						if (canWriteSettings())
							setSoundChecked(2, position);
						else
							requestWriteSettings(2, position);
						return true;
					}
					break;
				case ALARM_GROUP:
					if (alarmEnabled) {
						if (canWriteSettings())
							setSoundChecked(3, position);
						else
							requestWriteSettings(3, position);
						return true;
					}
					break;
				case SHARE_GROUP:
					if (shareEnabled) {
						if (playlist != null) {
							audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// An item with no title and no uri gives empty text, which falls
								// back to the listening_to text with the app title.
								String nowPlaying = getNowPlayingText(audioItem);

								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
								}

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				default:
					switch (groupId) {
						// Download, then play: builds a PLAY intent for AudioService carrying the
						// row, player type 0, the list id, the manager's action prefix, the title
						// when present and a pending intent that reloads the saved playlist file,
						// and gives it as a pending intent to the cache service to fire after the
						// download. Each pending intent gets its own request code from
						// NotificationIds.nextId, so intents differing only in extras are not
						// matched to one PendingIntent. Items that are not cacheable or are live
						// streams do nothing.
						case 11:
							if (playlist != null) {
								audioItem = playlist.getItem(position);
								if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
									int requestCode = NotificationIds.nextId();
									String title = audioItem.title;
									Intent playIntent = new Intent("com.mivorio.dev761171.app872583.audio.action.PLAY", null, this, AudioService.class);
									playIntent.putExtra("com.mivorio.dev761171.app872583.extra.TRACK_INDEX", position);
									playIntent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYER_TYPE", 0);
									if (playlist != null)
										playIntent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYLIST_ID", playlist.id);
									playIntent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYLIST_MANAGER_PREFIX", Audio447283_PlaylistManager.getActionPrefix());
									if (title != null && !title.isEmpty())
										playIntent.putExtra("com.mivorio.dev761171.app872583.extra.TITLE", title);

									Intent loadIntent = Audio447283_PlaylistManager.createLoadIntent(this, "Audio447283_playlist.json");
									playIntent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

									PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
									if (autoPlayIntent != null) {
										// With the cache service bound the download is started
										// directly; otherwise the same request goes to
										// AudioCacheService as a DOWNLOAD intent through
										// startService.
										if (audioCacheService != null) {
											audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
										} else {
											Intent downloadIntent = new Intent("com.mivorio.dev761171.app872583.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.mivorio.dev761171.app872583.extra.FROM_URI", audioItem.uri);
											downloadIntent.putExtra("com.mivorio.dev761171.app872583.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.mivorio.dev761171.app872583.extra.AUTOPLAY_INTENT", autoPlayIntent);
											startService(downloadIntent);
										}
										break;
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
							}
							return true;
						// Download only, with AUTOPLAY false and no pending intent; same
						// cacheability and live-stream rules as the entry above.
						case 12:
							if (playlist != null) {
								audioItem = playlist.getItem(position);
								if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri);
									} else {
										Intent downloadIntent = new Intent("com.mivorio.dev761171.app872583.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev761171.app872583.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.mivorio.dev761171.app872583.extra.AUTOPLAY", false);
										startService(downloadIntent);
									}
									return true;
								}
							}
							return true;
						// Cancelling needs the bound cache service; there is no intent path here.
						case 13:
							if (playlist != null && audioCacheService != null) {
								audioItem = playlist.getItem(position);
								if (audioItem != null) {
									audioCacheService.cancelDownload(audioItem.uri);
									return true;
								}
							}
							return true;
						// Both groups just play the row.
						case 14:
						case 15:
							playTrack(position);
							break;
						// Pause and stop act only when the row is the current track of the list
						// the service is playing; otherwise the entry does nothing.
						case 16:
							if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isCurrentIndex(position)) {
								audioService.errorCount = 0;
								audioService.setPendingResume(false);

								Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(serviceIntent);
								return true;
							}
							return true;
						case 17:
							if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isCurrentIndex(position)) {
								audioService.errorCount = 0;
								audioService.setPendingResume(false);

								Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(serviceIntent);
								return true;
							}
							return true;
						// Restart from the beginning: for the row now playing, seek to 0 and reset
						// its stored progress; for any other row only the stored progress is
						// reset, which needs the cache service. Rows are redrawn only when one of
						// these happened.
						case 18:
							if (audioService != null && playlist != null) {
								if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
									audioService.errorCount = 0;
									audioService.setPendingResume(false);
									audioService.seekTo(0);
									if (audioCacheService != null)
										audioCacheService.setProgress(playlist.getUri(position), 0);
									handled = true;
								} else if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(position), 0);
									handled = true;
								}
								if (handled) {
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null)
										adapter.notifyDataSetChanged();
								}
							}
							return true;
						// Deletes the cached file, directly or through a DELETE intent when the
						// cache service is not bound.
						case 19:
							if (playlist != null) {
								audioItem = playlist.getItem(position);
								if (audioItem != null) {
									if (audioCacheService != null) {
										audioCacheService.deleteCacheFile(audioItem.uri);
									} else {
										Intent deleteIntent = new Intent("com.mivorio.dev761171.app872583.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.mivorio.dev761171.app872583.extra.FROM_URI", audioItem.uri);
										startService(deleteIntent);
									}
									return true;
								}
							}
							return true;
						default:
							return super.onContextItemSelected(item);
					}
					getEventName();
					getActivityTitleForAnalytics();
					break;
			}
		}

		return true;
	}

	/**
	 * One preferences file for the audio screens, holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev761171.app872583.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name wins, defaulting to SEQUENTIAL, so the fallbacks to the list, the service
	 * and finally SEQUENTIAL run only when no preferences object is returned. A stored name that
	 * is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffle = null;

		SharedPreferences settings = getAudioPreferences();

		if (settings != null) {
			shuffle = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffle == null) {
			if (playlist != null)
				shuffle = playlist.shuffleMode;
			else if (audioService != null)
				shuffle = audioService.getShuffleMode();
			else
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	/**
	 * Applies the mode to the activity's list, reshuffling it on SHUFFLE, and to the service's
	 * list, which is reshuffled only when sharesOrderWith reports it does not share its order with
	 * the activity's list. The choice is stored with commit, which writes synchronously, and a
	 * toast shows only for non-empty text; menu selections pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastOnChange)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean mustShuffle = true;
				if (playlist != null) {
					mustShuffle = !serviceList.sharesOrderWith(playlist);
				}
				if (mustShuffle)
					serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffle);

		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if (toastOnChange != null && toastOnChange.length() > 0)
			showToast(toastOnChange);
	}

	/**
	 * Same lookup order as getShuffleMode with OFF as default; an unknown stored name makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeat = null;

		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			repeat = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeat == null) {
			if (playlist != null)
				repeat = playlist.repeatMode;
			else if (audioService != null)
				repeat = audioService.getRepeatMode();
			else
				repeat = Playlist.RepeatMode.OFF;
		}
		return repeat;
	}

	/**
	 * The service gets the mode through its setter and the activity's list through its field; the
	 * choice is stored like the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastOnChange)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeat);
		if (playlist != null)
			playlist.repeatMode = repeat;
		updateRepeatIndicator(repeat);

		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (toastOnChange != null && toastOnChange.length() > 0)
			showToast(toastOnChange);
	}

	/**
	 * Reuses one Toast, so repeated presses replace the text instead of queueing several toasts.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The tint applied last with SRC_IN decides the colour: secondaryColor for OFF and
	 * primaryColor for both repeating modes; ONE_TRACK also switches to the repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
            int tint = 0;
			switch (repeat)
			{
				default:
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = secondaryColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					tint = primaryColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = primaryColor;
					break;
			}
			imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE changes only the tint; SEQUENTIAL also resets the icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
            int tint = 0;
			switch (shuffle)
			{
				case SHUFFLE:
					tint = primaryColor;
					break;
				default:
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = secondaryColor;
					break;
			}
			imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows share as an action or removes it according to showShareAction, and keeps the refresh
	 * item only when needRefresh is set. A refresh started before the menu existed, recorded in
	 * showRefreshProgress, is started here now that refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

        boolean _activityMenuInflated;

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		_activityMenuInflated = super.onCreateOptionsMenu(inflater, menu, false);

        return _activityMenuInflated;
	}

	/**
	 * Checks the shuffle and repeat submenu entries from the stored modes each time the menu is
	 * shown, so changes made with the indicator buttons appear in the menu. Any shuffle mode other
	 * than SEQUENTIAL checks the on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int id;
                switch (shuffle) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    default:
                        id = R.id.shuffle_mode_on;
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id;
                switch (repeat) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Ids of the managed dialogs: the info dialog, and the progress dialog whose preparation
	 * starts the lookup.
	 */
	static final int DID_TRACK_INFO = 2;
	static final int DID_TRACK_INFO_PROGRESS = 3;

	/**
	 * Cancelling the progress dialog cancels the running lookup and removes the dialog; the info
	 * dialog inflates trackInfoView, which onPrepareDialog fills, and clears showingTrackInfo on
	 * OK or cancel.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case DID_TRACK_INFO_PROGRESS: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// With no task running the cancel does nothing here; a finished lookup
						// removes the dialog itself through showTrackInfo.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DID_TRACK_INFO_PROGRESS);
						}
					}
				});
                return dialog;
            }
			case DID_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				// A new view is inflated each time the dialog is created, so the field holds the
				// current one, which onSaveInstanceState reads for the scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							  @Override
							  public void onCancel(DialogInterface dialog) {
								  showingTrackInfo = false;
							  }
						  }
				);
				return builder.create();
			}
		default:
			return super.onCreateDialog(id);
		}
	}

	private View trackInfoView;

	/**
	 * Runs before each showing of a managed dialog. For the info dialog each of five texts is
	 * shown with its heading and divider when non-empty, and all three are set to GONE otherwise;
	 * the title is always shown, with a placeholder when empty. For the progress dialog it starts
	 * the lookup suited to gettingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DID_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					View headingView;
					View lineView;
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
										trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(title);
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll is applied after the dialog has laid out
								// the text.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
			break;
			case DID_TRACK_INFO_PROGRESS:
			{
				// Live streams use HtmlInfoTask unless their uri is the one in lastBadHtml, which
				// gives an empty result at once; assets are read through an AssetFileDescriptor
				// and other items through MetadataTask on the uri. Each task is stored in
				// trackInfoTask so the progress dialog can cancel it, and results come back
				// through listener objects holding this activity and the item.
				final AudioItem item = gettingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							gettingTrackItem = item;
							HtmlInfoTask htmlTask = new HtmlInfoTask(new Audio447283LookupListener(this, item));
							trackInfoTask = htmlTask;
							htmlTask.execute(new String[] {item.uri});
						} else {
							showTrackInfo(item, LoadResult.empty());
						}
					} else {
						gettingTrackItem = item;

						TrackInfoCallback listener = new Audio447283TrackInfoCallback(this, item);

						if (item.isAsset()) {
							AssetInfoTask infoTask = new AssetInfoTask(listener);
							trackInfoTask = infoTask;
							try {
								String file = item.uri;
								// The list's folder prefixes asset names: folder "audio" with uri
								// "a.mp3" opens "audio/a.mp3", while a null or empty folder leaves
								// "a.mp3".
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder))
									file = folder + "/" + file;
								AssetFileDescriptor afd = getAssets().openFd(file);
								infoTask.execute(new AssetFileDescriptor[] {afd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio447283ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							MetadataTask infoTask = new MetadataTask(listener);
							trackInfoTask = infoTask;
							infoTask.execute(new String[] {item.uri});
						}
					}
				} else {
					// With no pending item, Audio447283ToastRunnable is posted instead of starting
					// a lookup.
					if (handler != null) {
						handler.post(new Audio447283ToastRunnable(this));
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Refresh saves the scroll row and re-expands the list. The shuffle entries change the mode
	 * but report unhandled, so the superclass also sees them; the repeat entries count as handled
	 * only with a list. Share builds its text from the service's loaded track, ignoring the
	 * no-track placeholder, or else from the activity's current row, and falls back to the
	 * listening_to text with the app title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
            case R.id.refresh:
			{
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
			}
			handled = true;
			break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
            case R.id.shuffle_mode_off:
            		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            		handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else
					handled = false;
				break;
            case R.id.goto_current_track:
            		handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
			{
				String nowPlaying = "";
				// For example a loaded track titled "Song" with a shareable uri gives the
				// listening_to text for "Song", then a space and the uri.
				if (audioService != null && audioService.isTrackLoaded()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, trackTitle);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				} else {
				    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);

				handled = true;
			}
			break;
			default:
				handled = false;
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
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Expandable lists are brought up to date on return: an EXPANDED status re-expands from
	 * resources, a SAVED one reloads the saved file with a one-day maximum age, and any other
	 * status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus playlistStatus = Audio447283_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_EXPIRATION_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
    }

	/**
	 * Wires the controls, restores saved dialog and refresh state, then picks a list source. While
	 * the manager is already loading or expanding nothing new is started and only a fresh launch
	 * recomputes expandability; otherwise an expandable list is loaded from the saved file and a
	 * fixed list is built from the resource arrays with the stored modes. The services are not
	 * bound yet, so refreshPlaylistView here only fills the rows and playback waits for
	 * onServiceConnected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio447283_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();

			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; this and later uses do not check for null.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appTitleId == -1)
			appTitleId = AppTitles.getTitleId(this);

		boolean wasRecreated = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in progress when the state was saved marks the activity as recreated.
			if (gettingTrackItem != null)
				wasRecreated = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the track title shown before recreation.
			if (statusText != null)
			    setTrackTitle(statusText);

			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnConnect = false;

        if (Audio447283_PlaylistManager.isLoadingOrExpanding(this))
        {
        	if (savedInstanceState == null) {
        		// Only a fresh launch decides; after recreation the saved flags stay.
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio447283_track_types, R.array.Audio447283_track_files);
        		needRefresh = playlistExpandable;
        	}
        	if (Audio447283_PlaylistManager.isExpanding(this))
        		startRefreshAnimation();
        } else
        {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio447283_track_types, R.array.Audio447283_track_files);
        	if (playlistExpandable)
			{
				needRefresh = true;
				// After recreation during a lookup or with the info dialog open the maximum age is
				// 0 instead of one day.
				loadPlaylist((showingTrackInfo || wasRecreated) ? 0 : DEFAULT_EXPIRATION_MILLIS);
			}
			else
			{ // get non-expandable playlist
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio447283/playlist_872583_761171_447283";
				Playlist.Builder srcBuilder = builder.fromResources(this,
						R.array.Audio447283_track_files,
						R.array.Audio447283_track_titles,
						R.array.Audio447283_track_descriptions,
						R.array.Audio447283_track_types);
				srcBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				srcBuilder.shuffleMode = getShuffleMode();
				srcBuilder.repeatMode = getRepeatMode();
				srcBuilder.ownerClassName = getClass().getName();
		        playlist = srcBuilder.build();
				refreshPlaylistView();
            }
		}

		// The volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC); // use streaming volume control icon
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 makes applyToolbarTheme take the colours from the toolbar theme before any swatch
		// arrives.
		applyToolbarTheme(-1);
	}

	private int displayRotation = -1;

	/**
	 * Saves the first visible row, the player state and the current index every time the activity
	 * pauses.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePosition();

		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info scroll position is read from the live view only while the dialog is showing;
	 * otherwise no value is written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollPane = trackInfoView.findViewById(R.id.scrollview);
			if (scrollPane != null) {
				trackInfoScrollY = scrollPane.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Stores the first fully visible row under listIndex, 0 when none is fully visible, plus the
	 * player state name and current index when a list exists; refreshPlaylistView scrolls back to
	 * listIndex.
	 */
	private void savePosition()
	{
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION)
				pos = 0;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service's list has the same tracks as the activity's; broadcasts, the
	 * seek bar and the play/pause buttons follow the service only in that case.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Also records the text in statusText, which is saved and restored with the instance state.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * Moves the list's cursor, looks the row up through the adapter and, with a service reference,
	 * gives the service this list and sends PLAY for the row. If the connection has gone, as after
	 * onStop unbinds while audioService is still set, it binds again with the same intent and
	 * leaves the UI update to onServiceConnected; otherwise the controls are refreshed at once.
	 * Nothing is sent without an adapter item or a service.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setPendingResume(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev761171.app872583.extra.TRACK_INDEX", position);
				startService(serviceIntent);

				// Makes setTrackTitle look the title view up again.
				titleView = null;
				if (!serviceBound) {
					this.bindPending = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
					return;
				}
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Needs mounted external storage and a valid row holding something other than a live stream;
	 * ringtones also need a phone. The item, the list's folder and the RingtoneManager type go to
	 * SetRingtoneService.
	 */
	private void setSound(int position, int soundType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			}
			if (audioItem != null) {
				boolean ok = true;
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(soundType)), Toast.LENGTH_LONG).show();
					ok = false;
				}
				else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					ok = false;
				}

				if (ok) {

					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev761171.app872583.SetRingtoneService.AUDIO_ITEM", audioItem);
					serviceIntent.putExtra("com.mivorio.dev761171.app872583.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.mivorio.dev761171.app872583.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(serviceIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundName(int soundType)
	{
		int id;
		switch (soundType)
		{
			case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
			case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
			case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
			default: throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(id);
	}

	/**
	 * On connection it takes the service from the binder, refreshes the controls and blinks the
	 * time if this list is paused. If the service already has a non-empty list with the same
	 * tracks, the activity adopts that same object so both follow one cursor; if the service has
	 * no list or an empty one, it receives the activity's list. A waiting autoPlayTrack, or track
	 * 0 when playFirstOnConnect is set, then starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
            refreshPlayerUi();
			if (audioService != null) {
				if (isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
					if (blinker != null)
						blinker.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						// the service uses the same list
						playlist = serviceList;
						audioService.errorCount = 0;
						audioService.setPendingResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setPendingResume(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * On connection it selects the common cache file, merges this screen's own cache file into it
	 * and starts a cache sync so the rows follow the records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio447283_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheServiceApi = null;
		}
	};

	/**
	 * Created with the activity, so posted runnables run on its thread; lookup results reach the
	 * dialogs through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Binds AudioService with the START action unless bound or binding, binds the cache service
	 * unless bound, and registers the three local receivers, each null-checked so a second onStart
	 * does not register twice. If the service has not connected yet, the refresh at the end shows
	 * the stopped state until onServiceConnected refreshes again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

// audio playback
		if (!serviceBound && !bindPending)
		{
            Intent serviceIntent = new Intent("com.mivorio.dev761171.app872583.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev761171.app872583.extra.PLAYER_TYPE", 0);
            this.bindPending = true;
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

// player state changes
		if (audioServiceReceiver == null) {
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

// ringtone changes
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev761171.app872583.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev761171.app872583.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

// playlist changes
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev761171.app872583.Audio447283.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev761171.app872583.Audio447283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev761171.app872583.Audio447283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev761171.app872583.Audio447283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev761171.app872583.Audio447283.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

// user interface
		refreshPlayerUi();
	}

	/**
	 * Looks the seek bar up again, then either mirrors the service when it plays this list or
	 * resets the controls. With a loaded track the bar's maximum is the duration and its progress
	 * the position, a -1 position or duration shows as 0:00, and while playing progressUpdater is
	 * scheduled one second later. The seek bar listener seeks only on changes made by the user and
	 * only when the service is on this list.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when no title view is
                    // cached, nothing was shown yet or the placeholder is showing, so an error
                    // text set by a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				String title = getString(R.string.no_track);
				setTrackTitle(title);
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Updates the bar and time once and reschedules itself every 1000 ms while the service reports
	 * playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Playing another list counts as not playing here, so the play button shows. Exactly one of
	 * play and pause is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Builds the share text. For example, title "Song", album "A" and artist "B" give "Song (A,
	 * B)". If the item is shareable, its URI is added after a space. The result is then placed
	 * into the listening_to string; with neither title nor URI it is empty.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String title = "";
		if (audioItem != null) {
			String details = audioItem.title;
			if (details != null && details.length() > 0) {
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				String part;
				part = audioItem.album;
				if (part != null && part.length() > 0)
					hasAlbum = true;
				part = audioItem.artist;
				if (part != null && part.length() > 0)
					hasArtist = true;
				part = audioItem.year;
				if (part != null && part.length() > 0)
					hasYear = true;
				// With no album, artist "B" and year "1999" give "Song (B, 1999)"; only a year
				// gives "Song (1999)".
				if (hasAlbum || hasArtist || hasYear) {
					details += " (";
					if (hasAlbum) {
						details += audioItem.album;
						if (hasArtist)
							details += ", " + audioItem.artist;
						if (hasYear)
							details += ", " + audioItem.year;
					} else if (hasArtist) {
						details += audioItem.artist;
						if (hasYear)
							details += ", " + audioItem.year;
					} else if (hasYear) {
						details += audioItem.year;
					}
					details += ")";
				}
				title = details;
				if (audioItem.hasShareableUri()) {
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}
			} else {
				// Without a title the uri is used alone, with no details.
				if (audioItem.uri != null && audioItem.uri.length() > 0)
					title = audioItem.uri;
			}
		}
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops cached views, so the
	 * next onStart rebuilds all of it.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable) {
			if (!Audio447283_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding happens when bound or binding. Both flags are reset so the next onStart binds
		// again.
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			this.serviceBound = false;
			this.bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

		if (setRingtoneReceiver != null)
		{
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
		stopBlinking();
	}

	/**
	 * The list object goes to the manager through setLoadedPlaylist before the SAVE intent starts;
	 * the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev761171.app872583.Audio447283.PlaylistManager.action.SAVE", null, this, Audio447283_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", "Audio447283_playlist.json");
		Audio447283_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	// Hands the freshly loaded playlist to the service, keeping its current track where possible
	private void updateServicePlaylist(Playlist updateList)
	{
		// When the service's list differs from the activity's but its tracks match the new list,
		// the service's current track is carried over: its own index is kept if it still points to
		// the item being played, otherwise the item is found in the new list by indexOf and then
		// by uri. For example a service index of -1 while playing item X, with X at row 5 of the
		// new list, leaves the new list at 5. A service list with other tracks keeps its own list,
		// as the method returns without handing over.
		if (audioService != null && updateList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.isLoggingEnabled();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(updateList))
						return;
					int latestTrack = serviceList.getCurrentIndex();
					if (latestTrack == -1 || !AudioItem.areSame(serviceList.getItem(latestTrack), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							latestTrack = updateList.indexOf(serviceItem);
							if (latestTrack == -1)
								latestTrack = updateList.indexOfUri(serviceItem.uri);
						} else {
							latestTrack = -1;
						}
					}
					if (updateList.isValidIndex(latestTrack))
						updateList.setCurrentIndex(latestTrack);
				}
				// The new list takes the service's player state before the service switches to it.
				updateList.playerState = audioService.getState();
			}
			audioService.setPlaylist(updateList);
			audioService.errorCount = 0;
		}
	}

	/**
	 * At most one sync runs; startCacheSync cancels the previous one and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Non-null exactly while registered, between onStart and onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager from onCreate, used for all three receivers.
     */
    private LocalBroadcastManager broadcastManager;
	private boolean showShareAction = true;
	/**
	 * Last swatch colour, applied to the controls bar.
	 */
	private int toolbarColor;

	/**
	 * Mirrors the service in the controls; every broadcast is ignored while the service plays a
	 * different list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// ignore broadcasts when not showing this stream
            if (!isPlayingPlaylist()) return;

			if ("com.mivorio.dev761171.app872583.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.STATE");
				intent.getIntExtra("com.mivorio.dev761171.app872583.extra.PLAYER_TYPE", 0);

				// The STATE extra must name an AudioService.State constant; a missing or unknown
				// value makes valueOf throw.
				switch (AudioService.State.valueOf(stateString))
				{
					// Preparing shows the new title and the pause button, stops blinking and
					// resets the time to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared unless the placeholder is already showing.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						    setTrackTitle("");
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and blinks the time until Playing, Preparing or
					// Stopped stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					default:
						break;
				}
                // Rows are redrawn so their states follow the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev761171.app872583.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev761171.app872583.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
            } else if ("com.mivorio.dev761171.app872583.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder. Non-empty text arriving while the service is
				// stopped clears the title instead, unless the placeholder is showing.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = Audio447283.this.getString(R.string.no_track);
				else
					if (audioService != null && audioService.getState() == AudioService.State.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev761171.app872583.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev761171.app872583.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev761171.app872583.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
            }
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev761171.app872583.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev761171.app872583.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * LOADED and EXPANDED replace the activity's list with the manager's, carry over the stored
	 * modes and update the service and the rows; only LOADED saves the result, since the expand
	 * request already asks the manager to save. NOT_LOADED falls back to expanding from resources,
	 * and an expansion error only stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev761171.app872583.Audio447283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the list is replaced, so it compares the service's list with the
				// previous activity list: the service gets the new list only when it had none or
				// was on this one.
				boolean playFirst = audioService != null && (audioService.getPlaylist() == null
										|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist srcList = Audio447283_PlaylistManager.getLoadedPlaylist();
				if (srcList != null) {
					playlist = srcList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (playFirst) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					refreshPlayerUi();
					if (audioService != null) {
						if (isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev761171.app872583.Audio447283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev761171.app872583.Audio447283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playFirst = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist srcList = Audio447283_PlaylistManager.getLoadedPlaylist();
				if (srcList != null) {
					playlist = srcList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playFirst) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshAnimation();
            } else if ("com.mivorio.dev761171.app872583.Audio447283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev761171.app872583.Audio447283.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Passes a template list carrying the path, modes and owner class through setLoadedPlaylist,
	 * then starts the manager's EXPAND with the four resource array ids and the file name, asking
	 * it to save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, both of which stop
	 * the animation started here.
	 */
	private void expandPlaylist()
	{
        Intent intent = new Intent("com.mivorio.dev761171.app872583.Audio447283.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio447283_PlaylistManager.class);
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.path = "Audio447283/playlist_872583_761171_447283";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio447283_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILES_RES_ID", R.array.Audio447283_track_files);
		intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio447283_track_titles);
		intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio447283_track_descriptions);
		intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio447283_track_types);
		intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", "Audio447283_playlist.json");
        intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
	}

	/**
	 * Asks the manager for the saved file with expires as MAX_AGE_MILLISECS; the answer comes back
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to an expansion.
	 */
	private void loadPlaylist(long expires)
	{
		Intent intent = new Intent("com.mivorio.dev761171.app872583.Audio447283.PlaylistManager.action.LOAD", null, this, Audio447283_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.FILENAME", "Audio447283_playlist.json");
		intent.putExtra("com.mivorio.dev761171.app872583.PlaylistManager.extra.MAX_AGE_MILLISECS", expires);
		startService(intent);
	}

	/**
	 * Without a menu item yet, the request is recorded for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			showRefreshProgress = false;
		} else
		    showRefreshProgress = true;
	}

	/**
	 * Clears the recorded request in either case.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		showRefreshProgress = false;
    }

	/**
	 * Cancels any lookup and drops the service reference, so later code finds no service.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A colour of -1 leaves the bar as it is; the text colour is always applied, -1 meaning the
	 * theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * Resolves primaryColor, from the argument or, for -1, from the toolbar theme, and
	 * secondaryColor, from the theme with primaryColor as base or equal to it without a theme.
	 * Play, pause, previous, next and the three texts take the primary colour; the shuffle and
	 * repeat indicators take the secondary one until their update methods retint them.
	 */
	private void applyToolbarTheme(int toolbarItemColor) {
		if (toolbarItemColor == -1) {
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				toolbarItemColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
				primaryColor = toolbarItemColor;
			}
		} else
			primaryColor = toolbarItemColor;
		secondaryColor = primaryColor;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}

	/**
	 * Reconciles every row's cache record with the files on disk and, when the service plays this
	 * list, with the player. The activity is set before execute and read from the background
	 * thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio447283 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected
		Object doInBackground(Object... args) {
			// A record marked cached whose file is missing loses the flag; an uncached DOWNLOADED
			// record gets the flag when its file exists and NONE otherwise. With the service,
			// queued rows also start downloading when queueing is on, and PLAYING or STREAMING
			// rows that are not the current track become STOPPED.
			boolean somethingChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean useCache = CacheSettings.isCachingEnabled();
				boolean useQueue = CacheSettings.isQueueDownloadEnabled();
				if (activity.audioService != null) {
					boolean listsHaveSameTracks = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					String uri;
					AudioItem currentItem;
					// On a different list currentItem is AudioItem.empty(), and isCurrent is only
					// used together with listsHaveSameTracks.
					if (listsHaveSameTracks)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							uri = audioItem.uri;
							boolean isCurrent = audioItem.matches(currentItem);
							if (activity.audioCacheService.hasCacheItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean haveItem = false;
									// With caching disabled the file counts as missing, so every
									// cached flag is cleared on the next sync.
									if (useCache && activity.audioCacheService != null) {
										if (cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
											File f = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
											if (f.exists()) {
												haveItem = true;
											}
										}
									}
									if (!haveItem) {
										activity.audioCacheService.setCacheFlag(uri, false);
										somethingChanged = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
										boolean haveItem = false;
										if (useCache && activity.audioCacheService != null) {
											if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
												File f = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
												if (f.exists()) {
													haveItem = true;
												}
											}
										}
										if (haveItem)
											activity.audioCacheService.setCacheFlag(uri, true);
										else
											activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.NONE);
										somethingChanged = true;
									}
								}
								CacheItem.CacheItemStatus status = cacheItem.status;
								if (useQueue
										&& status == CacheItem.CacheItemStatus.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
										activity.audioCacheService.download(audioItem.uri);
								} else if ((status == CacheItem.CacheItemStatus.PLAYING
										|| status == CacheItem.CacheItemStatus.STREAMING)
									&& (!listsHaveSameTracks || !isCurrent)) {
									activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.STOPPED);
									somethingChanged = true;
								}
							}
							// For the current row the player decides: STREAMING or PLAYING while
							// playing, PAUSED while paused; a stopped current row is left as it is
							// and not counted as a change.
							if (listsHaveSameTracks && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.STREAMING);
									else
										activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.PLAYING);
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.PAUSED);
								} else
									continue;
								somethingChanged = true;
							}
						}
					}
				} else {
					// Without the service only the file checks run; rows whose record already
					// agrees are skipped without counting a change.
					String uri;
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							uri = audioItem.uri;
							if (activity.audioCacheService.hasCacheItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean haveItem = false;
									if (useCache && activity.audioCacheService != null) {
										if (cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
											File f = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
											if (f.exists()) {
												haveItem = true;
											}
										}
									}
									if (!haveItem) {
										activity.audioCacheService.setCacheFlag(uri, false);
									} else
										continue;
								} else {
									if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
										continue;
									boolean haveItem = false;
									if (useCache && activity.audioCacheService != null) {
										if (cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
											File f = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
											if (f.exists()) {
												haveItem = true;
											}
										}
									}
									if (haveItem)
										activity.audioCacheService.setCacheFlag(uri, true);
									else
										activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.NONE);
								}
								somethingChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return somethingChanged;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean somethingChanged = (Boolean)result;
			// Rows are redrawn only when the sync finished uncancelled and changed a record.
			if (!isCancelled() && somethingChanged.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
