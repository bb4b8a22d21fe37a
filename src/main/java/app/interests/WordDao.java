/*
 * Reads and writes rows of the interests table through the ContentResolver at
 * ProviderUris.interestsUri, turning them into ParcelableRecord objects, word lists and maps. Each
 * method takes a Context. When that context or a required key is null, or no cursor comes back, it
 * returns null, an empty collection, 0 or -1, or does nothing, so collection results are never
 * null. The TYPE column separates the row kinds that InterestsParser writes: 0, 1 or -1 for
 * keywords, 2 for embeddings and 3 for proper nouns, and several loaders filter on it. Each cursor
 * that is opened is closed before a normal return.
 */
package app.interests;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import api.ProviderUris;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class WordDao {
    /**
     * BASEとWORDの組み合わせが未登録であれば言葉を保存するメソッドです。
     *
     * @param context コンテクスト
     * @param record  対象の言葉
     * @hide
     */
    public static void saveWord(Context context, ParcelableRecord record) {
        if (context == null || record == null || record.getTitle() == null) {
            return; //引数異常時は何もしない
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;

        /*
         * Wordテーブルを検索する
         */

        String[] queryKeys = new String[2];
        queryKeys[0] = "BASE";
        queryKeys[1] = "WORD";

        // Insert only if absent: the lookup matches any row with the same BASE and WORD, whatever
        // its TYPE or LAYER.
        String selectionClause = "BASE=? and WORD=?";

        String[] selectionArgs = new String[2];
        selectionArgs[0] = record.getName();
        selectionArgs[1] = record.getTitle();

        cursor = resolver.query(
                ProviderUris.interestsUri,
                queryKeys, //columns
                selectionClause, //selection
                selectionArgs, //selectionArgs
                null // no sort order
        );

        // With no cursor nothing is inserted, so a failed lookup never produces a duplicate.
        if (cursor == null) { //何かしらの理由で取得できなかった
            return;
        }


        // Zero matches means the pair is new; any existing match, even one from a parsed feed,
        // blocks the insert and leaves that row as it is.
        if (cursor.getCount() <= 0) { //カーソルが１未満であれば実行
            ContentValues newValue = new ContentValues();

            // Record getters map to columns as name to BASE, title to WORD, subtitle to SPEAK,
            // type to TYPE, count to WORD_TYPE, level to WEIGHT, index to LAYER and extra to
            // PARENT.
            newValue.put("BASE", record.getName());
            newValue.put("WORD", record.getTitle());
            // SPEAK and PARENT are left out of the insert when null rather than put as null
            // values.
            if (record.getSubtitle() != null) {
                newValue.put("SPEAK", record.getSubtitle());
            }
            newValue.put("TYPE", record.getType());
            newValue.put("WORD_TYPE", record.getCount());
            newValue.put("WEIGHT", record.getLevel());
            newValue.put("LAYER", record.getIndex());
            if (record.getExtra() != null) {
                newValue.put("PARENT", record.getExtra());
            }
            // The current time in milliseconds, which is not 0, so rows saved here are not matched
            // by hasPendingSync; parsed rows carry their item's reftime instead.
            newValue.put("LAST_UPDATE", System.currentTimeMillis());

            resolver.insert(ProviderUris.interestsUri, newValue);
        }

        // Closed only on the path that obtained a cursor; the insert runs while the lookup cursor
        // is still open.
        cursor.close();
    }

    /**
     * LAST_UPDATEが0のレコードが存在するかを返します。
     *
     * @param context コンテクスト
     * @return 存在すればtrue
     * @hide
     */
    public static boolean hasPendingSync(Context context) {
        if (context == null) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        // LAST_UPDATE 0 is what InterestsParser writes when an item's reftime fails to parse or a
        // row comes before any item; every column is fetched, though only the row count is used.
        Cursor cursor = resolver.query(ProviderUris.interestsUri, null, "LAST_UPDATE = ?", new String[]{"0"}, null);
        if (cursor == null) {
            return false;
        }

        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    /**
     * InterstsPoviderに登録されている情報をすべて消すメソッドです。
     *
     * @param context コンテクスト
     * @hide
     */
    public static void clearAll(Context context) {
        if (context == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        // A delete with no selection, issued outside the transaction signals that InterestsParser
        // uses.
        resolver.delete(ProviderUris.interestsUri, null, null);
    }

    /**
     * 指定した言葉をデータベースから削除するメソッドです。
     *
     * @param context コンテクスト
     * @param base    本体となるEntity Word
     * @hide
     */
    public static void deleteByBase(Context context, String base) {
        if (context == null || base == null) {
            return;
        }

        ContentResolver resolver = context.getContentResolver();

        // Removes every row with this BASE whatever its TYPE; for proper-noun rows, BASE holds the
        // proper noun itself rather than the item word.
        resolver.delete(ProviderUris.interestsUri, "BASE=?", new String[]{base});
    }

    /**
     * BASEが指定した言葉で、LAYERが0、PARENTが空のレコードを取得します。
     * 複数のレコードが含まれていてもひとつしか返されることはありません。
     *
     * @param context コンテクスト
     * @param word    取得したい言葉
     * @return ParcelableRecord 取得した言葉 null, 対象が存在しなかった場合
     * @hide
     */
    public static ParcelableRecord loadEntry(Context context, String word) {
        if (context == null || word == null) {
            return null;
        }

        ParcelableRecord wordRecord = null;
        ContentResolver resolver = context.getContentResolver();

        String[] queryFeilds = new String[9];
        queryFeilds[0] = "BASE";
        queryFeilds[1] = "WORD";
        queryFeilds[2] = "SPEAK";
        queryFeilds[3] = "TYPE";
        queryFeilds[4] = "WORD_TYPE";
        queryFeilds[5] = "WEIGHT";
        queryFeilds[6] = "LAYER";
        queryFeilds[7] = "PARENT";
        queryFeilds[8] = "LAST_UPDATE";

        // In SQL, PARENT = '' matches only an empty string. Rows whose PARENT is NULL, such as
        // keywords parsed without a parent attribute, are matched by the IS NULL test.
        String selectionClause = "BASE = ? and LAYER = ? and (PARENT = ? or PARENT IS NULL)";

        //検索の条件 基本的に１件だけ返ってくるはず
        String[] selectionArgs = new String[3];
        // The three arguments bind in order to BASE, LAYER and the empty-string PARENT test.
        selectionArgs[0] = word;
        selectionArgs[1] = "0";
        selectionArgs[2] = "";

        Cursor cursor = resolver.query(
                ProviderUris.interestsUri,
                queryFeilds, //columns
                selectionClause, //selection
                selectionArgs, //selectionArgs
                null // no sort order
        );

        if (cursor == null) { //何かしらの理由で取得できなかった
            return null;
        }

        // Only the first matching row is read; with no sort order, which row comes first when
        // several match is left to the database.
        if (cursor.moveToFirst()) { //該当するレコードがある場合
            //各フィールドに値をセットする
            String pBase = cursor.getString(cursor.getColumnIndex("BASE")); //BASE
            // Columns are looked up by name, so the order of queryFeilds does not matter here,
            // unlike in loadWordEntries.
            String pWord = cursor.getString(cursor.getColumnIndex("WORD")); //WORD
            String pSpeak = cursor.getString(cursor.getColumnIndex("SPEAK")); //SPEAK
            int pType = cursor.getInt(cursor.getColumnIndex("TYPE")); //TYPE
            int pWordType = cursor.getInt(cursor.getColumnIndex("WORD_TYPE")); //WORD_TYPE
            int pWeight = cursor.getInt(cursor.getColumnIndex("WEIGHT")); //WEIGHT
            int pLayer = cursor.getInt(cursor.getColumnIndex("LAYER")); //LAYER
            String pParent = cursor.getString(cursor.getColumnIndex("PARENT")); //PARENT
            long lastUpdate = cursor.getLong(cursor.getColumnIndex("LAST_UPDATE")); //LAST_UPDATE

            //ParcelableRecordに格納する
            wordRecord = new ParcelableRecord(pBase, pWord, pSpeak, pType, pWordType, pWeight, pLayer, pParent, lastUpdate);

        }
        // Closed whether or not a row was found; null is returned when none matched.
        cursor.close();
        return wordRecord;
    }

    /**
     * InterstsPoviderに登録されている「タイプ 2」以外の情報を
     * キー0のリストとしてマップの形式で取得するメソッドです。
     *
     * @param mContext コンテクスト
     * @hide
     */
    public static Map getEntryMap(Context mContext) {
        Map map = new HashMap();
        // A null context returns a map with no key 0, so map.get(0) then yields null rather than
        // an empty list.
        if (mContext == null) {
            return map;
        }
        // The only key is Integer 0, and it holds every row whose TYPE is not 2, as loaded by
        // loadWordEntries.
        map.put(Integer.valueOf(0), loadWordEntries(mContext));
        return map;
    }

    /**
     * 指定の言葉の読みがなを取得します。
     * 取得できなければnullが返ります。
     *
     * @param context コンテクスト
     * @param word    言葉
     * @return String 読みがな 言葉の状態異常 null, 取得できなかった場合 null, それ以外 読みがな
     * @hide
     */
    public static String getSpeak(Context context, String word) {
        if (context == null || word == null) {
            return null;
        }

        ContentResolver resolver = context.getContentResolver();

        String[] queryFields = new String[1];
        queryFields[0] = "SPEAK";

        // Matches WORD alone, across every BASE and TYPE.
        String selection = "WORD=?";

        String[] selectionArgs = new String[1];
        selectionArgs[0] = word;

        Cursor cursor = resolver.query(ProviderUris.interestsUri, queryFields, selection, selectionArgs, null);

        if (cursor == null) { //何かしらの理由で取得できなかった
            return null;
        }

        //スピークを格納する
        String speak = null;

        // Only the first matching row is used; a NULL SPEAK also gives null, so callers cannot
        // tell it apart from no match.
        if (cursor.moveToFirst()) { //該当するレコードがある場合
            //読みを格納する
            speak = cursor.getString(0);
        }

        cursor.close();

        return speak;
    }

    /**
     * InterestsProvider内のレコード数をカウントし、
     * その数を返します。
     *
     * @param context コンテクスト
     * @return int レコードの件数 異常時0
     * @hide
     */
    public static int getCount(Context context) {
        if (context == null) {
            return 0;
        }

        int count = 0;

        ContentResolver resolver = context.getContentResolver();

        String[] queryFields = new String[1];
        // An aggregate query returns exactly one row even for an empty table, which is why the
        // result of moveToFirst is not checked.
        queryFields[0] = "count(*) AS count";

        // No selection, so the count covers rows of every TYPE.
        Cursor cursor = resolver.query(ProviderUris.interestsUri, queryFields, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }

        return count;
    }

    /**
     * InterstsPoviderに登録されている情報をすべて
     * リストの形式で取得するメソッドです。
     *
     * @param context コンテクスト
     * @hide
     */
    public static List loadAll(Context context) {
        List wordList = new ArrayList();

        if (context == null) {
            return wordList;
        }

        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;

        String[] queryKeys = new String[9];
        queryKeys[0] = "BASE"; //BASE
        queryKeys[1] = "WORD"; //WORD
        queryKeys[2] = "SPEAK"; //SPEAK
        queryKeys[3] = "TYPE"; //TYPE
        queryKeys[4] = "WORD_TYPE"; //WORD_TYPE
        queryKeys[5] = "WEIGHT"; //WEIGHT
        queryKeys[6] = "LAYER"; //LAYER
        queryKeys[7] = "PARENT"; //PARENT
        queryKeys[8] = "LAST_UPDATE"; //LAST_UPDATE

        // No selection and no sort, so every TYPE is returned in the database's own order.
        cursor = resolver.query(ProviderUris.interestsUri, queryKeys, null, null, null);

        if (cursor == null) { //何かしらの理由で取得できなかった
            return wordList;
        }

        // moveToFirst returns false on an empty cursor, so the body never runs and an empty list
        // is returned.
        for (boolean moveFlg = cursor.moveToFirst(); moveFlg; moveFlg = cursor.moveToNext()) {
            //各フィールドに値をセットする
            String pBase = cursor.getString(cursor.getColumnIndex("BASE")); //BASE
            String pWord = cursor.getString(cursor.getColumnIndex("WORD")); //WORD
            String pSpeak = cursor.getString(cursor.getColumnIndex("SPEAK")); //SPEAK
            int pType = cursor.getInt(cursor.getColumnIndex("TYPE")); //TYPE
            int pWordType = cursor.getInt(cursor.getColumnIndex("WORD_TYPE")); //WORD_TYPE
            int pWeight = cursor.getInt(cursor.getColumnIndex("WEIGHT")); //WEIGHT
            int pLayer = cursor.getInt(cursor.getColumnIndex("LAYER")); //LAYER
            String pParent = cursor.getString(cursor.getColumnIndex("PARENT")); //PARENT
            long lastUpdate = cursor.getLong(cursor.getColumnIndex("LAST_UPDATE")); //LAST_UPDATE

            //ParcelableRecordに格納する
            ParcelableRecord wordRecord = new ParcelableRecord(pBase, pWord, pSpeak, pType, pWordType, pWeight, pLayer, pParent, lastUpdate);
            wordList.add(wordRecord);
        }
        cursor.close();

        return wordList;
    }

    /**
     * 指定されたword値が含まれるレコードを取得するメソッドです。
     *
     * @param context コンテクスト
     * @param word    言葉
     * @return List 取得したレコードのリスト
     * @hide
     */
    public static List loadByWord(Context context, String word) {
        List wordList = new ArrayList();

        if (context == null || word == null) {
            return wordList;
        }

        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;

        String[] queryKeys = new String[9];
        queryKeys[0] = "BASE"; //BASE
        queryKeys[1] = "WORD"; //WORD
        queryKeys[2] = "SPEAK"; //SPEAK
        queryKeys[3] = "TYPE"; //TYPE
        queryKeys[4] = "WORD_TYPE"; //WORD_TYPE
        queryKeys[5] = "WEIGHT"; //WEIGHT
        queryKeys[6] = "LAYER"; //LAYER
        queryKeys[7] = "PARENT"; //PARENT
        queryKeys[8] = "LAST_UPDATE"; //LAST_UPDATE

        // An exact match on WORD only, so the same word stored under several BASE values returns
        // one record for each.
        String selectionClause = "WORD = ?";

        String[] selectionArgs = new String[1];
        selectionArgs[0] = word;

        //クエリを実行する
        cursor = resolver.query(
                ProviderUris.interestsUri,
                queryKeys, //columns
                selectionClause, //selection
                selectionArgs, //selectionArgs
                null
        );

        if (cursor == null) { //何かしらの理由で取得できなかった
            return wordList;
        }

        for (boolean moveFlg = cursor.moveToFirst(); moveFlg; moveFlg = cursor.moveToNext()) {
            //各フィールドに値をセットする
            String pBase = cursor.getString(cursor.getColumnIndex("BASE")); //BASE
            String pWord = cursor.getString(cursor.getColumnIndex("WORD")); //WORD
            String pSpeak = cursor.getString(cursor.getColumnIndex("SPEAK")); //SPEAK
            int pType = cursor.getInt(cursor.getColumnIndex("TYPE")); //TYPE
            int pWordType = cursor.getInt(cursor.getColumnIndex("WORD_TYPE")); //WORD_TYPE
            int pWeight = cursor.getInt(cursor.getColumnIndex("WEIGHT")); //WEIGHT
            int pLayer = cursor.getInt(cursor.getColumnIndex("LAYER")); //LAYER
            String pParent = cursor.getString(cursor.getColumnIndex("PARENT")); //PARENT
            long lastUpdate = cursor.getLong(cursor.getColumnIndex("LAST_UPDATE")); //LAST_UPDATE

            //ParcelableRecordに格納する
            ParcelableRecord wordRecord = new ParcelableRecord(pBase, pWord, pSpeak, pType, pWordType, pWeight, pLayer, pParent, lastUpdate);
            wordList.add(wordRecord);
        }
        cursor.close();

        return wordList;
    }

    /**
     * Android機内のデータベースから指定した日時よりも前にアップデートされた
     * TYPEが0、LAYERが0の言葉のリストを返します。
     * startTime よりLAST_UPDATE値が小さい言葉が対象です。
     *
     * @param context   コンテクスト
     * @param startTime 基準となる日時
     * @hide
     */
    public static List loadStaleWords(Context context, long startTime) {
        List targetList = new ArrayList();

        if (context == null) {
            return targetList;
        }

        //WORDテーブルを検索する
        String[] queryKeys = new String[1];
        queryKeys[0] = "WORD";

        String selectionClause = "TYPE= ? AND LAYER= ? ";
        // startTime is a long, so appending it always forms a numeric literal; the test is strict,
        // so with startTime 1000 a row at 999 or at 0 is returned and one at 1000 is not.
        selectionClause += " AND LAST_UPDATE< " + startTime;

        String[] selectionArgs = new String[2];
        // TYPE 0 is what parseStream writes for type "word"; category, embedding and proper-noun
        // rows are excluded.
        selectionArgs[0] = String.valueOf(0);
        selectionArgs[1] = "0";

        //クエリを実行する
        Cursor cursor = context.getContentResolver().query(
                ProviderUris.interestsUri, queryKeys, //columns
                selectionClause, //selection
                selectionArgs, //selectionArgs
                null // no sort order
        );

        if (cursor == null) { //何かしらの理由で取得できなかった
            return targetList;
        }

        if (cursor.moveToFirst()) { //true..カーソルの要素が存在する -> 言葉が登録されている
            do {
                // Only WORD values, with no duplicate removal, so a word stored under two BASE
                // values appears twice.
                targetList.add(cursor.getString(0)); //リストの末尾に言葉を加える
            } while (cursor.moveToNext());
        }

        cursor.close();

        return targetList;
    }

    /**
     * BASEのリストを返します。
     * 重複は取り除かれます。
     *
     * @param mContext コンテクスト
     * @hide
     */
    public static List loadDistinctBases(Context mContext) {
        List bList = new ArrayList();

        if (mContext == null) {
            return bList;
        }

        /*
         * クエリ
         */

        Cursor cursor = null;

        String[] query = new String[1];
        query[0] = "BASE";

        // BASE of every row of every TYPE, with no DISTINCT, so duplicates are removed in the loop
        // below.
        cursor = mContext.getContentResolver().query(ProviderUris.interestsUri, query, null, null, null);

        if (cursor == null) { //何かしらの理由で取得できなかった
            return bList;
        }

        if (cursor.moveToFirst()) {
            do {
                // ArrayList.indexOf scans the list, so each row costs a pass over the bases kept
                // so far; first-seen order is kept, and a NULL BASE is added at most once.
                if (bList.indexOf(cursor.getString(0)) < 0) { //重複しない名前であれば追加 リストの要素と重複する名前である場合は追加しない
                    bList.add(cursor.getString(0));
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return bList;
    }

    /**
     * InterstsPoviderに登録されている「タイプ 2」以外の情報を
     * リストの形式で取得するメソッドです。
     *
     * @param mContext コンテクスト
     * @return リストの形式のデータベース
     * @hide
     */
    public static List loadWordEntries(Context mContext) {
        List wordList = new ArrayList(); //情報を格納するリスト

        if (mContext == null) {
            return wordList;
        }

        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = null;

        //取得フィールド
        String[] queryFields = new String[9];
        queryFields[0] = "BASE"; //BASE
        queryFields[1] = "WORD"; //WORD
        queryFields[2] = "SPEAK"; //SPEAK
        queryFields[3] = "TYPE"; //TYPE
        queryFields[4] = "WORD_TYPE"; //WORD_TYPE
        queryFields[5] = "WEIGHT"; //WEIGHT
        queryFields[6] = "LAYER"; //LAYER
        queryFields[7] = "PARENT"; //PARENT
        queryFields[8] = "LAST_UPDATE"; //LAST_UPDATE

        // Excludes only embeddings: keyword rows of TYPE 0, 1 or -1 and proper-noun rows of TYPE 3
        // are all returned, while rows whose TYPE is NULL fail the SQL comparison and are left
        // out.
        String selection = "TYPE!=2";

        cursor = resolver.query(ProviderUris.interestsUri, queryFields, selection, null, null);

        if (cursor == null) { //何かしらの理由で取得できなかった
            return wordList;
        }

        if (cursor.moveToFirst()) { //ヒットしたレコードがある場合
            do {
                //各フィールドに値をセットする
                String pBase = cursor.getString(0); //BASE
                // Columns are read by position 0..8, so this loop depends on queryFields keeping
                // its order; inserting or reordering a field above would shift every value read
                // here.
                String pWord = cursor.getString(1); //WORD
                String pSpeak = cursor.getString(2); //SPEAK
                int pType = cursor.getInt(3); //TYPE
                int pWordType = cursor.getInt(4); //WORD_TYPE
                int pWeight = cursor.getInt(5); //WEIGHT
                int pLayer = cursor.getInt(6); //LAYER
                String pParent = cursor.getString(7); //PARENT
                long lastUpdate = cursor.getLong(8); //LAST_UPDATE

                //ParcelableRecordに格納する
                ParcelableRecord wordRecord = new ParcelableRecord(pBase, pWord, pSpeak, pType, pWordType, pWeight, pLayer, pParent, lastUpdate);
                wordList.add(wordRecord); //リストに加える

            } while (cursor.moveToNext());
        }
        cursor.close();

        return wordList;
    }

    /**
     * embeddingキーワードの情報をマップ（キーをBASEとしたハッシュマップ）で
     * 取得するメソッドです。
     *
     * @param context コンテクスト
     * @return embkwd マップの形式のデータベース
     * @hide
     */
    public static HashMap loadEmbeddingMap(Context context) {
        HashMap embkwd = new HashMap();

        if (context == null) {
            return embkwd;
        }

        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;

        String[] projection = new String[2];
        projection[0] = "BASE"; //BASE
        projection[1] = "WORD"; //WORD

        // TYPE 2 rows are the embeddings written by parseStream, each keyed by the word of the
        // item that contained it.
        String selection = "TYPE=2";

        cursor = resolver.query(ProviderUris.interestsUri, projection, selection, null, null);

        if (cursor == null) { //何かしらの理由で取得できなかった
            return embkwd;
        }

        // A new cursor sits before the first row, so moveToNext alone visits every row; on an
        // empty result the map stays empty.
        while (cursor.moveToNext()) {
            String base = cursor.getString(cursor.getColumnIndex("BASE")); //BASE
            String word = cursor.getString(cursor.getColumnIndex("WORD")); //WORD
            // When several rows share a BASE, only the last one read is kept, because put replaces
            // the earlier value.
            embkwd.put(base, word);
        }
        cursor.close();

        return embkwd;
    }

    /**
     * proper_noun_ebdキーワードの情報をマップ（キーをBASEとしたハッシュマップ）で
     * 取得するメソッドです。
     *
     * @param context コンテクスト
     * @return properNounEmbkwd マップの形式のデータベース
     * @hide
     */
    public static HashMap loadProperNounMap(Context context) {
        HashMap properNounEmbkwd = new HashMap();

        if (context == null) {
            return properNounEmbkwd;
        }

        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;

        String[] projection = new String[2];
        projection[0] = "BASE"; //BASE
        projection[1] = "WORD"; //WORD

        // TYPE 3 rows are proper nouns, whose BASE is the proper noun itself and whose WORD is the
        // element text; parseStream writes each BASE at most once per feed.
        String selection = "TYPE=3";

        cursor = resolver.query(ProviderUris.interestsUri, projection, selection, null, null);

        if (cursor == null) { //何かしらの理由で取得できなかった
            return properNounEmbkwd;
        }

        while (cursor.moveToNext()) {
            String base = cursor.getString(cursor.getColumnIndex("BASE")); //BASE
            String word = cursor.getString(cursor.getColumnIndex("WORD")); //WORD
            // As with embeddings, a repeated BASE keeps only the last WORD read.
            properNounEmbkwd.put(base, word);
        }
        cursor.close();

        return properNounEmbkwd;
    }

    /**
     * 指定の言葉の単語スコアを取得します。
     * 取得できなければ-1が返ります。
     *
     * @param pContext コンテクスト
     * @param word     言葉
     * @return int 単語スコア 言葉の状態異常 -1, 取得できなかった場合 -1, それ以外 単語スコア
     * @hide
     */
    public static int getWordType(Context pContext, String word) {
        if (pContext == null || word == null) {
            return -1;
        }

        ContentResolver resolver = pContext.getContentResolver();

        String[] queryFields = new String[1];
        queryFields[0] = "WORD_TYPE";

        // Matches WORD across all BASE values and takes the first row, so a word stored with
        // different scores under different BASE values yields whichever row the database returns
        // first.
        String selection = "WORD=?";

        String[] selectionArgs = new String[1];
        selectionArgs[0] = word;

        Cursor cursor = resolver.query(ProviderUris.interestsUri, queryFields, selection, selectionArgs, null);

        if (cursor == null) { //何かしらの理由で取得できなかった
            return -1;
        }

        //単語スコアを格納する
        int wordType = -1;

        // No match leaves -1, the same value used for null arguments and a missing cursor.
        if (cursor.moveToFirst()) { //該当するレコードがある場合
            //単語スコアを格納する
            wordType = cursor.getInt(0);
        }

        cursor.close();

        return wordType;
    }

    /**
     * 受け取ったContentValuesをデータベースに挿入します。
     *
     * @param bContext コンテクスト
     * @param values   挿入する値
     * @hide
     */
    public static void insertValues(Context bContext, ContentValues values) {
        if (bContext == null || values == null) {
            return;
        }


        // Inserted as given, with no duplicate check and no LAST_UPDATE added, unlike saveWord, so
        // the caller supplies every column it wants set.
        bContext.getContentResolver().insert(ProviderUris.interestsUri, values);
    }
}
