/*
 * Launch screen that decides which activity comes next and, on the normal path, shows a splash
 * before the deck screen. If a restore began less than five minutes ago on a hot start, onCreate
 * registers a local broadcast receiver. onResume then keeps a blocking progress dialog up until
 * the receiver or a later resume calls proceedToNextScreen. That method routes to the tutorial,
 * re-consent, merge login or setting screen, or runs the splash. On Android 12 and later the
 * splash uses the system exit animation; earlier versions use a custom layout faded by
 * LaunchHandler. Handler messages carry the weather-area tap flag in arg1 and end by starting
 * DeckActivity2 and finishing this activity.
 */
package jp.co.welrirel.android.emopar.preference;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.consent.ConsentPreferenceManager;
import app.db.OperatingTimeStore;
import app.device.TelephonyUtils;
import app.home.StartupProgressManager;
import app.settings.PreferenceStore;
import app.util.DebugLog;

import planner.OperationPlanner;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.window.SplashScreenView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.time.temporal.ChronoField;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.backup.BackupMergeClient;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.deck2.DeckActivity2;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroIDLoginActivity;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;
import jp.co.welrirel.android.emopar.startup.StartupTutorialActivity;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class LauncherActivity extends AppCompatActivity {

    private static final String LOG_TAG = "LauncherActivity";

    /**
     * All delays and durations are in milliseconds and are used as Handler delays or animator
     * timings.
     */
    private static final int ANIMATION_DURATION = 250;
    private static final int DELAY_SPLASH = 900;
    private static final int DELAY_SPLASH_PROGRESS = 500;
    private static final int DELAY_ON_APPEAR_DECK2 = 100;
    private static final int DELAY_FINISH = 1000;
    /**
     * FADEOUT_FINISHED fades the custom splash views, FADEOUT_SPLASH_PROGRESS starts
     * DeckActivity2, and DONE_ALL finishes this activity.
     */
    private static final int MESSAGE_FADEOUT_FINISHED = 1;
    private static final int MESSAGE_FADEOUT_SPLASH_PROGRESS = 3;
    private static final int MESSAGE_DONE_ALL = 2;
    /**
     * Marker put into Message.arg1 to carry the launch intent's weather-area tap flag from one
     * handler message to the next. It is only compared for equality.
     */
    private static final int MESSAGE_EXTRA = 0xB3A959C3;

    private ProgressDialog progressDialog = null;
    private BroadcastReceiver restoreReceiver;

    private LaunchHandler handler;

    /**
     * Called on every resume while a restore is pending. The null check keeps it to one dialog.
     * The dialog cannot be cancelled, so the user waits for the restore broadcast or a later
     * resume.
     */
    private synchronized void showProgressDialog() {
        if (progressDialog == null) {
            DebugLog.debugLog(LOG_TAG, "showProgressDialog");
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.restore_now_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Clearing the field lets a later showProgressDialog build a fresh dialog.
     */
    private synchronized void dismissProgressDialog() {
        if (progressDialog != null) {
            DebugLog.debugLog(LOG_TAG, "dismissProgressDialog");
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Picks the greeting for a character. A day count of 0 from OperationPlanner gives the
     * first-time text. Otherwise the hour decides: 5–10 is morning, 11–16 is afternoon, and 17–4
     * is evening. For example, hour 11 gives afternoon and hour 4 gives evening. "tsubuta" has its
     * own first-time text, while "orengin" shares the standard one. An unknown id returns the
     * empty string. A null id throws in the string switch, so callers must substitute a default
     * first.
     */
    public static String getGreetingText(Context context, String charId) {
        int days = OperationPlanner.daysBetweenStoredDate(
            context, System.currentTimeMillis()
        );
        int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        String txt = "";
        switch (charId) {
        case "emo":case "emo_light":
        case "saquo":case "saquo_light":
        case "kaoru":
            if (days == 0) {
                txt = context.getString(R.string.speech_bubble_first_time_day);
            } else if (hourOfDay >= 5 && hourOfDay < 11) {
                txt = context.getString(R.string.speech_bubble_good_morning);
            } else if (hourOfDay >= 11 && hourOfDay < 17) {
                txt = context.getString(R.string.speech_bubble_good_afternoon);
            } else {
                txt = context.getString(R.string.speech_bubble_good_evening);
            }
            break;
        case "orengin":
            if (days == 0) {
                txt = context.getString(R.string.speech_bubble_first_time_day);
            } else if (hourOfDay >= 5 && hourOfDay < 11) {
                txt = context.getString(R.string.orengin_speech_bubble_good_morning);
            } else if (hourOfDay >= 11 && hourOfDay < 17) {
                txt = context.getString(R.string.orengin_speech_bubble_good_afternoon);
            } else {
                txt = context.getString(R.string.orengin_speech_bubble_good_evening);
            }
            break;
        case "tsubuta":
            if (days == 0) {
                txt = context.getString(R.string.tsubuta_speech_bubble_first_time_day);
            } else if (hourOfDay >= 5 && hourOfDay < 11) {
                txt = context.getString(R.string.tsubuta_speech_bubble_good_morning);
            } else if (hourOfDay >= 11 && hourOfDay < 17) {
                txt = context.getString(R.string.tsubuta_speech_bubble_good_afternoon);
            } else {
                txt = context.getString(R.string.tsubuta_speech_bubble_good_evening);
            }
            break;
        }
        return txt;
    }

    /**
     * Only a hot start can count as restoring. A missing start time reads as 0, so the difference
     * is the whole current epoch time and the result is false. A restore started 4 minutes ago
     * gives 240000 < 300000, which is true; at 6 minutes it is false.
     */
    private boolean isRestoreInProgress() {
        PreferenceStore prefstore = new PreferenceStore(this);
        if (!prefstore.isHotStart()) {
            return false;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        long lastRestore = sp.getLong(
            "GOOGLE_RESTORE_START_TIME", 0);

        // リストア開始から5分以内の場合のみ処理中とみなす
        return (System.currentTimeMillis() - lastRestore) < TimeUnit.MINUTES.toMillis(5);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered only when a restore is pending at creation. When the finish
        // action arrives, it closes the dialog and runs the normal routing.
        if (isRestoreInProgress()) {
            restoreReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("jp.co.welrirel.android.emopar.preference.ACTION_PENDING_RESTORE_FINISH"
                            .equals(intent.getAction())) {
                        dismissProgressDialog();
                        proceedToNextScreen();
                    }
                }
            };
            IntentFilter pendingRestoreFinishFilter = new IntentFilter();
            pendingRestoreFinishFilter.addAction(
                "jp.co.welrirel.android.emopar.preference.ACTION_PENDING_RESTORE_FINISH");
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(restoreReceiver, pendingRestoreFinishFilter);
        }
        // Created after the receiver and before onResume, which needs it for setPaused and the
        // splash messages.
        handler = new LaunchHandler(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check matches the conditional registration in onCreate. Clearing the field
        // keeps a second unregister from being attempted.
        if (restoreReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(restoreReceiver);
            restoreReceiver = null;
        }
    }

    @Override
    protected void onPause() {
        // Removing every pending message cancels any scheduled splash step. The next onResume runs
        // proceedToNextScreen again, which schedules the steps anew.
        super.onPause();
        handler.setPaused(true);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.setPaused(false);

        // Re-checked on each resume. While a restore is within its five-minute window the dialog
        // stays up; after that the normal routing runs.
        if (isRestoreInProgress()) {
            showProgressDialog();
        } else {
            dismissProgressDialog();
            proceedToNextScreen();
        }
    }

    /**
     * Static, holding the activity only weakly, so delayed messages do not keep a destroyed
     * activity alive. handleMessage drops the message once the reference is cleared.
     */
    private static class LaunchHandler extends Handler {
        private final WeakReference activityRef;
        /**
         * Written by onPause and onResume and read in handleMessage, all on the thread that
         * created the handler in onCreate.
         */
        private boolean paused;

        LaunchHandler(LauncherActivity activity) {
            activityRef = new WeakReference(activity);
        }

        void setPaused(boolean value) {
            paused = value;
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            // The flag is decoded before the switch so every branch can pass it on.
            boolean tapWeatherArea = (msg.arg1 == MESSAGE_EXTRA);
            LauncherActivity activity = (LauncherActivity) activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
            // CLEAR_TASK with NEW_TASK starts the deck in a fresh task, and fade_out animates the
            // exit. This activity is finished by DONE_ALL 1000 ms later, not here.
            case MESSAGE_FADEOUT_SPLASH_PROGRESS:
                Intent intent = new Intent();
                intent.setClass(activity.getApplicationContext(), DeckActivity2.class);
                intent.putExtra("from", LauncherActivity.class.getName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if (tapWeatherArea) {
                    intent.putExtra("EXTRA_TAP_WEATHER_AREA", true);
                }
                activity.startActivity(intent);
                activity.overridePendingTransition(0, android.R.anim.fade_out);
                sendEmptyMessageDelayed(MESSAGE_DONE_ALL, DELAY_FINISH);
                break;
            case MESSAGE_FADEOUT_FINISHED:
                // When paused, the activity finishes instead of fading.
                if (paused) {
                    activity.finish();
                } else {
                    // msg.obj is the View array built in proceedToNextScreen. Each view fades
                    // together from its current alpha to 0 over ANIMATION_DURATION, and the end
                    // callback posts the deck-start message with the flag re-encoded into arg1.
                    View targets[] = (View[]) msg.obj;
                    ObjectAnimator[] animators = new ObjectAnimator[targets.length];
                    for (int idx = 0; idx < animators.length; idx++) {
                        float alpha = targets[idx].getAlpha();
                        animators[idx] = ObjectAnimator.ofFloat(targets[idx], "alpha", alpha, 0f);
                    }
                    AnimatorSet set = new AnimatorSet();
                    set.setDuration(ANIMATION_DURATION);
                    set.playTogether(animators);
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            sendMessage(obtainMessage(MESSAGE_FADEOUT_SPLASH_PROGRESS,
                                    tapWeatherArea ? MESSAGE_EXTRA : 0, 0));
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }
                    });
                    set.start();
                }
                break;
            case MESSAGE_DONE_ALL:
                activity.finish();
                break;
            }
        }
    }

    /**
     * Android 12+ splash exit, called by the system. It first drops the fallback deck message
     * queued in proceedToNextScreen so only one is pending. elapsedTime is the
     * millisecond-of-second field of the icon animation start (0–999), or 0 without one. With a
     * configured delay of 500 and a field of 200, the fade waits 300 ms and the deck message is
     * sent after 400 ms.
     */
    private void animateSplashExit(SplashScreenView splashView) {
        handler.removeMessages(MESSAGE_FADEOUT_SPLASH_PROGRESS);
        ObjectAnimator fade = ObjectAnimator.ofFloat(splashView, View.ALPHA, 1f, 0f);
        long elapsedTime = splashView.getIconAnimationStart() != null
                ? splashView.getIconAnimationStart().getLong(ChronoField.MILLI_OF_SECOND)
                : 0;
        long delay = getResources().getInteger(R.integer.splash_screen_exit_animation_delay)
                - elapsedTime;
        fade.setStartDelay(delay);
        fade.setDuration(ANIMATION_DURATION);

        // Preserve SplashScreen and remove after ObjectAnimator applied
        fade.addListener(new SplashExitListener(this, splashView));
        fade.start();
        Message message = handler.obtainMessage(MESSAGE_FADEOUT_SPLASH_PROGRESS);
        if (getIntent().getBooleanExtra("EXTRA_TAP_WEATHER_AREA", false)) {
            message.arg1 = MESSAGE_EXTRA;
        }
        // The deck is started 100 ms after the fade begins, so it appears while the splash is
        // still fading.
        handler.sendMessageDelayed(message, delay + DELAY_ON_APPEAR_DECK2);
    }

    /**
     * Routes in a fixed order, and the first match wins: unfinished startup goes to the tutorial;
     * missing consent goes to ReConsentActivity; a needed merge with a SIM and no NOTHING_TO_DO
     * extra goes to Cocoro ID login; an enabled app runs the splash; anything else goes to
     * EmoparSettingActivity. The merge and splash branches return early, and the others share the
     * start and finish at the end.
     */
    private void proceedToNextScreen() {
        PreferenceStore prefs = new PreferenceStore(getApplicationContext());
        Intent intent = new Intent();
        boolean startupFinished = StartupProgressManager
            .isFinished(getApplicationContext());

        if (!startupFinished) {
            intent.setClass(this, StartupTutorialActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The widget provider is forwarded only when the launch came from a widget.
            boolean fromWidget = getIntent().getBooleanExtra("EXTRA_FROM_WIDGET", false);
            intent.putExtra("EXTRA_FROM_WIDGET", fromWidget);
            if (fromWidget) {
                intent.putExtra("EXTRA_WIDGET_PROVIDER",
                        getIntent().getStringExtra("EXTRA_WIDGET_PROVIDER"));
            }
        } else if (ConsentPreferenceManager.getInstance(getApplicationContext()).hasNotAgreed()) {
            intent.setClass(this, ReConsentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (((EditionUtility.isSpecialModel() && CocoroPrefs.isErrorLogout(getApplicationContext())) ||
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("pref_key_start_merge", false)) &&
            TelephonyUtils.hasSim(getApplicationContext()) &&
            !getIntent().getBooleanExtra("NOTHING_TO_DO", false)) {
            // マージの必要があるなら、問答無用でマージ画面に飛ばす。
            DebugLog.logInfo(LOG_TAG, "COCORO ID Data check start");
            // "from" holds the ordinal of RECOVERYCOCOROID. The merged file path is added only
            // when BackupMergeClient finds one.
            Intent cocoroRestoreIntent = new Intent(getApplicationContext(), CocoroIDLoginActivity.class);
            cocoroRestoreIntent.putExtra("from",
                                         CocoroIDLoginActivity.LoginEntryPoint.RECOVERYCOCOROID.ordinal());
            cocoroRestoreIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            String mergeTarget = BackupMergeClient.findMergedFile(getApplicationContext());
            if (mergeTarget != null) {
                DebugLog.logInfo(LOG_TAG, "COCORO ID RESTORE MERGED DATA start: " + mergeTarget);
                cocoroRestoreIntent.putExtra("merge_target_file_path", mergeTarget);
            }
            startActivity(cocoroRestoreIntent);
            finish();
            return;
        } else {
            if (prefs.isEmoparEnabled()) {
                // On Android 12+ a fallback deck message is queued after 500 ms. If the system
                // calls animateSplashExit, that message is replaced with one timed to the fade.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    getSplashScreen().setOnExitAnimationListener(this::animateSplashExit);
                    Message message = handler.obtainMessage(MESSAGE_FADEOUT_SPLASH_PROGRESS);
                    if (getIntent().getBooleanExtra("EXTRA_TAP_WEATHER_AREA", false)) {
                        message.arg1 = MESSAGE_EXTRA;
                    }
                    handler.sendMessageDelayed(message, DELAY_SPLASH_PROGRESS);
                } else {
                    // Before Android 12 the custom layout is shown, and its views are faded by the
                    // handler after 900 ms.
                    setContentView(R.layout.launcher);

                    ImageView capture = (ImageView) findViewById(R.id.capture);
                    TextView greeting = (TextView) findViewById(R.id.speech_text_view);
                    TextView name = (TextView) findViewById(R.id.name_text_view);
                    TextView thanks = (TextView) findViewById(R.id.thanks_text_view);
                    ImageView halloween = (ImageView) findViewById(R.id.halloween);
                    if (isSeasonalEventPeriod()) {
                        halloween.setVisibility(View.VISIBLE);
                    }

                    updateCharacterViews();

                    thanks.setText(getString(R.string.service_days,
                        OperatingTimeStore.getDayCountAt(getApplicationContext(), System
                            .currentTimeMillis())));

                    Message message = handler.obtainMessage(MESSAGE_FADEOUT_FINISHED);
                    // The halloween view is always in the fade list, even when hidden; fading a
                    // hidden view has no visible effect.
                    message.obj = new View[]{capture, greeting, name, thanks, halloween};
                    if (getIntent().getBooleanExtra("EXTRA_TAP_WEATHER_AREA", false)) {
                        message.arg1 = MESSAGE_EXTRA;
                    }
                    handler.sendMessageDelayed(message, DELAY_SPLASH);
                }
                // Returns without finishing; the handler's DONE_ALL message finishes the activity
                // later.
                return;
            } else {
                intent.setClass(this, EmoparSettingActivity.class);
                intent.putExtra("from", DeckActivity2.class.getName());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }
        // Shared end for the tutorial, re-consent and setting paths. overridePendingTransition(0,
        // 0) turns off the transition animation.
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * An empty or null character id falls back to "emo" before getGreetingText, which cannot take
     * null. On day 0 every known character gets the emoGreeting colour. The "emo" family shows the
     * nickname through the san_san format, "orengin" shows it as is, and "tsubuta" shows no name.
     * Unknown ids get only the greeting text.
     */
    private void updateCharacterViews() {
        String charId = CharacterRepositoryProvider.getInstance(getApplicationContext()).getCurrentPackage();
        if (TextUtils.isEmpty(charId)) {
            DebugLog.debugLog(LOG_TAG, "charID is Empty");
            charId = "emo";
        }
        int days = OperationPlanner.daysBetweenStoredDate(
            getApplicationContext(), System.currentTimeMillis());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String your_name = prefs.getString("preference_your_nickname", null);
        String txt = getGreetingText(getApplicationContext(), charId);

        TextView txtTextView = (TextView) findViewById(R.id.speech_text_view);
        TextView nameTextView = (TextView) findViewById(R.id.name_text_view);
        txtTextView.setText(txt);

        switch (charId) {
        case "emo":case "emo_light":
        case "saquo":case "saquo_light":
        case "kaoru":
            if (days == 0) {
                txtTextView.setTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.emoGreeting));
            }
            if (your_name != null) {
                nameTextView.setText(getString(R.string.san_san, your_name));
            }
            break;
        case "orengin":
            if (days == 0) {
                txtTextView.setTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.emoGreeting));
            }
            if (your_name != null) {
                nameTextView.setText(your_name);
            }
            break;
        case "tsubuta":
            if (days == 0) {
                txtTextView.setTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.emoGreeting));
            }
            break;
        }
    }

    /**
     * Calendar.MONTH counts from zero, so the month check compares against the eleventh month. The
     * day bounds are inclusive: 14 and 24 pass, while 13 and 25 fail.
     */
    private boolean isSeasonalEventPeriod() {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        if (cal.get(Calendar.YEAR) != 2019) {
            return false;
        }
        if (cal.get(Calendar.MONTH) != 10) {
            return false;
        }
        int day = cal.get(Calendar.DATE);
        if (day < 14 || day > 24) {
            return false;
        }
        return true;
    }
}
