package app.gourmet

import jp.co.welrirel.android.emopar.R

/**
 * The genre pools that GourmetRecommendation picks a search genre from, by the hour it is given:
 * 10 to 14 (lunch), 15 to 19 (afternoon) and any other hour.
 */
internal object GourmetResourceIds {
    val genres10To15 = R.array.gourmet_genres_10_to_15
    val genres15To20 = R.array.gourmet_genres_15_to_20
    val genresOther = R.array.gourmet_genres_other
}
