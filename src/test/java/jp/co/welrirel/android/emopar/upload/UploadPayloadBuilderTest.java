/*
 * Builds the timed upload payload three times from the same default preferences: with the
 * character on, with it off, and without a token. The first payload has accept_upload 1 and a
 * "preference" array of key/value pairs. The test flattens that array into a map to check which
 * settings are let out. The second payload has accept_upload 4 and no array, and the third call
 * returns null.
 */
package jp.co.welrirel.android.emopar.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The timed upload payload carries the settings that the preference reader lets out, and only
 * while the character is switched on; without a token nothing is built.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadPayloadBuilderTest {

    @Test
    public void theTimedPayloadCarriesTheAllowedSettingsWhileTheCharacterIsOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The providers trust a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // commit() writes synchronously, so the builder reads these values. The agreed flag and
        // the nickname are set only to prove they are left out.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("preference_emopar_enable", true)
                .putString("preference_your_sex", "female")
                .putBoolean("preference_topics_weather", true)
                .putBoolean("preference_topics_weather_agreed", true)
                .putString("pref_key_nickname", "Hana")
                .commit();
        // The payload covers the last minute, from now minus 60000 ms to now.
        long now = System.currentTimeMillis();

        JSONObject payload = UploadPayloadBuilder.buildTimedPayload(context, now - 60_000L, now, "token");

        assertEquals(1, payload.getInt("accept_upload"));
        // opt keeps each value's JSON type, so the weather topic compares as Boolean true and the
        // sex as a String.
        Map<String, Object> settings = new HashMap<>();
        JSONArray pairs = payload.getJSONArray("preference");
        for (int i = 0; i < pairs.length(); i++) {
            settings.put(pairs.getJSONObject(i).getString("key"), pairs.getJSONObject(i).opt("value"));
        }
        assertEquals("female", settings.get("preference_your_sex"));
        assertEquals(true, settings.get("preference_topics_weather"));
        // "character" reads "none" although no preference set above names one.
        assertEquals("none", settings.get("character"));
        assertFalse(settings.containsKey("preference_topics_weather_agreed"));
        assertFalse(settings.containsKey("pref_key_nickname"));

        // Switching the character off changes accept_upload to 4 and drops the preference array.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("preference_emopar_enable", false).commit();
        JSONObject off = UploadPayloadBuilder.buildTimedPayload(context, now - 60_000L, now, "token");
        assertEquals(4, off.getInt("accept_upload"));
        assertFalse(off.has("preference"));
        // A null token yields no payload at all.
        assertNull(UploadPayloadBuilder.buildTimedPayload(context, now - 60_000L, now, null));
    }
}
