package api;

import android.net.Uri;

import jp.co.welrirel.android.cdl.content.common.BaseContract;

public abstract class ProviderUris extends BaseContract {
    public static final Uri astrologyUri = Uri.parse("content://" + getAuthority() + "/astrology");
    public static final Uri commitUri = Uri.parse("content://" + getAuthority() + "/commit");
    public static final Uri contentIdUri = Uri.parse("content://" + getAuthority() + "/contentid");
    public static final Uri deviceIdUri = Uri.parse("content://" + getAuthority() + "/deviceid");
    public static final Uri interestsUri = Uri.parse("content://" + getAuthority() + "/interests");
    public static final Uri newsUri = Uri.parse("content://" + getAuthority() + "/news");
    public static final Uri programRatingUri = Uri.parse("content://" + getAuthority() + "/program_rating");
    public static final Uri recommendUri = Uri.parse("content://" + getAuthority() + "/recommend");
    public static final Uri rollbackUri = Uri.parse("content://" + getAuthority() + "/rollback");
    public static final Uri scheduleUri = Uri.parse("content://" + getAuthority() + "/schedule");
    public static final Uri serviceTypeUri = Uri.parse("content://" + getAuthority() + "/servicetype");
    public static final Uri serviceUri = Uri.parse("content://" + getAuthority() + "/service");
    public static final Uri transactionUri = Uri.parse("content://" + getAuthority() + "/transaction");
    public static final Uri weatherDataUri = Uri.parse("content://" + getAuthority() + "/weather_data");
    public static final Uri weatherLocationUri = Uri.parse("content://" + getAuthority() + "/weather_location");

    /**
     * Returns a literal rather than reading a field, so the static initializers above can call it
     * while the class is still initializing. If it read a static field declared after them, they
     * would see that field's default null and build URIs containing the text null.
     */
    public static String getAuthority() {
        return "jp.co.welrirel.android.cdl.content.eps.provider";
    }
}
