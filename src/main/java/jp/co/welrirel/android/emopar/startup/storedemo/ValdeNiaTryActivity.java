/*
 * Runs a timed in-store demo of a character speaking, driven by a step number in state. setState
 * runs each step, and a step either posts the next one on handler after a delay or waits for the
 * speech service's onDone callback to move to state + 1. The intent extras read in onCreate supply
 * the lines to speak, the character, the clock time and parallel lists of gadget views,
 * backgrounds and icons. setRemoteView writes one index of those lists back into the same intent
 * and passes it to updateView. The second line is voiced from a bundled raw audio resource instead
 * of the character's own voice, and pausing drops the lines and pending steps, so a resume shows
 * gadget view 0 through state 6.
 */
package jp.co.welrirel.android.emopar.startup.storedemo;

import app.device.WallpaperBitmapKt;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.character.AssetsExpandedCharacter;
import app.character.CharacterFile;
import app.character.ScenarioConfig;
import app.background.ScreenAnimator;
import app.home.AnimationSequence;
import app.util.DebugLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetViewer;
import jp.co.welrirel.android.emopar.gripsupporter.overlay.FullScreenActivityGadgetView;
import jp.co.welrirel.android.emopar.startup.StartupServiceSpeaker;
import jp.co.welrirel.android.emopar.startup.VoiceEngine;

public class ValdeNiaTryActivity extends FullScreenActivityGadgetView {
    /**
     * Extras of the launch intent. CALL_CHARACTER is a one-based index into the character id list,
     * and SHOW_VIEWS, SHOW_BACKGROUNDS and SHOW_ICONS are parallel lists that setRemoteView reads
     * at indices 0 to 3.
     */
    public static final String CALL_CHARACTER = "extra_chara";
    public static final String CALL_WORDS = "extra_words"; //文字列の配列
    public static final String CALL_TIME = "extra_time"; //カレンダーオブジェクト
    public static final String CALL_VOLUME = "extra_volume";
    public static final String SHOW_VIEWS = "extra_views";
    public static final String SHOW_BACKGROUNDS = "extra_backgrounds";
    public static final String SHOW_ICONS = "extra_icons";
    public static final String EXTRA_VIVID_TEXT = "extra_vivid";

    private static final String TAG = "ValdeNiaTryActivity";

    private int state = 0;
    private View decorView;
    private Handler handler;
    private StartupServiceSpeaker speechPlayer;
    /**
     * Spoken lines built in onCreate; index 0 plays in state 2 and index 1 from loadSpeechVoice.
     * Set to null in onPause, which makes onResume and any later speech step jump to state 6.
     */
    private ArrayList speakTexts;
    /**
     * Per-line texts from the EXTRA_VIVID_TEXT parcel, passed with each spoken line at the same
     * index; when that extra is absent this stays null and the speech steps jump to state 6
     * instead of speaking.
     */
    private ArrayList vividTexts;
    private ArrayList vividExtras;
    private boolean vividEnabled;
    private ArrayList remoteViews;
    private ArrayList backgrounds;
    private ArrayList icons;
    private Button skipButton;
    private int characterId = 0;
    private String[] characterNames;
    private Calendar time;
    private ScreenAnimator voiceSession;
    private View iconView;
    LinearLayout topLayout;
    LinearLayout bottomLayout;
    /**
     * The launch intent, kept and changed in place: setupSpeakScreen and setRemoteView add extras
     * to it before each updateView call.
     */
    private Intent intent;

    private static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private void advanceToState1() {
        setState(1);
    }

    /**
     * Runs one second into state 3: starts the second line and shows the fixed icon image.
     */
    private void showPicture() {
        loadSpeechVoice();
        ((ImageView) iconView).setImageResource(2131231828);
        iconView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs three seconds into state 3 and switches to gadget view 2, possibly while the second
     * line is still playing.
     */
    private void hidePicture() {
        iconView.setVisibility(View.INVISIBLE);
        setRemoteView(2);
    }

    private void advanceToState7() {
        setState(7);
    }

    private void loadSpeechVoice() {
        BufferedInputStream inputStream = null;
        byte[] speechData = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            inputStream = new BufferedInputStream(getResources().openRawResource(2131820560));
            int available = inputStream.available();
            while (available > 0) {
                byte[] temp = new byte[available];
                int read = inputStream.read(temp);
                if (read < 0) {
                    break;
                }
                buffer.write(temp, 0, read);
                available = inputStream.available();
            }
            inputStream.close();
            speechData = buffer.toByteArray();
            buffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // characterId is one-based, so character 1 maps to characterNames[0].
        ScenarioConfig original = new AssetsExpandedCharacter(
                this, characterNames[characterId - 1]).buildCharacter();
        ScenarioConfig modifiedScenario =
                new ScenarioConfig(original.getName(), original.getPair(),
                        new CharacterFile(null, speechData), original.getSource(),
                        original.getAssetDir());
        // speakTexts is null after onPause, and vividTexts is null when no vivid extra came, so
        // the chain skips to state 6 rather than speaking.
        if(speakTexts == null || vividTexts == null) {
            setState(6);
        } else {
            startNextSpeak((String) speakTexts.get(1), modifiedScenario, (String) vividTexts.get(1));
        }
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * index must be below the size of all three lists; icons holds Integers, which are unboxed for
     * the comparison below.
     */
    private void setRemoteView(int index) {
        DebugLog.logError(TAG, "setRemoteView:" + index);
        // The launch intent carries the extras for updateView, and each call overwrites
        // them.
        intent.putExtra("ExtraGadgetView", (Parcelable) remoteViews.get(index));
        intent.putExtra("ExtraBackgroundAssets", (String) backgrounds.get(index));
        intent.putExtra("ExtraIconPreset", (Serializable) icons.get(index));
        // The category-icon flag is set only while the current view uses this icon.
        if(2131231473 == (int)icons.get(index)) {
            intent.putExtra("ExtraShowCategoryIcon", true);
        } else {
            intent.removeExtra("ExtraShowCategoryIcon");
        }
        updateView(intent);
    }

    /**
     * Speaks a single line: wraps the text and its vivid text in one-element lists, hands them to
     * speechPlayer with the vivid flag and starts playback. A null scenario means the character's
     * own voice built from its assets, and completion comes back through the listener's onDone set
     * up in onCreate.
     */
    private void startNextSpeak(String text, ScenarioConfig modifiedScenario, String vividText) {
        DebugLog.debugLog(TAG, "startNextSpeak():" + text);
        ArrayList texts = new ArrayList();
        texts.add(text);
        if (modifiedScenario == null) {
            modifiedScenario = new AssetsExpandedCharacter(ValdeNiaTryActivity.this,
                    characterNames[characterId - 1]).buildCharacter();
        }
        ArrayList vivids = new ArrayList();
        vivids.add(vividText);
        speechPlayer.setSpeakData(modifiedScenario, texts, vivids, vividEnabled);
        speechPlayer.speakViaService("", false);
    }

    /**
     * Records the step and runs its action. Steps 0, 3 and 4 finish through posted delayed work,
     * step 1 through the slide animation listener, and the lines started in steps 2 and 3 move on
     * through onDone. Step 7 ends the chain; 5, 6 and any other number fall to default and show
     * gadget view 0.
     */
    private void setState(int nextState) {
        DebugLog.logError(TAG, "stateManager state=" + nextState);
        state = nextState;
        switch (state) {
            case 0:
                // Clearing the system UI flags shows the bars again for the opening slide;
                // setupSpeakScreen hides them later.
                decorView = getWindow().getDecorView();
                decorView.setSystemUiVisibility(0);
                handler.postDelayed(() -> {
                    advanceToState1();
                }, 1000);
                break;
            case 1:
                playFadeAnimations();
                break;
            case 2:
                if(speakTexts == null || vividTexts == null) {
                    setState(6);
                } else {
                    startNextSpeak((String) speakTexts.get(0), null, (String) vividTexts.get(0));
                    setupSpeakScreen();
                }
                break;
            case 3:
                handler.postDelayed(() -> {
                    showPicture();
                }, 1000);
                handler.postDelayed(() -> {
                    hidePicture();
                }, 3000);
                break;
            case 4:
                // Reached when the second line ends: shows gadget view 3, then ends the chain two
                // seconds later.
                setRemoteView(3);
                handler.postDelayed(() -> {
                    advanceToState7();
                }, 2000);
                break;
            case 7:
                // Only releases the screen-on flag set in onCreate; the last gadget view stays on
                // screen.
                clearKeepScreenOn();
                break;
            default:
                setRemoteView(0);
                break;
        }
    }

    /**
     * Slides the top view with slide_to_left and the bottom view with slide_to_right together.
     * Only the bottom animation's end moves to state 2, so the top animation's length does not
     * affect the timing.
     */
    private void playFadeAnimations() {

        final View topView = findViewById(2131362444);
        final Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_left);

        final View bottomView = findViewById(2131362443);
        final Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_right);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setState(2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
        bottomView.startAnimation(fadeOut);
        topView.startAnimation(fadeIn);
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Fills two text views from the CALL_TIME Calendar. The date uses the default locale's weekday
     * name, and the time uses 24-hour HH:mm, so 9:05 pm reads 21:05. CALL_TIME must hold a
     * Calendar.
     */
    private void updateClock() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy年M月d日(E)", Locale.getDefault());
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        TextView date = (TextView) findViewById(2131363013);
        date.setText(df.format(time.getTime()));
        TextView clock = (TextView) findViewById(2131363014);
        clock.setText(tf.format(time.getTime()));
    }

    /**
     * Called in state 2 together with the first line. It goes immersive with hidden bars, uses the
     * device wallpaper as the window background when it loads, marks the intent as a speak
     * display, hides the top and bottom layouts and shows gadget view 1. The close button, hidden
     * in onCreate, appears one second later and finishes the activity when clicked.
     */
    private void setupSpeakScreen() {
        voiceSession = ScreenAnimator.getInstance(this);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        initHelpers();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        final Bitmap bitmap = WallpaperBitmapKt.loadWallpaperBitmap(getApplicationContext());
        if (bitmap != null) {
            decorView.setBackground(new BitmapDrawable(getResources(), bitmap));
        }
        intent.putExtra("ExtraShowReason", GadgetViewer.ShowReason.SPEAK.toString());
        intent.putExtra("ExtraSpeakType", "");
        topLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        final View closeView = findViewById(2131362080);
        closeView.setOnClickListener((View v) -> {

            onCloseClicked(v);
        });
        setRemoteView(1);
        handler.postDelayed(() -> {
            showView(closeView);
        }, 1000);
    }

    private void onCloseClicked(View v) {
        DebugLog.debugLog(TAG, "onClick() mCloseButton");
        finish();
    }

    @Override
    protected void checkKeyguard() {
        // Do nothing.
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 and 0 removes the exit transition animation.
        overridePendingTransition(0, 0);
    }


    /**
     * Reads every extra, builds the spoken lines and the speech player, then starts the chain with
     * setState(0). Step 0 only posts its next step, so the vivid extras read at the end are in
     * place before state 2 first needs them.
     */
    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(2131558825);
        intent = getIntent();
        // Defaults to 0 when the extra is missing; the speech steps subtract one from this value.
        characterId = intent.getIntExtra(CALL_CHARACTER, 0);
        String strMessage[] = intent.getStringArrayExtra(CALL_WORDS);
        // Volume for the vtml_volume wrapper; -1 when absent, and any value of 0 or below leaves
        // lines unwrapped.
        int omit = intent.getIntExtra(CALL_VOLUME, -1);
        characterNames = CharacterRepositoryProvider.getInstance(this).getCharacterIds();
        remoteViews = intent.getParcelableArrayListExtra(SHOW_VIEWS);
        backgrounds = intent.getStringArrayListExtra(SHOW_BACKGROUNDS);
        icons = intent.getIntegerArrayListExtra(SHOW_ICONS);
        // Sizes of the three parallel lists, which setRemoteView reads at indices 0 to 3.
        DebugLog.logError(TAG, "mRemoteViews length = " + remoteViews.size() + ", " + backgrounds.size() + ", " + icons.size());
        // The close button starts hidden; setupSpeakScreen shows it one second into the speaking
        // screen.
        View tmpButton = findViewById(2131362080);
        tmpButton.setVisibility(View.GONE);
        View tmpView = findViewById(2131362390);
        tmpView.setVisibility(View.GONE);
        handler = new Handler();
        iconView = findViewById(2131362442);
        topLayout = (LinearLayout) findViewById(2131362813);
        topLayout.setVisibility(View.VISIBLE);
        bottomLayout = (LinearLayout) findViewById(2131362445);
        bottomLayout.setVisibility(View.VISIBLE);
        time = (Calendar) intent.getSerializableExtra(CALL_TIME);
        updateClock();
        // 文字列の編集
        speakTexts = new ArrayList();
        // With volume 150, a formatted line X becomes <vtml_volume value="150">X</vtml_volume>.
        // CALL_WORDS must hold an array.
        for (String tmpStr : strMessage) {
            StringBuilder strBuild = new StringBuilder();
            if (omit > 0) {
                strBuild.append("<vtml_volume value=\"");
                strBuild.append(omit);
                strBuild.append("\">");
            }
            String processedStr = TryActivity.formatSpeakText(this, tmpStr);
            strBuild.append(processedStr);
            if (omit > 0) {
                strBuild.append("</vtml_volume>");
            }
            speakTexts.add(strBuild.toString());
        }
        // The player exists only when at least one line was given. Its onDone posts to the main
        // handler, and each finished line advances the state by one.
        if(speakTexts.size() > 0) {
            speechPlayer = new StartupServiceSpeaker(
                    this, new VoiceEngine.Listener() {
                @Override
                public void onReady() {
                }

                @Override
                public void onError(String errorMessage) {
                }

                @Override
                public void onDone() {
                    DebugLog.debugLog(TAG, "onSpeakEnd()");
                    handler.post(() -> {
                        advanceState();
                    });
                }

                private void advanceState() {
                    setState(state + 1);
                }
            });
        }
        // Keeps the screen on for the demo; state 7 and onPause clear it.
        keepScreenOn();
        setState(0);
        skipButton = (Button)findViewById(2131363154);
        skipButton.setVisibility(View.GONE);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Set after setState(0) cleared the system UI flags; these window flags make the status
        // and navigation bars translucent.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        window.setAttributes(layoutParams);
        window.setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), 2131100407));
        AnimationSequence vividData = intent.getParcelableExtra(EXTRA_VIVID_TEXT);
        if(vividData != null) {
            vividEnabled = vividData.isEnabled();
            vividTexts = vividData.getNames();
            vividExtras = vividData.getTypes();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the player for good; onPause only released it.
        if (null != speakTexts) {
            speakTexts.clear();
            speakTexts = null;
        }
        if (null != speechPlayer){
            speechPlayer.stop();
            speechPlayer = null;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Nulling the lines marks the demo as interrupted, so onResume and any later speech step
        // go to state 6 instead of replaying.
        if (null != speakTexts) {
            speakTexts.clear();
            speakTexts = null;
        }
        if (null != speechPlayer){
            speechPlayer.release();
        }

        // Drops every pending delayed step so nothing advances while paused.
        if (handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        clearKeepScreenOn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch the lines exist and nothing happens here; after a pause, state 6 shows
        // gadget view 0.
        if(speakTexts == null){
            setState(6);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
