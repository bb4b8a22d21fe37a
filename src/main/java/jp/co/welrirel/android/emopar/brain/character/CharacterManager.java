/*
 * Keeps a registry of characters in a CharacterDbHelper database, with their files under relative
 * "character/<id>/..." paths in FileStorage, and caches the active character's id in a field.
 * addCallback is the startup path: it removes files from an older layout, rebuilds the default and
 * asset characters when they are missing or their asset version is stale, rescans external
 * packages, and moves legacy preference values into the database. Registering or removing a
 * character and adding, removing or changing a scenario each notify the registered
 * CharacterListeners. Most public methods lock on the instance, and the nested calls between them
 * re-enter the same monitor.
 */
package jp.co.welrirel.android.emopar.brain.character;

import app.device.FileUtility;
import app.device.ZipDecryptor;
import app.character.AssetExtractor;
import app.character.AssetsExpandedCharacter;
import app.character.CharacterFile;
import app.character.CharacterFormatException;
import app.character.CharacterLoadException;
import app.character.NamePair;
import app.character.ScenarioConfig;
import app.download4.DownloadItem;
import app.download4.FileDownloadManager;
import app.download4.FileListResponse;
import app.storage.FileStorage;
import app.util.DebugLog;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.emopar.backup.PendingRestoreFiles;

/**
 * Implements CharacterStore for the on-device database and file storage; the database rows are the
 * source of truth for which character ids are valid.
 */
class CharacterManager implements CharacterStore {
    private static final String TAG = "CharacterManager";

    /**
     * Legacy preference keys for the names of the three built-in characters; migratePreferences
     * moves their values into the database and then deletes them.
     */
    private static final String PREF_CHARACTER_NAME_1 = "preference_character_name_1";
    private static final String PREF_CHARACTER_NAME_2 = "preference_character_name_2";
    private static final String PREF_CHARACTER_NAME_3 = "preference_character_name_3";
    private static final String PREF_SELECTED_CHAR = "preference_selected_character";
    /**
     * Index ix of PREF pairs with index ix of CHAR, so the value under PREF[0] becomes the name of
     * "emo".
     */
    private static final String[] PREF = {
            PREF_CHARACTER_NAME_1,
            PREF_CHARACTER_NAME_2,
            PREF_CHARACTER_NAME_3
    };
    /**
     * Built-in character ids, also used by migratePreferences to turn the stored 1-based selection
     * into an id.
     */
    private static final String[] CHAR = {
        "emo",
        "saquo",
        "tsubuta"
    };

    /**
     * Cached active id; null after clear, or after removing the active character when none remain,
     * and getCurrentPackage reloads it from the database lazily.
     */
    private String activeCharId = null;

    private Context context;
    private CharacterDbHelper database;
    private FileStorage fileStorage;

    /**
     * Set by deleteOldCharFiles and cleared at the end of addCallback; isCurrentSet reports it.
     */
    private boolean resetting = false;
    /**
     * True only while addCallback runs, which makes isLoaded return false during that time.
     */
    private boolean initializing = false;

    /**
     * The add and remove methods run under the instance lock, as do most of the methods that
     * iterate the list to fire events.
     */
    private List<CharacterListener> listeners = new ArrayList<>();

    /**
     * defaultCharIds are the ids rebuilt through AssetCharacter on a full asset update;
     * assetCharIds must all be present in the database for the defaults to count as created.
     */
    private String[] defaultCharIds;
    private String[] assetCharIds;

    CharacterManager(Context context) {
        this.context = context;
        this.database = new CharacterDbHelper(context);
        this.fileStorage = new FileStorage(context);

        activeCharId = database.getCurrentCharacterId();

        // Both id lists are string arrays read once from the app resources, so a change needs a
        // new instance.
        defaultCharIds = context.getResources().getStringArray(2130903040);
        assetCharIds = context.getResources().getStringArray(2130903041);
    }

    @Override
    public String getCharacterName(String id) {
        // Returns the relative image directory of a character, the same prefix saveImage writes
        // under.
        return "character/" + id + "/image/";
    }

    @Override
    public String getCharacterPath(String id) {
        // Returns the relative presound directory, matching the paths savePreSounds writes.
        return "character/" + id + "/presound/";
    }

    @Override
    public synchronized ScenarioConfig getCharacterInfo(String id) {
        return database.getCharacter(id);
    }

    @Override
    public synchronized String getCharacterIdByPackage(String id) {
        return database.getCharacterIdByPackage(id);
    }

    @Override
    public synchronized List getPackageList() {
        return database.getCharacterPackages();
    }

    /**
     * Scans the database's package list linearly; a null id returns false without touching the
     * database.
     */
    @Override
    public boolean isRegistered(String id) {
        synchronized (this) {
            if (id != null) {
                List<String> packages = database.getCharacterPackages();
                for (String packageId : packages) {
                    if (id.equals(packageId)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Same scan as isRegistered, but over character ids; registerCharacter calls it while already
     * holding the lock, which Java monitors allow.
     */
    @Override
    public boolean hasCharacter(String charId) {
        synchronized (this) {
            if (charId != null) {
                List<String> ids = database.getCharacterIds();
                for (String id : ids) {
                    if (charId.equals(id)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public String getCurrentPackage() {
        // Lazily reloads the active id when clear or removeCharacter has nulled it.
        if (activeCharId == null) {
            activeCharId = database.getCurrentCharacterId();
        }
        return activeCharId;
    }

    @Override
    public synchronized List getScenarioList() {
        return database.getAllCharacters();
    }

    @Override
    public synchronized void clear() {
        DebugLog.debugLog(TAG, "clear start");

        // Deletes every row one at a time by name, then clears the stored current-character
        // pointer so that the database and the cached field agree.
        List<ScenarioConfig> chars = database.getAllCharacters();
        for (ScenarioConfig charInfo : chars)
            database.deleteCharacter(charInfo.getName());
        database.clearCurrentCharacter();
        activeCharId = null;

        for (CharacterListener listener : listeners)
            listener.onUpdated();

        DebugLog.debugLog(TAG, "clear finish");
    }

    /**
     * Deletes nothing; it only tells listeners to refresh, which deleteOldCharFiles relies on
     * before it removes files.
     */
    @Override
    public synchronized void release() {
        DebugLog.debugLog(TAG, "removeAllScenario start");

        for (CharacterListener listener : listeners) {
            listener.onUpdated();
        }

        DebugLog.debugLog(TAG, "removeAllScenario finish");
    }

    @Override
    public String[] getCharacterIds() {
        // Returns the internal array itself, so a caller that writes into it changes what
        // isAssetChar and hasAllAssetChars see.
        return this.assetCharIds;
    }

    @Override
    public synchronized boolean registerCharacter(ScenarioConfig charInfo)
            throws CharacterFormatException {
        DebugLog.debugLog(TAG, "addCharInfo start");

        // Validation throws before any file or row is written.
        validateCharInfo(charInfo);

        String charId = charInfo.getName();
        // A known id takes the update path, which fires Mod instead of Add and skips the
        // default-selection step below.
        if (hasCharacter(charId)) {
            updateCharInfo(charInfo);
            DebugLog.debugLog(TAG, "addCharInfo finish already exists");
            return true;
        }
        DebugLog.debugLog(TAG, "Add character: charId=" + charId);
        // Strict characters have their audio, image, info file and download versions written
        // before the row is inserted.
        if (charInfo.isStrict()) {
            savePreSounds(charInfo);
            saveImage(charInfo);
            copyCharacterInfo(charInfo);
            registerAssetVersions(charInfo);
        }
        if (!database.insertCharacter(charInfo)) {
            throw new CharacterFormatException("DB data insert failed:" + charInfo);
        }
        // 存在しなければ emo を設定
        if (activeCharId == null || !isValidCharId(activeCharId)) {
            if ("emo".equals(charId)) {
                enableNotification(charId);
            }
        }
        for (CharacterListener listener : listeners) {
            listener.onCharacterChanged(CharacterStore.CharacterChange.Add, charInfo);
        }
        DebugLog.debugLog(TAG, "addCharInfo finish");
        return true;
    }

    @Override
    public void unregisterCharacter(String charId)
            throws CharacterFormatException {
        // Fires a Remove event for each scenario through saveCharacter, then deletes the
        // character; a null list from an unknown id skips straight to removeCharacter. Each step
        // takes the lock separately.
        List<String> scenarios = getScenarioNames(charId);
        if (scenarios != null) {
            for (String scenarioId : scenarios) {
                saveCharacter(charId, scenarioId);
            }
        }
        removeCharacter(charId);
    }

    @Override
    public synchronized void removeCharacter(String charId)
            throws CharacterFormatException {
        DebugLog.debugLog(TAG, "removeCharInfo start");

        // Read before the delete so the Remove event can still carry the removed configuration.
        ScenarioConfig charInfo = database.getCharacter(charId);
        if (!database.deleteCharacter(charId)) {
            throw new CharacterFormatException("DB data delete failed:" + charId);
        }
        // Removing the active character promotes the first remaining row through
        // enableNotification, which also fires a Change event. For example, with rows saquo and
        // tsubuta left, saquo becomes active; with none left, the pointer is cleared.
        if (charId.equals(activeCharId)) {
            activeCharId = null;
            List<ScenarioConfig> chars = database.getAllCharacters();
            if (chars.size() > 0) {
                // 先頭のキャラをアサインしてみる。
                enableNotification(chars.get(0).getName());
            } else {
                database.clearCurrentCharacter();
            }
        }
        for (CharacterListener listener : listeners) {
            listener.onCharacterChanged(CharacterStore.CharacterChange.Remove, charInfo);
        }
        DebugLog.debugLog(TAG, "removeCharInfo finish");
    }

    @Override
    public boolean isLoaded() {
        // Loaded unless initialize is rebuilding the characters right now.
        return !initializing;
    }

    @Override
    public boolean initialize() {
        // Startup without a callback; see addCallback.
        return addCallback(null);
    }

    /**
     * Compares the version of the extracted assets with the one recorded under "assets-default".
     * Expanded 5 with registered 4 gives false, which triggers setup; a recorded -1 gives false
     * for any non-negative expanded version.
     */
    public boolean isAssetsLatest() {
        int expandVer = AssetExtractor.readVersion(context);
        int registerVer = FileDownloadManager.getInstance(context).getVersion("assets-default");
        DebugLog.debugLog(TAG, "Assets character version=" + expandVer + ", Registered version=" + registerVer);
        return (registerVer >= expandVer);
    }

    /**
     * デフォルトキャラクターのファイルが非同期で取り出された場合、 ファイル取り出し完了前の状態でコールされる。
     */
    @Override
    synchronized public boolean addCallback(ChangeCallback callback) {
        // The callback fires only when a rebuild is about to happen, before setupDefaultCharacters
        // creates the files. The return value is false only when restoring the character settings
        // reports true.
        DebugLog.debugLog(TAG, "initialize() start");
        initializing = true;
        boolean ret = true;
        // Stale files from the old layout are removed before the checks below inspect the
        // characters.
        cleanStaleCharFiles();
        // Either missing default characters or an outdated asset version triggers a rebuild,
        // followed by an external package scan and a settings restore.
        if (!areDefaultCharsCreated() || !isAssetsLatest()) {
            // デフォルトキャラクターのファイルが生成されていなかったことを 伝える。
            if (callback != null)
                callback.onChanged();
            // デフォルトキャラクターのファイル生成
            setupDefaultCharacters();
            // 外部キャラクター
            ExternalCharacterManager externalManager = new ExternalCharacterManager(context);
            externalManager.checkExternalPackages(false);
            if (PendingRestoreFiles.restoreCharacterSettings(context)) {
                ret = false;
            }
        }
        // Runs on every start and after setup, so the built-in ids already exist and
        // setCurrentCharacter and enableNotification can validate them.
        migratePreferences();
        ExternalCharacterManager.refreshCharacterState(context);
        DebugLog.debugLog(TAG, "initialize() end");
        // Both flags are reset only on normal completion.
        resetting = false;
        initializing = false;
        return ret;
    }

    @Override
    public boolean isCurrentSet() {
        // Returns the resetting flag: true from deleteOldCharFiles until addCallback finishes.
        return resetting;
    }

    @Override
    public synchronized void enableNotification(String charId)
            throws CharacterFormatException {
        DebugLog.debugLog(TAG, "changeActiveChar start:" + charId);

        // The id must match a database row; a null or unknown id throws before anything is
        // written.
        if (charId == null || !isValidCharId(charId)) {
            throw new CharacterFormatException("Invalid CharId");
        }
        // The database pointer is updated first, and the cached field changes only after that
        // write succeeds.
        if (!database.setCurrentCharacter(charId)) {
            throw new CharacterFormatException("DB data setActiveChar failed:" + charId);
        }
        DebugLog.debugLog(TAG, "changeActiveChar() " + activeCharId + " -> " + charId);
        activeCharId = charId;
        // Each listener receives the configuration read fresh from the database for the new id.
        for (CharacterListener listener : listeners) {
            listener.onCharacterChanged(CharacterStore.CharacterChange.Change,
                    database.getCharacter(activeCharId));
        }
        //基本キャラ切り替え
        ExternalCharacterManager.refreshCharacterState(context);
        DebugLog.debugLog(TAG, "changeActiveChar finish");
    }

    @Override
    public synchronized void setCurrentCharacter(String charId, String name)
            throws CharacterFormatException {
        DebugLog.debugLog(TAG, "changeCharName start: " + charId + "," + name);

        // Changes only the stored display name for the id; the active character stays as it is.
        if (charId == null || !isValidCharId(charId)) {
            throw new CharacterFormatException("Invalid CharId");
        }
        if (!database.updateCharacterName(charId, name)) {
            throw new CharacterFormatException("DB data setActiveChar failed:" + charId);
        }
        DebugLog.debugLog(TAG, "changeCharName finish");
    }

    @Override
    public void save() {
        // A Chinese or Japanese default language selects "femaleZH" and any other language
        // "femaleEN". If the id is not registered, the exception is swallowed and the selection
        // stays unchanged.
        String lang = Locale.getDefault().getLanguage();
        try {
            if (Locale.CHINESE.getLanguage().equals(lang)
                    || Locale.JAPANESE.getLanguage().equals(lang)) {
                enableNotification("femaleZH");
            } else {
                enableNotification("femaleEN");
            }
        } catch (CharacterFormatException e) {
            // NOP
        }
    }

    @Override
    public ScenarioConfig getCurrentCharacter() {
        // Unlike getCurrentPackage, this reads the cached id without a lazy reload, so it returns
        // null while the field is null.
        synchronized (this) {
            if (activeCharId != null)
                return database.getCharacter(activeCharId);
        }
        return null;
    }

    @Override
    public void commit() {
        // Re-broadcasts a Change event with the current configuration, without changing any state.
        for (CharacterListener listener : listeners) {
            listener.onCharacterChanged(CharacterStore.CharacterChange.Change,
                    database.getCharacter(activeCharId));
        }
    }

    @Override
    public synchronized void addListener(CharacterListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void removeListener(CharacterListener listener) {
        listeners.remove(listener);
    }

    @Override
    public List getScenarios(String charId) {
        synchronized (this) {
            DebugLog.debugLog(TAG, "getAllScenarioPath start");

            // An unknown id returns null, not an empty list.
            if (charId == null || !isValidCharId(charId))
                return null;

            String path = "character/" + charId + "/scenarios";
            List<String> files = fileStorage.list(path);
            List ret = new ArrayList();
            // Each entry gets the directory prefix, for example "character/emo/scenarios/a.xml".
            for (String file : files) {
                ret.add(path + "/" + file);
            }

            DebugLog.debugLog(TAG, "getAllScenarioPath finish");
            return ret;
        }
    }

    // 拡張子を除いたシナリオ名の一覧
    private List<String> getScenarioNames(String charId) {
        synchronized (this) {
            if (charId == null || !isValidCharId(charId))
                return null;

            String path = "character/" + charId + "/scenarios";
            List<String> files = fileStorage.list(path);
            List<String> ret = new ArrayList<>();
            for (String file : files) {
                // Cuts at the last dot, so "greet.v2.xml" gives "greet.v2". A name with no dot
                // makes lastIndexOf return -1, and substring then throws.
                ret.add(file.substring(0, file.lastIndexOf(".")));
            }
            return ret;
        }
    }

    @Override
    public synchronized void addScenario(String charId, ScenarioEntry scenario)
            throws CharacterLoadException {
        if (charId == null || scenario == null)
            throw new CharacterLoadException("charId or scenario is null");

        if (!isValidCharId(charId))
            throw new CharacterLoadException("charId is not valid:" + charId);

        // The scenario name is the file name, and the value of getPath() is written as the file's
        // text.
        String path = "character/" + charId + "/scenarios/" + scenario.getName();

        // An existing file is kept and only logged; the Add event fires in both cases.
        if (!fileStorage.exists(path)) {
            try {
                fileStorage.writeText(path, scenario.getPath());
            } catch (IOException e) {
                throw new CharacterLoadException("failed to add scenario to storage");
            }
        } else {
            DebugLog.logError(TAG, "Scenario file exist! : " + path);
        }

        for (CharacterListener listener : listeners) {
            listener.onScenarioChanged(CharacterStore.ScenarioChange.Add, charId, path);
        }
    }

    @Override
    public synchronized void saveCharacter(String charId, String scenario) {
        try {
            DebugLog.debugLog(TAG, "removeScenario start");

            if (charId == null || scenario == null)
                throw new CharacterLoadException("charId or scenario is null");

            if (!isValidCharId(charId))
                throw new CharacterLoadException("charId is not valid:" + charId);

            String path = "character/" + charId + "/scenarios/";
            // A name with an extension is used as given; otherwise ".xml" is used if that file
            // exists, else ".hvml", whether or not it exists. For example, "greet" with no
            // greet.xml resolves to greet.hvml.
            if (scenario.contains(".xml") || scenario.contains(".hvml")) {
                path += scenario;
            } else {
                path += scenario + ".xml";
                if (!fileStorage.exists(path)) {
                    path = "character/" + charId + "/scenarios/" + scenario + ".hvml";
                }
            }

            // Only listeners are told; this method deletes no file.
            for (CharacterListener listener : listeners) {
                listener.onScenarioChanged(
                        CharacterStore.ScenarioChange.Remove, charId, path);
            }

            DebugLog.debugLog(TAG, "removeScenario finish");
        } catch (Throwable thrown) {
            // rethrow lets the checked CharacterLoadException leave a method that declares none.
            throw rethrow(thrown);
        }
    }

    @Override
    public synchronized void updateScenario(String charId, String scenario)
            throws CharacterLoadException {
        DebugLog.debugLog(TAG, "updateScenario start");

        if (charId == null || scenario == null)
            throw new CharacterLoadException("charId or scenario is null");

        if (!isValidCharId(charId))
            throw new CharacterLoadException("charId not valid:" + charId);

        // The raw scenario string is appended without extension resolution, unlike in
        // saveCharacter.
        String path = "character/" + charId + "/scenarios/" + scenario;

        for (CharacterListener listener : listeners) {
            listener.onScenarioChanged(CharacterStore.ScenarioChange.Mod, charId, path);
        }

        DebugLog.debugLog(TAG, "updateScenario finish");
    }

    @Override
    public synchronized void reload() {
        DebugLog.debugLog(TAG, "checkExternalCharacter start");
        // Rescans external packages and restores their settings; unlike addCallback, it ignores
        // the result of the restore.
        ExternalCharacterManager externalManager = new ExternalCharacterManager(context);
        externalManager.checkExternalPackages(false);

        //外部キャラクター設定復元
        PendingRestoreFiles.restoreCharacterSettings(context);

        DebugLog.debugLog(TAG, "checkExternalCharacter finish");
    }

    /**
     * Each required field of the configuration that is missing raises its own
     * CharacterFormatException, naming the field, before anything is stored.
     */
    private void validateCharInfo(ScenarioConfig charInfo) throws CharacterFormatException {
        if (charInfo == null) {
            throw new CharacterFormatException("unexpected charInfo:null");
        }
        if (charInfo.getName() == null) {
            throw new CharacterFormatException("unexpected charInfo:id null");
        }
        NamePair names = charInfo.getPair();
        if (names == null || names.getFirst() == null || names.getSecond() == null) {
            throw new CharacterFormatException("unexpected charInfo:name null");
        }
        CharacterFile preSound = charInfo.getPreSound();
        if (preSound == null || preSound.getName() == null || preSound.getData() == null) {
            throw new CharacterFormatException("unexpected charInfo:preSE null");
        }
        if (charInfo.getSource() == null) {
            throw new CharacterFormatException("unexpected charInfo:tts null");
        }
        if (charInfo.getAssetDir() == null) {
            throw new CharacterFormatException("unexpected charInfo:effect null");
        }
    }

    /**
     * Reads all rows from the database on every call; an id is valid only when it equals a row's
     * getName().
     */
    private boolean isValidCharId(String id) {
        List<ScenarioConfig> chars = getScenarioList();
        for (ScenarioConfig charInfo : chars) {
            if (charInfo.getName().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private void saveImage(ScenarioConfig charInfo)
            throws CharacterFormatException {
        // The file returned by getDefaultAudio is written under the image directory; a null file
        // means nothing is written.
        CharacterFile img = charInfo.getDefaultAudio();
        if (img == null)
            return;

        String path = "character/" + charInfo.getName() + "/image/" + img.getName();

        try {
            fileStorage.writeBytes(path, img.getData());
        } catch (IOException e) {
            throw new CharacterFormatException(e.toString());
        }
    }

    private void savePreSounds(ScenarioConfig charInfo)
            throws CharacterFormatException {
        // Writes every entry of the audio map; the first IOException aborts the loop, and files
        // written before it stay in place.
        for (CharacterFile aud : (Collection<CharacterFile>) charInfo.getAudioMap().values()) {
            String path = "character/" + charInfo.getName() + "/presound/" + aud.getName();
            try {
                fileStorage.writeBytes(path, aud.getData());
            } catch (IOException e) {
                throw new CharacterFormatException(e.toString());
            }
        }
    }

    private void copyCharacterInfo(ScenarioConfig charInfo) throws CharacterFormatException {
        // Only asset characters get character.txt, copied from the extracted assets directory
        // under the character's alias to dataDir/character/<id>/info. A missing source is only
        // logged.
        if (isAssetChar(charInfo.getName())) {
            String basePath = AssetExtractor.getAssetsDir(context);
            String srcPath = basePath + "/" + charInfo.getAlias() + "/info/character.txt";
            String path = context.getApplicationInfo().dataDir + "/character/"
                    + charInfo.getName() + "/info/character.txt";
            File src , dst ;
            src = new File(srcPath);
            dst = new File(path);
            if (src.exists()) {
                try {
                    // mkdirs also returns false when the directory already exists, so this log can
                    // fire while the copy still goes ahead.
                    if (!dst.getParentFile().mkdirs())
                        DebugLog.logError(TAG, "failed to mkdirs! : " + dst.getParent());

                    FileUtility.copyFileByPath(srcPath, path);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new CharacterFormatException(e.toString());
                }
            } else {
                DebugLog.logError(TAG, "character.txt not exist! : " + srcPath);
            }
        } else {
            DebugLog.logError(TAG, "character.txt not exist! : " + charInfo.getName());
        }
    }

    /**
     * Linear match against the asset id array from the resources.
     */
    private boolean isAssetChar(String charId) {
        for (String id : assetCharIds) {
            if (id.equals(charId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves legacy preference values into the database once: each stored name goes to the built-in
     * id with the same index, and the selected number chooses the active character.
     */
    private void migratePreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.contains(PREF[0]) || pref.contains(PREF[1]) || pref.contains(PREF[2])
                || pref.contains(PREF_SELECTED_CHAR)) {

            SharedPreferences.Editor editor = pref.edit();

            for (int ix = 0; ix < PREF.length; ix++) {
                if (pref.contains(PREF[ix])) {
                    String data = pref.getString(PREF[ix], null);
                    if (data != null) {
                        try {
                            setCurrentCharacter(CHAR[ix], data);
                        } catch (CharacterFormatException e) {
                            DebugLog.logErrorWithStack(TAG, "Preference to DB error! char" + ix, e);
                        }
                    }
                    // The key is removed even when writing the name to the database failed, so a
                    // failed migration is not retried.
                    editor.remove(PREF[ix]);
                }
            }

            if (pref.contains(PREF_SELECTED_CHAR)) {
                // The selection is stored 1-based: 2 becomes index 1, "saquo"; 0 or 4 fall outside
                // the array and fall back to index 0, "emo".
                int charNo = pref.getInt(PREF_SELECTED_CHAR, 1) - 1;
                if (charNo < 0 || charNo >= CHAR.length) {
                    charNo = 0;
                }
                try {
                    enableNotification(CHAR[charNo]);
                } catch (CharacterFormatException e) {
                    DebugLog.logErrorWithStack(TAG, "Preference to DB error!", e);
                }
                editor.remove(PREF_SELECTED_CHAR);
            }
            // All removals are committed together, asynchronously.
            editor.apply();
        }
    }

    /**
     * The files/assets/Version marker decides whether files from the old layout are wiped.
     */
    private void cleanStaleCharFiles() {
        // files/assets/Version が存在したときのみ、
        // 古いキャラクターファイルを破棄
        File oldDir = new File(context.getFilesDir() + "/assets/Version");
        if (oldDir.exists()) {
            DebugLog.debugLog(TAG, "initCharFile(): the file in files/assets/ exist!");
            deleteOldCharFiles();
        }
    }

    private void deleteOldCharFiles() {
        DebugLog.debugLog(TAG, "deleteOldCharFile()");
        // Marks the reset and tells listeners to refresh before any file disappears. Database rows
        // are not deleted here.
        resetting = true;
        release();
        for (String ch : assetCharIds) {
            ZipDecryptor.deleteRecursively(new File(context.getApplicationInfo().dataDir
                    + "/character/" + ch));
        }
        // The list is read before files/assets is removed; then the directory files/<name> of
        // every registered character is deleted.
        List<ScenarioConfig> scenarios = getScenarioList();
        ZipDecryptor.deleteRecursively(new File(context.getFilesDir() + "/assets"));
        if (scenarios != null)
            for (ScenarioConfig scenario : scenarios) {
                ZipDecryptor.deleteRecursively(new File(context.getFilesDir() + "/" + scenario.getName()));
            }
    }

    /**
     * Repeats the file steps of registerCharacter, then updates the row; a Mod event fires only
     * when the update succeeds, and a failure throws.
     */
    private void updateCharInfo(ScenarioConfig charInfo)
            throws CharacterFormatException {
        DebugLog.debugLog(TAG, "Update character: charId=" + charInfo.getName());
        if (charInfo.isStrict()) {
            savePreSounds(charInfo);
            saveImage(charInfo);
            copyCharacterInfo(charInfo);
            registerAssetVersions(charInfo);
        }
        if (database.updateCharacter(charInfo)) {
            for (CharacterListener listener : listeners) {
                listener.onCharacterChanged(CharacterStore.CharacterChange.Mod, charInfo);
            }
        } else {
            throw new CharacterFormatException("DB data insert failed:" + charInfo);
        }
    }

    private boolean areDefaultCharsCreated() {
        List<ScenarioConfig> charInfos = getScenarioList();
        // For example, with three default ids and only two rows this returns false at once;
        // otherwise every asset id must also be present.
        if (charInfos.size() == 0 || charInfos.size() < defaultCharIds.length) {
            DebugLog.debugLog(TAG, "Default characters have NOT been created");
            return false;
        }

        boolean hasCreated = hasAllAssetChars();
        DebugLog.debugLog(TAG, "Default characters have "
                + ((hasCreated) ? "already" : "NOT") + " been created");
        return hasCreated;
    }

    /**
     * True when each asset id appears in the database's id list; an empty asset list gives true.
     */
    private boolean hasAllAssetChars() {
        List<String> ids = database.getCharacterIds();
        for (String id : assetCharIds) {
            if (!ids.contains(id)) {
                return false;
            }
        }
        return true;
    }

    // デフォルトおよび Assets キャラクターを再セットアップする。
    // すべて登録できたならtrueを返す。
    private boolean setupDefaultCharacters() {
        // Either rebuilds from freshly extracted assets or reloads the characters already
        // expanded, then deletes the extracted assets directory on both paths. A later setup
        // therefore always extracts again.
        boolean ret = true;
        boolean hasAssetChars = hasAllAssetChars();
        if (!hasAssetChars || !isAssetsLatest()) {

            // When hasAssets reports false, the assets directory is deleted before extraction
            // starts.
            if (!AssetExtractor.hasAssets(context)) {
                ZipDecryptor.deleteRecursively(new File(AssetExtractor.getAssetsDir(context)));
            }

            AssetExtractor.extractAssets(context);

            // A full rebuild happens when asset characters are missing or download.json lists an
            // item newer than the recorded version.
            boolean bUpdateAssets = hasAssetChars == false ||
                    needsAssetUpdate(AssetExtractor.getAssetsDir(context) + "/download.json");

            if (bUpdateAssets) {
                // Files are wiped first, then each default is registered through AssetCharacter;
                // an id that is already registered goes through the update path instead.
                deleteOldCharFiles();
                // Create characters
                for (String charId : defaultCharIds) {
                    if (!loadCharacterSource(new AssetCharacter(context, charId)))
                        ret = false;
                }
            }
            // The asset version is recorded only if every default loaded; with no rebuild, ret
            // stays true and the version is still recorded.
            if (ret) {
                FileDownloadManager.getInstance(context).setVersion(
                        "assets-default", AssetExtractor.readVersion(context));
            }
        } else {
            DebugLog.debugLog(TAG, "setupDefaultCharacters(): Default characters data is latest");

            // Assets のキャラが作られていないなどの場合は ret で false を返す
            for (String assetId : assetCharIds) {
                // AssetsExpandedCharacter is passed where loadCharacterSource expects an
                // AssetCharacter, so it must be a subtype of it.
                if (!loadCharacterSource(new AssetsExpandedCharacter(context, assetId))) {
                    ret = false;
                }
            }
            if (!ret) {
                // On failure each character version and "assets-default" are set to -1, which
                // makes the next isAssetsLatest return false and forces another setup.
                for (String charId : assetCharIds) {
                    // Version 登録を無効にするには -1 を登録
                    FileDownloadManager.getInstance(context).setVersion(
                            "character-" + charId, -1);
                }
                // assets-default のバージョンにも-1 を登録
                FileDownloadManager
                        .getInstance(context).setVersion("assets-default", -1);
            }

        }
        // キャッシュのクリア
        ZipDecryptor.deleteRecursively(new File(AssetExtractor.getAssetsDir(context)));
        return ret;
    }

    private boolean needsAssetUpdate(String assetPath) {
        FileListResponse defaultDls = FileDownloadManager.getInstance(context)
                .loadDownloadJson(assetPath);
        // A missing or unreadable download.json counts as no update.
        if (defaultDls == null)
            return false;

        for (DownloadItem dl : (List<DownloadItem>) defaultDls.getDownloadList()) {
            // Returns true at the first item newer than its recorded version, for example file
            // version 3 against recorded 2.
            if (dl.getVersion() > FileDownloadManager.getInstance(context)
                    .getVersion(dl.getName())) {
                DebugLog.debugLog(TAG,
                        "Update assets files : " + dl.getName() + ", "
                                + FileDownloadManager.getInstance(context).getVersion(dl.getName())
                                + " -> "
                                + dl.getVersion());
                return true;
            }
        }
        DebugLog.debugLog(TAG, "Not need to update assets files.");
        return false;
    }

    private boolean loadCharacterSource(AssetCharacter source) {
        boolean ret = true;
        // A failed registration returns false and skips the scenarios. Scenario failures are only
        // logged and do not change the result.
        ScenarioConfig chara = source.createCharacter();
        try {
            ret = this.registerCharacter(chara);
        } catch (CharacterFormatException e) {
            DebugLog.logErrorWithStack(TAG, "addCharInfo UnSucceeded", e);
            return false;
        }
        while (source.hasNextScenario()) {
            try {
                this.addScenario(chara.getName(), source.nextScenario());
            } catch (CharacterLoadException e) {
                DebugLog.logErrorWithStack(TAG, "addScenario UnSucceeded", e);
            }
        }
        return ret;
    }

    private void registerAssetVersions(ScenarioConfig charInfo) {
        String charId = charInfo.getName();
        // Asset characters share cache/assets/download.json; other characters read
        // cache/<id>/download.json.
        String dlPath = isAssetChar(charId) ? "assets" : charId;

        FileListResponse defaults = FileDownloadManager.getInstance(context)
                .loadDownloadJson(context.getCacheDir() + "/" + dlPath + "/download.json");
        if (defaults == null) {
            DebugLog.logError(TAG, "download.json not exist!");
            return;
        }

        // Records the version of every listed item, so needsAssetUpdate and isAssetsLatest compare
        // against these values later.
        for (DownloadItem dl : (List<DownloadItem>) defaults.getDownloadList()) {
            FileDownloadManager.getInstance(context).setVersion(dl.getName(), dl.getVersion());
        }
    }

    // チェック例外を宣言せずに再送出する
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no checked exception needs to be
        // declared; the cast is erased and the original throwable propagates unchanged. The return
        // type lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }

}
