/*
 * Serves TV settings: genre names and enable switches by 1-based genre index, and the default
 * ranking area. That area comes from stored settings or is derived from the prefecture code of the
 * home record or the last location. Three parallel lists share one order, so index 1 selects the
 * first key, the first English name and the first Japanese label alike.
 */
package app.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.citycode.CityCodeExplorer;
import app.util.JapaneseText;
import jp.co.welrirel.android.environment.db.data.CityCodeData;
import jp.co.welrirel.android.environment.db.data.LandmarkData;

public abstract class TvAreaHelper {
	private static final List genreKeys = Arrays
			.asList("tv_genre_news", "tv_genre_culture ", "tv_genre_wideshow",
					"tv_genre_music", "tv_genre_dorama", "tv_genre_variety",
					"tv_genre_anime", "tv_genre_movie", "tv_genre_sports",
					"tv_genre_kids", "tv_genre_other");
	/**
	 * genreNames and genreLabels must keep the same order and length as genreKeys, since all three
	 * are read with index - 1.
	 */
	private static final List genreNames = Arrays.asList("News", "Culture",
			"Wideshow", "Music", "Dorama", "Variety", "Anime", "Movie",
			"Sports", "Kids", "Other");
	private static final List genreLabels = Arrays.asList("ニュース/報道",
			"教育/教養/趣味", "情報/ﾜｲﾄﾞｼｮｰ", "音楽", "ドラマ", "バラエティー", "アニメ", "映画",
			"スポーツ", "キッズ", "その他");

	/**
	 * Maps a two-digit prefecture code string to an area name; several codes share one area, and
	 * codes not listed give null.
	 */
	public static final HashMap areaByPrefCode;
	static {
		areaByPrefCode = new HashMap();
		areaByPrefCode.put("01", "hokkaido");
		areaByPrefCode.put("04", "miyagi");
		areaByPrefCode.put("07", "fukushima");

		areaByPrefCode.put("08", "kantou");
		areaByPrefCode.put("09", "kantou");
		areaByPrefCode.put("10", "kantou");
		areaByPrefCode.put("11", "kantou");
		areaByPrefCode.put("12", "kantou");
		areaByPrefCode.put("13", "kantou");
		areaByPrefCode.put("14", "kantou");

		areaByPrefCode.put("15", "niigata");

		areaByPrefCode.put("21", "chukyo");
		areaByPrefCode.put("23", "chukyo");
		areaByPrefCode.put("24", "chukyo");

		areaByPrefCode.put("22", "shizuoka");

		areaByPrefCode.put("25", "kansai");
		areaByPrefCode.put("26", "kansai");
		areaByPrefCode.put("27", "kansai");
		areaByPrefCode.put("28", "kansai");
		areaByPrefCode.put("29", "kansai");
		areaByPrefCode.put("30", "kansai");

		areaByPrefCode.put("33", "okayama");
		areaByPrefCode.put("37", "okayama");

		areaByPrefCode.put("34", "hiroshima");

		areaByPrefCode.put("40", "fukuoka");
	}

	public static String getGenreName(Context context, int index) {
		final List labels = JapaneseText.isJapaneseLocale() ? genreLabels
				: genreNames;

		// Valid indexes run from 1 to the list size: index 1 gives "News" or "ニュース/報道" by locale,
		// while 0 or 12 give null.
		return ((index > 0) && (index <= labels.size())) ? (String) labels
				.get(index - 1) : null;
	}

	private static String getCurrentPrefCode(Context context) {
		// The home record takes precedence. The last location is used only when no home record
		// exists, not when the home's city is missing from the cache.
		LandmarkData data = HomesDao.getHomeRecord(context);

		String result = null;
		if (data != null) {
			Location location = data.getLocation();
			CityCodeData city = CityCodeExplorer.getInstance(context)
					.getCachedCity(location);
			// The result stays null when no city is cached for that location.
			if (city != null) {
				result = city.getPrefCode();
			}
		} else {
			CityCodeData city = CityCodeExplorer.getInstance(context)
					.getCachedCity(LocationDb.getLastLocation(context));
			if (city != null) {
				result = city.getPrefCode();
			}
		}

		return result;
	}

	public static String getPrefCode(Context context) {
		return getCurrentPrefCode(context);
	}

	public static String getDefaultRankingArea(Context context) {
		String area = SharedDataStore.getString(context, "default_tv_area_"
				+ "rankingarea", null);

		// "auto" or an unset value means the area is derived; any other stored string is returned
		// as it is.
		if ((area == null) || (TextUtils.equals(area, "auto"))) {
			String prefCode = getPrefCode(context);

			// For prefecture code "13" this gives "kantou"; an unmapped or null code gives null.
			area = (String) areaByPrefCode.get(prefCode);
		}

		return area;
	}

	public static boolean isGenreEnabled(Context context, int index) {
		String prefKey = ((index > 0) && (index <= genreKeys.size())) ? (String) genreKeys
				.get(index - 1) : null;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Out-of-range indexes give false. A genre whose key has never been set counts as enabled,
		// because the default is true.
		return (prefKey != null) && (prefs.getBoolean(prefKey, true));
	}

	public static void setDefaultArea(Context context, String area) {
		SharedDataStore.putString(context, "default_tv_area_area", area);
	}

	public static void setDefaultRankingArea(Context context, String area) {
		// Writes the same key that getDefaultRankingArea reads, so storing "auto" switches back to
		// derivation.
		SharedDataStore.putString(context, "default_tv_area_rankingarea", area);
	}
}
