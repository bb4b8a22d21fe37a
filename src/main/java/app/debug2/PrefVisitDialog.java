/*
 * Debug dialog for prefecture visit counts. showDialog builds rows for prefecture, visit count,
 * interval and event region, plus three buttons. SET stores one PrefVisitData2 under prefVisitKey,
 * the second button inserts visit rows for 46 prefectures through PrefVisitDao, and the third
 * deletes every visit row from the provider. The preference override lasts only while the dialog
 * is open, because both the close button and cancel write null over prefVisitKey. The two
 * LinkedHashMaps fill the spinners and turn the selected labels into codes.
 */
package app.debug2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import app.db.PrefVisitDao;

import jp.co.welrirel.android.environment.db.contact.PrefVisit;

import settings.AppPreferences;

import visitdata.PrefVisitData2;

/**
 * 都道府県の訪問回数のデバッグダイアログ
 */
public class PrefVisitDialog extends DebugItem {
    public PrefVisitDialog(Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "都道府県の訪問回数";
    }

    @Override
    public String getKey() {
        return "PrefVisit";
    }

    @Override
    public void showDialog() {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView textView = new TextView(getContext());
        textView.setText("都道府県:");
        linearLayout.addView(textView);

        final Spinner spinner = new Spinner(getContext());
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);

        // keySet of a LinkedHashMap keeps insertion order, so the spinner lists prefectures in the
        // order they are put below, starting with code 01.
        arrayAdapter.addAll(new ArrayList<>(prefectureCodes.keySet()));
        spinner.setAdapter(arrayAdapter);

        linearLayout.addView(spinner);

        LinearLayout linearLayout2 = new LinearLayout(getContext());
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);

        TextView textView2 = new TextView(getContext());
        textView2.setText("訪問回数:");
        linearLayout2.addView(textView2);

        final EditText timeEditText = new EditText(getContext());
        // Both number fields start at 1. TYPE_CLASS_NUMBER limits input to digits, but a field can
        // still be left empty; savePrefVisit handles that case.
        timeEditText.setText("1");
        timeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        linearLayout2.addView(timeEditText);

        LinearLayout linearLayout3 = new LinearLayout(getContext());
        linearLayout3.setOrientation(LinearLayout.HORIZONTAL);

        TextView textView3 = new TextView(getContext());
        textView3.setText("訪問間隔:");
        linearLayout3.addView(textView3);

        final EditText intervalEditText = new EditText(getContext());
        intervalEditText.setText("1");
        intervalEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        linearLayout3.addView(intervalEditText);

        LinearLayout linearLayout4 = new LinearLayout(getContext());
        linearLayout4.setOrientation(LinearLayout.HORIZONTAL);

        TextView textView4 = new TextView(getContext());
        textView4.setText("イベント・制覇:");
        linearLayout4.addView(textView4);

        final Spinner eventRegionSpinner = new Spinner(getContext());
        ArrayAdapter<String> eventregionArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);

        // Region labels appear in insertion order; the first entry maps to 0, which
        // savePrefVisitData treats as no event.
        eventregionArrayAdapter.addAll(new ArrayList<>(regionCodes.keySet()));
        eventRegionSpinner.setAdapter(eventregionArrayAdapter);

        linearLayout4.addView(eventRegionSpinner);

        Button setButton = new Button(getContext());
        setButton.setText("SET");
        // The spinners and fields are read when SET is clicked, not here, so the values saved are
        // the ones showing at that moment.
        setButton.setOnClickListener(v -> savePrefVisit(spinner, eventRegionSpinner, timeEditText, intervalEditText, v));

        Button registAllPrefButton = new Button(getContext());
        registAllPrefButton.setText("DB登録(複数県制覇向け)");
        registAllPrefButton.setOnClickListener(v -> registerAllPrefectureVisits(v));

        Button allDataDeleteButton = new Button(getContext());
        allDataDeleteButton.setText("DB削除(全訪問履歴)");
        allDataDeleteButton.setOnClickListener(v -> deleteAllVisits(v));

        TextView oneTimeTextView = new TextView(getContext());
        TextView oneTimeTextView2 = new TextView(getContext());
        oneTimeTextView.setText("※このダイアログを開いている間だけ\"都道府県の訪問回数\"をごまかします\n一度発話すると優先度が落ちるのでダイアログを閉じて下さい");
        oneTimeTextView2.setText(Html.fromHtml("※エモパー使用開始日設定で使用開始日を<font color=#ff0000>14日以上前</font>に設定して下さい"));

        LinearLayout verticalLayout = new LinearLayout(getContext());
        verticalLayout.setOrientation(LinearLayout.VERTICAL);

        verticalLayout.addView(linearLayout);
        verticalLayout.addView(linearLayout2);
        verticalLayout.addView(linearLayout3);
        verticalLayout.addView(linearLayout4);

        verticalLayout.addView(setButton);
        verticalLayout.addView(registAllPrefButton);
        verticalLayout.addView(allDataDeleteButton);
        verticalLayout.addView(oneTimeTextView);
        verticalLayout.addView(oneTimeTextView2);
        verticalLayout.setPadding(20, 20, 20, 20);

        // Both the positive button and the cancel path clear the override, so closing with the
        // button or with back ends it the same way.
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(verticalLayout)
                .setPositiveButton("閉じる", (dialog, which) -> clearPrefVisitOnPositive(dialog, which))
                .setOnCancelListener(dialog -> clearPrefVisitOnCancel(dialog))
                .create()
                .show();
    }

    private void savePrefVisit(Spinner spinner, Spinner eventRegionSpinner, EditText timeEditText, EditText intervalEditText, View v) {
        String prefName = (String) spinner.getSelectedItem();
        String regionName = (String) eventRegionSpinner.getSelectedItem();
        int visitCount;
        int nextVisitInterval;
        try {
            // An empty field, or a number beyond int range, throws NumberFormatException; the
            // method then returns with no save and no toast.
            visitCount = Integer.valueOf(timeEditText.getText().toString());
            nextVisitInterval = Integer.valueOf(intervalEditText.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        // lastVisitDate is the current time and intervalDays is fixed at 1; the selected region
        // label looks up an Integer that is unboxed into the event code.
        savePrefVisitData(getContext(),
                (String) prefectureCodes.get(prefName),
                prefName,
                visitCount,
                System.currentTimeMillis(),
                1,
                nextVisitInterval,
                (Integer) regionCodes.get(regionName),
                regionName);
    }

    private void registerAllPrefectureVisits(View v) {
        long currentTimeMillis = System.currentTimeMillis();
        // The loop covers codes 1 to 47 and skips 34, so 46 rows are inserted, each offset from
        // the same base time.
        for (int i=1; i<=47; i++) {
            if (i == 34) {
                // 広島は除外
                continue;
            }
            // Codes below 10 are zero-padded to two digits to match the prefectureCodes values.
            // For example, i=5 gives "05", a visit time five hours before now, and a last argument
            // of 5.
            if (i < 10) {
                PrefVisitDao.insertVisit(getContext(),
                        "0" + i,
                        currentTimeMillis - TimeUnit.HOURS.toMillis(1) * i,
                        i);
            } else {
                PrefVisitDao.insertVisit(getContext(),
                        "" + i,
                        currentTimeMillis - TimeUnit.HOURS.toMillis(1) * i,
                        i);
            }
        }

        Toast.makeText(getContext(),
                "全都道府県の訪問履歴を登録しました",
                Toast.LENGTH_SHORT)
                .show();
    }

    private void deleteAllVisits(View v) {
        // 都道府県の訪問履歴をすべて削除
        getContext().getContentResolver().delete(PrefVisit.URI, null, null);

        Toast.makeText(getContext(),
                "全訪問履歴を削除しました",
                Toast.LENGTH_SHORT)
                .show();
    }

    private static void clearPrefVisitOnPositive(DialogInterface dialog, int which) {
        // デバッグ用の訪問データをクリアします
        AppPreferences.getInstance().putString("prefVisitKey", null);
    }

    private static void clearPrefVisitOnCancel(DialogInterface dialog) {
        // デバッグ用の訪問データをクリアします
        AppPreferences.getInstance().putString("prefVisitKey", null);
    }

    /**
     * Maps each prefecture label to its two-digit code stored as a String; savePrefVisit casts the
     * looked-up value to String, so the values must stay Strings.
     */
    private final LinkedHashMap prefectureCodes = new LinkedHashMap() {
        {
            put("北海道", "01");
            put("青森県", "02");
            put("岩手県", "03");
            put("宮城県", "04");
            put("秋田県", "05");
            put("山形県", "06");
            put("福島県", "07");
            put("茨城県", "08");
            put("栃木県", "09");
            put("群馬県", "10");
            put("埼玉県", "11");
            put("千葉県", "12");
            put("東京都", "13");
            put("神奈川県", "14");
            put("新潟県", "15");
            put("富山県", "16");
            put("石川県", "17");
            put("福井県", "18");
            put("山梨県", "19");
            put("長野県", "20");
            put("岐阜県", "21");
            put("静岡県", "22");
            put("愛知県", "23");
            put("三重県", "24");
            put("滋賀県", "25");
            put("京都府", "26");
            put("大阪府", "27");
            put("兵庫県", "28");
            put("奈良県", "29");
            put("和歌山県", "30");
            put("鳥取県", "31");
            put("島根県", "32");
            put("岡山県", "33");
            put("広島県", "34");
            put("山口県", "35");
            put("徳島県", "36");
            put("香川県", "37");
            put("愛媛県", "38");
            put("高知県", "39");
            put("福岡県", "40");
            put("佐賀県", "41");
            put("長崎県", "42");
            put("熊本県", "43");
            put("大分県", "44");
            put("宮崎県", "45");
            put("鹿児島県", "46");
            put("沖縄県", "47");
        }
    };

    /**
     * Maps each event region label to an Integer code; savePrefVisit casts the value to Integer. 0
     * means a plain visit with no event, and any other value is passed on as the event code.
     */
    private final LinkedHashMap regionCodes = new LinkedHashMap() {
        {
            put("訪問", 0);
            put("全国", 1);
            put("東北", 2);
            put("関東", 3);
            put("中部", 4);
            put("近畿", 5);
            put("中国", 6);
            put("四国", 7);
            put("九州", 8);
            put("九州と沖縄", 9);
        }
    };

    private static void savePrefVisitData(Context context, String code, String prefectureName, int visitCount, long lastVisitDate, long intervalDays, int nextVisitInterval, int eventIntervalDays, String eventName) {
        // Derives the stored fields from the code. 0 gives value 0, a null name and -1. 1 gives
        // value 2, keeps the name, and keeps 1. Any other code, such as 3, gives value 1, keeps
        // the name, and keeps 3.
        int eventIntervalValue = (eventIntervalDays != 0) ? ((eventIntervalDays == 1) ? 2 : 1) : 0;
        String eventNameValue = (eventIntervalDays != 0) ? eventName : null;
        // This reassignment comes after the two lines above have read the original code; moving it
        // earlier would change their results.
        eventIntervalDays = (eventIntervalDays == 0) ? (-1) : eventIntervalDays;
        PrefVisitData2 prefVisitData = new PrefVisitData2(
                code,
                prefectureName,
                visitCount,
                lastVisitDate,
                intervalDays,
                nextVisitInterval,
                eventIntervalValue,
                eventIntervalDays,
                eventNameValue);
        // The new object replaces any earlier one under prefVisitKey, so only the last SET applies
        // until the dialog clears it.
        AppPreferences.getInstance().putObject(
                "prefVisitKey",
                prefVisitData);
        Toast.makeText(
                context,
                prefectureName + "に設定しました\nこのダイアログを開いている時だけ有効です",
                Toast.LENGTH_SHORT).show();
    }
}
