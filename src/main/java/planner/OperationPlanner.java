/*
 * Scores profile completeness and special days. scoreProfile adds fixed points for each configured
 * item, such as home, office, nickname, sex, birthday, location, interests and health support.
 * scoreOperation returns 20 on the birthday or on a milestone day count, 10 the day before the
 * birthday, else 0, using daysBetweenStoredDate for the days left until the next birthday.
 */
package planner;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import app.consent.ConsentPreferenceManager;
import app.db.HomesDao;
import app.db.OperatingTimeStore;
import app.device.HealthSupportSettings;
import app.model.UserProfile;
import app.settings.InterestsStore;
import app.util.DebugLog;
import app.util.LocationModeUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.planner.operation.OperatingTimePlanner;
import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;

/**
 * 運用イベントの充足度を計算する。
 *
 */
public class OperationPlanner extends BasePlanner {

    /**
     * Day counts that make isOperationSpecialDay true; both lists are checked with contains.
     */
    static final List<Integer> streakDays = Arrays.asList(3, 7, 30, 100, 200, 1000);
    static final List<Integer> yearDays = Arrays.asList(365, 730, 1095, 1460);

    public OperationPlanner(Context context) {
        super(context);
    }

    /**
     * Returns -1 when no birthday is stored and 0 on the birthday itself; e.g. a birthday of Mar
     * 10 seen on Mar 8 gives 2, and a Jan 1 birthday seen on Dec 31 of a 365-day year gives 365 -
     * 365 + 1 = 1.
     */
    public static int daysBetweenStoredDate(Context context, long currentTime) {
        long birthday = UserProfile.getBirthday(context, Long.MIN_VALUE);
        if(birthday == Long.MIN_VALUE){
            return -1;
        }
        Calendar storedCal = Calendar.getInstance();
        storedCal.setTimeInMillis(birthday);
        storedCal.set(Calendar.HOUR_OF_DAY, 0);
        storedCal.set(Calendar.MINUTE, 0);
        storedCal.set(Calendar.SECOND, 0);
        storedCal.set(Calendar.MILLISECOND, 0);

        Calendar currentCal = Calendar.getInstance();
        currentCal.setTimeInMillis(currentTime);
        currentCal.set(Calendar.HOUR_OF_DAY, 0);
        currentCal.set(Calendar.MINUTE, 0);
        currentCal.set(Calendar.SECOND, 0);
        currentCal.set(Calendar.MILLISECOND, 0);
        int currentYear = currentCal.get(Calendar.YEAR);
        // The birthday is still ahead this year, or is today, when its month is later or its month
        // matches and its day is not earlier.
        if((storedCal.get(Calendar.MONTH) > currentCal.get(Calendar.MONTH)) ||
                ((storedCal.get(Calendar.MONTH) == currentCal.get(Calendar.MONTH)) && (storedCal.get(Calendar.DAY_OF_MONTH) >= currentCal.get(Calendar.DAY_OF_MONTH)))) {
            storedCal.set(Calendar.YEAR, currentYear);
            return storedCal.get(Calendar.DAY_OF_YEAR) - currentCal.get(Calendar.DAY_OF_YEAR) ;
        } else {
            // The birthday is moved into next year before DAY_OF_YEAR is read, so that year's own
            // leap-day layout is used.
            storedCal.set(Calendar.YEAR, currentYear+1);
            return currentCal.getActualMaximum(Calendar.DAY_OF_YEAR) - currentCal.get(Calendar.DAY_OF_YEAR) + storedCal.get(Calendar.DAY_OF_YEAR);
        }
    }


    private boolean isOperationSpecialDay(Context context, long now) {
        // Without full consent for the operating-time feature, no day counts as special.
        if(!ConsentPreferenceManager.getInstance(this.context).isFullyAgreedFor(OperatingTimePlanner.class.getName())) {
            return false;
        }
        int operationSpecialEvent = OperatingTimeStore.getDayCountAt(context, now);
        DebugLog.debugLog("DeckBubbleItemData", "OperationSpecialEvent : " + operationSpecialEvent);
        // Example: a day count of 7 or 365 makes the day special.
        return streakDays.contains(operationSpecialEvent) || yearDays.contains(operationSpecialEvent);
    }

    /**
     * プロフィールの設定状況に応じてイベント充足度を返す。
     * @param now 判定日時
     * @return 充足度 (設定済み項目の加点合計)
     */
    public int scoreProfile(long now) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        int ret = 0;

        // 自宅の設定check
        LandmarkHomeData home = HomesDao.getHomeRecord(context);
        if (home != null)
            ret += 15;      // 充足： +15
        // 会社の設定check
        LandmarkHomeData comp = HomesDao.getOfficeRecord(context);
        if (comp != null)
            ret += 2;      // 充足： +2

        // ニックネームの設定check
        String myName = context.getString(R.string.my_name_default);
        // The nickname counts only when it differs from the default name string, which is also the
        // fallback when none is stored.
        String imoName = p.getString("preference_your_nickname", myName);
        if (!imoName.equals(myName))
            ret += 5;  // 充足： +5
        // 性別の設定check
        if (!"1".equals(UserProfile.getSex(context, "1")))
            ret += 2;      // 充足： +2

        // 生年月日の設定check + 5
        if (UserProfile.hasBirthday(context))
            ret += 5;

        // 位置情報の設定check
        if (LocationModeUtils.isLocationUsable(context))
            ret += 15;      // 充足： +15

        // 趣味の設定check
        List<String> hobby = new InterestsStore(context).getInterests();
        // Each non-empty interest adds 2 with no cap, so the total is 46 plus 2 per interest when
        // every other item is set.
        for (String s : hobby) {
            if (!TextUtils.isEmpty(s))
                ret += 2;   // 充足： +2
        }

        // 健康情報の設定check
        if (HealthSupportSettings.isHealthSupportEnabled(context))
            ret += 2;       // 充足： +2

        return ret;
    }

    /**
     * 誕生日や運用の節目に応じてイベント充足度を返す。
     * @param now 判定日時
     * @return 充足度 (高20, 低10, 未充足0)
     */
    public int scoreOperation(long now) {

        // 深夜0時を設定
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        long today = c.getTimeInMillis();
        // The value passed is midnight, and daysBetweenStoredDate clears the time again anyway.
        int useDays = daysBetweenStoredDate(context,today);
        if (useDays == 0)
            return 20;      // 誕生日当日

        // The birthday check runs first; a milestone day that is also the day before the birthday
        // still returns 20.
        if (isOperationSpecialDay(context, now))
            return 20;      // 運用節目の日

        if (useDays == 1)
            return 10;      // 誕生日の前日
        return 0;
    }

}
