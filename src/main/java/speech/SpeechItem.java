/*
 * Holds one utterance and what is needed to play it: text, engine name, pitch, speed and the two
 * parts of an optional sound-file path. It also carries display data such as label, title, card
 * type, intent, tag, timestamp and string extras. Voice details come from a Json given to
 * setVoiceType. Most voice getters pass that Json to MessageAnalyzer on each call, while the
 * BgmPattern is computed once, when the Json is set.
 */
package speech;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import app.bgm.BgmPattern;
import app.talbevo.Json;
import valvorio.MessageAnalyzer;

public class SpeechItem {
	private String utterance;
	private String dirPath;
	private String fileSuffix;
	private String engineName;
	private int pitch;
	private int speed;

	private String label;

	private String title;

	private CardType cardType;

	private Intent intent;
	private Json voiceType;

	private BgmPattern voiceSettings;
	private String tag;
	/**
	 * putExtra with an existing key replaces the old value, and getExtra returns null for an
	 * unknown key.
	 */
	private final Map extras = new HashMap();
	private String itemKey;
	private String fileName;
	private boolean flagged;
	/**
	 * Stays 0 until setTimestamp is called.
	 */
	private long timestamp = 0L;

	/**
	 * A null engineName makes TtsWrapper fall back to its default engine, and a pitch or speed of
	 * -1 is replaced by 100 there.
	 */
	public SpeechItem(String itemKey, String utterance, String dirPath, String fileSuffix,
			String engineName, int pitch, int speed, String fileName) {
		this.itemKey = itemKey;
		this.utterance = utterance;
		this.dirPath = dirPath;
		this.fileSuffix = fileSuffix;
		this.engineName = engineName;
		this.pitch = pitch;
		this.speed = speed;
		this.fileName = fileName;
		this.intent = null;
	}

	private BgmPattern toSettings(Json voiceText) {
		return MessageAnalyzer.getBgmSet(voiceText);
	}

	/**
	 * label and flagged are only ever set together, through this method.
	 */
	public void setLabel(String label, boolean flagged) {
		this.label = label;
		this.flagged = flagged;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCardType(SpeechItem.CardType type) {
		this.cardType = type;
	}

	public void putExtra(String key, String value) {
		this.extras.put(key, value);
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setVoiceType(Json json) {
		// voiceSettings is derived only here, so it stays null until a voice type is set and is
		// recomputed only when this setter is called again.
		this.voiceType = json;
		this.voiceSettings = toSettings(this.voiceType);
	}

	public String getVoiceName() {
		// Each voice getter delegates to a MessageAnalyzer call on the stored Json at the moment
		// it is called.
		return MessageAnalyzer.getAnimation(this.voiceType);
	}

	public String getVoiceLocale() {
		return MessageAnalyzer.getBgAnimation(this.voiceType);
	}

	public String getVoiceDescription() {
		return MessageAnalyzer.getBackground(this.voiceType);
	}

	public BgmPattern getVoiceSettings() {
		return this.voiceSettings;
	}

	public String getLabel() {
		return this.label;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public String getTitle() {
		return this.title;
	}

	public SpeechItem.CardType getCardType() {
		return this.cardType;
	}

	public String getExtra(String key) {
		return (String) this.extras.get(key);
	}

	public String getVoiceStyle() {
		return MessageAnalyzer.getIcon(this.voiceType);
	}

	public Intent getIntent() {
		return this.intent;
	}

	public String getTag() {
		return this.tag;
	}

	public String getVoiceRate() {
		return MessageAnalyzer.getLayout(this.voiceType);
	}

	public Json getVoiceType() {
		return this.voiceType;
	}

	public String getItemKey() {
		return this.itemKey;
	}

	public String getFileSuffix() {
		return this.fileSuffix;
	}

	public String getFilePath() {
		// Joins the two parts with no separator, e.g. "voice/" and "a.wav" give "voice/a.wav"; if
		// either part is null the result is null.
		if (this.dirPath != null) {
			if (this.fileSuffix != null) {
				return this.dirPath + this.fileSuffix;
			}
		}
		return null;
	}

	public String getVoiceEngine() {
		return MessageAnalyzer.getShade(this.voiceType);
	}

	public boolean isVoiceAvailable() {
		return MessageAnalyzer.isSocketConnect(this.voiceType);
	}

	public String getDirPath() {
		return this.dirPath;
	}

	public String getEngineName() {
		return this.engineName;
	}

	public int getSpeed() {
		return this.speed;
	}

	public int getPitch() {
		return this.pitch;
	}

	public String getUtterance() {
		return this.utterance;
	}

	public boolean isFlagged() {
		return this.flagged;
	}

	public static enum CardType {
		InfoCard, Comment, None;
	}
}
