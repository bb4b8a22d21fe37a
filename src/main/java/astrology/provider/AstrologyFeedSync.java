/*
 * Downloads an astrology feed, parses it into a class-wide SparseArray of ContentValues, and
 * replaces the astrology provider table with those rows. fetchAndSave is the entry point: it
 * resolves the URL with getFeedUrl, requests it through CertHttpClient, runs parseFeed on the
 * stream, closes the stream, and then calls saveData. parseFeed fills the static itemValues field
 * and saveData reads it, so the two must run in that order, and concurrent calls would share one
 * buffer. The result is 0 on success, the request's non-zero length value when the request reports
 * one, and -4 for a missing stream, a parse or validation failure, a wrong item count or an
 * SQLException.
 */
package astrology.provider;

import api.CertHttpClient;
import api.Logger2;
import api.ProviderUris;
import api.StreamData;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.SparseArray;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class AstrologyFeedSync {
    /**
     * Parsed rows keyed 0, 1, 2 and so on, in the order their item elements close; parseFeed
     * replaces it with a new array, and saveData reads it.
     */
    private static SparseArray itemValues;

    // XMLから占いデータを取得し、一時保存する
    // パラメータに、XMLデータのストリームを指定する
    // コレクション型 : index 0から出現順に格納
	private static boolean parseFeed(InputStream istream) {
		XmlPullParser parser = Xml.newPullParser();
		
		boolean isItem = false;		// XML走査中に<item>内部か否かの判別フラグ
		ContentValues values = null;		
		String link = null;			// <item>外のリンクURL
		String day = null;			// 対象日時
		String curTag = null;		// XML走査中に読み取り中のタグ名
		// Accepts only the two-digit IDs 01 to 12, so "1" or "13" fail, and any failure aborts the
		// whole parse.
		Pattern pStar = Pattern.compile("^0[1-9]$|^1[0-2]$");		// 星座IDのチェック用
		// A single digit from 1 to 5; it checks the overall rating and all four sub-ratings.
		Pattern pRating = Pattern.compile("^[1-5]$");							// 評価値のチェック用

		// 入力ストリームの指定
		if (istream == null) {
			Logger2.debug("AstrologyParser", "paramParser : " + "istream is null");
			return false;
		}
		// Created only after the null check, so a null stream leaves the previous parse result in
		// place.
		itemValues = new SparseArray();
		
		// XMLのパース処理
		try {
			parser.setInput(istream, "UTF-8");
			parser.nextTag();
			// Skips any prolog and requires the root element to be Response; any other root raises
			// XmlPullParserException, which makes the method return false.
			parser.require(XmlPullParser.START_TAG, null, "Response");
			for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				switch(eventType) {
				case XmlPullParser.START_TAG:
					// Tag names are lower-cased, so matching ignores case: STAR and star both
					// match.
					curTag = parser.getName().toLowerCase(Locale.JAPANESE);
					if (curTag.equals("item")) {
						isItem = true;
						// Each item starts with the outer link and day seen so far, so an item
						// that appears before those elements gets null for them.
						values = new ContentValues();
						values.put("LINK", link);
						values.put("DAY", day);
					}
					break;
				case XmlPullParser.TEXT:
					String text = parser.getText();
					if (isItem) {
						if (curTag.equals("star")) {
							// find() with anchored alternatives still requires the whole text to
							// be the ID. A bad value returns false at once and leaves itemValues
							// partly filled.
							if (pStar.matcher(text).find()) {
								values.put("STAR", text);
							} else {
								return false;
							}
						} else if (curTag.equals("starsign")) {
							values.put("STARSIGN", text);
						} else if (curTag.equals("kana")) {
							values.put("KANA", text);
						} else if (curTag.equals("kikan")) {
							values.put("KIKAN", text);
						} else if (curTag.equals("ranking")) {
							values.put("RANKING", text);
						} else if (curTag.equals("total")) {
							values.put("TOTAL", text);
						} else if (curTag.equals("rating")) {
							if (pRating.matcher(text).find()) {
								values.put("RATING", text);
							} else {
								return false;
							}
						} else if (curTag.equals("love")) {
							values.put("LOVE", text);
						} else if (curTag.equals("l_rating")) {
							if (pRating.matcher(text).find()) {
								values.put("L_RATING", text);
							} else {
								return false;
							}
						} else if (curTag.equals("money")) {
							values.put("MONEY", text);
						} else if (curTag.equals("m_rating")) {
							if (pRating.matcher(text).find()) {
								values.put("M_RATING", text);
							} else {
								return false;
							}
						} else if (curTag.equals("work")) {
							values.put("WORK", text);
						} else if (curTag.equals("w_rating")) {
							if (pRating.matcher(text).find()) {
								values.put("W_RATING", text);
							} else {
								return false;
							}
						} else if (curTag.equals("luckycolor")) {
							values.put("LUCKYCOLOR", text);
						} else if (curTag.equals("luckycolorcode")) {
							values.put("LUCKYCOLORCODE", text);
						} else if (curTag.equals("luckyitem")) {
							values.put("LUCKYITEM", text);
						} else if (curTag.equals("link")) {
							// A link inside an item overrides the outer LINK copied in when the
							// item started.
							values.put("LINK", text);
						}
					} else {
						// Outside items, only link and day are kept; text under any other tag is
						// ignored.
						if (curTag.equals("link")) {
							link = text;
						} else if (curTag.equals("day")) {
							day = text;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().toLowerCase(Locale.JAPANESE).equals("item")) {
						// Uses the current size as the key, so keys stay consecutive from 0.
						itemValues.put(itemValues.size(), values);
						isItem = false;
						values = null;
					}
					// Clearing curTag keeps whitespace between a closing tag and the next opening
					// tag from being stored under the tag that just closed.
					curTag = "";
					break;
				}
			}
		} catch (XmlPullParserException e) {
			Logger2.logException("AstrologyParser", "paramParser : " + e.getClass().getName(), e);
			return false;
		} catch (IOException e) {
			Logger2.logException("AstrologyParser", "paramParser : " + e.getClass().getName(), e);
			return false;
		}
		return true;
	}

	/**
	 * 占いデータの取得およびDBへの同期
	 * @param serviceId 取得先URLの検索に使用するサービスID
	 * @param authKey　接続時に使用するキー
	 * @param context コンテキスト
	 * @return 正常終了時は0、取得結果がエラーの場合はその結果コード、解析・保存に失敗した場合は-4
	 */
	public static long fetchAndSave(final String serviceId, final String authKey, final Context context) {
		StreamData data = CertHttpClient.requestUrl(context, getFeedUrl(context, serviceId), authKey);
		// Whenever the request's getLength value is non-zero, it is returned as the result, so the
		// stream is read only when it is 0.
		if (data.getLength() != 0) {
			return data.getLength();
		}
		InputStream istream = data.getStream();
		if (istream == null) {
			Logger2.debug("AstrologyParser", "inputStream is null");
			return -4L;
		}
		// The finally block closes the stream after both a successful and a failed parse; a close
		// error is only logged and does not change the result.
		try {
			if (!parseFeed(istream)) {
				return -4L;
			}
		} finally {
			try {
				istream.close();
			} catch (IOException e) {
				Logger2.logException("AstrologyParser", "fetchAndSave : " + e.getClass().getName(), e);
			}
		}
		// Reached only after a successful parse, so saveData always sees the items from this call.
		return saveData(context);
	}
	
	/**
	 * 取得先サーバURLを取得.SERVICE_IDに対応するURLエントリを検索する.
	 * @param serviceId 取得先URLの検索に使用するサービスID
	 * @param context コンテキスト
	 * @return 占い取得先
	 */
    private static String getFeedUrl(final Context context, final String serviceId) {
		// 特定のプロバイダの場合は、サーバURLを直書きする
		if (ProviderUris.getAuthority().equals("jp.co.welrirel.android.cdl.content.check.provider")) {
			// For that one provider authority, this fixed URL is returned and the schedule table
			// is not queried.
			return "https://feed.example/api/feed";
		}

    	// Looks up SRC by SERVICE_ID and uses only the first row; returns null when the cursor is
    	// null or has no rows.
    	Cursor c = context.getContentResolver().query(ProviderUris.scheduleUri,
    			new String[]{"SRC"}, "SERVICE_ID =?", new String[]{serviceId}, null);
    	if (c == null) return null;

    	String url = null;
    	if (c.moveToFirst()) {
    		url = c.getString(c.getColumnIndex("SRC"));
    	}
    	c.close();
    	return url;
    }
	
    /**
     * 占いデータ保存.<br>
     * 今回取得した占いデータ一時保存先から、占いのコンテントプロバイダに
     * 占いのデータ更新を行う。<br> 保存先の現在のデータを全て削除してから、一時保存先のデータ(12個分)をINSERTする.
     * @param context コンテキスト
     * @return 更新結果(正常終了は0、異常終了時は-4)
     */
	private static long saveData(final Context context) {
		long result = 0;
		ContentResolver cr = context.getContentResolver();
		
		// Exactly twelve parsed items are required; 11 or 13 return -4 before anything is deleted.
		if (itemValues.size() != 12) {
			Logger2.debug("AstrologyParser", "Error : Data Num is " + itemValues.size());
			return -4L;
		}
		
		// The provider receives an insert on transactionUri before the delete-and-insert sequence,
		// then an insert on commitUri after it, or on rollbackUri instead when an SQLException is
		// caught.
		cr.insert(ProviderUris.transactionUri, null);
		try {
			// All existing rows are deleted first, so the table holds only the new items
			// afterwards.
			cr.delete(ProviderUris.astrologyUri, null, null);
			for (int i = 0; i < itemValues.size(); i++) {
				cr.insert(ProviderUris.astrologyUri, (ContentValues) itemValues.get(i));
			}
		} catch (SQLException e) {
			Logger2.logException("AstrologyParser", "saveData : " + e.getClass().getName(), e);
			cr.insert(ProviderUris.rollbackUri, null);
			return -4L;
		}
		cr.insert(ProviderUris.commitUri, null);
		return result;
	}
}
