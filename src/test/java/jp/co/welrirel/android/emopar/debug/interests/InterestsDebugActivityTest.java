/*
 * Tests two debug broadcasts handled by InterestsDebugActivity. write creates XML files under
 * EmoPar/interests/user on the external storage path. words reads every WORD value from the
 * interests provider into a set. The first test sends set_interests with a path that leaves the
 * folder and then with a folder name. It expects the set to hold exactly the folder name, its
 * keyword, its category name and the keyword from the nested subfolder. The second test sends
 * check_news_interests with nothing loaded and expects the activity to stay usable.
 */
package jp.co.welrirel.android.emopar.debug.interests;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;

import app.device.FileUtility;
import jp.co.welrirel.android.cdl.content.common.ShcdlEpsProvider;
import jp.co.welrirel.android.emopar.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterestsDebugActivityTest {

    private static void write(File file, String text) throws Exception {
        // mkdirs builds the whole folder chain and returns false when it already exists, which is
        // harmless here.
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    /**
     * The set drops duplicates and row order, so the check compares only which words are stored.
     */
    private Set<String> words(Activity activity) {
        Set<String> words = new HashSet<>();
        try (Cursor c = activity.getContentResolver().query(ShcdlEpsProvider.INTERESTS_URI,
                new String[]{"WORD"}, null, null, null)) {
            while (c.moveToNext()) {
                words.add(c.getString(0));
            }
        }
        return words;
    }

    @Test
    public void setInterestsBroadcastLoadsTheUserFolderIntoTheInterestsDb() throws Exception {
        Activity activity = Robolectric.buildActivity(InterestsDebugActivity.class).setup().get();
        String user = FileUtility.externalSdPath(activity) + "/EmoPar/interests/user/";
        write(new File(user + "cooking/keyword.xml"), "<keywords><keyword>カレー</keyword></keywords>");
        // The category's name attribute becomes a word; its weight is not checked.
        write(new File(user + "cooking/category.xml"), "<categories><category name=\"料理\" weight=\"50.0\"/></categories>");
        // sweets lies inside cooking, so this keyword shows nested folders are loaded too.
        write(new File(user + "cooking/sweets/keyword.xml"), "<keywords><keyword>ケーキ</keyword></keywords>");

        // A word that leaves the user folder is refused.
        Intent bad = new Intent("jp.co.welrirel.android.emopar.intent.action.debug.set_interests");
        // "../out" resolves outside the user folder.
        activity.sendBroadcast(bad.putExtra("word", "../out"));
        shadowOf(Looper.getMainLooper()).idle();
        // The result view keeps this text after the refused word.
        assertEquals("検証結果", ((TextView) activity.findViewById(R.id.resultView)).getText().toString());

        Intent intent = new Intent("jp.co.welrirel.android.emopar.intent.action.debug.set_interests");
        activity.sendBroadcast(intent.putExtra("word", "cooking"));
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> words = words(activity);
        // Set equality, so any extra or missing word fails, including a word from the refused
        // request.
        assertEquals(Set.of("cooking", "カレー", "料理", "ケーキ"), words);
    }

    @Test
    public void checkNewsInterestsBroadcastWithNoInterestsLeavesTheScreenOpen() {
        Activity activity = Robolectric.buildActivity(InterestsDebugActivity.class).setup().get();

        activity.sendBroadcast(new Intent("jp.co.welrirel.android.emopar.intent.action.debug.check_news_interests"));
        shadowOf(Looper.getMainLooper()).idle();

        // Same text as after the refused word: the empty check changes nothing on screen.
        assertEquals("検証結果", ((TextView) activity.findViewById(R.id.resultView)).getText().toString());
    }
}
