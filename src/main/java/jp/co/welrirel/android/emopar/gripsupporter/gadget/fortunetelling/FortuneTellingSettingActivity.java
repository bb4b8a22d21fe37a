/*
 * Lets the user pick a month and day, and saves them with a random rank to a private preferences
 * file. The picker's year field is hidden. The picker opens at the saved month and day in the
 * fixed year 1990. The save button writes the values and closes the screen.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.fortunetelling;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Random;

import jp.co.welrirel.android.emopar.R;

public class FortuneTellingSettingActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fortune_setting);

        final DatePicker picker = (DatePicker) findViewById(R.id.datepicker);
        int yearId = Resources.getSystem().getIdentifier("year", "id", "android");
        // The year spinner is found by its framework id name and hidden.
        picker.findViewById(yearId).setVisibility(View.GONE);

        final SharedPreferences preferences = 
        		getSharedPreferences("jp.co.welrirel.android.emopar.gripsuppoter.gadget.fortunetelling"
        				, MODE_PRIVATE);

        // Stored months are 1-based and DatePicker months are 0-based, hence the -1 here and the
        // +1 on save: a saved 4 opens April.
        picker.init(1990,
            preferences.getInt("month", 1) - 1,
            preferences.getInt("day", 1), null);

        final Button button = (Button) findViewById(R.id.saveButton);
        button.setOnClickListener((v) -> {
        	final int month = picker.getMonth();
            final int day = picker.getDayOfMonth();
    
            final SharedPreferences.Editor editor = getSharedPreferences("jp.co.welrirel.android.emopar.gripsuppoter.gadget.fortunetelling"
                            , MODE_PRIVATE).edit();
            editor.putInt("month", month + 1);
            editor.putInt("day", day);
            editor.putInt("rank", pickRandomRank());
            editor.apply();	
            finish();
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    public int pickRandomRank() {
        final Random rnd = new Random();
        // Returns a value from 0 to 11 inclusive.
        return rnd.nextInt(12);
    }
}
