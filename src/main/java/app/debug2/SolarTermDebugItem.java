/*
 * Lets a tester pick a seasonal term from a spinner and stores it as the current term while the
 * dialog is open. Each selection writes a SeasonalTerm object and its name to preferences. Closing
 * or cancelling clears only the name key. Names and readings come from two parallel arrays indexed
 * by the spinner position.
 */
package app.debug2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import settings.AppPreferences;

import app.seasons.SeasonalTerm;

public class SolarTermDebugItem extends DebugItem {

    public SolarTermDebugItem(Context context) {
        super(context);
    }

    /**
     * Writes null to the name key only; the SeasonalTerm under "SolarTermDataKey" stays as last
     * stored.
     */
    private static void clearSolarTermKey(DialogInterface dialog, int keyCode) {
        AppPreferences.getInstance().putString("DebugKeySolarTermName", null);
    }

    /**
     * Does the same clearing as the button handler for back-key or outside-touch cancellation, so
     * the name key is cleared on either way out.
     */
    private static void clearSolarTermKeyOnCancel(DialogInterface dialog) {
        AppPreferences.getInstance().putString("DebugKeySolarTermName", null);
    }

    /**
     * Row 0 holds 35 display names and row 1 the 35 matching readings, each reading with a
     * trailing space. Both rows must keep the same order and length because one index reads both.
     */
    private static final String[][] termNames = {
            new String[]{
                    "小寒", "大寒", "立春", "雨水", "啓蟄", "春分",
                    "清明", "穀雨", "立夏", "小満", "芒種", "夏至",
                    "小暑", "大暑", "立秋", "処暑", "白露", "秋分",
                    "寒露", "霜降", "立冬", "小雪", "大雪", "冬至",
                    "冬土用", "節分", "春の彼岸", "春土用", "八十八夜", "入梅",
                    "半夏生", "夏土用", "二百十日", "秋の彼岸", "秋土用",
            },
            new String[]{
                    "しょうかん ", "だいかん ", "りっしゅん ",
                    "うすい ", "けいちつ ", "しゅんぶん ",
                    "せいめい ", "こくう ", "りっか ",
                    "しょうまん ", "ぼうしゅ ", "げし ",
                    "しょうしょ ", "たいしょ ", "りっしゅう ",
                    "しょしょ ", "はくろ ", "しゅうぶん ",
                    "かんろ ", "そうこう ", "りっとう ",
                    "しょうせつ ", "たいせつ ", "とうじ ",
                    "ふゆどよう ", "せつぶん ", "はるのひがん ",
                    "はるどよう ", "はちじゅうはちや ", "にゅうばい ",
                    "はんげしょう ", "なつどよう ", "にひゃくとおか ",
                    "あきのひがん ", "あきどよう ",
            }
    };

    private void selectSolarTerm(int position) {
        // position comes from the spinner, whose adapter is built from row 0, so it indexes both
        // rows validly. For example, position 2 gives "立春" with "りっしゅん ".
        SeasonalTerm solarTerm = new SeasonalTerm(termNames[0][position], termNames[1][position]);
        AppPreferences.getInstance().putObject("SolarTermDataKey", solarTerm);
        AppPreferences.getInstance().putString("DebugKeySolarTermName", solarTerm.getName());
    }

    @Override
    public String getTitle() {
        return "雑節・二十四節気";
    }

    @Override
    public String getKey() {
        return "SolarTerm";
    }

    /**
     * 24節季のリストダイアログを表示します。リストを選択すると、アプリに即時登録されます。
     */
    @Override
    public void showDialog() {
        final Spinner spinner = new Spinner(getContext());
        // The spinner lists only row 0, so the readings never appear on screen.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, termNames[0]);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectSolarTerm(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing.
            }
        });

        TextView textView = new TextView(getContext());
        String alertMessage = "※このダイアログを開いている間だけ雑節名をごまかします\n一度発話すると優先度が落ちるのでダイアログを閉じて下さい";
        textView.setText(alertMessage);
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(spinner);
        linearLayout.addView(textView);
        linearLayout.setPadding(20, 20, 20, 20);
        // Stores the first entry before the dialog is shown, so both keys hold a term even before
        // the listener has fired.
        selectSolarTerm(0);
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle("雑節・二十四節気名を選択")
                .setView(linearLayout)
                .setPositiveButton("閉じる",
                        (DialogInterface dialog, int keyCode) -> clearSolarTermKey(dialog, keyCode))
                .setOnCancelListener(dialog -> clearSolarTermKeyOnCancel(dialog))
                .create();

        alertDialog.show();
    }
}
