/*
 * Lets the user move the stored last user-speak time to a chosen number of days ago, or delete it.
 * onCreateDialog reads the stored time, shows the elapsed whole days in a number field, and
 * registers the fragment as listener for the write and clear buttons. onClick then reads that
 * field to act.
 */
package app.debug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import valvorio.SpeakTimePrefs;

public class UserSpeakDebugDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Created in onCreateDialog and read in onClick, so it is set whenever a button of this dialog
     * fires.
     */
    private EditText daysInput;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE: {
                // An empty field throws NumberFormatException, and then nothing is written.
                int days;
                try {
                    days = Integer.parseInt(daysInput.getText().toString());
                } catch (NumberFormatException e) {
                    break;
                }
                // 24L keeps the product in long arithmetic: 30 days is 2,592,000,000 ms, which is
                // beyond the int range. A negative day count gives a time in the future.
                long time = System.currentTimeMillis() - (days * 24L * 60 * 60 * 1000);
                SpeakTimePrefs.setLastSpeakTime(getActivity(), time);
                break;
            }
            case AlertDialog.BUTTON_NEUTRAL: {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = pref.edit();
                // Removes the key from the default preferences, and apply writes the change
                // asynchronously.
                editor.remove("LAST_USER_SPEAK_TIME");
                editor.apply();
                break;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("\u30e6\u30fc\u30b6\u30fc\u6700\u7d42\u767a\u8a71\u30c7\u30d0\u30c3\u30b0");

        // A LinearLayout is horizontal by default, so the two labels and the input share one row.
        LinearLayout mainLayout = new LinearLayout(getActivity());

        TextView tv1 = new TextView(getActivity());
        tv1.setText("\u524d\u56de\u306e\u30e6\u30fc\u30b6\u30fc\u767a\u8a71\u306f");
        daysInput = new EditText(getActivity());
        daysInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        long lastTime = SpeakTimePrefs.getLastSpeakTime(getActivity());
        // Integer division truncates to whole days, so a time 36 hours ago shows as 1.
        String daysStr = Long.toString((System.currentTimeMillis() - lastTime) / (24 * 60 * 60 * 1000));
        daysInput.setText(daysStr); // 初期値を設定
        TextView tv2 = new TextView(getActivity());
        tv2.setText("\u65e5\u524d");
        mainLayout.addView(tv1);
        mainLayout.addView(daysInput);
        mainLayout.addView(tv2);

        TextView tv3 = new TextView(getActivity());
        tv3.setText("\u203b\u524d\u56de\u3057\u3083\u3079\u308a\u30c7\u30fc\u30bf\u304c\u306a\u3044\u5834\u5408\u306f\"-1\"\u65e5\u524d\u3068\u306a\u308a\u307e\u3059\u3002");

        LinearLayout contentLayout = new LinearLayout(getActivity());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(30, 0, 30, 30);
        contentLayout.addView(mainLayout);
        contentLayout.addView(tv3);

        builder.setView(contentLayout);
        builder.setPositiveButton("\u66f8\u8fbc\u3080", this);
        builder.setNeutralButton("\u30af\u30ea\u30a2", this);
        builder.setNegativeButton("Cancel", null);

        return builder.create();
    }
}
