/*
 * Playback service built on AudioService. onStartCommand maps each intent action string onto a
 * base-class playback method. The service supplies the action names, a partial wake lock mode and
 * a detach-style pause mode. It manages audio focus through AudioFocusRequest on API 26 and above
 * and through the stream-based call below that, and focusState records whether focus is held.
 * Playback starts only after onPrepared sets the Playing state and the notification text.
 */
package com.mivorio.dev761171.app872583;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class SoundboardService extends AudioService {

	@Override
	final int getPlayMode() {
		// PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off.
		return PowerManager.PARTIAL_WAKE_LOCK;
	}
	@Override
	final int getPauseMode() {
		// STOP_FOREGROUND_DETACH, when passed to stopForeground, leaves the notification shown but
		// no longer tied to the service.
		return STOP_FOREGROUND_DETACH;
	}
	/**
	 * These source and playback hooks are empty, so this service adds nothing to those events.
	 */
	@Override
	protected final void onSourceChanged(String source, long currentSource) {}
	@Override
	protected final void onSourceSet(String source) {}
	@Override
	protected final void onPlaybackStarted() {}
	@Override
	protected final void onPlaybackStopped() {}
	@Override
	protected final void onPlaybackCompleted() {}
	@Override
	protected final void onPlaybackReset() {}

    /**
     * Each action string must match a literal checked in onStartCommand; otherwise the matching
     * intent is ignored.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev761171.app872583.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev761171.app872583.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction() {
        return "com.mivorio.dev761171.app872583.soundboard.action.STOP";
    }
    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev761171.app872583.soundboard.action.SKIP";
    }
    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev761171.app872583.soundboard.action.REWIND";
    }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches no case, does nothing.
        if (intent != null) {
            final String action = intent.getAction();

			if ("com.mivorio.dev761171.app872583.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.mivorio.dev761171.app872583.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.mivorio.dev761171.app872583.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.mivorio.dev761171.app872583.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.mivorio.dev761171.app872583.soundboard.action.REWIND".equals(action)) {
				rewind();

			} else if ("com.mivorio.dev761171.app872583.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.mivorio.dev761171.app872583.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev761171.app872583.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed unless a new start command arrives.
        return START_NOT_STICKY;
    }
	protected AudioFocusRequest focusRequest = null;

	@Override
	final AudioFocusRequest getFocusRequest() {
		// The request is built once and cached, because abandoning focus must pass the same
		// AudioFocusRequest object that was used to request it.
		if (focusRequest == null) {
			// With setWillPauseWhenDucked(true), the system does not lower the volume on its own;
			// the focus listener receives the duck instead. Delayed gain lets a request be granted
			// later rather than refused outright.
			AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusHelper);

			focusRequest = builder.build();
		}
		return focusRequest;
	}

	@Override
	final void play(final Intent intent) {
		// If a sound is already playing, it is rewound to the start before the base play runs, so
		// a repeated play restarts it. This happens only when the player supports seeking.
		if ((playbackState == State.Playing) && (player != null)) {
			if (player.supports(PlayerWrapper.Operation.SEEK_TO)) {
				player.seekTo(0);
			}
		}
		super.play(intent);
	}

	/**
	 * Requests audio focus unless it is already held.
	 */
	@Override
	final void requestFocus() {
		// focusState changes to FOCUSED only after a successful request, so calls made while focus
		// is already held do nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if ((focusState != FocusState.FOCUSED) && (focusHelper != null) && focusHelper.requestFocus(getFocusRequest())) {
				focusState = FocusState.FOCUSED;
			}
		} else {
			if ((focusState != FocusState.FOCUSED) && (focusHelper != null) && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
				focusState = FocusState.FOCUSED;
			}
		}
	}

	@Override
	final void restoreFocusState() {
		// Mirrors requestFocus: focus is released only when held, and the state resets only if the
		// abandon call succeeds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if ((focusState == FocusState.FOCUSED) && (focusHelper != null) && focusHelper.abandonFocus(getFocusRequest())) {
				focusState = FocusState.NO_FOCUS;
			}
		} else {
			if ((focusState == FocusState.FOCUSED) && (focusHelper != null) && focusHelper.abandonFocus()) {
				focusState = FocusState.NO_FOCUS;
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setState(State.Playing);

		// The notification shows the track title followed by the playing label in parentheses.
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}
}
