/*
 * Shows the most recently recognised speech keyword from preferences under a fixed search-word
 * title, rereading the preference on each getViews call.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.voice;

import android.content.Context;
import android.widget.RemoteViews;

import app.format.RemoteViewsProvider;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import settings.AppPreferences;

/**
 * 音声認識Gadget.
 */
public class VoiceSearchGadget extends SupporterGadget {

    /**
     * コンストラクタ.
     * @param context コンテキスト
     */
    public VoiceSearchGadget(final Context context) {
        super(context);
    }

    @Override
    public String getGadgetName() {
        return "VoiceSearch";
    }

    @Override
    public RemoteViews getViews() {
        // キーワード
        String keyword = AppPreferences.getInstance().getString("KeySpeechRecognizeWord");
        // Only the last two arguments are set, the literal title and the keyword; a null keyword
        // is passed on unchanged.
        return RemoteViewsProvider.createTitled(getContext(), null, null, null, "検索ワード", keyword);
    }

}
