/*
 * Loads a character's files from the app's private data directory through FileStorage, where the
 * AssetCharacter base reads bundled assets. Binary resources are located through resolvePath under
 * "<dataDir>/character/". Scenario text and the info map are read line by line from
 * storage-relative "character/..." paths and gathered by the two static helpers. Each loader logs
 * an IOException and returns null instead of throwing, so callers must handle null.
 */
package app.character;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.welrirel.android.emopar.brain.character.AssetCharacter;
import app.storage.FileStorage;
import app.util.DebugLog;

public class AssetsExpandedCharacter extends AssetCharacter {
    public AssetsExpandedCharacter(Context context, String path) {
        super(context, path);
    }

    private static void parseEntry(Map map, String line) {
        String[] split = line.split(":");
        if (split.length == 2) {
            map.put(split[0], split[1]);
        }
    }

    /**
     * Every line gets a newline, the last one included. Lines "a" and "b" yield "a\nb\n", and an
     * empty file yields "".
     */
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
            DebugLog.logError("AssetsExpandedCharacter", e.toString());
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
            // This path is relative and does not go through resolvePath, unlike loadByteResource.
            fileStorage.forEachStoredLine("character/" + this.basePath + "/scenarios/" + fileName, lineCallback);
            return new String(sb);
        } catch (IOException e) {
            DebugLog.logError("AssetsExpandedCharacter", e.toString());
            return null;
        }
    }

    @Override // jp.co.welrirel.android.emopar.brain.character.AssetCharacter
    protected Map readInfoMap(String fileName) {
        Map map;
        HashMap hashMap = new HashMap();
        FileStorage.LineCallback lineCallback = line -> parseEntry(hashMap, line);
        FileStorage fileStorage = new FileStorage(getContext());
        try {
            // The map is returned only after every line is read, so an IOException partway through
            // discards the entries gathered so far.
            fileStorage.forEachStoredLine("character/" + fileName, lineCallback);
            map = hashMap;
        } catch (IOException e) {
            DebugLog.logError("AssetsExpandedCharacter", e.toString());
            map = null;
        }
        return map;
    }

    @Override // jp.co.welrirel.android.emopar.brain.character.AssetCharacter
    protected boolean isPreloadEnabled() {
        return false;
    }

    @Override // jp.co.welrirel.android.emopar.brain.character.AssetCharacter
    protected String seDirectory(String originalPath) {
        return originalPath + "/presound";
    }

    /**
     * For example, "hero/image" becomes "<dataDir>/character/hero/image".
     */
    @Override // jp.co.welrirel.android.emopar.brain.character.AssetCharacter
    protected String resolvePath(String originalPath) {
        return getContext().getApplicationInfo().dataDir + "/character/" + originalPath;
    }
}
