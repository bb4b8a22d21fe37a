/*
 * Profile form that picks a birthday and one of three options, then writes them with a default
 * nickname to the default shared preferences. onCreateView binds the nine option views and
 * restores the saved choice, then seeds the date picker from the saved birthday. Picker changes
 * and option clicks update birthdayMillis and sexCode in memory only. Nothing is written until
 * saveProfile runs, which the Next button calls once validateBirthday has accepted the date.
 * Subclasses can hide the Next button through isNextButtonVisible and call saveProfile themselves.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.Calendar;

/**
 * ユーザのプロフィールの入力フォーム
 */
public class ProfileSettingFragment extends Fragment {

    /** 誕生日のミリ秒保持 */
    protected long birthdayMillis;
    /** 性別の保持 */
    protected String sexCode = "1";

    /** 選択中の画像(小)サイズ */
    protected final int iconSizeSmall = 16;
    /** 選択中の画像(大)サイズ */
    protected final int iconSizeLarge = 32;

    /** 選択肢1のアイコン */
    private ImageView option1Icon;
    /** 選択肢2のアイコン */
    private ImageView option2Icon;
    /** 選択肢3のアイコン */
    private ImageView option3Icon;
    /** 選択肢1のチェック */
    private ImageView option1Check;
    /** 選択肢2のチェック */
    private ImageView option2Check;
    /** 選択肢3のチェック */
    private ImageView option3Check;
    /** 選択肢1のラベル */
    private TextView option1Label;
    /** 選択肢2のラベル */
    private TextView option2Label;
    /** 選択肢3のラベル */
    private TextView option3Label;

    /** クリックイベント共通ハンドラ */
    private final View.OnClickListener clickListener = this::onOptionClicked;

    /**
     * 保存されている生年月日をミリ秒で取得
     * @param context コンテキスト
     * @return ミリ秒
     */
    public static long getSavedBirthday(Context context) {
        // With no saved birthday, the fallback is today's month and day 35 years earlier, at
        // 00:00:00.000 local time.
        Calendar defaultDate = Calendar.getInstance();
        defaultDate.add(Calendar.YEAR, -35);
        defaultDate.set(Calendar.HOUR_OF_DAY, 0);
        defaultDate.set(Calendar.MINUTE, 0);
        defaultDate.set(Calendar.SECOND, 0);
        defaultDate.set(Calendar.MILLISECOND, 0);
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("preference_your_birthday", defaultDate.getTimeInMillis());
    }

    /**
     * 保存されている性別を取得
     * @param context コンテキスト
     * @return コード(1,2,3)
     */
    public static String getSavedSex(Context context) {
        // Defaults to "1" when nothing is saved, and restoreSelection shows "1" as the third
        // option.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("preference_your_sex", "1");
    }

    /**
     * 選択肢クリック処理を割り振るクリック共通ハンドラ
     * @param v ボタン
     */
    private void onOptionClicked(View v) {
        // Each option can be chosen by its icon, its check mark or its label. Identity comparison
        // works because bindViews registers this listener on the same instances it stores, and any
        // other view is ignored.
        if (v == option1Icon || v == option1Check || v == option1Label) {
            selectManOption();
        } else if (v == option2Icon || v == option2Check || v == option2Label) {
            selectWomanOption();
        } else if (v == option3Icon || v == option3Check || v == option3Label) {
            selectAlienOption();
        }
    }

    /**
     * 「次へ」クリック時の処理
     * 入力情報は保存する
     * @param v ボタン
     */
    private void onNextClicked(View v) {
        // A future birthday shows a warning and keeps the screen open with nothing saved.
        if (validateBirthday()) {
            saveProfile();
            getActivity().finish();
        }
    }

    /**
     * 更新時に生年月日が変更されたときに呼ばれるコールバック
     */
    private void onDateChanged(Calendar calendar, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The captured calendar keeps the time of day of the saved birthday, so only the year,
        // month and day change in the stored millis.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        birthdayMillis = calendar.getTimeInMillis();
    }

    /**
     * 生年月日入力用 Picker
     * @param view ビュー
     */
    private void setupDatePicker(View view) {
        // birthdayMillis starts at the saved value, so saving without touching the picker writes
        // that value back unchanged.
        birthdayMillis = getSavedBirthday(getActivity());
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(birthdayMillis);
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        final DatePicker datePicker = view.findViewById(R.id.emopahei_date_picker);
        // Calendar months and DatePicker months are both zero-based, so values pass between them
        // without adjustment.
        datePicker.init(year, month, day, (picker, pickedYear, monthOfYear, dayOfMonth) -> onDateChanged(calendar, picker, pickedYear, monthOfYear, dayOfMonth));
    }

    private void bindViews(View view) {
        option1Icon = view.findViewById(R.id.option1_icon);
        option2Icon = view.findViewById(R.id.option2_icon);
        option3Icon = view.findViewById(R.id.option3_icon);
        option1Check = view.findViewById(R.id.option1_check);
        option2Check = view.findViewById(R.id.option2_check);
        option3Check = view.findViewById(R.id.option3_check);
        option1Label = view.findViewById(R.id.option1_label);
        option2Label = view.findViewById(R.id.option2_label);
        option3Label = view.findViewById(R.id.option3_label);

        option1Icon.setOnClickListener(clickListener);
        option2Icon.setOnClickListener(clickListener);
        option3Icon.setOnClickListener(clickListener);
        option1Check.setOnClickListener(clickListener);
        option2Check.setOnClickListener(clickListener);
        option3Check.setOnClickListener(clickListener);

        option1Label.setOnClickListener(clickListener);
        option2Label.setOnClickListener(clickListener);
        option3Label.setOnClickListener(clickListener);

        // Must run after all nine views are bound, because each option's select method touches all of
        // them.
        restoreSelection();
    }

    /**
     * 生年月日の保存
     * @param time 時間(ミリ秒)
     */
    private void saveBirthday(long time) {
        // apply writes asynchronously rather than committing at once.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putLong("preference_your_birthday", time)
                .apply();
    }

    /**
     * 性別の個別保存
     * @param sex 性別コード(1,2,3)
     */
    private void saveSex(String sex) {
        // A null code is not written, which leaves any earlier value in place.
        if (sex != null) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putString("preference_your_sex", sex)
                    .apply();
        }
    }

    /**
     * ニックネーム(あなたの名前)の入力情報保存
     * すでにニックネームの入力があれば保存しない
     */
    private void saveDefaultNickname() {
        final String nickname = getString(R.string.name_you);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Only a missing key counts as unset, so any stored nickname is kept.
        if (sharedPreferences.getString("preference_your_nickname", null) == null) {
            sharedPreferences.edit()
                    .putString("preference_your_nickname", nickname)
                    .apply();
        }
    }

    /**
     * First option: it gets the highlight, the other two checks are cleared, and the code becomes
     * "3". restoreSelection maps "3" back to this method, so changing only one side would swap the
     * saved choice.
     */
    private void selectManOption() {
        option1Icon.setImageResource(R.drawable.ic_label_emopahei_man);
        option2Icon.setImageResource(R.drawable.ic_label_emopahei_woman);
        option3Icon.setImageResource(R.drawable.ic_label_emopahei_alien);

        option1Check.setImageResource(R.drawable.ic_highlight);
        option2Check.setImageResource(R.drawable.ic_radio_uncheck);
        option3Check.setImageResource(R.drawable.ic_radio_uncheck);

        sexCode = "3";
    }

    /**
     * Second option, code "2". The first and third icons revert to their plain images.
     */
    private void selectWomanOption() {
        option1Icon.setImageResource(R.drawable.ic_label_emopahei_man_unselected);
        option2Icon.setImageResource(R.drawable.ic_label_emopahei_woman_selected);
        option3Icon.setImageResource(R.drawable.ic_label_emopahei_alien);

        option1Check.setImageResource(R.drawable.ic_radio_uncheck);
        option2Check.setImageResource(R.drawable.ic_highlight);
        option3Check.setImageResource(R.drawable.ic_radio_uncheck);

        sexCode = "2";
    }

    /**
     * Third option, code "1". It is also shown for a missing or unknown saved code.
     */
    private void selectAlienOption() {
        option1Icon.setImageResource(R.drawable.ic_label_emopahei_man_unselected);
        option2Icon.setImageResource(R.drawable.ic_label_emopahei_woman);
        option3Icon.setImageResource(R.drawable.ic_label_emopahei_alien_selected);

        option1Check.setImageResource(R.drawable.ic_radio_uncheck);
        option2Check.setImageResource(R.drawable.ic_radio_uncheck);
        option3Check.setImageResource(R.drawable.ic_highlight);

        sexCode = "1";
    }

    private void restoreSelection() {
        String sex = getSavedSex(getActivity());
        // Any code other than "3" or "2" falls through to the third option.
        switch (sex) {
            case "3":
                 selectManOption();
                 break;
            case "2":
                 selectWomanOption();
                 break;
            case "1":
            default:
                 selectAlienOption();
        }
    }

    protected boolean validateBirthday() {
        // A birthday later than the current instant is rejected with a toast, and false blocks the
        // save.
        if (birthdayMillis > System.currentTimeMillis()) {
           Toast.makeText(getActivity().getApplicationContext(), R.string.message_warning_birthday, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Returns true here, so the base form always shows the Next button.
     */
    protected boolean isNextButtonVisible() {
        return true;
    }

    /**
     * 生年月日、性別、ニックネームの各入力情報を一括で保存する
     */
    public void saveProfile() {
        // Each call writes its own key, so their order does not change the result.
        saveSex(sexCode);
        saveBirthday(birthdayMillis);
        saveDefaultNickname();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.your_profile, container, false);
        bindViews(view);
        setupDatePicker(view);

        if (isNextButtonVisible()) {
            Button nextButton = view.findViewById(R.id.next_or_finish_button);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(v -> onNextClicked(v));
            // When Next is shown, the sound-quality view is hidden and the activity title changes.
            view.findViewById(R.id.your_profile_sound_quality_high).setVisibility(View.GONE);
            // タイトルを変更
            getActivity().setTitle(R.string.setup);
        }
        return view;
    }
}
