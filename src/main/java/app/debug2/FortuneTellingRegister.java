/*
 * Debug item that supplies fortune data for the user's sign. It reads the stored birthday and
 * stops with a toast if none is found. If ZodiacFortune has a ranking for that birthday, it saves
 * the sign and ranking as a NameCount preference. Otherwise it saves a fixed sign with ranking 3,
 * overwrites the birthday, and inserts a matching fortune row through the content provider, so the
 * preference, birthday and database agree.
 */
package app.debug2;

import app.model.UserProfile;

import app.model2.NameCount;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.db.ZodiacFortune;

import jp.co.welrirel.android.environment.db.contact.Fortune;

import settings.AppPreferences;

/**
 * 占い
 * 占いのデバッグデータをセットする
 */
public class FortuneTellingRegister extends DebugItem {
    public FortuneTellingRegister(Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "占い";
    }

    @Override
    public String getKey() {
        return "FortuneTelling";
    }

    @Override
    public void showDialog() {
        // Long.MIN_VALUE is the sentinel returned when no birthday is stored, so the check below
        // can tell a missing birthday from a real one.
        final long defaultValue = Long.MIN_VALUE;
        long birthday = UserProfile.getBirthday(getContext(), defaultValue);
        if (birthday == defaultValue){
            Toast.makeText(getContext(), "誕生日が取得できませんでした", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        int ranking = ZodiacFortune.getRanking(getContext(), birthday);
        // -1 is the not-found result tested here; any other ranking is stored unchanged together
        // with its sign.
        if (ranking != -1){
            final String zodiacSign = ZodiacFortune.getZodiacSign(getContext(), birthday);
            AppPreferences.getInstance()
                    .putObject("FortuneTellingPlannerDataKey", new NameCount(zodiacSign, ranking));
            Toast.makeText(getContext(), "占い情報をセットしました", Toast.LENGTH_SHORT)
                    .show();
        } else {
            // The fixed sign and count 3 must match the CONSTELLATION and RANKING values written
            // by insertFortuneData.
            AppPreferences.getInstance()
                    .putObject("FortuneTellingPlannerDataKey", new NameCount("獅子座", 3));

            // TANJOUBI
            Calendar calendar = Calendar.getInstance();
            // Calendar months are zero-based, hence the minus one; only year, month and day are
            // replaced, and the time of day stays at the current time.
            calendar.set(2015, 7 - 1, 23);
            UserProfile.setBirthday(getContext(), calendar.getTimeInMillis());

            insertFortuneData();
            Toast.makeText(getContext(), "誕生日を偽装しました", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * 占い情報をデータベースに登録する
     */
    private void insertFortuneData(){
        final ContentResolver contentResolver = getContext().getContentResolver();

        // Rows for the same constellation are removed first, so repeated runs leave one row
        // instead of duplicates.
        contentResolver.delete(Fortune.URI, "CONSTELLATION = ?", new String[]{"獅子座"});

        // Locale.US keeps DATE in ASCII digits whatever the device locale; DATE and DATEMILLIS
        // come from the same Date, so they describe one instant.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Date date = new Date();

        ContentValues values = new ContentValues();
        values.put("DATE", format.format(date));
        values.put("DATEMILLIS", date.getTime());
        values.put("CONSTELLATION", "獅子座");
        values.put("CONSTELLATION_NAME", "しし座");
        values.put("TERM", "7/23 - 8/22");

        values.put("RANKING", 3);

        values.put("TOTAL_FORTUNE_TEXT", "理解されたいという気持ちが高まる日。" + "ただし出しゃばりは厳禁。");
        values.put("TOTAL_FORTUNE_GRADE", 3);

        values.put("LOVE_FORTUNE_TEXT", "友達や知人の紹介から出会いが生まれそう。");
        values.put("LOVE_FORTUNE_GRADE", 4);

        values.put("MONEY_FORTUNE_TEXT", "町をぶらぶらしていると、思わぬ掘り出し物に出合えそう。");
        values.put("MONEY_FORTUNE_GRADE", 4);

        values.put("BUSINESS_FORTUNE_TEXT", "周囲一体となって大きな成果を出したい所。");
        values.put("BUSINESS_FORTUNE_GRADE", 4);

        contentResolver.insert(Fortune.URI, values);
    }


}
