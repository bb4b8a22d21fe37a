/*
 * Static helpers that read values out of a recognition response held in a Json object, in one of
 * two ways. Recognition data comes from the "intent" field, which is reparsed as JSON; its
 * "ranked" array is searched for the entry whose engine_type matches an AsrEngine tag. Display and
 * sound settings come from the "actions" list, where each action's act_index selects an extra_val
 * string, usually of the form key=value. JSON parse errors are caught inside each helper and turn
 * into a null result, not an exception. getBgmSet and parseBgmInfo together decode a packed sound
 * list into a BgmPattern.
 */
package valvorio;

import app.bgm.BgmPattern;
import app.bgm.PlaybackEntry;
import app.talbevo.Json;
import app.util.DebugLog;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extracts values from voice platform recognition results.
 */
public abstract class GadgetShowState {
    public static List parseList(String value) {
        return ListParser.parse(value);
    }

    /**
     * Parses one BGM entry.
     *
     * @param str  bgminfo string.
     * @return Parsed playback entry, or null on invalid input.
     */
    private static PlaybackEntry parseBgmInfo(String str) {
        // Expects "name,delay"; for example "chime,500" gives name "chime" and delay 500, and any
        // fields after the second are ignored.
        if (str == null) {
            return null;
        }

        String[] strArray = str.split(",");
        // A string without a comma, such as "chime", has only one field and is rejected here.
        if (strArray.length < 2) {
            return null;
        }

        PlaybackEntry playback = null;
        try {
            DebugLog.debugLog("ValvoRioMessageAnalyzer", "createBgmInfo(" + str + ") name=" + strArray[0] + ", delay=" + strArray[1]);
            // A delay that is not an integer makes parseInt throw; the exception is caught below,
            // so playback stays null and the entry is dropped by the caller.
            playback = new PlaybackEntry(strArray[0], Integer.parseInt(strArray[1]));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return playback;

    }

    /** Recognized basic text. */
    public static String getLvcsrBasic(Json desres) {
        return desres.getString("Lvcsr:Basic");
    }

    /** Business name. */
    public static String getIntentBusiness(Json desres) {
        try {
            // Any missing key makes getJSONArray or getString throw JSONException, which is caught
            // and ends in the null return.
            JSONObject jIntent = new JSONObject(desres.getString("intent"));
            if (jIntent.has("ranked")) {
                JSONArray ranked = jIntent.getJSONArray("ranked");
                // Only the first ranked entry tagged "asr#mimilvcsr" is used; if none matches, the
                // index is -1 and the method returns null.
                int index = findEngineIndex(ranked, AsrEngine.MIMILVCSR);
                if (index >= 0) {
                    return ranked.getJSONObject(index).getString("business");
                }
            }
        } catch (JSONException e) {
        }
        return null;
    }

    /** Detailed datetime words. */
    public static List getDetailedDatetimeWords(Json desres, String str) {
        try {
            JSONObject jIntent = new JSONObject(desres.getString("intent"));
            if (jIntent.has("ranked")) {
                JSONArray ranked = jIntent.getJSONArray("ranked");
                int index = findEngineIndex(ranked, AsrEngine.MIMILVCSR);
                if (index >= 0) {
                    // If "detailed_datetime" is absent, or any element lacks "word", the method
                    // returns null for the whole list rather than a partial or empty list.
                    JSONArray detailedTime = ranked.getJSONObject(index).getJSONArray("detailed_datetime");
                    List<String> words = new ArrayList<String>();
                    for (int i = 0; i < detailedTime.length(); i++) {
                        words.add(detailedTime.getJSONObject(i).getString("word"));
                    }

                    return words;
                }
            }
        } catch (JSONException e) {
        }
        return null;
    }

    /** Recognized basic from CSR. */
    public static String getIwrBasic(Json desres) {
        return desres.getString("Iwr:Basic");
    }

    /**
     * Emotional weight summary.
     *
     * @param desres response
     * @return weight summary, or null
     */
    public static String getEmoWeight(Json desres) {
        String weight = null;
        try {
            // The weight is built from the "asr#emoweight" ranked entry by walking its utterance
            // items in order.
            JSONObject jIntent = new JSONObject(desres.getString("intent"));
            if (jIntent.has("ranked")) {
                JSONArray ranked = jIntent.getJSONArray("ranked");
                int index = findEngineIndex(ranked, AsrEngine.SHEMOWEIGHT);
                if (index >= 0) {
                    JSONArray utterance = ranked.getJSONObject(index).getJSONArray("utterance");
                    for (int i = 0; i < utterance.length(); i++) {
                        // "result" is read before the slot check, so an item without it throws.
                        // The method then returns whatever weight was built before that item.
                        String result = utterance.getJSONObject(i).getString("result");
                        if (utterance.getJSONObject(i).has("slot")) {
                            String label = utterance.getJSONObject(i).getJSONObject("slot").getString("label");
                            // A later EMOWEIGHT_FIRST overwrites any earlier weight.
                            // EMOWEIGHT_SECOND is appended only after a first has been seen; for
                            // example, first "3" and then second "5" give "3.5", while a second
                            // that comes before any first is ignored.
                            if ("EMOWEIGHT_FIRST".equals(label)) {
                                weight = result;
                            } else if ((weight != null) && "EMOWEIGHT_SECOND".equals(label)) {
                                weight += "." + result;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
        return weight;
    }

    /** Finds an action value by act_index. */
    private static String findActionValue(Json desres, String actionIndex) {
        if (desres == null) {
            return null;
        }

        // Actions are scanned in order, and only the first one whose act_index equals the given
        // string counts.
        List<Json> actions = desres.getObjectList("actions");
        if (actions != null) {
            int count = actions.size();
            for (int i = 0; i < count; ++i) {
                // equals is called on the argument, so an action with no act_index simply fails to
                // match.
                if (actionIndex.equals(actions.get(i).getString("act_index"))) {
                    return actions.get(i).getString("extra_val");
                }
            }
        }

        return null;
    }

    /** Animation value. */
    public static String getAnimation(Json desres) {
        // Action "4" must carry "animation=…"; for example "animation=wave" returns "wave". Any
        // other prefix gives null.
        String extra = findActionValue(desres, "4");
        if ((extra != null) && extra.startsWith("animation=")) {
            return extra.substring(extra.indexOf("=") + 1);
        }

        return null;
    }

    /** Background animation value. */
    public static String getBgAnimation(Json desres) {
        // Same pattern as getAnimation, but for action "13" with the prefix "bganim=".
        String extra = findActionValue(desres, "13");
        if ((extra != null) && extra.startsWith("bganim=")) {
            return extra.substring(extra.indexOf("=") + 1);
        }

        return null;
    }

    /** Background value. */
    public static String getBackground(Json desres) {
        // Action "8" with the prefix "background=".
        String extra = findActionValue(desres, "8");
        if ((extra != null) && extra.startsWith("background=")) {
            return extra.substring(extra.indexOf("=") + 1);
        }

        return null;
    }

    /** Builds BGM set settings from act_index 3. */
    public static BgmPattern getBgmSet(Json desres) {
        // Action "3" holds the packed sound settings. If it is absent the result is null;
        // otherwise a pattern is always returned, possibly with an empty entry list.
        String tone = findActionValue(desres, "3");
        if (tone == null) {
            return null;
        }

        List<PlaybackEntry> infoList = new ArrayList<PlaybackEntry>();
        int priority = 0;

        // Segments are separated by ';'. For example, "sound=a,0:b,200;priority=2" gives entries
        // (a,0) and (b,200) with priority 2.
        String[] toneSet = tone.split(";");
        for (String toneInfo : toneSet) {
            if (toneInfo.startsWith("sound=")) {
                // The sound list is split on ':' and each piece is parsed as "name,delay"; invalid
                // pieces are skipped.
                String[] param = toneInfo.substring(toneInfo.indexOf("=") + 1).split(":");
                for (String soundInfo : param) {
                    PlaybackEntry info = parseBgmInfo(soundInfo);
                    if (info != null) {
                        infoList.add(info);
                    }
                }
            } else if (toneInfo.startsWith("priority=")) {
                String priorityIno = toneInfo.substring(toneInfo.indexOf("=") + 1);
                try {
                    // A priority that is not an integer leaves the previous value in place, which
                    // defaults to 0.
                    priority = Integer.parseInt(priorityIno);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        DebugLog.debugLog("ValvoRioMessageAnalyzer", "createBgmSet(" + tone + ") priority=" + priority);
        return new BgmPattern(infoList, priority);

    }

    /**
     * Builds a JSON string holding the recognized text under "speak" and the "phone" reading of
     * the "asr#mimilvcsr" entry under "yomi". Either key is omitted when its value is null or
     * empty, so with neither present the result is "{}".
     */
    public static String buildSpeechJson(Json desres) {
        String speak = getLvcsrBasic(desres);
        String yomi = null;
        try {
            // A failure while reading the intent only leaves yomi null; speak is still written.
            JSONObject jIntent = new JSONObject(desres.getString("intent"));
            if (jIntent.has("ranked")) {
                JSONArray ranked = jIntent.getJSONArray("ranked");
                int index = findEngineIndex(ranked, AsrEngine.MIMILVCSR);
                if (index >= 0) {
                    yomi = ranked.getJSONObject(index).getString("phone");
                }
            }
        } catch (JSONException err) {
            // parse error occurred
        }

        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(speak)) {
                json.put("speak", speak);
            }
            if (!TextUtils.isEmpty(yomi)) {
                json.put("yomi", yomi);
            }
        } catch (JSONException err) {
        }

        return json.toString();
    }

    /** Effect value. */
    public static String getEffect(Json desres) {
        String extra = findActionValue(desres, "5");
        if ((extra != null) && extra.startsWith("effect=")) {
            return extra.substring(extra.indexOf("=") + 1);
        }

        return null;
    }

    /** Extra value. */
    public static String getExtraValue(Json desres) {
        if (desres == null) {
            return null;
        }

        List<Json> actions = desres.getObjectList("actions");
        if (actions != null) {
            int count = actions.size();
            for (int i = 0; i < count; ++i) {
                String extra = actions.get(i).getString("extra_val");
                if ((extra != null) && !extra.isEmpty()) {
                    if (!extra.contains("=")) {
                        return extra;
                    }
                }
            }
        }

        return null;
    }

    /** ID value. */
    public static String getId(Json desres) {
        // Action "1" with the prefix "id=".
        String extra = findActionValue(desres, "1");
        if ((extra != null) && extra.startsWith("id=")) {
            return extra.substring(extra.indexOf("=") + 1);
        }

        return null;
    }

    /** Icon value. */
    public static String getIcon(Json desres) {
        // Action "9" with the prefix "icon=".
        String extra = findActionValue(desres, "9");
        if ((extra != null) && extra.startsWith("icon=")) {
            return extra.substring(extra.indexOf("=") + 1);
        }

        return null;
    }

    /** Layout value. */
    public static String getLayout(Json desres) {
        // Action "11" with the prefix "layout=".
        String extra = findActionValue(desres, "11");
        if ((extra != null) && extra.startsWith("layout=")) {
            return extra.substring(extra.indexOf("=") + 1);
        }

        return null;
    }

    /**
     * Returns the position of the first ranked entry whose engine_type equals the engine's tag, or
     * -1 if there is none. An entry without engine_type throws, which aborts the whole search in
     * the caller.
     */
    private static int findEngineIndex(JSONArray ranked, AsrEngine engine) throws JSONException {
        for (int i = 0; i < ranked.length(); i++) {
            JSONObject o = ranked.getJSONObject(i);
            if (engine.toString().equals(o.getString("engine_type"))) {
                return i;
            }
        }
        return -1;
    }


    /** Shade value. */
    public static String getShade(Json desres) {
        // Action "10" with the prefix "shade=".
        String extra = findActionValue(desres, "10");
        if ((extra != null) && extra.startsWith("shade=")) {
            return extra.substring(extra.indexOf("=") + 1);
        }

        return null;
    }

    /** False unless socket connection info explicitly enables it. */
    public static boolean isSocketConnect(Json desres) {
        String socketInfo = findActionValue(desres, "12");
        DebugLog.debugLog("ValvoRioMessageAnalyzer", "socketInfo extra = " + socketInfo);
        // Only the exact value "connect=true" in action "12" counts; any other text, or no action
        // at all, returns false.
        if ((socketInfo != null) && socketInfo.equals("connect=true")) {
            return true;
        }

        return false;
    }

    /**
     * Returns whether the utterance is a short reply.
     *
     * @param desres response
     * @param shortReply recognition keywords that can be shortened
     */
    public static boolean isShortReply(Json desres, List shortReply) {
        String asrWord = getLvcsrBasic(desres);
        String csrWord = getIwrBasic(desres);

        // Both conditions must hold: the CSR word must be in the keyword list, and the full ASR
        // text must be at most 5 characters. For example, "yes" (3 characters) passes. shortReply
        // is dereferenced first, so it must not be null.
        return shortReply.contains(csrWord) && (asrWord != null) && (asrWord.length() <= 5);
    }


    /**
     * Each constant's toString returns the tag that is compared with a ranked entry's engine_type.
     */
    private enum AsrEngine {
        EMOPA3("asr#emopa3"),
        MIMILVCSR("asr#mimilvcsr"),
        MIMILOCAL("asr#mimilocal"),
        SHEMOWEIGHT("asr#emoweight");

        private final String text;

        private AsrEngine(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
