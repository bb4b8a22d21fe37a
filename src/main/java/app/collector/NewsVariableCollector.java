/*
 * Derives news-speech variables from the NewsRecord stored in AppPreferences. They cover title and
 * summary text, flags for their presence, a grouped category, the user interest keyword with its
 * dictionary data, and details of a linked MyElement. Every loadVariable call first picks the
 * store key from DeviceCapabilities.isEnabled(), reads the record, and then switches on the
 * requested key; a null record makes string keys null and boolean keys false. Keyword data comes
 * from WordDao and element data from MyElementRepository, both looked up by the record's speak
 * interest, while the related-news keys read a separate stored record.
 */
package app.collector;

import android.content.Context;

import java.util.List;

import app.db.MyElementRepository;
import app.db.NewsInterestsCalculator;
import app.device.DeviceCapabilities;
import app.format.DateFormatter;
import app.interests.ParcelableRecord;
import app.interests.WordDao;
import category.ResourceKeys;
import jp.co.welrirel.android.environment.db.data.MyElementKeyword;
import jp.co.welrirel.android.environment.db.data.NewsRecord;
import jp.co.welrirel.android.systemwrapper.EditionUtility;
import settings.AppPreferences;

class NewsVariableCollector extends AbstractDataCollector {

    private final Context context;

    NewsVariableCollector(final Context context) {

        this.context = context;

        // Presence and IsName flags are booleans, but NewsHasUserKeyword and NewsHasMyTopic are
        // strings because they carry codes rather than true or false.
        addVariable(ValueType.String, "NewsTitle");
        addVariable(ValueType.String, "NewsSummary");
        addVariable(ValueType.String, "NewsUserKeyword");
        addVariable(ValueType.String, "OreparBaseKeyword");
        addVariable(ValueType.String, "NewsHasUserKeyword");
        addVariable(ValueType.Boolean, "NewsHasSummary");
        addVariable(ValueType.Boolean, "NewsHasTitleKana");
        addVariable(ValueType.Boolean, "OreparBaseKeywordIsName");
        addVariable(ValueType.Boolean, "NewsUserKeywordIsName");
        addVariable(ValueType.Boolean, "NewsSummaryIsName");
        addVariable(ValueType.String, "NewsCategory");
        addVariable(ValueType.String, "NewsMyElement");
        addVariable(ValueType.String, "NewsMyElementKeyword");
        addVariable(ValueType.String, "NewsMyElementDay");
        addVariable(ValueType.String, "NewsHasMyTopic");
        addVariable(ValueType.String, "RelatedNewsTitle");
        addVariable(ValueType.String, "RelatedNewsSummary");
    }

    @Override
    void loadVariable(final String key, final String... args) {

        // The record is reread on every call, so values track whatever was last saved under the
        // chosen key.
        final String storeKey = DeviceCapabilities.isEnabled() ? "NewsRecordKey" : "NewsSpeakRecordKey";
        // The stored object is cast to NewsRecord; a null result leaves speakRecord null, and each
        // case checks for that.
        final NewsRecord speakRecord = (NewsRecord) AppPreferences.getInstance().getObject(storeKey);
        switch (key) {
            case "NewsTitle":
                putString(key, speakRecord != null ? speakRecord.getSpeakOverview() : null);
                break;
            case "NewsSummary":
                putString(key, speakRecord != null ? speakRecord.getSpeakPreWord() : null);
                break;
            case "NewsCategory":
                if (speakRecord != null) {
                    final String category = speakRecord.getCategory();
                    String retCategory = null;
                    // The first group in categoryGroups that contains the record's category
                    // supplies its first entry. For example, with groups {A, B} and {C, D},
                    // category D stores C, and a category found in no group stores null.
                    for (final String[] categories : ResourceKeys.categoryGroups) {
                        if (retCategory == null) {
                            for (final String cat : categories) {
                                if (cat.equals(category)) {
                                    retCategory = categories[0];
                                    break;
                                }
                            }
                        } else {
                            // Once a match is found the outer loop stops, so later groups are
                            // never searched.
                            break;
                        }

                    }
                    putString(key, retCategory);
                } else {
                    putString(key, null);
                }
                break;
            case "NewsUserKeyword":
                // A null record and a null interest both store null without calling WordDao.
                putString(key,
                        speakRecord != null
                                ? speakRecord.getSpeakInterest() != null
                                ? WordDao.getSpeak(context, speakRecord.getSpeakInterest())
                                : null
                                : null);
                break;
            case "OreparBaseKeyword":

                if (speakRecord != null) {
                    String keyword = null;
                    final String interest = speakRecord.getSpeakInterest();
                    if (interest != null) {
                        // Only the first word record is used, and only when its index is positive;
                        // its name then loads the entry whose subtitle becomes the keyword.
                        final List edit = WordDao.loadByWord(context, interest);
                        if (edit.size() > 0
                                && ((ParcelableRecord) edit.get(0)).getIndex() > 0) {

                            final ParcelableRecord record =
                                    WordDao.loadEntry(context,
                                            ((ParcelableRecord) edit.get(0)).getName());
                            // No entry, an empty list or a non-positive index all leave keyword
                            // null.
                            if (record != null) {
                                keyword = record.getSubtitle();
                            }
                        }
                    }
                    putString(key, keyword);
                } else {
                    putString(key, null);
                }
                break;
            case "NewsMyElement":
                if (speakRecord != null) {

                    final String interest = speakRecord.getSpeakInterest();
                    final int category = speakRecord.getMyElementCategory();
                    // The interest and the category name derived from the record's MyElement
                    // category select the matching keywords, and only the first one is used.
                    final List keywords
                            = MyElementRepository.getKeywordsByWordAndCategory(context,
                            interest,
                            NewsInterestsCalculator.categoryName(category));
                    if (keywords.size() > 0) {

                        putString(key, MyElementRepository.getElementOfKeyword(context,
                                (MyElementKeyword) keywords.get(0)).getSpeak());
                    } else {

                        putString(key, null);
                    }
                } else {
                    putString(key, null);
                }
                break;
            case "NewsMyElementKeyword":
                if (speakRecord != null) {

                    // This keyword variable is the raw interest string, null when the record has
                    // none.
                    putString(key, speakRecord.getSpeakInterest());
                } else {

                    putString(key, null);
                }
                break;
            case "NewsMyElementDay":
                if (speakRecord != null) {

                    final String interest = speakRecord.getSpeakInterest();
                    final int category = speakRecord.getMyElementCategory();
                    final List keywords
                            = MyElementRepository.getKeywordsByWordAndCategory(context,
                            interest,
                            NewsInterestsCalculator.categoryName(category));
                    if (keywords.size() > 0) {

                        // The element's time limit, if set, is formatted with DateFormatter. An
                        // absent limit, no keywords or no record stores null.
                        final Long timeLimit = MyElementRepository.getElementOfKeyword(context,
                                (MyElementKeyword) keywords.get(0)).getTimeLimit();
                        if (timeLimit != null) {

                            putString(key, DateFormatter.format(timeLimit));
                        } else {

                            putString(key, null);
                        }
                    } else {

                        putString(key, null);
                    }
                } else {
                    putString(key, null);
                }
                break;
            case "NewsHasSummary":
                // This is true only when the record exists and has a non-null pre-word, the same
                // value NewsSummary would store.
                if ((speakRecord != null ? speakRecord.getSpeakPreWord() : null) != null) {
                    putBoolean(key, true);
                } else {
                    putBoolean(key, false);
                }
                break;
            case "NewsHasTitleKana":
                // This applies the same test to the overview that NewsTitle stores.
                if ((speakRecord != null ? speakRecord.getSpeakOverview() : null) != null) {
                    putBoolean(key, true);
                } else {
                    putBoolean(key, false);
                }
                break;
            case "NewsHasMyTopic":
                if (speakRecord != null) {

                    // The MyElement category number is stored as its decimal string.
                    putString(key, String.valueOf(speakRecord.getMyElementCategory()));
                } else {
                    putString(key, null);
                }
                break;
            case "NewsSummaryIsName":
                // A word type of exactly 1 sets true; any other type, or no record, sets false.
                if (speakRecord != null && speakRecord.getWordType() == 1) {
                    putBoolean(key, true);
                } else {
                    putBoolean(key, false);
                }
                break;
            case "NewsUserKeywordIsName":

                boolean hasKeywordName = false;
                if (speakRecord != null) {
                    final String interest = speakRecord.getSpeakInterest();
                    // Here the word type comes from WordDao for the interest rather than from the
                    // record itself.
                    if (interest != null && WordDao.getWordType(context, interest) == 1) {

                        hasKeywordName = true;
                    }
                }
                if (hasKeywordName) {
                    putBoolean(key, true);
                } else {
                    putBoolean(key, false);
                }
                break;
            case "OreparBaseKeywordIsName":

                boolean isName = false;
                if (speakRecord != null) {
                    final String interest = speakRecord.getSpeakInterest();
                    if (interest != null) {
                        // This uses the same lookup chain as OreparBaseKeyword, and the result is
                        // true only when that entry's count is exactly 1.
                        final List wordRecords = WordDao.loadByWord(context, interest);
                        if (wordRecords.size() > 0
                                && ((ParcelableRecord) wordRecords.get(0)).getIndex() > 0) {

                            final ParcelableRecord record =
                                    WordDao.loadEntry(context,
                                            ((ParcelableRecord) wordRecords.get(0)).getName());
                            if (record != null && record.getCount() == 1) {
                                isName = true;
                            }
                        }
                    }
                }
                if (isName) {
                    putBoolean(key, true);
                } else {
                    putBoolean(key, false);
                }
                break;
            case "NewsHasUserKeyword":

                // Result codes: with no interest, the value is "1" on the Nfp or Lite editions and
                // "0" otherwise. With known words, it is "2" if any word has a null extra, else
                // "1". With no words, it is "0" for MyElement category 10000, "1" when
                // debugForceSpeakNews is set, and null otherwise.
                if (speakRecord != null) {

                    final String interest = speakRecord.getSpeakInterest();
                    if (interest == null) {

                        if (EditionUtility.isNfpEdition(context)
                                || EditionUtility.isLiteEdition(context)) {

                            putString(key, "1");
                        } else {

                            putString(key, "0");
                        }
                        // It returns directly because the edition alone decides the value, with no
                        // word lookup.
                        return;
                    }
                    final List wordList = WordDao.loadByWord(context, interest);
                    if (wordList.size() > 0) {

                        boolean hasValidWord = false;
                        for (final Object word : wordList) {

                            // One word with a null extra is enough, so the loop stops at the first
                            // one.
                            if (((ParcelableRecord) word).getExtra() == null) {
                                hasValidWord = true;
                                break;
                            }
                        }
                        if (hasValidWord) {

                            putString(key, "2");
                        } else {

                            putString(key, "1");
                        }
                    } else if (speakRecord.getMyElementCategory() == 10000) {

                        putString(key, "0");
                    } else {

                        // debugForceSpeakNews lets a record with no matching words and another
                        // category still report "1".
                        if (AppPreferences.getInstance().getBoolean("debugForceSpeakNews")) {

                            putString(key, "1");
                        } else {

                            putString(key, null);
                        }
                    }
                } else {
                    putString(key, null);
                }
                break;
            case "RelatedNewsTitle":
            case "RelatedNewsSummary":
                // Related news comes from its own stored record, independent of the
                // device-dependent store key chosen above.
                final NewsRecord relatedSpeakRecord = (NewsRecord) AppPreferences.getInstance().getObject("RelatedNewsSpeakRecordKey");
                String relatedNewsTitle = null;
                String relatedNewsSummary = null;
                if (relatedSpeakRecord != null) {
                    relatedNewsTitle = relatedSpeakRecord.getSpeakOverview();
                    relatedNewsSummary = relatedSpeakRecord.getSpeakPreWord();
                }
                // Both related keys are written on every request for either one, and both are null
                // when no related record is stored.
                putString("RelatedNewsTitle", relatedNewsTitle);
                putString("RelatedNewsSummary", relatedNewsSummary);
                break;
            default:
                break;
        }
    }
}
