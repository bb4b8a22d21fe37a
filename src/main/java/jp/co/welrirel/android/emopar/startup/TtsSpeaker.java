/*
 * Speaks text through a TextToSpeech engine that setEngine creates, using a default engine name
 * when given null. onInit sets the volatile ready flag, and speak silently drops requests until
 * then. Text is sent as VTML markup for engines that are listed and recognized by VtmlBuilder, and
 * with tags stripped otherwise. The object is its own utterance listener and forwards done and
 * error events to an optional callback on new threads.
 */
package jp.co.welrirel.android.emopar.startup;

import app.device.AudioUtility;
import app.tts.PreInstalledTtsFinder;
import app.tts.TtsEngineFactory;
import speech.VtmlBuilder;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;

import jp.co.welrirel.android.systemwrapper.DeviceCapability;

public class TtsSpeaker extends UtteranceProgressListener implements TextToSpeech.OnInitListener {
	
	private Context context;
	private TextToSpeech tts;
	/**
	 * Volatile because isReady reads it without the lock while onInit writes it from the engine's
	 * thread.
	 */
	private volatile boolean ready = false;
	// TTSエンジン名
	private String  engineName;
	// コールバック
	private TtsSpeaker.SpeechCallback callback = null;
	// speech pitch of TTS engine
	private int pitch = 100;
	// speech rate of TTS engine
	private int rate = 100;
	
	public interface SpeechCallback {
		void onSpeechFinished();
		void onSpeechError();
	}
	
	TtsSpeaker(Context context) {
		this.context = context;
	}

	private String buildSpeechParams(String text) {
		VtmlBuilder builder = new VtmlBuilder(text);
		builder.applyPitch(pitch);
		builder.applySpeed(rate);
		builder.applyVolume(100);
		return builder.toString();
	}
	
	private boolean isEngineAvailable(String engine) {
		// Bundled engines count as available without asking the engine list.
		if (PreInstalledTtsFinder.isBundledEngine(engine)) {
			// プリインストールエンジン
			return true;
		}

		if (tts == null) {
			return false;
		}

		// Without a bundled match, the name must appear among the engines the current instance
		// reports.
		for (TextToSpeech.EngineInfo info: tts.getEngines()) {
			if (info.name.equals(engine)) {
				return true;
			}
		}
		return false;
	}

	private String stripTags(String text) {
		// The non-greedy pattern removes each tag on its own and keeps the text between tags; a
		// lone "<" with no ">" stays.
		return text.replaceAll("<.*?>", "");
	}

	private void applyLanguage(){
		if(tts.isLanguageAvailable(Locale.JAPANESE)>=0){
			tts.setLanguage(Locale.JAPANESE);
		}else{
			if(tts.isLanguageAvailable(Locale.ENGLISH)>=0){
				tts.setLanguage(Locale.ENGLISH);
			}
		}
	}

	protected synchronized void setEngine(String engine) {
		this.engineName = engine;
		if(engine == null){
			this.engineName = "jp.co.welrirel.android.SHTtsEngine_Female";
		}
		this.tts = TtsEngineFactory.createTextToSpeech(context, this, this.engineName);
	}

	protected boolean isReady() {
		return this.ready;
	}
	
	protected synchronized boolean isSpeaking() {
		return (tts != null && tts.isSpeaking());
	}
	
	protected synchronized void setRate(int rate) {
		// -1 is a sentinel for the default of 100; setPitch follows the same rule.
		if (rate == -1) {
			this.rate = 100;
		} else {
			this.rate = rate;
		}
	}

	protected synchronized void setPitch(int pitch) {
		if (pitch == -1) {
			this.pitch = 100;
		} else {
			this.pitch = pitch;
		}
	}
	
	protected synchronized void setCallback(SpeechCallback callback) {
		this.callback = callback;
	}

	protected synchronized void shutdown() {
		if (tts != null) {
			tts.shutdown();
			ready = false;
		}
	}
	
	protected synchronized void speak(String text) {
		
		if (!this.ready || this.tts == null) {
			return;
		}
		
		if (text == null || text.length() <=0 ) {
			return;
		}
		
		applyLanguage();

		HashMap<String, String> hash = new HashMap<String, String>();
		int streamType = DeviceCapability.getCapabilityLevel(this.context);
		hash.put("streamType", String.valueOf(streamType));
		
		// The listener and utterance id are set only when a callback exists, so set the callback
		// before calling speak.
		if(callback != null) {
			// コールバックのセット
			tts.setOnUtteranceProgressListener(this);
			hash.put("utteranceId","SPEECH");
		}

		// The stream comes from the device capability level, the same value placed in the params.
		tts.setAudioAttributes(AudioUtility.getAttributesForStream(streamType));

		// Markup is built only for an engine that is listed and that VtmlBuilder recognizes.
		// Otherwise tags are stripped, e.g. "<p>はい</p>" becomes "はい".
		if (isEngineAvailable(engineName) && VtmlBuilder.isVoiceName(engineName)) {
			String speechText = buildSpeechParams(text);
			tts.speak(speechText, TextToSpeech.QUEUE_ADD, hash);
		} else {
			String stripedText = stripTags(text);
			tts.speak(stripedText, TextToSpeech.QUEUE_ADD, hash);
		}

	}
	
	protected synchronized void stop() {
		if (tts != null && tts.isSpeaking()) {
			tts.stop();
		}
	}
	
	@Override
	public void onStart(String utteranceId) {
	}

	@Override
	public synchronized void onDone(String utteranceId) {
		if(callback != null){
			// A new thread runs the callback outside this object's lock and off the engine's
			// callback thread.
			new Thread(){
				@Override
				public void run() {
					callback.onSpeechFinished();
				}
			}.start();
		}
	}
	@Override
	public synchronized void onError(String arg0) {
		if(callback != null){
			new Thread(){
				@Override
				public void run() {
					callback.onSpeechError();
				}
			}.start();
		}
	}

	@Override
	public synchronized void onInit(int status) {
		// A failed init leaves ready false, so every later speak is ignored.
		if (status == TextToSpeech.SUCCESS) {
			this.ready = true;
		}
	}

}
