/*
 * Fills user profile and character variables from the default SharedPreferences, UserProfile,
 * AppPreferenceHolder and the character repository. loadVariable dispatches each name to an update
 * method that reads its sources afresh on every call; no values are cached in the collector. The
 * birthday is stored as epoch milliseconds with Long.MIN_VALUE meaning not set, and the age,
 * countdown, period and hasBirthday methods all check that marker first. Requesting UserName also
 * refreshes UserReadName, and hasHomeCountry and UserHomeCountry are written together.
 */
package app.collector;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.character.ScenarioConfig;
import app.citycode.CityCodeExplorer;
import app.home.AppPreferenceHolder;
import app.model.UserProfile;
import app.util.JapaneseText;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;

import java.util.Calendar;
import java.util.List;

public class UserProfileCollector extends AbstractDataCollector {
    private final Context context;

    UserProfileCollector(Context context) {
        this.context = context;
        addVariable(ValueType.Number, "UserGender");
        addVariable(ValueType.Boolean, "hasBirthday");
        addVariable(ValueType.Number, "UserBirthdayCountDown");
        addVariable(ValueType.Number, "UserAge");
        addVariable(ValueType.String, "UserName");
        addVariable(ValueType.String, "UserReadName");
        addVariable(ValueType.String, "UserReadNameBeforeSetting");
        addVariable(ValueType.String, "EmoparName");
        addVariable(ValueType.String, "EmoparNameKatakana");
        addVariable(ValueType.String, "EmoparNameBeforeSetting");
        addVariable(ValueType.Number, "BirthDayPeriod");
        addVariable(ValueType.Boolean, "hasFavoriteSeason");
        addVariable(ValueType.Boolean, "hasHomeCountry");
        addVariable(ValueType.String, "UserHomeCountry");
    }

    /**
     * "0" is the default for an unset home country and gives hasHomeCountry false; the name lookup
     * still runs with that code.
     */
    private void updateHomeCountry(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String code = pref.getString("preference_your_homecountry", "0");
        putBoolean("hasHomeCountry", !"0".equals(code));
        CityCodeExplorer explorer = CityCodeExplorer.getInstance(context);
        putString("UserHomeCountry", explorer.getPrefectureNameByCode(code));
    }

    private void updateReadNameBeforeSetting() {
        AppPreferenceHolder holder = AppPreferenceHolder.getInstance();
        String readKana = holder.getHomeCountry();
        readKana = JapaneseText.toKatakanaIfHiragana(readKana);
        putString("UserReadNameBeforeSetting", readKana);
    }

    /**
     * A birthday later than today yields a negative age from calculateAge, which is stored as
     * null.
     */
    private void updateAge() {
        long birthTime = getBirthdayMillis();
        if (birthTime == Long.MIN_VALUE) {
            putNumber("UserAge", null);
            return;
        }

        int age = calculateAge(birthTime);
        if (age >= 0) {
            putNumber("UserAge", (float) age);
        } else {
            putNumber("UserAge", null);
        }
    }

    private void updateBirthdayCountDown() {
        long birthTime = getBirthdayMillis();
        if (birthTime == Long.MIN_VALUE) {
            putNumber("UserBirthdayCountDown", null);
            return;
        }

        // A fresh Calendar is passed because daysFromBirthday overwrites its time-of-day fields.
        Calendar currentTime = Calendar.getInstance();
        long days = daysFromBirthday(birthTime, currentTime);
        putNumber("UserBirthdayCountDown", (float) days);
    }

    private void updateBirthDayPeriod() {
        long birthTime = getBirthdayMillis();
        if (birthTime == Long.MIN_VALUE) {
            putNumber("BirthDayPeriod", null);
            return;
        }

        Calendar currentTime = Calendar.getInstance();
        // The day count comes from UserProfile.getAgeInDays, not from the preference read above,
        // which only gates on the not-set marker; counts below 1 store null.
        int days = UserProfile.getAgeInDays(context, currentTime);
        if (days >= 1) {
            putNumber("BirthDayPeriod", (float)days);
        } else {
            putNumber("BirthDayPeriod", null);
        }
    }

    /**
     * An unset sex defaults to "1"; "2" and "3" map to 2 and 3, and every other value maps to 1.
     */
    private void updateGender() {
        String sex = UserProfile.getSex(context, "1");
        if (sex.equals("2")) {
            putNumber("UserGender", 2f);
        } else if (sex.equals("3")) {
            putNumber("UserGender", 3f);
        } else {
            putNumber("UserGender", 1f);
        }
    }

    private void updateUserName() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String name = pref.getString("preference_your_nickname", null);
        putString("UserName", name);
        // Keeps the reading in step with the nickname just read.
        updateReadName();
    }

    /**
     * The accent preference is preferred; without it the nickname itself is used, with hiragana
     * converted to katakana.
     */
    private void updateReadName() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String readName = pref.getString("preference_your_nickname_accent", null);
        if (readName == null) {
            readName = pref.getString("preference_your_nickname", null);
            readName = JapaneseText.toKatakanaIfHiragana(readName);
        }
        putString("UserReadName", readName);
    }

    /**
     * Subtracts the years, then takes one off when this year's birthday has not arrived: a
     * birthday in month 8 on day 15 checked on month 8 day 10 gives the year difference minus 1,
     * while day 15 or later keeps it.
     */
    private int calculateAge(long time) {
        Calendar cal = Calendar.getInstance();
        int curYear = cal.get(Calendar.YEAR);
        int curMonth = cal.get(Calendar.MONTH) + 1;
        int curDay = cal.get(Calendar.DATE);

        cal.setTimeInMillis(time);
        int birthYear = cal.get(Calendar.YEAR);
        int birthMonth = cal.get(Calendar.MONTH) + 1;
        int birthDay = cal.get(Calendar.DATE);

        int age = curYear - birthYear;
        if (birthMonth > curMonth) {
            age -= 1;
        } else if (birthMonth == curMonth) {
            if (birthDay > curDay) {
                age -= 1;
            }
        }
        return age;
    }

    private long getBirthdayMillis() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getLong("preference_your_birthday", Long.MIN_VALUE);
    }

    /**
     * Returns the signed whole-day difference between today and the birthday moved into the
     * current year, both at midnight: positive after the birthday, negative before it. A birthday
     * on month 3 day 5 checked on month 3 day 1 gives -4. The cal argument is changed in place.
     */
    private long daysFromBirthday(long time, Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long millis = cal.getTimeInMillis();
        int year = cal.get(Calendar.YEAR);
        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(time);

        temp.set(Calendar.YEAR, year);
        temp.set(Calendar.HOUR_OF_DAY, 0);
        temp.set(Calendar.MINUTE, 0);
        temp.set(Calendar.SECOND, 0);
        temp.set(Calendar.MILLISECOND, 0);

        long diff = millis - temp.getTimeInMillis();
        // Rounding rather than truncating absorbs a 23- or 25-hour day across a daylight-saving
        // change.
        long days = Math.round((double) diff / (24 * 60 * 60 * 1000));
        // When the difference exceeds 183 days in either direction, the birthday is shifted one
        // year and the difference recomputed once.
        if (days > 183) {
            temp.add(Calendar.YEAR, -1);
            diff = millis - temp.getTimeInMillis();
            days = Math.round((double) diff / (24 * 60 * 60 * 1000));
        } else if (days < -183) {
            temp.add(Calendar.YEAR, 1);
            diff = millis - temp.getTimeInMillis();
            days = Math.round((double) diff / (24 * 60 * 60 * 1000));
        }
        return days;
    }

    /**
     * Finds the scenario whose name equals the current package and returns the first element of
     * its pair; null when none matches.
     */
    private String getEmoparName() {
        CharacterStore manager = CharacterRepositoryProvider.getInstance(context);
        String packageName = manager.getCurrentPackage();
        // getScenarioList is cast to a list of ScenarioConfig without a runtime check on its
        // elements.
        List<ScenarioConfig> items = (List<ScenarioConfig>) manager.getScenarioList();
        for (ScenarioConfig item : items) {
            if (item.getName().equals(packageName)) {
                return item.getPair().getFirst();
            }
        }
        return null;
    }

    private void updateEmoparName() {
        putString("EmoparName", getEmoparName());
    }

    private void updateEmoparNameKatakana() {
        putString("EmoparNameKatakana", JapaneseText.hiraganaToKatakana(getEmoparName()));
    }

    /**
     * Takes the nickname from AppPreferenceHolder rather than the preferences, converting hiragana
     * to katakana.
     */
    private void updateEmoparNameBeforeSetting() {
        putString("EmoparNameBeforeSetting", JapaneseText.toKatakanaIfHiragana(AppPreferenceHolder.getInstance().getNickname()));
    }
    private void updateFavoriteSeason() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // "0" is the unset default, so any other stored value means a favourite season exists.
        Boolean season = !"0".equals(pref.getString("preference_your_fav_season", "0"));
        putBoolean("hasFavoriteSeason", season);
    }

    private void updateHasBirthday() {
        long birthTime = getBirthdayMillis();
        if (birthTime != Long.MIN_VALUE) {
            putBoolean("hasBirthday", true);
        } else {
            putBoolean("hasBirthday", false);
        }
    }

    /**
     * Names not listed here store nothing.
     */
    @Override
    void loadVariable(String name, String... options) {
        if (name.equals("UserGender")) {
            updateGender();
        } else if (name.equals("hasBirthday")) {
            updateHasBirthday();
        } else if (name.equals("UserBirthdayCountDown")) {
            updateBirthdayCountDown();
        } else if (name.equals("UserAge")) {
            updateAge();
        } else if (name.equals("UserName")) {
            updateUserName();
        } else if (name.equals("EmoparName")) {
            updateEmoparName();
        } else if (name.equals("EmoparNameKatakana")) {
            updateEmoparNameKatakana();
        } else if (name.equals("EmoparNameBeforeSetting")) {
            updateEmoparNameBeforeSetting();
        } else if (name.equals("UserReadName")) {
            updateReadName();
        } else if (name.equals("UserReadNameBeforeSetting")) {
            updateReadNameBeforeSetting();
        } else if (name.equals("BirthDayPeriod")) {
            updateBirthDayPeriod();
        } else if (name.equals("hasFavoriteSeason")) {
            updateFavoriteSeason();
        } else if (name.equals("hasHomeCountry")|| name.equals("UserHomeCountry")) {
            updateHomeCountry();
        }
    }
}
