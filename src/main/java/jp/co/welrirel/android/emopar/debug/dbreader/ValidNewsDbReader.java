/*
 * Lists currently valid news, taken as the top news across the categories returned by
 * ResourceKeys. Each row gives title, MM/dd HH:mm time and category lines, and the inherited
 * newsIds list is refilled in step with the rows.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.db.NewsQueries;

import category.ResourceKeys;

import android.content.Context;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.data.NewsRecord;

public class ValidNewsDbReader extends NewsDbReader {
    @Override
    public List readItems(Context context) {
        // newsIds is cleared and then appended in the same order as the rows, so position i in the
        // returned list and index i in newsIds refer to the same record.
        newsIds.clear();
        List<NewsRecord> news = NewsQueries.getTopNewsByCategories(
                context,
                -1,
                ResourceKeys.getCategories(context));
        List results = new ArrayList();
        Format format = new SimpleDateFormat("MM/dd HH:mm", Locale.US);
        for (NewsRecord data : news) {
            newsIds.add(data.getId());
            results.add(data.getTitle() + "\n"
                    + format.format(data.getTimestamp()) + "\n"
                    + data.getCategory() + "\n");
        }
        return results;
    }

    @Override
    public String getTitle() {
        return "現在有効なニュース";
    }
}
