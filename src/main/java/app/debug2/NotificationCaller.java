/*
 * Debug action that lets the user pick which app notifications to fake. showDialog offers three
 * checkboxes; toggleChoice tracks checked indexes in a list shared with the OK handler, and
 * saveNotificationSettings joins the chosen labels into one preference string. When the dock is
 * connected it also asks the speech agent to re-offer speech candidates ten seconds later.
 */
package app.debug2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import dock.DockAvailability;

import java.util.ArrayList;

import settings.AppPreferences;

class NotificationCaller extends DebugItem {

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    NotificationCaller(final Context context) {
        super(context);
    }

    /**
     * チェック状態に応じて選択項目を追加・削除する
     */
    private static void toggleChoice(ArrayList<Integer> selectedItems, DialogInterface dialog,
            int which, boolean isChecked) {
        if (isChecked) {
            selectedItems.add(which);
            return;
        }
        // Boxing with Integer.valueOf makes this remove the matching value; remove(int) would
        // treat which as a list index instead.
        selectedItems.remove(Integer.valueOf(which));
    }

    private void restartPlanner() {
        getStore().notifySpeakCandidate();
    }

    /**
     * 選択された通知を保存し、結果をトーストで表示する
     */
    private void saveNotificationSettings(ArrayList<Integer> selectedItems,
            String[] checkBoxes, DialogInterface dialog, int which) {
        String toastMsg;
        // Labels are joined in the order the boxes were checked, separated by "、"; checking index
        // 2 then 0 stores the third label, then the first.
        if (!selectedItems.isEmpty()) {
            // チェックされた通知を文字列に連結して保存
            StringBuilder checkedBuilder = new StringBuilder();
            for (Integer idx : selectedItems) {
                if (checkedBuilder.length() != 0) {
                    checkedBuilder.append("、");
                }
                checkedBuilder.append(checkBoxes[idx]);
            }
            AppPreferences.getInstance()
                    .putString("KeyNotificationOfEachApp", checkedBuilder.toString());

            if (DockAvailability.isConnected(getContext())) {
                // 10000 ms matches the ten seconds promised in the toast; without a dock only the
                // preference is saved.
                new Handler().postDelayed(this::restartPlanner, 10000);
                toastMsg = "10秒後に発動します。画面をOFFして下さい。";
            } else {
                toastMsg = "設定しました。";
            }
        } else {
            toastMsg = "通知するものがありません。キャンセルします。";
        }

        Toast.makeText(getContext(), toastMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    public String getTitle() {
        return "通知のお知らせ";
    }

    @Override
    public String getKey() {
        return "NotificationCaller";
    }

    @Override
    public void showDialog() {
        String[] checkBoxes = new String[]{"メールの通知", "LINEの通知", "不在着信"};
        // A fresh list per dialog, so selections never carry over between openings; every box
        // starts unchecked because the checked array is null.
        ArrayList<Integer> selectedItems = new ArrayList();

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        alertBuilder.setTitle("Selector");
        alertBuilder.setMultiChoiceItems(checkBoxes, null,
                (dialog, which, isChecked) -> toggleChoice(selectedItems, dialog, which, isChecked));
        alertBuilder.setPositiveButton("OK",
                (dialog, which) -> saveNotificationSettings(selectedItems, checkBoxes, dialog, which));
        alertBuilder.setNegativeButton("Cancel", null);
        alertBuilder.show();
    }
}
