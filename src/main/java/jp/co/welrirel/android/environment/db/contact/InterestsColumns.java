package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * 興味キーワードのカラム名定義
 *
 */
public final class InterestsColumns {
    /*** Uri:authority */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.interests";

    /*** Uri */
    public static final Uri CONTENT_URI = Uri.parse("content://"
                                                            + AUTHORITY + "/");

    /*** INDEX */
    public static final String INTERESTS_INDEX = "INTERESTS_INDEX";

    /*** WORD */
    public static final String INTERESTS_WORD = "INTERESTS_WORD";

    // hide constructor
    private InterestsColumns() {

    }
}
