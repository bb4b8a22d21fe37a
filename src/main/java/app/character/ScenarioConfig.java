/*
 * Carries one character's settings in final fields, set by one of four constructors and read
 * through getters. The five-argument form leaves the names, folder, default audio, base path and
 * label null, sets a 10000 timeout and marks the config primary. The first two constructors copy
 * alias from name and set strict to true. Audio sits in a map, and the pre sound is stored under
 * "pre_se.aac", the key getPreSound reads.
 */
package app.character;

import java.util.HashMap;
import java.util.Map;

public final class ScenarioConfig {
    private final String alias;
    private final String assetDir;
    private final String basePath;
    /**
     * The first three constructors create a fresh map holding only "pre_se.aac". The map-taking
     * constructor stores the caller's map itself, so later changes to that map show through
     * getAudioMap and getPreSound.
     */
    private final Map audioMap;
    private final String folder;
    private final CharacterFile defaultAudio;
    private final String label;
    private final boolean primary;
    private final NamePair pair;
    private final String name;
    private final String secondaryName;
    private final TtsSettings source;
    private final boolean strict;
    private final String tertiaryName;
    private final int timeout;

    public ScenarioConfig(String name, NamePair namePair, CharacterFile preSound, TtsSettings ttsSettings, String assetDir) {
        this.name = name;
        this.pair = namePair;
        this.secondaryName = null;
        this.tertiaryName = null;
        this.folder = null;
        this.defaultAudio = null;
        this.basePath = null;
        this.label = null;
        this.audioMap = new HashMap();
        this.audioMap.put("pre_se.aac", preSound);
        this.source = ttsSettings;
        this.assetDir = assetDir;
        this.timeout = 10000;
        this.primary = true;
        this.alias = this.name;
        this.strict = true;
    }

    public ScenarioConfig(String name, NamePair namePair, String secondaryName, String tertiaryName, String folder, CharacterFile defaultAudio, String basePath, String label, CharacterFile preSound, TtsSettings ttsSettings, String assetDir, int timeout, boolean primary) {
        this.name = name;
        this.pair = namePair;
        this.secondaryName = secondaryName;
        this.tertiaryName = tertiaryName;
        this.folder = folder;
        this.defaultAudio = defaultAudio;
        this.basePath = basePath;
        this.label = label;
        this.audioMap = new HashMap();
        this.audioMap.put("pre_se.aac", preSound);
        this.source = ttsSettings;
        this.assetDir = assetDir;
        this.timeout = timeout;
        this.primary = primary;
        this.alias = this.name;
        this.strict = true;
    }

    public ScenarioConfig(String name, NamePair namePair, String secondaryName, String tertiaryName, String folder, CharacterFile defaultAudio, String basePath, String label, CharacterFile preSound, TtsSettings ttsSettings, String assetDir, int timeout, boolean primary, String alias, boolean strict) {
        this.name = name;
        this.pair = namePair;
        this.secondaryName = secondaryName;
        this.tertiaryName = tertiaryName;
        this.folder = folder;
        this.defaultAudio = defaultAudio;
        this.basePath = basePath;
        this.label = label;
        this.audioMap = new HashMap();
        this.audioMap.put("pre_se.aac", preSound);
        this.source = ttsSettings;
        this.assetDir = assetDir;
        this.timeout = timeout;
        this.primary = primary;
        this.alias = alias;
        this.strict = strict;
    }

    public ScenarioConfig(String name, NamePair namePair, String secondaryName, String tertiaryName, String folder, CharacterFile defaultAudio, String basePath, String label, Map audioMap, TtsSettings ttsSettings, String assetDir, int timeout, boolean primary, String alias, boolean strict) {
        this.name = name;
        this.pair = namePair;
        this.secondaryName = secondaryName;
        this.tertiaryName = tertiaryName;
        this.folder = folder;
        this.defaultAudio = defaultAudio;
        this.basePath = basePath;
        this.label = label;
        // No "pre_se.aac" entry is added here. getPreSound returns null unless the given map has
        // that key, and a null map makes it throw NullPointerException.
        this.audioMap = audioMap;
        this.source = ttsSettings;
        this.assetDir = assetDir;
        this.timeout = timeout;
        this.primary = primary;
        this.alias = alias;
        this.strict = strict;
    }

    public String getLabel() {
        return this.label;
    }

    public String getAlias() {
        return this.alias;
    }

    public String getBasePath() {
        return this.basePath;
    }

    public String getAssetDir() {
        return this.assetDir;
    }

    public String getFolder() {
        return this.folder;
    }

    public String getName() {
        return this.name;
    }

    public CharacterFile getDefaultAudio() {
        return this.defaultAudio;
    }

    public NamePair getPair() {
        return this.pair;
    }

    public String getSecondaryName() {
        return this.secondaryName;
    }

    public String getTertiaryName() {
        return this.tertiaryName;
    }

    public CharacterFile getPreSound() {
        // The cast expects a CharacterFile; any other type under this key throws
        // ClassCastException.
        return (CharacterFile) this.audioMap.get("pre_se.aac");
    }

    /**
     * Returns the stored map, not a copy, so callers can change the audio entries even though
     * every field is final.
     */
    public Map getAudioMap() {
        return this.audioMap;
    }

    public TtsSettings getSource() {
        return this.source;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public boolean isLight() {
        // Tests for the substring anywhere in the name, so "hero_light_v2" counts as light; a null
        // name throws NullPointerException.
        return this.name.contains("_light");
    }

    public boolean isStrict() {
        return this.strict;
    }

    public boolean isPrimary() {
        return this.primary;
    }

    @Override
    public String toString() {
        // CharacterFile and NamePair do not override toString, so the pair and the pre sound print
        // as class name plus hash.
        return super.toString() + "::" + this.name + ":" + this.pair + ":" + getPreSound() + ":" + this.source + ":" + this.assetDir;
    }
}
