/*
 * Asks for a delay in seconds and, after that wait, sends a local broadcast with the debug
 * put-down action. The OK handler parses the field and scheduleSpeak posts a delayed task. The
 * task sends the broadcast inside this process through LocalBroadcastManager.
 */
package app.debug2;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.DebugLog;

public class TriggerSpeakDebugItem extends DebugItem {

    public TriggerSpeakDebugItem(Context context) {
        super(context);
    }

    /**
     * Non-numeric or empty input throws NumberFormatException, and the method returns without
     * scheduling anything or telling the user.
     */
    private void onTriggerConfirm(EditText editText, DialogInterface dialog, int which) {
        int delay;
        try {
            delay = Integer.valueOf(editText.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        scheduleSpeak(delay);
    }

    private void sendPutDownBroadcast() {
        Context context = getContext();
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("jp.co.welrirel.android.emopar.action.DEBUG_PUTDOWN"));
    }

    private void scheduleSpeak(int delay) {
        // Holds milliseconds: 10 seconds becomes 10000. Multiplying by a long keeps large inputs
        // from overflowing int.
        long delaySec = delay * 1000L;
        DebugLog.debugLog("TriggerSpeakDebugData", "setAlarm delay=" + delaySec);
        // delay秒後に指定の処理を実行させるハンドラ
        Handler handle = new Handler(Looper.myLooper());
        handle.postDelayed(()-> sendPutDownBroadcast(), delaySec);
    }

    @Override
    public String getTitle() {
        return "強制発話";
    }

    @Override
    public String getKey() {
        return "TriggerSpeak";
    }

    @Override
    public void showDialog() {
        Context context = getContext();
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(10,20,10,20);
        linearLayout.setGravity(Gravity.CENTER);

        LinearLayout linearLayout2 = new LinearLayout(context);
        EditText editText = new EditText(context);
        // The field starts at 10, so pressing OK without editing sends the broadcast ten seconds
        // later.
        editText.setText(String.valueOf(10));
        TextView textView = new TextView(context);
        textView.setText("秒後に発話");
        linearLayout2.addView(editText);
        linearLayout2.addView(textView);

        linearLayout.addView(linearLayout2);

        new AlertDialog.Builder(context)
                .setView(linearLayout)
                .setPositiveButton("OK", (dialog, which) -> onTriggerConfirm(editText, dialog, which))
                .setNegativeButton("キャンセル", null)
                .create()
                .show();
    }
}
