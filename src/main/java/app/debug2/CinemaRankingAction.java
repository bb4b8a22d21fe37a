/*
 * Debug menu entry that stores one fixed film record in app preferences under the cinema ranking
 * key, then confirms with a short toast; nothing else is read or scheduled.
 */
package app.debug2;

import android.content.Context;
import android.widget.Toast;

import jp.co.welrirel.android.environment.db.data.CinemaData;

import settings.AppPreferences;

public class CinemaRankingAction extends DebugItem {

    public CinemaRankingAction(final Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "映画ランキング";
    }

    @Override
    public String getKey() {
        return "CinemaRanking";
    }

    @Override
    public void showDialog() {
        // The time argument is now plus three days: 3*24*60*60*1000 = 259,200,000 ms, which still
        // fits in int before it is added to the long.
        CinemaData data = new CinemaData(0, 1, "もし高校野球の女子マネージャーがドラッカーの『マネジメント』を読んだら", System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000, "モシドラ", "http://www.google.co.jp/", 133, "", "田中誠", false, "ドラマ");
        AppPreferences.getInstance().putObject("cinemaRankingDataKey", data);

        // テスト通知
        Toast.makeText(getContext(), "映画情報をセットしました", Toast.LENGTH_SHORT).show();
    }
}
