/*
 * Specializes NewsSpeakGadget only in its name and in where its record comes from: the NewsRecord
 * that AppPreferences holds under "RelatedNewsSpeakRecordKey".
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.news;

import android.content.Context;

import jp.co.welrirel.android.environment.db.data.NewsRecord;

import settings.AppPreferences;

/**
 * 読み上げた関連ニュースを表示するガジェット
 */
public class RelatedNewsSpeakGadget extends NewsSpeakGadget {
    public RelatedNewsSpeakGadget(Context context) {
        super(context);
    }

    @Override
    protected NewsRecord loadRecord() {
        // The cast assumes the object stored under this key is a NewsRecord.
        return (NewsRecord) AppPreferences.getInstance().getObject("RelatedNewsSpeakRecordKey");
    }

    @Override
    public String getGadgetName() {
        return "RelatedNewsSpeak";
    }
}
