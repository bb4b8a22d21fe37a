/*
 * Stores one fortune row through the Fortune provider, then opens FortuneTellingDetailActivity
 * twice: once with no birthday saved, which leaves the total text empty, and once after
 * UserProfile.setBirthday. The second screen must take its title, texts and grade images from the
 * stored row. Tapping the ranking button must start FortuneRankingActivity for a result.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.fortunetelling;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

import app.model.UserProfile;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.db.contact.Fortune;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FortuneTellingDetailActivityTest {

    @Test
    public void showsTheFortuneOfTheSavedBirthdayAndOpensTheRanking() {
        Context context = RuntimeEnvironment.getApplication();
        // The fortune provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The row holds rank 3, a total text with grade 4, and a love text with grade 2, all
        // stamped with the current time.
        ContentValues row = new ContentValues();
        row.put(Fortune.DATEMILLIS_KEY, System.currentTimeMillis());
        row.put(Fortune.CONSTELLATION_KEY, "双子座");
        row.put(Fortune.RANKING_KEY, 3);
        row.put(Fortune.TOTAL_FORTUNE_TEXT_KEY, "A calm day.");
        row.put(Fortune.TOTAL_FORTUNE_GRADE_KEY, 4);
        row.put(Fortune.LOVE_FORTUNE_TEXT_KEY, "Say it today.");
        row.put(Fortune.LOVE_FORTUNE_GRADE_KEY, 2);
        context.getContentResolver().insert(Fortune.URI, row);

        // No birthday saved yet: nothing is filled in.
        Activity empty = Robolectric.buildActivity(FortuneTellingDetailActivity.class).setup().get();
        assertEquals("", ((TextView) empty.findViewById(R.id.todaytotal)).getText().toString());

        // GregorianCalendar months are zero-based, so 5 is June: the birthday is 1 June 1990, and
        // the title names the rank and the sign with its date range.
        UserProfile.setBirthday(context, new GregorianCalendar(1990, 5, 1).getTimeInMillis());
        Activity activity = Robolectric.buildActivity(FortuneTellingDetailActivity.class).setup().get();
        assertEquals("3位　双子座   (5/21 ～ 6/21)", activity.getTitle().toString());
        assertEquals("A calm day.", ((TextView) activity.findViewById(R.id.todaytotal)).getText().toString());
        assertEquals("Say it today.", ((TextView) activity.findViewById(R.id.loveresult)).getText().toString());
        // The images are checked by the resource id each drawable was created from, read through
        // its shadow.
        assertEquals(R.drawable.a_5_r, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.str2)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.b_5_r, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.str3)).getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.button_ranking).performClick();
        // The ranking screen is opened for a result, so it is read with
        // getNextStartedActivityForResult rather than getNextStartedActivity.
        Intent ranking = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FortuneRankingActivity.class.getName(), ranking.getComponent().getClassName());
    }
}
