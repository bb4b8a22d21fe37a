/*
 * Finds, once per process, the packages that provide a text-to-speech service and splits them into
 * a fixed set of excluded engine packages and all others. The package manager is queried only in
 * the constructor, which getInstance runs on its first call, so both lists reflect the device at
 * that moment. allInstalled checks the excluded set against them and isInstalled checks the rest,
 * while isBundledEngine needs no instance.
 */
package app.tts;

import app.util.DebugLog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 出荷時点でインストールされているPackageNameがあるかどうかを判断するための
 * シングルトンのクラスです。
 */

public class PreInstalledTtsFinder {

    /**
     * TAGを定義します。
     */
    private static final String TAG = "PreInstalledTtsFinder";

    /**
     * 端末にinstallされているTTSのPackageName（除外対象のエンジンを除く）を保持するList<String>
     */
    private ArrayList preInstalledPackages;

    /**
     * 端末にinstallされている除外対象のTTSエンジンのPackageNameを保持するList<String>
     */
    private ArrayList installedBundledEngines;

    /**
     * 除外対象のTTSエンジンの PackageName を設定します。<br>
     */
    private static final List bundledEngines = Arrays.asList(
            new String[] {"jp.co.welrirel.android.SHTtsEngine_Female", // 女性
                    "jp.co.welrirel.android.SHTtsEngine_Male", // 男性
                    "jp.co.welrirel.android.SHTtsEngine_Child" }); // 子供

    /**
     * TTSをチェックするシングルトンのインスタンスです。
     */
    private static PreInstalledTtsFinder instance = null;

    /**
     * Resolves every service matching the TTS service action. A package listed in bundledEngines
     * goes to installedBundledEngines and any other goes to preInstalledPackages, so a package is
     * never in both.
     */
    private PreInstalledTtsFinder (Context context) {

        //--------------------------------------------------------------------------------------
        // Device にinstallされているすべての TTS のPackage名を取得します。
        //--------------------------------------------------------------------------------------
        Intent intent = new Intent(android.speech.tts.TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        PackageManager pm = context.getPackageManager();
        // Flags 0 request no extra metadata. An empty result leaves both lists empty, so
        // allInstalled returns false and isInstalled returns false for every name.
        List<ResolveInfo> engines = pm.queryIntentServices(intent, 0);

        preInstalledPackages = new ArrayList();
        installedBundledEngines = new ArrayList();
        for (ResolveInfo ri : engines) {
            ApplicationInfo app = ri.serviceInfo.applicationInfo;

            /**除外対象のTTSエンジンは除外する。*/
            if (bundledEngines.contains(app.packageName)) {
                installedBundledEngines.add(app.packageName);
                // Excluded engines are neither logged nor added to preInstalledPackages.
                continue;
            }
            preInstalledPackages.add(app.packageName);

            DebugLog.debugLog(TAG, app.loadLabel(pm).toString() + "/" + app.packageName);

        }
    }

    /**
     * TTSのインストール判定をするインスタンスを取得します。<br>
     * 
     * @param context 判定に使用するContextです。
     * @return PreInstalledTtsFinderのインスタンスを返します。
     */
    public static PreInstalledTtsFinder getInstance (final Context context) {

        DebugLog.debugLog(TAG, "getInstance()");
        // Only the first call's context builds the lists; later calls return the same instance and
        // ignore their argument.
        if (instance == null) {
            instance = new PreInstalledTtsFinder(context);
        }
        return instance;
    }

    /**
     * 除外対象のTTSエンジンかどうかの判定を行います。<br>
     * 
     * @param pkg 判定を行うPackageのPK
     * @return 除外対象のTTSエンジンの場合はtrue、以外はfalse
     */
    public static boolean isBundledEngine (final String pkg) {

        // Static, so it works before getInstance; null or unknown names return false.
        return bundledEngines.contains(pkg);
    }

    /**
     * 除外対象のTTSパッケージが、すべてインストールされているかどうかを返します。
     * 
     * @return falseの場合、１つ以上のTTSパッケージがインストールされていない
     */
    public boolean allInstalled () {

        // Stops at the first bundled engine that was not found when the instance was built.
        for (final Iterator iter = bundledEngines.iterator(); iter.hasNext();) {
            final String engine = (String) iter.next();
            // Example: if only two of the three excluded packages were found, the third check
            // fails and false is returned.
            if (!installedBundledEngines.contains(engine)) {
                return false;
            }
        }

        return true;

    }

    /**
     * 指定したTTSパッケージが、すでにインストールされているかどうかを返します。<br>
     * 
     * @param pkg パッケージ名
     * @return パッケージ名が一致し、インストールされていればtrue、されていなければfalse
     */
    public boolean isInstalled (final String pkg) {

        // Only packages outside bundledEngines can match here, so an excluded engine returns false
        // even when it is installed.
        if (preInstalledPackages != null) {
            if (preInstalledPackages.contains(pkg)) {
                return true;
            }
        }
        return false;
    }

}
