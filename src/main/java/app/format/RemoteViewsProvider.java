/*
 * Static entry points that lazily create one shared builder and pass each request to it, turning a
 * caller's highlight flag into the builder's centerMode. Most public methods come in pairs: a
 * short form fixes highlight to true and calls the full form, which runs ensureInitialized and
 * then delegates. centerMode is true only when highlight is true and
 * SystemServiceManager.checkLibraryAvailable returns false. Every method that touches the shared
 * instance is static synchronized, so all of them lock on the class and concurrent first calls
 * create the builder once.
 */
package app.format;

import app.util.DebugLog;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.List;

import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

/**
 * リモートビューを生成するユーティリティクラスです。
 * 生成処理を担うインスタンスを遅延初期化して保持し、各レイアウトの構築を委譲します。
 */
public abstract class RemoteViewsProvider {
    /** 生成ロジックを担う内部インスタンス */
    private static RemoteViewsBuilder instance;

    /**
     * Short form: with highlight fixed at true, centering then depends only on the library check.
     */
    public static RemoteViews createDefaultViews(Context context, String title, String body, Bitmap imageLeft, String text, String reference, String note) {
        // 中央表示のデフォルトレイアウトを生成
        return createCenteredViews(context, title, body, imageLeft, text, reference, note, true);
    }

    /** 中央寄せレイアウト */
    public static synchronized android.widget.RemoteViews createCenteredViews(Context context, String title, String text3, Bitmap image, String text5, String title2, String link, boolean highlight) {
        // 遅延初期化でレイアウトビルダーを準備
        ensureInitialized(context);
        // 構築したビルダーに詳細を委譲
        return instance.createBasicViews(context, title, text3, image, text5, title2, link, highlight && !SystemServiceManager.checkLibraryAvailable(context));
    }

    /**
     * This calls ensureInitialized, so instance is created on first use if it does not exist yet.
     */
    public static synchronized android.widget.RemoteViews createTextViews(Context context, CharSequence title, CharSequence title2, CharSequence text3, CharSequence text4, CharSequence text5, CharSequence text6) {
        // テキスト重視のレイアウトを生成
        ensureInitialized(context);
        // The six texts pass straight through with no highlight flag, since the three-row builder
        // takes no center flag and picks its layout by theme alone.
        return instance.createThreeColumnViews(context, title, title2, text3, text4, text5, text6);
    }

    /**
     * This calls ensureInitialized in the same way as createTextViews.
     */
    public static synchronized android.widget.RemoteViews createChapterButtons(Context context, List labels) {
        // 章ボタンUIのリモートビューを返却
        ensureInitialized(context);
        // The label list goes to the builder unchanged, so it must hold only strings or nulls;
        // labels are matched to buttons by position.
        return instance.createChapterButtonsViews(context, labels);
    }

    /** 適応レイアウト */
    public static android.widget.RemoteViews createAdaptive(Context context, String title, String text, Bitmap image, String text2, String text3, String text4) {
        // 適応レイアウトを中央配置で生成
        return createAdaptiveCentered(context, title, text, image, text2, text3, text4, true);
    }

    /**
     * Same centering rule as createCenteredViews; e.g. highlight true with the library check
     * returning true gives centerMode false and a non-centered layout.
     */
    public static synchronized android.widget.RemoteViews createAdaptiveCentered(Context context, String title, String text, Bitmap image, String text2, String text3, String text4, boolean highlight) {
        ensureInitialized(context);
        return instance.createAdaptiveViews(context, title, text, image, text2, text3, text4, highlight && !SystemServiceManager.checkLibraryAvailable(context));
    }

    /** シンプルレイアウト */
    public static android.widget.RemoteViews createSimple(Context context, Bitmap image, String title, String text) {
        // 簡易レイアウトを中央寄せで生成
        return createSimpleCentered(context, image, title, text, true);
    }

    /**
     * Delegates to createTitleViews, which may in turn hand short titles to createBitmapTextViews
     * with the same centerMode.
     */
    public static synchronized android.widget.RemoteViews createSimpleCentered(Context context, Bitmap image, String title, String text, boolean highlight) {
        ensureInitialized(context);
        return instance.createTitleViews(context, image, title, text, highlight && !SystemServiceManager.checkLibraryAvailable(context));
    }

    /** 詳細レイアウト */
    public static android.widget.RemoteViews createDetailed(Context context, Bitmap image, String reading, String readingValue, String ruby, String rubyText, String english, String englishValue, String romaji, String romajiValue, String reference, String referenceValue, String note) {
        // The eleven strings keep their order, so note lands in the builder's last text slot.
        return createDetailedCentered(context, image, reading, readingValue, ruby, rubyText, english, englishValue, romaji, romajiValue, reference, referenceValue, note, true);
    }

    public static synchronized android.widget.RemoteViews createDetailedCentered(Context context, Bitmap image, String reading, String readingValue, String ruby, String rubyText, String english, String englishValue, String romaji, String romajiValue, String reference, String referenceValue, String note, boolean highlight) {
        ensureInitialized(context);
        return instance.createDetailedViews(context, image, reading, readingValue, ruby, rubyText, english, englishValue, romaji, romajiValue, reference, referenceValue, note, highlight && !SystemServiceManager.checkLibraryAvailable(context));
    }

    /** 画像付きテキストレイアウト */
    public static android.widget.RemoteViews createImageOnly(Context context, Bitmap image, String text, String text2, String text3) {
        // text2 and text3 become the builder's desc and extra.
        return createImageOnlyCentered(context, image, text, text2, text3, true);
    }

    public static synchronized android.widget.RemoteViews createImageOnlyCentered(Context context, Bitmap image, String text, String text2, String text3, boolean highlight) {
        ensureInitialized(context);
        return instance.createBitmapTextViews(context, image, text, text2, text3, highlight && !SystemServiceManager.checkLibraryAvailable(context));
    }

    /** タイトル付きレイアウト */
    public static android.widget.RemoteViews createTitled(Context context, Bitmap image, String title, String subtitle, String text, String text2) {
        return createTitledCentered(context, image, title, subtitle, text, text2, true);
    }

    public static synchronized android.widget.RemoteViews createTitledCentered(Context context, Bitmap image, String title, String subtitle, String text, String text2, boolean highlight) {
        ensureInitialized(context);
        return instance.createFourFieldViews(context, image, title, subtitle, text, text2, highlight && !SystemServiceManager.checkLibraryAvailable(context));
    }

    /** 画像のみレイアウト */
    public static synchronized android.widget.RemoteViews createImage(Context context, Bitmap image, String text, boolean alternate) {
        // 画像単体のレイアウトを生成
        return createImageCentered(context, image, text, alternate, true);
    }

    public static synchronized android.widget.RemoteViews createImageCentered(Context context, Bitmap image, String text, boolean alternate, boolean highlight) {
        // エディション互換性を確認してから構築
        ensureInitialized(context);
        // alternate is passed through unchanged; only centering is derived here.
        return instance.createImageOnlyViews(context, image, text, alternate, highlight && !SystemServiceManager.checkLibraryAvailable(context));
    }

    /** 2枚画像 + テキスト（A） */
    public static android.widget.RemoteViews createDouble(Context context, String text, String text2, Bitmap image, String text3, String text4, Bitmap secondaryImage, String text5) {
        return createDoubleCentered(context, text, text2, image, text3, text4, secondaryImage, text5, true);
    }

    public static synchronized android.widget.RemoteViews createDoubleCentered(Context context, String text, String text2, Bitmap image, String text3, String text4, Bitmap secondaryImage, String text5, boolean highlight) {
        ensureInitialized(context);
        return instance.createDoubleImageViewsA(context, text, text2, image, text3, text4, secondaryImage, text5, highlight && !SystemServiceManager.checkLibraryAvailable(context));
    }

    /** 2枚画像 + テキスト（B） */
    public static android.widget.RemoteViews createDoubleAlt(Context context, String text, String text2, Bitmap image, String text3, String text4, Bitmap secondaryImage, String text5) {
        // Delegates to createDoubleCentered, so this form is built by createDoubleImageViewsA,
        // exactly like createDouble.
        return createDoubleCentered(context, text, text2, image, text3, text4, secondaryImage, text5, true);
    }

    public static synchronized android.widget.RemoteViews createDoubleForced(Context context, String title, String message, Bitmap image, String text, String text2, Bitmap secondaryImage, String text3) {
        ensureInitialized(context);
        // centerMode is fixed at true here, with neither a highlight flag nor the library check.
        return instance.createDoubleImageViewsA(context, title, message, image, text, text2, secondaryImage, text3, true);
    }

    /** テキスト列のみレイアウト */
    public static synchronized android.widget.RemoteViews createFiveLine(Context context, String title, String text2, String text3, String text4, String text5) {
        // 5行テキストのレイアウトを生成
        ensureInitialized(context);
        // No centering flag here: the five-line builder uses one fixed layout.
        return instance.createFiveLineViews(context, title, text2, text3, text4, text5);
    }

    /** 既存のリモートビューを再構築 */
    public static synchronized RemoteViews convertViews(Context context, RemoteViews input) {
        // インスタンス未初期化の場合は作成
        ensureInitialized(context);
        // Returns whatever the builder returns: null for null input, the input itself for
        // unrecognized layouts, otherwise a new non-centered view.
        return instance.convertViews(context, input);
    }

    /**
     * レイアウト生成インスタンスを遅延初期化します。
     */
    private static synchronized void ensureInitialized(Context context) {
        // Once set, instance is never replaced, so later calls reuse the same builder whatever
        // Context they pass.
        if (instance != null) {
            // すでに初期化済みの場合は処理を終了
            return;
        }
        if (!EditionUtility.isLiteEdition(context)) {
            EditionUtility.isNfpEdition(context);
        }
        // Logged once, on the call that creates the builder.
        DebugLog.debugLog("CustomRemoteViewsFactory", "Use center layout");
        // Assigned last, so the checks above finish before any caller sees a non-null instance;
        // the class lock held by every caller keeps this from running twice.
        instance = new RemoteViewsBuilder();
    }
}
