/*
 * Loads a character definition and its scenario texts from a directory tree under basePath.
 * Relative paths are turned into file-system paths by resolvePath for directory listings, while
 * file contents are read through FileStorage using the relative path. The constructor lists the
 * scenario file names once, and nextScenario then hands them out in order as ScenarioEntry
 * objects, guarded by hasNextScenario. buildCharacter reads key:value lines from
 * info/character.txt, loads the sounds under se and one image under image, and assembles a
 * ScenarioConfig only when the required pieces are present. The path, loading and preload members
 * are protected and can be overridden.
 */
package jp.co.welrirel.android.emopar.brain.character;

import android.content.Context;

import app.character.AssetExtractor;
import app.character.CharacterFile;
import app.character.NamePair;
import app.character.ScenarioConfig;
import app.character.TtsSettings;

import app.storage.FileStorage;

import app.util.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetCharacter {
    /**
     * Index into scenarioNames of the entry nextScenario returns next. It only ever increases, so
     * each scenario is handed out at most once per instance.
     */
    private int scenarioIndex = 0;
    protected String basePath;
    /**
     * Entry names under basePath/scenarios, in whatever order File.listFiles gives. It is null
     * when the directory is missing or empty, and hasNextScenario treats that as having no
     * scenarios.
     */
    private List scenarioNames;
    private Context context;

    public AssetCharacter(Context context, String path) {
        this.context = context;
        this.basePath = path;
        // The listing happens only here, so files added to the directory later are not seen by
        // this instance.
        scenarioNames = listFileNames(basePath + "/scenarios");
    }

    private String findFirstImage(String imageDirectory) {
        File[] imageFiles = new File(resolvePath(imageDirectory)).listFiles(
                (dir, name) -> AssetCharacter.this.acceptImageFile(dir, name));
        // The "first" image is whatever listFiles returns first, and that order is not specified.
        // Returns null when there is no matching file or the path is not a directory.
        return imageFiles != null && imageFiles.length > 0
                ? imageFiles[0].getName() : null;
    }

    private List listFileNames(String directoryPath) {
        File[] files = new File(resolvePath(directoryPath)).listFiles();
        // An empty or unreadable directory gives null rather than an empty list, so callers must
        // check for null.
        if (files == null || files.length <= 0) return null;
        ArrayList<String> result = new ArrayList<>();
        for (File file : files) {
            result.add(file.getName());
        }
        return result;
    }

    private boolean isImageFile(String name) {
        if (name == null) {
            return false;
        }
        // The extension is the text after the last dot and is compared case-sensitively: "a.b.png"
        // passes as "png", "face.PNG" fails, and a name with no dot is rejected.
        int index = name.lastIndexOf(".");
        if (index != -1) {
            String extension = name.substring(index + 1);
            return extension.equals("png") || extension.equals("jpg");
        }
        return false;
    }

    private boolean isAudioFile(String name) {
        if (name == null) {
            return false;
        }
        int index = name.lastIndexOf(".");
        if (index != -1) {
            String extension = name.substring(index + 1);
            // Uses the same last-dot, case-sensitive rule as isImageFile, but for audio
            // extensions.
            return extension.equals("mp3") || extension.equals("aac") || extension.equals("wav");
        }
        return false;
    }

    private boolean acceptImageFile(File directory, String name) {
        return isImageFile(name);
    }

    private static void putLineEntry(Map<String, String> entries, String line) {
        // Splits on every colon and keeps only lines with exactly two parts. For example,
        // "ttsSpeed:120" stores ttsSpeed → "120", but "detail:a:b" is dropped. Nothing is trimmed,
        // and a repeated key keeps its last value.
        String[] parts = line.split(":");
        if (parts.length == 2) {
            entries.put(parts[0], parts[1]);
        }
    }

    private boolean acceptAudioFile(File directory, String name) {
        return isAudioFile(name);
    }

    protected CharacterFile loadByteResource(String fileName, String path) {
        try {
            // An IOException is logged and turned into a null result, so a file that cannot be
            // read shows up as a null CharacterFile instead of an exception.
            byte[] data = new FileStorage(this.context).readAssetBytes(path);
            return new CharacterFile(fileName, data);
        } catch (IOException e) {
            DebugLog.logError("AssetsBasedCharacter", e.toString());
            return null;
        }
    }

    private static void appendLine(StringBuilder builder, String line) {
        builder.append(line);
        builder.append("\n");
    }

    protected String readScenarioText(String fileName) {
        StringBuilder builder = new StringBuilder();
        // Each line is re-terminated with "\n", so the text ends in a newline. An asset with no
        // lines yields "", which nextScenario treats like a failure.
        FileStorage.LineCallback callback = line -> appendLine(builder, line);
        FileStorage fs = new FileStorage(this.context);
        try {
            fs.forEachAssetLine(this.basePath + "/scenarios/" + fileName, callback);
            return new String(builder);
        } catch (IOException e) {
            DebugLog.logError("AssetsBasedCharacter", e.toString());
            return null;
        }
    }

    protected NamePair createCharacterName(String nameJa, String nameEng) {
        // Both names are required, and a missing one makes buildCharacter return null.
        return nameJa != null && nameEng != null ? new NamePair(nameJa, nameEng) : null;
    }

    public ScenarioConfig buildCharacter() {
        // Null only when the file cannot be read. A readable file with no valid lines gives an
        // empty map, and buildCharacter then returns null because characterID is absent.
        Map<String, String> info = readInfoMap(this.basePath + "/info/character.txt");
        if (info == null) return null;
        String characterId = info.get("characterID");
        NamePair characterName = createCharacterName(
                info.get("characterNameJp"), info.get("characterNameEng"));
        // Keys are bare file names, so the required sound must be named exactly pre_se.aac.
        Map<String, CharacterFile> preSe = loadSeFiles(seDirectory(basePath));
        String packageName = info.get("ttsPackage");
        // Holds the ttsSpeed value, which buildTtsSettings parses as the speed.
        String packageVersion = info.get("ttsSpeed");
        String ttsPitch = info.get("ttsPitch");
        String effect = info.get("displayEffect");
        String feature = info.get("feature");
        CharacterFile image = loadImage(this.basePath + "/image");
        String detail = info.get("detail");
        // Only characterID, both names and a successfully read pre_se.aac are required. The other
        // keys are optional, and a missing displayEffect becomes "default".
        if (characterId != null && characterName != null && preSe.get("pre_se.aac") != null) {
            TtsSettings ttsSettings = buildTtsSettings(packageName, packageVersion, ttsPitch);
            // Passes null for the two package fields, "" for the activity, 0 for the target
            // version, true for the flag, plus basePath and isPreloadEnabled().
            return new ScenarioConfig(characterId, characterName, null, null,
                    feature, image, detail, "", preSe, ttsSettings,
                    effect != null ? effect : "default", 0,
                    true, this.basePath, isPreloadEnabled());
        }
        return null;
    }

    protected CharacterFile loadImage(String imageDir) {
        String imageName = findFirstImage(imageDir);
        return loadByteResource(imageName, imageDir + "/" + imageName);
    }

    protected Map<String, String> readInfoMap(String infoFile) {
        HashMap<String, String> entries = new HashMap<>();
        FileStorage.LineCallback callback = line -> putLineEntry(entries, line);
        FileStorage fs = new FileStorage(this.context);
        try {
            fs.forEachAssetLine(infoFile, callback);
            return entries;
        } catch (IOException e) {
            DebugLog.logError("AssetsBasedCharacter", e.toString());
            return null;
        }
    }

    protected Map<String, CharacterFile> loadSeFiles(String directoryPath) {
        // Only names ending in mp3, aac or wav are loaded. A missing directory yields an empty
        // map, not null.
        File[] files = new File(
                resolvePath(directoryPath)).listFiles((dir, name) -> acceptAudioFile(dir, name));
        HashMap<String, CharacterFile> fileMap = new HashMap<>();
        if (files != null) {
            for (File file : files) {
                String assetPath = directoryPath + "/" + file.getName();
                // A sound that fails to load is stored under its name with a null value.
                // buildCharacter's non-null check on pre_se.aac therefore catches a failed read as
                // well as a missing file.
                fileMap.put(
                        file.getName(), loadByteResource(file.getName(), assetPath));
            }
        }
        return fileMap;
    }

    protected TtsSettings buildTtsSettings(String packageName, String packageVersion, String ttsPitch) {
        // Any missing or non-integer setting falls back to a default: package "default", speed
        // 100, pitch 100. For example, ttsSpeed "fast" logs an error and keeps 100, while "120"
        // gives 120.
        if (packageName == null) {
            packageName = "default";
        }
        int speed = 100;
        if (packageVersion != null) {
            try {
                speed = Integer.parseInt(packageVersion);
            } catch (NumberFormatException e) {
                DebugLog.logError("AssetsBasedCharacter", "ttsSpeed is not number");
            }
        }
        int pitch = 100;
        if (ttsPitch != null) {
            try {
                pitch = Integer.parseInt(ttsPitch);
            } catch (NumberFormatException e) {
                DebugLog.logError("AssetsBasedCharacter", "ttsPitch is not number");
            }
        }
        return new TtsSettings(packageName, speed, pitch);
    }

    protected String getBasePath() {
        return basePath;
    }

    ScenarioConfig createCharacter() {
        return buildCharacter();
    }

    protected Context getContext() {
        return this.context;
    }

    ScenarioEntry nextScenario() {
        if (!hasNextScenario()) {
            return null;
        }
        // The index advances before the file is read. So if that file fails or is empty, it is
        // skipped for good, and the null return does not mean the list is exhausted.
        String scenarioName = (String)this.scenarioNames.get(this.scenarioIndex++);
        DebugLog.debugLog("AssetsBasedCharacter", "getNextScenario:" + scenarioName);
        String scenarioXml = readScenarioText(scenarioName);
        if (scenarioXml == null) {
            return null;
        }
        if (scenarioXml.length() == 0) {
            return null;
        }
        return new ScenarioEntry(scenarioName, scenarioXml);
    }

    protected String resolvePath(String assetPath) {
        return AssetExtractor.getAssetPath(this.context, assetPath);
    }

    protected String seDirectory(String basePath) {
        return basePath + "/se";
    }

    boolean hasNextScenario() {
        return this.scenarioNames != null && this.scenarioIndex < this.scenarioNames.size();
    }

    /**
     * Always true here; its value is passed as the last ScenarioConfig argument.
     */
    protected boolean isPreloadEnabled() {
        return true;
    }
}
