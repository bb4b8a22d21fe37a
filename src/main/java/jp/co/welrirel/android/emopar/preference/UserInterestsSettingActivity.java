/*
 * Builds a scrolling column of four single-line text fields in code, fills each from the matching
 * InterestsStore slot, and writes the trimmed texts back to the same slots in onPause. The fields
 * array ties slot i to field i between the two methods.
 */
package jp.co.welrirel.android.emopar.preference;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.InterestsStore;

import jp.co.welrirel.android.emopar.R;

/**
 * 興味の設定画面。
 * The four interest slots of InterestsStore, one text field each; what is typed is stored when the
 * screen is left.
 */
public class UserInterestsSettingActivity extends AppCompatActivity {

    /**
     * Sizes the array and bounds both loops, so slots 0 to 3 always match fields 0 to 3.
     */
    private static final int SLOT_COUNT = 4;

    private InterestsStore interests;
    private final EditText[] fields = new EditText[SLOT_COUNT];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.user_interests_title);
        interests = new InterestsStore(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);
        for (int i = 0; i < SLOT_COUNT; i++) {
            EditText field = new EditText(this);
            field.setSingleLine(true);
            // The hint shows the one-based number, so slot 0 reads as 1.
            field.setHint(getString(R.string.user_interests_hint, i + 1));
            field.setText(interests.getInterest(i));
            layout.addView(field);
            fields[i] = field;
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    @Override
    protected void onPause() {
        // Saving in onPause stores the texts whenever the screen leaves the foreground, not only
        // when it closes; trimming turns "  cats " into "cats".
        super.onPause();
        for (int i = 0; i < SLOT_COUNT; i++) {
            interests.setInterest(i, fields[i].getText().toString().trim());
        }
    }
}
