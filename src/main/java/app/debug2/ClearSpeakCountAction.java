/*
 * Two-step debug action: showDialog asks for confirmation, and only the OK button runs
 * clearSpeakCount, which wipes the stored speak-count history, queries the voice status, then
 * reports completion in a second dialog. Cancel leaves the history untouched.
 */
package app.debug2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.history2.SpeakCountHistoryDao;
import valvorio.ValvoRioManager;

public class ClearSpeakCountAction extends DebugItem {
    public ClearSpeakCountAction(final Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "発話回数リセット";
    }

    @Override
    public String getKey() {
        return "ClearSpeakCount";
    }

    private void clearSpeakCount(DialogInterface dialog, int which) {
        // Clearing runs before the status query and the done dialog, so the dialog appears only
        // after the history call returns.
        SpeakCountHistoryDao.clearHistory(getContext());
        ValvoRioManager.getInstance().getVoiceStatus();
        new AlertDialog.Builder(getContext())
                .setMessage("消しました！")
                .setPositiveButton("閉じる", null)
                .create()
                .show();
    }

    @Override
    public void showDialog() {
        new AlertDialog.Builder(getContext())
                .setMessage("発話回数をすべて消去します。よろしいですか？")
                .setPositiveButton("OK", this::clearSpeakCount)
                .setNegativeButton("キャンセル", null)
                .create()
                .show();
    }
}
