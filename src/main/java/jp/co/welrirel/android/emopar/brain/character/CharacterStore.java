package jp.co.welrirel.android.emopar.brain.character;

import app.character.CharacterFormatException;
import app.character.CharacterLoadException;
import app.character.ScenarioConfig;

import java.util.List;

/**
 * The interface of the class for managing personality information.
 */
public interface CharacterStore{
    /** Type of change in the character list */
    enum CharacterChange {
        /** Character added */
        Add,
        /** Character configuration changed */
        Mod,
        /** Deleted character */
        Remove,
        Change,
    }
    /** Type of change in scenario list */
    enum ScenarioChange {
        /** scenario added */
        Add,
        /** scenario configuration changed */
        Mod,
        /** deleted scenario */
        Remove,
    }

    /** Loading start */
    boolean initialize();
    /** 解放 */
    void release();
    void reload();
    /** 安定化していることの確認 */
    boolean isLoaded();

    // query

    /** キャラクタidのリスト取得 */
    String[] getCharacterIds();
    /** キャラクタ情報取得 */
    ScenarioConfig getCharacterInfo(String id);
    /** キャラクタ名取得 */
    String getCharacterName(String id);
    boolean isCurrentSet();
    /** 存在チェック */
    boolean hasCharacter(String name);
    /** パッケージ名からキャラクタidを取得 */
    String getCharacterIdByPackage(String packageName);
    /** 登録済みパッケージをすべて取得 */
    List getPackageList();
    /** シナリオ済みの一覧を取得する */
    List getScenarioList();
    boolean isRegistered(String packageKey);
    ScenarioConfig getCurrentCharacter();
    void removeCharacter(String id)
        throws CharacterFormatException;
    /** シナリオ配列を取得 */
    List getScenarios(String id);


    // update

    /** 現在選択中のキャラクタidとnameを指定して登録 */
    void setCurrentCharacter(String id, String name)
        throws CharacterFormatException;
    /** 登録 */
    boolean registerCharacter(ScenarioConfig info)
        throws CharacterFormatException;
    /** 登録解除 */
    void unregisterCharacter(String id)
        throws CharacterFormatException;
    void enableNotification(String id)
        throws CharacterFormatException;
    /** 名前と文字列を指定して保存 */
    void updateScenario(String path, String id)
            throws CharacterLoadException;
    /** 名前と文字列を指定して保存ファイルを追加*/
    void addScenario(String path,  ScenarioEntry entry)
            throws CharacterLoadException;
    /** 現在設定されているキャラクタとパッケージ名を再保存 */
    void saveCharacter(String id, String subName);
    void clear();
    // control character confing data store
    /** 保留変更の書き込み */
    void commit();
    /** 変更保留 */
    void save();
    /** 現在選択されているidからパッケージ名を取得 */
    String getCurrentPackage();
    String getCharacterPath(String id);

    // CharacterStore callback

    /** 保存時のコールバック */
    interface ChangeCallback {
        void onChanged();
    };
    /** コールバック追加 */
    boolean addCallback(ChangeCallback cb);

    // CharactersStore listener control

    /** リスナー追加 */
    void addListener(CharacterListener step);
    /** リスナー削除 */
    void removeListener(CharacterListener step);

    /** 更新通知 */
    interface CharacterListener {
        /** 更新イベント */
        void onUpdated();
        /** characterの変更があった場合 */
        void onCharacterChanged(CharacterChange change, ScenarioConfig info);
        /** Notify when a scenario changes  */
        void onScenarioChanged(ScenarioChange change, String scId, String path);

    };
}
