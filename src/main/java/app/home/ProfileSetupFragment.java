/*
 * Runs the profile step of the startup wizard. On a forward move it records the progress point,
 * checks the birthday, saves the profile and switches on a default set of news topic preferences.
 * It also offers static helpers for a category label and for the whole years between a past time
 * and now.
 */
package app.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import app.settings.ProfileSettingFragment;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.planner.localnews.LocalNewsTopics;
import jp.co.welrirel.android.emopar.util.app.MobileStepper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ProfileSetupFragment extends ProfileSettingFragment
        implements MobileStepper.StepValidator {

    @Override
    protected boolean isNextButtonVisible() {
        return false;
    }

    @Override
    public boolean validate(boolean forward) {
        if (!forward) {
            return true;
        }

        // Progress is recorded before the birthday check, so it is saved even when validation then
        // blocks the move.
        StartupProgressManager.setProgress(requireContext(), StartupProgress.PROGRESS_INPUT_PROFILE);

        if (!validateBirthday()) {
            return false;
        }

        saveProfile();

        saveDefaultPreferences();

        return true;
    }


    private void saveDefaultPreferences() {
        Resources res = getActivity().getResources();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Copied into a mutable list because the list from Arrays.asList has a fixed size and
        // addAll on it would throw.
        List<String> topicsKeys = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.settings_news_defaults)));
        topicsKeys.addAll(LocalNewsTopics.preferenceKeys);

        SharedPreferences.Editor ed = pref.edit();
        for (String key : topicsKeys) {
            // Every key is set to true, including any key that appears in both sources. apply
            // writes asynchronously.
            ed.putBoolean(key, true);
        }
        ed.apply();
    }


    public static String getCategoryLabel(Context context, String cat) {
        String catName;
        // cat must not be null, since a switch on a null String throws NullPointerException. Any
        // value other than "2" or "3" gets the default label.
        switch (cat) {
            case "2":
                catName = context.getResources().getString(R.string.second_category_explanation);
                break;
            case "3":
                catName = context.getResources().getString(R.string.third_category_explanation);
                break;
            default:
                catName = context.getResources().getString(R.string.profile_setting_16_category_explanation);
        }
        return catName;
    }

    public static int yearsSince(long startTime) {
        long endTime = System.currentTimeMillis();
        Date timeA = new Date(endTime);
        Date timeB = new Date(startTime);

        // 開始日から現在までの経過年数を返す
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String dateA = sdf.format(timeA);
        String dateB = sdf.format(timeB);

        // Subtracting yyyyMMdd numbers and dividing by 10000 counts only completed years. For
        // example, a start on month 03 day 15 and a current day 24 years later on month 03 day 14
        // differ by 239999, giving 23. Both are formatted in the default time zone, and a future
        // start gives a negative difference that is clamped to 0.
        int difference = (Integer.parseInt(dateA) - Integer.parseInt(dateB)) / 10000;
        return Math.max(difference, 0);
    }
}
