/*
 * Serves program-ranking variables from the FeedItem list stored under
 * "ProgramingRatingDataListKey". The area and date always come from the first item, while a title
 * is picked by the 1-based rank passed in options[0]. A null or empty list writes null for any
 * requested variable.
 */
package app.collector;

import android.text.format.DateFormat;

import java.util.ArrayList;

import epg.schedule.FeedItem;
import settings.AppPreferences;

/**
 * テレビ番組ランキングデータ群
 *
 */
public class AquosRankingProvider extends AbstractDataCollector {

	/**
	 * コンストラクタ
	 */
	public AquosRankingProvider() {
		// 番組タイトル
		addVariable(ValueType.String, "AquosRankingProgramTitle");
		// 番組エリア
		addVariable(ValueType.String, "AquosRankingProgramArea");
		// 番組日付
		addVariable(ValueType.String, "AquosRankingProgramDate");
	}

    /**
     * テレビ番組ランキングデータ群の更新
     *
     * @param variableName
     *            変数名
     */
    @Override
    void loadVariable(String variableName, String... options) {

        AppPreferences appPref = AppPreferences.getInstance();

        // The raw list is cast without a check, so each element must be a FeedItem.
        ArrayList<FeedItem> listData = (ArrayList) (appPref
                .getList("ProgramingRatingDataListKey"));

        if (listData != null && !listData.isEmpty()) {

            if ("AquosRankingProgramArea".equals(variableName)) {
                String area = listData.get(0).getArea();
                putString(variableName, area, options);
            } else if ("AquosRankingProgramDate".equals(variableName)) {
                long date = listData.get(0).getDate();
                // The stored epoch milliseconds are formatted as a date, e.g. a time on 5 March
                // 2021 gives "2021/03/05".
                String showDate = (String) DateFormat.format("yyyy/MM/dd", date);
                putString(variableName, showDate, options);
            } else {

                // options[0] must hold a numeric rank from 1 upward; rank "3" reads index 2.
                int ranking = Integer.parseInt(options[0]);

                int index = ranking - 1;

                // A rank beyond the list, e.g. rank 11 with 10 items, reports null rather than
                // throwing.
                if (index >= listData.size ()) {
                    putString(variableName, null, options);
                    return;
                }

                // Any other variable name with a valid rank writes nothing.
                if (variableName.equals("AquosRankingProgramTitle")) {
                    FeedItem item = listData.get (index);
                    String title = item.getTitle ();
                    putString(variableName, title, options);
                }
            }

        } else {

            putString(variableName, null, options);
        }
    }
}
