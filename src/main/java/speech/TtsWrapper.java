/*
 * Wraps Android TextToSpeech: init creates the engine, onInit marks it ready, and speak queues the
 * text. The text goes out either as VTML markup built from the stored volume, speed and pitch, or
 * with its tags stripped, depending on whether the engine is installed and listed in VtmlBuilder.
 * As its own UtteranceProgressListener it passes completions and errors on to a TtsCallback
 * through a new thread. Pitch, speed and volume are stored here and read at speak time, so they
 * apply only if set before speak.
 */
package speech;

import app.device.AudioUtility;
import app.tts.TtsEngineFactory;
import app.util.DebugLog;
import app.util.EventLogger;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

import jp.co.welrirel.android.systemwrapper.DeviceCapability;

public class TtsWrapper extends UtteranceProgressListener implements TextToSpeech.OnInitListener {
	private String engineName;
	private Context context;
	/**
	 * Written by onInit and read by threads that poll isInitialized.
	 */
	private volatile boolean ready;
	private TextToSpeech tts;
	private TtsCallback callback;
	private int pitch;
	private int speed;
	private int volume;
	private VtmlBuilder.Emotion emotion;

	public static abstract interface TtsCallback {
		public abstract void onDone();

		public abstract void onError();
	}

	TtsWrapper(Context context) {
		this.ready = false;
		this.callback = null;
		this.pitch = 100;
		this.speed = 100;
		this.volume = 100;
		this.emotion = null;
		this.context = context;
	}

	private String toVtml(String text) {
		VtmlBuilder builder = new VtmlBuilder(text);
		builder.applyVolume(this.volume);
		builder.applySpeed(this.speed);
		builder.applyPitch(this.pitch);
		if (this.emotion != null) {
			builder.applyEmotion(this.emotion);
		}
		return builder.toString();
	}

	/**
	 * Scans every installed engine and returns true if any name matches; returns false while the
	 * engine has not been created.
	 */
	private boolean hasEngine(String name) {
		boolean isExist = false;
		if (this.tts == null) {
			return false;
		}
		for (TextToSpeech.EngineInfo info : this.tts.getEngines()) {
			if (!info.name.equals(name)) {
				continue;
			}
			isExist = true;
		}
		return isExist;
	}

	private String stripTags(String text) {
		// Removes each tag with a lazy match, e.g. "a<b>c</b>" becomes "ac"; a tag that spans a
		// line break is left, since . does not match newlines.
		return text.replaceAll("<.*?>", "");
	}

	private void setDefaultLanguage() {
		// A result of zero or more from isLanguageAvailable means the language can be used;
		// Japanese is tried first, then English, and otherwise the current language is kept.
		if (this.tts.isLanguageAvailable(Locale.JAPANESE) >= 0) {
			this.tts.setLanguage(Locale.JAPANESE);
		} else if (this.tts.isLanguageAvailable(Locale.ENGLISH) >= 0) {
			this.tts.setLanguage(Locale.ENGLISH);
		} else {
			Log.e("TextToSpeachWrapper", "Error SetLocale");
		}
	}

	protected synchronized void init(String engineName) {
		// A fixed default engine is used unless a non-null name is given.
		this.engineName = "jp.co.welrirel.android.SHTtsEngine_Female";
		if (engineName != null) {
			this.engineName = engineName;
		}
		// this is passed as the init listener, so ready is set later in onInit, not here.
		this.tts = TtsEngineFactory.createTextToSpeech(this.context, this, this.engineName);
	}

	protected boolean isInitialized() {
		return (this.ready) && (this.tts != null);
	}

	boolean canSpeak(String text) {
		String compose;
		if (!isInitialized()) {
			return false;
		}
		if ((text == null) || (text.length() <= 0)) {
			return false;
		} else if ((hasEngine(this.engineName)) && (VtmlBuilder.isVoiceName(this.engineName))) {
			compose = toVtml(text);
		} else {
			compose = stripTags(text);
		}
		return compose.length() <= 4000;
	}

	protected synchronized boolean isSpeaking() {
		return (this.tts != null) && (this.tts.isSpeaking());
	}

	protected synchronized void setSpeed(int speed) {
		// -1 means the default, 100; any other value, including other negatives, is stored as
		// given.
		if (speed == -1) {
			this.speed = 100;
		} else {
			this.speed = speed;
		}
	}

	protected synchronized void setPitch(int pitch) {
		if (pitch == -1) {
			this.pitch = 100;
		} else {
			this.pitch = pitch;
		}
	}

	protected synchronized void setCallback(TtsCallback callback) {
		this.callback = callback;
	}

	protected synchronized void setVolume(int volume) {
		// Clamped to 0..500, e.g. 700 becomes 500 and -5 becomes 0.
		if (volume < 0) {
			this.volume = 0;
		} else if (volume > 500) {
			this.volume = 500;
		} else {
			this.volume = volume;
		}
	}

	protected synchronized void shutdown() {
		if (this.tts != null) {
			this.tts.shutdown();
			// ready drops to false, so canSpeak fails until init and onInit run again.
			this.ready = false;
		}
	}

	protected boolean speak(String text) {
		synchronized (this) {
			if (!canSpeak(text)) {
				return false;
			}
			setDefaultLanguage();
			HashMap<String, String> params = null;
			// "utteranceId" and "streamType" are the keys TextToSpeech reads for the utterance ID
			// and the output stream; progress reports need an ID, so without a callback params
			// stay null and no completion is reported.
			if (this.callback != null) {
				this.tts.setOnUtteranceProgressListener(this);
				params = new HashMap<>();
				params.put("utteranceId", "SPEECH");
				int level = DeviceCapability.getCapabilityLevel(this.context);
				params.put("streamType", String.valueOf(level));
				this.tts.setAudioAttributes(AudioUtility.getAttributesForStream(level));
			}
			if ((hasEngine(this.engineName)) && (VtmlBuilder.isVoiceName(this.engineName))) {
				String vtml = toVtml(text);
				DebugLog.debugLog("TextToSpeachWrapper", "TTS speak:" + vtml);
				// This adds to the queue rather than flushing what is already playing.
				this.tts.speak(vtml, TextToSpeech.QUEUE_ADD, params);
			} else {
				String plain = stripTags(text);
				DebugLog.debugLog("TextToSpeachWrapper", "TTS speak:" + plain);
				this.tts.speak(plain, TextToSpeech.QUEUE_ADD, params);
			}
			EventLogger.logMessage("[Speak] " + text);
			return true;
		}
	}

	/**
	 * The callback runs on a fresh thread, so the listener's follow-up work, such as speaking the
	 * next item, does not run inside this synchronized method; every utterance uses the ID
	 * "SPEECH", so parameter is not checked.
	 */
	public synchronized void onDone(String parameter) {
		if (this.callback != null) {
			new Thread("TTSWrapper.onDone") {
				public void run() {
					TtsWrapper.this.callback.onDone();
				}
			}.start();
		}
	}

	public synchronized void onError(String parameter) {
		DebugLog.logError("TextToSpeachWrapper", "TTS onError");
		if (this.callback != null) {
			new Thread("TTSWrapper.onError") {
				public void run() {
					TtsWrapper.this.callback.onError();
				}
			}.start();
		}
	}

	public synchronized void onInit(int i) {
		// On failure ready stays false, so waitUntilReady runs to its timeout.
		if (i == TextToSpeech.SUCCESS) {
			DebugLog.debugLog("TextToSpeachWrapper", "TTS Initialzed");
			this.ready = true;
		} else {
			Log.e("TextToSpeachWrapper", "Error Init");
		}
	}

	public void onStart(String utteranceId) {
	}

	protected synchronized void stopSpeaking() {
		// Does nothing unless the engine reports that it is speaking.
		if ((tts != null) && (tts.isSpeaking())) {
			tts.stop();
		}
	}
}
