package jp.co.welrirel.android.emopar.startup.storedemo;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The store demo. createDemoIntent names the demo (a menu item id such as
 * R.id.action_search_intent) that TryActivity opens.
 */
public class StoreDemoActivity extends AppCompatActivity {
    public static final String EXTRA_DEMO_ID = "demo_id";

    public static Intent createDemoIntent(Context context, int demoId) {
        return new Intent(context, StoreDemoActivity.class).putExtra(EXTRA_DEMO_ID, demoId);
    }
}
