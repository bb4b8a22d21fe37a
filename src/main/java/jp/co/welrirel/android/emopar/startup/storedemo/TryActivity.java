package jp.co.welrirel.android.emopar.startup.storedemo;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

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
}
