/*
 * Handles four broadcast actions, choosing by action string among adding or deleting a character
 * and adding or deleting a scenario. Each handler reads and checks the intent extras on the
 * receiving thread, then does the store work on a new background thread through the shared
 * CharacterStore from CharacterRepositoryProvider. The context from the latest onReceive is kept
 * in a field that those threads read, so it must be set before any handler runs. Failures are only
 * logged, and nothing is reported back to the sender.
 */
package jp.co.welrirel.android.emopar.brain.character;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.character.CharacterFile;
import app.character.CharacterFormatException;
import app.character.CharacterLoadException;
import app.character.NamePair;
import app.character.ScenarioConfig;
import app.character.TtsSettings;

import app.storage.FileStorage;
import app.util.DebugLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

public class CharacterDataReceiver extends BroadcastReceiver {
    /**
     * Overwritten on every onReceive and read later from the worker threads, so a thread may see
     * the context of a later broadcast.
     */
    private Context context;

    // アクションのタイプ
    private static final String ACTION_ADD_CHARACTER =
            "jp.co.welrirel.android.emopar.action.ADD_CHARACTER";
    private static final String ACTION_ADD_SCENARIO =
            "jp.co.welrirel.android.emopar.action.ADD_SCENARIO";
    private static final String ACTION_DEL_CHARACTER =
            "jp.co.welrirel.android.emopar.action.DEL_CHARACTER";
    private static final String ACTION_DEL_SCENARIO =
            "jp.co.welrirel.android.emopar.action.DEL_SCENARIO";

    /**
     * キャラ追加処理
     *
     * @param intent インテント
     */
    private void addCharacter(Intent intent) {
        // エクストラデータの取得
        final String charId = intent.getStringExtra("charId");
        final String nameJa = intent.getStringExtra("nameJa");
        final String nameEng = intent.getStringExtra("nameEng");
        final String preSeName = intent.getStringExtra("preSEName");
        final byte[] preSeBytes = intent.getByteArrayExtra("preSE");
        final String ttsPackage = intent.getStringExtra("ttsPackage");
        // -1 marks an absent value, so an explicit -1 for speed or pitch is rejected as missing
        // too.
        final int ttsSpeed = intent.getIntExtra("ttsSpeed", -1);
        final int ttsPitch = intent.getIntExtra("ttsPitch", -1);
        final String effect = intent.getStringExtra("effect");
        final String packageName = intent.getStringExtra("packageName");
        final String packageVersion = intent.getStringExtra("packageVersion");
        final String imageName = intent.getStringExtra("imageName");
        final byte[] imageBytes = intent.getByteArrayExtra("image");
        final String feature = intent.getStringExtra("feature");
        final String detail = intent.getStringExtra("detail");
        final String activity = intent.getStringExtra("activity");
        // Optional; -1 is passed on when it is absent.
        final int targetVersion = intent.getIntExtra("targetVersion", -1);
        // These extras are required. packageName, packageVersion, image, feature, detail, activity
        // and targetVersion may be missing.
        if (charId == null || nameJa == null || nameEng == null || preSeName == null
                || preSeBytes == null || ttsPackage == null || ttsSpeed == -1 || ttsPitch == -1
                || effect == null) {
            DebugLog.logError("CharacterDataReceiver", "add character error: null data contains");
            return;
        }
        // charId and preSeName must each be a single path element. imageName is checked only when
        // it is given.
        if (!isPlainName(charId) || !isPlainName(preSeName)
                || (imageName != null && !isPlainName(imageName))) {
            DebugLog.logError("CharacterDataReceiver", "add character error: invalid name");
            return;
        }
        // The store call runs off the receiver's thread, so onReceive returns at once. A
        // CharacterFormatException from registerCharacter is only logged.
        new Thread() {
            public void run() {
                NamePair name = new NamePair(nameJa, nameEng);
                CharacterFile preSe = new CharacterFile(preSeName, preSeBytes);
                // The image CharacterFile is created even when both imageName and imageBytes are
                // null.
                CharacterFile image = new CharacterFile(imageName, imageBytes);
                TtsSettings tts = new TtsSettings(ttsPackage, ttsSpeed, ttsPitch);
                ScenarioConfig character = new ScenarioConfig(charId, name, packageName,
                        packageVersion, feature, image, detail, activity, preSe, tts,
                        effect, targetVersion, false);
                CharacterStore characterManager = CharacterRepositoryProvider.getInstance(context);
                try {
                    characterManager.registerCharacter(character);
                } catch (CharacterFormatException e) {
                    DebugLog.logError("CharacterDataReceiver", e.toString());
                }
            }
        }.start();
    }

    /**
     * キャラ削除処理
     *
     * @param intent インテント
     */
    private void deleteCharacter(Intent intent) {
        // エクストラデータの取得
        final String charId =
                intent.getStringExtra("charId");
        // A null charId is not rejected here and is passed to removeCharacter as is.
        if (charId != null && !isPlainName(charId)) {
            DebugLog.logError("CharacterDataReceiver", "delete character error: invalid name");
            return;
        }
        // スレッドを開始
        new Thread() {
            public void run() {
                CharacterStore characterManager = CharacterRepositoryProvider.getInstance(context);
                try {
                    characterManager.removeCharacter(charId);
                } catch (CharacterFormatException e) {
                    DebugLog.logError("CharacterDataReceiver", e.toString());
                }

            }
        }.start();
    }

    /**
     * シナリオ追加処理
     *
     * @param intent インテント
     */
    private void addScenario(Intent intent) {
        // エクストラデータの取得
        final String charId =
                intent.getStringExtra("charId");
        // This extra carries the whole scenario XML, not a name. The name is extracted from it on
        // the worker thread.
        final String scenarioName =
                intent.getStringExtra("scenarioXML");
        if (charId != null && !isPlainName(charId)) {
            DebugLog.logError("CharacterDataReceiver", "add scenario error: invalid name");
            return;
        }
        // スレッドを開始
        new Thread() {
            public void run() {
                CharacterStore characterManager = CharacterRepositoryProvider.getInstance(context);
                try {
                    // For example, XML containing "<name> morning </name>" makes an entry named
                    // "morning.xml". Null XML, or a missing or invalid name, throws
                    // CharacterLoadException, which is logged.
                    ScenarioEntry scenario = new ScenarioEntry(extractScenarioName(scenarioName) + ".xml", scenarioName);
                    characterManager.addScenario(charId, scenario);
                } catch (CharacterLoadException e) {
                    DebugLog.logError("CharacterDataReceiver", e.toString());
                }

            }
        }.start();
    }

    /**
     * シナリオ削除処理
     *
     * @param intent インテント
     */
    private void deleteScenario(Intent intent) {
        // エクストラデータの取得
        final String charId =
                intent.getStringExtra("charId");
        final String scenarioName =
                intent.getStringExtra("scenarioName");
        // Each value is checked only when present, so null values pass through to the worker
        // thread.
        if ((charId != null && !isPlainName(charId))
                || (scenarioName != null && !isPlainName(scenarioName))) {
            DebugLog.logError("CharacterDataReceiver", "delete scenario error: invalid name");
            return;
        }
        // スレッドを開始
        new Thread() {
            public void run() {
                CharacterStore characterManager = CharacterRepositoryProvider.getInstance(context);
                try {
                    if (false) {
                        throw (CharacterLoadException) null;
                    }
                    // Notifies the removal; then the file that addScenario stored goes too.
                    characterManager.saveCharacter(charId, scenarioName);
                    // scenarioName comes without the ".xml" suffix: charId "c1" with "morning"
                    // deletes character/c1/scenarios/morning.xml. This delete runs after the
                    // saveCharacter call.
                    new FileStorage(context).delete("character/" + charId + "/scenarios/" + scenarioName + ".xml");
                } catch (CharacterLoadException e) {
                    DebugLog.logError("CharacterDataReceiver", e.toString());
                }

            }
        }.start();
    }

    /**
     * 設定XMLの内容からシナリオ名を抽出する
     *
     * @param xml XML文字列
     * @return シナリオ名
     * @throws CharacterLoadException
     */
    private String extractScenarioName(String xml) throws CharacterLoadException {
        if (xml == null) {
            throw new CharacterLoadException("scenario xml is null");
        }
        // 正規表現を使用
        String pattern = "<name>(.*)</name>";
        // The match is greedy and does not span lines. So "<name>a</name><name>b</name>" on one
        // line captures "a</name><name>b", which contains '/' and is rejected. Only the first
        // match is used.
        Matcher mat = Pattern.compile(pattern).matcher(xml);
        if (mat.find()) {
            // Removes spaces, tabs and newlines anywhere in the name, not just at the ends: "good
            // morning" becomes "goodmorning".
            String name = mat.group(1).replaceAll("[ \t\n]", "");
            if (!isPlainName(name)) {
                throw new CharacterLoadException("<name>xxx</name> is invalid");
            }
            return name;
        }
        // シナリオ名が指定されていない場合
        throw new CharacterLoadException("<name>xxx</name> is not exist");
    }

    /**
     * Accepts only a single path element: no '/', '\\' or NUL, and not exactly "." or "..".
     * Callers check for null first, since indexOf on null would throw NullPointerException.
     */
    private static boolean isPlainName(String name) {
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
                && !name.equals(".") && !name.equals("..");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // コンテキストをセット
        SystemServiceManager.setContext(context);
        this.context = context;
        // Actions other than the four constants fall through every branch and are ignored.
        String action = intent.getAction();
        // キャラ追加の場合
        if (action.equals(ACTION_ADD_CHARACTER)) {
            addCharacter(intent);
        }
        // キャラ削除の場合
        else if (action.equals(ACTION_DEL_CHARACTER)) {
            deleteCharacter(intent);
        }
        // シナリオ追加の場合
        else if (action.equals(ACTION_ADD_SCENARIO)) {
            addScenario(intent);
        }
        // シナリオ削除の場合
        else if (action.equals(ACTION_DEL_SCENARIO)) {
            deleteScenario(intent);
        }
    }
}
