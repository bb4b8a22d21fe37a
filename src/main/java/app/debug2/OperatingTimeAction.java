/*
 * Debug action that fakes how many days ago use began. showDialog remembers the stored pair and
 * start time, then opens an input dialog; each press of Set runs applyDays, which writes a new
 * pair and start time and raises the store's priority. Closing the dialog by any route runs
 * saveAndSchedule, which puts the remembered values back, so the override lasts only while the
 * dialog is open.
 */
package app.debug2;

import app.db.OperatingTimeStore;
import app.model.SpeechPriority;
import app.model4.LongPair;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.welrirel.android.environment.db.contact.OperatingTime;

import settings.AppPreferences;

class OperatingTimeAction extends DebugItem {
    /**
     * Set by showDialog and read by applyDays; holds the input field of the dialog opened most
     * recently.
     */
    private EditText dayInput;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public OperatingTimeAction(final Context context) {
        super(context);
    }

    /**
     * Runs on dismiss. Restores the pair read when the dialog opened and writes the saved start
     * time back, or deletes the stored one when the saved start time was -1 (none).
     */
    private void saveAndSchedule(LongPair savedPair, long savedStartTime, DialogInterface dialog) {
        AppPreferences.getInstance().putObject("OperatingTimeDataKey", savedPair);

        if (savedStartTime != -1) {
            saveStartTime(getContext(), savedStartTime);
        } else {
            getContext().getContentResolver().delete(OperatingTime.URI, null, null);
        }
    }

    private void applyDays(View v) {
        try {
            long now = System.currentTimeMillis();
            int days = Integer.parseInt(dayInput.getText().toString());

            // Day 1 is today: days = 3 gives now - 2 * 86,400,000 = now - 172,800,000 ms, and days
            // = 0 gives a start one day ahead. The cast to long before multiplying keeps large day
            // counts from overflowing int.
            long startTime = now - ((long) (days - 1)) * 24 * 60 * 60 * 1000L;
            LongPair pair = new LongPair(now, startTime);
            AppPreferences.getInstance().putObject("OperatingTimeDataKey", pair);

            saveStartTime(getContext(), startTime);
            getStore().setPriority(SpeechPriority.HIGH);
            Toast.makeText(getContext(), "出会ってから" + days + "日に設定しました\nこのダイアログを開いている時だけ有効です", Toast.LENGTH_SHORT).show();
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), "出会ってからの日数を入力してください", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public String getTitle() {
        return "出会ってからの日数";
    }

    @Override
    public String getKey() {
        return "OperatingTime";
    }

    @Override
    public void showDialog() {
        LongPair savedPair = (LongPair) AppPreferences.getInstance().getObject("OperatingTimeDataKey");
        // Captured before any change so dismissal can restore it; -1 means no start time was
        // stored.
        final long savedStartTime = OperatingTimeStore.getStartTime(getContext());

        dayInput = new EditText(getContext());
        dayInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        TextView warn = new TextView(getContext());
        warn.setText("※このダイアログを開いている間だけ有効です\n"
                + "一度発話すると優先度が落ちるのでダイアログを閉じて下さい");
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(dayInput);
        layout.addView(warn);
        int padding = 20;
        layout.setPadding(padding, padding, padding, padding);

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle("出会ってからの日数を入力")
                .setView(layout)
                .setPositiveButton("セット", null)
                .setNegativeButton("閉じる", null)
                .setOnDismissListener(dialog1 -> saveAndSchedule(savedPair, savedStartTime, dialog1))
                .create();

        dialog.show();
        // The button listener is replaced after show, since getButton returns null before then;
        // this way Set does not dismiss the dialog, and the restore in the dismiss listener runs
        // only when it closes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(this::applyDays);
    }

    private static void saveStartTime(Context context, long startTime) {
        ContentValues values = new ContentValues();
        ContentResolver cr = context.getContentResolver();
        Uri uri = OperatingTime.URI;
        // Deletes every row at this URI first, then inserts the single new START_TIME value.
        cr.delete(uri, null, null);
        values.put("START_TIME", startTime);

        context.getContentResolver().insert(uri, values);
    }
}
