/*
 * Forwards straight to EmoparSettingActivity and finishes, so it never shows a screen of its own.
 */
package jp.co.welrirel.android.emopar.preference;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SettingLaunchActivity extends AppCompatActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        Intent intent = new Intent(this, EmoparSettingActivity.class);
        // NEW_TASK lets the start work from any context; CLEAR_TOP drops the activities above an
        // existing settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
