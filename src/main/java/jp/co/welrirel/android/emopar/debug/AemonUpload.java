package jp.co.welrirel.android.emopar.debug;

import app.util.DebugLog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Emopaで取得したログをAemonへアップロードするためのインテントを組み立てるユーティリティクラス。
 */
abstract class AemonUpload {

    /** Intent の宛先となるAemonのパッケージ名。 */
    private static final String BROADCAST_PACKAGE = "jp.co.welrirel.gpdc.aemon";

    /** Intent を受け取るAemon側のコンポーネントクラス名。 */
    private static final String BROADCAST_AEMON_CLASS = "jp.co.welrirel.gpdc.aemon.upload.Upup";

    private static final String BROADCAST_AEMON_ACTION = "jp.co.welrirel.gsdc.upup.UPLOAD";

    private static final String PASS = "WoJuokXaqmPESbDQYTyyO6mKmQO/oHP4E9KvT/1kIdCJefMeCrbpQEz+agHJUHTfyekMXMoTUUHWgwwLSe9TLQ==";


    /**
     * aemonアプリがインストールされているかを判定する。
     *
     * @param ctx コンテキスト
     * @return インストール済みなら {@code true}、未インストール(またはパッケージが無い)なら {@code false}
     */
    static boolean isAemonInstalled(final Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(BROADCAST_PACKAGE);
        return intent != null;
    }

    /**
     * 既定のZIP名・ログ種別でアップロード用インテントを生成する。
     *
     * @param entries アップロードするファイルのエントリ一覧。{@code null} なら生成しない
     * @return 生成したインテント。{@code entries} が {@code null} の場合は {@code null}
     */
    public static Intent buildDefaultUploadIntent(final List entries) {
        return buildUploadIntent(entries, "Emopa/%Y%m%d_%H%M%S_%i_%n", 72);
    }

    /**
     * 任意の ZIP 名・ログ種別でアップロード用インテントを生成する。
     *
     * @param entries  アップロードするファイルのエントリ一覧
     * @param zipPath  ZIPファイルの名前テンプレート
     * @param aemonLog aemon に渡すログ種別。0 以下なら指定しない
     * @return 生成したインテント。{@code entries} が {@code null} の場合は {@code null}
     */
    public static Intent buildUploadIntent(final List entries, final String zipPath, final int aemonLog) {
        if (entries == null) {
            return null;
        }
        DebugLog.d("UploadAemon", "upload " + entries);
        Intent intent = new Intent();
        intent.setClassName(BROADCAST_PACKAGE, BROADCAST_AEMON_CLASS);
        intent.setAction(BROADCAST_AEMON_ACTION);
        intent.putExtra("PASS", PASS);
        intent.putExtra("ZIP_PATH", zipPath);
        if (aemonLog > 0) {
            intent.putExtra("AEMON", Integer.toString(aemonLog));
        }
        intent.putExtra("ENTRIES", (String[]) entries.toArray(new String[entries.size()]));
        return intent;
    }

}
