/*
 * Holds the photo history content URI that PhotoHistoryDao queries.
 */
package app.db;

import android.net.Uri;

public abstract class PhotoHistoryUris
{

    public static final Uri PHOTO_HISTORY_URI = Uri.parse("content://jp.co.welrirel.android.emopar.provider.photopa/photopa_history");

}
