/*
 * Fetches an interests feed over HTTP, parses its XML into database rows, and replaces the whole
 * interests table with them. loadInterests checks the parameters, requests the feed URL built from
 * sid, passes the response stream to parseStream and, on success, calls saveData. parseStream
 * fills the static entries array with one ContentValues per kept keyword, embedding or proper-noun
 * element. saveData deletes every existing row and inserts those values between the transaction,
 * commit and rollback signals. Because entries is static and rebuilt by each parse, the parse must
 * come before the save, and concurrent loads share the same array.
 */
package app.interests;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.Xml;

import api.CertHttpClient;
import api.Logger2;
import api.ProviderUris;
import api.StreamData;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract public class InterestsParser {
    private static final String TAG = "InterestsParser";
    /**
     * Keyed by insertion position 0..size-1 with no gaps, because every put uses either
     * entries.size() or an index already in use; saveData relies on this when it reads rows with
     * get(i).
     */
    private static SparseArray entries; //挿入するContentValuesの配列(ここに配列としてContentValuesをため込む)

    //postパラメータに&word=が含まれているか
    private static boolean isWordQuery(String url) {
        // A plain substring test, so the marker can appear anywhere in the parameters; a null url
        // throws NullPointerException here.
        if (url.contains("&word=")) {
            return true;
        }
        return false;
    }

    //keysの中で同じ内容の文字列の位置を返す(なければ-1)
    private static int findKey(SparseArray keys, String key) {
        // A linear scan over the values that returns the position within keys; parseStream turns
        // that position into an offset into entries.
        for (int i = 0; i < keys.size(); i++) {
            if (key.equals(keys.valueAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * InputStreamをパースして、挿入する言葉をentriesにため込むメソッド
     */
    private static boolean parseStream(InputStream istream) {
        XmlPullParser parser = Xml.newPullParser(); //パーサ
        // Holds word text plus type attribute for the keywords of the current item only, because
        // it is cleared at each closing item tag; the same word under "word" and "category" gives
        // two distinct keys.
        SparseArray keys = new SparseArray(); //読み込み中の言葉 + 言葉のデータ型 を合わせた文字列のリスト
        // Unlike keys, this is never cleared during a parse, so a proper noun is kept only at its
        // first occurrence anywhere in the document.
        List embkwdBases = new ArrayList(); //proper_noun_ebdのBASE重複チェック用
        String type = null; //言葉のデータ型

        String base = null; //本体となる言葉
        String elementName = null; //要素名
        String item_reftime = null; //日付データ

        // Carried over from the most recent item; elements that appear before any item get 0 here
        // and a null BASE.
        long time = 0; //itemの参照時刻

        ContentValues value = null;

        // With no stream there is nothing to close, so this returns before the try and leaves
        // entries from the previous parse untouched.
        if (istream == null) {
            Logger2.debug(TAG, "paramParser : " + "istream is null");
            return false;
        }

        //言葉のデータを差し替えるので
        entries = new SparseArray(); //すべてクリアする

        // entries has just been replaced, so after a failed parse it holds a partial set;
        // loadInterests then returns -4 and never saves it.
        try {
            parser.setInput(istream, "UTF-8");

            // nextTag skips to the first start tag, and require throws XmlPullParserException
            // unless that tag is response, which leads to the false return below.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "response");
            int eventType = parser.getEventType();

            //パース
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: //開始タグ<***>
                        // Lowercasing makes tag names case-insensitive; the TEXT branch compares
                        // against this same field.
                        elementName = parser.getName().toLowerCase(Locale.JAPANESE); //小文字にする
                        //<keyword>
                        if (elementName.equals("keyword")) {
                            value = new ContentValues();
                            String pTypeSrting = null; //対象言葉の種別
                            int pType = -1; //対象言葉の種別

                            int pWordType = 0; //対象言葉の種別

                            //値をセットする
                            pTypeSrting = parser.getAttributeValue(null, "type"); //type単語種別

                            // Mapping of the type attribute: "word" gives 0, "category" gives 1,
                            // and anything else, including a missing attribute, keeps -1.
                            if ("word".equals(pTypeSrting)) {
                                pType = 0;
                            } else if ("category".equals(pTypeSrting)) {
                                pType = 1;
                            }

                            String pWordTypeSrting = parser.getAttributeValue(null, "word_type"); //word_type単語スコア
                            // A missing, empty or non-numeric word_type leaves 0; the number
                            // format error is only logged.
                            if (pWordTypeSrting != null && !pWordTypeSrting.isEmpty()) {
                                try {
                                    pWordType = Integer.parseInt(pWordTypeSrting);
                                } catch (NumberFormatException e) {
                                    Logger2.logException(TAG, e.getClass().getName(), e);
                                }
                            }

                            // LAYER is stored as the raw attribute string, possibly null, which
                            // the TEXT branch compares with "1"; WEIGHT is stored as a string as
                            // well.
                            value.put("LAYER", parser.getAttributeValue(null, "layer")); //layer階層
                            value.put("TYPE", pType); //単語種別
                            value.put("WORD_TYPE", pWordType); //単語スコア
                            value.put("WEIGHT", parser.getAttributeValue(null, "rate")); //rate重み
                            value.put("PARENT", parser.getAttributeValue(null, "parent")); //parent親キーワード
                            value.put("SPEAK", parser.getAttributeValue(null, "kana")); //kana 読み
                            // LAST_UPDATE and BASE come from the enclosing item, so each keyword
                            // inherits its item's time and word.
                            value.put("LAST_UPDATE", time);
                            value.put("BASE", base);
                            type = pTypeSrting; //データ型を保存する（word or category）
                        }
                        //<item>
                        else if (elementName.equals("item")) {
                            // base and time persist after the item closes and feed every later
                            // element until the next item starts.
                            base = parser.getAttributeValue(null, "word");
                            item_reftime = parser.getAttributeValue(null, "reftime");
                            //reftimeを日付としてパースする
                            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.JAPAN);
                            // Unparseable reftime leaves time 0, and rows saved with 0 are the
                            // ones WordDao.hasPendingSync looks for.
                            try {
                                time = sd.parse(item_reftime).getTime();
                            } catch (ParseException e) {
                                time = 0;
                            }
                        }
                        //<embedding>
                        else if (elementName.equals("embedding")) {
                            // Embedding rows get a fixed TYPE 2 and a zero layer, word type and
                            // weight, with no SPEAK or PARENT and no duplicate check.
                            value = new ContentValues();
                            value.put("LAYER", 0); //layer
                            value.put("TYPE", 2); //type
                            value.put("WORD_TYPE", 0);
                            value.put("WEIGHT", 0);
                            value.put("LAST_UPDATE", time);
                            value.put("BASE", base);
                        }
                        //<proper_noun_ebd>
                        else if (elementName.equals("proper_noun_ebd")) {
                            // For proper nouns, BASE is the element's own word attribute and
                            // PARENT is the enclosing item's word, the reverse of keywords.
                            String bsstr = parser.getAttributeValue(null, "word");
                            if (!embkwdBases.contains(bsstr)) {
                                embkwdBases.add(bsstr);
                                value = new ContentValues();
                                value.put("LAYER", 0); //layer
                                value.put("TYPE", 3);
                                value.put("BASE", bsstr);
                                String sim = parser.getAttributeValue(null, "similarity");
                                // Similarity is scaled by 100 and truncated toward zero: "0.857"
                                // gives 85.7, which is stored as 85; a missing attribute gives 0.
                                int similarity = (sim != null) ? (int) (Float.parseFloat(sim) * 100) : 0;
                                value.put("WEIGHT", similarity);
                                value.put("PARENT", base);
                                value.put("LAST_UPDATE", time);
                            } else {
                                // A null value tells the TEXT branch to drop the text of this
                                // duplicate.
                                value = null;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG: //終了タグ</***>
                        //</item> コンテンツタグ終了タグ
                        if (parser.getName().toLowerCase(Locale.JAPANESE).equals("item")) {
                            keys.clear(); //itemに含まれるキーワードの処理が終わったので配列をクリア
                        }
                        // Clearing the name makes whitespace text reported after an end tag match
                        // no branch, instead of overwriting the WORD of the last element.
                        elementName = ""; //要素を空にして終了タグを処理する
                        break;
                    case XmlPullParser.TEXT: //タグの値を保管する
                        String pValue = parser.getText();
                        //keywordタグの場合
                        if (elementName.equals("keyword")) {
                            //layer("1")の場合は見ない
                            if (!TextUtils.equals((CharSequence) value.get("LAYER"), "1")) {
                                // Keywords whose layer is "1" are skipped entirely and never reach
                                // entries; a keyword with a null layer is kept.
                                value.put("WORD", pValue);

                                int id;
                                if ((id = findKey(keys, pValue + type)) < 0) { //このitemで未登録の言葉であれば追加する
                                    // New within this item: both arrays grow by one, so the item's
                                    // keys line up with the last keys.size() positions of entries.
                                    keys.put(keys.size(), pValue + type);
                                    entries.put(entries.size(), value);
                                } else { //登録済みの言葉であれば同じ位置を上書きする
                                    // A repeat overwrites the earlier row instead of adding one:
                                    // if this item's two keys sit at entries 10 and 11,
                                    // entries.size() is 12 and keys.size() is 2, so a repeat of
                                    // key 1 writes to 12 - 2 + 1 = 11.
                                    entries.put(entries.size() - keys.size() + id, value);
                                }
                            }
                        }
                        //embeddingタグの場合
                        else if (elementName.equals("embedding")) {
                            // Embedding text is appended each time it arrives, so repeated
                            // embeddings produce repeated rows.
                            value.put("WORD", pValue);
                            entries.put(entries.size(), value);
                        }
                        //proper_noun_ebdタグの場合
                        else if (elementName.equals("proper_noun_ebd")) {
                            if (value != null) {
                                value.put("WORD", pValue);
                                entries.put(entries.size(), value);
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            return true;
        } catch (XmlPullParserException xppe) {
            Logger2.logException(TAG, "paramParser : " + xppe.getClass().getName(), xppe);
            return false;
        } catch (IOException e) {
            Logger2.logException(TAG, "paramParser : " + e.getClass().getName(), e);
            return false;
        } finally {
            // Runs on success and on both failure paths, so once parsing has started the stream is
            // always closed.
            try {
                istream.close();
            } catch (IOException e) {
                Logger2.logException(TAG, e.getClass().getName(), e);
            }
        }
    }

    public static long loadInterests(String sid, String param, Context context) {

        // Parameters without "&word=" are rejected with -43 before any network request is made.
        if (!isWordQuery(param)) { // /word/ のAPIかどうかを判定
            Logger2.debug(TAG, "postParam is invalid"); // エラー
            return -43L;
        }

        String url = buildUrl(context, sid);
        StreamData streamData = CertHttpClient.requestUrlWithAgent(context, url, param, "EmoPar/");

        // エラーコードがあればエラーコードを返す
        long errCode = streamData.getLength();
        // Any nonzero length is passed back unchanged as the result, so callers see the HTTP
        // layer's code rather than -4.
        if (errCode != 0) {
            return errCode;
        }
        InputStream istream = streamData.getStream();

        if (istream == null) { //ストリームが取得できなかった場合
            Logger2.debug(TAG, "inputStream is null");
            // -4 covers a missing stream, a failed parse and a database failure alike.
            return -4L;
        }

        // Only a complete parse reaches the database, so a bad response leaves the previous rows
        // in place.
        if (!parseStream(istream)) { // コンテントパーサでターム情報を抽出(データベースへの操作は行わない)
            return -4L;
        }

        return saveData(context); //パースした言葉をデータベースに保存する
    }

    private static String buildUrl(Context context, String sid) {
        // sid is appended as the only query parameter to whichever endpoint the production flag
        // selects.
        return ApiEndpoints.feedUrl() + "?sid=" + sid;
    }

    /**
     * 言葉のデータベース操作を行うメソッド
     */
    private static long saveData(Context context) {
        ContentResolver cr = context.getContentResolver(); //データベース操作用コンテントリゾルバ

        // The delete and every insert sit between this signal and either commitUri or rollbackUri;
        // a SQLException in any of them sends rollback and returns -4 with no commit.
        cr.insert(ProviderUris.transactionUri, null); //トランザクションをはじめる

        try {
            // A delete with no selection removes every row, including any saved through
            // WordDao.saveWord, so afterwards the table holds only this feed.
            cr.delete(ProviderUris.interestsUri, null, null); //前の言葉はすべて消する（クリア）

            //全行を挿入する
            for (int i = 0; i < entries.size(); i++) {
                // Reads by index 0..size-1, which works because entries has no gaps; an empty
                // parse still clears the table and inserts nothing.
                cr.insert(ProviderUris.interestsUri, (ContentValues) entries.get(i));
            }

        } catch (SQLException e) {
            Logger2.logException(TAG, "saveData : " + e.getClass().getName(), e);
            cr.insert(ProviderUris.rollbackUri, null); //ロールバックする
            return -4L;
        }

        cr.insert(ProviderUris.commitUri, null); //コミットする

        return 0;
    }
}
