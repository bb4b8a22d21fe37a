/*
 * Implements an Android text-to-speech service for Japanese, on top of an engine that subclasses
 * supply through the abstract hooks. onCreate sets the default language, builds the dictionary and
 * engine paths under the files directory, reads verification.txt into the shared work buffer, then
 * loads the engine and the user dictionary. Each onSynthesizeText call cleans the text, expands a
 * current-time placeholder, checks the language, reloads the dictionary if the file changed and
 * sets pitch and rate. It then pulls PCM frames from textToBuffer and feeds them to the callback
 * until the engine signals the last frame, an error occurs or a stop is requested. onStop only
 * sets a volatile flag, which the loop reads between frames.
 */
package app.tts;

import app.util.DebugLog;
import app.util.EventLogger;
import app.util.JapaneseText;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public abstract class AbstractShTtsService extends TextToSpeechService {

	/** Size of the user dictionary when it was last loaded. */
	private long lastDictFileSize = 0;

	/**
	 * Modification time of the user dictionary at its last load; it is null until the first check,
	 * which forces the first load.
	 */
	private Date lastDictModified = null;

	/**
	 * Holds language, country and an empty variant for onGetLanguage. The array is always replaced
	 * whole and never edited, so readers on other threads see a complete triple.
	 */
	private volatile String[] currentLanguage = null;

	/** Work buffer for the engine and the license file. */
	final byte[] audioBuffer = new byte[2048];

	/** Number of engine buffers produced, -1 when idle. */
	int bufferCount = -1;

	/** Number of audio chunks passed to the callback. */
	int audioCount = 0;

	/** State of synthesis processing: 1 while synthesizing, -1 otherwise. */
	int synthesisState = -1;

	/** Set by onStop to end the current synthesis. */
	private volatile boolean stopRequested = false;

	private String engineDbPath;

	private String userDictPath;

	/** Synthesis mode passed to textToBuffer. */
	protected abstract int getSynthesizeMode();

	/**
	 * Receives the engine directory and the work buffer that loadLicense has just filled from
	 * verification.txt.
	 */
	protected abstract int loadEngine(String dbPath, byte[] buffer);

	protected abstract String getEngineVersion();

    public abstract String getEngineDirName();

	protected abstract int loadUserDict(int mode, String dicPath);

	protected abstract int unloadUserDict(int mode);

	protected abstract void setPitchSpeedVolumePause(int pitch, int speed, int dev, int pause);

	/**
	 * Called repeatedly for one text: controlFlag is 0 on the first call, 1 on later calls and 2
	 * once a stop is requested. Each call returns one frame of PCM bytes or null.
	 */
	protected abstract byte[] textToBuffer(int startParam, String text, int controlFlag, int styleid, int pitch,
                                           int speed, int volume, int androidMode, int speakerIndex);

	/**
	 * Read right after each textToBuffer call: a negative value means error, 0 means more frames
	 * follow, and any other non-negative value marks the last frame.
	 */
	protected abstract int getBufferStatus();

	protected abstract String getDumpInfo();

	@Override
	protected void dump(final FileDescriptor fd, final PrintWriter writer, final String[] args) {
		if (DebugLog.isEnabled()) {
			DebugLog.debugLog("AbstractSHTtsService", getDumpInfo());
		}
	}

	/**
	 * Only "jpn" is supported, and the variant is ignored. For example, ("jpn","JPN") gives
	 * LANG_COUNTRY_AVAILABLE, ("jpn","USA") gives LANG_AVAILABLE and ("eng","USA") gives
	 * LANG_NOT_SUPPORTED.
	 */
	private int checkLanguageAvailability(final String lang, final String country, final String variant) {
		int result;
		if (lang.equals("jpn")) {
			if (country.equals("JPN")) {
				result = TextToSpeech.LANG_COUNTRY_AVAILABLE;
			} else {
				// Any country except JPN in Japanese should be considered as
				// LANG_AVAILABLE.
				result = TextToSpeech.LANG_AVAILABLE;
			}
		} else {
			result = TextToSpeech.LANG_NOT_SUPPORTED;
		}
		return result;
	}

	private int loadLanguage(final String lang, final String country, final String variant) {
		final int result = checkLanguageAvailability(lang, country, variant);
		if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
			DebugLog.debugLog("AbstractSHTtsService",
					"_onLoadLanguage: returned by LANG_NOT_SUPPORTED.");
			return result;
		}
		final String _country;
		// A language-only match is stored with country "JPN", so onGetLanguage reports the
		// supported locale rather than the requested one.
		if (result == TextToSpeech.LANG_AVAILABLE) {
			_country = "JPN";
		} else {
			_country = country;
		}
		// If the stored language and country already equal the requested pair, the stored array is
		// left as it is.
		if (currentLanguage != null) {
			final String[] curLang = currentLanguage;
			if (curLang[0].equals(lang) && curLang[1].equals(country)) {
				DebugLog.debugLog("AbstractSHTtsService",
						"_onLoadLanguage: returned by [" + result + "].");
				return result;
			}
		}
		currentLanguage = new String[] { lang, _country, "" };
		return result;
	}

	private void endSynthesize() {
		DebugLog.debugLog("AbstractSHTtsService", "endSynthesize start");
		DebugLog.debugLog("AbstractSHTtsService", "endSynthesize: UNLOADTTS()");
		DebugLog.debugLog("AbstractSHTtsService", "endSynthesize end");
	}

	private void loadUserDictionary() {
		try {
			// Change detection compares the file's length and modification time with the values
			// seen at the last load; a missing file reads as length 0 and time 0.
			final File file = new File(userDictPath + "userdict_jpn.csv");
			final long lFileSizeNow = file.length();
			final Date dateNow = new Date(file.lastModified());
			DebugLog.debugLog("AbstractSHTtsService",
					"loadDictionary: dateLast=[" + lastDictModified + "] dateNow=[" + dateNow + "]");
			DebugLog.debugLog("AbstractSHTtsService",
					"loadDictionary: lFileSizeLast=[" + lastDictFileSize + "] lFileSizeNow=[" + lFileSizeNow + "]");
			// A reload happens on the first call, or when either the time or the size differs. The
			// stored values are updated before loading, so a failed load is not tried again until
			// the file changes.
			if (lastDictModified == null || !lastDictModified.equals(dateNow) || lastDictFileSize != lFileSizeNow) {
				lastDictFileSize = lFileSizeNow;
				lastDictModified = dateNow;
				int succeed;
				// The old dictionary is unloaded before any load, and the unload result is only
				// logged.
				DebugLog.debugLog("AbstractSHTtsService", "UNLOADUserDict: "
						+ unloadUserDict(1) + " " + userDictPath + "userdict_jpn.csv");
				if (lFileSizeNow == 0) {
					succeed = loadUserDict(1, userDictPath + "userdict_jpn.csv");
					DebugLog.debugLog("AbstractSHTtsService",
							"LOADUserDict: " + succeed + " " + userDictPath + "userdict_jpn.csv");
				} else {
					succeed = loadUserDict(1, userDictPath + "userdict_jpn.csv");
					DebugLog.debugLog("AbstractSHTtsService",
							"LOADUserDict: " + succeed + " " + userDictPath + "userdict_jpn.csv");
					// A result of -3 gets a second attempt after a 20 ms pause. Any result still
					// negative then gets one more immediate attempt, so there are at most three
					// loads.
					if (succeed == -3) {
						try {
							DebugLog.debugLog("AbstractSHTtsService",
									"LOADUserDict: wait 20msec,");
							Thread.sleep(20);
						} catch (final Exception e) {
							DebugLog.logErrorWithStack("AbstractSHTtsService", "error", e);
						}
						succeed = loadUserDict(1, userDictPath + "userdict_jpn.csv");
						DebugLog.debugLog("AbstractSHTtsService",
								"LOADUserDict(retry): " + succeed + " " + userDictPath + "userdict_jpn.csv");
					}
					if (succeed < 0) {
						succeed = loadUserDict(1, userDictPath + "userdict_jpn.csv");
						DebugLog.debugLog("AbstractSHTtsService",
								"LOADUserDict: " + succeed + " " + userDictPath + "userdict_jpn.csv");
					}
				}
			}
		} catch (final Exception e) {
			// Any exception is logged and swallowed, so onCreate and synthesis carry on.
			DebugLog.debugLog("AbstractSHTtsService", "loadDictionary: dic error: " + e.toString());
		}
	}

	private void loadEngineLibrary() {
		DebugLog.debugLog("AbstractSHTtsService", "loadLibrary start");
		int retval;

		try {
			final String version = getEngineVersion();
			// The engine receives audioBuffer, which loadLicense fills just before this in
			// onCreate; the return value is only logged.
			retval = loadEngine(engineDbPath, audioBuffer);
			DebugLog.debugLog("AbstractSHTtsService", version + " : " + retval + " " + engineDbPath);
		} catch (final Exception e) {
			DebugLog.logErrorWithStack("AbstractSHTtsService", "Load error ", e);
		}
		DebugLog.debugLog("AbstractSHTtsService", "loadLibrary end");

	}

	private int loadLicense() {
		DebugLog.debugLog("AbstractSHTtsService", "loadLicense start");
		int result = 0;
		try {
			result = loadVerificationFile(audioBuffer, engineDbPath + "/verification.txt");
		} catch (final Exception e) {
			DebugLog.logError("AbstractSHTtsService", "verification.txt load fail");
			// Only an exception from the read yields -1, and onCreate logs that as a license error
			// without stopping startup.
			result = -1;
		}
		DebugLog.debugLog("AbstractSHTtsService", "loadLicense end");
		return result;
	}

	/**
	 * Reads the file into buffer with a single read call and returns 0. It returns -1 without
	 * opening the file when the file is longer than buffer; for example, a 3000-byte file with the
	 * 2048-byte work buffer gives -1. I/O failures are rethrown as RuntimeException.
	 */
	public static int loadVerificationFile(final byte[] buffer, final String filepath) {
		int read = 0;
		final File file = new File(filepath);

		if ((int) file.length() > buffer.length) {
			return -1;
		}

		InputStream is = null;
		try {
			is = new FileInputStream(file);
			read = is.read(buffer);
			DebugLog.debugLog("AbstractSHTtsService", "read file \uff1a" + read + "[bytes]");
		} catch (final Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (final IOException e) {
			}
		}
		return 0;
	}

	@Override
	public void onCreate() {
		DebugLog.debugLog("AbstractSHTtsService", "onCreate start");
		super.onCreate();

		// Sets the default language so onGetLanguage has a value before any request.
		loadLanguage("jpn", "JPN", "");
		userDictPath = getFilesDir().getAbsolutePath() + "/hoyadict/";
		// With getEngineDirName() returning "abc", this becomes <files dir>/hoya/abc/, ending in a
		// slash.
		engineDbPath = getFilesDir().getAbsolutePath() + "/hoya/" + getEngineDirName() + "/";
		DebugLog.debugLog("AbstractSHTtsService", "onCreate mUserDictPath: " + userDictPath);
		DebugLog.debugLog("AbstractSHTtsService", "onCreate mEngineDbPath: " + engineDbPath);

		// Reset the synthesis state.
		synthesisState = -1;
		bufferCount = -1;

		// The order license, engine, dictionary matters, because the engine load reads the buffer
		// that the license step fills.
		if (-1 == loadLicense()) {
			DebugLog.logError("AbstractSHTtsService", "license_error");
		}
		// load engine library
		DebugLog.debugLog("AbstractSHTtsService", "loadLibary");
		loadEngineLibrary();

		// load user Dictionary
		DebugLog.debugLog("AbstractSHTtsService", "loadDictionary");
		loadUserDictionary();
		DebugLog.debugLog("AbstractSHTtsService", "onCreate end");
	}

	@Override
	protected Set onGetFeaturesForLanguage(final String lang, final String country, final String variant) {
		DebugLog.debugLog("AbstractSHTtsService",
				"onGetFeaturesForLanguage: lang=[" + lang + "] country=[" + country + "] variant=[" + variant + "]");
		return super.onGetFeaturesForLanguage(lang, country, variant);
	}

	@Override
	protected String[] onGetLanguage() {
		DebugLog.debugLog("AbstractSHTtsService", "onGetLanguage()");
		return currentLanguage;
	}

	@Override
	protected int onIsLanguageAvailable(final String lang, final String country, final String variant) {
		return checkLanguageAvailability(lang, country, variant);
	}

	@Override
	protected synchronized int onLoadLanguage(final String lang, final String country, final String variant) {
		DebugLog.debugLog("AbstractSHTtsService",
				"onLoadLanguage: lang=[" + lang + "] country=[" + country + "] variant=[" + variant + "]");
		final int ret = loadLanguage(lang, country, variant);
		DebugLog.debugLog("AbstractSHTtsService", "onLoadLanguage: returned by [" + ret + "].");
		return ret;
	}

	@Override
	public int onStartCommand(final Intent intent, final int arg0, final int arg1) {
		super.onStartCommand(intent, arg0, arg1);

		DebugLog.debugLog("AbstractSHTtsService", "onStartCommand");
		// START_STICKY_COMPATIBILITY is the compatibility form of START_STICKY.
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	protected void onStop() {
		DebugLog.debugLog("AbstractSHTtsService", "AbstractSHTtsService.onStop:");

		// Not synchronized, so it can run while onSynthesizeText holds the lock; the loop sees the
		// volatile write at its next iteration.
		stopRequested = true;
	}

	@Override
	protected synchronized void onSynthesizeText(final SynthesisRequest request, final SynthesisCallback callback) {
		DebugLog.debugLog("AbstractSHTtsService", "AbstractSHTtsService.onSynthesizeText start");
		// The cast expects the request text to be a String. Empty text returns without calling
		// start, done or error on the callback.
		final String src = (String) request.getCharSequenceText();
		if (src.length() <= 0) {
			DebugLog.debugLog("AbstractSHTtsService",
					"AbstractSHTtsService.onSynthesizeText: Text length is zero.");
			return;
		}
		String str = JapaneseText.removeUnsupportedChars(src);

		// Replace the current time placeholder with the spoken 12-hour time.
		final String target_string = "<emp_variable value=\"FormatCurrentTime\" />";
		if (str.contains(target_string)) {
			final Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			// Converts to a 12-hour clock where 0 and 12 both become 12; for example, 13:05 gives
			// hour 1 and 0:30 gives hour 12.
			hour = hour % 12;
			if (hour == 0) {
				hour = 12;
			}
			final int minute = c.get(Calendar.MINUTE);
			// The time text is the hour, string resource 2131886211, the minute, then string
			// resource 2131886212. At minute 0 the minute part is dropped, so 13:00 becomes "1"
			// followed by the first resource string.
			String time = hour + getString(2131886211) + minute + getString(2131886212);
			if (minute == 0) {
				time = hour + getString(2131886211);
			}
			str = str.replace(target_string, time);
		}

		// An unsupported language returns without calling any callback method.
		if (loadLanguage(request.getLanguage(), request.getCountry(), request.getVariant()) ==
				TextToSpeech.LANG_NOT_SUPPORTED) {
			DebugLog.debugLog("AbstractSHTtsService",
					"AbstractSHTtsService.onSynthesizeText: LANG_NOT_SUPPORTED.");
			return;
		}

		// Update dictionary.
		DebugLog.debugLog("AbstractSHTtsService", "loadDictionary");
		loadUserDictionary();

		// Set pitch and rate.
		final int rate = request.getSpeechRate();
		final int pitch = request.getPitch();
		DebugLog.debugLog("AbstractSHTtsService", "SetPitchSpeedVolumePaus: rate = " + rate + " pitch = " + pitch);
		// Pitch and rate pass straight through from the request, with -1 for the other two
		// arguments.
		setPitchSpeedVolumePause(pitch, rate, -1, -1);

        /*
         * isOutReceiver: whether the request is for voice communication output.
         */
		final AudioAttributes audioAttributes =
                (AudioAttributes)request.getParams().getParcelable("audioAttributes");
		// Request params without "audioAttributes" are treated as non-voice-communication output.
		final boolean isOutReceiver = audioAttributes != null
                && audioAttributes.getUsage() == AudioAttributes.USAGE_VOICE_COMMUNICATION;
		DebugLog.debugLog("AbstractSHTtsService", "request.getParams() isOutReceiver:" + isOutReceiver);

		// Declares 16000 Hz, 16-bit PCM, one channel; the frames from textToBuffer are passed on
		// unchanged under this format.
		callback.start(16000, AudioFormat.ENCODING_PCM_16BIT, 1);
		// Reset for each request, so a stop from an earlier request does not cut this one short.
		stopRequested = false;
		boolean succeeded = true;
		// Synthesis starting.
		try {

			DebugLog.debugLog("AbstractSHTtsService", "onSynthesizeText" + str);
			EventLogger.logMessage("[Speak] " + str);

			// Reset the counters.
			bufferCount = 0;
			audioCount = 0;

			// TextToBuffer: 0 begins, 1 continues, 2 stops the synthesis.
			int controlFlag = 0;
			int buffRtn = 0;
			byte[] frameBuffer = null;

			synthesisState = 1;
			while (true) {
				// After a stop, the next call passes flag 2 and any frame it returns is still
				// forwarded.
				if (stopRequested) {
					DebugLog.debugLog("AbstractSHTtsService", "synthesizeThread mStopRequested = true");
					controlFlag = 2;
				}
				frameBuffer = textToBuffer(getSynthesizeMode(), str, controlFlag, -1, -1, -1, -1, 1, -1);
				buffRtn = getBufferStatus();

				if (buffRtn >= 0 && frameBuffer != null) {
					final int len = frameBuffer.length;
					DebugLog.debugLog("AbstractSHTtsService", "TextToBuffer: flag = " + controlFlag
							+ " buff_rtn = " + buffRtn + " buffercount = " + bufferCount + " framesize = "
							+ frameBuffer.length);

					final int maxsize = callback.getMaxBufferSize();
					// Each frame is split into chunks no larger than getMaxBufferSize. For
					// example, a 5000-byte frame with a maximum of 2048 goes out as 2048, 2048 and
					// 904 bytes and adds 3 to audioCount.
					for (int index = 0; index < len;) {
						final int copySize = Math.min(maxsize, len - index);

						DebugLog.debugLog("AbstractSHTtsService", "audioAvailable: copysize = "
								+ copySize + " maxsize = " + maxsize + " offset = "
								+ index + " len = " + len + " audiocount = "
								+ audioCount);

						callback.audioAvailable(frameBuffer, index, copySize);
						index += copySize;
						audioCount++;
					}

					bufferCount++;
					// A status of 0 asks for the next frame with controlFlag 1; any positive
					// status ends the loop once this frame has been sent.
					if (buffRtn != 0) {
						break;
					}
				} else {
					// A negative status or a null frame ends the loop, and the request then
					// reports error.
					DebugLog.debugLog("AbstractSHTtsService",
							"TextToBuffer() error. ret=" + buffRtn);
					succeeded = false;
					break;
				}
				controlFlag = 1;
			}

			// For voice communication output, append 4800 bytes of silence.
			if (isOutReceiver) {
				// 4800 zero bytes are 2400 16-bit samples, which is 150 ms at 16000 Hz mono; they
				// are sent in one call without chunking.
				final byte[] padding = new byte[4800];
				callback.audioAvailable(padding, 0, 4800);
				DebugLog.debugLog("AbstractSHTtsService", "audioAvailable:fill zero len = 4800");
			}

			// End synthesis and reset the state.
			endSynthesize();
			// Also reached after the error break, but not after an exception, which leaves both
			// counters at their in-loop values.
			synthesisState = -1;
			bufferCount = -1;
		} catch (final Exception e) {
			DebugLog.logErrorWithStack("AbstractSHTtsService", "onSynthesizeText:", e);
			succeeded = false;
		}

		// Every request that reached callback.start ends with exactly one call to done or to
		// error.
		if (succeeded) {
			callback.done();
			DebugLog.debugLog("AbstractSHTtsService",
					"AbstractSHTtsService.onSynthesizeText end: succeed.");
		} else {
			callback.error();
			DebugLog.debugLog("AbstractSHTtsService",
					"AbstractSHTtsService.onSynthesizeText end: error.");
		}
	}
}
