/*
 * Character variant that reads its data from plain files under the app data dir, with preloading
 * switched off. Byte resources come from <dataDir>/character/<path>. Scenario text is read line by
 * line from character/<basePath>/scenarios/<name> and rejoined with newlines, and info maps come
 * from key:value lines in character/<name>. Every reader logs and returns null on IOException.
 */
package app.character;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.storage.FileStorage;
import app.util.DebugLog;

public class PlainCharacter extends ExternalBasedCharacter {

    public PlainCharacter(Context context, String id) {
        super(context, id);
    }

    /**
     * Keeps only lines that split into exactly two parts: key:value gives key mapped to value,
     * while a:b:c, a: or a line without a colon is ignored. A later line with the same key
     * replaces the earlier value.
     */
    private static void putKeyValue(final Map map, final String line) {
        String[] keyValue = line.split(":");
        if (keyValue.length != 2) {
            return;
        }
        map.put(keyValue[0], keyValue[1]);
    }

    /**
     * Every line, including the last, gets a trailing newline, so lines a and b become a, newline,
     * b, newline.
     */
    private static void appendLine(StringBuilder builder, final String line) {
        builder.append(line);
        builder.append("\n");
    }

    /**
     * Always reports preloading as off for this variant.
     */
    @Override
    protected boolean isPreloadEnabled() {
        return false;
    }

    @Override
    protected CharacterFile loadByteResource(final String fileName, final String filePath) {
        try {
            byte[] bytes = new FileStorage(getContext()).readFileBytes(resolvePath(filePath));
            return new CharacterFile(fileName, bytes);
        } catch (IOException e) {
            DebugLog.logError("ExternalExpandedCharacter", e.toString());
            return null;
        }
    }

    @Override
    protected String readScenarioText(final String fileName) {
        StringBuilder text = new StringBuilder();
        FileStorage.LineCallback append = line -> appendLine(text, line);
        FileStorage storage = new FileStorage(getContext());
        try {
            storage.forEachStoredLine("character/" + getBasePath() + "/scenarios/" + fileName, append);
        } catch (IOException e) {
            DebugLog.logError("ExternalExpandedCharacter", e.toString());
            return null;
        }
        return text.toString();
    }

    @Override
    protected Map readInfoMap(final String fileName) {
        Map info = new HashMap<String,String>();
        FileStorage.LineCallback put = line -> putKeyValue(info, line);
        FileStorage storage = new FileStorage(getContext());
        try {
            storage.forEachStoredLine("character/" + fileName, put);
        } catch (IOException e) {
            DebugLog.logError("ExternalExpandedCharacter", e.toString());
            return null;
        }
        return info;
    }

    /**
     * Maps a character-relative path to an absolute one, e.g. x/y.png becomes
     * <dataDir>/character/x/y.png.
     */
    @Override
    protected String resolvePath(final String originalPath) {
        return getContext().getApplicationInfo().dataDir + "/character/" + originalPath;
    }

    /**
     * Appends /presound to the given path, so base becomes base/presound.
     */
    @Override
    protected String seDirectory(String originalPath) {
        return originalPath + "/presound";
    }
}
