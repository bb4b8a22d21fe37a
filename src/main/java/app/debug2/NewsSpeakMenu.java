/*
 * Debug dialog that forces news speech to use fixed records while it is open. showDialog stores
 * the normal record, raises the "debugForceSpeakNews" flag and clears the related record. The
 * checkbox stores or clears the related record and mirrors its state into the planner field
 * through setPlannerEnabled. Both the close button and cancel clear the flag, both records and the
 * planner field again.
 */
package app.debug2;

import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

import jp.co.welrirel.android.emopar.planner.news.NewsSpeakPlanner;
import jp.co.welrirel.android.environment.db.data.NewsRecord;

import settings.AppPreferences;

/**
 * ニュース（しゃべり）デバッグメニュー。
 * 通常ニュースと関連ニュースの発話をテストする。
 *
 * <p>通常ニュース: 北朝鮮対応を評価する発言連発「世界に良いこと」</p>
 * <p>関連ニュース: 共和党の立候補者支持発言で倫理規定違反</p>
 *
 * <p>※このダイアログを開いている間だけ有効</p>
 */
public class NewsSpeakMenu extends DebugItem {

    /** 通常ニュース（北朝鮮ネタ） */
    private static final NewsRecord normalRecord = new NewsRecord(
            "0",
            "トランプ米大統領が北朝鮮の対応を評価する発言連発「世界に良いこと」",
            "INTERNATIONAL",
            "http://www.maker.example/",
            "トランプベイダイトウリョウ",
            "トランプ米大統領",
            "北朝鮮",
            "北朝鮮",
            "トランプ米大統領が北朝鮮の対応を評価する発言連発<vtml_pause time=\"300\"/><vtml_speed value=\"85\">「世界に良いこと」</vtml_speed><vtml_pause time=\"300\"/>、とのことです。",
            null,
            System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS,
            0,
            "",
            0,
            -1,
            "テストニュース",
            "トランプ氏 北への評価発言連発",
            "",
            5
    );

    /** 関連ニュース */
    private static final NewsRecord relatedRecord = new NewsRecord(
            "1",
            "トランプ氏側近のコンウェー氏が倫理規定違反 共和党の立候補者を支持発言",
            "INTERNATIONAL",
            "http://www.maker.example/",
            "共和党",
            "共和党",
            "コンウェー氏",
            "コンウェー氏",
            "トランプ氏側近のコンウェー氏が<vtml_speed value=\"85\">倫理規定</vtml_speed>違反 <vtml_speed value=\"85\">キョウワトウ</vtml_speed>の立候補者を支持発言、とのことです。",
            null,
            System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS,
            0,
            "",
            0,
            -1,
            "テストニュース",
            "トランプ氏側近が倫理規定違反",
            "",
            5
    );


    public NewsSpeakMenu(Context context) {
        super(context);
    }


    @Override
    public String getTitle() {
        return "ニュース（しゃべり）";
    }

    @Override
    public String getKey() {
        return "NewsSpeak";
    }

    @Override
    public void showDialog() {
        final AppPreferences ap = AppPreferences.getInstance();

        // ダイアログ作成
        TextView messageView = new TextView(getContext());
        messageView.setText(
                "※このダイアログを開いている間だけ\"ニュース\"をごまかします" + "\n" +
                "一度発話すると優先度が落ちるのでダイアログを閉じて下さい"
        );

        CheckBox relatedNewsCheckBox = new CheckBox(getContext());
        relatedNewsCheckBox.setText(
                "関連ニュースを付ける"
        );
        // Starts unchecked to match the null related record written after show().
        relatedNewsCheckBox.setChecked(false);
        // Checking stores the related record and sets the planner field to true. Unchecking clears
        // the record and sets the field to false, so the two always change together.
        relatedNewsCheckBox.setOnCheckedChangeListener((compoundButton, b) -> {
                    ap.putObject("RelatedNewsSpeakRecordKey", b ? relatedRecord : null);
                    setPlannerEnabled(b);
                }
        );

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(messageView);
        layout.addView(relatedNewsCheckBox);
        layout.setPadding(20, 20, 20, 20);

        // The close button and cancel (back key or outside touch) run the same reset of the flag,
        // both record keys and the planner field.
        new AlertDialog.Builder(getContext())
                .setTitle("ニュース")
                .setView(layout)
                .setPositiveButton("閉じる", (dialogInterface, i) -> {
                    // デバッグフラグを戻す
                    ap.putBoolean("debugForceSpeakNews", false);
                    ap.putObject("NewsSpeakRecordKey", null);
                    ap.putObject("RelatedNewsSpeakRecordKey", null);

                    setPlannerEnabled(false);
                })
                .setOnCancelListener(dialogInterface -> {
                    // デバッグフラグを戻す
                    ap.putBoolean("debugForceSpeakNews", false);
                    ap.putObject("NewsSpeakRecordKey", null);
                    ap.putObject("RelatedNewsSpeakRecordKey", null);

                    setPlannerEnabled(false);
                })
                .create()
                .show();

        // デバッグフラグを立てる
        ap.putObject("NewsSpeakRecordKey", normalRecord);
        // These writes run right after show(), so the override is in place while the dialog is
        // visible.
        ap.putBoolean("debugForceSpeakNews", true);
        ap.putObject("RelatedNewsSpeakRecordKey", null);

        // Forces the planner field to false, matching the unchecked box and the null related
        // record.
        setPlannerEnabled(false);

        Toast.makeText(getContext(), "ニュース（しゃべり）情報をセットしました", Toast.LENGTH_SHORT).show();
    }


    /**
     * {@link NewsSpeakPlanner}のフィールドwをリフレクションで更新する
     *
     * @param enable セットする値
     */
    private void setPlannerEnabled(boolean enable) {
        try {
            // Looks up the declared field "w" on NewsSpeakPlanner and makes it writable regardless
            // of its access level.
            Field f = NewsSpeakPlanner.class.getDeclaredField("w");
            f.setAccessible(true);
            // Writes into the object returned by getStore(). If the field lookup fails, the
            // exception is only printed and nothing changes.
            f.setBoolean(getStore(), enable);
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
    }
}
