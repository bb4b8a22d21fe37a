/*
 * Puts a sound-effect player and a TTS wrapper behind one listener, so callers get the same onDone
 * and onError whether a sound or an utterance has finished. The adapters read the listener field
 * when a callback arrives, so replacing the listener redirects the next completion; PersonalCaster
 * relies on this to move from the lead-in sound to speech. TTS start-up runs on its own thread,
 * and waitUntilReady polls for it.
 */
package speech;

import app.speech2.MediaPlayerWrapper;
import app.util.DebugLog;

import android.content.Context;

class SoundPlayer {
	/**
	 * Reads the listener when the callback fires, not when the adapter is created, so a listener
	 * set after playback began still gets the completion.
	 */
	class SeCallbackAdapter implements MediaPlayerWrapper.PlaybackCallback {
		public void onCompleted() {
			if (SoundPlayer.this.listener != null) {
				SoundPlayer.this.listener.onDone();
			}
		}

		public void onError() {
			if (SoundPlayer.this.listener != null) {
				SoundPlayer.this.listener.onError();
			}
		}
	}

	static abstract interface PlayerListener {

		public abstract void onDone();

		public abstract void onError();

	}

	class TtsCallbackAdapter implements TtsWrapper.TtsCallback {
		public void onDone() {
			if (SoundPlayer.this.listener != null) {
				SoundPlayer.this.listener.onDone();
			}
		}

		public void onError() {
			if (SoundPlayer.this.listener != null) {
				SoundPlayer.this.listener.onError();
			}
		}
	}

	private MediaPlayerWrapper sePlayer;
	private TtsWrapper ttsWrapper;

	private SoundPlayer.PlayerListener listener = null;

	SoundPlayer(Context context) {
		this.ttsWrapper = new TtsWrapper(context);
		this.sePlayer = new MediaPlayerWrapper(context);
	}

	/**
	 * Returns at once; init runs on the new thread, and readiness arrives later through
	 * TtsWrapper.onInit.
	 */
	synchronized void initTts(final String engineName) {
		new Thread("initTTS") {
			public void run() {
				SoundPlayer.this.ttsWrapper.init(engineName);
			}
		}.start();
	}

	boolean isReady() {
		return (this.ttsWrapper != null) && (this.ttsWrapper.isInitialized());
	}

	boolean isBusy() {
		// Needs both players to exist, then reports busy if either one is active.
		return (this.sePlayer != null) && (this.ttsWrapper != null)
				&& ((this.sePlayer.isPlaying()) || (this.ttsWrapper.isSpeaking()));
	}

	synchronized boolean canSpeak(String text) {
		return this.ttsWrapper.canSpeak(text);
	}

	synchronized void setSpeed(int speed) {
		this.ttsWrapper.setSpeed(speed);
	}

	synchronized void setListener(SoundPlayer.PlayerListener listener) {
		this.listener = listener;
	}

	synchronized void setPitch(int speed) {
		this.ttsWrapper.setPitch(speed);
	}

	synchronized void shutdown() {
		this.sePlayer.stop();
		this.ttsWrapper.shutdown();
	}

	synchronized boolean playResource(int resId) {
		// The adapter is installed only when a listener is set, so a sound played with no listener
		// reports nothing.
		if (this.listener != null) {
			this.sePlayer.setCallback(new SeCallbackAdapter());
		}
		return this.sePlayer.playResource(resId);
	}

	synchronized boolean playFile(String path) {
		if (this.listener != null) {
			this.sePlayer.setCallback(new SeCallbackAdapter());
		}
		return this.sePlayer.play(path);
	}

	synchronized boolean speak(String text) {
		if (listener != null) {
			ttsWrapper.setCallback(new TtsCallbackAdapter());
		}
		DebugLog.debugLog("SoundPlayer", "startSpeak called:" + text);
		// Volume is reset to 100 before every utterance, so no other volume set on the wrapper
		// carries over.
		ttsWrapper.setVolume(100);
		return ttsWrapper.speak(text);
	}

	synchronized void stopPlayback() {
		sePlayer.stop();
		ttsWrapper.stopSpeaking();
	}

	/**
	 * TTSの初期化完了判定
	 *
	 * @param timeoutMills
	 *            : タイムアウト時間[msec]
	 * @return 初期化完了true 初期化失敗false
	 */
	boolean waitUntilReady(long timeoutMills) {
		// Polls every 100 ms, so a 5000 ms timeout gives about fifty checks before it gives up;
		// interrupts are ignored, and the lock on this player is held for the whole wait.
		synchronized (this) {
			long startTime;
			startTime = System.currentTimeMillis();
			do {
				if (this.isReady()) {
					DebugLog.debugLog("SoundPlayer", "initialize successed");
					return true;
				}
				try {
					Thread.sleep(100L);
				} catch (InterruptedException ignore) { }
			} while (System.currentTimeMillis() - startTime <= timeoutMills);
			DebugLog.logError("SoundPlayer", "initialize failed : timeout");
		}
		return false;
	}

}
