/*
 * Supplies recommended-TV variables from AppPreferences entries whose keys start with
 * "TvRecommendPlanner_KEY_". The constructor declares nine variables, and loadVariable maps each
 * requested key to one preference read that yields a Boolean judgement, a remaining-minute count,
 * a formatted start time or a reading. The title and category judges test stored text against the
 * dissmyWord values through containsAny, and the keyword reading prefers the reading found through
 * WordDao. A stored start time of 0 means no programme and yields null.
 */
package app.collector;

import android.content.Context;

import app.interests.WordDao;
import app.util.JapaneseText;
import settings.AppPreferences;

/**
 * おすすめテレビの番組やキーワードの情報を返すプロバイダ。
 */
public class RecommendTvProvider extends AbstractDataCollector {
    /**
     * Used for time formatting and the WordDao reading lookup in loadVariable.
     */
    private Context context;

    /**
     * @param context アプリケーションコンテキスト
     */
    public RecommendTvProvider(Context context) {
        this.context = context;

        // 番組タイトルに母数の文字列が含まれるか
        addVariable(ValueType.Boolean, "RecommendTvTitleJudge");

        // 番組カテゴリに母数の文字列が含まれるか
        addVariable(ValueType.Boolean, "RecommendTvCategoryJudge");

        // 新しい番組か
        addVariable(ValueType.Boolean, "RecommendTvIsNew");

        // 番組までの残時間（分）
        addVariable(ValueType.Number, "RecommendTvStartTime");

        // キーワードがあるか
        addVariable(ValueType.Boolean, "RecommendTvHasKeyword");

        // 番組タイトル（ふりがな）
        addVariable(ValueType.String, "RecommendTvTitleKana");

        // 番組カテゴリ
        addVariable(ValueType.String, "RecommendTvCategory");

        // 番組開始時刻の文字列
        addVariable(ValueType.String, "RecommendTvStartTimeString");

        // キーワード（ふりがな）
        addVariable(ValueType.String, "RecommendTvKeywordKana");
    }

    /**
     * 母数の文字列がいずれか一つでも含まれる場合にtrueになる判定を行う。
     *
     * @param src 判定対象の文字列
     * @param dissmyWord 母数
     * @return 母数の文字列がいずれか一つでも含まれる場合に true、そうでなければ false
     */
    private boolean containsAny(String src, String... dissmyWord) {
        // Stops at the first match; with no words it returns false, and an empty word matches any
        // text because String.contains("") is true.
        for (String word : dissmyWord) {
            if (src.contains(word)) {
                return true;
            }
        }

        return false;
    }

    /**
     * おすすめテレビの情報を返す。
     *
     * @param key 変数名
     * @param dissmyWord 母数
     */
    @Override
    void loadVariable(String key, String... dissmyWord) {

        AppPreferences preferences = AppPreferences.getInstance();

        if ("RecommendTvTitleJudge".equals(key)) {
            // 受信した番組タイトルに母数で指定した文字列が含まれるか判定する
            String title = preferences.getString("TvRecommendPlanner_KEY_PROGRAM_NAME");

            // A missing title stores a null judgement rather than false; the same holds for the
            // category below.
            if (title == null) {
                this.putBoolean(key, null, dissmyWord);
            } else {
                boolean isTitle = containsAny(title, dissmyWord);
                this.putBoolean(key, isTitle, dissmyWord);
            }
        } else if ("RecommendTvCategoryJudge".equals(key)) {
            // 受信した番組カテゴリに母数で指定した文字列が含まれるか判定する
            String category = preferences.getString("TvRecommendPlanner_KEY_CATEGORY_NAME");

            if (category == null) {
                this.putBoolean(key, null, dissmyWord);
            } else {
                boolean isCategory = containsAny(category, dissmyWord);
                this.putBoolean(key, isCategory, dissmyWord);
            }
        } else if ("RecommendTvIsNew".equals(key)) {
            boolean isNew = preferences.getBoolean("TvRecommendPlanner_KEY_IS_NEW_PROGRAM");
            this.putBoolean(key, isNew);
        } else if ("RecommendTvStartTime".equals(key)) {
            // 番組までの残時間（分）を返す。
            long startTime = preferences.getLong("TvRecommendPlanner_KEY_PROGRAM_START_TIME");

            // 0 is treated as no stored start time.
            if (startTime == 0) {
                this.putNumber(key, null);
            } else {
                // Example: a start 90 minutes and 30 seconds ahead is 5,430,000 ms, which divides
                // by 60,000 to 90; truncation toward zero gives 0 for a programme that began 30
                // seconds ago and -5 for one that began 5 minutes ago.
                long remaining = (startTime - System.currentTimeMillis()) / (60 * 1000);

                this.putNumber(key, (float) remaining);
            }
        } else if ("RecommendTvHasKeyword".equals(key)) {
            // キーワードがあるか判定する。
            String keyword = preferences.getString("TvRecommendPlanner_KEY_KEYWORD");
            // Only null counts as missing, so a stored empty keyword still reports true.
            this.putBoolean(key, keyword != null);
        } else if ("RecommendTvTitleKana".equals(key)) {
            // 番組タイトル（ふりがな）を返す。無い場合はnullを返す。
            String kana = preferences.getString("TvRecommendPlanner_KEY_PROGRAM_NAME_KANA");
            this.putString(key, kana);
        } else if ("RecommendTvCategory".equals(key)) {
            // 番組カテゴリのテキスト情報を返す。無い場合はnullを返す。
            String category = preferences.getString("TvRecommendPlanner_KEY_CATEGORY_NAME");
            this.putString(key, category);
        } else if ("RecommendTvStartTimeString".equals(key)) {
            // 番組開始時刻の文字列を返す。番組が見つからない場合はnullを返す。
            long startTime = preferences.getLong("TvRecommendPlanner_KEY_PROGRAM_START_TIME");

            if (startTime == 0) {
                this.putString(key, null);
            } else {
                String formatted = JapaneseText.formatTime(context, startTime);
                this.putString(key, formatted);
            }
        } else if ("RecommendTvKeywordKana".equals(key)) {
            // キーワード（ふりがな）を返す。無い場合はnullを返す。
            String keyword = preferences.getString("TvRecommendPlanner_KEY_KEYWORD");
            if (keyword == null) {
                // 設定されていない場合
                this.putString(key, null);
            } else {
                // キーワードのよみがなを取得し設定する。
                String speak = WordDao.getSpeak(context, keyword);
                // Without a dictionary reading the raw keyword is returned, so the result is null
                // only when no keyword is stored.
                if (speak == null) {
                    this.putString(key, keyword);
                } else {
                    // 辞書に登録されている
                    this.putString(key, speak);
                }
            }
        }
    }
}
