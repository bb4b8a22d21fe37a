/*
 * Static access to the owner's birthday, sex, nickname and home country. When the device supports
 * the address book, birthday and sex come from its owner profile; otherwise they come from default
 * shared preferences. Nickname and home country always use preferences. getAgeInDays builds on
 * getBirthday to count the days lived, including the birthday itself.
 */
package app.model;

import app.device.DeviceCapabilities;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.rb.addressbook.AddressBookManager;
import jp.co.welrirel.android.rb.addressbook.AddressBookVariable.OwnerProfileData;

public abstract class UserProfile {

    /**
     * Returns -1 when no birthday is stored or it lies after now. Both times are cut to midnight,
     * and the caller's Calendar is changed in place.
     */
    public static int getAgeInDays(Context context, Calendar now) {
        // Long.MIN_VALUE as the default marks a missing birthday.
        long birthday = getBirthday(context, Long.MIN_VALUE);
        if (birthday == Long.MIN_VALUE) {
            return -1;
        }
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(birthday);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long diff = now.getTimeInMillis() - calendar.getTimeInMillis();
        // Rounding absorbs 23- or 25-hour days around clock changes, and +1 counts the birthday
        // itself: born today gives 1, born yesterday gives 2.
        int age = (int) Math.round((double) diff / TimeUnit.DAYS.toMillis(1)) + 1;
        if (age < 1) {
            return -1;
        }
        return age;
    }

    /**
     * Address-book months are 1-based and converted to the 0-based Calendar month, and year 0
     * means unset. Any exception from the service returns defaultValue.
     */
    public static long getBirthday(Context context, long defaultValue) {
        OwnerProfileData profile;
        if (!DeviceCapabilities.isAddressBookSupported()) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("preference_your_birthday", defaultValue);
        }
        try {
            profile = AddressBookManager.getService(context).getOwnerProfileData();

            int year = profile.getBirthday_year();
            if (year == 0) {
                return defaultValue;
            }
            int month = profile.getBirthday_month() - 1;
            int day = profile.getBirthday_day();
            return new GregorianCalendar(year, month, day).getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Stored as a string: "0" for none, or else the two digits written by setHomeCountry.
     */
    public static String getHomeCountry(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("preference_your_homecountry", "0");
    }

    /**
     * null when no nickname is stored.
     */
    public static String getNickname(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("preference_your_nickname", null);
    }

    /**
     * The preferences path returns defaultValue when unset; the address-book path returns the
     * profile's value.
     */
    public static String getSex(Context context, String defaultValue) {
        OwnerProfileData profile;
        if (!DeviceCapabilities.isAddressBookSupported()) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("preference_your_sex", defaultValue);
        }
        try {
            profile = AddressBookManager.getService(context).getOwnerProfileData();
            return profile.getSex();
        } catch (Exception e) {
            e.printStackTrace();
            return "1";
        }
    }

    /**
     * The preferences path checks only that the key exists, the address-book path treats year 0 as
     * unset, and errors give false.
     */
    public static boolean hasBirthday(Context context) {
        OwnerProfileData profile;
        if (!DeviceCapabilities.isAddressBookSupported()) {
            return PreferenceManager.getDefaultSharedPreferences(context).contains("preference_your_birthday");
        }
        try {
            profile = AddressBookManager.getService(context).getOwnerProfileData();
            int year = profile.getBirthday_year();
            return year != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The preferences path writes asynchronously with apply. The address-book path sets year,
     * 1-based month and day on the profile object, and errors are only printed.
     */
    public static void setBirthday(Context context, long birthday) {
        OwnerProfileData profile;
        if (!DeviceCapabilities.isAddressBookSupported()) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putLong("preference_your_birthday", birthday);
            editor.apply();
        } else {
            try {
                profile = AddressBookManager.getService(context).getOwnerProfileData();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(birthday);
                profile.setBirthday_year(calendar.get(Calendar.YEAR));
                profile.setBirthday_month(calendar.get(Calendar.MONTH) + 1);
                profile.setBirthday_day(calendar.get(Calendar.DAY_OF_MONTH));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setHomeCountry(Context context, int position) {
        String countryCode = "0";
        // Example: position 7 gives "07" and 12 gives "12"; Locale.ENGLISH keeps the digits ASCII.
        if (position != 0) {
            countryCode = String.format(Locale.ENGLISH, "%02d", position);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preference_your_homecountry", countryCode).apply();
    }
}
