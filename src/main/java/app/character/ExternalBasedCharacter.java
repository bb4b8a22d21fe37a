/*
 * Reads a character's files from the app's cache directory and packs them into a ScenarioConfig.
 * configure must run first: it stores the caller's values, builds the name pair and TTS settings,
 * and loads the image and the "pre_se.aac" sound. buildCharacter then copies the fields into a new
 * ScenarioConfig, or returns null when the name, the pair or that sound is missing. setPrefix can
 * change the prefix between the two calls.
 */
package app.character;

import android.content.Context;

import java.io.IOException;

import jp.co.welrirel.android.emopar.brain.character.AssetCharacter;
import app.storage.FileStorage;
import app.util.DebugLog;

public class ExternalBasedCharacter extends AssetCharacter {
    private String alias;
    private String characterName;
    private String folder;
    private String label;
    private NamePair pair;
    private boolean primary;
    /**
     * Holds the "pre_se.aac" entry from loadSeFiles; when it is null, buildCharacter returns null.
     */
    private CharacterFile presoundData;
    private String presoundDir;
    /**
     * Holds what loadImage returned for "<basePath>/image".
     */
    private CharacterFile presoundFile;
    private String prefix;
    private TtsSettings source;
    private String suffix;
    private int timeout;

    ExternalBasedCharacter(Context context, String path) {
        super(context, path);
    }

    private static void appendLine(StringBuilder sb, String line) {
        sb.append(line);
        sb.append("\n");
    }

    @Override // jp.co.welrirel.android.emopar.brain.character.AssetCharacter
    protected CharacterFile loadByteResource(String fileName, String filePath) {
        CharacterFile characterFile;
        try {
            characterFile = new CharacterFile(fileName, new FileStorage(getContext()).readFileBytes(resolvePath(filePath)));
        } catch (IOException e) {
            DebugLog.logError("ExternalBasedCharacter", e.toString());
            characterFile = null;
        }
        return characterFile;
    }

    @Override // jp.co.welrirel.android.emopar.brain.character.AssetCharacter
    protected String readScenarioText(String fileName) {
        StringBuilder sb = new StringBuilder();
        FileStorage.LineCallback lineCallback = line -> appendLine(sb, line);
        FileStorage fileStorage = new FileStorage(getContext());
        try {
            // Reads cacheDir/<basePath>/scenarios/<fileName>; each line gets a trailing newline, and
            // an IOException gives null.
            fileStorage.forEachFileLine(getContext().getCacheDir().toString() + "/" + getBasePath() + "/scenarios/" + fileName, lineCallback);
            return new String(sb);
        } catch (IOException e) {
            DebugLog.logError("ExternalBasedCharacter", e.toString());
            return null;
        }
    }

    public void configure(String characterName, String nameJa, String nameEng, String prefix, String suffix, String presoundDir, String folder, String alias, String packageName, String packageVersion, String ttsPitch, String label, int timeout, boolean primary) {
        this.characterName = characterName;
        this.pair = createCharacterName(nameJa, nameEng);
        this.prefix = prefix;
        this.suffix = suffix;
        this.presoundDir = presoundDir;
        this.presoundFile = loadImage(getBasePath() + "/image");
        this.folder = folder;
        this.alias = alias;
        // seDirectory is not overridden in this class, so the base class chooses the sound
        // directory. A missing "pre_se.aac" key leaves presoundData null.
        this.presoundData = loadSeFiles(seDirectory(this.basePath)).get("pre_se.aac");
        this.source = buildTtsSettings(packageName, packageVersion, ttsPitch);
        this.label = label;
        this.timeout = timeout;
        this.primary = primary;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override // jp.co.welrirel.android.emopar.brain.character.AssetCharacter
    public ScenarioConfig buildCharacter() {
        String str;
        // This check comes before the label default is applied, so a failed build leaves label
        // unchanged.
        if (this.characterName == null || this.pair == null || this.presoundData == null) {
            return null;
        }
        if (this.label == null) {
            str = "default";
        } else {
            str = this.label;
        }
        // The default is written back, so the stored field and later builds both see "default"
        // when no label was configured.
        this.label = str;
        // Fields land in differently named slots. prefix becomes secondaryName, the key
        // ScenarioComparator orders on. suffix becomes tertiaryName, presoundDir becomes folder,
        // presoundFile becomes defaultAudio, folder becomes basePath, alias becomes label, label
        // becomes assetDir, basePath becomes alias, and isPreloadEnabled() becomes strict.
        return new ScenarioConfig(this.characterName, this.pair, this.prefix, this.suffix, this.presoundDir, this.presoundFile, this.folder, this.alias, this.presoundData, this.source, this.label, this.timeout, this.primary, this.basePath, isPreloadEnabled());
    }

    @Override // jp.co.welrirel.android.emopar.brain.character.AssetCharacter
    protected String resolvePath(String originalPath) {
        return getContext().getCacheDir().toString() + "/" + originalPath;
    }
}
