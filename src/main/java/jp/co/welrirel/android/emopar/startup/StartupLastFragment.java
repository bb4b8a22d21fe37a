/*
 * Runs the last page of the startup tutorial. Entering the page marks startup as finished, starts
 * a StartupLoader under id 10 and, if no location is stored yet, saves an accurate last-known
 * location from a worker thread. The loader reports state 0, which shows a non-cancelable progress
 * dialog. Its result dismisses that dialog, and a result of -1 speaks the closing line on a
 * separate thread and enables the app. Speech is stopped on focus exit, pause and view
 * destruction, and the lastSpoke flag survives recreation through the saved state. Entrance
 * animations play on the first resume of each instance.
 */
package jp.co.welrirel.android.emopar.startup;

import app.db.LocationDb;
import app.db.OperatingTimeStore;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.settings.PreferenceStore;

import locationdb.LocationDatabase;

import java.util.LinkedHashMap;

import app.device2.LorroDorManager;
import app.home.StartupProgress;
import app.home.StartupProgressManager;
import app.util.DebugLog;
import settings.AppPreferences;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.startup.StartupTutorialFragment.ProgressDialogFragment;
import jp.co.welrirel.android.emopar.util.app.MobileStepper;
import jp.co.welrirel.android.systemwrapper.DeviceCapability;

/**
 * 起動時チュートリアル画面。<br />
 * 最後のページです。
 */
public class StartupLastFragment extends Fragment
        implements MobileStepper.StepValidator, MobileStepper.FocusListener,
        LoaderManager.LoaderCallbacks {

    /**
     * ログタグ。
     */
    private static final String TAG = "StartupLastFragment";

    /**
     * 読み込みプログレス表示フラグ。
     */
    private boolean progressShown = false;

    /**
     * 現在地更新中フラグ。
     */
    private boolean locating = false;

    /**
     * プロパティを取得するためのピクセル密度。
     */
    private float density;

    /**
     * ディスプレイサイズ。
     */
    private Point screenSize = new Point();

    /**
     * アニメーション開始済みフラグ。
     */
    private boolean animationsStarted = false;

    /**
     * 吹き出し画像コンポーネント。
     */
    private View balloonView;

    /**
     * 吹き出し枠コンポーネント。
     */
    private View bubbleView;

    /**
     * 音声発話用。
     */
    private Thread speechThread;

    /**
     * 音声エンジン。
     */
    private StartupSpeakTts speechEngine;

    /**
     * 既に音声を喋ったか否か。
     */
    private boolean lastSpoke;

    /**
     * イメージ。
     */
    private ImageView mascotImage;
    /**
     * イメージ。
     */
    private ImageView faceImage;
    /**
     * イメージ。
     */
    private ImageView bodyImage;

    /**
     * ビュー。
     */
    private View rootView;

    /**
     * ローディング中フラグ。
     */
    private boolean loading = false;

    /**
     * プログレス表示を終了する。<br />
     */
    private void dismissLoadProgress() {
        // The flag stops a second dismissal; it is cleared only when a dialog with the tag is
        // actually found, so if none is found it stays true.
        if (!progressShown)  {
            // 表示されていなければ何もしない
            return;
        }
        // The same child manager and tag used by showLoadProgress must be used here, or the dialog
        // would not be found.
        final FragmentManager manager =
                this.getChildFragmentManager();
        if (manager != null) {
            final DialogFragment frag = (ProgressDialogFragment)
                    manager.findFragmentByTag("progressDialogTag");
            DebugLog.debugLog(TAG, "dismissLoadProgressDialog " + frag);
            if (frag != null) {
                // Allowing state loss lets the dialog close even when the result arrives after the
                // fragment's state has been saved.
                frag.dismissAllowingStateLoss();
                this.progressShown = false;
            }
        }
    }

    /**
     * 現在地情報にアクセスし、最も良いプロバイダから現在地を取得する。
     *
     * @return 現在地情報、取得できなかった場合はnull
     */
    private Location getBestLocation() {
        // The activity can be null when the fragment is detached, and this method is also called
        // from the location thread in onFocusEnter.
        final Activity activity = this.getActivity();
        if (activity == null) {
            return null;
        }
        final Context appContext = activity.getApplicationContext();
        // Only fine-location permission is checked; without it the caller gets null and stores
        // nothing.
        if (ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            DebugLog.debugLog(TAG, "permission not granted.");
            return null;
        }
        final LocationManager locationManager = (LocationManager)
                appContext.getSystemService(
                        Context.LOCATION_SERVICE);
        // Only cached last-known fixes are read, with no new request, so either provider may give
        // null.
        Location gpsLocation =
                locationManager.getLastKnownLocation(
                        LocationManager.GPS_PROVIDER);
        Location networkLocation =
                locationManager.getLastKnownLocation(
                        LocationManager.NETWORK_PROVIDER);

        // isAccurate turns both missing fixes and fixes of 100 m or worse into null, so the
        // branches below need only null checks.
        if (!this.isAccurate(gpsLocation)) gpsLocation = null;
        if (!this.isAccurate(networkLocation)) networkLocation = null;

        // 両方位置情報有り
        if (gpsLocation != null && networkLocation != null) {
            // The newer fix wins; on equal times the network fix is returned, e.g. GPS at time
            // 1000 and network at 1000 gives network.
            if (gpsLocation.getTime() > networkLocation.getTime()) {
                // GPSの方が現在地が新しいのでGPSを採用
                return gpsLocation;
            }
            // Networkの方が現在地が新しいのでNetworkを採用
            return networkLocation;
            // GPSのみ有効
        } else if (gpsLocation != null) {
            return gpsLocation;
            // Networkのみ有効
        }  else if (networkLocation != null) {
            return networkLocation;
        }
        // 両方が無効
        return null;
    }

    /**
     * 取得した情報の精度が十分であるかチェックする。
     *
     * @param location 現在地情報
     * @return OKならtrue
     */
    private boolean isAccurate(final Location location) {
        // A null fix counts as inaccurate, so callers need no separate null check.
        if (location ==  null) {
            return false;
        }

        // 精度が100m未満のもののみ採用
        return (location.getAccuracy()
                < 100.0F);
    }

    /**
     * ステータス変更通知。
     *
     * @param state ステート
     */
    private void onStateChanged(final int state) {
        // This is reached through the loader's listener, which loadInBackground calls on the
        // loader's worker thread.
        DebugLog.debugLog(TAG, "onStateChanged : " + state);
        // Only state 0, sent at the start of loadInBackground, shows the dialog; states 1 and 2
        // are only logged.
        if (state == 0) {
            this.showLoadProgress();
        }
    }

    /**
     * プログレス表示を開始する。<br />
     */
    private void showLoadProgress() {
        // The flag stops a second dialog from being added while one is shown.
        if (this.progressShown) {
            // 既に表示されていれば何もしない
            return;
        }
        final FragmentManager manager =
                this.getChildFragmentManager();
        if (manager != null) {
            // A dialog already under the tag, for example one restored after recreation, is left
            // in place and no new one is added.
            final Fragment f = manager.findFragmentByTag("progressDialogTag");
            if (f != null) {
                DebugLog.debugLog(TAG, "showLoadProgressDialog Fragment not found");
                return;
            }
            final DialogFragment progressDialog =
                    ProgressDialogFragment.newInstance(
                                    this.getString(R.string.extract_progress_msg));
            // The user cannot close it; only dismissLoadProgress removes it once the loader
            // delivers a result.
            progressDialog.setCancelable(false);
            progressDialog.show(manager, "progressDialogTag");
            this.progressShown = true;
            DebugLog.debugLog(TAG, "showLoadProgressDialog" + progressDialog);
        }
    }

    /**
     * 音声発話を停止する。
     */
    private void cancelSpeechThread() {
        // Nothing is done before a speech thread exists. Interrupting only stops a thread that has
        // not started speaking, so the engine is also stopped and shut down to end speech already
        // in progress.
        if (this.speechThread != null) {
            this.speechThread.interrupt();
            if (this.speechEngine != null) {
                this.speechEngine.stopSpeech();
                this.speechEngine.shutdown();
            }
        }
    }

    /**
     * 音声発話を行う。
     */
    private void speakOnStart() {
        // 音声発話
        final Bundle bundle = this.getArguments();
        final TelephonyManager tm = (TelephonyManager) this.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE the call state cannot be read, so the phone is treated as idle
        // and speech is allowed.
        boolean isHungup = true;
        if (ContextCompat.checkSelfPermission(this.requireContext(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            isHungup = tm.getCallState() == TelephonyManager.CALL_STATE_IDLE;
        }

        // Speech needs all of these: nothing spoken yet, the KeyWithSpeak argument absent or true
        // (a missing bundle counts as true), KeyClamState equal to 0 (its default), and no call in
        // progress.
        if (!this.lastSpoke && (bundle == null || bundle.getBoolean("KeyWithSpeak", true))
                && LorroDorManager.getInstance(getActivity())
                .getInt("KeyClamState", 0)
                == 0 && isHungup) {
            final FragmentActivity context = this.getActivity();

            final boolean isDisplayPermission =
                    VoiceEngine.isSpeechAllowed(context);
            // Only the speech part depends on this check; the start time and preference writes
            // after it run whenever the outer conditions hold.
            if (isDisplayPermission) {
                // 音声合成許可がある場合のみ、処理する
                this.speechEngine = new StartupSpeakTts(context, null,
                        DeviceCapability.getCapabilityLevel(context));

                final AppPreferences preferences =
                        AppPreferences.getInstance();
                final String curEngine = preferences.getString(
                        "StartupTtsEngine");

                // Speed and pitch fall back to 95 when no preference is stored.
                final int speed = preferences.getInt(
                        "StartupTtsSpeed",
                        95);
                final int pitch = preferences.getInt(
                        "StartupTtsPitch",
                        95);
                final String charaId =
                        preferences.getString(
                                "StartupCharId");

                // The closing line is taken from the startup_voice_last_word array, chosen with
                // the stored character id.
                final String voiceText =
                        StartupStartActivity.getVoiceText(
                                this.requireContext().getResources(),
                                R.array.startup_voice_last_word, charaId, null);

                // エンジン未設定の場合は女性音声を使用する
                this.speechEngine.setEngine((curEngine != null) ? curEngine
                        : "Female");

                // startSpeak runs on its own thread rather than the caller's. lastSpoke becomes
                // true only after startSpeak returns, so a thread interrupted before running
                // leaves it false.
                this.speechThread = new Thread() {
                    @Override
                    public void run() {
                        // If cancelSpeechThread interrupted the thread before it ran, the engine
                        // is shut down and nothing is spoken.
                        if (this.isInterrupted()) {
                            StartupLastFragment.this.speechEngine.shutdown();
                            return;
                        }
                        StartupLastFragment.this.speechEngine
                                .setEmotion("happiness");
                        StartupLastFragment.this.speechEngine
                                .setRateAndPitch(speed, pitch);
                        StartupLastFragment.this.speechEngine
                                .startSpeak(voiceText, true);
                        StartupLastFragment.this.lastSpoke = true;
                    }
                };
                this.speechThread.start();
            }
            // These writes run again each time the outer conditions hold, which includes every
            // time lastSpoke has been reset by validate.
            OperatingTimeStore.setStartTime(context,
                    System.currentTimeMillis());
            final PreferenceStore ps = new PreferenceStore(this.getActivity());
            final AppPreferences prefs
                    = AppPreferences.getInstance();
            prefs.putBoolean(
                    "IGNORE_PERMISSION_NOTIF", true);
            ps.setEmoparEnabled(true);
        }
    }

    @Override
    public boolean validate(final boolean forward) {
        DebugLog.debugLog(TAG, "onStepClick : forward=" + forward);
        // Forward steps are blocked while the loader is running; backward steps are always
        // allowed.
        if (forward) {
            if (this.loading) {
                DebugLog.debugLog(TAG, "is in loading");
                return false;
            }
        }
        // Any allowed step clears lastSpoke, so coming back to this page can speak the line again.
        this.lastSpoke = false;
        return true;
    }

    /**
     * 読み込み結果の処理。
     *
     * @param loader ローダ
     * @param result 読み込み結果（準備完了は-1）
     */
    public void onLoadResult(final Loader loader, final Integer result) {
        DebugLog.debugLog(TAG, "finish loading");
        // The dialog is closed for every result, success or failure.
        this.dismissLoadProgress();

        // Only -1 (ready) leads to speech; results 0, 1 and 2 only end the loading state.
        if (result.intValue() == -1) {
            this.speakOnStart();
        }
        // Clearing the flag last lets validate accept forward steps again.
        this.loading = false;

    }

    @Override
    public void onFocusExit() {
        this.cancelSpeechThread();
    }

    @Override
    public void onFocusEnter() {
        DebugLog.debugLog(TAG, "onFocusIn : ");

        // Startup is marked finished as soon as the page gains focus, before loading completes.
        StartupProgressManager.setProgress(
                this.requireContext(), StartupProgress.PROGRESS_FINISH_STARTUP);

        // The flag stops a second start while loading. initLoader reuses an existing loader for id
        // 10, whose onStartLoading then re-delivers a cached non-zero result instead of loading
        // again.
        if (!this.loading) {
            this.loading = true;
            DebugLog.debugLog(TAG, "Start async load");
            this.getLoaderManager().initLoader(
                    10,
                    null, this);
        }

        if (!this.locating) {
            final Context context = this.getActivity().getApplicationContext();
            // A location is captured only when none has been stored yet.
            if (LocationDb.getLastLocation(context) == null) {
                DebugLog.debugLog(TAG, "Thread : start ");
                new Thread() {
                    @Override
                    public void run() {
                        // The flag is set and cleared by the worker thread itself, not by the code
                        // that starts it.
                        StartupLastFragment.this.locating = true;
                        // The map passed to insertLocation holds one entry, the "Start" trigger
                        // id, with a null distance.
                        final LinkedHashMap triggerAndDistance =
                                new LinkedHashMap<>();
                        triggerAndDistance.put(
                                LocationDatabase.TRIGGER_IDS.get("Start"),
                                null);
                        // A null result (no activity, no permission or no accurate fix) means
                        // nothing is stored.
                        final Location location = StartupLastFragment.this.getBestLocation();
                        DebugLog.debugLog(TAG, "putLocation : " + location);
                        if (location != null) {
                            LocationDb.insertLocation(
                                    context, location.getLatitude(),
                                    location.getLongitude(), location.getAccuracy(),
                                    location.getProvider(), location.getTime(),
                                    triggerAndDistance);
                        }
                        // Clearing the flag lets a later focus try again if no location was saved.
                        StartupLastFragment.this.locating = false;
                    }
                }.start();
            } else {
                DebugLog.debugLog(TAG, "Current location already exists");
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 20 with RESULT_OK closes the activity; every other result is ignored.
        if (requestCode
                == 20) {
            if (resultCode == Activity.RESULT_OK) {
                this.getActivity().finish();
                return;
            }
        }
    }

    @Override
    public Loader onCreateLoader(final int id, final Bundle bundle) {
        // Only loader id 10 is known here; any other id gets null.
        if (id == 10) {
            // The lambda forwards the loader's state codes to onStateChanged on whatever thread
            // the loader uses.
            return new StartupLoader(this.getActivity(), (state) -> {
                this.onStateChanged(state);
            });
        }
        return null;
    }

    /**
     * フラグメントのView生成。<br />
     *
     * @param inflater inflater
     * @param container container
     * @param saved saved
     * @return ビューを返却
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle saved) {

        this.rootView =
                inflater.inflate(R.layout.fragment_startup_last, null);


        // The screen width in pixels is used below to center the balloon and bubble.
        this.getActivity().getWindowManager()
                .getDefaultDisplay().getSize(this.screenSize);
        final DisplayMetrics dm =
                this.getActivity().getResources().getDisplayMetrics();
        // The density converts the dp distances of the onResume animations (10 and 360) into
        // pixels.
        this.density = dm.density;

        final RelativeLayout panels = this.rootView.findViewById(R.id.panels);
        ViewGroup.MarginLayoutParams mLayoutParams =
                (ViewGroup.MarginLayoutParams) panels.getLayoutParams();
        final int topMargin =
                this.getResources().getDimensionPixelSize(R.dimen.topmargin);
        // Only the top margin is set, from the topmargin dimension; the other sides become 0.
        mLayoutParams.setMargins(0, topMargin, 0, 0);
        panels.setLayoutParams(mLayoutParams);

        final float balloonWidth =
                this.getResources().getDimensionPixelSize(R.dimen.balloonWidth);
        final float bubbleWidth =
                this.getResources().getDimensionPixelSize(R.dimen.bubbleWidth);
        // screenSize.x / 2 is integer division. For a width of 1080 and a balloon width of 600:
        // 540 - 300 = 240. A width of 1081 also gives 240.
        final float balloonOffset = this.screenSize.x / 2 - balloonWidth / 2.f;
        final float bubbleOffset = this.screenSize.x / 2 - bubbleWidth / 2.f;
        final float balloonY =
                this.getResources().getDimensionPixelSize(R.dimen.balloonY);
        final float frameImageY =
                this.getResources().getDimensionPixelSize(R.dimen.frameImageY);

        this.balloonView = this.rootView.findViewById(R.id.starup_balloon_image);
        this.balloonView.setX(balloonOffset);
        // This cast requires the balloon's background to be a GradientDrawable; its corner radius
        // comes from roundrect_radius.
        final GradientDrawable mDrawable
                = (GradientDrawable) this.balloonView.getBackground();
        mDrawable.setCornerRadius(this.getResources()
                .getDimensionPixelSize(R.dimen.roundrect_radius));

        this.bubbleView = this.rootView.findViewById(R.id.bubble);
        this.bubbleView.setX(bubbleOffset);
        // The bubble sits frameImageY below balloonY; the three images below share this base
        // point.
        this.bubbleView.setY(balloonY + frameImageY);

        // The mascot, face and body images are offset from the bubble's x and y by their own
        // dimensions, so they move together with the bubble.
        this.mascotImage = this.rootView.findViewById(R.id.mascotImage);
        this.mascotImage.setX(bubbleOffset + this.getResources()
                .getDimensionPixelSize(R.dimen.mascotImageX));
        this.mascotImage.setY(balloonY + frameImageY + this.getResources()
                .getDimensionPixelSize(R.dimen.mascotImageY));

        this.faceImage = this.rootView.findViewById(R.id.chara_mood);
        this.faceImage.setX(bubbleOffset + this.getResources()
                .getDimensionPixelSize(R.dimen.faceImageX));
        this.faceImage.setY(balloonY + frameImageY + this.getResources()
                .getDimensionPixelSize(R.dimen.faceImageY));

        this.bodyImage = this.rootView.findViewById(R.id.chara_body);
        this.bodyImage.setX(bubbleOffset + this.getResources()
                .getDimensionPixelSize(R.dimen.bodyImageX));
        this.bodyImage.setY(balloonY + frameImageY + this.getResources()
                .getDimensionPixelSize(R.dimen.bodyImageY));

        // Restoring the flag keeps a recreated fragment from speaking the line a second time.
        if (saved != null) {
            this.lastSpoke = saved.getBoolean("LastSpoke");
        }

        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.cancelSpeechThread();
    }

    @Override
    public void onLoadFinished(final Loader loader,
                               final Object v) {
        // StartupLoader always returns an Integer, so this cast holds for its results.
        this.onLoadResult(loader, (Integer) v);
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        // None.
    }

    @Override
    public void onPause() {
        super.onPause();
        this.cancelSpeechThread();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is not saved in the instance state, so a recreated fragment plays the
        // animations again; a plain resume of the same instance does not.
        if (!this.animationsStarted) {
            // mainView stays hidden until the toolbar animation ends.
            final View hidingView = this.rootView.findViewById(R.id.mainView);
            hidingView.setVisibility(View.INVISIBLE);
            final int dp56 =
                    this.getResources().getDimensionPixelSize(
                            R.dimen.actionbar_toolbarHeight);
            final int dp30 =
                    this.getResources().getDimensionPixelSize(R.dimen.topmargin);
            // The toolbar starts stretched vertically by toolbar height over top margin and
            // shrinks to 1. For example, 168 px over 90 px gives a factor of about 1.87.
            final float densityScaleValue = dp56 / (float) dp30;

            ScaleAnimation toolbarAnimation = new ScaleAnimation(
                    1.f, 1.f,
                    densityScaleValue, 1.f);
            toolbarAnimation.setDuration(1000);
            toolbarAnimation.setAnimationListener(new
                    Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(final Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(final Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(final Animation animation) {

                            // When the toolbar animation ends, mainView appears, slides up 10 dp
                            // and fades in after 330 ms.
                            StartupLastFragment.this.rootView.findViewById(R.id.mainView).setVisibility(View.VISIBLE);

                            TranslateAnimation mAnimation1 = new TranslateAnimation(
                                    0.f, 0.f,
                                    10.f * StartupLastFragment.this.density, 0.f);
                            mAnimation1.setDuration(1000);
                            AlphaAnimation mAnimation2 = new AlphaAnimation(0.f, 1.f);
                            mAnimation2.setStartOffset(330);
                            mAnimation2.setDuration(1000);

                            AnimationSet set = new AnimationSet(true);
                            set.addAnimation(mAnimation1);
                            set.addAnimation(mAnimation2);

                            StartupLastFragment.this.rootView.findViewById(R.id.mainView).setAnimation(set);

                        }
                    });

            this.rootView.findViewById(R.id.toolbar).startAnimation(toolbarAnimation);

            // The character group slides in from 360 dp to the right over 1000 ms and fades in
            // from 300 ms to 1000 ms. fillAfter keeps the end state.
            TranslateAnimation mAnimation1 = new TranslateAnimation(
                    StartupLastFragment.this.density * 360.f, 0.f,
                    0.f, 0.f);
            mAnimation1.setDuration(1000);
            AlphaAnimation mAnimation2 = new AlphaAnimation(0.f, 1.f);
            mAnimation2.setStartOffset(300);
            mAnimation2.setDuration(700);
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(mAnimation1);
            set.addAnimation(mAnimation2);
            set.setFillAfter(true);
            // One AnimationSet instance is attached to all eight views, so they move and fade
            // together.
            this.balloonView.setAnimation(set);
            this.bubbleView.setAnimation(set);
            this.mascotImage.setAnimation(set);
            this.faceImage.setAnimation(set);
            this.bodyImage.setAnimation(set);
            this.rootView.findViewById(R.id.mascotImage_shadow).setAnimation(set);
            this.rootView.findViewById(R.id.chara_mood_shadow).setAnimation(set);
            this.rootView.findViewById(R.id.chara_body_shadow).setAnimation(set);
            this.animationsStarted = true;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving lastSpoke lets onCreateView restore it after recreation.
        outState.putBoolean("LastSpoke", this.lastSpoke);
    }
}
