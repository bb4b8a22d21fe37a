package jp.co.welrirel.android.dockif;

/**
 * 自動生成クラス
 *
 */
public final class BuildConfig {
}
