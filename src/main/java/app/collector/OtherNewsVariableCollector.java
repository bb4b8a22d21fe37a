/*
 * Derives the title, summary, presence flags and grouped category for the secondary news item
 * stored in AppPreferences under NewsSpeakRecordOtherKey. Each loadVariable call rereads that
 * record and answers one key through an if-else chain. A missing record yields null strings and
 * false flags.
 */
package app.collector;

import android.content.Context;

import category.ResourceKeys;
import jp.co.welrirel.android.environment.db.data.NewsRecord;
import settings.AppPreferences;

class OtherNewsVariableCollector extends AbstractDataCollector {

    private final Context context;

    OtherNewsVariableCollector(Context context) {
        this.context = context;

        addVariable(ValueType.String, "NewsTitleOther");
        addVariable(ValueType.String, "NewsSummaryOther");
        addVariable(ValueType.Boolean, "NewsHasSummaryOther");
        addVariable(ValueType.Boolean, "NewsHasTitleKanaOther");
        addVariable(ValueType.String, "NewsCategoryOther");
    }

    @Override
    void loadVariable(String key, String... args) {

        // Unlike in NewsVariableCollector, the store key here is fixed and does not depend on
        // DeviceCapabilities.
        final NewsRecord speakRecord = (NewsRecord) AppPreferences.getInstance().getObject("NewsSpeakRecordOtherKey");

        if (key.equals("NewsTitleOther")) {

            putString(key, speakRecord != null ? speakRecord.getSpeakOverview() : null);
        } else if (key.equals("NewsSummaryOther")) {

            putString(key, speakRecord != null ? speakRecord.getSpeakPreWord() : null);
        } else if (key.equals("NewsHasSummaryOther")) {

            // This is true only when the record exists and its pre-word is non-null.
            if ((speakRecord != null ? speakRecord.getSpeakPreWord() : null) != null) {
                putBoolean(key, true);
            } else {
                putBoolean(key, false);
            }
        } else if (key.equals("NewsHasTitleKanaOther")) {

            if ((speakRecord != null ? speakRecord.getSpeakOverview() : null) != null) {
                putBoolean(key, true);
            } else {
                putBoolean(key, false);
            }
        } else if (key.equals("NewsCategoryOther")) {
            String retCategory = null;
            if (speakRecord != null) {
                final String category = speakRecord.getCategory();
                // The first group in categoryGroups that contains the category supplies its first
                // entry. For example, category D with groups {A, B} and {C, D} stores C, while no
                // match or no record stores null.
                for (final String[] strings : ResourceKeys.categoryGroups) {
                    if (retCategory == null) {
                        for (String string : strings) {
                            if (string.equals(category)) {
                                retCategory = strings[0];
                                break;
                            }
                        }

                    } else {
                        // After a match the outer loop stops at the next group.
                        break;
                    }
                }
            }
            putString(key, retCategory);
        }
    }
}
