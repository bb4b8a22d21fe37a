package jp.co.welrirel.android.emopar.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application's start: the saved theme mode applied, WorkManager configured by the application. */
@RunWith(RobolectricTestRunner.class)
public class EmopaApplicationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startAppliesTheSavedThemeModeAndConfiguresWorkManager() {
        assertTrue(app instanceof EmopaApplication);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_app_theme_mode", "2").commit();
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // No initializer is merged into the manifest: WorkManager starts on demand from the
        // application's Configuration.Provider.
        WorkManager.getInstance(app);
    }
}
