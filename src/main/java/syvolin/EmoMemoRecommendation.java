/*
 * Decides whether to suggest the memo feature and records each showing in SharedPreferences. It
 * shows only while speech is available, after fewer than three showings, more than 30 days after
 * the last showing, and more than 30 days after the last memo registration. recordShown updates
 * the count and timestamp that the middle two checks read.
 */
package syvolin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.startup.StartupEmoMemoActivity;

import app.memo.VoiceCommandParser;

import valvorio.SpeakTimePrefs;

public class EmoMemoRecommendation implements FeatureRecommendation {
    @Override
    public String getName() {
        return "emomemo";
    }

    @Override
    public boolean shouldShow(Context context, SharedPreferences prefs) {
        if (!VoiceCommandParser.isSpeechAvailable(context)) {
            return false;
        }
        // A missing count or timestamp reads as 0, so a never-shown suggestion passes both checks.
        int count = prefs.getInt("KeySyvoLinEmomemoCount", 0);
        if (count >= 3) {
            return false;
        }
        long now = System.currentTimeMillis();
        long last = prefs.getLong("KeySyvoLinEmomemo", 0L);
        // 30 days
        if (now - last <= 2592000000L) {
            return false;
        }
        long lastRegistered = SpeakTimePrefs.getLastEmomemoRegisterTime(context);
        // Example: shown twice, last shown 31 days ago, memo registered 10 days ago; count and
        // interval pass, but this check returns false.
        return now - lastRegistered > 2592000000L;
    }

    @Override
    public String getMessage(Context context) {
        // A fixed literal, unlike the title, which comes from a string resource.
        return "エモパーメモ\n使いませんか？";
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.my_emomemo);
    }

    @Override
    public Intent createIntent(Context context) {
        return new Intent(context, StartupEmoMemoActivity.class);
    }

    @Override
    public void recordShown(Context context, SharedPreferences prefs) {
        SharedPreferences.Editor edit = prefs.edit();
        // Both values go through one editor; apply writes to disk later, but the in-memory
        // preferences change at once, so the next shouldShow sees them.
        edit.putLong("KeySyvoLinEmomemo", System.currentTimeMillis());
        edit.putInt("KeySyvoLinEmomemoCount",
                prefs.getInt("KeySyvoLinEmomemoCount", 0) + 1);
        edit.apply();
    }
}
