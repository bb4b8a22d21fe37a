/*
 * Debug item that writes a sample trend word, its kana reading and a traffic label to three
 * preference keys, then confirms with a toast.
 */
package app.debug2;

import android.content.Context;
import android.widget.Toast;

import settings.AppPreferences;

public class GoogleTrendDemo extends DebugItem {

    public GoogleTrendDemo(Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "Googleトレンド";
    }

    @Override
    public String getKey() {
        return "GoogleTrend";
    }

    @Override
    public void showDialog() {
        // サンプルデータを作成
        final String googleTrendWord = "ロボホン 発売";
        // The kana entry holds the same text as the word, so both keys end up with identical
        // values.
        final String wordKana = "ロボホン 発売";
        final String traffic = "10万件+";

        // データをセットする
        AppPreferences.getInstance().putString("GoogleTrendKey", googleTrendWord);
        AppPreferences.getInstance().putString("GoogleTrendWordKanaKey", wordKana);
        AppPreferences.getInstance().putString("GoogleTrendTrafficKey", traffic);

        Toast.makeText(getContext(), getTitle() + "をセットしました", Toast.LENGTH_SHORT).show();
    }

}
