/*
 * Backs up and restores the My Topic elements of the "photo" category, each kept as a word and a
 * time limit. Both the count and the records come from MyElementRepository.getElementsByCategories
 * with that single category. restoreToDB rebuilds a MyElementData from the same word, "photo" and
 * the time limit, then passes it to insertElementIfAbsent.
 */
package jp.co.welrirel.android.emopar.backup;

import app.db.MyElementRepository;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.MyElementData;

/**
 * PhotopaMyTopic処理用クラス。
 */
public class PhotopaMyTopicDBRecord implements Restorable {

    private static final long serialVersionUID = -3753813338555882977L;

    final String mWord;

    /**
     * Time limit from getTimeLimit, passed unchanged to MyElementData on restore.
     */
    final long mLimit;


    /**
     * {@link PhotopaMyTopicDBRecord} のインスタンスを生成する。
     *
     * @param word 単語
     * @param limit タイムリミット
     */
    public PhotopaMyTopicDBRecord(final String word, final long limit) {
        super();
        mWord = word;
        mLimit = limit;
    }


    /**
     * PhotopaMyTopicのデータ件数取得。
     *
     * @param context コンテキスト
     * @return データ件数
     */
    public static int getRecordCount(final Context context) {

        // The same literal appears in getRecords and restoreToDB. Changing one without the others
        // would back up one category but restore the data under another.
        String divideMyTopic = "photo";

        // My話題データベースからelementListを取得する。
        List<MyElementData> items = MyElementRepository.getElementsByCategories(context, new String[] {divideMyTopic});

        // Counts the repository's result list, so for unchanged data it matches the size of
        // getRecords.
        return items.size();
    }

    /**
     * PhotopaMyTopicデータ取得。
     *
     * @param context コンテキスト
     * @return PhotopaMyTopicデータリスト
     */
    public static List<PhotopaMyTopicDBRecord> getRecords(final Context context) {

        // 返却リスト
        List<PhotopaMyTopicDBRecord> records = new ArrayList<PhotopaMyTopicDBRecord>();

        String divideMyTopic = "photo";

        // My話題データベースからelementListを取得する。
        List<MyElementData> items = MyElementRepository.getElementsByCategories(context, new String[] {divideMyTopic});

        // 取得値
        for (MyElementData item : items) {
            // Only the word and the time limit are copied from each element.
            PhotopaMyTopicDBRecord photopaMyTopicDBRecord =
                    new PhotopaMyTopicDBRecord(item.getWord(), item.getTimeLimit());
            records.add(photopaMyTopicDBRecord);
        }

        return records;
    }

    /**
     * PhotopaMyTopicデータをDBに保存。
     *
     * @param context コンテキスト
     */
    @Override
    public void restoreToDB(final Context context) {

        // MyTopicテーブルに書き込むデータ作成
        MyElementData myEmmelmentData =
                new MyElementData(mWord, "photo", mLimit);

        // My話題データベースにデータを追加する。
        MyElementRepository.insertElementIfAbsent(context, myEmmelmentData);
    }

}
