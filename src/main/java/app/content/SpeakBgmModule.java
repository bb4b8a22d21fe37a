/*
 * Manages a BGM archive extracted into the app's files directory and tracked by a BGM_VERSION file
 * under bgm. install picks the source by type. Type 3 decrypts bgm.7z from a given directory, and
 * type 2 extracts it through the content provider. Each source gets up to three attempts, and
 * other types do nothing. isInstalled requires the version file to exist and its whole content to
 * equal the bgm_version string resource. It deletes the bgm folder whenever either check fails, so
 * checking also clears a stale or partial install.
 */
package app.content;

import app.device.InternalContentConnector;

import app.util.DebugLog;

import android.content.Context;

import app.storage.FileStorage;

import java.io.IOException;

//スピークBGM
public class SpeakBgmModule implements ExternalModule {
    private Context context;
    private FileStorage fileStore;
    private String bgmDirPath;

    public SpeakBgmModule(Context context) {
        this.context = context;
        // Absolute path of the data dir's files folder. Archives are extracted here, and the
        // version file is read from its bgm subfolder.
        this.bgmDirPath = this.context.getApplicationInfo().dataDir + "/files";
        this.fileStore = new FileStorage(this.context);
    }

    //バージョンを確認する
    private boolean isVersionMatching() {
        String expectedVersion = getName();
        String installVersion = readInstalledVersion();
        // The full file content is compared, so a trailing newline in the version file makes it
        // differ from the resource string unless the resource has one too.
        if (!expectedVersion.equals(installVersion)) {
            // On mismatch the installed folder is removed, so a later install starts from empty.
            fileStore.delete("files/bgm/");
            return false;
        }
        return true;
    }

    private String readInstalledVersion() {
        String installVersion;
        try {
            byte[] bytes = fileStore.readFileBytes(bgmDirPath + "/bgm/" + getVersionKey());
            installVersion = new String(bytes, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            installVersion = "";
        }
        return installVersion;
    }

    private boolean installInternalContents() {
        int retryCounter = 3;
        // Post-decrement runs the body with the counter at 3, 2 and 1, which gives three
        // extraction attempts that stop at the first success.
        while (retryCounter-- > 0) {
            if (InternalContentConnector.extractProviderZip(context, getArchiveName(), bgmDirPath, false)) {
                return true;
            }
        }
        return false;
    }

    private boolean installFromObb(String path) {
        int retryCounter = 3;
        while (retryCounter-- > 0) {
            // The archive name is joined to the given directory and decrypted into the files
            // folder, with the same three-attempt rule.
            if (InternalContentConnector.decryptFile(context, path + "/" + getArchiveName(), bgmDirPath)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void install(int type, String path) {
        switch (type) {
            case 3:
                DebugLog.debugLog("SpeakBGMExternalModule", "onContentsDelivered obb!");
                // The result of installFromObb is dropped, so the outcome is seen only through a
                // later isInstalled.
                installFromObb(path);
                DebugLog.debugLog("SpeakBGMExternalModule", "onContentsDelivered obb done!");
                break;
            case 2:
                DebugLog.debugLog("SpeakBGMExternalModule", "onContentsDelivered internal contents!");
                installInternalContents();
                DebugLog.debugLog("SpeakBGMExternalModule", "onContentsDelivered internal contents done!");
                break;
            default:
                break;
        }
    }

    //TODO: 文字取り出すんじゃなく番号で決めて
    @Override
    public String getName() {

        // Read from the resources on every call, and used as the expected version in
        // isVersionMatching.
        return context.getResources().getString(R.string.bgm_version);
    }

    @Override
    public boolean isInstalled() {
        // A missing version file means the folder is cleared and the install reported absent, even
        // if other BGM files remain.
        if (!fileStore.exists("files/bgm/" + getVersionKey())) {
            fileStore.delete("files/bgm/");
            return false;
        }
        return isVersionMatching();
    }

    @Override
    public void uninstall() {
        fileStore.delete("files/bgm/");
    }

    @Override
    public String getVersionKey() {
        return "BGM_VERSION";
    }

    //無条件でインストールしているっぽい
    @Override
    public boolean isEnabled() {
        return true;
    }

    public String getArchiveName() {
        return "bgm.7z";
    }
}
