/*
 * Derives weighted search keywords from a stored element, choosing the method by the element's
 * category. createKeywords sends schedule-like titles to a pass that keeps the title and adds any
 * prefecture named next to a verb from VERB_KEYWORD_LIST. A home prefecture yields its full name
 * and its name without the suffix. Season and photo words are expanded from nested string-array
 * resources whose first entry matches the word. Every keyword carries the element's category, its
 * source word and a weight built from categoryWeight, so that one table sets the base for all
 * branches.
 */
package app.element;

import app.citycode.CityCodeExplorer;
import app.db.MyElementRepository;
import app.res.PrefectureResources;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.MyElementData;
import jp.co.welrirel.android.environment.db.data.MyElementKeyword;

public abstract class ElementKeywords {

    /**
     * Verbs that must appear in a schedule title, together with a prefecture name, before that
     * prefecture becomes a keyword; only the first verb found is acted on.
     */
    private static final java.util.List<String> VERB_KEYWORD_LIST = Arrays.asList("行く", "旅行", "向かう", "出張", "出かける");
    /**
     * Read from PrefectureResources when the class loads; a value of zero or less makes
     * createKeywordsFromArray return an empty list.
     */
    private static int SEASON_KEYWORD_ARRAY_ID = PrefectureResources.seasonArray;
    private static int PHOTO_KEYWORD_ARRAY_ID = PrefectureResources.photoArray;

    // Splits "word(n)" into the word and the number in parentheses
    private static String[] splitHonorific(String str) {
        // Uses the first '(' and the first ')' found, so "abc(3)" gives "abc" and "3", and any
        // text after ')' is dropped. Returns null when either bracket is absent, and the caller
        // then skips that entry.
        int parenStart = str.indexOf("(");
        int parenEnd = str.indexOf(")");
        if (parenStart >= 0 && parenEnd >= 0) {
            String[] parts = new String[2];
            parts[0] = str.substring(0, parenStart);
            parts[1] = str.substring(parenStart + 1, parenEnd);
            return parts;
        }
        return null;
    }

    /**
     * Returns null for any category not listed; generateKeywords then leaves the element's status
     * unchanged. "search" shares the schedule path but gets weight 80 instead of 90.
     */
    public static List createKeywords(Context context, MyElementData element) {
        String category = element.getCategory();
        switch (category) {
            case "emomemo":
            case "search":
            case "schedule":
                return createScheduleKeywords(context, element);
            case "homecountry":
                return createHomeCountryKeywords(element);
            case "season":
                return createSeasonKeywords(context, element);
            case "photo":
                return createPhotoKeywords(context, element);
            default:
                return null;
        }
    }

    private static List createHomeCountryKeywords(MyElementData element) {
        List keywords = new ArrayList();
        String word = element.getWord();
        if (word != null) {
            // The full name gets a quarter of the base weight by integer division: homecountry is
            // 60, so 60 * 25 / 100 = 15. The last argument is 2 here versus 1 for the shortened
            // form.
            MyElementKeyword kw1 = new MyElementKeyword(word, element.getCategory(), word, categoryWeight(element.getCategory()) * 25 / 100, 2);
            keywords.add(kw1);
            // Drops one trailing 都, 府 or 県 so the bare place name also matches. Any other name,
            // including one ending in 道, passes unchanged, and the second keyword then repeats the
            // first keyword's text at the full weight 60.
            String stripped = !word.endsWith("都") && !word.endsWith("府") && !word.endsWith("県") ? word
                    : word.substring(0, word.length() - 1);
            MyElementKeyword kw2 = new MyElementKeyword(stripped, element.getCategory(), word, categoryWeight(element.getCategory()), 1);
            keywords.add(kw2);
        }
        return keywords;
    }

    private static List createPhotoKeywords(Context context, MyElementData element) {
        return createKeywordsFromArray(context, element, PHOTO_KEYWORD_ARRAY_ID);
    }

    private static List createSeasonKeywords(Context context, MyElementData element) {
        return createKeywordsFromArray(context, element, SEASON_KEYWORD_ARRAY_ID);
    }

    private static List createKeywordsFromArray(Context context, MyElementData element, int resId) {
        List keywords = new ArrayList();
        String word = element.getWord();
        // Each entry of the outer typed array points to a string array whose first item is the
        // lookup key. The loop stops at the first sub-array whose key equals the element's word,
        // so a null word never matches and yields an empty list.
        if (resId > 0) {
            TypedArray array = context.getResources().obtainTypedArray(resId);
            for (int i = 0; i < array.length(); i++) {
                int subId = array.getResourceId(i, -1);
                if (subId > 0) {
                    String[] items = context.getResources().getStringArray(subId);
                    if (items.length >= 1) {
                        String first = items[0];
                        if (first != null && first.equals(word)) {
                            // The key itself is part of the iteration: for season it becomes a
                            // keyword at the base weight 55, while for photo it counts only if it
                            // carries a bracketed number.
                            for (String entry : items) {
                                if (PHOTO_KEYWORD_ARRAY_ID == resId) {
                                    String[] parts = splitHonorific(entry);
                                    if (parts != null) {
                                        MyElementKeyword kw = new MyElementKeyword(parts[0], element.getCategory(), word,
                                                categoryWeight(element.getCategory()) - 5 + Integer.valueOf(parts[1]).intValue(), 1);
                                        keywords.add(kw);
                                    }
                                } else {
                                    MyElementKeyword kw = new MyElementKeyword(entry, element.getCategory(), word, categoryWeight(element.getCategory()), 1);
                                    keywords.add(kw);
                                }
                            }
                            break;
                        }
                    }
                }
            }
            // Reached after the loop ends or breaks, releasing the typed array.
            array.recycle();
        }
        return keywords;
    }

    private static List createScheduleKeywords(Context context, MyElementData element) {
        List keywords = new ArrayList();
        String word = element.getWord();
        if (word != null) {
            // The whole title is always a keyword at the category weight, 90 for schedule and
            // emomemo and 80 for search.
            MyElementKeyword kw = new MyElementKeyword(word, element.getCategory(), word, categoryWeight(element.getCategory()), 1);
            keywords.add(kw);
            CityCodeExplorer explorer = CityCodeExplorer.getInstance(context);
            for (String prefName : explorer.getPrefectureNames().values()) {
                if (prefName != null) {
                    // Names ending in 道 are kept whole; every other prefecture name loses its last
                    // character before the containment test.
                    String stripped = prefName.endsWith("道") ? prefName : prefName.substring(0, prefName.length() - 1);
                    if (word.contains(stripped)) {
                        for (String verb : VERB_KEYWORD_LIST) {
                            if (word.contains(verb)) {
                                // The break after the first matching verb applies whether or not
                                // keywords were added, so each prefecture is tested once per
                                // title. When containsHonorificOrTitle returns true, nothing is
                                // added for that prefecture.
                                if (!MyElementRepository.containsHonorificOrTitle(stripped, word)) {
                                    // Each accepted prefecture adds two keywords: the full name at
                                    // 90 * 25 / 100 = 22 for a schedule title (integer division)
                                    // and the shortened name at the full 90. Several prefectures
                                    // in one title each add their own pair.
                                    MyElementKeyword kw2 = new MyElementKeyword(prefName, element.getCategory(), word, categoryWeight(element.getCategory()) * 25 / 100, 2);
                                    keywords.add(kw2);
                                    MyElementKeyword kw3 = new MyElementKeyword(stripped, element.getCategory(), word, categoryWeight(element.getCategory()), 1);
                                    keywords.add(kw3);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        return keywords;
    }

    /**
     * Base weights per category; any other category yields 0. A null category throws, as any
     * switch on a String does.
     */
    public static int categoryWeight(String category) {
        int weight = 0;
        switch (category) {
            case "emomemo":
            case "schedule":
                weight = 90;
                break;
            case "homecountry":
                weight = 60;
                break;
            case "search":
                weight = 80;
                break;
            case "season":
                weight = 55;
                break;
            case "photo":
                weight = 65;
                break;
            default:
                break;
        }
        return weight;
    }
}
