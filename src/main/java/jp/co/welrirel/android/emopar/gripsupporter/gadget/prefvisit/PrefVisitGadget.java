/*
 * Reads the visit record stored under "prefVisitKey" and turns it into two text lines shown in an
 * image-only remote view. Line one joins the visit count with the last visited name, minus one
 * trailing marker character. Line two shows the place count when it is above one, otherwise the
 * last visit date. The two lines, joined by a space, are also the third setViews argument.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.prefvisit;

import visitdata.PrefVisitData2;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import app.format.RemoteViewsProvider;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import settings.AppPreferences;

/**
 * 行政区訪問発話プランナーのファセット表示用のガジェット
 */
public class PrefVisitGadget extends SupporterGadget {

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public PrefVisitGadget(Context context) {
        super(context);
    }

    @Override
    protected void onResume() {
        // The parent's onResume runs before this gadget builds its own views.
        super.onResume();

        // Expects a non-null PrefVisitData2 under this key, since the cast and getVisitCount run
        // without any check.
        PrefVisitData2 p = (PrefVisitData2) AppPreferences.getInstance().getValue(
                "prefVisitKey");

        String line1;
        int total = p.getVisitCount();
        // A count of 0 or 1 takes the else branch, which leaves out the number; for example, total
        // 3 gives "3" + suffix2 + stripped name.
        if (total > 1) {
            line1 = total + getContext().getString(R.string.kankovisit_area_info_suffix_prefvisit2)
                    + stripSuffix(p.getLastName());
        } else {
            line1 = getContext().getString(R.string.kankovisit_area_info_suffix_prefvisit) + stripSuffix(p.getLastName());
        }

        String line2;
        int placeCount = p.getPlaceCount();
        // For example, 4 places gives "4" plus the resource text; 1 or 0 falls back to the last
        // visit date.
        if (placeCount > 1) {
            line2 = placeCount + getContext().getString(R.string.kankovisit_area_info_prepositions_prefvisit);
        } else {
            line2 = formatDate(p.getLastVisitTime());
        }

        RemoteViews views =
                RemoteViewsProvider.createImageOnly(getContext(), null, line1, null, line2);
        setViews(views, "", line1 + " " + line2);
    }

    /**
     * Removes at most one trailing character, and only when it equals one of three resource
     * strings, so only one-character resources can match. An empty string is returned before
     * substring(length - 1) could run with -1.
     */
    private String stripSuffix(String str) {
        if (str.isEmpty()) {
            return str;
        }

        String lastStr = str.substring(str.length() - 1);
        if (lastStr.equals(getContext().getString(R.string.kankovisit_area_charger1)) ||
                lastStr.equals(getContext().getString(R.string.kankovisit_area_charger2)) ||
                lastStr.equals(getContext().getString(R.string.kankovisit_area_charger3))) {
            return str.substring(0, str.length() - 1); // 最後の1文字を削除
        }
        return str;
    }

    /**
     * Month and day are unpadded, and E is the short weekday name in the default locale.
     */
    private String formatDate(long time) {
        // 例 1/1(金)
        return (String) DateFormat.format("M/d(E)", time);
    }

    @Override
    protected String getFullScreenWallpaper() {
        return "fullscreen/fullscreen_wallpaper_map.webp";
    }

    @Override
    protected int getIconResId() {
        return R.drawable.gadgetn_area_cnt;
    }

    @Override
    public String getGadgetName() {
        return "PrefVisit";
    }
}
