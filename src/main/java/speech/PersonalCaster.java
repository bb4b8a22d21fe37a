/*
 * Plays a list of SpeechItem objects one after another through SoundPlayer, and reports each
 * item's start and end and the end of the run to a PlaybackListener. start resets the cursor and
 * calls playNext. The first playable item starts the TTS engine and waits for it, requests audio
 * focus unless told to skip, and plays a sound before speaking; later items are spoken straight
 * away. Completion callbacks from SoundPlayer call playNext again until the list runs out.
 * finishPlayback then stops the display effect, shuts the player down and releases focus.
 */
package speech;

import app.effect.DisplayEffectController;
import app.util.DebugLog;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import java.io.File;
import java.util.List;

import jp.co.welrirel.android.systemwrapper.DeviceCapability;
import jp.co.welrirel.android.emopar.R;

public class PersonalCaster {
	/**
	 * Set by requestFocus and cleared by abandonFocus, so a non-null value also marks that focus
	 * is held.
	 */
	private AudioManager.OnAudioFocusChangeListener focusListener = null;
	private Context context;
	/**
	 * Position of the next item to play; playNext advances it before the item is spoken, so during
	 * playback it points one past current.
	 */
	private int index;
	private SpeechItem current;
	private List items;
	private SoundPlayer player;
	private boolean stopped;
	/**
	 * False until the first playable item of a run is picked; only that item goes through engine
	 * start-up and the lead-in sound.
	 */
	private boolean firstSpoken;
	/**
	 * Copied from start for the current run, and reset to false after the first focus check and on
	 * stop.
	 */
	private boolean skipFocus = false;
	private PlaybackListener listener = null;
	private DisplayEffectController playbackGuard;

	public PersonalCaster(Context context, Handler handler) {
		this.context = context;
		this.player = new SoundPlayer(context);
		this.playbackGuard = new DisplayEffectController(context);
	}

	private void abandonFocus() {
		AudioManager am = (AudioManager) this.context.getSystemService(
				Context.AUDIO_SERVICE);
		// A second call does nothing because the listener is cleared after the first release.
		if ((am != null) && (this.focusListener != null)) {
			am.abandonAudioFocus(this.focusListener);
			this.focusListener = null;
		}
	}

	private void onFocusChange(int change) {
		// -2 and -1 are AudioManager's transient and permanent focus-loss codes; either one ends
		// the whole run, while gains and ducking are ignored.
		if ((change == -2) || (change == -1)) {
			DebugLog.debugLog("PersonalCaster", "audio focus loss: "
					+ change);
			finishPlayback();
		}
	}

	private void playNext() {
		// Example with three items: after item 2 is picked, index is 3, so the next call ends the
		// run.
		if (this.index >= this.items.size()) {
			finishPlayback();
			return;
		}
		this.current = ((SpeechItem) this.items.get(this.index));
		// Items with no key or no utterance are skipped; if the skipped item was the first, the
		// next valid item takes the start-up path because firstSpoken is still false.
		if ((this.current == null) || (this.current.getItemKey() == null)
				|| (this.current.getUtterance() == null)) {
			this.index += 1;
			if (this.index < this.items.size()) {
				playNext();
				return;
			}
			finishPlayback();
			return;
		}
		final String text = this.current.getUtterance();
		if (this.listener != null) {
			this.listener.onItemStart(this.current);
		}
		int pitch = this.current.getPitch();
		int speed = this.current.getSpeed();
		int i = this.index;
		if (!this.firstSpoken) {
			this.firstSpoken = true;
			// The first item initializes the TTS engine and plays the start sound before speaking
			this.index = (1 + i);
			final String engineName = this.current.getEngineName();
			this.player.initTts(engineName);
			// Blocks the calling thread for up to five seconds while the engine starts on its own
			// thread; on timeout the run ends after onItemStart has already fired for this item.
			if (this.player.waitUntilReady(5000L)) {
				playItem(resolveFilePath(this.current.getFilePath()),
						text, pitch, speed);
			} else {
				finishPlayback();
			}
		} else {
			this.index = (1 + i);
			// Later items skip the sound and the focus request and go straight to speech;
			// NextItemCallback returns control here when the utterance ends.
			this.player.setListener(new NextItemCallback());
			this.player.setPitch(pitch);
			this.player.setSpeed(speed);
			if (!this.player.speak(text)) {
				finishPlayback();
			}
		}
	}

	private String resolveFilePath(String fileName) {
		// Looks up the item's relative path under the app's data directory; when no file is there
		// it returns null, and playItem then plays the built-in start sound instead.
		String preFileName = this.context.getApplicationInfo().dataDir + "/" + fileName;
		File f = new File(preFileName);
		if (f.exists()) {
			return preFileName;
		}
		DebugLog.logError("PersonalCaster", "path don't exist:"
				+ preFileName);
		return null;
	}

	private int requestFocus() {
		PersonalCaster that = this;
		this.focusListener = (change) -> that.onFocusChange(change);
		AudioManager am = (AudioManager) that.context.getSystemService(
				Context.AUDIO_SERVICE);
		if (am != null) {
			int level = DeviceCapability.getCapabilityLevel(that.context);
			return am.requestAudioFocus(that.focusListener, level, AudioManager.AUDIOFOCUS_GAIN);
		}
		// -1 never equals AUDIOFOCUS_REQUEST_GRANTED, so a missing audio service makes playItem
		// end the run.
		return -1;
	}

	/**
	 * Reached on completion, on errors and on focus loss, and it fires onAllDone each time; stop,
	 * by contrast, halts audio without notifying the listener.
	 */
	private void finishPlayback() {
		this.playbackGuard.stopEffectImmediately(false);
		this.player.shutdown();
		abandonFocus();
		if (this.listener != null) {
			this.listener.onAllDone();
		}
	}

	private void playItem(final String filePath, final String text,
			int pitch, int speed) {
		this.player.setPitch(pitch);
		this.player.setSpeed(speed);
		if (!this.player.canSpeak(text)) {
			DebugLog.logError("PersonalCaster",
					"not speakable situation");
			finishPlayback();
			return;
		}
		// When skipFocus is true no request is made, focusListener stays unset, and abandonFocus
		// later has nothing to release.
		if ((skipFocus != true) && (requestFocus() != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)) {
			DebugLog.logError("PersonalCaster",
					"audio focus request was not granted!");
			finishPlayback();
			return;
		}
		this.skipFocus = false;
		// The sound's listener speaks the text only after the sound ends, then swaps in
		// NextItemCallback so that the end of the utterance drives the next item; the stopped
		// check keeps a stop during the sound from starting speech.
		player.setListener(new SoundPlayer.PlayerListener() {
			public void onError() {
				DebugLog.logError("PersonalCaster", "SE play Error!");
				PersonalCaster.this.finishPlayback();
			}

			public void onDone() {
				if (PersonalCaster.this.stopped) {
					return;
				}
				PersonalCaster.this.player.setListener(PersonalCaster.this.new NextItemCallback());
				boolean flag = PersonalCaster.this.player.speak(text);
				if (! flag) {
					PersonalCaster.this.finishPlayback();
					return;
				}
				PersonalCaster.this.playbackGuard.showDefaultEffect();
			}
		});
		if (filePath != null) {
			this.player.playFile(filePath);
			return;
		}
		this.player.playResource(R.raw.point_start);
	}

	public synchronized boolean isSpeaking() {
		// Busy means either the sound player or the TTS engine is active.
		return this.player.isBusy();
	}

	public void setListener(PlaybackListener listener) {
		this.listener = listener;
	}

	public synchronized void start(List items, boolean skipFocus) {
		// A null or empty list is only logged, so no listener callback fires for it.
		if ((items == null) || (items.size() == 0)) {
			DebugLog.logError("PersonalCaster",
					"list is null or size zero");
			return;
		}
		this.stopped = false;
		this.items = items;
		this.index = 0;
		this.firstSpoken = false;
		this.skipFocus = skipFocus;
		playNext();
	}

	public synchronized void stop() {
		// Setting stopped first lets pending onDone callbacks see it and end the run instead of
		// going on to further speech.
		this.stopped = true;
		this.player.stopPlayback();
		abandonFocus();
		this.playbackGuard.stopEffectImmediately(false);
		this.skipFocus = false;
	}

	/**
	 * Listener for spoken items: it reports the item as done, then moves to the next index or ends
	 * the run; an error ends the run at once.
	 */
	public class NextItemCallback implements SoundPlayer.PlayerListener {

		public NextItemCallback() {
		}

		public void onError() {
			DebugLog.logError("PersonalCaster", "PlaySoundError occured");
			PersonalCaster.this.finishPlayback();
		}

		public void onDone() {
			if (PersonalCaster.this.listener != null) {
				PersonalCaster.this.listener
						.onItemDone(PersonalCaster.this.current);
			}
			if ((PersonalCaster.this.index < PersonalCaster.this.items.size())
					&& (!PersonalCaster.this.stopped)) {
				PersonalCaster.this.playNext();
				return;
			}
			PersonalCaster.this.finishPlayback();
		}
	}

	/**
	 * After speech, onItemDone and onAllDone arrive on a thread started by TtsWrapper, not on the
	 * thread that called start.
	 */
	public static abstract interface PlaybackListener {
		public abstract void onAllDone();

		public abstract void onItemDone(SpeechItem item);

		public abstract void onItemStart(SpeechItem item);
	}
}
