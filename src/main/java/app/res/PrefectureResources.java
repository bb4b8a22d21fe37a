package app.res;

import jp.co.welrirel.android.emopar.R;

/**
 * The array resources of the prefecture and element keywords.
 */
public abstract class PrefectureResources {
    /** Arrays of season keyword string-arrays, each starting with its word. */
    public static final int seasonArray = R.array.element_season_keywords;
    /** Arrays of photo keyword string-arrays, each starting with its word; entries "word(n)". */
    public static final int photoArray = R.array.element_photo_keywords;
    /** Prefecture names that are never explored. */
    public static final int excludedPrefectures = R.array.excluded_prefectures;
    /** Words that are not categorized. */
    public static final int excludedWordsArrayId = R.array.element_excluded_words;
    /** Arrays of {word, speech text} string-arrays for photo elements. */
    public static final int speakArrayId = R.array.element_photo_speak;
}
