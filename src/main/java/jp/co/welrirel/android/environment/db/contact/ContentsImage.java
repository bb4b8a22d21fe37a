package jp.co.welrirel.android.environment.db.contact;

import android.content.Context;
import android.net.Uri;

/**
 * 保持画像プロバイダ用.
 */
public class ContentsImage {

    /** AUTHORITY. */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.contents";

    /** NAME_ROLLBACK. */
    public static final String NAME_ROLLBACK = "rollback";

    /** URI_IMAGE. */
    public static final Uri URI_IMAGE = Uri.parse("content://" + AUTHORITY + "/" + ContentsImage.TABLE_IMAGE);
    /** TABLE. */
    public static final String TABLE_IMAGE = "image";
    /** ROOTディレクトリ. */
    public static final String DIR_ROOT = "image";
    /** 特別日画像ディレクトリ. */
    public static final String DIR_SPECIAL_DAY = "special";
    /** 背景画像ディレクトリ. */
    public static final String DIR_BACKGROUND = "background";

    /** IDカラム. */
    public static final String ID_KEY = "ID";
    /** FILE_NAMEカラム. */
    public static final String FILE_NAME_KEY = "FILE_NAME";
    /** CATEGORYカラム. */
    public static final String CATEGORY_KEY = "CATEGORY";
    /** CATEGORY. 天気 */
    public static final String CATEGORY_NEWS = "news";
    /** CATEGORY. テレビ */
    public static final String CATEGORY_TV = "tv";
    /** CATEGORY. イベント */
    public static final String CATEGORY_EVENT = "event";
    /** CATEGORY. 家電 */
    public static final String CATEGORY_APPLIANCE = "appliance";

    /** TIME_LIMITカラム. */
    public static final String TIME_LIMIT_KEY = "TIME_LIMIT";

    /** ContentsID. */
    public static final String KEY_CONTENTS_ID = "ContentsId";

    /** ContentsTimeLimit. */
    public static final String KEY_CONTENTS_TIME_LIMIT = "ContentsTimeLimit";

    /** ContentsCategory. */
    public static final String KEY_CONTENTS_CATEGORY = "ContentsCategory";

    /** ContentsDlDistributed. */
    public static final String KEY_CONTENTS_DL_DISTRIBUTED = "ContentsDlDistributed";

    /** リスナータイプ. */
    public static final String LISTENER_TYPE = "ContentsImage";

    /**
     * 保留画像の特別日ディレクトリを取得.
     *
     * @param context context
     * @return 特別日ディレクトリパス
     */
    public static String getSpecialDayDirPath(Context context) {
        // If the files directory is F, this returns "F/image/special/". The trailing slash lets a
        // caller append a file name directly.
        return getRootDirPath(context) + DIR_SPECIAL_DAY + '/';
    }

    /**
     * 背景画像ディレクトリを取得.
     *
     * @param context context
     * @return 背景画像ディレクトリパス
     */
    public static String getBackgroundDirPath(Context context) {
        // Builds the path the same way as the special-day directory, giving "F/image/background/".
        return getRootDirPath(context) + DIR_BACKGROUND + '/';
    }

    /**
     * 保留画像ディレクトリを取得.
     *
     * @param context context
     * @return ディレクトリパス
     */
    private static String getRootDirPath(Context context) {
        // Concatenation turns the File returned by getFilesDir() into its path string. "/" +
        // "image" + '/' then gives "F/image/", so callers must add only a subdirectory name and a
        // slash.
        return context.getFilesDir() + "/" + DIR_ROOT + '/';
    }
}
