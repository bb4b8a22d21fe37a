/*
 * Installs, checks and removes a graph bundle kept in a "graph" folder under the app's files
 * directory. install clears that folder and then makes up to three attempts to unpack graph.zip,
 * either from a given directory or through InternalContentConnector's provider extraction.
 * isGraphInstalled checks each attempt: it needs the two model files and a version file whose
 * first line equals the graph_version string resource. That expected version is cached in a static
 * field filled by the constructor, so getName returns it once any instance exists.
 */
package app.content;

import app.device.FileUtility;
import app.device.InternalContentConnector;

import app.util.DebugLog;

import android.content.Context;

import app.settings.PreferenceStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

//フォトパグラフ
public class PhotopaGraphModule implements ExternalModule {
    private static final String TAG = "PhotpaExternalModule";

    /**
     * Shared by all instances. loadExpectedVersion fills it once and then reuses it for the rest
     * of the process.
     */
    private static String expectedVersion;
    private Context context;

    public PhotopaGraphModule(Context context) {
        this.context = context;
        loadExpectedVersion(context);
    }

    /**
     * フォトパグラフをインストールする
     * <p/>
     * 1. 事前にフォトパグラフファイル用のディレクトリを削除しておくこと!!!
     */
    private static boolean unpackGraph(final Context context, File dest, int type, String path) {
        DebugLog.debugLog(TAG, "start unZIP!");
        // Type 3 unzips graph.zip from the given directory path, and types 2 and 4 extract it
        // through the content provider. Any other type fails without touching disk. dest is not
        // read here. Both branches extract into the files directory root, so verification passes
        // only if the archive holds its entries under graph/.
        switch (type) {
            // obb
            case 3:
                String zip_path = path + "/" + "graph.zip";
                if (!InternalContentConnector.unzipFile(zip_path, context.getFilesDir().getAbsolutePath(), true)) {
                    return false;
                }
                break;
            // 内部コンテンツ
            case 2:
            case 4:
                if (!InternalContentConnector.extractProviderZipChecked(context,
                        "graph.zip", context.getFilesDir().getAbsolutePath(), true)) {
                    return false;
                }
                break;
            default:
                return false;
        }

        // A successful extraction alone is not enough. The expected files must exist and the
        // version line must match, or the attempt counts as failed and install retries.
        if (!isGraphInstalled(context)) {
            DebugLog.logError(TAG, "Verify error!");
            return false;
        }

        return true;
    }

    private static void loadExpectedVersion(Context context) {
        // The null check makes repeated calls cheap; the resource is read only on the first call.
        if (expectedVersion == null) {
            expectedVersion = context.getResources().getString(R.string.graph_version);
        }
    }

    private static boolean isGraphInstalled(Context context) {
        if (!new File(context.getFilesDir() + "/graph/emopa_graph.tflite").exists()) {
            return false;
        }
        if (!new File(context.getFilesDir() + "/graph/emopa_graph_label_strings.txt").exists()) {
            return false;
        }
        final File verionFile = new File(context.getFilesDir() + "/graph/PHOTOPA_GRAPH_VERSION");
        if (!verionFile.exists()) {
            return false;
        }

        try {
            // Only the first line is compared. readLine returns null for an empty file, and
            // equals(null) is false, so an empty version file counts as not installed.
            BufferedReader br = new BufferedReader(new FileReader(verionFile));
            String version = br.readLine();
            br.close();
            // expectedVersion is dereferenced just below, so it must be loaded first.
            loadExpectedVersion(context);
            if (!expectedVersion.equals(version)) {
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    //フォトパグラフの導入を試行する
    @Override
    public void install(int type, String path) {
        // Any earlier graph folder is removed before the first attempt, as the note on unpackGraph
        // requires.
        File dest = new File(context.getFilesDir() + "/graph");
        if (dest.exists()) FileUtility.deleteRecursively(dest);
        int retryCount = 3;
        // Pre-decrement runs the body with retryCount at 2, 1 and 0, which makes three attempts;
        // the loop returns at the first verified one.
        while (--retryCount >= 0) {
            if (unpackGraph(context, dest, type, path)) {
                DebugLog.debugLog(TAG, "Completed install.");
                return;
            }

            // A failed attempt's partial folder is deleted. It is recreated only when another
            // attempt follows, so no graph folder is left after the third failure.
            FileUtility.deleteRecursively(dest);
            if (retryCount > 0) {
                dest.mkdirs();
            }
        }
        // install has no return value, so callers learn of this failure only through isInstalled.
        DebugLog.logError(TAG, "Retry error!");
    }

    @Override
    public String getVersionKey() {
        return "PHOTOPA_GRAPH_VERSION";
    }

    @Override
    public boolean isEnabled() {
        PreferenceStore settings = new PreferenceStore(context);
        // True only when the Emopar setting is on and isEmoparAvailable reports false.
        return (settings.isEmoparEnabled() && !settings.isEmoparAvailable());
    }

    @Override
    public boolean isInstalled() {
        return isGraphInstalled(context);
    }

    @Override
    public String getName() {
        // Returns the expected version from the resource, not the version read from disk.
        return expectedVersion;
    }

    @Override
    public void uninstall() {
        FileUtility.deleteRecursively(new File(context.getFilesDir() + "/graph"));
    }
}
