package jp.co.welrirel.android.emopar.startup.storedemo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import jp.co.welrirel.android.emopar.R;

/**
 * Opens the try-it screen of the demo that StoreDemoActivity.createDemoIntent named, with the
 * intent's extras, and closes.
 */
public class TryActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getIntExtra(StoreDemoActivity.EXTRA_DEMO_ID, 0) == R.id.action_search_intent) {
            startActivity(new Intent(intent).setClass(this, VoiceSearchTryActivity.class));
        }
        finish();
    }

    /**
     * A try screen's line as it is spoken: ${UserName} becomes the user's name as read (the accent
     * reading, else the nickname), as in the wizard's lines. Without a name the line stays as given.
     */
    public static String formatSpeakText(Context context, String text) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String name = pref.getString("preference_your_nickname_accent", pref.getString("preference_your_nickname", null));
        return name != null ? text.replace("${UserName}", name) : text;
    }
}
