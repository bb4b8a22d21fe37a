/*
 * Hosts the paged startup steps in a stepper. When the last step completes, it opens settings if a
 * link token exists, or the login screen if not. onCreate goes straight to settings when the
 * intent carries KEY_FINISH. Otherwise it lays out under the status bar, starts the resident
 * service and binds to it, so the service is marked pending-restore while this screen lives. On
 * non-Nfp editions it also warms up the maps library on a background thread. onDestroy clears the
 * flag, unbinds and stops that thread, and getVoiceText is shared with the step fragments to pick
 * a character's spoken line.
 */
package jp.co.welrirel.android.emopar.startup;

import app.device.AppThemeKt;
import app.device.VolumeSettingsKt;
import app.home.StartupPagerAdapter;
import settings.AppPreferences;
import app.util.DebugLog;

import audio.AudioModeChecker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;

import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.deck2.NotificationPermAnnounceActivity;
import jp.co.welrirel.android.emopar.preference.EmoparSettingActivity;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroIDLoginActivity;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;
import jp.co.welrirel.android.emopar.service.EmoparService;
import jp.co.welrirel.android.emopar.util.app.MobileStepper;
import jp.co.welrirel.android.emopar.util.app.StepperActivity;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class StartupStartActivity extends StepperActivity {
    private static final String LOG_TAG = "StartupStartActivity";
    /**
     * Created only on non-Nfp editions and otherwise left null, which stopMapThread checks.
     */
    private HandlerThread mapThread = null;
    private EmoparService.ServiceBinder service;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = (EmoparService.ServiceBinder) binder;
            service.setPendingRestore(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unbinding here makes the later unbind in onDestroy throw, which that method catches.
            service.setPendingRestore(false);
            try {
                StartupStartActivity.this.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                // 既に解除済み
            }
        }
    };

    private void startCocoroIdLoginActivity() {
        DebugLog.debugLog(LOG_TAG, "startCocoroIDLoginActivity");
        Intent intent = new Intent();
        intent.setClass(this, CocoroIDLoginActivity.class);
        // The login screen receives the entry point as the ordinal of STARTUP, not as the enum
        // value.
        intent.putExtra("from", CocoroIDLoginActivity.LoginEntryPoint.STARTUP.ordinal());
        // CLEAR_TOP removes any activities above an existing instance of the target in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * preloadMap runs on its own HandlerThread so the main thread is not blocked. Only the
     * application context is captured, so the posted task holds no reference to this activity.
     */
    private void startMapLoading() {
        mapThread = new HandlerThread("map_loading_thread");
        mapThread.start();
        final Context appContext = getApplicationContext();
        new Handler(mapThread.getLooper()).post(() -> preloadMap(appContext));
    }

    private void startSettingActivity() {
        DebugLog.debugLog(LOG_TAG, "startSettingActivity");
        // Balloon tips are switched on before each jump to settings from this screen, including
        // the KEY_FINISH path.
        AppPreferences.getInstance().putBoolean("BalloonTipsEnable", true);
        Intent intent = new Intent();
        intent.setClass(this, EmoparSettingActivity.class);
        intent.putExtra("from", "StartupStartActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Finds the position of charaId in list_character_tts_supporter, using 0 for an unknown or
     * null id, and returns the textId entry at that position with every ${UserName} replaced by
     * the nickname. For example, if charaId is the third supporter, the third string of textId is
     * used. The textId array needs at least as many entries as the supporter list, or get throws.
     */
    static String getVoiceText(Resources r, int textId, String charaId, String nickname) {
        List<String> charList = Arrays.asList(r.getStringArray(R.array.list_character_tts_supporter));
        int textIdx = charList.contains(charaId) ? charList.indexOf(charaId) : 0;

        String text = Arrays.asList(r.getStringArray(textId)).get(textIdx);
        if (nickname != null) {
            text = text.replace("${UserName}", nickname);
        }
        return text;
    }

    /**
     * Initializes the maps library and runs a throwaway MapView through create, pause and destroy
     * on the map thread.
     */
    private static void preloadMap(Context context) {
        try {
            MapsInitializer.initialize(context);
            final MapView mapView = new MapView(context);
            mapView.onCreate(null);
            mapView.onPause();
            mapView.onDestroy();
        } catch (Exception ignored) {
            // プリロードの失敗は無視する
        }
    }

    private void stopMapThread() {
        if (mapThread != null) {
            // quit drops messages not yet handled; a preload that is already running continues
            // until it returns.
            mapThread.quit();
        }
    }

    @Override
    public void onStepComplete() {
        if (CocoroPrefs.getLinkToken(this) != null) {
            startSettingActivity();
        } else {
            startCocoroIdLoginActivity();
        }
        // Media-volume sync is marked false and the notification-permission announcement is set
        // pending before the screen finishes.
        VolumeSettingsKt.setMediaVolumeSynced(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), false);

        NotificationPermAnnounceActivity.setAnnouncePending(getApplicationContext());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 終了要求だったら設定へ飛んで終わる
        Intent intent = getIntent();
        if (intent.hasExtra("KEY_FINISH")) {
            startSettingActivity();
            finish();
            return;
        }

        setContentView(R.layout.startup_activity_with_stepper);

        if (!EditionUtility.isNfpEdition(this)) {
            // ステータスバーを非表示にする
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // ステータスバーの領域までレイアウトする
        View decor = getWindow().getDecorView();
        int nowFlags = decor.getSystemUiVisibility();
        // OR keeps the visibility flags already set and adds only the layout-fullscreen flag.
        int newFlags = nowFlags | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decor.setSystemUiVisibility(newFlags);

        MobileStepper stepper = findViewById(R.id.feed_stepper);
        AppThemeKt.applyBottomInsetPadding(stepper);
        stepper.setVisibilityFirstBack(Boolean.TRUE);

        // Final button
        stepper.setEnableNext(false);

        // ViewPager
        ViewPager pagerView = findViewById(R.id.feed_view_pager);
        FragmentManager fm = getSupportFragmentManager();
        StartupPagerAdapter navigationAdapter = new StartupPagerAdapter(fm, this);
        setupStepper(stepper, navigationAdapter, pagerView);

        if (!EditionUtility.isNfpEdition(this)) {
            startMapLoading();
        }

        boolean isCallAudioMode = AudioModeChecker.isCallMode(this);
        if (isCallAudioMode) {
            // INVISIBLE hides the stepper during a call but keeps its layout space.
            stepper.setVisibility(View.INVISIBLE);
        }

        // Emopar常駐に失敗していたらToastを出す
        Intent emoparIntent = new Intent(getApplicationContext(), EmoparService.class);
        if (EmoparService.startServiceIfOwner(getApplicationContext())) {
            // Binding with flags 0 never creates the service by itself, so it relies on
            // startServiceIfOwner having started it.
            bindService(emoparIntent, serviceConnection, 0);
        } else {
            Toast.makeText(this, R.string.emo_emopar_not_resident, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // service is set only once the connection was made; the pending-restore flag is cleared
        // before unbinding.
        if (service != null) {
            service.setPendingRestore(false);
        }
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            // バインドしていない
        }
        stopMapThread();
        super.onDestroy();
    }
}
