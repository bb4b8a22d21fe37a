/*
 * Decides whether to suggest the feature opened by StartupTryKikipaActivity, using its own
 * preference keys. A voice device must be present, and the suggestion must have been shown fewer
 * than three times and not within 30 days. The last spoken time from SpeakTimePrefs must also be
 * more than 30 days old. recordShown stamps the time and raises the count that these checks read.
 */
package syvolin;

import app.device.VoiceUtility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.startup.StartupTryKikipaActivity;

import valvorio.SpeakTimePrefs;

public class KikipaRecommendation implements FeatureRecommendation {
    @Override
    public String getName() {
        return "kikipa";
    }

    @Override
    public boolean shouldShow(Context context, SharedPreferences prefs) {
        if (!VoiceUtility.hasVoiceDevice(context)) {
            return false;
        }
        int count = prefs.getInt("KeySyvoLinKikipaCount", 0);
        // After three recordShown calls this returns false whatever the time.
        if (count >= 3) {
            return false;
        }
        long now = System.currentTimeMillis();
        long last = prefs.getLong("KeySyvoLinKikipa", 0L);
        // 30 days
        if (now - last <= 2592000000L) {
            return false;
        }
        long lastSpoken = SpeakTimePrefs.getLastKikipaSpeakTime(context);
        return now - lastSpoken > 2592000000L;
    }

    @Override
    public String getMessage(Context context) {
        // The two lines are joined with no separator, so any break has to be inside the resources.
        return context.getString(R.string.kikipa_intro_sentence_line1)
                + context.getString(R.string.kikipa_intro_sentence_line2);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.func_title_view_kikipa);
    }

    @Override
    public Intent createIntent(Context context) {
        return new Intent(context, StartupTryKikipaActivity.class);
    }

    @Override
    public void recordShown(Context context, SharedPreferences prefs) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("KeySyvoLinKikipa", System.currentTimeMillis());
        edit.putInt("KeySyvoLinKikipaCount",
                prefs.getInt("KeySyvoLinKikipaCount", 0) + 1);
        edit.apply();
    }
}
