/*
 * Debug screen for prefecture visit history: readItems returns two action rows followed by one row
 * per stored visit, and openItem reacts only to those two action rows. Row 0 opens a dialog that
 * records a chosen prefecture a chosen number of times, stepping each visit back 15 days from the
 * chosen or current date. Row 1 deletes every visit through the content provider. The prefectures
 * map serves both paths: it turns stored codes into names for display, and turns the spinner's
 * selected name back into a code for recording.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.db.PrefVisitDao;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.db.contact.PrefVisit;

public class PrefVisitDbReader implements DbReader {

    /**
     * Maps two-digit prefecture codes to names. The LinkedHashMap keeps insertion order, so the
     * spinner lists them from 01 to 47, and the name-to-code search in the dialog finds each name
     * exactly once.
     */
    private final LinkedHashMap<String, String> prefectures = new LinkedHashMap<String, String>() {{
        put("01", "北海道");
        put("02", "青森県");
        put("03", "岩手県");
        put("04", "宮城県");
        put("05", "秋田県");
        put("06", "山形県");
        put("07", "福島県");
        put("08", "茨城県");
        put("09", "栃木県");
        put("10", "群馬県");
        put("11", "埼玉県");
        put("12", "千葉県");
        put("13", "東京都");
        put("14", "神奈川県");
        put("15", "新潟県");
        put("16", "富山県");
        put("17", "石川県");
        put("18", "福井県");
        put("19", "山梨県");
        put("20", "長野県");
        put("21", "岐阜県");
        put("22", "静岡県");
        put("23", "愛知県");
        put("24", "三重県");
        put("25", "滋賀県");
        put("26", "京都府");
        put("27", "大阪府");
        put("28", "兵庫県");
        put("29", "奈良県");
        put("30", "和歌山県");
        put("31", "鳥取県");
        put("32", "島根県");
        put("33", "岡山県");
        put("34", "広島県");
        put("35", "山口県");
        put("36", "徳島県");
        put("37", "香川県");
        put("38", "愛媛県");
        put("39", "高知県");
        put("40", "福岡県");
        put("41", "佐賀県");
        put("42", "長崎県");
        put("43", "熊本県");
        put("44", "大分県");
        put("45", "宮崎県");
        put("46", "鹿児島県");
        put("47", "沖縄県");
    }};

    /**
     * Writes the picked date into the field as year/month/day with zero padding. The picker's
     * month is zero-based, so month index 2 and day 5 become .../03/05.
     */
    private static void setDateText(EditText editText, DatePicker picker, int y, int m, int d) {
        String text = String.format("%d/%02d/%02d", y, m+1, d);
        editText.setText(text);
    }

    /**
     * Opens a date picker preset to today. Choosing a date fills editText through setDateText, and
     * that text is later parsed as yyyy/MM/dd when the dialog's set button is pressed.
     */
    private static void showDatePicker(Context context, EditText editText, View v) {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(context,
                (picker, year, month, dayOfMonth) -> setDateText(editText, picker, year, month, dayOfMonth),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        dialog.show();
    }

    @Override
    public List readItems(Context context) {
        List ret = new ArrayList();
        // The two action rows come first, so positions 0 and 1 in openItem mean add and clear, and
        // stored visits start at position 2.
        ret.add("訪問履歴を追加する");
        ret.add("DBをクリアする");
        Cursor cursor = context.getContentResolver().query(PrefVisit.URI, null, null, null, null);
        if (cursor == null) {
            return ret;
        }
        if (cursor.moveToFirst()) {
            do {
                Date visitTime = new Date();
                visitTime.setTime(cursor.getLong(cursor.getColumnIndex("VISITTIME")));
                DateFormat format = new SimpleDateFormat("MM'/'dd' 'HH':'mm", Locale.getDefault());
                long stayTime = cursor.getLong(cursor.getColumnIndex("STAYTIME"));
                String id = cursor.getString(cursor.getColumnIndex("PREFID"));
                String pref = prefectures.get(id);
                // Stay time is stored in milliseconds and shown in whole minutes by integer
                // division, e.g. 150000 becomes 2. A PREFID missing from the map shows as null.
                ret.add(format.format(visitTime) + " " + pref + "\n (stay "+ stayTime/1000/60 + "min.)");
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ret;
    }

    @Override
    public void openItem(final Context context, int position) {
        if (position == 0) {
            final Spinner spinner = new Spinner(context);
            // The spinner shows names only, in map order; the code is recovered later by searching
            // the map for the selected name.
            Object[] items = prefectures.values().toArray();
            ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout prefectureLayout = new LinearLayout(context);
            prefectureLayout.setOrientation(LinearLayout.HORIZONTAL);
            TextView prefectureLabel = new TextView(context);
            prefectureLabel.setText("都道府県:");
            prefectureLayout.addView(prefectureLabel);
            prefectureLayout.addView(spinner);
            prefectureLayout.setPadding(0, 20, 0, 20);
            layout.addView(prefectureLayout);

            LinearLayout countLayout = new LinearLayout(context);
            countLayout.setOrientation(LinearLayout.HORIZONTAL);
            TextView countLabel = new TextView(context);
            countLabel.setText("訪問回数:");
            final EditText countText = new EditText(context);
            // The count field starts at 1 and accepts digits only; an empty value is rejected with
            // a toast when the set button is pressed.
            countText.setInputType(InputType.TYPE_CLASS_NUMBER);
            countText.setText("1");
            countLayout.addView(countLabel);
            countLayout.addView(countText);
            countLayout.setPadding(0, 20, 0, 20);
            layout.addView(countLayout);

            LinearLayout visitedDateLayout = new LinearLayout(context);
            visitedDateLayout.setOrientation(LinearLayout.HORIZONTAL);
            TextView visitedDateLabel = new TextView(context);
            visitedDateLabel.setText("最終訪問日時:");
            final EditText visitedDateText = new EditText(context);
            visitedDateText.setInputType(InputType.TYPE_CLASS_DATETIME);
            visitedDateText.setHint("指定なしなら今日");
            // Tapping the date field opens a date picker; leaving the field empty means the
            // current time is used.
            visitedDateText.setOnClickListener(v -> showDatePicker(context, visitedDateText, v));
            visitedDateLayout.addView(visitedDateLabel);
            visitedDateLayout.addView(visitedDateText);
            visitedDateLayout.setPadding(0, 20, 0, 20);
            layout.addView(visitedDateLayout);
            layout.setPadding(60, 20, 60, 20);

            new AlertDialog.Builder(context)
                    .setTitle("訪問履歴追加")
                    .setMessage("指定の都道府県を指定回数追加します")
                    .setView(layout)
                    .setPositiveButton("セット", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String countInput = countText.getText().toString();
                                    // An empty count aborts without recording anything.
                                    if (TextUtils.isEmpty(countInput)) {
                                        Toast.makeText(context, "入力エラー", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    int count = Integer.parseInt(countInput);
                                    // Defaults to now. A date that parses as yyyy/MM/dd replaces
                                    // it with midnight of that day in the default time zone, while
                                    // a date that fails to parse leaves the current time in place.
                                    long visitedTime = System.currentTimeMillis();
                                    if (!TextUtils.isEmpty(visitedDateText.getText())) {
                                        DateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                                        try {
                                            visitedTime = format.parse(visitedDateText.getText().toString()).getTime();
                                        } catch (ParseException e) {
                                            // do nothing.
                                        }
                                    }
                                    final String selectedPrefecture = spinner.getSelectedItem().toString();
                                    String prefCode = null;
                                    // Reverse lookup from the displayed name to its code; the
                                    // spinner is filled from the same map's values, so a match is
                                    // always found.
                                    for (String key : prefectures.keySet()) {
                                        if (prefectures.get(key).equals(selectedPrefecture)) {
                                            prefCode = key;
                                            break;
                                        }
                                    }
                                    // Records count visits going backwards in time: with count 3
                                    // and start time T, visits are stored at T, T minus 15 days
                                    // and T minus 30 days. A count of zero or less records
                                    // nothing.
                                    for (int i = 0; i < count; i++) {
                                        PrefVisitDao.recordVisit(context, prefCode, visitedTime);
                                        visitedTime -= TimeUnit.DAYS.toMillis(15);
                                    }
                                }
                            }
                    ).setNegativeButton("閉じる", null)
                    .create()
                    .show();
        } else if (position == 1) {
            // Passing no selection deletes every row behind PrefVisit.URI; any other position,
            // meaning a visit row, does nothing.
            context.getContentResolver().delete(PrefVisit.URI, null, null);
        }
    }

    @Override
    public String getTitle() {
        return "都道府県の訪問履歴";
    }
}
