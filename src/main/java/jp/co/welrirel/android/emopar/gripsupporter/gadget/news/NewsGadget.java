/*
 * Shows the stored news record and opens its link when tapped. onResume reads the record through
 * loadRecord, which subclasses override, and builds two RemoteViews. A compact one with the short
 * title goes to setViews, and one built from getTitleText with line breaks is kept for
 * createViews. When no record is stored, intent and views keep whatever an earlier resume left,
 * which is null at first.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.news;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.data.NewsRecord;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class NewsGadget extends SupporterGadget {
    private Intent intent;
    private boolean isUserInterested = false;
    /**
     * Returned by createViews and written only by onResume when a record exists.
     */
    private RemoteViews views = null;

    public NewsGadget(Context context) {
        super(context);
    }

    @Override
    public void onResume() {
        NewsRecord record = loadRecord();
        if(record != null) {
            String time = formatTimestamp(record.getTimestamp());
            time = time + " " + record.getProvider();
            String wholeText = record.getShortTitle() + " " + time;

            // This local shadows the views field, so the short-title views go only to setViews.
            RemoteViews views = RemoteViewsProvider.createImageOnly(getContext(),
                    null,
                    record.getShortTitle(),
                    null,
                    time
            );
            // Built from getTitleText, which NewsSpeakGadget overrides, and broken before each
            // full-width equals sign.
            this.views = RemoteViewsProvider.createImageOnly(getContext(),
                    null,
                    insertLineBreaks(getTitleText(record)),
                    null,
                    time
            );
            this.intent = new Intent(Intent.ACTION_VIEW, Uri.parse(record.getLinkUrl()));
            // Carries the record id as the "news_id" extra alongside the link URL.
            this.intent.putExtra("news_id", record.getId());
            setViews(views, getContext().getString(2131887810), wholeText);
            this.isUserInterested = record.getUserInterest() != 0;
        }
    }

    private String formatTimestamp(long timestamp) {
        Date timestampDate = new Date(timestamp);
        // Formats in the default locale and time zone, with month, day and hour unpadded and the
        // hour in 24-hour form. For example, 5 March 14:07 becomes "3/5 14:07".
        return new SimpleDateFormat("M'/'d H':'mm", Locale.getDefault())
                .format(timestampDate);
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    protected int getIconResId() {
        return 2131231449;
    }

    @Override
    protected String getFullScreenWallpaper() {
        return "fullscreen_news/fullscreen_wallpaper_news_domestic.webp";
    }

    @Override
    protected RemoteViews createViews() {
        return views;
    }

    protected NewsRecord loadRecord() {
        AppPreferences p = AppPreferences.getInstance();
        NewsRecord record = (NewsRecord) p.getObject("NewsRecordKey");
        // Each read also records that the news was shown. NewsSpeakGadget's override reads another
        // key and does not set this flag.
        p.putBoolean("NewsShownKey", true);
        return record;
    }

    protected String getTitleText(NewsRecord record) {
        return record.getShortTitle();
    }

    private String insertLineBreaks(String text) {
        // Puts a line break before every full-width equals sign, so "A＝B" becomes "A", a break,
        // then "＝B". Text without the sign comes back unchanged.
        Pattern pattern = Pattern.compile("＝");
        Matcher matcher = pattern.matcher(text);
        text = matcher.replaceAll("\n＝");
        return text;
    }

    @Override
    public String getGadgetName() {
        return "News";
    }
}
