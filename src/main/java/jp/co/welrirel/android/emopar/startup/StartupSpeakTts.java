/*
 * Speaks one startup message through a TextToSpeech engine, with light and sound effects, and
 * reports progress to a StatusListener: 0 when speech starts, 1 when it finishes, -1 when it fails
 * and 2 when it is stopped. setEngine must run before startSpeak, because it creates the engine
 * whose onInit sets the initialized flag that startSpeak waits on through waitInitialize. The mode
 * field is read by startSpeak, stopSpeech, the utterance callbacks and the phone listener. A STOP
 * set from another thread therefore cancels a startSpeak that has not yet reached speak. When
 * READ_PHONE_STATE is granted, a ringing call stops speech, and startSpeak refuses to speak while
 * a call is not idle.
 */
package jp.co.welrirel.android.emopar.startup;

import app.device.AudioUtility;
import app.device.SpeakAudioVisualizer;
import app.device.VoiceUtility;
import app.effect.DisplayEffectController;
import app.effect.SoundEffectController;
import app.tts.TtsEngineFactory;
import app.util.DebugLog;
import app.util.EmopaLogFile;
import speech.VtmlBuilder;
import valvorio.ValvoRioManager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.systemwrapper.DeviceCapability;

public class StartupSpeakTts implements TextToSpeech.OnInitListener {
	// 初期化が終わるまで待つ時間
	private static final long waitTimeoutMillis =  TimeUnit.SECONDS.toMillis(10);	// 10秒

	private static final String	TAG 	= "StartupSpeakTts";

	// TTSエンジン名
	private String  engineName = null;
	// 初期化が完了したか
	private boolean initialized = false;
	// TextToSpeech
	private TextToSpeech tts;
	// play state
	private int playState;
	// speech rate of TTS engine
	private int speechRate = 100;
	// speech pitch of TTS engine
	private int speechPitch = 100;
	/**
	 * Null means no emotion level is added to the markup; setEmotion maps unknown names back to
	 * null.
	 */
	private VtmlBuilder.Emotion emotion = null;
	// context
	private Context context;
	// status listener
	private StatusListener statusListener;

	// ライト点灯コントローラ
	private DisplayEffectController lightControl;

	// サウンド再生コントローラ
	private SoundEffectController vibrationControl;

	// 音声出力の開始時間
	private long startTime;

	// 音声出力内容
	private String lastText;

	// streamType:stream type for 'Media' or 'general purpose sound'
	private int streamType;

	// 現在の再生モード
	private SpeechMode mode;
	// 再生モード
	private enum SpeechMode {
		MEDIA,
		TTS,
		STOP
	}

	// 端末ステータス
	private TelephonyManager telephonyManager;
	/**
	 * Only a ringing call acts; idle and off-hook are just logged.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE :
					DebugLog.debugLog(TAG, "PhoneState: CALL_STATE_IDLE");
					break;
				case TelephonyManager.CALL_STATE_RINGING :
					DebugLog.debugLog(TAG, "PhoneState: CALL_STATE_RINGING");
					// stopSpeech returns at once unless mode is TTS, so a call ringing while
					// nothing is being spoken changes nothing.
					stopSpeech();
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK :
					DebugLog.debugLog(TAG, "PhoneState: CALL_STATE_OFFHOOK");
					break;
				default:
			}
		}
	};

	/**
	 * Receives the status codes 0, 1, -1 and 2 described above; it may be called from the engine's
	 * callback thread or the phone listener, not only from the caller of startSpeak.
	 */
	interface StatusListener {
		void onStatus(int status);
	}

	/**
	 * TTS再生処理クラスのコンストラクタ
	 *
	 * @param streamType STREAM_VOICE_CALL or STREAM_MUSIC or STREAM_NOTIFICATION・・・
	 */
	StartupSpeakTts(Context context, StatusListener statusListener, int streamType){
		this.context = context;
		this.statusListener = statusListener;

		startTime = 0;
		lastText = "";
		this.streamType = streamType;

		// Null mode is neither TTS nor STOP, so stopSpeech ignores it and waitInitialize does not
		// short-circuit before the first startSpeak.
		this.mode = null;

		// ライトコントローラーの初期化
		this.lightControl = new DisplayEffectController(context, true, true);

		// サウンドコントローラーの初期化
		this.vibrationControl = new SoundEffectController(context);

		// 電話の着信状態を取得
		this.telephonyManager = (TelephonyManager) this.context
			.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Wraps the text in VTML with a fixed volume of 100 and the current rate and pitch; the
	 * emotion level uses playState, which startSpeak sets to 2 just before calling this.
	 */
	private String buildSpeechText(String text) {
		VtmlBuilder vtmlBuilder = new VtmlBuilder(text);
		vtmlBuilder.applyVolume(100);
		vtmlBuilder.applySpeed(speechRate);
		vtmlBuilder.applyPitch(speechPitch);
		if (this.emotion != null) {
			vtmlBuilder.applyEmotionLevel(emotion, playState);
		}
		return vtmlBuilder.toString();
	}

	private void notifyStatus(int result) {
		if (statusListener != null) {
			this.statusListener.onStatus(result);
		}
	}

	/**
	 * Logs the span from startTime to now with lastText and 1 if the headset mic is on, else 0. A
	 * stop during the sound or the init wait comes before startSpeak records these fields, so the
	 * previous values, or 0 and empty text, are sent.
	 */
	private void saveSpeechLog() {
		long endTime = System.currentTimeMillis();

		boolean startedByBluetooth = VoiceUtility.isHeadsetMicOn(context);
		int state = startedByBluetooth ? 1 : 0;

		ValvoRioManager.getInstance().sendTtsLog(startTime,endTime,lastText,state);
	}

	// 日本語が使えなければ英語を設定する。
	private void applyLanguage(){
  		// isLanguageAvailable returns a negative code when the language is missing or unsupported,
  		// so >= 0 means at least the language is usable.
  		if(tts.isLanguageAvailable(Locale.JAPANESE)>=0){
  			  DebugLog.debugLog(TAG,"setLanguage JAPANESE");
      		  tts.setLanguage(Locale.JAPANESE);
      	  }else{
      		  if(tts.isLanguageAvailable(Locale.ENGLISH)>=0){
     			  DebugLog.debugLog(TAG,"setLanguage ENGLISH");
         		  tts.setLanguage(Locale.ENGLISH);
         	  }else{
        		  // With neither language available, the engine keeps whatever language it had.
        		  DebugLog.logError(TAG,"Error SetLocale");
        	  }
          }
	}
	/**
	 * TTSの初期化が完了するのを待つ
	 */
	private synchronized boolean waitInitialize(){
		// 初期化未完了のまま停止済みなら待たない
		if(!initialized && mode == SpeechMode.STOP){
			// A stop that came before the engine was ready must not block for up to ten seconds.
			DebugLog.debugLog(TAG,"STOP in waitInitialize");
			return false;
		}

		long waitCount = 0;
		long onceMillis =  TimeUnit.SECONDS.toMillis(1);	// 1秒
		// onInit sets the flag without notify, so each wait normally runs its full second before
		// the flag is rechecked; readiness is noticed within about a second.
		while (!initialized && waitCount < waitTimeoutMillis) {
			try {
				wait(onceMillis);
				waitCount = waitCount + onceMillis;
			} catch (InterruptedException e){
				// An interruption counts as a failed initialization.
				return false;
			}
		}
		return initialized;
	}

	public void setEmotion(String emotion) {
		// A null argument throws NullPointerException, as switching on a null String does.
		switch (emotion) {
			case "happiness" :
				this.emotion = VtmlBuilder.Emotion.Happiness;
				break;
			case "sadness" :
				this.emotion = VtmlBuilder.Emotion.Sadness;
				break;
			case "anger" :
				this.emotion = VtmlBuilder.Emotion.Anger;
				break;
			default :
				this.emotion = null;
				break;
		}
	}

	/**
	 * TTSエンジンを設定する
	 * @param engine エンジン名
	 */
	public void setEngine(String engine) {
		DebugLog.debugLog(TAG,"setEngine:" + engine);
		// The engine is rebuilt only when none exists or the name changed; the same name keeps the
		// current instance and its init state.
		if (this.tts == null || !engine.equals(engineName)) {
			if (this.tts != null) {
				this.tts.shutdown();
			}
			synchronized (this) {
				// Cleared under the lock so waitInitialize cannot see the old engine's true flag
				// before the new engine calls onInit.
				initialized = false;
			}
			this.tts = TtsEngineFactory.createTextToSpeech(context, this, engine);
			this.engineName = engine;

			// パーミッションを確認
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}
	}

	/**
	 * TTSエンジンの話す速度とピッチを設定する。
	 * @param rate 話す速度
	 * @param pitch ピッチ
	 */

	void setRateAndPitch(int rate, int pitch) {
		speechRate = rate;
		speechPitch = pitch;
	}

	/**
	 * 音声再生を終了
	 */
	public void shutdown() {
		DebugLog.debugLog(TAG,"shutdown");

		// Only an active TTS mode is stopped, so stopSpeech sends status 2 and writes its log only
		// then.
		if (this.mode == SpeechMode.TTS) {
			stopSpeech();
		}

		if (tts != null) {
			tts.shutdown();

			if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)
					== PackageManager.PERMISSION_GRANTED) {
				// The call-state listener is removed only when an engine exists, matching the
				// registration done when setEngine created it.
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
		}
	}

	/**
	 * TTS音声の開始
	 *
	 * @param text 読み上げるテキスト
	 * @param withSound サウンドエフェクトを再生するか
	 */
	public void startSpeak(String text, boolean withSound) {
		DebugLog.debugLog(TAG,"startSpeak:"+text);
		if(text == null){
			DebugLog.debugLog(TAG,"startSpeak: speakText is null");
			notifyStatus(-1);	// failed to speak
			return;
		}

		// 端末の状態が発着信中なら再生しない
		if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			DebugLog.debugLog(TAG,"startSpeak: CALL_STATE is not idle");
			notifyStatus(-1);	// failed to speak
			return;
		}

		// Set before the sound and the init wait, so a stopSpeech during either sets STOP and is
		// caught by waitInitialize or the check before speak.
		this.mode = SpeechMode.TTS;

		if (withSound) {
			String sausePath = "android.resource://" + this.context.getPackageName() + "/" + R.raw.sakyuutts;
			try {
				// Interruption of the start sound is only printed; speech still goes ahead.
				GadgetShowState.playAndWait(this.context, DeviceCapability.getCapabilityLevel(this.context), Uri.parse(sausePath));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		DebugLog.debugLog(TAG, "finish : playAndWait");

		if(!waitInitialize()){
			DebugLog.debugLog(TAG,"ERROR waitInitialize in startSpeak");
			notifyStatus(-1);	// failed to speak
			return;
		}

		applyLanguage();

		playState = 2;
		this.tts.setOnUtteranceProgressListener(new UtteranceProgressListener(){
				@Override
				public void onStart(String utteranceId) {
					DebugLog.debugLog(TAG,"onStart:"+utteranceId);
					// mode == STOPの場合、ライトを消す
					if (mode == SpeechMode.STOP) {
						lightControl.stopEffectImmediately(false);	// ライト消灯
						vibrationControl.release();					// サウンド停止
					}
				}
				@Override
				public void onDone(String utteranceId) {
					DebugLog.debugLog(TAG,"onDone:"+utteranceId);
					// Only the utterance queued here with id SPEECH is logged; done events for
					// other ids still clear effects and report 1.
					if("SPEECH".equals(utteranceId)){
						saveSpeechLog();
					}
					lightControl.stopEffectImmediately(false);	// ライト消灯
					vibrationControl.release();					// サウンド停止
					notifyStatus(1);				// Speech finished
				}

				@Override
				public void onError(String utteranceId) {
					DebugLog.debugLog(TAG,"onError:"+utteranceId);
					lightControl.stopEffectImmediately(false);	// ライト消灯
					vibrationControl.release();					// サウンド停止
					notifyStatus(-1);				// failed to speak
				}
				@Override
				public void onStop(String utteranceId, boolean interrupted){
					DebugLog.debugLog(TAG,"onStop: utteranceId=" + utteranceId + ", interrupted=" + interrupted);
				}
			});
		final String SPEECH = "SPEECH";
		HashMap<String, String> hashmap = new HashMap<String, String>();
		hashmap.put("utteranceId", SPEECH);
		// This local hides the field: the parameter gets the device capability level unless the
		// field is STREAM_VOICE_CALL. The audio attributes below always come from the field.
		int streamType = DeviceCapability.getCapabilityLevel(this.context);
		hashmap.put("streamType", String.valueOf(streamType));
		if(this.streamType == AudioManager.STREAM_VOICE_CALL) {
			hashmap.put("streamType", String.valueOf(this.streamType));
		}
		hashmap.put("sessionId", String.valueOf(SpeakAudioVisualizer.getAltSessionId()));
		this.tts.setAudioAttributes(AudioUtility.getAttributesForStream(this.streamType));

		String speechText = buildSpeechText(text);
		EmopaLogFile.logEmpty();
		this.startTime = System.currentTimeMillis();
		// lastText holds the VTML markup, not the raw text, so the log records the markup.
		this.lastText = speechText;

		// Last chance to honour a stop that arrived while the request was being built.
		if(mode == SpeechMode.STOP || tts == null){
			DebugLog.debugLog(TAG,"STOP in startSpeak");
			notifyStatus(-1);	// failed to speak
			return;
		}

		DebugLog.debugLog(TAG,"start : mTTS.speak");
		// QUEUE_ADD queues behind any speech already playing; effects and status 0 follow only
		// when the engine accepts the request.
		if (tts.speak(speechText, TextToSpeech.QUEUE_ADD, hashmap) == TextToSpeech.SUCCESS) {
			lightControl.showDefaultEffect();
			vibrationControl.playStartSound();
			notifyStatus(0); // Speech started
		} else {
			notifyStatus(-1);	// failed to speak
		}

		return;
	}

	/**
	 * TTS音声の停止
	 */
	void stopSpeech(){
		DebugLog.debugLog(TAG,"stopSpeech");

		// After the first stop, mode is STOP, so repeated calls do nothing until the next
		// startSpeak.
		if(mode != SpeechMode.TTS){
			return;
		}

		mode = SpeechMode.STOP;

		// Mode is already STOP here, so an engine that is not yet initialized makes waitInitialize
		// return false at once and tts.stop() is skipped.
		if(waitInitialize()){
			tts.stop();					// 再生を停止
		}
		lightControl.stopEffectImmediately(false);	// ライトを消す
		vibrationControl.release();					// サウンドを停止
		saveSpeechLog();			// 音声ログを記録

		notifyStatus(2);// 強制的に停止したことを通知
	}

	/**
	 * TTSの初期化完了時に呼ばれる関数
	 * @see android.speech.tts.TextToSpeech.OnInitListener#onInit(int)
	 */
	@Override
	public synchronized void onInit(int status) {
		DebugLog.debugLog(TAG, "OnInitListener#onInit status:" + status);
		// A failed init leaves the flag false, so waiters give up only after the ten-second limit.
		if(status == TextToSpeech.SUCCESS) {
			initialized = true;
		}
	}

}
