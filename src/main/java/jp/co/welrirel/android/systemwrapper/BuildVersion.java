package jp.co.welrirel.android.systemwrapper;

/**
 * EditionUtility under the name some callers use: the same static edition and version checks.
 */
public abstract class BuildVersion extends EditionUtility {
}
