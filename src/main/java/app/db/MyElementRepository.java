/*
 * Static helpers read and write two content-provider tables through the ContentResolver: base
 * element rows at MyElement.URI_MYELEMENT_BASE, identified by WORD and CATEGORY, and keyword rows
 * at MyElement.URI_MYELEMENT_KEYWORD, whose PARENT and CATEGORY name a base element. Query methods
 * build selection strings with one ? per bound value, turn each cursor row into a MyElementData or
 * MyElementKeyword, and close the cursor. Base elements pass through attachSpeech, which sets a
 * spoken form for photo-category words from string-array resources. A keyword is only inserted
 * once its parent element exists, so elements must be added before their keywords.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.citycode.CityCodeExplorer;
import app.res.PrefectureResources;
import jp.co.welrirel.android.environment.db.contact.MyElement;
import jp.co.welrirel.android.environment.db.data.MyElementData;
import jp.co.welrirel.android.environment.db.data.MyElementKeyword;

/**
 * Only static members; being abstract, the class cannot be instantiated and serves as a holder for
 * these helpers.
 */
public abstract class MyElementRepository {

	/**
	 * 指定カテゴリのすべての言葉を削除する
	 * @param context
	 * @param category カテゴリ
	 */
	public static void deleteByCategory(Context context, String category) {
		// Removes rows from the base element table only; this method touches no keyword rows.
		context.getContentResolver().delete(MyElement.URI_MYELEMENT_BASE,
				"CATEGORY =?",
				new String[] { category });
	}
	
	public static void deleteByWordAndCategory(Context context, MyElementData data) {
		// WORD plus CATEGORY is the same pair that elementExists and updateElementStatus use to
		// identify one element.
		context.getContentResolver().delete(MyElement.URI_MYELEMENT_BASE,
				"WORD =? AND CATEGORY =?",
				new String[] { data.getWord(), data.getCategory() });
	}
	
	/**
	 * カテゴライズしない単語をリストから除外する<br/>
	 * （除外リストが空の場合は何もしないで返す）
	 * @param context
	 * @param words カテゴライズされた単語のリスト
	 * @return カテゴライズしない単語を除外したリスト
	 */
	public static List excludeListedWords(Context context, List words) {
		// An empty input is handed back as the same list object, not a copy.
		if (words.isEmpty()) {
			return words;
		}
		int excludedWordsArrayId = PrefectureResources.excludedWordsArrayId;
		String[] categorizingExcludedWordList = context.getResources().getStringArray(excludedWordsArrayId);
		List result = words;
		// With an empty exclusion array the input list itself is returned; only otherwise is a new
		// filtered list built, keeping input order.
		if (categorizingExcludedWordList != null && categorizingExcludedWordList.length != 0) {
			result = new ArrayList();
			for (Iterator iter = words.iterator(); iter.hasNext();) {
				// Each element must be a MyElementKeyword, or this cast throws ClassCastException.
				MyElementKeyword data = (MyElementKeyword)iter.next();
				List excludedWordList = Arrays.asList(categorizingExcludedWordList);
				// Matching is exact String equality, e.g. exclusions {"a","b"} and words a, c
				// leave only c.
				if (!excludedWordList.contains(data.getWord())) {
					result.add(data);
				}
			}
		}
		return result;
	}
	
	/**
	 * Splits a stored city code into its first two characters and the rest, e.g. "131016" becomes
	 * {"13", "1016"}; a code shorter than two characters throws StringIndexOutOfBoundsException.
	 */
	private static String[] splitCityCode(String combinedCityCode) {
		return new String[] { combinedCityCode.substring(0, 2), combinedCityCode.substring(2) };
	}
	
	// --------------------------- elements -----------------------------

	public static List getAllElements(Context context) {
		// With both filters null the selection stays null, so every base row is read.
		return queryElements(context, null, null);
	}
	
	public static List getElementsByWord(Context context, String word) {
		return queryElements(context, word, null);
	}
	
	/**
	 * Builds the WHERE clause from whichever filters are non-null and joins them with AND; for
	 * categories {"a","b"} and word "x" the selection is CATEGORY in (?,?) AND WORD = ? with
	 * arguments {"a","b","x"}.
	 */
	public static List queryElements(Context context, String word, String[] categories) {
		ContentResolver resolver = context.getContentResolver();
		
		String select = null;
		List selectArgs = new ArrayList();
		if (categories != null) {
			String[] tmp = new String[categories.length];
			Arrays.fill(tmp, "?");
			select = "CATEGORY in (" + TextUtils.join(",", tmp) + ")";
			selectArgs.addAll(Arrays.asList(categories));
		}
		if (word != null) {
			// Arguments are appended in the order their placeholders appear, which keeps the
			// binding aligned.
			select = select == null ? "WORD = ?" : (select + " AND WORD = ?");
			selectArgs.add(word);
		}
		String[] projection = new String[] { "WORD", "CATEGORY", "STATUS", "TIMELIMIT" };

		Cursor cursor = resolver.query(
				MyElement.URI_MYELEMENT_BASE,
				projection,
				select,
				(String[])selectArgs.toArray(new String[selectArgs.size()]),
				null);
		
		List list = new ArrayList();
		// A null cursor gives an empty list, not null.
		if (cursor == null) return list;

		while(cursor.moveToNext()) {
			String _word = cursor.getString(cursor.getColumnIndex("WORD"));
			String category = cursor.getString(cursor.getColumnIndex("CATEGORY"));
			int status = cursor.getInt(cursor.getColumnIndex("STATUS"));
			long timeLimit = cursor.getLong(cursor.getColumnIndex("TIMELIMIT"));
			MyElementData data = new MyElementData(_word, category, status, timeLimit);
			
			// Every row passes through attachSpeech, which only changes photo-category elements.
			data = attachSpeech(context, data);
			
			list.add(data);
		}
		cursor.close();
		
		return list;
	}
	
	public static List getElementsByCategories(Context context, String[] categories) {
		return queryElements(context, null, categories);
	}
	
	// --------------------------- keywords -----------------------------
	public static List getKeywordsByWordAndCategory(Context context, String word, String category) {
		// WORD is not in the projection, so the word argument is copied into each result; unlike
		// queryElements, a null cursor returns null rather than an empty list.
		ContentResolver resolver = context.getContentResolver();
		
		String where = "WORD =? AND CATEGORY =?";
		String[] selectionArgs = new String[] { word, category };
		String[] projection = new String[] { "PARENT", "WEIGHT", "TYPE", "CITY_CODE" };
		Cursor cur = resolver.query(MyElement.URI_MYELEMENT_KEYWORD, projection, where, selectionArgs, null);
		if (cur == null) return null;

		List list = new ArrayList();
		while (cur.moveToNext()) {
			String parent = cur.getString(cur.getColumnIndex("PARENT"));
			int weight = cur.getInt(cur.getColumnIndex("WEIGHT"));
			int type = cur.getInt(cur.getColumnIndex("TYPE"));
			String cityCode = cur.getString(cur.getColumnIndex("CITY_CODE"));
			// A non-null CITY_CODE is split and passed to the seven-argument constructor; rows
			// without one use the five-argument form.
			if (cityCode != null) {
				String[] split = splitCityCode(cityCode);
				list.add(new MyElementKeyword(word, category, parent, weight, type, split[0], split[1]));
			} else {				
				list.add(new MyElementKeyword(word, category, parent, weight, type));
			}
		}
		cur.close();
		
		return list;
	}
	
	/**
	 * Returns the keywords whose PARENT is this element's word in the same category, i.e. its
	 * children as stored by insertKeyword; null when the query gives no cursor.
	 */
	public static List getChildKeywords(Context context, MyElementData elem) {
		ContentResolver resolver = context.getContentResolver();
		
		String where = "CATEGORY =? AND PARENT =?";
		String[] selectionArgs = new String[] { elem.getCategory(), elem.getWord() };
		String[] projection = new String[] { "WORD", "CATEGORY", "PARENT", "WEIGHT", "TYPE", "CITY_CODE" };
		Cursor cur = resolver.query(MyElement.URI_MYELEMENT_KEYWORD, projection, where, selectionArgs, null);
		if (cur == null) return null;

		List list = new ArrayList();
		while (cur.moveToNext()) {
			String word = cur.getString(cur.getColumnIndex("WORD"));
			String category = cur.getString(cur.getColumnIndex("CATEGORY"));
			String parent = cur.getString(cur.getColumnIndex("PARENT"));
			int weight = cur.getInt(cur.getColumnIndex("WEIGHT"));
			int type = cur.getInt(cur.getColumnIndex("TYPE"));
			String cityCode = cur.getString(cur.getColumnIndex("CITY_CODE"));
			if (cityCode != null) {
				String[] split = splitCityCode(cityCode);
				list.add(new MyElementKeyword(word, category, parent, weight, type, split[0], split[1]));
			} else {				
				list.add(new MyElementKeyword(word, category, parent, weight, type));
			}
		}
		cur.close();
		
		return list;
	}
	
	public static List getKeywordsByType(Context context, int type) {
		return queryKeywords(context, null, type, null);
	}
	
	public static List getKeywordsByCategories(Context context, String[] categories) {
		// -1 switches off the type filter in queryKeywords, and a null isCityCode leaves CITY_CODE
		// unconstrained.
		return queryKeywords(context, categories, -1, null);
	}

	/**
	 * Filters join with AND: an IN list for categories, TYPE = ? only when type is 0 or more, and
	 * CITY_CODE IS NOT NULL for true or IS NULL for false. For categories {"a"}, type 2 and false:
	 * CATEGORY in (?) AND TYPE = ? AND CITY_CODE IS NULL with arguments {"a","2"}.
	 */
	public static List queryKeywords(Context context, String[] categories, int type, Boolean isCityCode) {
		ContentResolver resolver = context.getContentResolver();
		
		String select = null;
		List selectArgs = new ArrayList();
		if (categories != null) {
			String[] tmp = new String[categories.length];
			Arrays.fill(tmp, "?");
			select = "CATEGORY in (" + TextUtils.join(",", tmp) + ")";
			Collections.addAll(selectArgs, categories);
		}
		if (type > -1) {
			select = select == null ? "TYPE = ?" : (select  + " AND TYPE = ?");
			selectArgs.add(String.valueOf(type));
		}
		if (isCityCode != null) {
			// IS NULL and IS NOT NULL take no bound value, so nothing is added to selectArgs here.
			String sign = isCityCode ? "NOT NULL" : "NULL";
			select = select == null ? ("CITY_CODE IS " + sign) : (select  + " AND CITY_CODE IS " + sign);
		}
		String[] projection = new String[] { "WORD", "CATEGORY", "PARENT", "WEIGHT", "TYPE", "CITY_CODE" };
		Cursor cur = resolver.query(MyElement.URI_MYELEMENT_KEYWORD,
				projection, select, (String[])selectArgs.toArray(new String[selectArgs.size()]), null);
		
		List list = new ArrayList();
		if (cur == null) return list;

		while (cur.moveToNext()) {
			String word = cur.getString(cur.getColumnIndex("WORD"));
			String category = cur.getString(cur.getColumnIndex("CATEGORY"));
			String parent = cur.getString(cur.getColumnIndex("PARENT"));
			int weight = cur.getInt(cur.getColumnIndex("WEIGHT"));
			int elementType = cur.getInt(cur.getColumnIndex("TYPE"));
			String cityCode = cur.getString(cur.getColumnIndex("CITY_CODE"));
			if (cityCode != null) {
				String[] split = splitCityCode(cityCode);
				list.add(new MyElementKeyword(word, category, parent, weight, elementType, split[0], split[1]));
			} else {				
				list.add(new MyElementKeyword(word, category, parent, weight, elementType));
			}
		}
		cur.close();
		
		return list;
	}

	/**
	 * Matches the keyword's PARENT against WORD within its CATEGORY and uses only the first row;
	 * null when there is no row or no cursor.
	 */
	public static MyElementData getElementOfKeyword(Context context, MyElementKeyword keyword) {
		ContentResolver resolver = context.getContentResolver();
		
		String where = "WORD =? AND CATEGORY =?";
		String[] selectionArgs = new String[] { keyword.getParent(), keyword.getCategory() };
		// A null projection asks for all columns, from which STATUS and TIMELIMIT are read.
		Cursor cur = resolver.query(MyElement.URI_MYELEMENT_BASE, null, where, selectionArgs, null);
		if (cur == null) return null;

		MyElementData elem = null;
		if (cur.moveToNext()) {
			String word = cur.getString(cur.getColumnIndex("WORD"));
			String category = cur.getString(cur.getColumnIndex("CATEGORY"));
			int status = cur.getInt(cur.getColumnIndex("STATUS"));
			long timeLimit = cur.getLong(cur.getColumnIndex("TIMELIMIT"));
			elem = new MyElementData(word, category, status, timeLimit);
			
			elem = attachSpeech(context, elem);
		}
		cur.close();
		
		return elem;
	}

	/**
	 * Existence is decided by the row count of a one-column query; a null cursor counts as absent.
	 */
	private static boolean elementExists(Context context, MyElementData element) {
		ContentResolver resolver = context.getContentResolver();
		
		String where = "WORD =? AND CATEGORY =?";
		String[] selectionArgs = new String[] { element.getWord(), element.getCategory() };
		String[] projection = new String[] { "WORD" };
		Cursor cur = resolver.query(MyElement.URI_MYELEMENT_BASE, projection, where, selectionArgs, null);
		if (cur == null) return false;

		boolean isExist = cur.getCount() > 0;
		cur.close();
		
		return isExist;
	}

	/**
	 * A keyword counts as present only when WORD, CATEGORY, PARENT and TYPE all match; WEIGHT and
	 * CITY_CODE are not compared, so the same word under another parent or type is a separate row.
	 */
	private static boolean keywordExists(Context context, MyElementKeyword keyword) {
		ContentResolver resolver = context.getContentResolver();

		String where = "WORD =? AND "
				+ "CATEGORY =? AND "
				+ "PARENT =? AND "
				+ "TYPE =?";
		String[] selectionArgs = new String[] { keyword.getWord(), keyword.getCategory(), keyword.getParent(), String.valueOf(keyword.getType()) };
		String[] projection = new String[] { "WORD" };
		Cursor cur = resolver.query(MyElement.URI_MYELEMENT_KEYWORD, projection, where, selectionArgs, null);
		if (cur == null) return false;

		boolean isExist = cur.getCount() > 0;
		cur.close();
		
		return isExist;
	}
	
	/**
	 * True when affiliation contains key followed by an honorific, by a job title or its 副 form,
	 * or next to a company-type marker on either side; for key "営業" and affiliation "営業部長" the
	 * title loop matches. A null key or affiliation gives false.
	 */
	public static boolean containsHonorificOrTitle(String key, String affiliation) {
		List<String> honorificList = new ArrayList<String>(Arrays.asList(new String[]{ "さん", "くん", "君", "氏", "様", "さま", "殿" }));
		List<String> jobTitleList = new ArrayList<String>(Arrays.asList(new String[] { "担当", "主任", "主事", "主査", "技師", "主任技師","リーダー", "係長", "参事", "課長", "次長", "部長", "事業部長", "本部長", "社長", "専務", "常務", "取締役", "執行役", "会長", "CEO", "COO", "大臣", "先生" }));
		// Plain 社 is in this list, so 社 directly before or after key is enough, e.g. key "A" in
		// "A社".
		List<String> corpTypeList = new ArrayList<String>(Arrays.asList(new String[] { "(株)", "株式会社", "有限会社", "社" }));
		
		if (key == null || affiliation == null) return false;

		// 「key」＋「さん」 や 「key」＋「主査」 で文字列が存在すれば true
		for (String str : honorificList) {
			if (affiliation.contains(key + str)) return true;
		}
		for (String str : jobTitleList) {
			// Prefixing 副 lets deputy titles such as 副部長 match as well.
			if (affiliation.contains(key + str) || affiliation.contains(key + "副" + str)) return true;
		}
		for (String str : corpTypeList) {
			if (affiliation.contains(key + str) || affiliation.contains(str + key)) return true;
		}
		return false;
	}

	public static void insertElementIfAbsent(Context context, MyElementData element) {
		// すでに存在する組み合わせの場合は insert しない
		if (elementExists(context, element)) return;
		
		ContentResolver resolver = context.getContentResolver();
		
		// STATUS is not written here; updateElementStatus sets it later by the same WORD and
		// CATEGORY pair.
		ContentValues values = new ContentValues();
		values.put("WORD", element.getWord());
		values.put("CATEGORY", element.getCategory());
		values.put("TIMELIMIT", element.getTimeLimit());
		resolver.insert(MyElement.URI_MYELEMENT_BASE, values);
	}
	
	/**
	 * Changes only STATUS on rows matching the element's WORD and CATEGORY; when none match,
	 * nothing is written.
	 */
	public static void updateElementStatus(Context context, MyElementData element, int status) {
		ContentResolver resolver = context.getContentResolver();
		
		ContentValues values = new ContentValues();
		values.put("STATUS", status);
		resolver.update(MyElement.URI_MYELEMENT_BASE, values, "WORD =? AND CATEGORY =?", new String[] { element.getWord(), element.getCategory() });
	}

	public static void insertKeyword(Context context, MyElementKeyword keyword) {
		// The duplicate check runs before the parent check; either one returns silently, so a
		// keyword whose parent element is absent is dropped without notice.
		if (keywordExists(context, keyword)) return;
		
		// 親が存在しない場合は insert しない
		if (!elementExists(context, new MyElementData(keyword.getParent(), keyword.getCategory()))) return;
		
		ContentResolver resolver = context.getContentResolver();
		
		ContentValues values = new ContentValues();
		values.put("WORD", keyword.getWord());
		values.put("CATEGORY", keyword.getCategory());
		values.put("PARENT", keyword.getParent());
		values.put("WEIGHT", keyword.getWeight());
		values.put("TYPE", keyword.getType());
		
		// The code is looked up by the keyword's word and stored only when found and when the
		// parent text does not show the word with an honorific, title or company marker; stored
		// codes are later split by splitCityCode.
		String cityCode = CityCodeExplorer.getInstance(context).getCityCodeKey(keyword.getWord());
		if (cityCode != null) {
			// 人物対応
			if (!containsHonorificOrTitle(keyword.getWord(), keyword.getParent())) {
				values.put("CITY_CODE", cityCode);
			}
		}
		
		resolver.insert(MyElement.URI_MYELEMENT_KEYWORD, values);
	}
	
	private static MyElementData attachSpeech(Context context, MyElementData elem) {
		// Only photo-category elements are changed; a non-positive array id means no resource is
		// set and the element comes back unchanged.
		if (!"photo".equals(elem.getCategory())) return elem;

		int arrayId = PrefectureResources.speakArrayId;
		if (arrayId <= 0) return elem;

		TypedArray type = context.getResources().obtainTypedArray(arrayId);
		// Each entry of the typed array points to a two-item string array of word and spoken form;
		// when the first item equals the element's word, the second becomes its speech, and a
		// later matching pair overwrites an earlier one.
		for (int i = 0; i < type.length(); i++) {
			int pairId = type.getResourceId(i, -1);
			if (pairId > 0) {
				String[] pair = context.getResources().getStringArray(pairId);
				// Pairs that are not exactly two long or hold a null are skipped.
				if (pair.length != 2) continue;
				if (pair[0] != null && pair[1] != null) {
					if (pair[0].equals(elem.getWord())) {
						elem.setSpeak(pair[1]);
					}
				}
			}
		}
		// The TypedArray is recycled only after the loop, since it cannot be read once recycled.
		type.recycle();
		// The same object passed in is returned, now possibly holding a speech value.
		return elem;
	}
}
